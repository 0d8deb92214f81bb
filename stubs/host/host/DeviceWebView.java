// Stand-in for the device's WebView provider, which Robolectric (the Android host here) lacks: the
// installed WebView package, whose version Capacitor's bridge checks, and the service worker controller
// that it asks for. src/test/resources/robolectric.properties sets it up for every run.
package host;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

public class DeviceWebView {

    @Implements(WebView.class)
    public static class Installed extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.android.webview";
            // A fixed package and version, where Android reports the WebView that is actually
            // installed.
            info.versionName = "131.0.6778.200";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        // No service worker runs here, so the client that the bridge gives is never asked.
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, where Android gives a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}

// Starts the app on Robolectric, its Android host here: `mvn -q test -Dtest=Start` (see README.md).
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the activity of the manifest's launcher intent, and brings it to the resumed state. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // A device's BitmapFactory answers null for data that is no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void start() throws Exception {
        WebView page = ((BridgeActivity) launch().get()).getBridge().getWebView();
        System.out.println("Page: " + page.getUrl() + "\nUser agent: " + page.getSettings().getUserAgentString());
    }
}

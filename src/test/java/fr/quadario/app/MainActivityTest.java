/*
 * Drives the app's main activity on Robolectric and reaches it the way its web page does. Each
 * test launches the activity afresh, then either calls the JavaScript bridge object registered as
 * QuadaRioNative through reflection or fires the WebView's download listener. It then checks the
 * intents, toasts, download requests and WebView settings that follow. Idling the main looper lets
 * the asynchronous steps finish, so text recognition results and download-complete broadcasts
 * arrive before they are read. The update tests relaunch the app as debuggable, serve the APK from
 * a loopback HTTP server that is stopped after each test, and set signatures in the shadow package
 * manager for the downloaded archive to be compared against.
 */
package fr.quadario.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.sun.net.httpserver.HttpServer;

import host.Start;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MIME type of Android packages, used both to start APK downloads and to check the installer
     * intents.
     */
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Reassigned by each launch(), including the relaunch in sideloaded(), so lifecycle calls
     * always drive the current activity.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * Only sideloaded() creates it, and it stays null otherwise, which stopServer checks.
     */
    private HttpServer server;
    /**
     * User-Agent header of every request the local update server answers, in order.
     */
    private final List<String> userAgents = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        controller = Start.launch();
        activity = (MainActivity) controller.get();
        web = activity.getBridge().getWebView();
    }

    @After
    public void stopServer() {
        // A zero delay stops at once, without waiting for open exchanges to finish.
        if (server != null) server.stop(0);
    }

    /** Calls the native bridge object as the page does. */
    private Object page(String name, Object... args) throws Exception {
        // The object the activity added to the WebView under this name, as Robolectric's shadow
        // records it.
        Object bridge = shadowOf(web).getJavascriptInterface("QuadaRioNative");
        // Matches on name alone, so the first public method with that name is called and the
        // arguments must fit its parameters; for example, page("setOfflineMode", true) passes a
        // boxed Boolean that invoke unboxes.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                // Lets invoke go ahead when the bridge object's class is not public.
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        // Reached when the bridge has no public method of that name.
        throw new NoSuchMethodException(name);
    }

    private WindowInsetsControllerCompat statusBar() {
        // Reads back the status bar icon appearance that the activity set on its window.
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    @Test
    public void launchSetsUpThePageAndItsHooks() throws Exception {
        assertEquals("https://localhost", web.getUrl());
        // open throws when the asset is missing, so these two lines check that the page and the
        // bridge script are packaged.
        activity.getAssets().open("public/index.html").close();
        activity.getAssets().open("native-bridge.js").close();
        // A normal launch ends the user agent with "/1/store", while the debuggable relaunch in
        // sideloaded() gives "/1" instead, as inAppUpdateInstallsTheDownloadedApk checks.
        assertTrue(web.getSettings().getUserAgentString().endsWith("/1/store"));
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        Intent downloaded = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The activity holds a receiver for completed downloads while it lives, and after destroy
        // it must be gone.
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(downloaded));

        // Setting light icons first shows that the activity writes dark icons again both on resume
        // and on a configuration change; without it, the assertFalse calls would pass on the
        // default alone.
        statusBar().setAppearanceLightStatusBars(true);
        controller.pause().resume();
        assertFalse(statusBar().isAppearanceLightStatusBars());
        statusBar().setAppearanceLightStatusBars(true);
        controller.configurationChange(activity.getResources().getConfiguration());
        assertFalse(statusBar().isAppearanceLightStatusBars());

        controller.pause().stop().destroy();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(downloaded));
    }

    @Test
    public void versionCodeIsTheManifests() throws Exception {
        // The expected value is 1L because assertEquals compares boxed objects here, so the bridge
        // must return a long; an Integer 1 would fail.
        assertEquals(1L, page("versionCode"));
    }

    @Test
    public void offlineModePrefersTheCache() throws Exception {
        // Offline mode switches to cache first, and turning it off restores the default mode.
        page("setOfflineMode", true);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        page("setOfflineMode", false);
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        page("share", "Score", "42 points");
        // The started activity is the chooser, and the share intent itself travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("42 points", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A PNG data URL of the words, upright or turned a quarter counter-clockwise. */
    private static String picture(String words, boolean sideways) throws Exception {
        // Sideways swaps the shape, giving 120 wide by 520 high instead of 520 wide by 120 high.
        BufferedImage image = new BufferedImage(sideways ? 120 : 520, sideways ? 520 : 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Fills with the graphics' starting colour, white for a BufferedImage, so the black words
        // stand on a light ground; 520 by 520 covers either shape.
        g.fillRect(0, 0, 520, 520);
        if (sideways) {
            // Translating by 520 and then turning by minus a quarter maps (x, y) to (y, 520 - x),
            // so the text origin (20, 80) lands at (80, 500). The words then run up the tall
            // image, and a quarter turn clockwise makes them upright again.
            g.translate(0, 520);
            g.rotate(-Math.PI / 2);
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        g.drawString(words, 20, 80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private String recognize(String dataUrl) throws Exception {
        // "7" is the request id the page passes, and it comes back as the first argument of the
        // page's callback, as the expected strings show.
        page("recognizeText", dataUrl, "7");
        // Runs what was posted to the main thread, so the result has reached the WebView before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest evaluateJavascript call is seen, so each recognize must be read right
        // after it.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void recognizeTextHandsBackTheWords() throws Exception {
        // The && guard makes the call do nothing when the page has defined no callback.
        assertEquals("window.__nativeOcrDone && window.__nativeOcrDone(\"7\",{\"text\":\"QUIET RIVER\"})",
                recognize(picture("QUIET RIVER", false)));
    }

    @Test
    public void recognizeTextKeepsTheRotationThatReadsAndRefusesNoImage() throws Exception {
        // The sideways picture must still be read as the same words.
        assertTrue(recognize(picture("QUIET RIVER", true)).endsWith("{\"text\":\"QUIET RIVER\"})"));
        // Plain text in a data URL decodes to no bitmap, because Start disallows invalid image
        // data, so the answer is empty text with the error "image".
        assertTrue(recognize("data:text/plain;base64,aGVsbG8=").endsWith("{\"text\":\"\",\"error\":\"image\"})"));
    }

    /** The page starts a download; returns its id. */
    private long download(String url, String mimeType) {
        // The arguments are URL, user agent, content disposition, MIME type and length; the
        // "agent" given here reappears as the request's User-Agent header.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "agent", "", mimeType, 10);
        // Takes the newest request's id as count minus one, which assumes ids are given in order
        // from zero; a refused download enqueues nothing, so the value then names the previous
        // request.
        return manager().getRequestCount() - 1;
    }

    private ShadowDownloadManager manager() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    @Test
    public void webViewDownloadsGoToTheDownloadManager() {
        // The cookie stored for this URL must reappear as the request's Cookie header, ahead of
        // the User-Agent, as the header assertion below spells out.
        CookieManager.getInstance().setCookie("https://localhost/report.pdf", "session=abc");
        ShadowRequest request = shadowOf(manager().getRequest(download("https://localhost/report.pdf", "application/pdf")));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertEquals("[Pair{Cookie session=abc}, Pair{User-Agent agent}]", request.getRequestHeaders().toString());
        // Saved under the public Download folder by its file name.
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());

        // A null MIME type with an .apk name still yields the APK type, and the toast announces
        // the update instead.
        request = shadowOf(manager().getRequest(download("https://localhost/quadario.apk", null)));
        assertEquals(APK, request.getMimeType().toString());
        assertEquals("Downloading the update… installation will start next", ShadowToast.getTextOfLatestToast());

        // A blob: URL enqueues nothing, so the count stays at the two earlier requests and a toast
        // says so.
        download("blob:https://localhost/1", "text/plain");
        assertEquals(2, manager().getRequestCount());
        assertEquals("Download not supported", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fr qualifier selects the French resources, so the same refusal, here for an ftp: URL,
     * shows the French text.
     */
    @Test
    @Config(qualifiers = "fr")
    public void toastsAreFrenchOnAFrenchDevice() {
        download("ftp://localhost/report.pdf", "application/pdf");
        assertEquals("Téléchargement non pris en charge", ShadowToast.getTextOfLatestToast());
    }

    /** The system's part: the download completes and says so. */
    private void complete(long id) {
        // Marks the request done, sends the broadcast the system would send with its id, and idles
        // the main looper so the activity's receiver runs.
        shadowOf(manager().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedUpdateOpensTheInstaller() {
        long report = download("https://localhost/report.pdf", "application/pdf");
        long update = download("https://localhost/quadario.apk", APK);
        // Completing a download that is not an APK starts nothing.
        complete(report);
        assertNull(shadowOf(activity).getNextStartedActivity());

        complete(update);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the DownloadManager's content URI built from the download id, with
        // read permission granted.
        assertEquals("content://downloads/all_downloads/" + update, install.getDataString());
        assertEquals(APK, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // From here on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so completing the update again shows the fallback toast
        // instead of an installer.
        shadowOf(activity.getApplication()).checkActivities(true);
        complete(update);
        assertEquals("Open the downloaded file to install the update", ShadowToast.getTextOfLatestToast());
    }

    /** Relaunches the app as a debuggable (sideloaded) build, with an update server on this machine. */
    private String sideloaded() throws Exception {
        // The flag is set on the activity's ApplicationInfo before relaunching, so the new
        // activity sees a debuggable build.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch();
        // The loopback address with port 0 lets the system pick a free port, while the returned
        // URL still names localhost.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served: it records the caller's User-Agent and answers 200 with four
        // bytes. Other paths get the server's 404, as the old.apk case checks.
        server.createContext("/quadario.apk", exchange -> {
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("APK!".getBytes());
            exchange.close();
        });
        server.start();
        // The installed app's signer; downloadedApkIs sets the archive's signer and package, and
        // only a matching pair is accepted.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b") };
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The system's part: what the downloaded APK holds and who signed it. */
    private void downloadedApkIs(String packageName, String signer) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] { new Signature(signer) };
        // The cache path where the update is saved, for which the package manager hands back this
        // PackageInfo.
        String path = new File(activity.getCacheDir(), "updates/quadario.apk").getPath();
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(path, archive);
    }

    private void update(String url) throws Exception {
        page("installUpdate", url);
        // Polls up to 1000 times at 10 ms, about ten seconds, while the progress toast is still
        // the latest and no activity has started; each idle runs whatever has been posted to the
        // main thread meanwhile.
        for (int i = 0; i < 1000 && ShadowToast.getTextOfLatestToast().equals("Downloading the update…")
                && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void inAppUpdateInstallsTheDownloadedApk() throws Exception {
        String site = sideloaded();
        downloadedApkIs("fr.quadario.app", "0a0b");
        // The relaunched, debuggable activity drops the "/store" suffix.
        assertTrue(web.getSettings().getUserAgentString().endsWith("/1"));
        page("installUpdate", site + "/quadario.apk");
        update(site + "/quadario.apk");
        // The server saw exactly one request, and it carried the WebView's own user agent.
        assertEquals(List.of(web.getSettings().getUserAgentString()), userAgents);
        // Without permission to install packages, the activity first opens the unknown-sources
        // settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, resuming carries on with the install through the app's
        // FileProvider URI of the cached APK.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://fr.quadario.app.fileprovider/updates/quadario.apk", install.getDataString());
        assertEquals(APK, install.getType());

        update(site + "/quadario.apk");
        // A second update gives the same content URI, since the file keeps its cache path.
        assertEquals(install.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void inAppUpdateRefusesOtherAddressesAndApks() throws Exception {
        // On a non-debuggable build the call does nothing, not even show a toast.
        page("installUpdate", "https://localhost/quadario.apk");
        assertNull(ShadowToast.getTextOfLatestToast());

        String site = sideloaded();
        // An unknown host and a .zip file are both refused before anything is downloaded.
        update("http://elsewhere.example/quadario.apk");
        assertEquals("Update address refused", ShadowToast.getTextOfLatestToast());
        update(site + "/quadario.zip");
        assertEquals("Update address refused", ShadowToast.getTextOfLatestToast());
        // A path the server does not serve fails with the server's status code.
        update(site + "/old.apk");
        assertEquals("Update download failed: HTTP 404", ShadowToast.getTextOfLatestToast());
        // A signer other than the installed 0a0b fails the signature check, and so does another
        // package name with the right signer.
        downloadedApkIs("fr.quadario.app", "0c0d");
        update(site + "/quadario.apk");
        assertEquals("Update download failed: signature", ShadowToast.getTextOfLatestToast());
        downloadedApkIs("com.example.other", "0a0b");
        update(site + "/quadario.apk");
        assertEquals("Update download failed: signature", ShadowToast.getTextOfLatestToast());
        // None of the refused updates started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inAppUpdateClosesTheConnectionWhenTheServerAnswersAnError() throws Exception {
        sideloaded();
        // A raw socket with a backlog of one lets the test write the reply itself.
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page("installUpdate", "http://localhost:" + site.getLocalPort() + "/quadario.apk");
            Socket request = site.accept();
            request.getOutputStream().write("HTTP/1.1 503 Busy\r\nContent-Length: 4\r\n\r\nBusy".getBytes());
            request.setSoTimeout(5000);
            // read returns -1 only once the app closes its side; if the app keeps the connection
            // open, the 5 s timeout throws and fails the test.
            while (request.getInputStream().read() != -1) { }
        }
    }
}

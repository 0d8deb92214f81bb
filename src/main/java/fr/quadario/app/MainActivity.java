/*
 * Hosts a Capacitor web view and adds native services the page can call through a JavaScript
 * bridge object: version lookup, self-update, offline caching, sharing and ML Kit text
 * recognition. Updates follow one of two paths. In the first, the page requests an in-app download
 * that runs on a worker thread, is checked against the installed signing certificates and is then
 * handed to the installer. In the second, the web view's download listener passes any link to
 * DownloadManager, and the broadcast receiver opens the installer when the tracked APK finishes.
 * Shared state lives in fields: the tracked download id, the APK awaiting install permission, the
 * busy flag and the lazily created recognizer.
 */
package fr.quadario.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    private static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Id of the last APK enqueued through DownloadManager, or -1 when there is none; the receiver
     * ignores every completion with a different id.
     */
    private long apkDownloadId = -1L;

    /**
     * An APK that passed the signer check but could not be installed yet; it is set only when
     * install permission is missing and is consumed by onResume.
     */
    private File pendingApk = null;
    /**
     * Keeps startUpdate from running a second download; it is reset on both the success and the
     * failure path so a later request can run.
     */
    private volatile boolean updating = false;
    /**
     * True for debuggable builds; it decides both the user-agent suffix and whether installUpdate
     * is honored.
     */
    private boolean sideloaded = false;
    /**
     * Created on the first recognition, reused for later requests and closed in onDestroy.
     */
    private TextRecognizer recognizer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebSettings settings = getBridge().getWebView().getSettings();

        // Append the version code (and the distribution channel) to the user agent.
        sideloaded = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Example: base agent "X" with version code 42 becomes "X/42" in a debuggable build and
        // "X/42/store" otherwise; a failed version lookup yields "X/0".
        settings.setUserAgentString(
                settings.getUserAgentString() + "/" + versionCode() + (sideloaded ? "" : "/store"));

        // LOAD_DEFAULT is the online baseline; setOfflineMode switches between this and
        // cache-first loading at runtime.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // The registered name becomes a global object on window; WebView calls these methods on a
        // background thread, which is why most of them post their work to the UI thread.
        getBridge().getWebView().addJavascriptInterface(new NativeBridge(), "QuadaRioNative");

        // Android 14+ requires the exported state of the receiver to be stated explicitly.
        ContextCompat.registerReceiver(
                this,
                downloadDone,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED
        );

        // Hand file downloads to the system download manager.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Only http and https URLs pass this prefix test; blob: or data: links stop here with
            // a toast.
            if (!url.startsWith("http")) {
                toast("Téléchargement non pris en charge", "Download not supported");
                return;
            }

            // The guessed name serves as the notification title and as the file name under
            // Downloads.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

            // For APK downloads the installer is launched once the download completes.
            boolean isApk = APK_MIME.equals(mimetype) || fileName.endsWith(".apk");

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager makes its own requests outside the web view, so forwarding the
            // page's cookies and user agent lets it pass the same session checks.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            // Files recognized only by their .apk suffix are also given the APK MIME type,
            // matching the type the receiver uses for the installer intent.
            request.setMimeType(isApk ? APK_MIME : mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
            );

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Without a download service the request is dropped silently, with no toast.
            if (manager == null) return;

            long id = manager.enqueue(request);
            if (isApk) {
                // Only the newest APK id is kept, so an earlier APK download still running will no
                // longer open the installer when it completes.
                apkDownloadId = id;
                toast("Téléchargement de la mise à jour… l'installation se lancera ensuite", "Downloading the update… installation will start next");
            } else {
                toast("Téléchargement : " + fileName, "Downloading: " + fileName);
            }
        });
    }

    /**
     * Called from onResume and onConfigurationChanged, so the icon appearance is reapplied after
     * returning to the activity and after changes such as rotation or theme switches.
     */
    private void lightStatusBarIcons() {
        // false turns off the light status bar appearance, so the icons are drawn light.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
    }

    /** The interface whose methods are exposed as window.QuadaRioNative. */
    private class NativeBridge {
        @JavascriptInterface
        public long versionCode() {
            // Same value as the user-agent suffix; 0 if the package lookup fails.
            return MainActivity.this.versionCode();
        }

        /**
         * The check runs before anything is posted, so store builds drop the request without
         * telling the page.
         */
        @JavascriptInterface
        public void installUpdate(String url) {
            // Ignored unless the app was sideloaded.
            if (sideloaded) MainActivity.this.runOnUiThread(() -> MainActivity.this.startUpdate(url));
        }

        @JavascriptInterface
        public void setOfflineMode(boolean offline) {
            // Affects later loads only; cache-first mode serves stored responses even when stale
            // and goes to the network only for uncached resources.
            MainActivity.this.runOnUiThread(() -> MainActivity.this.getBridge().getWebView().getSettings().setCacheMode(
                offline ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT
            ));
        }

        @JavascriptInterface
        public void share(String title, String text) {
            // The title is used both as the chooser header and as the message subject.
            MainActivity.this.runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, title));
            });
        }

        /**
         * Runs on-device text recognition on an image data URL. The result is
         * handed back to the page by evaluating window.__nativeOcrDone(callbackId, result).
         */
        @JavascriptInterface
        public void recognizeText(String dataUrl, String callbackId) {
            // Returns at once; the page receives the answer later, matched by callbackId.
            MainActivity.this.runOnUiThread(() -> MainActivity.this.startRecognition(dataUrl, callbackId));
        }
    }

    /** Decode the data URL and try the rotations 0, 90 and 270. */
    private void startRecognition(String dataUrl, String callbackId) {
        // Everything after the first comma is decoded as base64; any decoding failure leaves bmp
        // null, and the page then gets empty text with the error code "image".
        Bitmap bmp = null;
        try {
            int comma = dataUrl.indexOf(',');
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {}
        if (bmp == null) { ocrDone(callbackId, null, "image"); return; }

        if (recognizer == null) {
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        // Only these three rotations are tried, in this order, and the order matters because the
        // search stops early on a good result.
        recognizeRotations(bmp, new int[] { 0, 90, 270 }, 0, null, callbackId);
    }

    /** Recognize each rotation in turn and keep the richest reading. */
    private void recognizeRotations(Bitmap bmp, int[] rotations, int index, Text best, String callbackId) {
        // Example: if the 0° pass finds 30 letters, the 90° and 270° passes are skipped; if 0°
        // finds 10 and 90° finds 12, the 270° pass still runs.
        if (index >= rotations.length || (best != null && letters(best.getText()) >= 25)) {
            ocrDone(callbackId, best, null);
            return;
        }
        // Each rotation starts only after the previous one settles, because the next call is made
        // from the listener; a failed rotation is skipped and the current best is kept.
        recognizer.process(InputImage.fromBitmap(bmp, rotations[index]))
                .addOnSuccessListener(result -> {
                    // On a tie the earlier reading is kept, so the lower rotation wins.
                    Text next = (best == null || letters(result.getText()) > letters(best.getText())) ? result : best;
                    recognizeRotations(bmp, rotations, index + 1, next, callbackId);
                })
                .addOnFailureListener(error -> recognizeRotations(bmp, rotations, index + 1, best, callbackId));
    }

    /**
     * Counts Unicode letters only, so digits, punctuation and whitespace never make a reading look
     * richer; an empty string gives 0.
     */
    private static int letters(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) n++;
        return n;
    }

    /** Hand the native result back to the page that requested it. */
    private void ocrDone(String callbackId, Text result, String error) {
        // When every rotation failed, best is null and the page gets empty text with no error key.
        try {
            JSONObject payload = new JSONObject();
            payload.put("text", result != null ? result.getText() : "");
            if (error != null) payload.put("error", error);
            // The guard makes the call a no-op if the page has not defined the callback; quote
            // turns the id into a string literal. Example: window.__nativeOcrDone &&
            // window.__nativeOcrDone("7",{"text":"ABC"}).
            String js = "window.__nativeOcrDone && window.__nativeOcrDone(" + JSONObject.quote(callbackId) + "," + payload + ")";
            getBridge().getWebView().evaluateJavascript(js, null);
        } catch (Exception ignored) {}
    }

    private boolean canInstall() {
        // Before API 26 there was no per-app install permission to check, so the check is skipped.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Download the new APK into the app's own cache, then hand it to the
     * system installer through a content:// FileProvider URI.
     */
    private void startUpdate(final String url) {
        String current = getBridge().getWebView().getUrl();
        // Only fetch an .apk from the host of the current page.
        Uri target = Uri.parse(url);
        Uri origin = current != null ? Uri.parse(current) : null;
        if (origin == null
                || target.getHost() == null
                || !target.getHost().equals(origin.getHost())
                || target.getPath() == null
                || !target.getPath().endsWith(".apk")) {
            toast("Adresse de mise à jour refusée", "Update address refused");
            return;
        }
        // Ignore repeated triggers while a download is already running.
        if (updating) return;
        // Set on the UI thread before the worker starts, so any later call sees it and returns.
        updating = true;

        toast("Téléchargement de la mise à jour…", "Downloading the update…");
        final String userAgent = getBridge().getWebView().getSettings().getUserAgentString();

        // Network and file work runs off the UI thread; toasts, the flag reset and the installer
        // launch are posted back with runOnUiThread.
        new Thread(() -> {
            File dir = new File(getCacheDir(), "updates");
            // The file name is fixed, so each update overwrites the previous download.
            File apk = new File(dir, "quadario.apk");
            try {
                // A directory that cannot be created aborts with the message "cache", which
                // appears in the failure toast.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new Exception("cache");
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Allows 15 s to connect and 60 s per read; a stall beyond either throws and ends
                // in the failure toast.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", userAgent);
                // Any status other than 200 aborts, and the code appears in the toast, for example
                // "HTTP 404".
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    throw new Exception("HTTP " + conn.getResponseCode());
                }
                try (InputStream in = conn.getInputStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    // Copies in 64 KiB chunks until the end of the stream.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } finally {
                    conn.disconnect();
                }
                // Runs on the complete file after the streams have closed; a mismatch deletes the
                // file so it is never offered to the installer.
                if (!sameSigner(apk)) {
                    apk.delete();
                    throw new Exception("signature");
                }
                runOnUiThread(() -> {
                    // Reset before the installer opens, so a new update request is accepted
                    // afterwards.
                    updating = false;
                    if (canInstall()) {
                        launchInstaller(apk);
                    } else {
                        // Needs "allow from this source": grant it, then the install
                        // is retried automatically when we come back to the app.
                        pendingApk = apk;
                        toast("Autorisez QuadaRio à installer des applications, puis revenez", "Allow QuadaRio to install apps, then come back");
                        // Opens this package's install-source setting; when the user comes back,
                        // onResume sees pendingApk and retries.
                        startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())
                        ));
                    }
                });
            } catch (final Exception e) {
                runOnUiThread(() -> {
                    // Every failure on the worker thread ends here, with messages such as "cache",
                    // "signature" or an HTTP status.
                    updating = false;
                    toast("Échec du téléchargement de la mise à jour : " + e.getMessage(), "Update download failed: " + e.getMessage());
                });
            }
        }).start();
    }

    /** True when the APK is this app's package, signed with the same certificates. */
    @SuppressWarnings("deprecation")
    private boolean sameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // The sets must match exactly: order and duplicates are ignored, but extra or missing
            // certificates fail. An unparsable archive, another package name or any exception
            // gives false.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            Signature[] got = archive.signatures;
            Signature[] own = installed.signatures;
            return got != null && got.length > 0 && own != null
                    && new HashSet<>(Arrays.asList(got)).equals(new HashSet<>(Arrays.asList(own)));
        } catch (Exception e) {
            return false;
        }
    }

    private void launchInstaller(File apk) {
        // The authority must match this package's declared FileProvider, and the file must lie in
        // a directory that provider exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                apk
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME);
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            toast("Impossible de lancer l'installation", "Could not start the installation");
        }
    }

    /** Once the install permission has been granted, finish the pending update. */
    @Override
    public void onResume() {
        super.onResume();
        lightStatusBarIcons();
        // Clearing the field before launching ensures the installer opens only once per pending
        // APK, even across repeated resumes.
        if (pendingApk != null && canInstall()) {
            File apk = pendingApk;
            pendingApk = null;
            launchInstaller(apk);
        }
    }

    /** Launches the installer when the APK download started from the WebView completes. */
    private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default covers broadcasts without the extra; comparing with apkDownloadId
            // filters out non-APK downloads.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            if (id == -1L || id != apkDownloadId) return;

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // A failed download yields no URI, so the receiver returns without a message.
            Uri uri = manager != null ? manager.getUriForDownloadedFile(id) : null;
            if (uri == null) return;

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(uri, APK_MIME);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // Unlike launchInstaller, this path does not check install permission first; if
                // the launch throws, the user is asked to open the file themselves.
                startActivity(installIntent);
            } catch (Exception e) {
                toast("Ouvrez le fichier téléchargé pour installer la mise à jour", "Open the downloaded file to install the update");
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lightStatusBarIcons();
    }

    @Override
    public void onDestroy() {
        if (recognizer != null) recognizer.close();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it makes sure super.onDestroy still runs.
        try {
            unregisterReceiver(downloadDone);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Reads the long version code of the installed package, or 0 when the lookup fails.
     */
    private long versionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception e) {
            return 0;
        }
    }

    private void toast(String fr, String en) {
        // Only a French default locale gets the French text; every other language gets English.
        boolean french = Locale.getDefault().getLanguage().equals("fr");
        Toast.makeText(this, french ? fr : en, Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows the About page in a WebView, built from a bundled HTML asset. The app version name and the
 * device model and manufacturer are substituted into placeholders before display. A progress
 * dialog follows the page load and closes at 100 percent. The page's JavaScript gets a "javaApi"
 * object whose enableDebug call flips the debug-mode preference and closes the screen.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.Dispatcher;
import rs.lib.locale.LocaleManager;
import rs.lib.ui.ViewUtil;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.storage.DebugPrefs;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends AppCompatActivity {
    /**
     * Shown in onCreate, dismissed once progress reaches 100 and again in onDestroy, so it does
     * not outlive the activity.
     */
    private ProgressDialog progressDialog;

    private final class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressDialog.setProgress(newProgress);
            if (newProgress == 100)  {
                progressDialog.dismiss();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private final class JsBridge {

        public JsBridge(Context context) {
        }

        @JavascriptInterface
        public void enableDebug() {
            // The flip runs on the Dispatcher's thread. finish is called right away and does not
            // wait for the new value to be stored.
            Dispatcher.getInstance().thread.post(
                new Runnable() {

                    @Override
                    public void run() {
                        // enableDebug toggles rather than enables, so calling it twice restores
                        // the original mode.
                        boolean value = !DebugPrefs.isDebugMode();
                        DebugPrefs.setDebugMode(value);
                    }
                }
            );
            AboutActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed explicitly when the activity goes away.
        WebView v = (WebView) findViewById(R.id.web_content);
        v.destroy();
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker t = Host.getInstance().getTracker();
        t.setScreenName("About");
        // Records a screen view named "About" with the analytics tracker each time the activity is
        // created.
        t.send(new HitBuilders.AppViewBuilder().build());

        this.setContentView(R.layout.about_activity);

        ViewUtil.setupLayout(this, this.findViewById(R.id.about_layout));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(LocaleManager.translate("About"));

        WebView webView = (WebView)findViewById(R.id.web_content);
        InputStream is = null;
        try {
            is = getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String html = StringUtils.readString(is);

        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Replaces every occurrence of the build placeholder with the version name. If the
            // package lookup fails, the placeholder stays in the page.
            html = html.replace("<?=buildNumber?>", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // For example, model "M" and manufacturer "V" replace the placeholder with "M",
        // manufacturer: "V", including the quotes.
        html = html.replace("<?=device?>", "\"" + Build.MODEL + "\", manufacturer: \"" + Build.MANUFACTURER + "\"");

        webView.setWebChromeClient(new ProgressChromeClient());
        JsBridge jsBridge = new JsBridge(this.getApplicationContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(jsBridge, "javaApi");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(LocaleManager.translate("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        final String BASE_URL = "file:///android_asset/about/about.html";
        // The asset base URL lets relative links in the page resolve inside the about asset
        // folder.
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
    }
}

/*
 * Shows one episode source's page in a WebView under a back button, allowing only https pages, and
 * handles the page's fullscreen video. onCreate resolves the source from the intent extras "slug",
 * "episode" (default 1) and "source" (default 0), preferring its "embed" URL over "url". It
 * finishes immediately if the lookup fails or the URL is not https. The fields custom and callback
 * hold the fullscreen state. hideVideo is the single path that undoes it and is reached from the
 * page itself, the back action and onDestroy.
 */
package com.meldefen.drama;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

public class SourcePlayerActivity extends Activity {

    /**
     * Holds the page layout, and while a video is fullscreen, the page's custom view stacked on
     * top of it.
     */
    private FrameLayout root;

    private WebView web;

    /**
     * Non-null exactly while a fullscreen view is shown. The back action and configuration changes
     * branch on it.
     */
    private View custom;

    private WebChromeClient.CustomViewCallback callback;

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        SystemBars.fit(getWindow(), root);

        final LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        final Button back = new Button(this);
        back.setText("חזרה לפרק · נגן המקור");
        back.setOnClickListener(view -> finish());
        page.addView(back);

        web = new WebView(this);
        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URL access are off and mixed content is blocked, keeping the page to
        // network https resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning true cancels the navigation, so links to any other scheme are dropped.
                // https links load inside this WebView.
                return !"https".equals(request.getUrl().getScheme());
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(final View view, final CustomViewCallback callback) {
                // A second fullscreen request while one is already showing is declined at once
                // through its own callback.
                if (custom != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                custom = view;
                SourcePlayerActivity.this.callback = callback;
                // Added after the page, so it draws over it and fills the screen.
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                full(true);
            }

            @Override
            public void onHideCustomView() {
                hideVideo();
            }
        });

        page.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        try {
            final JSONObject episode = Catalog.get(this).episode(getIntent().getStringExtra("slug"), getIntent().getIntExtra("episode", 1));
            final JSONObject source = episode.getJSONArray("sources").getJSONObject(getIntent().getIntExtra("source", 0));
            // optString falls back only when "embed" is absent or null. An empty "embed" is used
            // as is and then fails the https check.
            final String url = source.optString("embed", source.optString("url"));

            if (!"https".equals(Uri.parse(url).getScheme())) {
                // Thrown only to reach the catch block, which closes the activity.
                throw new IllegalArgumentException();
            }

            web.loadUrl(url);
        } catch (final Exception ignored) {
            finish();
        }

        // On Android 13 and later, back gestures go through this callback. onBackPressed covers
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    private void full(final boolean value) {
        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        // While the bars are hidden, a swipe shows them briefly instead of leaving fullscreen.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        if (value) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private void hideVideo() {
        if (custom != null) {
            root.removeView(custom);
            custom = null;
            // The fields are cleared before the callback is notified. If notifying re-enters
            // onHideCustomView, hideVideo then finds custom null and does nothing.
            final WebChromeClient.CustomViewCallback value = callback;
            callback = null;
            full(false);

            if (value != null) {
                value.onCustomViewHidden();
            }
        }
    }

    /**
     * The back action first leaves fullscreen, and only closes the activity when no video is
     * fullscreen.
     */
    private void back() {
        if (custom != null) {
            hideVideo();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Hides the bars again after rotation or resize while a video is still fullscreen.
        if (custom != null) {
            full(true);
        }
    }

    @Override
    protected void onPause() {
        if (web != null) {
            // Pauses the WebView along with the activity so page media and timers stop in the
            // background.
            web.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before destroy so the page is told its fullscreen view is gone while the WebView
        // still exists.
        hideVideo();
        if (web != null) {
            web.destroy();
        }
        super.onDestroy();
    }
}

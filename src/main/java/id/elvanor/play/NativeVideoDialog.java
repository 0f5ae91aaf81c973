/*
 * Plays a video inside a full-screen dialog whose WebView loads a bundled player page under the
 * app's origin, and relays the page's progress reports to local storage and a media session
 * controller. The constructor builds and configures the WebView, installs the message listener and
 * loads the page; the caller then calls show, and may call pause and resume as its lifecycle
 * requires. Each accepted progress message updates position and duration and is pushed to the
 * "listening" preferences and to the controller. Every way of closing goes through the dialog's
 * dismissal, which runs finish once to push a last forced update, destroy the WebView and run
 * onClosed. Main-frame navigations and popups never load in the player; user-initiated ones may be
 * handed to an external viewer.
 */
package id.elvanor.play;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;

import org.json.JSONObject;

final class NativeVideoDialog {
    private final Activity activity;
    private final Dialog dialog;
    private final FrameLayout root;
    private final WebView web;
    private final MediaController controller;
    private final JSONObject video;
    private final String origin;
    private final String ownerFingerprint;
    private final Runnable onClosed;
    /**
     * The player's full-screen view while one is shown, null otherwise; together with fullCallback
     * it is set by onShowCustomView and cleared by hideFullscreen.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Set once by finish; after that the message listener, pause, resume and close do nothing, so
     * nothing touches the destroyed WebView.
     */
    private boolean closed = false;
    /**
     * Stays false until a progress report is accepted, so push writes nothing for a video whose
     * page never reported progress.
     */
    private boolean observed = false;
    /**
     * Last accepted playback position and duration, both in seconds.
     */
    private double position = 0;
    private double duration = 0;

    @RequiresApi(33)
    private static final class Api33 {
        static void bind(Dialog dialog, Runnable close) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, close::run);
        }
    }

    /**
     * Throws before anything is built when the WebView lacks the message listener feature, since
     * progress and close messages depend on it.
     */
    NativeVideoDialog(Activity activity, MediaController controller, JSONObject video, double start, Runnable onClosed) throws Exception {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new Exception("Perbarui Android System WebView untuk menonton di aplikasi. Kamu tetap bisa membuka video melalui website.");
        }
        this.activity = activity;
        this.controller = controller;
        this.video = video;
        this.onClosed = onClosed;
        origin = VideoPolicy.origin(activity.getPackageName());
        // The token's fingerprint is taken once here, so every later progress push is tagged with
        // the account signed in when the video opened.
        String token = new SecureSession(activity).get("token");
        ownerFingerprint = VideoPolicy.fingerprint(token);

        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar) {
            // Back leaves full screen first and only dismisses the dialog from the normal view.
            @Override public void onBackPressed() {
                if (fullscreen != null) hideFullscreen(); else dismiss();
            }
        };
        dialog.setCanceledOnTouchOutside(false);
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.rgb(7, 19, 32));
        web = new WebView(activity);
        web.setBackgroundColor(Color.rgb(7, 19, 32));
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(root);
        // Every dismissal, whether from close or back, ends in finish, which guards itself to run
        // once.
        dialog.setOnDismissListener(d -> finish());

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows are enabled so window.open reaches onCreateWindow instead of replacing
        // the player page, while script-opened popups without a user action are refused.
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= 26) settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes load freely; every main-frame navigation is cancelled so the player
                // page is never replaced, and only gesture-initiated ones are offered to external.
                if (!request.isForMainFrame()) return false;
                if (request.hasGesture()) external(request.getUrl().toString());
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second full-screen request while one is shown is declined at once by reporting
                // it hidden.
                if (fullscreen != null) { callback.onCustomViewHidden(); return; }
                fullscreen = view; fullCallback = callback; web.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                bars(true);
            }

            @Override public void onHideCustomView() { hideFullscreen(); }

            // Popups get a throwaway WebView only to capture their URL and hand it to the browser.
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message result) {
                // Returning false without a gesture means no popup window is created.
                if (!isUserGesture) return false;
                WebView popup = new WebView(activity);
                popup.getSettings().setJavaScriptEnabled(false);
                popup.getSettings().setAllowFileAccess(false);
                popup.getSettings().setAllowContentAccess(false);
                popup.setWebViewClient(new WebViewClient() {
                    boolean handled = false;
                    private void open(String url) {
                        // handled makes the URL open once although both callbacks may fire for the
                        // same load, and about:blank is skipped since it names no destination.
                        if (handled || url.equals("about:blank")) return;
                        handled = true; external(url); popup.stopLoading(); popup.destroy();
                    }
                    @Override public void onPageStarted(WebView view, String url, Bitmap icon) { open(url); }
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        open(request.getUrl().toString()); return true;
                    }
                });
                ((WebView.WebViewTransport) result.obj).setWebView(popup);
                // The popup WebView is handed back through the transport message so the page's
                // window.open resolves to it.
                result.sendToTarget();
                return true;
            }
        });
        // The listener is registered only for the player origin, and each message is checked again
        // against that origin and the main frame before its JSON is read.
        WebViewCompat.addWebMessageListener(web, "ElvanorVideo", Collections.singleton(origin), (view, message, sourceUri, mainFrame, replyProxy) -> {
            if (closed || message.getType() != WebMessageCompat.TYPE_STRING) return;
            if (!VideoPolicy.trustedMessage(origin, sourceUri.toString(), mainFrame)) return;
            String data = message.getData();
            // Missing data or strings over 4096 characters are dropped before parsing.
            if (data == null || data.length() > 4096) return;
            try {
                JSONObject payload = new JSONObject(data);
                String type = payload.optString("type");
                if (type.equals("close")) { close(); return; }
                if (type.equals("progress")) {
                    double seconds = payload.optDouble("seconds", Double.NaN);
                    double total = payload.optDouble("duration", Double.NaN);
                    // Only reports VideoPolicy.progress accepts change state; malformed JSON falls
                    // to the empty catch and unknown types are ignored.
                    if (VideoPolicy.progress(seconds, total)) {
                        position = seconds;
                        // Fall back to the stored duration when the player reports none.
                        duration = total > 0 ? total : activity.getSharedPreferences("listening", Activity.MODE_PRIVATE).getLong(video.optString("episodeId") + ":duration", 0) / 1000.0;
                        // For example, a report without a duration and a stored 90000 ms give a
                        // duration of 90.0 seconds; observed then lets push write, keep-screen-on
                        // follows the playing flag and force is passed through.
                        observed = true;
                        web.setKeepScreenOn(payload.optBoolean("playing", false));
                        push(payload.optBoolean("force", false));
                    }
                }
            } catch (Exception ignored) {}
        });

        // A failure while the page is prepared tears the WebView down here, as no dismissal follows.
        try {
            // Every key in keys must exist in video, since getString throws and the catch below
            // tears the WebView down.
            JSONObject config = new JSONObject();
            String[] keys = {"workId", "episodeId", "workTitle", "episodeTitle", "creator", "youtubeId"};
            for (String key : keys) config.put(key, video.getString(key));
            config.put("origin", origin);
            // A negative start is clamped, so -5 becomes 0.
            config.put("start", Math.max(0, start));
            // The logo is read from assets and embedded in the config as a data URI.
            config.put("logo", "data:image/webp;base64," + Base64.encodeToString(read("public/brand/logo-play.webp"), Base64.NO_WRAP));

            // 18 random bytes encode to exactly 24 Base64 characters, with no padding since 18 is
            // a multiple of 3.
            byte[] nonceBytes = new byte[18];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
            // The nonce and the config, passed through VideoPolicy.scriptJson, replace
            // placeholders in the bundled template.
            String template = new String(read("video/player.html"), StandardCharsets.UTF_8);
            String html = template.replace("__ELVANOR_NONCE__", nonce)
                .replace("__ELVANOR_VIDEO_CONFIG__", VideoPolicy.scriptJson(config.toString()));
            // The base URL puts the document under origin, the same origin the message listener
            // accepts.
            web.loadDataWithBaseURL(origin + "/", html, "text/html", "UTF-8", null);
        } catch (Exception error) {
            WebViewCompat.removeWebMessageListener(web, "ElvanorVideo");
            root.removeView(web);
            web.destroy();
            // Rethrowing makes construction fail, so the caller gets no instance.
            throw error;
        }
    }

    /**
     * Reads a whole asset into memory in 8 KiB chunks; try-with-resources closes the stream even
     * when reading fails.
     */
    private byte[] read(String path) throws Exception {
        try (InputStream input = activity.getAssets().open(path)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    void show() {
        dialog.show();
        // On Android 13 and later back is also routed through a dispatcher callback, with the same
        // full-screen-first order, closing through close.
        if (Build.VERSION.SDK_INT >= 33) Api33.bind(dialog, () -> { if (fullscreen != null) hideFullscreen(); else close(); });
        Window window = dialog.getWindow();
        // After show, the window is stretched to fill the screen and given dark bars with light
        // icons, matching the page background.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setStatusBarColor(Color.rgb(7, 19, 32));
            window.setNavigationBarColor(Color.rgb(7, 19, 32));
            WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, root);
            bars.setAppearanceLightStatusBars(false); bars.setAppearanceLightNavigationBars(false);
        }
    }

    void pause() {
        // Asks the page to pause through its optional hook, then pauses the WebView and lets the
        // screen sleep.
        if (!closed) { web.evaluateJavascript("window.elvanorPauseVideo && window.elvanorPauseVideo()", null); web.onPause(); web.setKeepScreenOn(false); }
    }

    void resume() { if (!closed) web.onResume(); }
    /**
     * Dismissal triggers finish through the dismiss listener, so close itself changes no state.
     */
    void close() { if (!closed) { dialog.dismiss(); } }

    private void external(String url) {
        // URLs VideoPolicy.external rejects are dropped; accepted ones pause the video before the
        // viewer opens, and a failure to start it is ignored.
        if (!VideoPolicy.external(url)) return;
        pause();
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
    }

    private void bars(boolean hidden) {
        Window window = dialog.getWindow();
        if (window == null) return;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, root);
        // Hidden bars can be brought back briefly by a swipe while in full screen.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (hidden) controller.hide(WindowInsetsCompat.Type.systemBars()); else controller.show(WindowInsetsCompat.Type.systemBars());
    }

    private void hideFullscreen() {
        if (fullscreen == null) return;
        // Fields are cleared before the callback runs, so a reentrant onHideCustomView from it
        // returns at the null check.
        root.removeView(fullscreen); fullscreen = null; web.setVisibility(View.VISIBLE);
        if (fullCallback != null) { WebChromeClient.CustomViewCallback callback = fullCallback; fullCallback = null; callback.onCustomViewHidden(); }
        bars(false);
    }

    private void push(boolean force) {
        // Nothing is written or sent until a progress report has been accepted.
        if (!observed) return;
        // Keys are the episode id and suffixed variants, with times in milliseconds truncated from
        // seconds: 12.5 seconds is stored as 12500.
        activity.getSharedPreferences("listening", Activity.MODE_PRIVATE)
            .edit()
            .putLong(video.optString("episodeId"), (long) (position * 1000))
            .putLong(video.optString("episodeId") + ":duration", (long) (duration * 1000))
            .putString(video.optString("episodeId") + ":workId", video.optString("workId"))
            .putLong(video.optString("episodeId") + ":updatedAt", System.currentTimeMillis())
            .apply();
        Bundle extras = new Bundle();
        extras.putString("workId", video.optString("workId"));
        extras.putString("episodeId", video.optString("episodeId"));
        extras.putString("ownerFingerprint", ownerFingerprint);
        extras.putDouble("seconds", position); extras.putDouble("duration", duration); extras.putBoolean("force", force);
        // The local save above happens first, so a failed command still leaves progress on the
        // device; the command carries everything in extras.
        try { controller.sendCustomCommand(new SessionCommand("VIDEO_PROGRESS", Bundle.EMPTY), extras); } catch (RuntimeException ignored) {}
    }

    private void finish() {
        if (closed) return;
        // A final forced push records the last position before closed is set and the WebView is
        // torn down.
        push(true);
        // closed goes up before teardown so the listener and lifecycle calls stop touching the
        // WebView.
        closed = true;
        hideFullscreen();
        web.setKeepScreenOn(false);
        WebViewCompat.removeWebMessageListener(web, "ElvanorVideo");
        web.stopLoading();
        root.removeView(web);
        web.destroy();
        // onClosed runs last, after the WebView is destroyed.
        onClosed.run();
    }
}

/*
 * Runs one website full screen in a WebView, for TV remotes as well as ordinary Android devices.
 * onCreate builds the view tree and installs a WebViewClient that keeps navigation on the site's
 * host and replaces a failed main page with a card page. It also installs a WebChromeClient that
 * lays fullscreen video over the page. Remote buttons become KeyboardEvents injected through
 * JavaScript, and Back steps through a ladder that ends in a second press within two seconds. The
 * offline flag is shared by the page-load callbacks, card() and back(), and marks when the page on
 * screen is not the site.
 */
package app.elrero;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

  // The URL this app loads. Derive the host from it so host checks never drift from the real URL.
  private static final String HOME = BuildConfig.HOME;
  private static final String HOST = Uri.parse(HOME).getHost();

  // The oldest web engine (Chrome) major version the app accepts.
  private static final int MIN_CHROME = 111;

  /**
   * Created in onCreate and used by every lifecycle method below, so those methods rely on
   * onCreate having run first.
   */
  private WebView web;
  private WebChromeClient chrome;
  private FrameLayout root;
  /**
   * Set and cleared together with fullscreenCallback; while non-null, a video overlay sits above
   * web inside root.
   */
  private View fullscreenView;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * True while the page on screen is a card or an off-site page; this stops noSignal and sends
   * Back straight to exit().
   */
  private boolean offline;
  private long exitAsked;
  private Toast exitToast;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    // Keep the screen on while the app is showing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // Let media start playing without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);

    // Read before the suffix is added, so chromeVersion parses the engine's own string; on a TV
    // the result ends in "ElreRoAndroid/0.1.2 TV".
    String base = s.getUserAgentString();
    s.setUserAgentString(base + " ElreRoAndroid/" + BuildConfig.VERSION_NAME + (isTv() ? " TV" : ""));

    web.setWebViewClient(new WebViewClient() {
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Called by engines that pass only a String URL; both overloads route through leave().
        return leave(Uri.parse(url));
      }
      @TargetApi(Build.VERSION_CODES.N)
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return leave(request.getUrl());
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        offline = url == null || !url.startsWith(HOME);
      }
      // Only failures of the main page replace it with the card; failing subresources are ignored.
      @Override public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
        // This older callback gives only a URL, so a main-page failure is judged by the HOME
        // prefix.
        if (failingUrl != null && failingUrl.startsWith(HOME)) noSignal();
      }
      @TargetApi(Build.VERSION_CODES.M)
      @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        if (req.isForMainFrame()) noSignal();
      }
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse r) {
        // HTTP error statuses on the main frame, such as a 404, also bring up the card.
        if (req.isForMainFrame()) noSignal();
      }
    });

    chrome = new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback cb) {
        // A second fullscreen request while one is showing is refused at once, so root never holds
        // two overlays.
        if (fullscreenView != null) { cb.onCustomViewHidden(); return; }
        fullscreenView = view;
        fullscreenCallback = cb;
        // Added after web, so it draws on top of the page.
        root.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }
      @Override public void onHideCustomView() {
        if (fullscreenView == null) return;
        root.removeView(fullscreenView);
        fullscreenView = null;
        // The page is told fullscreen ended only after the view is removed; nulling both lets a
        // repeat call stop at the guard.
        fullscreenCallback.onCustomViewHidden();
        fullscreenCallback = null;
      }
    };
    web.setWebChromeClient(chrome);

    // The engine's major version.
    int version = chromeVersion(base);
    // A version of 0 means no Chrome/ token was found, so unknown engines still load. Chrome/108
    // shows the card; Chrome/111 loads normally. Saved state is restored only when the activity is
    // recreated.
    if (version > 0 && version < MIN_CHROME) tooOld(version);
    else if (state != null) web.restoreState(state);
    else web.loadUrl(HOME);
  }

  private boolean isTv() {
    UiModeManager ui = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // Either the leanback feature or the television UI mode counts as a TV.
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
  }

  private static int chromeVersion(String userAgent) {
    Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(userAgent);
    // Takes the first "Chrome/" followed by digits, so "Chrome/120.0.6099" gives 120.
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  // The app is the site and nothing else: anything off-host is handed to another app instead.
  // about: URLs (e.g. the card pages) stay in the WebView.
  private boolean leave(Uri uri) {
    // Hosts are compared exactly, so a subdomain counts as off-host. Returning false lets the
    // WebView load the URL; returning true cancels the load and hands the URL to another app.
    if (HOST.equals(uri.getHost()) || "about".equals(uri.getScheme())) return false;
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException ignored) {}
    return true;
  }

  // Shows a card saying the app could not be reached, unless a card or an off-site page is
  // already showing.
  private void noSignal() {
    // Because card() sets offline, any further errors from the same load do not reload the card.
    if (offline) return;
    card("NO SIGNAL",
        "Rabbit Ears needs the internet. Check the connection and try again.",
        "Try again", HOME);
  }

  // Instead of silently running a feature-less app, say so — and put the two things the user
  // needs on the screen: which engine this is, and where to fix it.
  private void tooOld(int version) {
    String pkg, name;
    // getCurrentWebViewPackage needs API 26; on older devices, or when it returns null, the
    // default package id and label are used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageInfo wv = WebView.getCurrentWebViewPackage();
      if (wv != null) {
        pkg = wv.packageName;
        name = wv.applicationInfo.loadLabel(getPackageManager()).toString();
      } else {
        pkg = "com.google.android.webview";
        name = "Android System WebView";
      }
    } else {
      pkg = "com.google.android.webview";
      name = "Android System WebView";
    }
    // The market: URL has a host other than HOST, so when the button is pressed, leave() passes it
    // to the store app.
    card("UPDATE NEEDED",
        "This device's web engine, " + name + " " + version + ", is too old for Rabbit Ears,"
            + " which needs version " + MIN_CHROME + " or newer."
            + " Update " + name + " from the Play Store, then open Rabbit Ears again.",
        "Open the Play Store", "market://details?id=" + pkg);
  }

  // Show a message+button as a data page, with D-pad focus already on the button.
  private void card(String title, String body, String action, String url) {
    // autofocus and the trailing focus() call both put D-pad focus on the button. "Try again"
    // navigates to HOME, which leave() keeps in the WebView.
    String html = "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>"
        + "<style>html,body{height:100%;margin:0;background:#0b0f2c;color:#e8e6dc;"
        + "font:600 20px/1.4 system-ui,sans-serif;display:flex;align-items:center;"
        + "justify-content:center;text-align:center}div{max-width:36em;padding:0 5vw}"
        + "button{margin-top:24px;font:inherit;padding:12px 32px;border:3px solid #e8e6dc;"
        + "border-radius:8px;background:none;color:inherit}"
        + "button:focus{background:#e8e6dc;color:#0b0f2c;outline:none}</style>"
        + "<div><div style='font-size:32px;letter-spacing:.08em'>" + title + "</div>"
        + "<div>" + body + "</div>"
        + "<button autofocus onclick=\"location.href='" + url + "'\">" + action + "</button></div>"
        + "<script>document.querySelector('button').focus()</script>";
    // The about:blank base makes onPageStarted see a non-HOME URL, which keeps offline set.
    web.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    offline = true;    // the card page is not the app
  }

  // The remote: map the TV's buttons to the app's keys, injected into the page as key events.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();

    // Back is handled on release and never passed on.
    if (code == KeyEvent.KEYCODE_BACK) {
      // Back acts on release, so one press runs back() only once; consuming the down event as well
      // keeps the system from finishing the activity itself.
      if (event.getAction() == KeyEvent.ACTION_UP) back();
      return true;
    }
    String key = keyFor(code);
    // Unmapped keys, including the D-pad, take normal dispatch, so the WebView's own focus
    // navigation still works.
    if (key == null) return super.dispatchKeyEvent(event);
    // Only down events inject a key; held buttons repeat through repeated down events, and up
    // events are consumed.
    if (event.getAction() == KeyEvent.ACTION_DOWN) press(key, null);
    return true;
  }

  private static String keyFor(int code) {
    switch (code) {
      case KeyEvent.KEYCODE_MENU:
      // MENU and GUIDE share "g"; media next and previous act as channel up and down.
      case KeyEvent.KEYCODE_GUIDE:          return "g";
      case KeyEvent.KEYCODE_LAST_CHANNEL:   return "l";
      case KeyEvent.KEYCODE_MEDIA_NEXT:
      case KeyEvent.KEYCODE_CHANNEL_UP:     return "PageUp";
      case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
      case KeyEvent.KEYCODE_CHANNEL_DOWN:   return "PageDown";
      case KeyEvent.KEYCODE_CAPTIONS:       return "c";
      case KeyEvent.KEYCODE_SETTINGS:       return "s";
      case KeyEvent.KEYCODE_INFO:           return "i";
      default:                              return null;
    }
  }

  // Deliver a key to the page the way a real keyboard would, and report whether the page used it.
  private void press(String key, ValueCallback<String> delivered) {
    // dispatchEvent returns false when a listener called preventDefault on the cancelable event,
    // so the negated result is true exactly when the page consumed the key. It is sent to body, or
    // to documentElement before a body exists.
    String js = "(function(){var e=new KeyboardEvent('keydown',{key:'" + key
        + "',bubbles:true,cancelable:true});return !(document.body||document.documentElement)"
        + ".dispatchEvent(e);})()";
    web.evaluateJavascript(js, delivered);
  }

  // Back first closes fullscreen video, then offers Escape to the page; only when the page does
  // not consume it (preventDefault) does Back move towards leaving the app.
  private void back() {
    // Goes through the same client method the engine calls, so the overlay teardown is identical.
    if (fullscreenView != null) { chrome.onHideCustomView(); return; }
    if (offline) { exit(); return; }   // no page to step back to
    // The callback runs asynchronously with a JSON string; anything but "true", null included,
    // counts as unconsumed and leads to exit().
    press("Escape", result -> { if (!"true".equals(result)) exit(); });
  }

  private void exit() {
    long now = SystemClock.uptimeMillis();
    // A first press at 10000 ms is stored. A press at 11500 is 1500 ms later and finishes the
    // activity; a press at 12500 instead shows a new toast and restarts the window.
    if (now - exitAsked < 2000) {
      // Cancelling keeps the prompt from lingering after the activity closes.
      if (exitToast != null) exitToast.cancel();
      finish();
    } else {
      exitAsked = now;
      exitToast = Toast.makeText(this, "Press Back again to exit", Toast.LENGTH_SHORT);
      exitToast.show();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied each time the window regains focus, so the bars stay hidden after returning from
    // other screens.
    if (hasFocus) immerse();
  }

  // Full-screen immersive mode: no status or navigation bars.
  private void immerse() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @Override
  protected void onPause() {
    // Stop all media in the page before the WebView itself is paused.
    web.evaluateJavascript(
        "document.querySelectorAll('video,audio').forEach(function(m){m.pause()})", null);
    // pauseTimers affects every WebView in the process and is undone by resumeTimers in onResume.
    web.onPause();
    web.pauseTimers();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    web.resumeTimers();
    web.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Gives onCreate the non-null state it restores instead of loading HOME.
    web.saveState(out);
  }

  @Override
  protected void onDestroy() {
    // The view is detached from the layout before it is destroyed.
    root.removeView(web);
    web.destroy();
    super.onDestroy();
  }
}

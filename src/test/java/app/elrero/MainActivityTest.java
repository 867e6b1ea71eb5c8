/*
 * Robolectric tests that launch MainActivity and check its WebView: the start page, the settings,
 * link handling, error and update cards, fullscreen video, remote keys, Back and the lifecycle.
 * Each test calls launch() first. launch() fills the controller, activity, web and client fields,
 * and a second launch() replaces them, so one test can relaunch under new conditions. Page
 * callbacks are fired straight on the captured WebViewClient. What the activity did is read back
 * from the shadows: loaded URLs, card HTML, the last script run, started intents and toasts.
 */
package app.elrero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = BuildConfig.HOME;
  /**
   * Set by launch() and findViews(); they stay null until a test launches.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private WebViewClient client;

  @Before public void clock() {
    // On a device uptime is long past the two-second Back window; under Robolectric it starts near 0.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
  }

  // Starts MainActivity from the manifest's launcher intent, as a launcher does.
  private void launch() {
    // The intent is resolved from the manifest's launcher entry, so a broken entry fails here with
    // a null intent.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // setup() takes the activity through create, start and resume, so the WebView has already
    // loaded something when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    findViews();
  }

  private void findViews() {
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Expects the content view's first child to be a FrameLayout that holds the WebView at index
    // 0; another layout makes this cast throw.
    web = (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    // Captured so tests can call navigation and error callbacks directly, in the engine's place.
    client = shadowOf(web).getWebViewClient();
  }

  /**
   * Only the URL and the main-frame flag change between calls; the other fields are fixed to a
   * plain GET with no gesture or headers.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Returns whether the activity consumed the event.
   */
  private boolean key(int code, int action) {
    return activity.dispatchKeyEvent(new KeyEvent(action, code));
  }

  private void back() {
    key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
    key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
  }

  // Marks the last script run, so a test can see that nothing was injected after it.
  private void mark() {
    // Overwrites the shadow's last-script record, so a later check that it still equals "mark"
    // proves no script ran since.
    web.evaluateJavascript("mark", null);
  }

  private String card() {
    ShadowWebView.LoadDataWithBaseURL card = shadowOf(web).getLastLoadDataWithBaseURL();
    // Null when nothing was loaded as data, meaning no card has been shown.
    return card == null ? null : card.data;
  }

  @Test public void launchOpensHomeFullScreen() {
    launch();
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" ElreRoAndroid/0.1.2"));
    int bars = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    controller.windowFocusChanged(true);
    // Masks with the three bars flags so other visibility bits don't affect the check; focus must
    // be gained before they are set.
    assertEquals(bars, activity.getWindow().getDecorView().getSystemUiVisibility() & bars);

    UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.UI_MODE_SERVICE);
    // The mode type is read at launch, so the relaunch picks up TV and adds the " TV" suffix.
    shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    launch();
    assertTrue(web.getSettings().getUserAgentString().endsWith(" ElreRoAndroid/0.1.2 TV"));
  }

  @Test public void phoneAndTvLaunchersListTheApp() {
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        .setPackage(BuildConfig.APPLICATION_ID);
    assertEquals(MainActivity.class.getName(),
        pm.queryIntentActivities(tv, 0).get(0).activityInfo.name);
    assertEquals(MainActivity.class.getName(),
        pm.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID).getComponent().getClassName());
    assertEquals("Rabbit Ears",
        RuntimeEnvironment.getApplication().getApplicationInfo().loadLabel(pm).toString());
    launch();
    assertNull(activity.getActionBar());
  }

  @Test public void navigationStaysOnTheSite() {
    launch();
    // False means the WebView loads the URL itself: same-site links and about:blank stay in the
    // app.
    assertFalse(client.shouldOverrideUrlLoading(web, HOME + "watch?c=2"));
    assertFalse(client.shouldOverrideUrlLoading(web, request("about:blank", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // An off-site URL returns true and is sent out as an ACTION_VIEW intent;
    // getNextStartedActivity takes each intent off the queue once.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/a"));
    assertEquals(Uri.parse("https://other.example/a"),
        shadowOf(activity).getNextStartedActivity().getData());
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.tvapp.example/", true)));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals(Uri.parse("https://www.tvapp.example/"), out.getData());
  }

  @Test public void mainFrameErrorsShowTheNoSignalCard() {
    launch();
    // Errors for subresources, and a legacy-callback error for another URL, leave the page as is.
    client.onReceivedError(web, request(HOME + "app.js", false), null);
    client.onReceivedError(web, -2, "failed", "https://cdn.example/app.js");
    assertNull(card());

    client.onReceivedError(web, request(HOME, true), null);
    assertTrue(card().contains("NO SIGNAL"));
    assertTrue(card().contains("location.href='" + HOME + "'"));
    // A second error of the same load leaves the card as it is.
    web.loadDataWithBaseURL("about:blank", "shown", "text/html", "utf-8", null);
    client.onReceivedError(web, request(HOME, true), null);
    assertEquals("shown", card());

    // Try again stays in the app and loads HOME, where the next failure shows the card again.
    assertFalse(client.shouldOverrideUrlLoading(web, HOME));
    // onPageStarted opens a new load, so its first failure shows the card again. The legacy
    // callback counts when the failing URL is HOME.
    client.onPageStarted(web, HOME, null);
    client.onReceivedError(web, -2, "failed", HOME);
    assertTrue(card().contains("NO SIGNAL"));
    client.onPageStarted(web, HOME, null);
    web.loadDataWithBaseURL("about:blank", "page", "text/html", "utf-8", null);
    // A main-frame HTTP error also shows the card.
    client.onReceivedHttpError(web, request(HOME, true), null);
    assertTrue(card().contains("NO SIGNAL"));
  }

  @Test public void oldEngineShowsTheUpdateCard() {
    // The user agent claims engine major version 108; the card names the engine by label and that
    // version, and its button opens the engine's store page.
    RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/108.0.5359.128 Safari/537.36");
    PackageInfo engine = new PackageInfo();
    engine.packageName = "org.example.engine";
    engine.applicationInfo = new ApplicationInfo();
    engine.applicationInfo.nonLocalizedLabel = "Example Engine";
    ShadowWebView.setCurrentWebViewPackage(engine);
    launch();
    assertNull(shadowOf(web).getLastLoadedUrl());
    assertTrue(card().contains("UPDATE NEEDED"));
    assertTrue(card().contains("Example Engine 108"));
    String store = "market://details?id=org.example.engine";
    assertTrue(card().contains("location.href='" + store + "'"));
    // The market: link is handed to another activity instead of being loaded in the WebView.
    assertTrue(client.shouldOverrideUrlLoading(web, store));
    assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());

    // With version 111 the check passes and HOME loads as usual.
    RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 Chrome/111.0.5563.57 Safari/537.36");
    launch();
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void fullscreenVideoLiesOverThePage() {
    launch();
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    ViewGroup root = (ViewGroup) web.getParent();
    View video = new View(activity);
    // One flag per hide callback, so the test can see which view was dismissed.
    boolean[] hidden = new boolean[2];
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertSame(video, root.getChildAt(1));

    // A second view while one is showing is refused: its callback runs at once and the first view
    // stays as the only overlay.
    chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
    assertTrue(hidden[1]);
    assertEquals(2, root.getChildCount());
    assertFalse(hidden[0]);

    // Back closes the video through its callback and removes it without finishing the activity.
    back();
    assertTrue(hidden[0]);
    assertEquals(1, root.getChildCount());
    assertFalse(activity.isFinishing());
  }

  @Test public void remoteKeysReachThePage() {
    launch();
    Map<Integer, String> keys = Map.of(
        KeyEvent.KEYCODE_MENU, "g", KeyEvent.KEYCODE_GUIDE, "g",
        KeyEvent.KEYCODE_LAST_CHANNEL, "l",
        KeyEvent.KEYCODE_CHANNEL_UP, "PageUp", KeyEvent.KEYCODE_MEDIA_NEXT, "PageUp",
        KeyEvent.KEYCODE_CHANNEL_DOWN, "PageDown", KeyEvent.KEYCODE_MEDIA_PREVIOUS, "PageDown",
        KeyEvent.KEYCODE_CAPTIONS, "c", KeyEvent.KEYCODE_SETTINGS, "s", KeyEvent.KEYCODE_INFO, "i");
    for (Map.Entry<Integer, String> k : keys.entrySet()) {
      mark();
      // ACTION_DOWN is consumed and sends the page a synthetic keydown with the mapped key name.
      assertTrue(key(k.getKey(), KeyEvent.ACTION_DOWN));
      assertTrue(shadowOf(web).getLastEvaluatedJavascript()
          .contains("new KeyboardEvent('keydown',{key:'" + k.getValue() + "'"));
      mark();
      // ACTION_UP is also consumed but runs no script, so the page gets one keydown per press.
      assertTrue(key(k.getKey(), KeyEvent.ACTION_UP));
      assertEquals("mark", shadowOf(web).getLastEvaluatedJavascript());
    }
    // Keys outside the map inject nothing.
    key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
    assertEquals("mark", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void backOffersEscapeThenAsksTwice() {
    launch();
    back();
    // The page gets an Escape keydown first; the callback result says whether the page used it.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("key:'Escape'"));
    // "true" means the page handled Back, so no toast is shown.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, ShadowToast.shownToastCount());

    back();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
    // 2.5 s is past the two-second window, so the next Back counts as a first press again and
    // shows a second toast.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
    back();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(2, ShadowToast.shownToastCount());
    assertFalse(activity.isFinishing());
    // 1.5 s after that toast is inside the window, so this Back finishes the activity; a null
    // result is taken as unhandled.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
    back();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertTrue(activity.isFinishing());

    // On a card there is no page to offer Escape to.
    launch();
    client.onReceivedError(web, request(HOME, true), null);
    mark();
    back();
    assertEquals("mark", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals(3, ShadowToast.shownToastCount());
  }

  @Test public void lifecycleReachesTheWebView() {
    launch();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    // Pausing also runs a script that pauses the page's media.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("m.pause()"));

    WebView old = web;
    shadowOf(web).pushEntryToHistory(HOME + "watch");  // as the engine does once a page loads
    // After recreate the controller holds a new activity, so findViews() must run again. The new
    // WebView reopens the last history entry, and the old one is detached and destroyed.
    controller.resume().recreate();
    findViews();
    assertEquals(HOME + "watch", shadowOf(web).getLastLoadedUrl());
    assertNull(old.getParent());
    assertTrue(shadowOf(old).wasDestroyCalled());
  }
}

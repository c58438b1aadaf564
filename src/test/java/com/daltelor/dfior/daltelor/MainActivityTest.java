/*
 * Checks MainActivity's launch, back navigation, WebView clients, file chooser and telemetry
 * reports under Robolectric, and holds the static helpers that ExampleHost and WebAppInterfaceTest
 * import. launcher builds the launcher intent, launch runs it through setup and idles the main
 * looper, web and bridge reach the WebView shadow and the object registered as android, and
 * lastUrl idles before reading the last loaded URL. Telemetry is read from
 * TelemetryReceiver.received, which routeTelemetry clears before each test and awaitTelemetry
 * polls, since reports arrive on another thread.
 */
package com.daltelor.dfior.daltelor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import telemetry.TelemetryReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The main page URL before the device parameters: a launch appends any link query and then
     * device(). The 71 also appears as GetAppVersion's result and in telemetry messages.
     */
    static final String MAIN_URL = "file:///android_asset/WebContent/index.html?App=android&AppVersion=71";
    static final String SITE_MODE = "file:///android_asset/sitemode.html";

    /**
     * setClass ties the intent to MainActivity in the test application so Robolectric can build
     * it; callers add data or flags to the intent returned.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static String device() {
        // Built from Robolectric's Build fields, so the expected suffix follows whichever SDK the
        // test runs on.
        return "&AndroidVersion=" + Build.VERSION.RELEASE + "&SDKVersion=" + Build.VERSION.SDK_INT;
    }

    /** The app, launched and resumed as the launcher starts it. */
    static MainActivity launch() {
        // setup runs create, start and resume; the idle then runs tasks the activity posted during
        // them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.myWebView);
    }

    static MainActivity.WebAppInterface bridge(MainActivity activity) {
        // The cast fails if something of another type is registered under the name android.
        return (MainActivity.WebAppInterface) web(activity).getJavascriptInterface("android");
    }

    /** The last URL or script the app handed its WebView, once the main looper has run. */
    static String lastUrl(MainActivity activity) {
        // A load posted to the main looper only reaches the shadow once the looper runs, so
        // reading without idling could return an earlier URL.
        shadowOf(getMainLooper()).idle();
        return web(activity).getLastLoadedUrl();
    }

    static String awaitTelemetry() throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns the first report; if
        // none has arrived, get(0) throws and the test fails.
        for (int i = 0; i < 100 && TelemetryReceiver.received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return TelemetryReceiver.received.get(0);
    }

    @Before
    public void routeTelemetry() {
        // received is static and outlives a single test, so reports left by earlier tests are
        // cleared here.
        TelemetryReceiver.install();
        TelemetryReceiver.received.clear();
    }

    @Test
    public void launchLoadsTheMainPageWithTheBridgeAndShade() {
        // Only create runs, so the asserts show what onCreate alone sets up: the main page load,
        // the bridge, the hidden action bar and the visible shade.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).create().get();

        assertEquals(MAIN_URL + device(), web(activity).getLastLoadedUrl());
        assertTrue(bridge(activity) != null);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Shade).getVisibility());
    }

    @Test
    public void linkLaunchAppendsItsQueryParameters() {
        // The link's query is appended as it stands, still percent-encoded, between the fixed
        // parameters and device().
        Intent link = launcher().setData(Uri.parse("https://daltelor.example/open?spot=Lake%20One&day=2"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).create().get();

        assertEquals(MAIN_URL + "&spot=Lake%20One&day=2" + device(), web(activity).getLastLoadedUrl());
    }

    @Test
    public void notificationTapReachesThePageOnResumeOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity activity = controller.get();

        // The URI's query 'a=1&b=2' reaches the page through AppInput on the next resume; a second
        // resume with no new intent calls AppInput with an empty string, so the query is handed
        // over once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("daltelor://open?a=1&b=2")));
        controller.pause().resume();
        assertEquals("javascript:try{AppInput(\"a=1&b=2\");}catch(e){}", lastUrl(activity));

        controller.pause().resume();
        assertEquals("javascript:try{AppInput(\"\");}catch(e){}", lastUrl(activity));
    }

    @Test
    public void secondLaunchReorderedToFrontFinishesAtOnce() {
        // The first launch makes the reordered second one a duplicate, and create alone is enough
        // for it to finish.
        launch();
        Intent again = launcher().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        assertTrue(Robolectric.buildActivity(MainActivity.class, again).create().get().isFinishing());
    }

    @Test
    public void backFromSiteModeReturnsToTheMainPage() {
        MainActivity activity = launch();
        bridge(activity).SiteMode("offline");
        // Idling lets the site mode page load before back is pressed.
        shadowOf(getMainLooper()).idle();

        activity.onBackPressed();

        assertEquals(MAIN_URL + device(), lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWaysOut() {
        MainActivity history = launch();
        // With two history entries, back calls goBack once and keeps the activity.
        web(history).pushEntryToHistory(MAIN_URL);
        web(history).pushEntryToHistory("file:///android_asset/WebContent/forecast.html");
        history.onBackPressed();
        assertEquals(1, web(history).getGoBackInvocations());
        assertFalse(history.isFinishing());

        MainActivity afterSiteMode = launch();
        // When the entry before the main page is the site mode page, back finishes the activity
        // instead of returning there, and goBack is never called.
        web(afterSiteMode).pushEntryToHistory(SITE_MODE);
        web(afterSiteMode).pushEntryToHistory(MAIN_URL);
        afterSiteMode.onBackPressed();
        assertTrue(afterSiteMode.isFinishing());
        assertEquals(0, web(afterSiteMode).getGoBackInvocations());

        MainActivity noHistory = launch();
        // A fresh launch has no pushed history, so back finishes the activity.
        noHistory.onBackPressed();
        assertTrue(noHistory.isFinishing());
    }

    @Test
    public void regainedWindowFocusKeepsTheActionBarHidden() {
        MainActivity activity = launch();
        activity.getSupportActionBar().show();

        activity.onWindowFocusChanged(true);

        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void progressFollowsPageLoadAndGeolocationIsGranted() {
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.loadProgress);

        chrome.onProgressChanged(activity.myWebView, 60);
        // A value of 140 after 60 leaves the bar at 60.
        chrome.onProgressChanged(activity.myWebView, 140);
        assertEquals(60, progress.getProgress());

        List<Object> answer = new ArrayList<>();
        // The prompt for a file origin is expected to be answered with allow true.
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> answer.add(allow));
        assertEquals(List.of(true), answer);
    }

    @Test
    public void newWindowLinksOpenInAnOutsideBrowser() {
        MainActivity activity = launch();
        WebView.WebViewTransport transport = activity.myWebView.new WebViewTransport();
        // The app must fill the transport and return true; a link loaded in that window must then
        // start a VIEW intent with NEW_TASK set. The mask checks only that bit, so other flags may
        // be present too.
        Message message = Message.obtain(new Handler(getMainLooper()), 0, transport);

        assertTrue(web(activity).getWebChromeClient().onCreateWindow(activity.myWebView, false, true, message));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://daltelor.example/about");

        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://daltelor.example/about"), browser.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Shows the page's file chooser and returns what the page's callback received. */
    private static List<Uri[]> chooseFile(MainActivity activity) {
        List<Uri[]> received = new ArrayList<>();
        // Each delivery is added to the list, a cancel as a null element, so an empty list means
        // the page has not been answered yet.
        ValueCallback<Uri[]> callback = received::add;
        web(activity).getWebChromeClient().onShowFileChooser(activity.myWebView, callback, null);
        return received;
    }

    @Test
    public void fileUploadPicksAnImageForThePage() {
        MainActivity activity = launch();
        List<Uri[]> received = chooseFile(activity);

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // receiveResult returns the result under the request code the app started the picker with.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/photo/7")));

        assertArrayEquals(new Uri[]{Uri.parse("content://media/photo/7")}, received.get(0));
    }

    @Test
    public void fileChooserResults() {
        MainActivity activity = launch();
        List<Uri[]> received = chooseFile(activity);

        // A result for another request code leaves the page unanswered; a cancel then answers it
        // with null rather than an empty array.
        activity.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://other/1")));
        assertTrue(received.isEmpty());

        activity.onActivityResult(MainActivity.INPUT_FILE_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(1, received.size());
        assertNull(received.get(0));
    }

    @Test
    public void loadTimeoutIsReported() throws Exception {
        MainActivity activity = launch();

        // Ten seconds of looper time with the shade still up is enough for the load timeout
        // report; its fields are checked against the version and the WebView's user agent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        JSONObject post = new JSONObject(awaitTelemetry());
        assertTrue(post.getString("Message").startsWith("LoadTimeOut:71:false : LOGS : "));
        assertEquals("Android_App: 71", post.getString("URL"));
        assertEquals(0, post.getInt("Line"));
        assertEquals(activity.myWebView.getSettings().getUserAgentString(), post.getString("UAString"));
    }

    @Test
    public void loadTimeoutCases() throws Exception {
        MainActivity loaded = launch();
        // With the shade removed first, the same ten seconds send nothing; the 200 ms sleep leaves
        // time for a report from the telemetry thread to show up.
        bridge(loaded).RemoveShade();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertTrue(TelemetryReceiver.received.isEmpty());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        // CacheClear is set to 5 before the early destroy, which sends its own report and leaves
        // the preference at 0.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putInt("CacheClear", 5).commit();
        controller.pause().stop().destroy();

        assertEquals("App Destroyed before load complete", new JSONObject(awaitTelemetry()).getString("Message"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("CacheClear", -1));
    }
}

/*
 * Drives the app interactively under Robolectric. main passes an optional URI to the test through
 * the host.uri system property, runs the single test with JUnitCore, prints any failure traces and
 * exits with 0 or 1. The test launches MainActivity, using the URI as the intent's data when one
 * is given, then reads standard input line by line and hands each command word and the rest of the
 * line to act. act either works the activity, its WebView clients and Robolectric shadows
 * directly, or falls back to calling the page bridge by reflection. After launch and after every
 * action, settle runs the main looper and compares results with values kept in fields, so each
 * toast, permission request and shade change is printed once.
 */
package com.daltelor.dfior.daltelor;

import static android.os.Looper.getMainLooper;
import static com.daltelor.dfior.daltelor.MainActivityTest.launcher;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import telemetry.TelemetryReceiver;

/**
 * The example host: starts the app under Robolectric, the device's stand-in, and plays the web
 * page and the user, one action a line from standard input (see README). Not a test: ./start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.PageWebView.class)
public class ExampleHost {

    /**
     * JUnitCore builds ExampleHost itself with no arguments, so the system property is the only
     * route from the command line into the test; a missing or empty property means a plain
     * launcher start.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("host.uri", args[0]);
        }
        // The exit status follows the test result: 0 only when the run had no failures, so an
        // exception thrown by any action ends the process with 1 after its trace is printed.
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The WebView's page side: prints what the app hands it; pages it loads go into its history. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * javascript: URLs are printed but neither recorded as loaded nor pushed onto history, so
         * back navigation only ever sees real pages; any other URL goes through the default shadow
         * and then into its back history.
         */
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            System.out.println("webview: " + url);
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url, headers);
                pushEntryToHistory(url);
            }
        }

        /**
         * Printed so the host's output shows when the app wipes WebView history, then passed on so
         * the shadow still records the call.
         */
        @Implementation
        protected void clearHistory() {
            System.out.println("webview: history cleared");
            super.clearHistory();
        }

        @Implementation
        protected void clearCache(boolean includeDiskFiles) {
            System.out.println("webview: cache cleared");
            super.clearCache(includeDiskFiles);
        }

        /**
         * Printed like loadUrl, then passed to the default shadow so the script is still recorded
         * as the last one evaluated.
         */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("webview: " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * controller drives the activity's lifecycle for the tap and quit commands; activity is the
     * one instance it created at launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The most recent permission request already printed; grant and deny answer it, and it is
     * never cleared, so repeating grant answers the same request again.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * Number of toasts already printed; settle prints only when the shown count has grown past it.
     */
    private int toasts;
    /**
     * Starts at -1, which matches no View visibility constant, so the first settle always prints
     * the shade state.
     */
    private int shade = -1;

    @Test
    public void run() throws Exception {
        // Installed before the activity is built, so reports sent while it starts up are caught
        // too.
        TelemetryReceiver.install();
        Intent launch = launcher();
        String uri = System.getProperty("host.uri", "");
        if (!uri.isEmpty()) {
            launch.setData(Uri.parse(uri));
        }
        // setup runs create, start and resume, leaving the activity in the state a launcher start
        // would.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // This first settle prints everything the launch caused before any input is read.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // End of input stops the loop without the quit command's pause, stop and destroy.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            // Splits on the first space only: 'progress 60' gives command progress and rest '60',
            // and a line with no space gives an empty rest. A blank line yields an empty command
            // and is skipped without being echoed.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            boolean quit = act(words[0], rest);
            // settle runs even after quit, so whatever destroy caused is printed before the loop
            // ends.
            settle();
            if (quit) {
                break;
            }
        }
    }

    /**
     * Returns true only for quit. rest is also split on every space into args for commands that
     * take several values; a missing or non-numeric word throws, which ends the run with a
     * failure.
     */
    private boolean act(String command, String rest) throws Exception {
        String[] args = rest.split(" ");
        WebView webView = activity.myWebView;
        switch (command) {
            case "progress":
                // The bar is printed after the call so it shows whether the value was applied;
                // MainActivityTest expects 140 after 60 to leave the bar at 60.
                shadowOf(webView).getWebChromeClient().onProgressChanged(webView, Integer.parseInt(rest));
                System.out.println("progress bar: " + ((ProgressBar) activity.findViewById(R.id.loadProgress)).getProgress());
                break;
            case "geo":
                // The callback prints whatever the app decides for the origin given in rest.
                shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(rest,
                        (origin, allow, retain) -> System.out.println("geolocation for " + origin + ": allowed " + allow));
                break;
            case "window":
                // The app's chrome client is expected to place the new window's WebView in this
                // transport; the link in rest is then fed to that window's client as its first
                // navigation.
                WebView.WebViewTransport transport = webView.new WebViewTransport();
                shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true,
                        Message.obtain(new Handler(getMainLooper()), 0, transport));
                WebView window = transport.getWebView();
                shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, rest);
                break;
            case "choose":
                // The page's callback prints only when a later pick or cancel answers the chooser;
                // the chooser parameters are passed as null.
                shadowOf(webView).getWebChromeClient().onShowFileChooser(webView,
                        files -> System.out.println("page received files: " + Arrays.toString(files)), null);
                break;
            case "pick":
            case "cancel":
                boolean picked = command.equals("pick");
                // Answers the chooser the way the picker would, under the app's own request code:
                // pick returns RESULT_OK with the URI in rest as data, and cancel returns
                // RESULT_CANCELED with no data.
                activity.onActivityResult(MainActivity.INPUT_FILE_REQUEST_CODE,
                        picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                        picked ? new Intent().setData(Uri.parse(rest)) : null);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "tap":
                // Delivers a VIEW intent for the URI, then takes the activity down to stopped and
                // back to resumed, as after a notification tap, so the app can act on the new
                // intent when it resumes.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)));
                controller.pause().stop().restart().start().resume();
                break;
            case "relaunch":
                // A second instance is only created, never resumed; its finishing flag shows
                // whether the app closes a duplicate launch.
                Intent again = launcher().addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                System.out.println("second launch finished: "
                        + Robolectric.buildActivity(MainActivity.class, again).create().get().isFinishing());
                break;
            case "focus":
                activity.onWindowFocusChanged(true);
                System.out.println("action bar showing: " + activity.getSupportActionBar().isShowing());
                break;
            case "grant":
            case "deny":
                // Does nothing until settle has seen a request. Results use 0 and -1,
                // PackageManager's granted and denied values. Granting also grants the permissions
                // in the shadow application, so later permission checks agree with the answer.
                if (lastRequest != null) {
                    int[] results = new int[lastRequest.requestedPermissions.length];
                    Arrays.fill(results, command.equals("grant") ? 0 : -1);
                    if (command.equals("grant")) {
                        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(lastRequest.requestedPermissions);
                    }
                    activity.onRequestPermissionsResult(lastRequest.requestCode, lastRequest.requestedPermissions, results);
                }
                break;
            case "fix":
                // Expects four numbers in order: latitude, longitude, altitude and accuracy, e.g.
                // rest '47.5 -122.25 120 8'. The location goes through the shadow location manager
                // to any listener the app registered.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(args[0]));
                fix.setLongitude(Double.parseDouble(args[1]));
                fix.setAltitude(Double.parseDouble(args[2]));
                fix.setAccuracy(Float.parseFloat(args[3]));
                shadowOf((LocationManager) activity.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "wait":
                // Seconds may be fractional: 'wait 2.5' advances the main looper's clock by 2500
                // ms and runs everything due in that span, such as the ten-second load timeout
                // that MainActivityTest checks.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            case "plan":
                // Takes a product, a plan id, an offer id or '-' for none, and comma-separated
                // prices, as WebAppInterfaceTest calls addPlan, e.g. 'plan daltelor_pro_yearly
                // base - $39.99'.
                BillingClient.addPlan(args[0], args[1], args[2].equals("-") ? null : args[2], args[3].split(","));
                break;
            case "quit":
                // Destroys the activity before returning true, so the next settle prints anything
                // destroy caused, such as the early-destroy telemetry report.
                controller.pause().stop().destroy();
                return true;
            default:
                // Any other word is taken as the name of a bridge method.
                callBridge(command, rest);
        }
        return false;
    }

    /** The page calls a method of the `android` object that the app registered on its WebView. */
    private void callBridge(String name, String rest) throws Exception {
        // Uses the first public method with that name, whatever its parameter count; getMethods
        // also lists inherited methods such as toString.
        Object bridge = shadowOf(activity.myWebView).getJavascriptInterface("android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                int count = method.getParameterCount();
                // rest is split into at most count words, with any further spaces kept in the last
                // one, and padded with nulls when it is short: for two parameters and rest 'a',
                // values is ['a', null]. Every argument is a String, so only methods that take
                // String parameters can be called this way.
                Object[] values = count == 0 ? new Object[0] : Arrays.copyOf(rest.split(" ", count), count);
                Object returned = method.invoke(bridge, values);
                // Non-void results are printed, e.g. 'GetAppVersion' prints 'returned: 71' per
                // WebAppInterfaceTest.
                if (method.getReturnType() != void.class) {
                    System.out.println("returned: " + returned);
                }
                return;
            }
        }
        System.out.println("unknown: " + name);
    }

    /** Runs the main looper and prints what came of the last action. */
    private void settle() throws InterruptedException {
        // Runs every task posted to the main looper that is due now, without moving its clock.
        shadowOf(getMainLooper()).idle();
        Thread.sleep(100); // telemetry POSTs run on their own thread
        // Takes each activity started since the last settle; chooser-style intents carry their
        // real target in EXTRA_INTENT, which is described after 'for'.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + describe(started) + (target != null ? " for " + describe(target) : ""));
        }
        // The shown count only grows, so comparing it with the stored count prints a toast once;
        // if one action showed several toasts, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Compared by identity: the shadow keeps returning the same last request object, so a
        // request is printed only when a new one replaces it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
        }
        int shown = activity.findViewById(R.id.Shade).getVisibility();
        if (shown != shade) {
            shade = shown;
            // Only VISIBLE prints as shown, so INVISIBLE would also print as gone.
            System.out.println("shade: " + (shown == View.VISIBLE ? "shown" : "gone"));
        }
        // Printed on every settle once the activity is finishing, not only the first time.
        if (activity.isFinishing()) {
            System.out.println("app finished");
        }
    }

    /**
     * Flags print in hex, e.g. FLAG_ACTIVITY_NEW_TASK alone shows flags=0x10000000; a missing
     * type, data or text prints as null.
     */
    private static String describe(Intent intent) {
        return "action=" + intent.getAction() + " type=" + intent.getType() + " data=" + intent.getData()
                + " text=" + intent.getStringExtra(Intent.EXTRA_TEXT) + " flags=0x" + Integer.toHexString(intent.getFlags());
    }
}

/*
 * Calls each method of the bridge the app registers as android directly, as the page would, and
 * checks what comes back: scripts handed to the WebView, started intents, permission requests,
 * toasts and stored data. Each test gets a freshly launched activity, and the billing store is
 * cleared first so plans and pending purchases don't carry over between tests. Replies to the page
 * are read through lastUrl or getLastEvaluatedJavascript once the main looper has run;
 * permissionsAnswer and loadedSettings wrap the round trips that several tests repeat.
 */
package com.daltelor.dfior.daltelor;

import static android.os.Looper.getMainLooper;
import static com.daltelor.dfior.daltelor.MainActivityTest.MAIN_URL;
import static com.daltelor.dfior.daltelor.MainActivityTest.SITE_MODE;
import static com.daltelor.dfior.daltelor.MainActivityTest.bridge;
import static com.daltelor.dfior.daltelor.MainActivityTest.device;
import static com.daltelor.dfior.daltelor.MainActivityTest.lastUrl;
import static com.daltelor.dfior.daltelor.MainActivityTest.launch;
import static com.daltelor.dfior.daltelor.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    /**
     * Fine comes before coarse, the same order as the results array permissionsAnswer builds.
     */
    private static final String[] LOCATION =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private MainActivity activity;

    @Before
    public void start() {
        // Cleared before launch so the activity starts against an empty store.
        BillingClient.clearStore();
        activity = launch();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private String permissionsAnswer(boolean gps, int fine, int coarse) {
        // Sets whether the GPS provider is on, then answers request code 42 with the given fine
        // and coarse results and returns the script the page receives.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        activity.onRequestPermissionsResult(42, LOCATION, new int[]{fine, coarse});
        return lastUrl(activity);
    }

    /** What GetSettingsLocal hands SettingsLoadCallback, decoded. */
    private String loadedSettings() throws Exception {
        bridge(activity).GetSettingsLocal();
        shadowOf(getMainLooper()).idle();
        String script = web(activity).getLastEvaluatedJavascript();
        String prefix = "javascript:SettingsLoadCallback('";
        // The settings arrive URL-encoded inside a SettingsLoadCallback script; the prefix and the
        // three-character suffix "');" are cut off before decoding, so an empty payload gives an
        // empty string.
        assertTrue(script, script.startsWith(prefix) && script.endsWith("');"));
        return URLDecoder.decode(script.substring(prefix.length(), script.length() - 3), "UTF-8");
    }

    @Test
    public void showToastShowsALongToast() {
        bridge(activity).showToast("Frost tonight");

        assertEquals("Frost tonight", ShadowToast.getTextOfLatestToast());
        // Checks that the toast is shown with LENGTH_LONG, not just that its text matches.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void locationPermissionIsRequestedAndAnswered() {
        bridge(activity).RequestLocationpermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);

        // The page hears 'true' with GPS on and both permissions granted.
        assertEquals("javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('true');}catch(error){}",
                permissionsAnswer(true, GRANTED, GRANTED));
    }

    @Test
    public void locationPermissionAnswers() {
        String no = "javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('false');}catch(error){}";
        // Each case alone gives 'false': GPS off, coarse denied, fine denied.
        assertEquals(no, permissionsAnswer(false, GRANTED, GRANTED));
        assertEquals(no, permissionsAnswer(true, GRANTED, DENIED));
        assertEquals(no, permissionsAnswer(true, DENIED, GRANTED));
    }

    @Test
    public void locationIsDeliveredOnlyWithPermission() {
        bridge(activity).RequestAndroidLocation();
        // Without permission, the callback gets two empty strings right away.
        assertEquals("javascript:m_LocationManager.AndroidLocationCallback('','');", lastUrl(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        bridge(activity).RequestAndroidLocation();
        // Idling after the request lets anything it posted run before the location is simulated;
        // the page then gets latitude, longitude, altitude, accuracy and provider name.
        shadowOf(getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(-122.25);
        fix.setAltitude(120.0);
        fix.setAccuracy(8.0f);
        shadowOf(locationManager()).simulateLocation(fix);

        assertEquals("javascript:m_LocationManager.AndroidLocationCallback2(47.5,-122.25, 120.0, 8.0, \"gps\");",
                lastUrl(activity));
    }

    @Test
    public void notificationPermissionIsRequested() {
        bridge(activity).RequestNotificationPermission();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Request code 43, not the 42 used for the location answers.
        assertEquals(43, request.requestCode);
    }

    @Test
    public void savedSettingsComeBackOnceWithoutTheDroppedKeys() throws Exception {
        // Saved with SessionCount 5, the settings come back with 7, and the four keys other than
        // Units and SessionCount are dropped, leaving two; a second load returns an empty string,
        // so saved settings are handed over once.
        bridge(activity).SaveSettingsLocal("{\"Units\":\"metric\",\"SessionCount\":5,\"Setting_PForecast\":1,"
                + "\"NotificationStorage\":[1],\"Setting_SmallMapOverlay\":true,\"SettingsImportAttempted\":true}");

        JSONObject settings = new JSONObject(loadedSettings());
        assertEquals("metric", settings.getString("Units"));
        assertEquals(7, settings.getInt("SessionCount"));
        assertEquals(2, settings.length());

        assertEquals("", loadedSettings());
    }

    @Test
    public void settingsCases() throws Exception {
        // Loading before any save gives an empty string; a save without SessionCount comes back
        // with SessionCount 4, and text that isn't JSON leaves nothing to load.
        assertEquals("", loadedSettings());

        bridge(activity).SaveSettingsLocal("{\"Units\":\"imperial\"}");
        assertEquals(4, new JSONObject(loadedSettings()).getInt("SessionCount"));

        bridge(activity).SaveSettingsLocal("{not json");
        assertEquals("", loadedSettings());
    }

    @Test
    public void removeShadeTakesTheShadeDown() {
        bridge(activity).RemoveShade();
        shadowOf(getMainLooper()).idle();

        // Read after the looper has run, since the change may be posted rather than made during
        // the call.
        assertEquals(View.GONE, activity.findViewById(R.id.Shade).getVisibility());
    }

    @Test
    public void shareIntentOpensAChooserWithTheText() {
        // The share goes out as a chooser wrapping a SEND intent that carries the text in
        // EXTRA_TEXT.
        bridge(activity).ShareIntent("Clear skies at 9");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Clear skies at 9", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void siteModeAndBack() {
        // The shade is removed first, so the test can see that leaving site mode reloads the main
        // page and brings the shade back.
        bridge(activity).RemoveShade();
        bridge(activity).SiteMode("offline");
        assertEquals(SITE_MODE, lastUrl(activity));

        bridge(activity).LeaveSiteMode();
        assertEquals(MAIN_URL + device(), lastUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Shade).getVisibility());
    }

    @Test
    public void appVersionAndBrowsing() {
        // GetAppVersion matches the 71 in MAIN_URL; BrowseToURI loads the URI as given, fragment
        // included.
        assertEquals(71, bridge(activity).GetAppVersion());

        bridge(activity).BrowseToURI("file:///android_asset/WebContent/index.html#map");
        assertEquals("file:///android_asset/WebContent/index.html#map", lastUrl(activity));
    }

    @Test
    public void cleanAppDataClearsWebCachesButKeepsLocalStorage() throws Exception {
        // Files go under the app's data directory, next to the cache directory. Only the HTTP
        // cache entry is expected to go, while Local Storage and unrelated files stay, and the
        // page is switched to site mode with WebView history and cache cleared.
        File data = activity.getCacheDir().getParentFile();
        File cached = touch(new File(data, "app_webview/Default/HTTP Cache/entry"));
        File storage = touch(new File(data, "app_webview/Default/Local Storage/leveldb"));
        File other = touch(new File(data, "files/notes.txt"));

        bridge(activity).CleanAppData();

        assertEquals(SITE_MODE, lastUrl(activity));
        assertTrue(web(activity).wasClearHistoryCalled());
        assertTrue(web(activity).wasClearCacheCalled());
        assertFalse(cached.exists());
        assertTrue(storage.exists());
        assertTrue(other.exists());
    }

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        // createNewFile must succeed, so the file must not exist yet; it is then backdated by
        // 60000 ms, one minute.
        assertTrue(file.createNewFile());
        file.setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    @Test
    public void pushTokenIsHandedToThePageAndKept() {
        bridge(activity).GetFireBaseDeviceToken();
        // Before a token has been fetched, the page gets an empty string.
        assertEquals("javascript:m_Favorites.PushNotificationDeviceTokenCallback('');", lastUrl(activity));

        bridge(activity).StartGetDevicePushToken();
        String set = lastUrl(activity);
        // Once fetched, the token is handed to the page as one run of word characters, and later
        // token requests return that same value.
        assertTrue(set, set.matches("javascript:m_Favorites\\.SetDevicePushToken\\('\\w+'\\)"));
        // The token is the text between the first and last single quote of the script.
        String token = set.substring(set.indexOf('\'') + 1, set.lastIndexOf('\''));

        bridge(activity).GetFireBaseDeviceToken();
        assertEquals("javascript:m_Favorites.PushNotificationDeviceTokenCallback('" + token + "');", lastUrl(activity));
    }

    @Test
    public void pricesListOnlyPlainBasePlans() {
        bridge(activity).Billing_GetPrice();
        // With no plans the page gets an empty JSON array.
        assertEquals("javascript:m_SubscriptionManager.IncomingProductDetails('[]');", lastUrl(activity));

        // Each product gets a base plan, a base plan with an offer and a two-price trial; only the
        // base plan without an offer is listed, with its single price, monthly first.
        for (String product : new String[]{"daltelor_pro_monthly", "daltelor_pro_yearly"}) {
            String price = product.endsWith("monthly") ? "$4.99" : "$39.99";
            BillingClient.addPlan(product, "base", null, price);
            BillingClient.addPlan(product, "base", "winter-sale", "$1.99");
            BillingClient.addPlan(product, "trial", null, "$0.00", price);
        }
        bridge(activity).Billing_GetPrice();

        assertEquals("javascript:m_SubscriptionManager.IncomingProductDetails('["
                + "{\"ProductName\":\"daltelor_pro_monthly\",\"ProductPrice\":\"$4.99\"},"
                + "{\"ProductName\":\"daltelor_pro_yearly\",\"ProductPrice\":\"$39.99\"}]');", lastUrl(activity));
    }

    private static final String CANCELLED = "javascript:m_SubscriptionManager.FlowCancelled();";
    /**
     * The order id, token and product here match what buyOnNextFlow and PurchaseProduct set up in
     * the tests below.
     */
    private static final String REGISTERED = "javascript:m_SubscriptionManager.RegisterSubscriptionGoogle_V2("
            + "\"GPA.1234\",\"token-1\",\"daltelor_pro_yearly\");";

    @Test
    public void purchaseIsRegisteredOrCancelled() {
        BillingClient.addPlan("daltelor_pro_yearly", "base", null, "$39.99");
        bridge(activity).Billing_GetPrice();

        bridge(activity).PurchaseProduct("daltelor_pro_yearly");
        // With no purchase queued, the purchase flow is cancelled; after buyOnNextFlow, the
        // purchase is registered with its order id and token.
        assertEquals(CANCELLED, lastUrl(activity));

        BillingClient.buyOnNextFlow("GPA.1234", "token-1");
        bridge(activity).PurchaseProduct("daltelor_pro_yearly");
        assertEquals(REGISTERED, lastUrl(activity));
    }

    @Test
    public void purchaseNeedsAKnownProductFromThePriceList() {
        BillingClient.addPlan("daltelor_pro_yearly", "base", null, "$39.99");
        BillingClient.buyOnNextFlow("GPA.1234", "token-1");
        // Before Billing_GetPrice has run, PurchaseProduct sends nothing to the page even though
        // the plan exists; after it, a product missing from the list also sends nothing.
        String before = lastUrl(activity);

        bridge(activity).PurchaseProduct("daltelor_pro_yearly");
        assertEquals(before, lastUrl(activity));

        bridge(activity).Billing_GetPrice();
        String listed = lastUrl(activity);
        bridge(activity).PurchaseProduct("daltelor_pro_lifetime");
        assertEquals(listed, lastUrl(activity));
    }

    @Test
    public void missedPurchasesAreRegistered() {
        String before = lastUrl(activity);
        bridge(activity).CheckForMissedPurchases();
        // With nothing bought, the check sends the page nothing.
        assertEquals(before, lastUrl(activity));

        BillingClient.addPlan("daltelor_pro_yearly", "base", null, "$39.99");
        bridge(activity).Billing_GetPrice();
        BillingClient.buyOnNextFlow("GPA.1234", "token-1");
        bridge(activity).PurchaseProduct("daltelor_pro_yearly");
        // After the purchase the page is moved to the main page and the looper flushed, so a
        // REGISTERED script seen next can only come from the check.
        bridge(activity).BrowseToURI(MAIN_URL);
        lastUrl(activity);

        bridge(activity).CheckForMissedPurchases();
        assertEquals(REGISTERED, lastUrl(activity));
    }

    @Test
    public void applicationSettingsOpenForThisPackage() {
        bridge(activity).GoToApplicationSettings();
        shadowOf(getMainLooper()).idle();

        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app through a package: URI.
        assertEquals(Uri.parse("package:com.daltelor.dfior.daltelor"), settings.getData());
    }
}

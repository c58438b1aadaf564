/*
 * Runs a bundled HTML app inside a WebView and connects it to Android services. onCreate builds
 * the start URL from the packaged index page, any app-link query parameters and build details,
 * configures the WebView, loads it and starts a ten-second load watchdog. The page calls into the
 * app through the WebAppInterface object registered as "android", and the app answers by loading
 * javascript: URLs or evaluating script in the same WebView, usually posted onto the view's
 * thread. AppDidLoad stays false until the page calls RemoveShade; while it is false, the watchdog
 * and onDestroy report through sendPost. Public billing and location callbacks forward results to
 * page-side managers the same way.
 */
package com.daltelor.dfior.daltelor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides onTrimMemory from ComponentCallbacks2; the other lifecycle overrides below mostly log
 * and keep the WebView, its timers and the hidden action bar in step with the activity.
 */
public class MainActivity extends AppCompatActivity implements ComponentCallbacks2 {

    //Variables for base behavior
    public AppCompatActivity ThisApp = this;
    /**
     * Found in onCreate and null before then; every bridge call, posted runnable and page callback
     * goes through this single view.
     */
    public WebView myWebView = null;
    /**
     * Driven by MyChromeWebViewClient.onProgressChanged, which passes only values from 0 to 100.
     */
    public ProgressBar myLoadProgress = null;
    /**
     * Overlay that covers the page while it loads; RemoveShade hides it and LeaveSiteMode shows it
     * again.
     */
    private RelativeLayout myShade = null;
    private ImageView myLogoImage = null;
    /**
     * Goes into the start URL, the user agent suffix, the telemetry strings and GetAppVersion. It
     * must stay declared above MainWebsiteURI, whose field initializer reads it; a forward
     * reference there would not compile.
     */
    private int AppVersion = 71;
    /**
     * Set to true only inside RemoveShade's runnable and never set back in this class. While
     * false, the watchdog in onCreate sends logs and onDestroy resets the cache counter and sends
     * an alert.
     */
    private Boolean AppDidLoad = false;
    /**
     * Created in onCreate; the Billing_GetPrice, PurchaseProduct and CheckForMissedPurchases
     * bridge methods call it on the view's thread.
     */
    DaltelorBillingInterface myBiller = null; //Google billing
    boolean BillingConnected = false;
    //The base website which will be loaded
    private String MainWebsiteURI="file:///android_asset/WebContent/index.html?App=android&AppVersion="+AppVersion;
    /**
     * Query string taken from a relaunch intent in onNewIntent. onResume passes it to the page's
     * AppInput and then empties it, so each value reaches the page once.
     */
    private String InputParameters= "";
    /**
     * Filled on the calling thread by sendPost and read by its worker thread, so the worker never
     * touches the WebView.
     */
    private String UAString;

    //Variables to support runtime permissions and device requests
    private static final int MY_LOCATION_REQUEST_CODE = 42;
    /**
     * Sent with the notification permission request; onRequestPermissionsResult has no branch for
     * this code, so such results only reach the superclass.
     */
    private static final int MY_NOTIFICATION_REQUEST_CODE = 43;

    //Variables To Support file upload
    private String mCameraPhotoPath;
    /**
     * Pending WebView file chooser callback, stored by onShowFileChooser and answered by
     * onActivityResult. It is set back to null after each answer, so null means no chooser is
     * waiting.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Serves both as the request code of the image picker activity and as the code checked for
     * media permission results.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;


    /**
     * Steps run in a fixed order: duplicate-launch guard, Firebase, billing, launch intent
     * parsing, layout, WebView configuration, URL load, watchdog, notification cleanup. The intent
     * must be read before setIntent(null) clears it, and the URL must be complete before loadUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("AppDebug", "-------------------------- NEW APP START DETECTED ------------------------------");
        //Stop a notification launch from restarting an already running app through onCreate
        Log.i("AppDebug", "Stopping a notification launch from restarting onCreate");
        // activityStarted is static, so it outlives this instance. A later instance created in the
        // same process by an intent with FLAG_ACTIVITY_REORDER_TO_FRONT finishes at once and
        // leaves the running WebView and its state as they are.
        if(activityStarted && getIntent() != null){
            if(((getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0)){
                finish();
                return;
            }
        }
        // A later instance with no intent also closes before building a second WebView.
        if(activityStarted && getIntent() == null){
            finish();
            return;
        }

        //FireBase Setup
        Log.i("AppDebug", "Setting up Firebase");
        // Firebase must be initialised before StartGetDevicePushToken asks FirebaseMessaging for a
        // token.
        FirebaseApp.initializeApp(this);

        //Initialize Billing
        Log.i("AppDebug", "Initializing Billing");
        myBiller = new DaltelorBillingInterface(this);

        //All launches, including from notifications, will have an intent, so lets look at it
        Log.i("AppDebug", "Checking for launch params");
        // Kept as a local reference because setIntent(null) below makes getIntent return null
        // afterwards.
        Intent LaunchIntent = getIntent();
        //Look for an app link style launch
        Uri data = LaunchIntent.getData();
        // Each app-link parameter is appended with '&', and both its name and its value pass
        // through Uri.encode. For example, a link ending in ?site=a b adds "&site=a%20b" after
        // "AppVersion=71". Parameter names come from a Set, so a repeated name is added once, with
        // its first value.
        if (data != null) {
            Set<String> params = data.getQueryParameterNames();
            Object [] ParamArray = params.toArray();
            Log.i("AppDebug", "App Link Launch Intent Data: " + ParamArray.toString());
            for(int i=0; i<ParamArray.length; i++){
                MainWebsiteURI = MainWebsiteURI + "&" + Uri.encode(ParamArray[i].toString()) + "=" + Uri.encode(data.getQueryParameter(ParamArray[i].toString()));
            }
        }
        //Look for a notification style launch
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                Log.d("Constraints", "Key: " + key + " Value: " + value);
                //Do nothing for now
            }
        }
        //Clear the intent data out of the activity, otherwise it would reprocess on restarts
        Log.i("AppDebug", "Prepping Cache Clear");
        // Clearing the data and the intent keeps a restart from processing the same link again;
        // the parameters already live in MainWebsiteURI.
        LaunchIntent.setData(null);
        setIntent(null);

        //Set up the Main View and connect Android Variables to the objects
        Log.i("AppDebug", "Applying visual layout");
        setContentView(R.layout.activity_main);
        // The bar is hidden again in onResume and onWindowFocusChanged, so it stays hidden after
        // the window changes.
        getSupportActionBar().hide();

        //Set up a web view to load Daltelor
        Log.i("AppDebug", "Setting up primary webview");
        myWebView = findViewById(R.id.PrimaryWebView2);
        myLogoImage = findViewById(R.id.imageView2);
        myShade = findViewById(R.id.Shade);
        myLoadProgress = findViewById(R.id.loadProgress);

        //Apply styling to the webview
        Log.i("AppDebug", "Applying native webview styling");
        myWebView.setBackgroundColor(Color.BLACK);
        myWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The page reaches these methods as window.android.<name>. WebView calls them on its own
        // background thread, not the UI thread, which is why most of them post work to a view.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "android"); //How the website can call into the app's functionality
        myWebView.setWebChromeClient(new MyChromeWebViewClient());
        Log.i("AppDebug", "Initializing web view client");
        // With a WebViewClient set, page navigations stay inside this WebView rather than being
        // handed to another app. This client only logs.
        myWebView.setWebViewClient(new MyWebViewClient());

        //Apply the base URL to the web view
        Log.i("AppDebug", "Applying websettings");
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowContentAccess(true);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this routes window.open and
        // target="_blank" links to MyChromeWebViewClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); //Enable Web Caching

        //Append the app version to the useragent so the server can detect which apps are accessing the site
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " AndroidAstroClient:" + AppVersion);
        Log.i("AppDebug", "Appending to UA: " + webSettings.getUserAgentString());

        //Allow 3rd Party cookies
        Log.i("AppDebug", "Applying cookiemanager");
        CookieManager cookieManager = CookieManager.getInstance();
        // The third-party cookie setting is per WebView, so it must be given this specific view.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true);

        //Cap the text zoom at 120%
        Log.i("AppDebug", "Capping webview zoom size");
        // This only lowers the zoom. A current zoom of 150 becomes 120, while 100 or 120 is left
        // as it is.
        if(webSettings.getTextZoom()>120){
            webSettings.setTextZoom(120);
        }

        //Append build information for server-side debugging help purposes
        Log.i("AppDebug", "Gathering Build information");
        String AndroidVersion = android.os.Build.VERSION.RELEASE;
        int SDKInt = android.os.Build.VERSION.SDK_INT;
        // For example, "&AndroidVersion=13&SDKVersion=33" is appended after any link parameters.
        // This full string is what LeaveSiteMode and onBackPressed reload later.
        MainWebsiteURI = MainWebsiteURI + "&AndroidVersion=" + AndroidVersion + "&SDKVersion=" + Integer.toString(SDKInt);

        //Actually load the web view
        Log.i("AppDebug", "Finally Loading URL: " + MainWebsiteURI);
        myWebView.loadUrl(MainWebsiteURI);

        // Set only after the first load starts, so the guard at the top of onCreate applies to
        // later instances, never to this one.
        activityStarted = true;

        //Telemetry to see if our app didn't launch in a reasonable timeframe on this user
        myWebView.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs on the UI thread ten seconds after onCreate. If RemoveShade has not run by
                // then, the app collects recent log lines and sends them with the version and
                // installer result. A load that finishes sooner sends nothing.
                if(AppDidLoad==false){
                    List<String> logs = new ArrayList<String>();

                    //Get relevant up to 200 logs
                    int linesRead = 0;
                    Process process = null;
                    try{
                        // -d dumps the existing buffer and exits, so readLine ends. -s silences
                        // other tags by default, and the listed specs let through the chromium and
                        // AppDebug tags plus error-level lines from any tag.
                        process = Runtime.getRuntime().exec("logcat -d -s chromium:V,I,D,W AppDebug:* *:E");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line = null;
                        while ((line = reader.readLine()) != null){
                            logs.add(line);
                            linesRead++;
                            // Only the first 200 lines of output are kept. With a long buffer, the
                            // newest lines are left out.
                            if(linesRead>=200){break;}
                        }
                    }catch (IOException e){}
                    finally{ if(process != null){ process.destroy(); } } //also closes the stream the reader wraps

                    try {
                        int flags  = getPackageManager().getApplicationInfo(getPackageName(), 0).flags;
                    } catch (PackageManager.NameNotFoundException e) {}

                    //Convert to string
                    StringBuilder sb = new StringBuilder();
                    // Lines are joined with "\n", so the log keeps its line layout in the message.
                    for (String line : logs) { sb.append(line).append("\n"); }
                    String LogText = sb.toString();

                    //Telemetry
                    String PostString ="LoadTimeOut:" + Integer.toString(AppVersion) + ":" + Boolean.toString(isInstalledFromPlayStore(getApplicationContext()))  + " : LOGS : " +  LogText;
                    // For example, the message is "LoadTimeOut:71:true : LOGS : " followed by the
                    // lines. The middle value comes from isInstalledFromPlayStore.
                    Log.e("Daltelor", "Sending PostString: " + PostString);
                    sendPost(PostString);
                }
            }
        }, 10000);

        //Clear any notifications
        Log.i("AppDebug", "Cleaning up notifications");
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has shown, including the one that may have launched
        // it; onResume does the same again.
        manager.cancelAll();
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //           BASE ACTIVITY OVERRIDES
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//

    public boolean isInstalledFromPlayStore(Context context) {
        // getInstallerPackageName returns null when no installer is recorded, for example after a
        // command-line install. The result is true only for a non-null exact match with the fixed
        // package name, and it is used only in telemetry.
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && installer.equals("com.android.vending");
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());String imageFileName = "JPEG_" + timeStamp + "_";
        // createTempFile puts a random part between the prefix and ".jpg" and places the file in
        // the default temporary directory.
        File.createTempFile(imageFileName, ".jpg");
        return null;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes, or when no chooser is waiting, go to the superclass
        // untouched.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Passing null back to WebView means nothing was chosen, which is what a cancelled picker
        // or an empty result produces.
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK)
        {
            // A result with no intent uses the stored camera photo path if there is one; otherwise
            // results stays null.
            if (data == null)
            {
                // If there is not data, then we may have taken a photo
                if (mCameraPhotoPath != null)
                {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            }
            else
            {
                String dataString = data.getDataString();
                if (dataString != null)
                {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        // The callback is answered exactly once, then cleared, so the next onShowFileChooser
        // starts without a pending callback.
        mFilePathCallback.onReceiveValue(results);
        mFilePathCallback = null;
    }
    private boolean DeleteVariationSeed() {
        boolean bdel = false;
        try {
            String filePath = getFilesDir().getAbsolutePath();
            // The path climbs from the files directory to its parent and into app_webview, the
            // WebView data folder next to it, and only a regular file there is deleted.
            File seed = new File(filePath + "/../app_webview/variations_seed");
            if (seed.isFile()) {
                bdel = seed.delete();
                Log.d("DELETE VARIATION", "DELETE VARIATION_SEED: " + bdel);
            }
        }catch (Exception e){
            Log.d("DELETE VARIATION","Delete Failed");
        }
        return false;
    }
    /**
     * Recursively deletes entries under dir that are older than intMaxAgeDays and whose path
     * matches the WebView or cache patterns, then returns how many entries were deleted at every
     * level. With intMaxAgeDays 0, the cutoff is the current time, so every matching entry
     * modified before this moment qualifies. The day count is multiplied by a long constant, so 7
     * becomes 604,800,000 ms without int overflow. A null or non-directory dir returns 0.
     */
    static int SmartClearCache(File dir, int intMaxAgeDays) {
        int intDeletedFiles = 0;

        if (dir!= null && dir.isDirectory()) {
            try {
                // If listFiles returns null for an unreadable directory, the loop throws, the
                // catch logs it, and the count gathered so far is still returned.
                for (File child:dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        // Children are cleared first so that a directory emptied by the recursion
                        // can be deleted further down in this same pass.
                        intDeletedFiles += SmartClearCache(child,intMaxAgeDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    boolean bDeleteNow = child.lastModified() < new Date().getTime() - intMaxAgeDays * DateUtils.DAY_IN_MILLIS;

                    boolean bIsWebContentCache = true;

                    // A path with "app_webview" and no "Local Storage" in it qualifies, so WebView
                    // local storage is kept. Any path containing "daltelor/cache" qualifies too.
                    // For example, .../app_webview/Default/Cache/x is deleted, while
                    // .../app_webview/Default/Local Storage/y is kept. The match is
                    // case-sensitive.
                    if((!child.getAbsolutePath().contains("Local Storage") && child.getAbsolutePath().contains("app_webview")) || child.getAbsolutePath().contains("daltelor/cache")){
                        bIsWebContentCache = true;
                    }else{
                        bIsWebContentCache = false;
                    }

                    if (bDeleteNow && bIsWebContentCache) {

                        Log.i("AppDebug", "Attempting to delete : " + child.getAbsolutePath());

                        // delete fails for a directory that still has children, such as one
                        // holding Local Storage; that entry is only logged and not counted.
                        if (child.delete()) {
                            intDeletedFiles++;
                        }else{
                            Log.i("AppDebug", "    Could not delete : " + child.getName());
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.i("AppDebug", (String.format("Failed to clean the cache, error %s", e.getMessage())));
            }
        }
        return intDeletedFiles;
    }
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Nothing beyond the default state goes into the bundle, so the WebView page is not
        // restored from here.
        Log.i("AppDebug", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onPause() {
        Log.i("AppDebug", "onPause");
        super.onPause();
        // Writes WebView cookies to persistent storage before the activity goes to the background,
        // where the process may be killed.
        CookieManager.getInstance().flush();
        myWebView.onPause();
        // pauseTimers affects every WebView in the process; onResume calls resumeTimers to undo
        // it.
        myWebView.pauseTimers();

    }
    @Override
    public void onDestroy()
    {
        Log.i("AppDebug", "onDestroy");
        super.onDestroy();
        try {
            // Leaving before the page signalled a load sets the CacheClear preference to 0. commit
            // writes it synchronously, before the alert is sent through sendPost. Any exception
            // here, such as one from the already destroyed WebView, is ignored.
            if(AppDidLoad == false){

                //If we've destroyed the app before it could load, reset the cache clear counter
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putInt("CacheClear", 0);
                editor.commit();

                //Also send an alert
                sendPost("App Destroyed before load complete");

            }
        }catch(Exception e){}


    }
    @Override
    public void onNewIntent(Intent intent){
        Log.i("AppDebug", "onNewIntent");
        super.onNewIntent(intent);
        //If the app is already running in the background and a notification is tapped, this is called with the new notifications intent
        if(intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                Set<String> params = data.getQueryParameterNames();
                Object [] ParamArray = params.toArray();
                InputParameters = "";
                for(int i=0; i<ParamArray.length; i++){
                    if(i==0){
                        InputParameters = InputParameters + ParamArray[i].toString() + "=" + data.getQueryParameter(ParamArray[i].toString());
                    }else{
                        InputParameters = InputParameters + "&" + ParamArray[i].toString() + "=" + data.getQueryParameter(ParamArray[i].toString());
                    }

                }
            }
            // Clearing the intent here keeps it from being handled again on later lifecycle calls.
            intent.setData(null);
            setIntent(null);
        }
    }




    @Override
    public void onResume(){
        Log.i("AppDebug", "onResume");
        super.onResume();
        getSupportActionBar().hide();
        myWebView.onResume();
        myWebView.resumeTimers();


        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        // Posted, so it runs after onResume finishes. AppInput is called on every resume, often
        // with an empty string, and the JavaScript try/catch hides the error when the page has not
        // defined AppInput yet. Launch-time link parameters go into the URL instead.
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                //Quote the parameters as a JS string literal so they cannot break out of the call
                String jsmessage = "javascript:try{AppInput("+ JSONObject.quote(InputParameters) + ");}catch(e){}";
                myWebView.loadUrl(jsmessage);
                // Emptied on the UI thread right after the call is queued, so a later resume
                // without a new intent sends "".
                InputParameters= ""; //mark parameters consumed
            }
        });
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        Log.i("AppDebug", "onWindowFocusChange");
        super.onWindowFocusChanged(hasFocus);
        getSupportActionBar().hide();
    }
    //Back navigation through site mode and the web history
    @Override
    public void onBackPressed(){
        // Order matters: the site-mode page reloads the main URL, then a previous site-mode entry
        // closes the activity, then ordinary history is used. Any exception, for example a null
        // getUrl before the first load, falls through to the default back behaviour.
        Log.i("AppDebug", "onBackPressed");
        try{
            String PreviousPageURI = "";
            // Takes a snapshot of the history; PreviousPageURI stays "" when the current entry is
            // the first one.
            WebBackForwardList mWebBackForwardList = myWebView.copyBackForwardList();
            if(mWebBackForwardList.getCurrentIndex() > 0){
                PreviousPageURI = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
            }
            //Drop out of SiteMode and back to normal map
            if(myWebView.getUrl().contains("sitemode.html")){
                myWebView.loadUrl(MainWebsiteURI);
                return;
            }
            //Drop out of android app
            if(PreviousPageURI.contains("sitemode")){
                super.onBackPressed();
                return;
            }
            //Take the back action for map / forecast if available
            if (myWebView.canGoBack() == true) {
                myWebView.goBack();
                return;
            }
        }catch(Exception e){}
        super.onBackPressed();
    }

    //This is activated after the User has taken action to respond to our permissions request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("AppDebug", "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //Handle user response to rumtime permission changes in application
        if (requestCode == MY_LOCATION_REQUEST_CODE) {
            try {
                // Indexes 0 and 1 follow the fine-then-coarse order of RequestLocationpermission,
                // and both must be granted. If only one is granted, or the arrays are empty after
                // a dismissed dialog, the page gets 'false'; an index error lands in the catch,
                // which also sends 'false'.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    // Do stuff with the grant
                    LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

                    // Even with permission granted, the page gets 'false' when the GPS provider is
                    // switched off, so 'true' means granted and GPS on.
                    if( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
                        myWebView.loadUrl("javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('false');}catch(error){}");
                    }else{
                        myWebView.loadUrl("javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('true');}catch(error){}");
                    }
                } else {
                    myWebView.loadUrl("javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('false');}catch(error){}");
                }
            }catch(Exception e){
                myWebView.loadUrl("javascript:try{m_LocationManager.AndroidLocationPermissionsCallback('false');}catch(error){}");
            }

        }
        // Handle permission requests for Camera, etc
        if(requestCode == INPUT_FILE_REQUEST_CODE){
            if(grantResults != null){
                // An empty result or a first result that is not granted shows a message pointing
                // the user to the app settings, which GoToApplicationSettings can open.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Permission denied to access media.  Please grant Daltelor Photos and Video permission in Android settings.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    //Background task that sends the cUrl to Microsoft Azure
    public void sendPost(final String message) {
        // The user agent is read here on the caller's thread because WebView methods have to run
        // on the thread that owns the view; the worker uses only this copy.
        UAString = myWebView.getSettings().getUserAgentString();
        // The request runs on its own thread and is never awaited. Any failure is printed and
        // otherwise dropped.
        new Thread(new Runnable() { //Web calls are asynchronous
            public void run() {
                  HttpURLConnection conn = null;
                  try {
                      URL url = new URL("https://telemetry.example/api/Set_JavascriptError?code=YOUR_FUNCTION_KEY");
                      conn = (HttpURLConnection) url.openConnection();
                      conn.setRequestMethod("POST");
                      conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8"); //Data in JSON format
                      conn.setRequestProperty("Accept","application/json");
                      conn.setDoOutput(true);
                      conn.setDoInput(true);
                      PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                      String version = pInfo.versionName;
                      String fullmessage = "Android_App: " + version;
                      // The body looks like {"Message":message,"URL":"Android_App:
                      // <versionName>","Line":0,"UAString":ua}. The version here is the package
                      // versionName, not the AppVersion field.
                      JSONObject jsonParam = new JSONObject();
                      jsonParam.put("Message", message);
                      jsonParam.put("URL",fullmessage);
                      jsonParam.put("Line",0);
                      jsonParam.put("UAString",UAString);
                      Log.i("JSON", jsonParam.toString());
                      try (DataOutputStream os = new DataOutputStream(conn.getOutputStream())) {
                          os.writeBytes(jsonParam.toString());

                          os.flush();
                      }
                      // Reading the response code completes the exchange; the status and message
                      // are only logged.
                      Log.i("STATUS", String.valueOf(conn.getResponseCode()));
                      Log.i("MSG", conn.getResponseMessage());
                  } catch (Exception e) { e.printStackTrace(); } //If there is a problem, just eat the error
                  finally { if (conn != null) { conn.disconnect(); } }
            }
        }).start();
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //           CHROME HELPER CLASS
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    private class MyChromeWebViewClient extends WebChromeClient {
        @Override
        // Update the progress bar after a change in the current loading progress.
        public void onProgressChanged(WebView view, int progress) {
            // Guarded because the bar may be null before the layout is set.
            if(myLoadProgress != null){
                if(progress<=100){
                    //Only update 0 to 100, android aggregates multiple frames + internals sometimes
                    myLoadProgress.setProgress(progress);
                }
            }
        }
        @Override
        // Allow browser to show prompts for geolocations
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.i("AppDebug", "MyChromeWebViewClient: onGeolocationPermissionsShowPrompt");
            // Passing true allows the requesting origin, and false means the choice is not kept,
            // so WebView asks again on the next request.
            callback.invoke(origin, true, false);
        }
        @Override
        // Open links with target="_blank" in an external activity
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.i("AppDebug", "MyChromeWebViewClient: onCreateWindow");
            // The popup gets a WebView that is never shown. Its client catches the first URL the
            // window tries to load and opens it through ACTION_VIEW in an outside app, and
            // returning true keeps it out of this WebView.
            WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(browserIntent);
                    return true;
                }
            });
            transport.setWebView(newWebView);
            // Sending the message gives the new view to WebView, which then starts loading the
            // popup URL in it and so triggers the override above.
            resultMsg.sendToTarget();
            return true;
        }
        @Override
        // Log all html console messages
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logged under the AppDebug tag, which is one of the tags the load watchdog collects,
            // so page errors appear in its telemetry.
            String ConsoleStringDetails ="WebViewConsole: " + consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();

            Log.i("AppDebug", ConsoleStringDetails);

            if(AppDidLoad == false){
                if (ConsoleStringDetails.toLowerCase().contains("error")) {
                }
            }

            return super.onConsoleMessage(consoleMessage);
        }

        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.i("AppDebug", "MyChromeWebViewClient: onShowFileChooser");
            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null)
            {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
            return true;
        }
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //           WEBVIEW HELPER CLASS
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("AppDebug", "MyWebViewClient: onPageStarted: " + url);
            super.onPageStarted(view, url, favicon);

        }
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("AppDebug", "MyWebViewClient: onPageFinished: " + url);
            super.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older overload is reported by WebView versions before the WebResourceRequest
            // overload existed, and only for main-frame failures.
            Log.i("AppDebug", "onReceivedError: " + Integer.toString(AppVersion) + ":" + failingUrl + " : " + description);
            if(AppDidLoad == false) {}
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Called for failed requests of any resource, including images and scripts, not just
            // the page itself.
            Log.i("AppDebug", "onReceivedError: " + Integer.toString(AppVersion) + ":" + request.getUrl().toString() + " : " + error.getDescription().toString() + " : Databases : " + databaseList().toString());
            if(AppDidLoad == false) {}
            super.onReceivedError(view, request, error);
        }
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Called for responses with an error status such as 404; the status code and response
            // headers are logged.
            Log.i("AppDebug", "onReceivedHTTPError: " + Integer.toString(AppVersion) + ":" + request.getUrl() + " : " + errorResponse.getStatusCode() + " " + errorResponse.getResponseHeaders().toString());
            if(AppDidLoad == false) {}
            super.onReceivedHttpError(view, request, errorResponse);
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.i("AppDebug", "onReceivedSSLError: " + Integer.toString(AppVersion) + ":" + error.toString());
            if(AppDidLoad == false) {}
            // The superclass cancels the load, so a page with a certificate error does not
            // display.
            super.onReceivedSslError(view, handler, error);
        }
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //           EXTERNAL SUBSCRIPTION GENERATION SUBSYSTEM
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    public void PurchaseReadyForVerification(Purchase purchase){
        //Hand the purchase info to the website so it can register the subscription
        final String OrderID = purchase.getOrderId();
        final String Token = purchase.getPurchaseToken();
        // Only the first product ID in the purchase is passed on; an empty list would throw here,
        // before anything is posted to the page.
        final String ProductId = purchase.getSkus().get(0);

        //Call the website and inject this information as JS for register
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                // For example, RegisterSubscriptionGoogle_V2("order","token","product") is run. It
                // is posted because these callbacks may arrive off the UI thread.
                String jsmessage = "javascript:m_SubscriptionManager.RegisterSubscriptionGoogle_V2(\""+ OrderID + "\",\""+ Token + "\",\""+ ProductId + "\");";
                myWebView.loadUrl(jsmessage);
            }
        });
    }

    public void PurchaseFlowCancelled(){
        //Tell the website the purchase flow was cancelled
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                // Lets the page leave its purchase state after the user backs out of the billing
                // flow.
                String jsmessage = "javascript:m_SubscriptionManager.FlowCancelled();";
                myWebView.loadUrl(jsmessage);
            }
        });
    }

    public void DeliverSubscriptionSkuDetails(final String JSONDetails){
        //Call the website and inject this information as JS for register
        myWebView.post(new Runnable() {
            @Override
            public void run() {

                // The JSON text is placed as-is inside a single-quoted JavaScript string, so the
                // page receives a string and must parse it itself.
                String jsmessage = "javascript:m_SubscriptionManager.IncomingProductDetails('"+ JSONDetails + "');";

                myWebView.loadUrl(jsmessage);
            }
        });
    }


    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //           COMMUNICATION BETWEEN WEB LAYER AND ANDROID LAYER
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++//
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Used for the single update started by RequestAndroidLocation. For example, it runs
            // AndroidLocationCallback2(47.6, -122.3, 0.0, 20.0, "network"); altitude and accuracy
            // are 0.0 when the fix does not carry them.
            final double Lat = location.getLatitude();
            final double Lon = location.getLongitude();
            final double Alt = location.getAltitude();
            final double Acc = location.getAccuracy();
            final String Provider = location.getProvider();

            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    String latlonstring = "javascript:m_LocationManager.AndroidLocationCallback2("+ String.valueOf(Lat) + "," + String.valueOf(Lon) + ", " +  String.valueOf(Alt) + ", " +  String.valueOf(Acc) + ", \""+ Provider +"\");";
                    myWebView.loadUrl(latlonstring);
                }
            });
        }
        // Provider and status events are ignored; only delivered fixes matter to the page.
        @Override
        public void onProviderDisabled (String provider){
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    public class WebAppInterface {

        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(ThisApp, toast, Toast.LENGTH_LONG).show();
        }

        //Location Permission Request
        @JavascriptInterface
        public void RequestLocationpermission(){
            Log.d("Constraints","About to request location permissions");
            // The answer comes back in onRequestPermissionsResult under code 42, which tells the
            // page through AndroidLocationPermissionsCallback. Fine must stay first and coarse
            // second, because that method checks both by index.
            ActivityCompat.requestPermissions(ThisApp,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_LOCATION_REQUEST_CODE);
        }

        @JavascriptInterface
        public void N_ClearNotifications(){
        }

        @JavascriptInterface
        public void N_SetTag(String tagiteration, String tag){

        }
        @JavascriptInterface
        public void N_GetTags(){
        }
        @JavascriptInterface
        public void N_RemoveTag(String tag){

        }
        //Provide a method for the website to request notification permission
        @JavascriptInterface
        public void RequestNotificationPermission(){
            Log.d("Constraints","About to request notification permissions");
            // The answer comes back under code 43 and is not forwarded to the page.
            ActivityCompat.requestPermissions(ThisApp,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    MY_NOTIFICATION_REQUEST_CODE);
        }

        //Deliver locally stored settings to the website
        //Leave blank if empty (New install first time start)
        @JavascriptInterface
        public void GetSettingsLocal(){
                // A stored settings blob is handed back once: four keys are removed, SessionCount
                // is raised, the text is URL-encoded, the stored copy is deleted and
                // SettingsLoadCallback receives it. A missing blob or a parse or encoding error
                // gives SettingsLoadCallback('') instead.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp);
                String sContentSettingsJSON = prefs.getString("LocalSettings", "");
                if(sContentSettingsJSON != ""){
                    try {
                        JSONObject ContentSettingsJDO = new JSONObject(sContentSettingsJSON);
                        ContentSettingsJDO.remove("Setting_PForecast");
                        ContentSettingsJDO.remove("NotificationStorage"); //Don't restore notifications from cache
                        ContentSettingsJDO.remove("Setting_SmallMapOverlay");
                        ContentSettingsJDO.remove("SettingsImportAttempted");

                        //Increment the Session Counter by 2 when we import settings
                        int SessionCount = ContentSettingsJDO.optInt("SessionCount", 2);
                        // A missing SessionCount defaults to 2 and becomes 4; a stored 5 becomes
                        // 7.
                        SessionCount = SessionCount + 2;
                        ContentSettingsJDO.put("SessionCount", SessionCount);

                        // The encoded text contains only letters, digits, '.', '-', '*', '_', '+'
                        // and %XX escapes, so it cannot end the single-quoted JavaScript string.
                        // The page has to decode it, reading '+' as a space.
                        String encodedSettings = URLEncoder.encode(ContentSettingsJDO.toString(), "UTF-8"); //Encode text for passing to URL
                        SharedPreferences.Editor editor = prefs.edit();

                        //After we convert this to a string, throw away the internal storage
                        editor.remove("LocalSettings");
                        // apply writes in the background, so a second call soon after may still
                        // find the entry until the write lands.
                        editor.apply();

                        myWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                String CallbackJS =  "javascript:SettingsLoadCallback('"+encodedSettings+"');";
                                // evaluateJavascript reads the "javascript:" prefix as a
                                // JavaScript label, so the callback still runs.
                                myWebView.evaluateJavascript(CallbackJS, null);
                            }
                        });

                    } catch (JSONException | UnsupportedEncodingException e) {
                        //If problem, just say no settings as if fresh install
                      myWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                String CallbackJS = "javascript:SettingsLoadCallback('');";
                                myWebView.evaluateJavascript(CallbackJS, null);
                            }
                        });
                    }

                }else{
                    myWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            String CallbackJS = "javascript:SettingsLoadCallback('');";
                            myWebView.evaluateJavascript(CallbackJS, null);
                        }
                    });
                }
        }
        @JavascriptInterface
        public void SaveSettingsLocal(final String DataBlobAsString){
                // Overwrites any earlier blob. commit finishes the write on the bridge thread
                // before returning, and GetSettingsLocal later reads and deletes what is stored
                // here.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LocalSettings", DataBlobAsString);
                editor.commit();
        }
        @JavascriptInterface
        public void RequestAndroidLocation()
        {
            // The work is posted so the location request runs on the UI thread, and its fix is
            // delivered there because the looper argument is null. Only when both location
            // permissions are missing does the page get AndroidLocationCallback with two empty
            // strings; otherwise the fix arrives through mLocationListener as
            // AndroidLocationCallback2.
            myShade.post(new Runnable() {
                @Override
                public void run() {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setAltitudeRequired(true);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);

                    List<String> providers = locationManager.getProviders(true);
                    if (ActivityCompat.checkSelfPermission(ThisApp, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ThisApp, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){

                        myWebView.loadUrl("javascript:m_LocationManager.AndroidLocationCallback('','');");

                    } else {
                        locationManager.requestSingleUpdate(criteria, mLocationListener, null);
                    }
                }
            });

        }
        @JavascriptInterface
        public void RemoveShade()
        {
            myShade.post(new Runnable() {
                @Override
                public void run() {

                    // Starting the transition before the visibility change makes the shade animate
                    // away. AppDidLoad is set only here, which ends the watchdog and onDestroy
                    // reporting.
                    TransitionManager.beginDelayedTransition(myShade);
                    myShade.setVisibility(View.GONE);
                    AppDidLoad = true;
                }
            });
        }
        @JavascriptInterface
        public void ShareIntent(String StringToShare){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, StringToShare);
            sendIntent.setType("text/plain");

            // The chooser lets the user pick which app receives the plain text.
            startActivity(Intent.createChooser(sendIntent, "Share an Daltelor forecast"));

        }
        @JavascriptInterface
        public void SiteMode(final String Message){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Blanking first means the site-mode page always loads fresh; while it is
                    // showing, onBackPressed reloads the main URL.
                    myWebView.loadUrl("about:blank");
                    myWebView.loadUrl("file:///android_asset/sitemode.html"); //App is responsible for clearing cache before this
                }
            });
        }
        @JavascriptInterface
        public void LeaveSiteMode(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl("about:blank");
                    // The shade comes back and the page must call RemoveShade again to hide it,
                    // while AppDidLoad stays true from the first load.
                    myShade.setVisibility(View.VISIBLE); //put up the shade again
                    myWebView.loadUrl(MainWebsiteURI); //Try to go back to the base website
                }
            });
        }
        @JavascriptInterface
        public int GetAppVersion(){
            return AppVersion;
        }
        @JavascriptInterface
        public void BrowseToURI(final String FullMessage){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The string is loaded as given, so the page must pass a complete URL.
                    myWebView.loadUrl(FullMessage);
                }
            });
        }
        @JavascriptInterface
        public void CleanAppData(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing happens before the site-mode page loads, so that page starts with
                    // the WebView caches cleared.
                    CleanUpTheWebview();

                    myWebView.loadUrl("file:///android_asset/sitemode.html"); //App is responsible for clearing cache before this

                }
            });
        }
        @JavascriptInterface
        public void StartGetDevicePushToken(){
            // The token arrives asynchronously. On failure nothing is stored or sent; on success
            // it is saved under FBDeviceToken and passed to SetDevicePushToken, so
            // GetFireBaseDeviceToken can return it later.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            PreferenceManager.getDefaultSharedPreferences(ThisApp).edit().putString("FBDeviceToken", token).apply();

                            myWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    String FullMessage = "javascript:m_Favorites.SetDevicePushToken('"+ token + "')";
                                    myWebView.loadUrl(FullMessage);
                                }
                            });
                        }
                    });
        }


        //+++++ GOOGLE PLAY BILLING INTERFACES
        @JavascriptInterface
        public void Billing_GetPrice(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the billing call runs on the UI thread rather than the bridge
                    // thread.
                    myBiller.GetSkuDetail();
                }
            });
        }

        @JavascriptInterface
        public void PurchaseProduct(final String ProductID){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    myBiller.StartPurchaseProduct(ProductID);
                }
            });
        }
        @JavascriptInterface
        public void CheckForMissedPurchases(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    myBiller.GetPurchases();
                }
            });
        }

        @JavascriptInterface
        public void GoToApplicationSettings(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Opens this app's system details page, where the user can change permissions
                    // such as the media access the toast asks for.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void GetFireBaseDeviceToken(){
            myWebView.post(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ThisApp);
                    String sDeviceToken = prefs.getString("FBDeviceToken","");
                    // Returns the token saved by StartGetDevicePushToken, or '' before one has
                    // ever been saved.
                    myWebView.loadUrl("javascript:m_Favorites.PushNotificationDeviceTokenCallback('"+ sDeviceToken + "');");
                }
            });
        }

    }


    /**
     * Stops and blanks the page, clears history, then clears the memory and disk caches (true
     * includes disk files). It finishes by running SmartClearCache with age 0 on the parent of the
     * cache directory, the app data folder, so every matching WebView or cache entry goes. Errors
     * from that sweep are ignored.
     */
    public void CleanUpTheWebview(){
        myWebView.stopLoading();
        myWebView.loadUrl("about:blank");
        myWebView.clearHistory();
        myWebView.clearCache(true);
        try {
            SmartClearCache(getApplicationContext().getCacheDir().getParentFile(),0);
        } catch (Exception e) {
        }
    }


    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // Only the critical running level does anything here; the ratio is computed and not passed
        // on.
        if(i == TRIM_MEMORY_RUNNING_CRITICAL){
            Double availableRatio = GetMemoryRatio();
        }
    }

    private Double GetMemoryRatio() {
        Double availableRatio = 0.0;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // A percentage of total memory; for example, 1.5 GB available out of 6 GB gives 25.0.
        availableRatio = ((double)mi.availMem / (double)mi.totalMem) * 100;
        return availableRatio;
    }

    /**
     * Process-wide: false when the process starts, set true at the end of the first onCreate and
     * not reset in this class, so every later instance in the same process sees true.
     */
    private static boolean activityStarted;


}

package com.daltelor.dfior.daltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void launchLoadsTheMainPageWithTheBridgeAndShade() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).create().get();

        assertEquals("file:///android_asset/WebContent/index.html?App=android&AppVersion=71&AndroidVersion="
                        + Build.VERSION.RELEASE + "&SDKVersion=" + Build.VERSION.SDK_INT,
                shadowOf(activity.myWebView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.myWebView).getJavascriptInterface("android") instanceof MainActivity.WebAppInterface);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Shade).getVisibility());
    }
}

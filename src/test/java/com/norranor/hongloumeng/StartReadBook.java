package com.norranor.hongloumeng;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts ReadBook as the launcher does, under Robolectric, and prints the app's log and the page shown. */
@RunWith(RobolectricTestRunner.class)
public class StartReadBook {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        WebView webView = Robolectric.buildActivity(ReadBook.class).setup().get().findViewById(R.id.webview);
        System.out.println("Page shown: " + shadowOf(webView).getLastLoadedUrl());
    }
}

/*
 * Robolectric tests drive the ReadBook activity through its button bar, options and context menus,
 * dialogs, link clicks and raw touch events, then check what the WebView was last given to show,
 * its background, scale and scroll offset. The DeviceWebView shadow, registered for WebView by the
 * class's @Config, keeps a zoom factor and the picture listener the activity sets, so a test can
 * fire a redraw after layout. Every helper reads the activity from the controller field, which
 * restart replaces after a full teardown, so later checks see only what a fresh start brings back.
 */
package com.norranor.hongloumeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadBookTest.DeviceWebView.class)
public class ReadBookTest {
    /**
     * Every expected page is this prefix followed by an asset file name.
     */
    private static final String ASSET = "file:///android_asset/";

    /** Plays the device's WebView, which zooms and reports redraws; Robolectric's does neither. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        @RealObject WebView real;
        /**
         * 1 stands for 100%; setInitialScale(125) gives 1.25, while a percent of zero or less
         * leaves the current scale as it is.
         */
        float scale = 1;
        WebView.PictureListener pictureListener;

        @Implementation protected void setInitialScale(int percent) { if (percent > 0) scale = percent / 100f; }
        /**
         * Each step multiplies or divides by 1.25, so in, in, out ends at 1.25, the value
         * zoomIsKeptForTheNextStart expects.
         */
        @Implementation protected boolean zoomIn() { scale *= 1.25f; return true; }
        @Implementation protected boolean zoomOut() { scale /= 1.25f; return true; }
        @Implementation protected float getScale() { return scale; }
        @Implementation protected void setPictureListener(WebView.PictureListener listener) { pictureListener = listener; }
        @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame through the reflector, so layout() in the tests gives the
            // WebView the width the activity later reads.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }

        /**
         * Needs the activity to have set a picture listener first; without one this call throws a
         * NullPointerException.
         */
        void redraw() { pictureListener.onNewPicture(real, null); }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * JUnit makes a new test instance for each test, so each test starts from a freshly created,
     * started and resumed activity.
     */
    private ActivityController<ReadBook> controller = Robolectric.buildActivity(ReadBook.class).setup();

    private ReadBook activity() { return controller.get(); }
    private WebView webView() { return activity().findViewById(R.id.webview); }
    private DeviceWebView device() { return Shadow.extract(webView()); }
    private String shown() { return device().getLastLoadedUrl(); }
    /**
     * Pages that reach the WebView as data rather than as a URL, as after settings item 6, are
     * read here.
     */
    private String shownData() { return device().getLastLoadDataWithBaseURL().data; }
    private void press(int id) { activity().findViewById(id).performClick(); }
    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private void choose(int item) {
        press(R.id.setting_button);
        shadowOf(dialog()).clickOnItem(item);
    }

    private void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        // Runs the main looper's queued work so the button's effect, such as finishing, is visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restart() {
        // Unlike controller.recreate(), no saved instance state is handed on, so only what the
        // activity stores outside itself survives.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ReadBook.class).setup();
    }

    private void follow(String url) {
        // Calls the client the way WebView does for a clicked link; the returned boolean is
        // ignored.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    private void touch(int action, long time, float y) {
        // Down and event time are the same value; x stays at 100 and the meta state is 0.
        activity().dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, y, 0));
    }

    /** Lays the page out 480 wide and scrolls it down by a finger, so the reader notes offset 1000. */
    private void readDownTo1000() {
        webView().layout(0, 0, 480, 800);
        webView().scrollTo(0, 1000);
        touch(MotionEvent.ACTION_DOWN, 1000, 400);
        // A 200-pixel upward drag 50 ms after the down.
        touch(MotionEvent.ACTION_MOVE, 1050, 200);
    }

    private void tap(long time) {
        touch(MotionEvent.ACTION_DOWN, time, 300);
        // A 10 ms tap in place; taps 100 ms apart count as a double tap, while the pair at 2000
        // starts a fresh gesture 900 ms later.
        touch(MotionEvent.ACTION_UP, time + 10, 300);
    }

    @Test
    public void firstStartShowsTheCoverOnOldPaperWithTheButtonBar() {
        assertEquals(ASSET + "toc.html", shown());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.buttonbar).getVisibility());
        assertEquals(R.drawable.background, shadowOf(webView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void buttonBarPagesFromTheCoverToTheLastChapterAndBack() {
        press(R.id.pre_button);
        assertEquals(ASSET + "toc.html", shown());
        // The repeated ch03.html shows that next on the last chapter stays where it is.
        for (String chapter : new String[] {"ch01.html", "ch02.html", "ch03.html", "ch03.html"}) {
            press(R.id.next_button);
            assertEquals(ASSET + chapter, shown());
        }
        press(R.id.pre_button);
        assertEquals(ASSET + "ch02.html", shown());
        press(R.id.toc_button);
        assertEquals(ASSET + "toc.html", shown());
    }

    @Test
    public void optionsMenuPagesToTheLastChapterAtItsTopAndOpensTheDialogs() {
        readDownTo1000();
        for (int i = 0; i < 4; i++) shadowOf(activity()).clickMenuItem(R.id.next);
        assertEquals(ASSET + "ch03.html", shown());
        webView().scrollTo(0, 0);
        // The offset of 1000 noted earlier is not put back on the new chapter; the redraw leaves
        // it at the top.
        device().redraw();
        assertEquals(0, webView().getScrollY());
        shadowOf(activity()).clickMenuItem(R.id.pre);
        assertEquals(ASSET + "ch02.html", shown());
        shadowOf(activity()).clickMenuItem(R.id.toc);
        assertEquals(ASSET + "toc.html", shown());
        shadowOf(activity()).clickMenuItem(R.id.setting);
        // The settings list has 8 entries: items 0 to 4 are colours, 5 the paper image, and 6 and
        // 7 are used below.
        assertEquals(8, shadowOf(dialog()).getItems().length);
        shadowOf(activity()).clickMenuItem(R.id.exit);
        assertEquals("退出", shadowOf(dialog()).getTitle());
    }

    @Test
    public void aLinkOpensItsChapterAndAnUnknownNameFallsBackToTheCover() {
        follow(ASSET + "ch02.html");
        assertEquals(ASSET + "ch02.html", shown());
        press(R.id.next_button);
        assertEquals(ASSET + "ch03.html", shown());
        follow(ASSET + "nosuch.html");
        // After an unknown file name, next shows toc.html, not a chapter.
        press(R.id.next_button);
        assertEquals(ASSET + "toc.html", shown());
    }

    @Test
    public void zoomIsKeptForTheNextStart() {
        press(R.id.in_button);
        press(R.id.in_button);
        press(R.id.out_button);
        restart();
        assertEquals(1.25f, device().getScale(), 0.001f);
    }

    @Test
    public void settingsChangeTheBackgroundAndTheScript() {
        // Expected ARGB background for items 0 to 4, in order.
        int[] colours = {0xFFBFBFBF, 0xFF99CC33, 0xFF6699FF, 0xFFFFCC00, Color.WHITE};
        for (int item = 0; item < colours.length; item++) {
            choose(item);
            assertEquals(colours[item], device().getBackgroundColor());
        }
        choose(5);
        assertEquals(R.drawable.background, shadowOf(webView().getBackground()).getCreatedFromResId());
        press(R.id.next_button);
        choose(6);
        assertTrue(shownData(), shownData().contains("两个孩子在树下读书"));
        choose(7);
        assertEquals(ASSET + "ch01.html", shown());
        choose(6);
        // A link followed after item 6 is still loaded as a URL, and the unknown name gives
        // toc.html.
        follow(ASSET + "nosuch.html");
        assertEquals(ASSET + "toc.html", shown());
    }

    @Test
    public void exitAsksFirstAndOnlyItsExitButtonEnds() {
        press(R.id.exit_button);
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity().isFinishing());
        press(R.id.exit_button);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity().isFinishing());
    }

    @Test
    public void aLongPressOffersSettingsAndExit() {
        webView().showContextMenu();
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(8, shadowOf(dialog()).getItems().length);
        webView().showContextMenu();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("退出", shadowOf(dialog()).getTitle());
    }

    @Test
    public void aDoubleTapHidesTheButtonBarAndAnotherShowsIt() {
        View bar = activity().findViewById(R.id.buttonbar);
        tap(1000);
        tap(1100);
        assertEquals(View.GONE, bar.getVisibility());
        tap(2000);
        tap(2100);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void settingsChapterAndPositionAreRestoredAfterRotationAndRestart() {
        press(R.id.next_button);
        choose(1);
        choose(6);
        press(R.id.in_button);
        readDownTo1000();

        controller.recreate();
        // Rotated width 800: the offset noted at width 480 scales as 1000 × 480 / 800 = 600.
        webView().layout(0, 0, 800, 480);
        device().redraw();
        assertEquals(600, webView().getScrollY());

        restart();
        // Back at width 480 the same offset gives 1000 again, together with the colour and the
        // 1.25 scale chosen before the restart.
        webView().layout(0, 0, 480, 800);
        device().redraw();
        assertEquals(1000, webView().getScrollY());
        assertTrue(shownData(), shownData().contains("第一回 园中"));
        assertEquals(0xFF99CC33, device().getBackgroundColor());
        assertEquals(1.25f, device().getScale(), 0.001f);
    }
}

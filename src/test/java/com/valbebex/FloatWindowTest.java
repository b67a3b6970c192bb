/*
 * Tests the floating ball the SDK adds after login and the menu it opens. The ball is found as the
 * TYPE_APPLICATION_PANEL view in the current activity's Robolectric window manager. setUp resets
 * the stub and logs in, so each test begins with the ball already showing. Tapping the ball opens
 * a menu web view; its "StarSDKBridge" interface methods are called by reflection, as page script
 * would call them. A drag is a synthetic DOWN, MOVE, UP sequence, followed by 500 ms of elapsed
 * time so the snap to an edge can finish.
 */
package com.valbebex;

import static com.valbebex.start.TestHost.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valbebex.start.Host;
import com.valbebex.start.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    @Before
    public void setUp() throws Exception {
        TestHost.fresh();
        TestHost.startAndLogin();
    }

    /** The float ball in the current activity's window manager, or null. */
    static View ball() {
        Activity activity = SdkHemaSecureProxy.getCurrentActivity();
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            // Only a view whose layout params are window params of panel type counts as the ball;
            // the first such view found is returned.
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                return v;
            }
        }
        return null;
    }

    private static String pageUrl() {
        return shadowOf(Host.webView()).getLastLoadedUrl();
    }

    /** Taps the ball and returns the menu's StarSDKBridge object. */
    private static Object openMenu() {
        ball().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the ball and idling opens the menu page; its bridge object is taken from the web
        // view's registered interfaces.
        return shadowOf(Host.webView()).getJavascriptInterface("StarSDKBridge");
    }

    private static void call(Object menu, String method) throws Exception {
        // getMethod finds only public methods with no parameters; the looper is idled after invoke
        // so UI work the bridge posts has run before assertions.
        Method m = menu.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(menu);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showFloatShowsOnceAndHides() {
        assertNotNull(ball());
        SdkHemaSecureProxy.showFloat(false);
        assertNull(ball());
        // Showing twice must still leave exactly one panel view, so a repeated show does not add a
        // second ball.
        SdkHemaSecureProxy.showFloat(true);
        SdkHemaSecureProxy.showFloat(true);
        ShadowWindowManagerImpl wm = Shadow.extract(SdkHemaSecureProxy.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, wm.getViews().stream().filter(v -> v.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL).count());
    }

    @Test
    public void tapOpensMenuWithThreeTabs() {
        openMenu();
        // The menu first loads the settings page for the app; the two tabs load the service and
        // welfare pages.
        assertTrue(pageUrl(), pageUrl().startsWith(com.valbebex.stubs.SdkServerStub.BASE + "/sdk-h5/settings?app_id=YOUR_APP_ID"));
        View menu = Host.webView().getRootView();
        Host.tapIn(menu, "客服");
        assertTrue(pageUrl().contains("/sdk-h5/service?"));
        Host.tapIn(menu, "福利");
        assertTrue(pageUrl().contains("/sdk-h5/welfare?"));
        // A URL outside the SDK's site is overridden (true), so it does not load inside the menu.
        assertTrue(shadowOf(Host.webView()).getWebViewClient().shouldOverrideUrlLoading(Host.webView(), "https://other.example/"));
    }

    @Test
    public void menuCloseLogsOutAndReopensLogin() throws Exception {
        // The menu's close ends the session: one onLogout, the ball removed, and the login page
        // opened.
        call(openMenu(), "close");
        assertEquals(1, sent("onLogout").size());
        assertNull(ball());
        Host.page("/sdk-h5/login");
    }

    @Test
    public void menuOpenRechargeOrdersSixtyCoins() throws Exception {
        call(openMenu(), "openRecharge");
        Host.page("/sdk-h5/pay");
        // Recharge from the menu orders 60 coins: the product name is percent-encoded in UTF-8,
        // and the amount is 6.00.
        assertTrue(pageUrl(), pageUrl().contains("&product_name=60%E5%B9%B3%E5%8F%B0%E5%B8%81&amount=6.00"));
    }

    @Test
    public void dragSnapsToNearestEdge() {
        View ball = ball();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        int size = lp.width;
        int screen = ball.getResources().getDisplayMetrics().widthPixels;
        // The ball keeps a 4 dp gap on the right edge, rounded to whole pixels: with density 3,
        // (int)(12 + 0.5) gives 12.
        int density4 = (int) (4 * ball.getResources().getDisplayMetrics().density + 0.5f);
        drag(ball, screen * 0.8f);
        // Example: with a 1080 px screen, a width of 150 and a 12 px gap, a right drag snaps to x
        // = 918, and a left drag snaps to x = -75, half off screen; after the left snap, the game
        // popup page is loaded.
        assertEquals(screen - size - density4, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        drag(ball, -screen * 0.8f);
        assertEquals(-(size / 2), ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        assertTrue(pageUrl(), pageUrl().contains("/sdk-h5/game-popup?"));
        drag(ball, screen * 0.8f);
        // On the right edge, the tap and the menu's close slide along that edge.
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        Host.elapse(Duration.ofMillis(500));
        // With the same numbers, a tap on the right edge slides the ball fully in, to x = 930,
        // while the menu shows; dismissing the menu slides it half out, to x = 1005.
        assertEquals(screen - size, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        ShadowDialog.getLatestDialog().dismiss();
        Host.elapse(Duration.ofMillis(500));
        assertEquals(screen - size / 2, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
    }

    @Test
    public void hideDuringSnapStopsIt() {
        // The snap starts on release; hiding the ball within its 500 ms must stop it, and the ball
        // must not come back.
        release(ball(), 300);
        SdkHemaSecureProxy.showFloat(false);
        Host.elapse(Duration.ofMillis(500));
        assertNull(ball());
    }

    private static void drag(View ball, float dx) {
        release(ball, dx);
        // 500 ms covers the snap animation, so the ball's x is final when drag returns.
        Host.elapse(Duration.ofMillis(500));
    }

    /** Drags the ball by dx and lets go; the snap animation starts. */
    private static void release(View ball, float dx) {
        long t = SystemClock.uptimeMillis();
        // Events are 50 ms apart; the MOVE and the UP both land dx pixels right of the DOWN and 20
        // px lower.
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 320, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 320, 0));
    }
}

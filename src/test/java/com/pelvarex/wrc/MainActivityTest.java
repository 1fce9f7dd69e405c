/*
 * Starts MainActivity from its launcher intent under Robolectric and checks how it starts up. The
 * tests cover the WebView page over a player view, the JavaScript bridge registered as "Android",
 * page logging levels, closing through the bridge, and back-key handling. Most tests use launch(),
 * which runs the full setup; the startup test stops after create so its checks hold right after
 * onCreate. bridge() reaches the interface object through the WebView shadow, the same name the
 * page calls it by.
 */
package com.pelvarex.wrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The intent the launcher sends, as the manifest declares it. */
    private static Intent launcher() {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so every test that uses this fails early if that declaration is lost.
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static MainActivity launch() {
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
    }

    private static MainActivity.WebAppInterface bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The cast means the registered object must be MainActivity.WebAppInterface itself, not
        // some other object under the same name.
        return (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @Test
    public void startShowsPageOverPlayerWithBridge() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // A notification posted before the activity exists; the final assertion expects none left,
        // so creating the activity must clear existing notifications.
        notifications.notify(1, new Notification());
        assertEquals(MainActivity.class.getName(), launcher().getComponent().getClassName());
        // Only create() runs here, so every check below holds right after onCreate, before start
        // or resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher()).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(activity.findViewById(R.id.player_view));
        assertNotNull(bridge(activity));
        assertEquals("https://ott.streaming.example/bigscreen/vewd/2.3.13/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // FLAG_KEEP_SCREEN_ON is one bit in the window flags; masking it out and comparing with
        // zero tests that bit alone.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pageLogUsesNamedLevelAndInfoForUnknown() {
        MainActivity.WebAppInterface bridge = bridge(launch());
        // The third argument picks the level: "w" gives Log.WARN, and an unrecognized value like
        // "loud" falls back to Log.INFO, as the two entries read below show.
        bridge.log("page", "warned", "w");
        bridge.log("page", "other", "loud");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("page");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.INFO, logs.get(1).type);
    }

    @Test
    public void closeFinishesAndEndsProcess() {
        MainActivity activity = launch();
        List<Integer> exits = new ArrayList<>();
        // checkPermission is left empty so that installing and later removing this manager is
        // itself allowed; checkExit records the status and throws, so System.exit inside close()
        // cannot stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            // The SecurityException from checkExit propagates out of close() and is swallowed here
            // as the expected outcome.
            bridge(activity).close();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without the manager even if close() throws
            // something else.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // Exactly one exit call, with status 0, must have happened.
        assertEquals(List.of(0), exits);
    }

    @Test
    public void backKeyReachesPageAsEscape() {
        MainActivity activity = launch();
        // Runs tasks that setup posted to the main looper, so the layout is settled before focus
        // is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's WebView takes no size and so no focus: the layout that holds it stands in
        // as the focused view that the key is dispatched to.
        View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<KeyEvent> seen = new ArrayList<>();
        // The lambda always returns false because of "&& false", so each event is recorded but not
        // consumed and dispatch continues as normal.
        page.setOnKeyListener((v, keyCode, event) -> seen.add(event) && false);
        page.setFocusable(true);
        assertTrue(page.requestFocus());
        // The down press of BACK reaches the focused view as ESCAPE down, while the up press
        // arrives unchanged as BACK up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(KeyEvent.KEYCODE_ESCAPE, seen.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, seen.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_BACK, seen.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, seen.get(1).getAction());
    }

    @Test
    public void backPressedFinishesOnlyWithoutHistory() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webview);
        // With history, onBackPressed leaves the activity running; once the WebView reports no
        // history, the same call finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

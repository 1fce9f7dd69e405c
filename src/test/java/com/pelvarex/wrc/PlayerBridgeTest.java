/*
 * Runs MainActivity's JavaScript bridge the way the page would, starting playback of media files
 * from the test classpath. Each test checks what reaches the page and the state of the activity's
 * fxmPlayer and its ExoPlayer. Every test gets a freshly set-up activity and keeps its controller,
 * so the activity can be paused and resumed mid-test. The player calls back from its own threads,
 * so await() keeps advancing the main looper's fake clock and sleeping real time until a condition
 * holds. startPlayer() returns only after the page has been told the player is ready and paused,
 * which most tests need before they act.
 */
package com.pelvarex.wrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.pelvarex.wrc.player.FxmPlayer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Plays the page's part: calls the bridge registered as "Android" and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBridgeTest {

    /**
     * What the page gets once the player reaches READY without a play request; most waits below
     * key on it.
     */
    private static final String READY_PAUSED = "javascript:player.onPlay(false);";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void startApp() {
        // No intent is passed here, unlike MainActivityTest; setup() still drives the activity to
        // resumed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** What last reached the page. */
    private String pageCall() {
        // Messages to the page are sent as loaded javascript: URLs, so the last loaded URL is the
        // latest message and earlier ones are overwritten.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String media(String path) throws Exception {
        // getResource returns null for a missing file, which fails here with a
        // NullPointerException before the player sees the path.
        return "file://" + new File(PlayerBridgeTest.class.getResource("/media/" + path).toURI()).getAbsolutePath();
    }

    /** The player's threads need fake and real time both. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 10 ms fake time and 2 ms real sleep: 15 s on the looper clock and
        // at least 3 s of wall time.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // Checked once more after the loop, so a condition that never came true fails the test
        // instead of returning.
        assertTrue(done.getAsBoolean());
    }

    private FxmPlayer startPlayer(String type, String path) throws Exception {
        bridge.initExo(type, media(path));
        // The page call is only READY_PAUSED once the new player has prepared, so the returned
        // fxmPlayer is ready.
        await(() -> READY_PAUSED.equals(pageCall()));
        return activity.fxmPlayer;
    }

    private static void playing(FxmPlayer player, boolean playing) throws InterruptedException {
        await(() -> player.exoPlayer.isPlaying() == playing);
    }

    @Test
    public void initExoPreparesPausedPlayerAndTellsPage() throws Exception {
        bridge.initExo("MP4", media("video.mp4"));
        // Buffering is reported at once, before any looper time passes; the upper-case "MP4" shows
        // the type is matched without regard to case.
        assertEquals("javascript:player.playerBuffering();", pageCall());
        FxmPlayer player = activity.fxmPlayer;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_view).getVisibility());
        await(() -> READY_PAUSED.equals(pageCall()));
        assertFalse(player.exoPlayer.getPlayWhenReady());
        // A progressive MP4 source carries no manifest, unlike the DASH, HLS and Smooth sources
        // below.
        assertNull(player.exoPlayer.getCurrentManifest());
    }

    @Test
    public void playPauseAndMediaKeysReachPlayerUntilEnd() throws Exception {
        // A media key before initExo finds no player and is dropped.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        bridge.initExo("mp4", media("video.mp4"));
        FxmPlayer player = activity.fxmPlayer;
        // While still buffering, pause and the play/pause key undo the play asked for.
        bridge.play();
        // Pause right after play, while still buffering, clears playWhenReady again.
        bridge.pause();
        assertFalse(player.exoPlayer.getPlayWhenReady());
        bridge.play();
        // The play/pause key toggles the play request off again while still buffering.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(player.exoPlayer.getPlayWhenReady());
        await(() -> READY_PAUSED.equals(pageCall()));
        bridge.play();
        playing(player, true);
        assertEquals("javascript:player.onPlay(true);", pageCall());
        bridge.pause();
        playing(player, false);
        // A pause from the page leaves forcePause clear, while the MEDIA_PAUSE key below sets it
        // and MEDIA_PLAY clears it.
        assertFalse(player.forcePause);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        playing(player, true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        playing(player, false);
        assertTrue(player.forcePause);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        playing(player, true);
        assertFalse(player.forcePause);
        // Playback is left running until the short clip ends and the page hears playerEnded.
        await(() -> "javascript:player.playerEnded();".equals(pageCall()));
    }

    @Test
    public void changeSourceDropsOldSourceAndKeepsLiveFlag() throws Exception {
        FxmPlayer player = startPlayer("mp4", "video.mp4");
        // The third argument marks the new source as live; the two-argument call further down
        // clears it.
        bridge.changeSource("HLS", media("hls/index.m3u8"), true);
        // The page call still reads READY_PAUSED from the MP4, so a non-null manifest is what
        // proves the HLS source was loaded.
        await(() -> READY_PAUSED.equals(pageCall()) && player.exoPlayer.getCurrentManifest() != null);
        assertTrue(player.exoPlayer.getCurrentManifest() instanceof HlsManifest);
        assertFalse(player.exoPlayer.getPlayWhenReady());
        assertTrue(player.isLiveContent);
        // Live content is muted on pause and gets its volume back on play.
        bridge.play();
        playing(player, true);
        bridge.pause();
        playing(player, false);
        // Pausing live content sets the volume to exactly 0; playing again restores a volume above
        // 0.
        assertEquals(0f, player.getCurrentVolume(), 0f);
        bridge.play();
        playing(player, true);
        assertTrue(player.getCurrentVolume() > 0f);

        bridge.changeSource("mp4", media("video.mp4"));
        // Here the condition is the reverse: a null manifest shows the progressive source replaced
        // the HLS one.
        await(() -> READY_PAUSED.equals(pageCall()) && player.exoPlayer.getCurrentManifest() == null);
        assertFalse(player.isLiveContent);
    }

    @Test
    public void eachTypePicksItsSource() throws Exception {
        // Lower-case "dash" picks a DASH source just as upper-case "HLS" did above.
        assertTrue(startPlayer("dash", "dash/manifest.mpd").exoPlayer.getCurrentManifest() instanceof DashManifest);
        bridge.changeSource("smooth", media("smooth/Manifest"));
        FxmPlayer player = activity.fxmPlayer;
        // The page call already matches from the DASH start, so the wait keys on the Smooth
        // manifest and READY instead.
        await(() -> player.exoPlayer.getCurrentManifest() instanceof SsManifest
                && player.getState() == Player.STATE_READY);
        // An unknown type plays as progressive.
        bridge.changeSource("webm", media("video.mp4"));
        await(() -> player.exoPlayer.getCurrentManifest() == null && player.getState() == Player.STATE_READY);
    }

    @Test
    public void unmuteRestoresVolumeSavedAtMuteOrFullVolume() throws Exception {
        FxmPlayer player = startPlayer("mp4", "video.mp4");
        // Volume set straight on the player, not through mute, leaves no saved volume, so unmute
        // falls back to 1.
        player.setVolume(0f);
        bridge.unmute();
        assertEquals(1f, player.getCurrentVolume(), 0f);
        player.setVolume(0.5f);
        // mute records the current 0.5 before silencing, and unmute restores that value.
        bridge.mute();
        assertEquals(0f, player.getCurrentVolume(), 0f);
        bridge.unmute();
        assertEquals(0.5f, player.getCurrentVolume(), 0f);
    }

    @Test
    public void seekAndTimeAreInSeconds() throws Exception {
        FxmPlayer player = startPlayer("mp4", "video.mp4");
        // Time crosses the bridge in whole seconds: the clip gives 2, and seekTo(1) lands at 1000
        // ms in the player.
        assertEquals(2, bridge.getDuration());
        assertEquals(Player.STATE_READY, bridge.getState());
        bridge.seekTo(1);
        assertEquals(1000, player.exoPlayer.getCurrentPosition());
        assertEquals(1, bridge.getCurrentTime());
    }

    @Test
    public void stopTellsPageIdleAndReleaseHidesPlayer() throws Exception {
        // release with no player yet must not throw; idling lets anything it posted run before a
        // player starts.
        bridge.release();
        shadowOf(Looper.getMainLooper()).idle();
        FxmPlayer player = startPlayer("mp4", "video.mp4");
        bridge.stop();
        assertEquals("javascript:player.playerIdle();", pageCall());
        assertEquals(Player.STATE_IDLE, bridge.getState());
        bridge.release();
        // The player view becomes INVISIBLE, not GONE, and the player stays in IDLE after release.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_view).getVisibility());
        assertEquals(Player.STATE_IDLE, player.getState());
    }

    @Test
    public void hideAndShowPauseAndResumePlayback() throws Exception {
        FxmPlayer player = startPlayer("mp4", "video.mp4");
        bridge.play();
        playing(player, true);
        // Pausing the activity pauses playback, sets forcePause and clears the static appVisible
        // flag.
        controller.pause();
        playing(player, false);
        assertTrue(player.forcePause);
        assertFalse(MainActivity.appVisible);
        // While forcePause is set, READY is kept from the page.
        bridge.seekTo(1);
        await(() -> player.getState() == Player.STATE_READY);
        // The seek's buffering message is the last page call, because READY is held back while
        // forcePause is set.
        assertEquals("javascript:player.playerBuffering();", pageCall());
        // The page's play is ignored while the app is hidden.
        bridge.play();
        // 100 ms of looper time is given so a play that was going to take effect would have done
        // so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(player.exoPlayer.getPlayWhenReady());

        // Resuming tells the page windowFocus() and restarts playback that the hide paused,
        // clearing forcePause.
        controller.resume();
        assertTrue(MainActivity.appVisible);
        assertEquals("javascript:windowFocus();", pageCall());
        playing(player, true);
        assertFalse(player.forcePause);
    }
}

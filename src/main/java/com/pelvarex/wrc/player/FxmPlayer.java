/*
 * Wraps one ExoPlayer instance that is bound to the activity's player view and plays a URL using a
 * source built from a type string, with controls for play, pause, volume, seeking and position
 * queries. The constructor sets up track selection, audio attributes and the caller's listener,
 * then loads the first source paused; changeVideoSource later swaps in another source the same
 * way. play, pause and play_pause post their work to the activity's UI thread, while the time
 * getters block the caller until the UI thread answers. play and pause share the isLiveContent and
 * forcePause state: live content is muted on pause and unmuted on play, and a forced pause is
 * recorded only for non-live content.
 */
package com.pelvarex.wrc.player;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.pelvarex.wrc.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class FxmPlayer {

    public SimpleExoPlayer exoPlayer;
    /**
     * Starts false and changes only through changeVideoSource; it decides whether play and pause
     * also change the volume.
     */
    public boolean isLiveContent;
    /**
     * Set to true by pause(true) on non-live content and cleared by play(true); this class only
     * ever writes it.
     */
    public boolean forcePause;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.ParametersBuilder trackSelectionParameters;
    public PlayerView playerView;
    DefaultDataSourceFactory dataSourceFactory;
    private String type;
    private String url;
    private Activity mContext;

    /**
     * The player type is lowercased here and in changeVideoSource. The source is prepared but left
     * paused until play is called.
     */
    public FxmPlayer(String playerType, String url, Activity activity, Player.EventListener listener) {
        this.type = playerType.toLowerCase();
        this.isLiveContent = false;
        this.forcePause = false;

        this.url = url;
        this.mContext = activity;


        playerView = this.mContext.findViewById(R.id.player_view);


        dataSourceFactory = new DefaultDataSourceFactory(this.mContext,
                Util.getUserAgent(this.mContext, this.getClass().getSimpleName()));


        trackSelector = new DefaultTrackSelector();


        trackSelectionParameters = new DefaultTrackSelector.ParametersBuilder();
        // Together with the size cap on the next line, the selector picks the highest supported
        // bitrate among tracks no larger than 1920x1080.
        trackSelectionParameters.setForceHighestSupportedBitrate(true);
        trackSelectionParameters.setMaxVideoSize(1920, 1080);
        trackSelector.setParameters(trackSelectionParameters);

        this.exoPlayer = new SimpleExoPlayer.Builder(this.mContext.getApplicationContext()).setTrackSelector(trackSelector).build();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build();

        // The true flag lets the player manage audio focus for the media usage set above.
        this.exoPlayer.setAudioAttributes(audioAttributes, true);

        playerView.setUseController(false);
        // Keeps the view's width fixed and sizes the height to the video's aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        playerView.setPlayer(this.exoPlayer);

        this.exoPlayer.addListener(listener);

        playerView.setVisibility(View.VISIBLE);

        // Preparing starts loading at once, and the next line holds playback until play is called.
        this.exoPlayer.prepare(getVideoSource(this.type, this.url));
        this.exoPlayer.setPlayWhenReady(false);

        Log.d("source ", this.url);
        Log.d("INIT PLAYER", "DONE");
    }

    /**
     * The type must already be lowercased: for example "HLS" becomes "hls" and gets an HLS source,
     * while an unmatched type such as "webm" falls through to the progressive source, the same as
     * "mp4".
     */
    private MediaSource getVideoSource(String playerType, String sourceUrl) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this.mContext,
                Util.getUserAgent(this.mContext, this.getClass().getSimpleName()));

        // This is the MediaSource representing the media to be played.
        MediaSource videoSource;

        switch (playerType) {
            case "hls":
                videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(sourceUrl));
                break;
            case "dash":
                videoSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(sourceUrl));
                break;
            case "smooth":
                videoSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(sourceUrl));
                break;
            case "mp4":
            default:
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(sourceUrl));
        }
        return videoSource;
    }

    /**
     * Does nothing if the player is already playing, so a forced play in that case leaves
     * forcePause unchanged.
     */
    public void play(boolean force) {
        this.mContext.runOnUiThread(() -> {
            if (!this.exoPlayer.isPlaying()) {
                if (force) {
                    this.forcePause = false;
                }
                if (this.isLiveContent) {
                    this.setVolume(1);
                }
                this.exoPlayer.setPlayWhenReady(true);
            }
        });
    }

    public void pause(boolean force) {
        this.mContext.runOnUiThread(() -> {
            // Checks playWhenReady rather than isPlaying, so a start that is still buffering is
            // also cancelled.
            if (this.exoPlayer.getPlayWhenReady()) {
                if (force && !this.isLiveContent) {
                    this.forcePause = true;
                }
                if (this.isLiveContent) {
                    this.setVolume(0);
                }
                this.exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    /**
     * Only flips playWhenReady; forcePause and the live-content volume are left as they are.
     */
    public void play_pause() {
        this.mContext.runOnUiThread(() -> {
            if (!this.exoPlayer.getPlayWhenReady()) {
                this.exoPlayer.setPlayWhenReady(true);
            } else {
                this.exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    public void changeVideoSource(String type, String url) {
        this.changeVideoSource(type, url, false);
    }

    /**
     * Unlike the playback controls, this runs on the caller's thread directly. stop(true) drops
     * the old source, and the two true flags reset position and state, so the new source starts
     * from its default position and stays paused.
     */
    public void changeVideoSource(String type, String url, boolean isLiveContent) {
        exoPlayer.stop(true);
        this.isLiveContent = isLiveContent;
        this.type = type.toLowerCase();
        this.url = url;
        exoPlayer.prepare(getVideoSource(this.type, url), true, true);
        exoPlayer.setPlayWhenReady(false);

    }

    public float getCurrentVolume() {
        return this.exoPlayer.getVolume();
    }

    public void setVolume(float volume) {
        this.exoPlayer.setVolume(volume);
    }

    public void seekTo(long position_ms) {
        this.exoPlayer.seekTo(position_ms);
    }

    /**
     * The FutureTask runs on the UI thread and get blocks until it finishes; if the wait is
     * interrupted or the task throws, the method returns 0.
     */
    public long getCurrentTime() {
        try {
            Future<Long> future = new FutureTask<>(() -> this.exoPlayer.getCurrentPosition());
            this.mContext.runOnUiThread((Runnable) future);
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getDuration() {
        try {
            // The value is passed through unchanged, so an unknown duration comes back as
            // ExoPlayer's C.TIME_UNSET.
            Future<Long> future = new FutureTask<>(() -> this.exoPlayer.getDuration());
            this.mContext.runOnUiThread((Runnable) future);
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int getState() {
        // Returns one of ExoPlayer's Player.STATE_ constants.
        return this.exoPlayer.getPlaybackState();
    }

    public void release() {
        this.playerView.setVisibility(View.INVISIBLE);
        // The view is hidden first; after release the player cannot be prepared again.
        this.exoPlayer.release();
    }

    public void stop() {
        // Unlike changeVideoSource, this calls stop without the reset flag.
        this.exoPlayer.stop();
    }
}

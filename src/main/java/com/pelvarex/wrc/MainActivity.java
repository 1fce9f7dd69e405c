/*
 * Hosts a web app in a WebView and bridges it to a native FxmPlayer. The page drives playback
 * through the object registered as Android: it first calls initExo, which builds the player on the
 * UI thread, and the other bridge methods then act on that player. Player state changes flow back
 * the other way as javascript: URLs loaded into the WebView. Remote-control keys and the
 * activity's resume and pause also drive the player, and the static appVisible flag set in
 * onResume and onPause gates play requests from the page.
 */
package com.pelvarex.wrc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.pelvarex.wrc.player.FxmPlayer;
import com.google.android.exoplayer2.Player;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it; onResume and onPause set it and the bridge's play reads
     * it.
     */
    public static boolean appVisible = true;
    /**
     * Null until the page calls initExo; most bridge methods assume it exists.
     */
    public FxmPlayer fxmPlayer;
    private final String BASE_URL= "https://ott.streaming.example/bigscreen/vewd/2.3.13/";
    private WebView mWebView;
    /**
     * Built by the WebAppInterface constructor and handed to the FxmPlayer in initExo, so the
     * bridge must exist before initExo runs.
     */
    private Player.EventListener playerEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("create","url > "+BASE_URL);

        setContentView(R.layout.activity_main);
        // Keeps the display on while this activity's window is shown, so playback without input
        // does not let the screen sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                 // Remote debugging of page content follows the build's DEBUG flag, which is false
                 // in this build.
                 WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
               }

        mWebView = findViewById(R.id.webview);
        // Whatever lies behind the WebView shows through.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        mWebView.setWebViewClient(new WebViewClient() ); // keep navigation inside the WebView instead of an external browser

        WebSettings webSettings = mWebView.getSettings(); // configure my webView via settings
        webSettings.setJavaScriptEnabled(true); // enable JS
        webSettings.setMediaPlaybackRequiresUserGesture(false); // allow videoplayback without a user gesture ( related to the autoplay behaviour of the <video> elements)
        webSettings.setDomStorageEnabled(true); // enable DOM-Storage
        webSettings.setAppCacheEnabled(true); // enable Cache
        webSettings.setLoadWithOverviewMode(true); // make page wider: ({full width of opened page} if its content is wider)
        webSettings.setUseWideViewPort(true); // ({port the WebView to its content width} if its content is wider)
        webSettings.setAppCachePath( getApplicationContext().getFilesDir().getAbsolutePath() + "/cache" ); // set path of the Cache
        webSettings.setDatabaseEnabled(true); // enable Database-Storage
        webSettings.setDatabasePath ( getApplicationContext().getFilesDir().getAbsolutePath() + "/databases" ); // set path of the Database
        Log.i("WebViewActivity", "UA: " + mWebView.getSettings().getUserAgentString());
        // Scales the page so its layout fits the screen height; see getInitialScale for the
        // numbers.
        mWebView.setInitialScale(getInitialScale());

        // Registered before loadUrl, so the first page load can already call Android.initExo and
        // the rest of the bridge.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        Log.i("WebViewActivity", "Opening URL >> " + BASE_URL);
        mWebView.loadUrl(BASE_URL);
        mWebView.clearCache(true);

        // Removes any notifications this app has posted; onResume does the same each time the
        // activity returns.
        NotificationManagerCompat.from(this).cancelAll();

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Only key-down events are rewritten or swallowed; every key-up, including those of media
        // keys, goes to super unchanged.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is replaced by an Escape key-down dispatched in its place, so the page
                    // receives Escape instead of the activity handling Back on key-down.
                    KeyEvent newkeyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ESCAPE);
                    return super.dispatchKeyEvent(newkeyEvent);
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Media keys go to the player only, never to the WebView; false is returned
                    // without dispatching. Before initExo there is no player and they are dropped.
                    if (this.fxmPlayer != null) this.fxmPlayer.play_pause();
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (this.fxmPlayer != null) this.fxmPlayer.play(true);
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (this.fxmPlayer != null) this.fxmPlayer.pause(true);
                    return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Leaves the activity only when the WebView has no history; otherwise the press is
        // consumed without navigating back.
        if (!mWebView.canGoBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Exposed to page script as the Android object. JavaScript calls arrive on a WebView
     * background thread, so most methods that touch the player post their work with runOnUiThread;
     * pause, play, stop, mute's volume read and the getters call the player on the calling thread
     * instead.
     */
    public class WebAppInterface {
        Context mContext;
        private float currentVolume = 1;

        WebAppInterface(Context c) {
            mContext = c;
            // Translates each player state into a call on the page's player object; states not
            // listed in the switch leave event null and send nothing.
            playerEventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady,
                                                 int playbackState) {
                    Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:+" + "playWhenReady:" + playWhenReady);
                    Log.d("FXM EVENT!!!", Integer.toString(playbackState));
                    String event = null;
                    switch (playbackState){
                        case Player.STATE_BUFFERING:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:buffering");
                            event = "javascript:player.playerBuffering();";
                            break;
                        case Player.STATE_IDLE:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:IDLE");
                            event = "javascript:player.playerIdle();";
                            break;
                        case Player.STATE_READY:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:ready");
                                // While the player reports forcePause, a READY state sends nothing
                                // to the page; otherwise READY with playWhenReady true loads
                                // javascript:player.onPlay(true);.
                                if(!fxmPlayer.forcePause)
                                event = "javascript:player.onPlay(" + playWhenReady + ");";
                            break;
                        case Player.STATE_ENDED:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:ended");
                            event= "javascript:player.playerEnded();";
                            break;
                    }

                    if(event!=null){
                        String finalEvent = event;
                        // loadUrl is posted to the UI thread, where WebView calls must run;
                        // finalEvent exists because the lambda needs an effectively final copy of
                        // event.
                        runOnUiThread(() -> mWebView.loadUrl(finalEvent));
                    }

                }

            };
        }

        @JavascriptInterface
        public void initExo(String type, String url){
            Log.d("FxmPlayer", url);
            // The player is assigned only when this runnable runs, so bridge calls made right
            // after initExo can still find fxmPlayer null. Each call builds a new player and
            // replaces the reference.
            runOnUiThread(()-> fxmPlayer = new FxmPlayer(type, url, (Activity) mContext, playerEventListener));
        }


        @JavascriptInterface
        public void changeSource(final String type, final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two-argument form passes false for isLiveContent.
                    fxmPlayer.changeVideoSource(type,url, false);
                }
            });
        }

        @JavascriptInterface
        public void changeSource(final String type, final String url, boolean isLiveContent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fxmPlayer.changeVideoSource(type,url, isLiveContent);
                }
            });
        }

        @JavascriptInterface
        public void mute(){
            Log.d("FxmPlayer ", "set volume");
            // Saved before muting so unmute can restore it; a volume already at zero is not saved.
            // Unmute without a prior mute sets full volume, 1.
            float volume = fxmPlayer.getCurrentVolume();
            if (volume > 0) currentVolume = volume;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fxmPlayer.setVolume(0);
                }
            });

        }

        @JavascriptInterface
        public void unmute(){
            Log.d("FxmPlayer ", "set volume");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                     fxmPlayer.setVolume(currentVolume);
                }
            });

        }

        @JavascriptInterface
        public void pause(){
            Log.d("FxmPlayer ", "pause");
            fxmPlayer.pause(false);
        }

        @JavascriptInterface
        public void play(){
            Log.d("FxmPlayer ", "play");
            if(appVisible) // only while the app is in the foreground
                fxmPlayer.play(false);
        }


        @JavascriptInterface
        public void seekTo(long seconds){
            Log.d("FxmPlayer ", "seekto");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Page positions are in seconds and the player's are in milliseconds: 90
                    // becomes 90000.
                    fxmPlayer.seekTo(seconds * 1000);
                }
            });
        }

        @JavascriptInterface
        public long getCurrentTime(){
            // Integer division truncates, so 90500 ms is reported as 90; getDuration converts the
            // same way.
            return (fxmPlayer.getCurrentTime()/1000);
        }

        @JavascriptInterface
        public long getDuration(){
            return (fxmPlayer.getDuration()/1000);
        }

        @JavascriptInterface
        public int getState(){
            Log.d("FxmPlayer ", "getState");
            return fxmPlayer.getState();
        }

        @JavascriptInterface
        public void stop(){
            Log.d("FxmPlayer ", "Stop");
            fxmPlayer.stop();
        }


        @JavascriptInterface
        public void release() {
            Log.d("FxmPlayer", "release");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the other bridge methods this one checks for a missing player, so it
                    // does nothing before initExo.
                    if (fxmPlayer != null)
                        fxmPlayer.release();
                }
            });
        }

        @JavascriptInterface
        public void log(String tag, String message, String level){
            // Levels match exactly and case-sensitively; any other value, such as "Debug" or
            // "trace", logs at info through the default branch.
            switch (level) {
                case "debug":
                case "d":
                    Log.d(tag, message);
                    break;
                case "warning":
                case "w":
                    Log.w(tag, message);
                    break;

                case "error":
                case "e":
                    Log.e(tag, message);
                    break;

                case "verbose":
                case "v":
                    Log.v(tag, message);
                    break;

                case "wtf":
                    Log.wtf(tag, message);
                    break;


                case "info":
                case "i":
                default:
                    Log.i(tag, message);
                    break;

            }

        }

        @JavascriptInterface
        public void close(){
            finish();
            // finish alone closes the activity but leaves the process running; exit(0) ends the
            // process as well.
            System.exit(0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            Log.d("fxmplayerplay", "try to play");
            // Before initExo fxmPlayer is null; the resulting exception is caught and only logged,
            // as in onPause.
            fxmPlayer.play(true);
        }catch (Exception e) {
            Log.d("fxmplayerplay", "not possible to play");
        }


        NotificationManagerCompat.from(this).cancelAll();

        // mark the app as visible
        appVisible = true;
        // tell the page that the window has focus again
        mWebView.loadUrl("javascript:windowFocus();");
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("ONPAUSE", "PAUSE");

        try {
            Log.d("fxmplayerpause", "try to pause");
            fxmPlayer.pause(true);
        }catch (Exception e) {
            Log.d("fxmplayerpause", "not possible to pause");
        }
        // mark the app as hidden
        appVisible = false;

    }

    private int getInitialScale() {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // 150 is used only when no WindowManager is available.
        int scale = 150;
        if (wm == null) return scale;
        wm.getDefaultDisplay().getMetrics(metrics);

        // Percent of a 1080-pixel-high layout: a height of 1080 gives 100, 720 gives 66 (66.67
        // truncated), 2160 gives 200.
        scale = (int)(metrics.heightPixels / 1080.0 * 100);

        return scale;
    }

}

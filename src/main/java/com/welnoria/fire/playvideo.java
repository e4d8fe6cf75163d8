/*
 * Plays a video in a full-screen VideoView laid over the game and reports its end to the game.
 * SetActivity must run first; otherwise playVideo only logs and returns. The static videoView
 * holds the video now shown, so a new call stops and removes the previous one. Completion and
 * error both go through finish, which removes the view and then posts MyPlatform.pfVideoFinish to
 * the GL thread.
 */
package com.welnoria.fire;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.welnoria.dragon.test.Fire;
import com.welnoria.fire.utils.LoggerTool;

/**
 * Plays a video full screen over the game. When it completes or fails the view is removed and
 * the game is told through MyPlatform.pfVideoFinish.
 */
public class playvideo {

    private static final String TAG = "playvideo";
    /**
     * Read once at the start of each playVideo call, so that video's listeners keep that activity
     * even if SetActivity is called again later.
     */
    private static Fire activity;
    /**
     * Written only in playVideo's UI runnable and in finish; null when no video is on screen.
     */
    private static VideoView videoView;

    public static void SetActivity(Fire fire) {
        activity = fire;
    }

    public static void playVideo(final String path) {
        // A final local lets the runnable and listeners capture this activity rather than the
        // changing static.
        final Fire fire = activity;
        if (fire == null) {
            LoggerTool.e(TAG, "playVideo without activity: " + path);
            return;
        }
        fire.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A replaced video is stopped and removed directly without going through finish,
                // so the game gets no pfVideoFinish for it. If its listeners fire later, finish
                // sees no parent and returns.
                if (videoView != null) {
                    videoView.stopPlayback();
                    removeView(videoView);
                }
                final VideoView view = new VideoView(fire);
                view.setBackgroundColor(Color.TRANSPARENT);
                // Both the game and the video draw on their own surfaces: keep the video's above.
                view.setZOrderMediaOverlay(true);
                view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finish(fire, view);
                    }
                });
                view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        LoggerTool.e(TAG, "video error " + what + "/" + extra + ": " + path);
                        finish(fire, view);
                        // Returning true marks the error as handled, so VideoView does not also
                        // call the completion listener.
                        return true;
                    }
                });
                fire.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                // Recorded before playback starts, so a call arriving during loading can still
                // find and replace this view.
                videoView = view;
                view.setVideoPath(path);
                view.requestFocus();
                view.start();
            }
        });
    }

    private static void finish(Fire fire, VideoView view) {
        // This guard makes a second completion or error for the same view, or a call for a
        // replaced view, do nothing.
        if (view.getParent() == null) {
            return; // already finished or replaced by a newer video
        }
        view.stopPlayback();
        removeView(view);
        // Cleared only if this view is still the current one, so finishing an old view never
        // forgets a newer video.
        if (videoView == view) {
            videoView = null;
        }
        // finish runs on the UI thread, so the game callback is posted to the GL thread.
        fire.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                MyPlatform.pfVideoFinish();
            }
        });
    }

    private static void removeView(VideoView view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}

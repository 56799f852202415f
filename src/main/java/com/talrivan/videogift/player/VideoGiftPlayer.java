package com.talrivan.videogift.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.File;

/**
 * Plays a gift video file on the given surface with Android's MediaPlayer and reports what happens
 * through the listener: 0 playing, 1 file not found, 2 cannot play, 3 finished.
 */
public class VideoGiftPlayer {

    public static final int EVENT_PLAYING = 0;
    public static final int EVENT_FILE_NOT_FOUND = 1;
    public static final int EVENT_CANNOT_PLAY = 2;
    public static final int EVENT_FINISHED = 3;

    /** Receives the player's event codes; networkStatus is always 0 for a local file. */
    public interface EventListener {
        void onVideoEvent(int eventCode, int networkStatus);
    }

    private EventListener mEventListener;
    private Surface mSurface;
    private String mVideoPath;
    private MediaPlayer mMediaPlayer;

    public VideoGiftPlayer(Context context) {
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /** The surface the video is drawn on; null detaches it. The video fills the surface's view. */
    public void setDisplaySurface(Surface surface, int width, int height) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
    }

    /** Plays the video path from the start, ending any playback that is still running. */
    public void startPlay() {
        stopPlay();
        if (mVideoPath == null || !new File(mVideoPath).isFile()) {
            sendEvent(EVENT_FILE_NOT_FOUND);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            mp.start();
            sendEvent(EVENT_PLAYING);
        });
        player.setOnCompletionListener(mp -> {
            release(mp);
            sendEvent(EVENT_FINISHED);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            release(mp);
            sendEvent(EVENT_CANNOT_PLAY);
            return true;
        });
        try {
            player.setSurface(mSurface);
            player.setDataSource(mVideoPath);
            player.prepareAsync();
        } catch (Exception e) {
            release(player);
            sendEvent(EVENT_CANNOT_PLAY);
        }
    }

    /** Ends playback at once; no event follows. */
    public void stopPlay() {
        if (mMediaPlayer != null) {
            release(mMediaPlayer);
        }
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mMediaPlayer == player) {
            mMediaPlayer = null;
        }
    }

    private void sendEvent(int eventCode) {
        if (mEventListener != null) {
            mEventListener.onVideoEvent(eventCode, 0);
        }
    }
}

/*
 * A process-wide singleton that wraps one MediaPlayer and reports its state as PlaybackStatus_
 * strings posted on the default EventBus. bind must create the MediaPlayer before play or stop are
 * called, release frees it, and isReady reports whether one exists. play starts an asynchronous
 * prepare for a new link and onPrepared starts playback, while another play of the current,
 * prepared link toggles between pause and resume. An error clears currentLink, so the next play of
 * that same link prepares it again.
 */
package com.jalnerio.ngthlo.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

/*
* The app's one radio player; it tells its state by posting "PlaybackStatus_..." on the EventBus
* */
public class PlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private static PlayerController instance;

    private Context context;
    private MediaPlayer mediaPlayer;
    private String currentLink;
    private boolean prepared;

    private PlayerController(Context context) {
        // Keeping the application context means the singleton does not hold on to the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static PlayerController getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerController(context);
        }
        return instance;
    }

    /* Plays link; for the link being played it pauses, and for the paused one it resumes */
    public void play(String link, String channelCode) {
        // Toggling needs the link to be both current and prepared; a repeat play while the link is
        // still loading falls through and restarts preparation.
        if (prepared && link.equals(currentLink)) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                post("PlaybackStatus_PAUSED");
            } else {
                mediaPlayer.start();
                post("PlaybackStatus_PLAYING");
            }
            return;
        }
        Log.i("PlayerController", "play " + channelCode + ": " + link);
        currentLink = link;
        // prepared is cleared before the reset, so a play of the same link before onPrepared is
        // not taken as a toggle.
        prepared = false;
        mediaPlayer.reset();
        post("PlaybackStatus_LOADING");
        try {
            mediaPlayer.setDataSource(context, Uri.parse(link));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in setDataSource posts ERROR straight away, while failures that happen
            // during asynchronous preparation or playback arrive through onError instead.
            post("PlaybackStatus_ERROR");
        }
    }

    public void stop() {
        mediaPlayer.reset();
        // Clearing currentLink makes the next play of the same link prepare it again instead of
        // toggling pause.
        currentLink = null;
        post("PlaybackStatus_STOPPED");
    }

    public void bind() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentLink = null;
    }

    public boolean isReady() {
        return mediaPlayer != null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        post("PlaybackStatus_PLAYING");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentLink = null;
        post("PlaybackStatus_ERROR");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call an
        // OnCompletionListener.
        return true;
    }

    private void post(String status) {
        EventBus.getDefault().post(status);
    }
}

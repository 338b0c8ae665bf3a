/*
 * Runs one MediaPlayer over the current Playlist and keeps playback state in one place. play
 * releases any old player and prepares the new one asynchronously; onPrepared then asks for audio
 * focus and starts it. Screens bind to hand over the playlist and query state, while started
 * intents drive play, pause, stop and track changes. Every state change goes through setState,
 * which copies it into the playlist and broadcasts STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED. A
 * finished track advances through the playlist until next returns -1.
 */
package com.mivorio.dev698257.app747228;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand over, one MediaPlayer at a time. Bound with
 * the START action; started with PLAY (TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS. Every change
 * is broadcast with category DEFAULT.
 */
public class AudioService extends Service implements AudioFocusListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped also covers a failed track; Preparing lasts from prepareAsync until onPrepared.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.mivorio.dev698257.app747228.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev698257.app747228.broadcast.";
    private static final String EXTRA = "com.mivorio.dev698257.app747228.extra.";
    /**
     * Volume for both channels while focus is lost with ducking allowed; onFocusGained restores 1.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** Where the next prepared track starts, in milliseconds; used once. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts as Stopped and changes only through setState, so broadcasts and the playlist's copy
     * stay in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Marks that a focus loss, not a PAUSE action, paused playback, so onFocusGained resumes only
     * in that case.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusHelper focusHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without TRACK_INDEX a paused track resumes. Otherwise the given index plays, or else
            // the current index clamped to 0, so a current index of -1 starts track 0.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (index < 0 && state == PlaybackState.Paused) {
                resume();
            } else if (playlist != null) {
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // A result of -1 means there is no next track, and current playback is left as it
                // is.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) play(index);
            }
        } else if (getPreviousAction().equals(action)) {
            // Unlike NEXT, the index to play is read back from the playlist after previous()
            // succeeds.
            if (playlist != null && playlist.previous() != -1) play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player; no STATE_CHANGED broadcast is sent on destroy.
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play on, a handed-over playlist starts at once from its current track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto play only starts a non-empty list; a null or empty one is just stored.
        if (autoPlay && playlist != null && playlist.size() > 0) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getState() {
        return state;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    boolean isTrackLoaded() {
        // Preparing does not count, so getDuration and getCurrentPosition give -1 until onPrepared
        // has run.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while playing; a paused or preparing live stream reports false.
        return isPlaying() && item != null && item.type.isLiveStream();
    }

    /** -1 when no track is loaded. */
    int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** -1 when no track is loaded. */
    int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // While Stopped the no_track text is shown, even if the playlist still has a current item.
        if (state == PlaybackState.Stopped || item == null) return getString(R.string.no_track);
        return item.title;
    }

    void seekTo(int position) {
        // Ignored until a track is loaded; the broadcast carries the requested position, not one
        // read back from the player.
        if (!isTrackLoaded()) return;
        player.seekTo(position);
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void play(int index) {
        // An invalid index changes nothing, the running player included.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // The old player is released before the new one is made, so at most one player exists at a
        // time.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets have no file path, so the player gets a descriptor with offset and
                // length; the descriptor is closed once setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // TRACK_CHANGED goes out before the Preparing state change, so receivers learn the new
            // item first.
            sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that play has already replaced.
        if (mp != player) return;
        // startPosition applies to this one prepare and is then cleared, so the following track
        // starts at 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // Any index but -1 is played, so the playlist's answer alone decides whether playback goes
        // on.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    /**
     * The player is released before the ERROR broadcast, and setState comes last, so STATE_CHANGED
     * reports Stopped after the message.
     */
    private void fail(String reason) {
        releasePlayer();
        AudioItem item = getCurrentItem();
        Intent intent = broadcast("ERROR");
        // The title is an empty string when no item is current.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track,
                item != null ? item.title : "", reason));
        sendBroadcast(intent);
        setState(PlaybackState.Stopped);
    }

    private void pause() {
        // Only Playing can pause; a player still Preparing is left to finish.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void resume() {
        if (state != PlaybackState.Paused) return;
        // Focus is requested again on every resume, since a focus loss may have caused the pause.
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onFocusGained() {
        // Undoes ducking; full volume is 1 for each channel.
        if (player != null) player.setVolume(1f, 1f);
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Ducking only lowers the volume. A full loss pauses, and only while Playing, so a track
        // the user already paused is never resumed on a later focus gain.
        if (canDuck) {
            if (player != null) player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (state == PlaybackState.Playing) {
            pausedByFocusLoss = true;
            pause();
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, updated here on every change.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE always carries STREAM's ordinal, whatever the track's type.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
    }
}

package com.dorvezo.sia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the playlist handed to it with one MediaPlayer. The
 * screens bind it, hand it their playlist and send it the audio actions PLAY, PAUSE, STOP, PREV
 * and NEXT; it reports back through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR). Assets play from the playlist's audio folder, a
 * downloaded item from its file in the shared audio cache, anything else by its URL. It stays in
 * the foreground with a notification while a track prepares or plays. All calls run on the main
 * thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Stopped means no player; Preparing waits for onPrepared; Paused may hold a prepared or an
     * unprepared track.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.dorvezo.sia.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dorvezo.sia.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dorvezo.sia.audio.action.STOP";
    private static final String ACTION_PREV = "com.dorvezo.sia.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dorvezo.sia.audio.action.NEXT";

    private static final String CHANNEL_ID = "audio_playback";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, set and cleared on the main thread. onPlaylistLoaded hands playlists
     * to it.
     */
    private static AudioService instance;

    /**
     * Where the next prepared track starts, in ms. A seek asked for while a track prepares is
     * kept here, else the position stored in the track's cache record; it is used once and reset
     * to 0.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The playlist and item of the track in the player. */
    private Playlist currentPlaylist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /** Set when a passing loss of audio focus paused playback, so it resumes with the focus. */
    private boolean autoResume;
    /** A PLAY for a playlist this service does not hold waits here until it is loaded. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private String pendingTitle;

    //----------------------------------------------------------------------------------------------
    // service

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only if it still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may hand a null intent to a started service.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept and sent with every
            // STATE_CHANGED.
            playerType = intent.getIntExtra("com.dorvezo.sia.extra.PLAYER_TYPE", playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.next(Playlist.AdvanceType.MANUAL));
            }
        }
        // START only makes sure the service runs.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        // A newer service may already have set instance; it must not be cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // the screens' API

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track in the player plays on; the next PLAY, PREV, NEXT or end of track works on this
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * The current item's title, its location when it has no title, or "" without an item.
     */
    public String getNowPlayingTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.location;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In ms; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while the track in the player comes by URL rather than from an asset or a cache file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = newBroadcast("com.dorvezo.sia.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dorvezo.sia.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        } else {
            startPosition = ms;
        }
    }

    /**
     * Called by the playlist managers, on their worker thread, with a playlist they loaded. A PLAY
     * that waits for that playlist then plays.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The managers call from a worker thread; instance and the pending fields are only touched
        // on the main thread. A playlist loaded while no service runs is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takePlaylist(loaded);
                }
            }
        });
    }

    private void takePlaylist(Playlist loaded) {
        // An empty loaded playlist leaves the PLAY waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.getTrackCount() > 0) {
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            pendingTitle = null;
            setPlaylist(loaded);
            play(index);
        }
    }

    //----------------------------------------------------------------------------------------------
    // playback

    /**
     * A PLAY naming a playlist other than the one held sends its load intent and waits for
     * onPlaylistLoaded.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra("com.dorvezo.sia.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.dorvezo.sia.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra("com.dorvezo.sia.extra.TITLE");
            PendingIntent loadIntent = intent.getParcelableExtra("com.dorvezo.sia.extra.PLAYLIST_LOAD_INTENT");
            try {
                // A missing load intent takes the same error path as a cancelled one.
                if (loadIntent == null) {
                    throw new PendingIntent.CanceledException();
                }
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                broadcastError(getString(R.string.audio_error_playlist_not_loaded, pendingTitle != null ? pendingTitle : playlistId));
                // pendingIndex stays as it is; it is only read together with a matching
                // pendingPlaylistId.
                pendingPlaylistId = null;
                pendingTitle = null;
            }
            return;
        }
        // A PLAY on the held playlist drops any PLAY still waiting for another one.
        pendingPlaylistId = null;
        play(index);
    }

    /**
     * Plays the playlist's item at index; -1 means its current item, or the first one. The track
     * already in the player resumes if paused and plays on if playing.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The same track, already preparing or playing, is left alone so a repeated PLAY does not
        // restart it.
        if (state != State.Stopped && playlist.isSameAs(currentPlaylist) && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startTrack(index, item);
    }

    /**
     * For PREV and NEXT: -1 (no track that way) leaves playback as it is.
     */
    private void playIndex(int index) {
        // getItem gives null for -1, so a PREV before the first track or a NEXT past the end does
        // nothing.
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            startTrack(index, item);
        }
    }

    private void startTrack(int index, AudioItem item) {
        // Stores the old track's position while its player is still prepared. After releasePlayer,
        // getCurrentPosition gives -1 and nothing would be stored.
        storePosition(getCurrentPosition());
        releasePlayer();
        // The playlist left behind shows Stopped; the new one gets its state through setState.
        if (currentPlaylist != null && currentPlaylist != playlist) {
            currentPlaylist.playerState = State.Stopped;
        }
        playlist.setCurrentIndex(index);
        currentPlaylist = playlist;
        currentItem = item;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A seek asked for during preparation (startPosition > 0) wins over the stored position.
        // Live streams always start where the stream is.
        if (startPosition <= 0 && cache != null && !item.type.isLiveStream()) {
            startPosition = cache.getItem(item.location).playbackPosition;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String name = item.location;
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
                    name = playlist.audioFolder + "/" + name;
                }
                // Assets sit inside the APK, so the descriptor is only valid with its start offset
                // and length.
                AssetFileDescriptor afd = getAssets().openFd(name);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor kept open once setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                if (cache != null && cache.isDownloaded(item.location)) {
                    player.setDataSource(cache.getFilePath(item.location));
                } else {
                    player.setDataSource(item.location);
                    // Set after releasePlayer has cleared it, so it describes only this track.
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        Intent trackChanged = newBroadcast("com.dorvezo.sia.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.dorvezo.sia.extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent nowPlaying = newBroadcast("com.dorvezo.sia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.dorvezo.sia.extra.NOW_PLAYING_TEXT", getNowPlayingTitle());
        broadcastManager.sendBroadcast(nowPlaying);
        // prepareAsync returns at once. onPrepared or onError arrive later on the main thread,
        // after the broadcasts above.
        player.prepareAsync();
    }

    /**
     * A PAUSE while the track prepares keeps it from starting once prepared.
     */
    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Read after the pause so the stored position is where playback actually halted.
            storePosition(getCurrentPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // Unprepared: onPrepared sees Paused and leaves the track unstarted.
            setState(State.Paused);
        }
    }

    private void resume() {
        if (!isPrepared()) {
            // onPrepared starts the track once it sees Preparing.
            setState(State.Preparing);
        } else if (requestFocus()) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        storePosition(getCurrentPosition());
        releasePlayer();
        abandonFocus();
        setState(State.Stopped);
        // Ends the started service; while screens stay bound, it keeps running.
        stopSelf();
    }

    /**
     * Keeps where the track in the player stands (ms; -1 for none) in its record of the shared
     * audio cache, which saves it with the cache. A live stream keeps no position.
     */
    private void storePosition(int ms) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (ms >= 0 && cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setPlaybackPosition(currentItem.location, ms);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player already released and replaced must not touch the current one.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            // The seek comes before start, so playback does not briefly start at 0.
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (state == State.Preparing) {
            if (requestFocus()) {
                mp.start();
                setState(State.Playing);
            } else {
                // Denied focus leaves the prepared track paused rather than playing over other
                // audio.
                setState(State.Paused);
            }
        }
    }

    /**
     * The finished track stores position 0. ONE_TRACK plays it again; otherwise the playlist's
     * next track in play order, which wraps with ALL_TRACKS. Past the end with OFF, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // releasePlayer follows, so startTrack's storePosition(getCurrentPosition()) gets -1 and
        // keeps this 0. A finished track then starts from the beginning next time.
        storePosition(0);
        releasePlayer();
        int index = -1;
        if (playlist != null) {
            // Uses the playlist's mode, falling back to the service's own mode.
            if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                index = playlist.getCurrentIndex();
            } else {
                index = playlist.next(Playlist.AdvanceType.MANUAL);
            }
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            startTrack(index, item);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The track cannot be played: playback stops and ERROR names the track.
     */
    private void fail() {
        // Taken from currentItem, which fail leaves set, so ERROR still names the track.
        String title = getNowPlayingTitle();
        releasePlayer();
        abandonFocus();
        setState(State.Stopped);
        broadcastError(getString(R.string.audio_error_playing, title));
    }

    /**
     * A passing loss pauses and resumes with the focus unless the user acted in between (the
     * screens clear autoResume); a lasting loss pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            autoResume = false;
            pause();
        } else if (state == State.Playing) {
            pause();
            autoResume = true;
        }
    }

    private boolean requestFocus() {
        // With no AudioManager, focus counts as granted.
        return audioManager == null || audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so isPrepared and isStreaming stay false after a failed
        // start.
        prepared = false;
        streaming = false;
    }

    //----------------------------------------------------------------------------------------------
    // broadcasts and notification

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT, or the added category keeps them
        // from matching.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(State newState) {
        state = newState;
        // Before the first track there is no playlist to mark.
        if (currentPlaylist != null) {
            currentPlaylist.playerState = newState;
            // A reloaded copy of the playing playlist shows the same state.
            if (playlist != null && playlist.isSameAs(currentPlaylist)) {
                playlist.playerState = newState;
            }
        }
        Intent intent = newBroadcast("com.dorvezo.sia.broadcast.STATE_CHANGED");
        intent.putExtra("com.dorvezo.sia.extra.STATE", newState.name());
        intent.putExtra("com.dorvezo.sia.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.dorvezo.sia.broadcast.ERROR");
        intent.putExtra("com.dorvezo.sia.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while a track prepares or plays; a paused track keeps a notification that can be
     * swiped away; stopped, it goes.
     */
    private void updateNotification() {
        int id = R.id.audio_playback_notification;
        if (state == State.Preparing || state == State.Playing) {
            startForeground(id, buildNotification());
        } else if (state == State.Paused) {
            // Leaving the foreground keeps the notification. Posting it again under the same id
            // makes it non-ongoing, so it can be swiped away.
            stopForeground(false);
            notificationManager.notify(id, buildNotification());
        } else {
            stopForeground(true);
            // cancel removes a paused notification that is no longer tied to the foreground.
            notificationManager.cancel(id);
        }
    }

    /**
     * A tap opens the screen that owns the playlist: its id starts with the screen's class name
     * ("Audio589373/playlist_0").
     */
    private Notification buildNotification() {
        boolean paused = state == State.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setContentText(getString(paused ? R.string.audio_notification_paused : R.string.audio_notification_playing))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(!paused)
                .setShowWhen(false);
        String id = currentPlaylist != null ? currentPlaylist.id : null;
        int slash = id != null ? id.indexOf('/') : -1;
        // slash > 0 also rules out an empty class part. The prefix is appended to getPackageName()
        // to form the activity class; with no slash, the notification opens nothing.
        if (slash > 0) {
            Intent screen = new Intent();
            screen.setClassName(this, getPackageName() + "." + id.substring(0, slash));
            screen.putExtra("fromNotification", true);
            screen.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0: each build updates the one PendingIntent's extras instead of adding
            // another.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Newer Android versions reject a PendingIntent that states no mutability.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags));
        }
        return builder.build();
    }
}

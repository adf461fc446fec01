/*
 * Plays bundled song resources from a foreground service and exposes the controls two ways: bound
 * clients call them through LocalBinder, and notification buttons reach them as action intents
 * handled in onStartCommand. The current track number lives in App settings under ST_CTAG.
 * playThis, player_next and player_prev write that number, then playFromScratch reads it back,
 * puts the service in the foreground, tears down the old player and starts a new one in play().
 * The MediaPlayer sits in App.instance().mPlayer, which other code shares, so every access checks
 * for null and catches IllegalStateException. The static sStateService picks the notification's
 * play/pause button, playPauseStatus reports state to clients, and a partial wake lock is held
 * between initPlayer and destroyPlayer.
 */
package ir.telrolix.englishsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Implements the error, prepared and buffering listeners so that initPlayer can register the
 * service itself on each new player.
 */
public class SoundService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = "SoundService";
    private final IBinder binder = new LocalBinder();
    /**
     * The track number being worked on. Most paths reload it from ST_CTAG before use, so the
     * settings value is the one that counts.
     */
    private int tag = 1;
    private int playPauseStatus = 0;//0: stopped, 1: paused, 2: playing

    /**
     * Length in milliseconds of the track started by play(), read once after creation. It keeps
     * its previous value if creating the player throws first.
     */
    private int songDuration = 0;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Serialises the reset-and-recreate sequence in play().
     */
    private final Object mLock = new Object();
    /**
     * Carries the delayed shutdown posted by onError. play() clears this handler, so starting a
     * track cancels a pending shutdown.
     */
    private final Handler mHandler = new Handler();
    /**
     * Created in play() only when an equalizer preset is stored, and released with the player in
     * destroyPlayer; usePreset does nothing while it is null.
     */
    Equalizer equalizer;
    /**
     * Notification state: 0 after a fresh start, 10 after a pause or error, 20 when playing. It is
     * static so that getState can read it without a bound instance.
     */
    private static int sStateService = 0;

    private NotificationManager mNotificationManager;
    private static final String FOREGROUND_CHANNEL_ID = "Top_13_Moein";
    /**
     * Set true in onCreate and false in setStop and onDestroy.
     */
    public static boolean isServiceRunning = false;
    /**
     * Assigned only by initMediaSessions.
     */
    MediaSession mSession;

    public SoundService() {
    }

    public static int getState() {
        return sStateService;
    }

    /**
     * Returned from onBind so that in-process clients can reach the service object and call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        SoundService getService() {
            return SoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int get_playPauseStatus() {
        return playPauseStatus;
    }

    /**
     * True whenever the shared player exists, whether it is playing, paused or only just created.
     */
    public boolean isActive() {
        if (App.instance().mPlayer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the position in milliseconds, or -1 when there is no player or the player refuses to
     * report a position in its current state.
     */
    public int get_playerPosition() {
        int position;
        if (App.instance().mPlayer != null) {
            try {
                position = App.instance().mPlayer.getCurrentPosition();
                return position;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return -1;

            }
        }
        return -1;
    }

    public int get_songDuration() {
        return songDuration;
    }

    /**
     * The request is dropped without notice when no player exists or the player rejects the seek.
     */
    public void player_SeekTo(int position) {
        if (App.instance().mPlayer != null)
            try {

                App.instance().mPlayer.seekTo(position);

            } catch (IllegalStateException e) {
                e.printStackTrace();

            }
    }

    /**
     * Only 2 (play) and 1 (pause) act; any other value, including 0, does nothing.
     */
    public void player_setPlayPause(int PP) {

        if (PP == 2) {//to play
            setPlay();
        }
        if (PP == 1) {//to pause
            setPause();
        }
    }

    /**
     * Reapplies the ST_REPEAT setting to the live player. Value 1 loops the single track. Values 0
     * and 2 turn looping off, and under 2 the completion listener set in play() advances to the
     * next track instead. Any other value leaves looping unchanged.
     */
    public void player_changeRepeatMode() {
        if (App.instance().mPlayer != null) {
            int x = App.instance().settings.getInt(App.ST_REPEAT, 0);

            try {
                if (x == 1) {
                    App.instance().mPlayer.setLooping(true);
                }
                if (x == 0) {
                    App.instance().mPlayer.setLooping(false);
                }

                if (x == 2) {
                    //player will call player_next while playing complete
                    App.instance().mPlayer.setLooping(false);
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes tagPlay to ST_CTAG before playing, because playFromScratch and play() both reread the
     * track from settings rather than taking it as an argument.
     */
    public void playThis(int tagPlay, boolean noCue) {
        // While App.istrial is set, tracks above 8 are refused with a toast.
        if (App.istrial && tagPlay > 8) {
            App.toastLong(getString(R.string.trialnotify));
            return;
        }

        App.instance().editor.putInt(App.ST_CTAG, tagPlay);
        App.instance().editor.apply();
        tag = tagPlay;
        playFromScratch();
    }

    /**
     * Does nothing without a player. In favourites mode it picks a favourite after the current
     * one. Otherwise it adds one and wraps from songCount back to 1; for example, with songCount
     * 13 and tag 13 the next track is 1.
     */
    public void player_next() {
        if (App.instance().mPlayer != null) {
            tag = App.instance().settings.getInt(App.ST_CTAG, 1);
            if (App.istrial)
                if (tag >= 8) {
                    App.toastLong(getString(R.string.trialnotify));
                    return;
                }
            if (App.instance().settings.getBoolean(App.ST_FROM_FAV, false)) {

                // Each favourite track number appears in the string wrapped in # marks. cp is
                // where the current track appears, or -1 if it is not a favourite.
                String s = App.instance().settings.getString(App.ST_FAV, "fav:");
                int cp = s.indexOf("#" + tag + "#");
                boolean b = false;
                // Chooses the lowest track number whose entry appears later in the string than the
                // current one, so track number decides, not list order. With "fav:#5#2#9#" and
                // current track 5, both 2 and 9 come after it, and 2 wins.
                for (int xx = 1; xx <= songList_Activity.songCount; xx++) {
                    int xp = s.indexOf("#" + xx + "#");
                    if (xp >= 0 && xp > cp) {
                        tag = xx;
                        App.instance().editor.putInt(App.ST_CTAG, tag);
                        App.instance().editor.apply();
                        playFromScratch();
                        b = true;
                        break;
                    }
                }
                // If nothing comes after the current entry, wrap to the lowest-numbered entry that
                // appears before it.
                if (!b) {
                    for (int xx = 1; xx <= songList_Activity.songCount; xx++) {
                        int xp = s.indexOf("#" + xx + "#");
                        if (xp >= 0 && xp < cp) {
                            tag = xx;
                            App.instance().editor.putInt(App.ST_CTAG, tag);
                            App.instance().editor.apply();
                            playFromScratch();
                            b = true;
                            break;
                        }
                    }
                }

                // When no other favourite matched, the current track restarts. If cp is -1, the
                // first loop already matches any favourite.
                if (!b)
                    playFromScratch();
            } else {
                if (tag + 1 <= songList_Activity.songCount) {
                    tag = tag + 1;
                    App.instance().editor.putInt(App.ST_CTAG, tag);
                    App.instance().editor.apply();
                    playFromScratch();
                } else {
                    tag = 1;
                    App.instance().editor.putInt(App.ST_CTAG, tag);
                    App.instance().editor.apply();
                    playFromScratch();
                }
            }
            // Lets a visible UI refresh after the track change.
            if (App.instance().isAppInForeground())
                App.instance().sendNextBroadCast();
        }
    }

    /**
     * Mirrors player_next but scans from songCount down. Outside favourites mode it stops at track
     * 1 instead of wrapping, and then returns without sending the broadcast.
     */
    public void player_prev() {
        if (App.instance().mPlayer != null) {
            tag = App.instance().settings.getInt(App.ST_CTAG, 1);
            if (App.instance().settings.getBoolean(App.ST_FROM_FAV, false)) {
                String s = App.instance().settings.getString(App.ST_FAV, "fav:");
                int cp = s.indexOf("#" + tag + "#");
                boolean b = false;

                // Chooses the highest track number whose entry appears earlier in the string than
                // the current one.
                for (int xx = songList_Activity.songCount; xx >= 1; xx--) {
                    int xp = s.indexOf("#" + xx + "#");
                    if (xp >= 0 && xp < cp) {
                        tag = xx;
                        App.instance().editor.putInt(App.ST_CTAG, tag);
                        App.instance().editor.apply();
                        playFromScratch();
                        b = true;
                        break;
                    }
                }
                // If nothing comes earlier, wrap to the highest-numbered entry that appears after
                // it.
                if (!b) {
                    for (int xx = songList_Activity.songCount; xx >= 1; xx--) {
                        int xp = s.indexOf("#" + xx + "#");
                        if (xp >= 0 && xp > cp) {
                            tag = xx;
                            App.instance().editor.putInt(App.ST_CTAG, tag);
                            App.instance().editor.apply();
                            playFromScratch();
                            b = true;
                            break;
                        }
                    }
                }

                if (!b)
                    playFromScratch();
            } else {
                if (tag - 1 >= 1) {
                    tag = tag - 1;
                    App.instance().editor.putInt(App.ST_CTAG, tag);
                    App.instance().editor.apply();
                    playFromScratch();
                } else {
                    return;
                }
            }
            if (App.instance().isAppInForeground())
                App.instance().sendPrevBroadCast();
        }
    }

    /**
     * Shared start path: rereads the track, resets both state fields, brings the service to the
     * foreground with a fresh notification, then replaces the player. The foreground call comes
     * before any player work.
     */
    private void playFromScratch() {
        tag = App.instance().settings.getInt(App.ST_CTAG, 1);
        if (App.istrial && tag > 8) {
            App.toastLong(getString(R.string.trialnotify));
            return;
        }
        sStateService = 0;
        playPauseStatus = 0;
        // From API 29 the foreground service type is declared as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(8466503, prepareNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(8466503, prepareNotification());
        }
        // Destroying first releases the old player and its wake lock before initPlayer takes new
        // ones.
        destroyPlayer();
        initPlayer();
        play();
    }

    /**
     * Switches the notification to the play button before touching the player, so the notification
     * and the broadcast change even when no player exists.
     */
    private void setPause() {
        sStateService = 10;
        mNotificationManager.notify(8466503, prepareNotification());
        if (App.instance().mPlayer != null) {

            playPauseStatus = 1;

            try {
                App.instance().mPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (App.instance().isAppInForeground())
            App.instance().sendPlayPauseBroadCast();
    }

    /**
     * Unlike setPause, the status field and broadcast change only when a player exists, though the
     * notification always switches to the pause button.
     */
    private void setPlay() {
        sStateService = 20;
        mNotificationManager.notify(8466503, prepareNotification());
        if (App.instance().mPlayer != null) {
            playPauseStatus = 2;
            try {
                App.instance().mPlayer.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            if (App.instance().isAppInForeground())
                App.instance().sendPlayPauseBroadCast();
        }
    }

    /**
     * Clears the MP_PAUSED flag, releases the player and drops the foreground notification before
     * asking the service to stop. The completion handler in play() also ends up here.
     */
    public void setStop() {// for stop button
        playPauseStatus = 0;
        App.instance().editor.putBoolean(App.MP_PAUSED, false);
        App.instance().editor.apply();
        isServiceRunning = false;
        destroyPlayer();
        stopForeground(true);
        stopSelf();
        if (App.instance().isAppInForeground())
            App.instance().sendCloseBroadCast();
    }

    /**
     * Builds a media session that claims media buttons and transport controls; its callbacks only
     * show a toast.
     */
    private void initMediaSessions() {
        mSession = new MediaSession(getApplicationContext(), "SoundService");
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                App.toastShort("play");
            }

            @Override
            public void onPause() {
                super.onPause();
                App.toastShort("pause");

            }
        });
    }

    /**
     * Caches the notification manager, which every notify call and prepareNotification depend on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        isServiceRunning = true;
        sStateService = 0;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reloads tag from settings before dispatching, so the notification rebuilt by pause or play
     * shows the stored track. A null intent, an intent with no action, or an unknown action stops
     * the service. START_NOT_STICKY keeps the system from restarting it after it is killed.
     */
    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        if (paramIntent != null && paramIntent.getAction() != null) {
            tag = App.instance().settings.getInt(App.ST_CTAG, 1);
            switch (paramIntent.getAction()) {
                case "music.action.start":
                    playFromScratch();
                    break;
                case "music.action.pause":
                    setPause();
                    break;
                case "music.action.play":
                    setPlay();
                    break;
                case "music.action.stop":
                    setStop();
                    break;
                case "music.action.next":
                    player_next();
                    break;
                case "music.action.prev":
                    player_prev();
                    break;
                default:
                    stopForeground(true);
                    stopSelf();
                    break;
            }
            return Service.START_NOT_STICKY;
        } else {
            stopForeground(true);
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Releases the player and stops the 10-second notification refresh; passing null removes every
     * pending post on that handler.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        isServiceRunning = false;
        destroyPlayer();
        sStateService = 0;
        try {
            mTimerUpdateHandler.removeCallbacksAndMessages(null);
        } catch (Exception xx) {
            xx.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Calls reset then release. The finally block nulls the shared reference even if either call
     * throws, so later null checks treat the player as gone. The equalizer and the wake lock are
     * released on every call, even with no player.
     */
    private void destroyPlayer() {
        if (App.instance().mPlayer != null) {
            try {
                App.instance().mPlayer.reset();
                App.instance().mPlayer.release();

                Log.d(TAG, "Player destroyed");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                App.instance().mPlayer = null;
            }
        }
        if (equalizer != null) equalizer.release();
        equalizer = null;
        unlockCPU();
    }

    /**
     * Drops the player and schedules a shutdown 20 seconds later, unless a new play() clears
     * mHandler first. Returning false makes MediaPlayer go on to call its completion listener.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d(TAG, "Player onError() what:" + what);
        destroyPlayer();
        mHandler.postDelayed(mDelayedShutdown, 20 * 1000);
        mNotificationManager.notify(8466503, prepareNotification());
        sStateService = 10;
        return false;
    }

    /**
     * Creates a player wired to this service's listeners and takes a wake lock along with it.
     * lockCPU replaces mWakeLock, so each call is expected to follow a destroyPlayer.
     */
    private void initPlayer() {
        App.instance().mPlayer = new MediaPlayer();

        App.instance().mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        App.instance().mPlayer.setOnErrorListener(this);
        App.instance().mPlayer.setOnPreparedListener(this);
        App.instance().mPlayer.setOnBufferingUpdateListener(this);

        App.instance().mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer player, int what, int extra) {
                Log.d(TAG, "Player onInfo(), what:" + what + ", extra:" + extra);
                return false;
            }
        });
        lockCPU();
    }

    /**
     * The track last started by play(). It is kept apart from tag, which the notification and
     * navigation code reassign.
     */
    int playingTag = 1;

    public int getPlayingTag() {
        return playingTag;
    }

    /**
     * Clears any pending delayed shutdown, then, under mLock, replaces the player with one built
     * for the current track, applies repeat mode, starts playback and attaches the completion
     * handler. Any failure is caught and the player destroyed; MediaPlayer.create returns null
     * when the resource can't be opened, so the next call throws.
     */
    private void play() {
        try {
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception x) {
            x.printStackTrace();
        }
        synchronized (mLock) {
            try {
                if (App.instance().mPlayer == null) {
                    initPlayer();
                }
                App.instance().mPlayer.reset();
                App.instance().mPlayer.release();
                playingTag=tag = App.instance().settings.getInt(App.ST_CTAG, 1);
                // The resource name comes from the track number; track 3, for example, loads raw
                // resource song3.
                App.instance().mPlayer = MediaPlayer.create(App.applicationContext, App.instance().getRawResourceIdByName("song" + tag));
                songDuration = App.instance().mPlayer.getDuration();
                // Also published as App.instance().mediaPlayer for other code.
                App.instance().mediaPlayer = App.instance().mPlayer;
                App.instance().mPlayer.setOnErrorListener(this);
                App.instance().mPlayer.setOnBufferingUpdateListener(this);
                // create() hands the player back already prepared, so its listener would not run.
                onPrepared(App.instance().mPlayer);
                if (App.instance().settings.getInt(App.ST_REPEAT, 0) == 1) {
                    App.instance().mPlayer.setLooping(true);
                } else {
                    App.instance().mPlayer.setLooping(false);
                }
                App.instance().mPlayer.setVolume(1f, 1f);
                App.instance().mPlayer.start();
                // On completion, repeat mode 2 moves to the next track and any other mode stops
                // the service. A looping player (mode 1) does not complete.
                App.instance().mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (App.instance().settings.getInt(App.ST_REPEAT, 0) == 2) {
                            player_next();
                        } else {
                            setStop();
                            if (App.instance().isAppInForeground())
                                App.instance().sendCloseBroadCast();
                        }
                    }
                });
                playPauseStatus = 2;//playing
                if (App.instance().isAppInForeground())
                    App.instance().sendPlayPauseBroadCast();
                // The preset is stored as a string, and the default "99" skips the equalizer.
                // Otherwise it is parsed to a short and applied to a new Equalizer on this
                // player's audio session at priority 0.
                String s = App.instance().settings.getString(App.ST_PRESET, "99");
                if (!s.equalsIgnoreCase("99")) {
                    short x = Short.parseShort(s);
                    equalizer = new Equalizer(0, App.instance().mPlayer.getAudioSessionId());
                    equalizer.setEnabled(true);
                    equalizer.usePreset(x);
                }
            } catch (Exception e) {
                destroyPlayer();
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewinds by ST_FWBW_TIME seconds (default 5), clamped at 0. With 5 seconds, a position of
     * 3200 ms goes to 0 and 12000 ms goes to 7000. Returns the new position, or -1.
     */
    public int bw() {
        if (App.instance().mPlayer == null) return -1;
        int t = App.instance().settings.getInt(App.ST_FWBW_TIME, 5);
        try {
            int position = App.instance().mPlayer.getCurrentPosition();
            int position_temp = position - t * 1000;
            if (position_temp > 0) {
                App.instance().mPlayer.seekTo(position_temp);
                return position_temp;
            } else {
                App.instance().mPlayer.seekTo(0);
                return 0;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Forward counterpart clamped to the duration: at 58000 ms in a 60000 ms track with 5 seconds,
     * it seeks to 60000 and returns that.
     */
    public int fw() {
        if (App.instance().mPlayer == null) return -1;
        int t = App.instance().settings.getInt(App.ST_FWBW_TIME, 5);
        try {
            int position = App.instance().mPlayer.getCurrentPosition();
            int duration = App.instance().mPlayer.getDuration();
            int position_temp = position + t * 1000;
            if (position_temp <= duration) {
                App.instance().mPlayer.seekTo(position_temp);
                return position_temp;
            } else {
                App.instance().mPlayer.seekTo(duration);
                return duration;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Has an effect only on a track that was started with a stored preset, since play() creates
     * the equalizer only then.
     */
    public void usePreset(short x) {
        if (App.instance().mPlayer != null && equalizer != null) {
            equalizer.setEnabled(true);
            equalizer.usePreset(x);
        }
    }


    /**
     * Drives the repeating notification refresh that onPrepared starts and onDestroy cancels.
     */
    private Handler mTimerUpdateHandler = new Handler();
    // refreshes the notification every 10 seconds
    private Runnable mTimerUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            mNotificationManager.notify(8466503, prepareNotification());
            mTimerUpdateHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Rebuilds the whole custom notification for the current tag on every call. On API 26+ the
     * channel is created once, with sound and vibration off so frequent updates stay silent. Each
     * button gets a PendingIntent that comes back through onStartCommand.
     */
    private Notification prepareNotification() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(FOREGROUND_CHANNEL_ID) == null) {

            String channelName = getString(R.string.channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(FOREGROUND_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setAction("music.action.main");
        openAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        openAppIntent.setAction(Intent.ACTION_MAIN);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // All the service intents share request code 0, but their actions differ, so each keeps
        // its own PendingIntent.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, SoundService.class);
        pauseIntent.setAction("music.action.pause");
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent playIntent = new Intent(this, SoundService.class);
        playIntent.setAction("music.action.play");
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, SoundService.class);
        stopIntent.setAction("music.action.stop");
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent nextIntent = new Intent(this, SoundService.class);
        nextIntent.setAction("music.action.next");
        PendingIntent pendingNextIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent prevIntent = new Intent(this, SoundService.class);
        prevIntent.setAction("music.action.prev");
        PendingIntent pendingPrevIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        RemoteViews notificationViews = new RemoteViews(getPackageName(), R.layout.notification_collapsed);

        // When ST_FA_NAME is true the songN_en string is used; otherwise songN.
        boolean fa = App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name);
        String songname;
        if (fa) {
            songname = App.instance().getStringResourceByName("song" + tag + "_en");
        } else {
            songname = App.instance().getStringResourceByName("song" + tag);
        }
        // Each title string must contain a %. The part after it goes to tv_title1 and the part
        // before it to tv_title2; a string with no % makes ar[1] throw.
        String[] ar = songname.split("%");

        notificationViews.setTextViewText(R.id.tv_title1, ar[1]);
        notificationViews.setTextViewText(R.id.tv_title2, ar[0]);
        notificationViews.setImageViewResource(R.id.iv_playing_song, App.instance().getResourceIdByNameFromDrawable("song" + tag));
        notificationViews.setOnClickPendingIntent(R.id.iv_close, pendingStopIntent);
        notificationViews.setOnClickPendingIntent(R.id.iv_next, pendingNextIntent);
        notificationViews.setOnClickPendingIntent(R.id.iv_prev, pendingPrevIntent);
        // States 0 and 20 both show pause, because a freshly started track is playing; 10 shows
        // play. Any other value leaves the button without an image or action.
        switch (sStateService) {
            case 0:
                notificationViews.setOnClickPendingIntent(R.id.iv_play_pause, pendingPauseIntent);
                notificationViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_pause);
                break;
            case 10:
                notificationViews.setOnClickPendingIntent(R.id.iv_play_pause, pendingPlayIntent);
                notificationViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_play);
                break;
            case 20:
                notificationViews.setOnClickPendingIntent(R.id.iv_play_pause, pendingPauseIntent);
                notificationViews.setImageViewResource(R.id.iv_play_pause, R.drawable.ic_pause);
                break;
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        // Ongoing so the user can't swipe it away while the service is in the foreground; tapping
        // the body opens MainActivity.
        builder.setContent(notificationViews)
                .setSmallIcon(R.drawable.ic_music)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setAutoCancel(true)//Applies flag FLAG_AUTO_CANCEL to the notification.
                .setContentIntent(pendingIntent1);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        return builder.build();
    }

    /**
     * Marks the track as playing, refreshes the notification, sets the player's wake mode, then
     * starts the 10-second refresh loop at once.
     */
    @Override
    public void onPrepared(MediaPlayer arg0) {
        sStateService = 20;
        mNotificationManager.notify(8466503, prepareNotification());
        try {
            App.instance().mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mTimerUpdateHandler.removeCallbacks(mTimerUpdateRunnable);
        mTimerUpdateHandler.postDelayed(mTimerUpdateRunnable, 0);//start immediately
    }

    /**
     * Posted only by onError: releases the wake lock and stops the service.
     */
    private Runnable mDelayedShutdown = new Runnable() {
        @Override
        public void run() {
            unlockCPU();
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "Player onBufferingUpdate():" + percent);
    }

    /**
     * Takes a new partial wake lock named after the class, or returns without one if the power
     * service is unavailable.
     */
    private void lockCPU() {
        PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pM == null) return;
        mWakeLock = pM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getSimpleName());
        mWakeLock.acquire();
        Log.d(TAG, "Player lockCPU()");
    }

    /**
     * Does nothing when no lock is held, which lets destroyPlayer call it on every path.
     */
    private void unlockCPU() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            Log.d(TAG, "Player unlockCPU()");
        }
    }
}

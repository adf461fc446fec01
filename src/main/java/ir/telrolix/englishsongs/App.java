/*
 * Process-wide state for the app: a static singleton, the main-thread Handler and application
 * Context, two asset typefaces, and the "UserInfo" preferences, all set up once in onCreate. Other
 * classes reach it through instance() and the static fields. It drives SoundService in two ways:
 * by broadcasts whose action is a string resource prefix plus a short suffix, and by start, play
 * or pause intents chosen from the service's current state. It also offers helpers for looking up
 * resources by name, checking foreground state, and showing toasts.
 */
package ir.telrolix.englishsongs;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class App extends Application {

    public MediaPlayer mediaPlayer;
    /**
     * The static flags and ST_ keys below are shared across the app; the ST_ strings are
     * preference keys, and ST_REPEAT's stored key differs from its field name, so the string value
     * must be kept as it is to read existing data.
     */
    public static boolean saleAgentVersion;
    public static String ST_PRESET = "ST_PRESET";
    public static String ST_FA_NAME = "ST_FA_NAME";
    public static String ST_SCROLL = "ST_SCROLL";
    public static String ST_FAV = "ST_FAV";
    public static String ST_FROM_FAV = "ST_FROM_FAV";
    public static String ST_REPEAT = "ST_REPEATT";
    public static String ST_CARMODE = "ST_CARMODE";
    public static String ST_LYRICS_TEXT_SIZE = "ST_LYRICS_TEXT_SIZE";
    public static String ST_FIRST_RUN = "ST_FIRST_RUN";
    public static String ST_CTAG = "CTAG";
    public static String ST_LIST_COLUMNS = "ST_LIST_COLUMNS";
    public static String ST_FWBW = "ST_FWBW";
    public static String ST_FWBW_TIME = "ST_FWBW_TIME";
    public static String ST_GRAY_LAYOUT = "ST_GRAY_LAYOUT";
    public static final String ST_REGISTRATIONCODE = "ST_REGISTRATIONCODE";
    public static final String ST_BADUSER = "ST_BADUSER";
    public static final String ST_ISTRIAL = "ST_ISTRIAL";
    public static final String ST_CHECKUPDATE = "ST_CHECKUPDATE";
    public static boolean default_fa_name = true;
    public static boolean default_spa = true;
    public static boolean checkupdate = true;
    public static boolean istrial = true;
    public static String MP_PAUSED = "MP_PAUSED";

    public static String ACTION_PLAY_PAUSE = "playpause";
    public static String ACTION_PREV = "prev";
    public static String ACTION_NEXT = "next";
    public static String ACTION_CLOSE = "close";
    public MediaPlayer mPlayer;
    public static boolean pausedMusic;
    String pn;

    public SharedPreferences.Editor editor;
    public SharedPreferences settings;

    public Typeface typefaceKoodak;
    public Typeface typefaceNasim;

    public ArrayList<String> presets = new ArrayList<>();

    private static App instance;
    /**
     * Throws until onCreate has assigned instance, so callers must not use it from code that runs
     * before the Application is created.
     */
    public static final App instance() {
        if (null == instance)
            throw new RuntimeException("Top10 is not instantiated yet code=5584fdd236");
        return instance;
    }

    /**
     * These are volatile because they are written once in onCreate on the main thread and may be
     * read later from other threads.
     */
    public static volatile Handler applicationHandler = null;
    public static volatile Context applicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is assigned first so that anything reached later in onCreate can already call
        // instance().
        instance = this;
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(getApplicationContext().getMainLooper());

        typefaceKoodak = Typeface.createFromAsset(getAssets(), "fonts/koodak.TTF");
        typefaceNasim = Typeface.createFromAsset(getAssets(), "fonts/nasim.ttf");

        // editor is created once and shared, so callers must still call apply or commit on it to
        // save changes.
        settings = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
        editor = settings.edit();
        // An activation stored by an earlier run ends trial mode; with nothing stored it stays on.
        istrial = settings.getBoolean(ST_ISTRIAL, true);

        createNotificationChannel();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void sendPlayPauseBroadCast() {
        Intent intent = new Intent();
        // The action is the pre_action string resource followed by the suffix, so a receiver has
        // to register the same concatenated string to get it.
        intent.setAction(getString(R.string.pre_action) + ACTION_PLAY_PAUSE);
        sendBroadcast(intent);
    }

    public void sendNextBroadCast() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.pre_action) + ACTION_NEXT);
        sendBroadcast(intent);
    }

    public void sendPrevBroadCast() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.pre_action) + ACTION_PREV);
        sendBroadcast(intent);
    }

    public void sendCloseBroadCast() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.pre_action) + ACTION_CLOSE);
        sendBroadcast(intent);
    }

    /**
     * The className argument is ignored; the result comes only from SoundService's static flag.
     */
    public boolean isServiceRunningInForeGround(String className) {

        return SoundService.isServiceRunning;
    }

    public void startSoundService() {

        // State 0 starts the service with a plain startService call, 20 sends a pause intent, 10
        // sends a play intent, and any other value does nothing.
        switch (SoundService.getState()) {
            case 0:

                Intent intent = new Intent(applicationContext, SoundService.class);
                intent.setAction("music.action.start");
                startService(intent);
                break;
            case 20:

                Intent soundServicePause = new Intent(applicationContext, SoundService.class);
                soundServicePause.setAction("music.action.pause");
                // Sending through a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT
                // reuses one slot per action; if send fails because it was cancelled, the stack
                // trace is printed and the command is dropped.
                PendingIntent pendingIntentPause = PendingIntent.getService(applicationContext, 0, soundServicePause, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntentPause.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                break;
            case 10:

                Intent soundServicePlay = new Intent(applicationContext, SoundService.class);
                soundServicePlay.setAction("music.action.play");
                PendingIntent pendingIntentPlay = PendingIntent.getService(applicationContext, 0, soundServicePlay, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntentPlay.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * Only the first character is tested against ASCII letters: "Hello" gives true, "1 Hello" and
     * "éclair" give false, and both null and "" give false.
     */
    public boolean isStringInEnglish(String text) {

        boolean result = false;

        if (text != null && !text.equals("")) {
            char firstChar = text.charAt(0);
            if ((firstChar >= 'A' && firstChar <= 'Z') ||
                    (firstChar >= 'a' && firstChar <= 'z')) {
                result = true;
            }
        }

        return result;
    }

    public boolean isAppInForeground() {
        // The task runs doInBackground on a worker, but get() blocks the calling thread until the
        // result arrives; if the task is interrupted or fails, the method returns false.
        AsyncTask<Context, Void, Boolean> mainActivityForegroundCheck = new ForegroundCheckTask();
        boolean result = false;
        try {
            result = mainActivityForegroundCheck.execute(applicationContext).get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * The app counts as foreground only when a running process whose name equals the package
         * name reports IMPORTANCE_FOREGROUND; a null process list is treated as not foreground.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }


    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The same channel_id string is used for both the channel's id and its visible name.
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), getString(R.string.channel_id), importance);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public int getRawResourceIdByName(String resourceName) {
        String packageName = getPackageName();
        Resources resources = getResources();
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // check for 0 before using the id.
        int resId = resources.getIdentifier(resourceName, "raw", packageName);
        return resId;
    }

    public int getResourceIdByNameFromDrawable(String resourceName) {
        String packageName = getPackageName();
        Resources resources = getResources();
        int resId = resources.getIdentifier(resourceName, "drawable", packageName);
        return resId;
    }

    public String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        // If the name is unknown, resId is 0 and getString throws Resources.NotFoundException.
        return getString(resId);
    }

    public static void toastShort(String message) {
        // Uses the static instance as the Context, so this only works after onCreate has run.
        Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(String message) {
        Toast.makeText(instance, message, Toast.LENGTH_LONG).show();
    }
}

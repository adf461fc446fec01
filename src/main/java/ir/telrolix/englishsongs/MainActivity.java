/*
 * Runs the app's main menu screen: a grid of six song tiles, four menu buttons, a mini player bar,
 * and overlays for exit confirmation and a one-time hint. Tiles are built in code by createLayout,
 * and the song each slot shows comes from the "itemtoload<slot>" settings. The mini player binds
 * to SoundService through mConnection, mirrors its state in updatePlayerInterface and moves the
 * seek bar with a once-per-second Handler loop. Broadcasts for play/pause, next, previous and
 * close are routed into the same button methods. init must run after setContentView and before
 * onResume, because onResume and the player methods use the views it looks up.
 */
package ir.telrolix.englishsongs;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Read from settings in onCreate; onDestroy stores false, so it is true only until the first
     * time a main activity is destroyed.
     */
    public static boolean  first_run;
    ImageView iv_play_pause , iv_setting;
    LinearLayout ln_exit, ln_changesong, ln11,ln22,ln33,ln44, lnplayer;
    LinearLayout ln_main;
    /**
     * onResume checks this flag and clears it; when it is true the tile grid is rebuilt so slot
     * reassignments show up.
     */
    public static boolean songchanged = false;
    TextView tv_title1, tv_title2;
    SeekBar seekbar;
    /**
     * onCreate moves the previous instance into mainActivity_OldInstance and finishes it, so only
     * the newest main activity stays alive.
     */
    public static MainActivity mainActivity_OldInstance , mainActivity_instance;
    /**
     * Filled by init from the display metrics; createLayout sizes tiles from widthPixels.
     */
    public static int widthPixels = 0, heightPixels = 0;
    /**
     * Stored launch counter, raised by one on each onCreate; a stored 4 becomes 5 and is saved
     * again.
     */
    public static int runcount;
    /**
     * Set by the LibraryConfig callback; a stored registration code found in this list switches
     * the app to trial mode.
     */
    public static List<String> forbiddenRCodes;
    public boolean notificationClosedOnce = false;
    boolean InterAdDisplayed = false;

    /**
     * Static, so the update check runs at most once per process, even when the activity is
     * recreated.
     */
    private static boolean versionChecked = false;

    /**
     * Non-null means the seek bar loop is scheduled. It is set to null whenever the loop is
     * cancelled, so updatePlayerInterface can start a fresh loop later.
     */
    private Handler durationHandler;
    /**
     * elapsedTime and duration come straight from the service and are used as seek bar progress
     * and max. A user drag passes the progress value unchanged to seekTo.
     */
    private int elapsedTime, jumpTime = 5000, duration;
    //
    SoundService  mService = null;
    boolean mBound = false;
    /**
     * On connect it stores the service, sets mBound and refreshes the bar. On disconnect only
     * mBound is cleared, which also makes the seek bar loop stop re-posting itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SoundService.LocalBinder binder = (SoundService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            updatePlayerInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    /**
     * 1 means portrait and 2 means landscape; it is passed to init and createLayout and chooses
     * the sizing rules.
     */
    int mode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The same layout serves both orientations; init and createLayout size the views from the
        // current display.
        setContentView(R.layout.activity_main2);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        // Defaults to true when the key has never been stored.
        first_run = App.instance().settings.getBoolean(App.ST_FIRST_RUN, true);
        runcount = App.instance().settings.getInt("runcount",0)+1;
        App.instance().editor.putInt("runcount",runcount);
        App.instance().editor.apply();
        // Finishing the older instance after the swap keeps the static reference pointing at this
        // activity.
        if(mainActivity_instance!=null)
            mainActivity_OldInstance = mainActivity_instance;
        mainActivity_instance = this;
        if(mainActivity_OldInstance!=null)
            mainActivity_OldInstance.finish();

        // Orientation picks mode before init, so the settings icon and menu sizes use the right
        // dimension from the first frame.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            mode = 2;
            init(mode);

        } else {
            // Portrait
            mode = 1;
            init(mode);
        }
        // When the remote config arrives, it checks the forbidden codes and may trigger the update
        // check. checkForUpdate posts its dialog through runOnUiThread.
        LibraryConfig.load(new LibraryConfig.Listener() {
            @Override public void onLoaded(double version, List<String> forbidden) {
                forbiddenRCodes = forbidden;
                // "A1" is the fallback when no registration code has been stored.
                String RegistrationCode = App.instance().settings.getString("ST_REGISTRATIONCODE", "A1");
                // A match stores both the trial and bad-user flags and sets App.istrial. clicked()
                // then refuses tiles tagged above 8.
                if(forbiddenRCodes!=null && forbiddenRCodes.contains(RegistrationCode)) {
                    App.instance().editor.putBoolean("ST_ISTRIAL", true);
                    App.instance().editor.putBoolean("ST_BADUSER", true);
                    App.instance().editor.apply();
                    App.istrial = true;
                }
                // The stored preference wins; when it is absent, the current App.checkupdate value
                // is kept.
                App.checkupdate = App.instance().settings.getBoolean(App.ST_CHECKUPDATE,App.checkupdate);

                if (App.checkupdate)
                    checkForUpdate(version);
            }
            // On failure forbiddenRCodes keeps its earlier value and no update check is made.
            @Override public void onFailed(Exception e) {
                // ignored
            }
        });

        // Opens the seller site from a string resource in a viewer chosen by the system.
        TextView textView = findViewById(R.id.tvdev);
        textView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.seller_site)));
                    startActivity(i);
                } catch (RuntimeException e) {
                    Toast.makeText(MainActivity.this, "مرورگری پیدا نشد", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * setContentView replaces every view, so init must run again to look up lnplayer, seekbar, the
     * overlays and the grid container. Otherwise those fields would point at detached views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            setContentView(R.layout.activity_main2);
            mode = 2;
            init(mode);

        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            // Portrait
            setContentView(R.layout.activity_main2);
            mode = 1;
            init(mode);
        }
        // onResume does not run for a handled change, so the bar and the menu colours come back
        // here.
        if (isBindedToService())
            updatePlayerInterface();
        boolean gray = App.instance().settings.getBoolean(App.ST_GRAY_LAYOUT, false);
        ln11.setBackground(getDrawable(gray ? R.drawable.back1gradientg : R.drawable.back1gradient));
        ln22.setBackground(getDrawable(gray ? R.drawable.back2gradientg : R.drawable.back2gradient));
        ln33.setBackground(getDrawable(gray ? R.drawable.back3gradientg : R.drawable.back3gradient));
        ln44.setBackground(getDrawable(gray ? R.drawable.back4gradientg : R.drawable.back4gradient));
    }
    /**
     * Compares the remote version number with this package's versionName and offers the update
     * dialog when the remote one is higher.
     */
    private void checkForUpdate(double remoteVersionCode) {
        if (versionChecked) return;
        versionChecked = true;

        try {
            // String.valueOf on a double always yields a dotted form, for example 2.1 gives "2.1"
            // and 3.0 gives "3.0", which isNewer then splits on dots.
            String remote = String.valueOf(remoteVersionCode);
            String current = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;

            // versionName can be null when the manifest does not set it; the check then ends
            // quietly.
            if (remote == null || current == null) return;

            boolean updateAvailable = isNewer(remote, current);

            if (updateAvailable) {
                // The dialog needs a live window. The finishing and destroyed checks prevent
                // showing it on an activity that is closing.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        showUpdateDialog();
                    }
                });
            }
        } catch (Exception e) {
            // Catches, for example, a missing package entry or a NumberFormatException from
            // isNewer, logging a warning and keeping the screen unchanged.
            Log.w("UpdateCheck", "check failed", e);
        }
    }


    /**
     * Compares dot-separated numeric parts from left to right and treats missing or empty parts as
     * 0. Remote "2.1" against current "2.0.5": part 0 is 2 = 2, part 1 is 1 > 0, so it returns
     * true. "3.0" against "3" returns false because every part is equal.
     */
    private static boolean isNewer(String remote, String current) {
        // remote:  "2.1" → [2,1]
        // current: "1.0" → [1,0]
        String[] r = remote.split("\\.");
        // The current version is cut at its first character that is not a digit or dot, so
        // "1.4-beta" compares as "1.4". A leading letter leaves an empty string, which compares as
        // 0.
        String[] c = current.split("[^0-9.]")[0].split("\\.");
        int n = Math.max(r.length, c.length);
        for (int i = 0; i < n; i++) {
            // An empty piece, as in "1..2", counts as 0 instead of failing in parseInt.
            int rv = (i < r.length && !r[i].isEmpty()) ? Integer.parseInt(r[i]) : 0;
            int cv = (i < c.length && !c[i].isEmpty()) ? Integer.parseInt(c[i]) : 0;
            // The first differing part decides, so 1.10 beats 1.9 because 10 > 9.
            if (rv != cv) return rv > cv;
        }
        return false; // مساوی
    }

    /**
     * The negative button opens the seller_update resource, and the neutral button only dismisses.
     * The positive button, which opens the site, is added only when App.saleAgentVersion is false.
     * Both link buttons show a short toast when no activity can handle the link.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("نسخه جدید")
                .setMessage("ورژن جدید برنامه در دسترس است. لطفا بروزرسانی کنید.")
                .setNegativeButton("دانلود آخرین نسخه", (d, w) -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.seller_update)));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "مرورگری پیدا نشد", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("بعداً", null);

        // فقط خارج از ورژن فروشنده دکمه سایت نمایش داده شود
        if (!App.saleAgentVersion) {
            builder.setPositiveButton("رفتن به سایت", (d, w) -> {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://songs.example/music"));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "مرورگری پیدا نشد", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // builder.show() both creates and displays the dialog; it relies on checkForUpdate having
        // confirmed the activity is alive.
        builder.show();
    }

    /**
     * "logcat -d" prints the current log buffer and exits, so readLine reaches end of stream and
     * the loop ends. The whole text is stored under "logcat" and then read back and shown as a
     * long toast.
     */
    protected void writeLogCat(){
        try {
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log=new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            bufferedReader.close();
            process.destroy();
            App.instance().editor.putString("logcat",log.toString());
            App.instance().editor.apply();
            App.toastLong(App.instance().settings.getString("logcat", "def"));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Action names are the pre_action string plus an App constant. Play/pause, next and previous
     * are called with a null view, so they only refresh the bar. Close really stops playback and
     * hides the bar.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE))
                play_pause(null);
            if(intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_NEXT))
                next(null);
            if(intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PREV))
                previous(null);
            if(intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_CLOSE))
                closeClicked(null);
        }
    };
    /**
     * Registration here is paired with unregisterReceiver in onPause, so broadcasts reach this
     * screen only while it is in the foreground. On API 33 and above, RECEIVER_NOT_EXPORTED limits
     * delivery to the app's own broadcasts.
     */
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_NEXT);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_PREV);
        filter.addAction(getString(R.string.pre_action) + App.ACTION_CLOSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        super.onResume();
        // Stores 1 under "lastActivity_OnResume" each time this screen comes to the front.
        App.instance().editor.putInt("lastActivity_OnResume", 1);
        App.instance().editor.apply();

        // Returning here closes a song list activity left open through its static reference, plus
        // any older main instance.
        if(songList_Activity.sna!=null)
            songList_Activity.sna.finish();
        if(mainActivity_OldInstance!=null)
            mainActivity_OldInstance.finish();

        // Bind to SoundService
        boolean aliveService =App.instance().isServiceRunningInForeGround(getPackageName()+".SoundService");
        if(! aliveService)
            lnplayer.setVisibility(View.GONE);
        else {
            if(isBindedToService())
                updatePlayerInterface();
            else
                bindToService();
        }
        // ST_GRAY_LAYOUT picks the gray variants of the four menu button gradients; it is checked
        // on every resume so a settings change shows right away.
        if(App.instance().settings.getBoolean(App.ST_GRAY_LAYOUT, false)){
            ln11.setBackground(getDrawable(R.drawable.back1gradientg));
            ln22.setBackground(getDrawable(R.drawable.back2gradientg));
            ln33.setBackground(getDrawable(R.drawable.back3gradientg));
            ln44.setBackground(getDrawable(R.drawable.back4gradientg));
        }
        else{
            ln11.setBackground(getDrawable(R.drawable.back1gradient));
            ln22.setBackground(getDrawable(R.drawable.back2gradient));
            ln33.setBackground(getDrawable(R.drawable.back3gradient));
            ln44.setBackground(getDrawable(R.drawable.back4gradient));

        }
        // Clearing the flag before createLayout means a reassignment rebuilds the grid only once.
        if(songchanged){
            songchanged = false;
            createLayout(mode);

        }

    }
    /**
     * Cancelling the pending tick and clearing durationHandler stops seek bar updates while
     * hidden. The next updatePlayerInterface starts a new loop.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateSeekBarTime);
            durationHandler = null;
        }
    }

    /**
     * Unbinding here keeps the connection from outliving the activity. Storing ST_FIRST_RUN false
     * marks that a full session has ended.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
       unbindFromService();
       App.instance().editor.putBoolean(App.ST_FIRST_RUN, false);
       App.instance().editor.apply();


    }

    /**
     * Ignores mBound. It counts as bound whenever a service object is held and that service
     * reports itself active.
     */
    private boolean isBindedToService(){
        if(mService==null)
            return false;
        if(!mService.isActive())
            return false;

        return true;
    }
    /**
     * BIND_AUTO_CREATE creates the service if needed. The result arrives later in mConnection, and
     * any exception is swallowed.
     */
    private void bindToService(){
        try {
            if (!isBindedToService()) {
                Intent intent = new Intent(this, SoundService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e){}
    }
    /**
     * Runs if either mBound or mService is set. Unbinding a connection that is not registered
     * throws IllegalArgumentException, which the empty catch absorbs.
     */
    private void unbindFromService(){
        try {
            if (mBound || mService != null) {
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }
        } catch (Exception e){}

    }
    /**
     * One timestamp shared by all navigation taps. Menu buttons need 1000 ms and tiles 500 ms, so
     * after a tap at 10000 a tile tap at 10600 opens but a menu tap does not.
     */
    long lasttime = 0;
    /**
     * Ignored while the exit or hint overlay is showing. ST_FROM_FAV is stored as false before
     * launch so the list shows all songs.
     */
    public void song_list(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<1000)
            return;
        lasttime = System.currentTimeMillis();
        Intent intent = new Intent(MainActivity.this, songList_Activity.class);
        App.instance().editor.putBoolean(App.ST_FROM_FAV, false);
        App.instance().editor.apply();
        startActivity(intent);
    }
    /**
     * Same as song_list except ST_FROM_FAV is stored as true, so the list opens in favourites
     * mode.
     */
    public void fav_list(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<1000)
            return;
        lasttime = System.currentTimeMillis();
        Intent intent = new Intent(MainActivity.this, songList_Activity.class);
        App.instance().editor.putBoolean(App.ST_FROM_FAV, true);
        App.instance().editor.apply();
        startActivity(intent);
    }
    public void bio(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<1000)
            return;
        lasttime = System.currentTimeMillis();
        Intent intent = new Intent(MainActivity.this, Bio_Activity.class);
        startActivity(intent);
    }

    /**
     * Opens another app's store listing, with the intent limited to the package set by setPackage.
     */
    public void other(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<1000)
            return;
        lasttime = System.currentTimeMillis();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp"));
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "مرورگری پیدا نشد", Toast.LENGTH_SHORT).show();
        }

    }
    //musicPlayer
    public void goto_song(View view) {
        Intent intent = new Intent(MainActivity.this, musicPlayer_Activity2.class);
        intent.putExtra("tag", String.valueOf(App.instance().settings.getInt(App.ST_CTAG, 1)));
        intent.putExtra("from_fav",App.instance().settings.getBoolean(App.ST_FROM_FAV, false));
        startActivity(intent);

    }

    /**
     * A null view means the call came from the broadcast receiver, and the bar is only refreshed.
     * A tap asks the bound service for the previous song, or starts SoundService when not bound.
     */
    public void previous(View view) {
        if(view ==null){
            updatePlayerInterface();
            return;
        }
       if (isBindedToService()) {
            mService.player_prev();
            updatePlayerInterface();
        }
       else
            App.instance().startSoundService();

    }

    /**
     * Same pattern as previous: refresh only for broadcasts; otherwise the service skips ahead, or
     * SoundService is started when not bound.
     */
    public void next(View view) {
        if(view ==null){
            updatePlayerInterface();
            return;
        }

        if (isBindedToService()) {
            mService.player_next();
            updatePlayerInterface();
        }
        else
            App.instance().startSoundService();
    }

    /**
     * Status 2 is switched to 1 and 1 to 2, and 0 starts the service. Any other status, such as 3,
     * leaves playback alone and only refreshes the bar.
     */
    public void play_pause(View view) {
        if(view ==null){
            updatePlayerInterface();
            return;
        }

        if (isBindedToService()) {
            int s = mService.get_playPauseStatus();
            if (s == 2)
                mService.player_setPlayPause(1);
            if (s == 1)
                mService.player_setPlayPause(2);
            if (s == 0)
                App.instance().startSoundService();

            updatePlayerInterface();

        }
        else
            App.instance().startSoundService();

    }

    /**
     * Requires a binding; without one it falls through to closeClicked and hides the bar. It shows
     * the bar, starts the seek loop if none is running, syncs max and progress, picks the icon and
     * updates the titles.
     */
    private void updatePlayerInterface() {

        if (isBindedToService()) {

            if (lnplayer.getVisibility() == View.GONE)
                lnplayer.setVisibility(View.VISIBLE);
            int ss = 0;
            // handler for seekbar
            if (durationHandler == null) {
                durationHandler = new Handler();
                durationHandler.postDelayed(updateSeekBarTime, 1000);
            }
            // change image and text for seek bar
            ss = mService.get_playPauseStatus();
            duration = mService.get_songDuration();
            elapsedTime = mService.get_playerPosition();
            seekbar.setMax(duration);
            seekbar.setProgress(elapsedTime);

            // 1=pause, 2=play
            if (ss == 1) {
                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_play);

            }
            if (ss == 2) {
                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_pause);

            }
            if (ss == 3) {
                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_play);

            }
            // change text song playing
            int tag = App.instance().settings.getInt(App.ST_CTAG, 1);

            String text;
            // When ST_FA_NAME is true (default App.default_fa_name) the "song<tag>_en" resource is
            // used; otherwise the plain "song<tag>" resource is used.
            if(App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                text = App.instance().getStringResourceByName("song" + tag + "_en");
            else
                text = App.instance().getStringResourceByName("song" + tag);

            // Every song string must contain a '%'. The text after it goes to tv_title1 and the
            // text before it goes to tv_title2; without one, parts[1] would be out of range.
            String[] parts = text.split("%");
            // The title and typeface are only replaced when the title text differs, ignoring case.
            if (!parts[1].equalsIgnoreCase(tv_title1.getText().toString())) {
                tv_title1.setText(parts[1]);
                tv_title2.setText(parts[0]);
                // The Nasim typeface is used when the text before '%' is not detected as English;
                // otherwise both titles get the default normal face.
                if (!App.instance().isStringInEnglish(parts[0])) {
                    tv_title1.setTypeface(App.instance().typefaceNasim);
                    tv_title2.setTypeface(App.instance().typefaceNasim);
                } else {
                    tv_title1.setTypeface(null, Typeface.NORMAL);
                    tv_title2.setTypeface(null, Typeface.NORMAL);
                }
            }


        } else
            closeClicked(null);
    }

    /**
     * Re-posts itself every 1000 ms while mBound is true; a position of -1 shows as 0. The loop
     * ends when mBound turns false or when removeCallbacks cancels the pending tick.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        @Override
        public void run() {
              //get current position
            if(mBound == true) {
                elapsedTime = mService.get_playerPosition();
                //set seekbar progress
                if (elapsedTime == -1)
                    seekbar.setProgress(0);
                else {
                    seekbar.setProgress(elapsedTime);

                }
                //repeat yourself that again in 1000 milliseconds
                durationHandler.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Also reached from the close broadcast and from updatePlayerInterface when unbound. It stops
     * playback, unbinds, cancels the seek loop and hides the bar, and is harmless to repeat.
     */
    public void closeClicked(View view) {

        if (isBindedToService()) {
            mService.setStop();
            unbindFromService();
        }
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateSeekBarTime);
            durationHandler = null;
        }
        lnplayer.setVisibility(View.GONE);

    }

    /**
     * Same teardown as closeClicked, but it finishes the activity instead of hiding the bar.
     */
    public void exitApp(View view) {
        if (isBindedToService()) {
            mService.setStop();
            unbindFromService();
        }
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateSeekBarTime);
            durationHandler = null;
        }
        finish();
    }

    /**
     * Hides the exit overlay and leaves the app running.
     */
    public void no(View view) {
        ln_exit.setVisibility(View.GONE);
    }

    /**
     * Opens this app's own store listing, limited to the store package set on the intent.
     */
    public void supportus(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()));
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "مرورگری پیدا نشد", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The hint overlay is closed first. Otherwise back toggles the exit overlay and never finishes
     * the activity; leaving goes through exitApp.
     */
    @Override
    public void onBackPressed() {
        if (ln_changesong.getVisibility() == View.VISIBLE)
        {ln_changesong.setVisibility(View.GONE); return;}
        if (ln_exit.getVisibility() == View.GONE)
            ln_exit.setVisibility(View.VISIBLE);
        else if (ln_exit.getVisibility() == View.VISIBLE) {
            ln_exit.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same overlay guard and 1000 ms debounce as the other menu buttons.
     */
    public void open_setting(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<1000)
            return;
        lasttime = System.currentTimeMillis();
        Intent intent = new Intent(MainActivity.this, Setting_Activity.class);
        startActivity(intent);

    }

    /**
     * Before ST_GOTIT is stored, the first tap shows the hint overlay instead of opening a song.
     * The tag is the song number set by createLayout, and in trial mode tags above 8, such as 9,
     * only show a toast.
     */
    public void clicked(View view) {
        if (ln_exit.getVisibility() == View.VISIBLE || ln_changesong.getVisibility() == View.VISIBLE)
            return;

        if (System.currentTimeMillis()-lasttime<500)
            return;
        lasttime = System.currentTimeMillis();

        if (!App.instance().settings.getBoolean("ST_GOTIT", false)){
            ln_changesong.setVisibility(View.VISIBLE);
            return;
        }
        int tag = Integer.parseInt(view.getTag().toString());
        if((App.istrial)&&(tag>8)) {
            App.toastLong(getString(R.string.trialnotify));
            return;
            }
        Intent intent = new Intent(MainActivity.this, musicPlayer_Activity2.class);
        intent.putExtra("tag", view.getTag().toString());
        intent.putExtra("search", "no");
        startActivity(intent);
    }

    /**
     * Only the hint overlay blocks it. ltc is the slot number recovered from the tile id, so tile
     * 1004 sends 4 and the list knows which slot to reassign.
     */
    public void longclicked(View view) {
        if (ln_changesong.getVisibility() == View.VISIBLE)
            return;
        if (System.currentTimeMillis()-lasttime<500)
            return;
        lasttime = System.currentTimeMillis();
        Intent intent = new Intent(MainActivity.this, songList_Activity.class);
        App.instance().editor.putBoolean(App.ST_FROM_FAV, false);
        App.instance().editor.apply();
        intent.putExtra("changesong", "yes");
        intent.putExtra("ltc",view.getId()- 1000);
        startActivity(intent);
        songchanged = false;
    }

    /**
     * Persisting ST_GOTIT means later tile taps open songs directly instead of showing the hint
     * again.
     */
    public void gotit(View view) {
        ln_changesong.setVisibility(View.GONE);
        App.instance().editor.putBoolean("ST_GOTIT", true);
        App.instance().editor.apply();

    }

    /**
     * Divides by the display density, so 100 at density 2.0 gives 50.
     */
    private float pixelToDp(Context context, float pixelValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dp = pixelValue / metrics.density;
        return dp;
    }
    /**
     * The result is truncated toward zero by the cast, so 5 dp at density 2.75 gives 13.75 and
     * then 13 pixels.
     */
    private int dpToPixel(int dp){
        return(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Builds two rows of three tiles and puts them, wrapped in a new ScrollView, into
     * ln_all_but_player, replacing whatever was there. The tile side is 28% of widthPixels in
     * portrait and 25% in landscape, so a 1080-pixel width in portrait gives 302 pixels.
     */
    private void createLayout(int mode){
        int cnt = 0;
        boolean flag = false;
        LinearLayout ln = findViewById(R.id.ln_all_but_player);
        LinearLayout gridLayout = new LinearLayout(this);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridLayout.setPadding(0,dpToPixel(5),0,dpToPixel(5));
        gridLayout.setLayoutParams(gridParams);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        int index = 0;
        int wp = widthPixels;
        int square = wp*(mode==1?28:25)/100;
        for(int row = 1; row<=2; row++){
            if(flag) break;
            LinearLayout rowLayout = new LinearLayout(this);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0,dpToPixel(5),0,dpToPixel(5));

            LinearLayout.LayoutParams linParams;
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            if(mode ==2)
                rowLayout.setWeightSum(100);
            // Rows get ids 100 and 200.
            int rId = row*100;
            rowLayout.setId(rId);
            rowLayout.setGravity(Gravity.CENTER);

            gridLayout.addView(rowLayout);
            for(int column = 1; column<=3; column++){
                // after the sixth item the rest of the row is hidden and no more rows are added
                cnt = flag ? 1 : cnt + 1;
                if(cnt>6){
                    flag = true;
                    cnt = 6;
                }
                index++;
                // Slot numbers 1 to 6 map to song numbers through "itemtoload<slot>"; with nothing
                // stored, slot 4 shows song 4.
                int itl = App.instance().settings.getInt("itemtoload" + index, index);

                LinearLayout liv = new LinearLayout(this);
                linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                liv.setLayoutParams(linParams);
                liv.setOrientation(LinearLayout.VERTICAL);

                // The tag holds the song number, which clicked() reads and compares with the trial
                // limit.
                liv.setTag(itl);
                liv.setClickable(true);
                // Tile ids are 1000 plus the slot, for example 1005; longclicked subtracts 1000 to
                // get slot 5 back.
                int id = 1000 + index;
                liv.setId(id);
                liv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        clicked(view);
                    }
                });
                liv.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        longclicked(view);
                        return true;
                    }
                });

                // A weight-1 spacer goes before each tile and one more after the third, so four
                // equal gaps spread three tiles across the row.
                linParams = new LinearLayout.LayoutParams(0,20);
                linParams.weight =1;
                View view = new View(this);
                view.setLayoutParams(linParams);
                rowLayout.addView(view);
                rowLayout.addView(liv);
                FrameLayout fl = new FrameLayout(this);
                linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fl.setLayoutParams(linParams);

                final ImageView iv = new ImageView(this);
                linParams = new LinearLayout.LayoutParams(square, square);
                iv.setLayoutParams(linParams);
                iv.setBackground(null);
                // Artwork is the drawable named "song<itl>", loaded by Glide without disk caching.
                Glide.with(this).load(App.instance().getResourceIdByNameFromDrawable("song" + itl)).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);
                // Added to the FrameLayout after the artwork, so the rounded44 frame is drawn on
                // top of the image at the same size.
                final ImageView iv1 = new ImageView(this);
                linParams = new LinearLayout.LayoutParams(square, square);
                iv1.setLayoutParams(linParams);
                iv1.setBackground(null);
                iv1.setBackgroundResource(R.drawable.rounded44);

                fl.addView(iv);
                fl.addView(iv1);
                liv.addView(fl);

                LinearLayout ll = new LinearLayout(this);
                linParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.setLayoutParams(linParams);
                ll.setOrientation(LinearLayout.VERTICAL);
                String text;

                if(App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    text = App.instance().getStringResourceByName("song" + itl + "_en");
                else
                    text = App.instance().getStringResourceByName("song" + itl);

                // Same '%' rule as the player titles: the text after it is the upper label and the
                // text before it is the lower label.
                String[] parts = text.split("%");

                final TextView tv1 = new TextView(this);
                linParams = new LinearLayout.LayoutParams(square, LinearLayout.LayoutParams.WRAP_CONTENT);
                tv1.setLayoutParams(linParams);
                tv1.setText(parts[1]);
                tv1.setMaxLines(1);
                tv1.setTextColor(Color.parseColor("#cccccc"));
                // The upper label is sized in DIP, so the user font scale does not change it; the
                // lower label is in SP and does scale.
                tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                tv1.setGravity(Gravity.CENTER);
                // The Nasim typeface is applied only when ST_FA_NAME is false, matching the
                // resource choice above.
                if(!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tv1.setTypeface(App.instance().typefaceNasim);
                final TextView tv2 = new TextView(this);
                linParams = new LinearLayout.LayoutParams(square, LinearLayout.LayoutParams.WRAP_CONTENT);
                tv2.setLayoutParams(linParams);
                tv2.setText(parts[0]);
                tv2.setMaxLines(1);
                tv2.setTextColor(Color.parseColor("#999999"));
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                tv2.setGravity(Gravity.CENTER);
                if(!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tv2.setTypeface(App.instance().typefaceNasim);
                ll.addView(tv1);
                ll.addView(tv2);

                liv.addView(ll);
                if(column==3){
                    linParams = new LinearLayout.LayoutParams(0,20);
                    linParams.weight =1;
                    View view2 = new View(this);
                    view2.setLayoutParams(linParams);
                    rowLayout.addView(view2);
                }

                if(flag)
                    liv.setVisibility(View.INVISIBLE);
            }

        }
        // A new ScrollView is made on each rebuild, and ln.removeAllViews drops the old grid
        // before it is added.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundResource(R.drawable.backmaintable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(params);

        scrollView.removeAllViews();
        scrollView.addView(gridLayout);
        ln.removeAllViews();
        ln.addView(scrollView);

    }

    /**
     * Stores the display size and picks the sizing base wp: width in portrait, height in
     * landscape. It then looks up views, reads equalizer presets, sizes the menu and ends by
     * building the grid.
     */
    private void init(int mode) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        heightPixels = metrics.heightPixels;
        widthPixels = metrics.widthPixels;

        // in landscape mode sizes are based on the height
        int wp = widthPixels;
        if(mode ==2)
            wp = heightPixels;


        ln11 = findViewById(R.id.ln11);
        ln22 = findViewById(R.id.ln22);
        ln33 = findViewById(R.id.ln33);
        ln44 = findViewById(R.id.ln44);

        // equalizer
        MediaPlayer mp = new MediaPlayer();  // a sample Media player

        //Reading the Presets
        Equalizer equalizer = new Equalizer(0, mp.getAudioSessionId());  // Sample Equalizer
        short numberOfPresets = equalizer.getNumberOfPresets();
        for (short i = 0; i < numberOfPresets; i++) {
            String preset = equalizer.getPresetName(i);
            // While ST_PRESET still holds the "99" default, a preset named "rock" (any case) at
            // index i is stored as the string of i. Every preset name is added to App.presets.
            if(App.instance().settings.getString(App.ST_PRESET,"99").equalsIgnoreCase("99"))
                if(preset.equalsIgnoreCase("rock")){
                    App.instance().editor.putString(App.ST_PRESET, String.valueOf(i));
                    App.instance().editor.apply();
                }

            App.instance().presets.add(preset);
        }
        equalizer.release();
        mp.release();



        ln_exit = findViewById(R.id.ln_exit);
        ln_changesong = findViewById(R.id.ln_changesong);
        ln_main = findViewById(R.id.ln_main);

        // Every init resets the overlays: main content shown, exit, hint and player bar hidden.
        // onResume then decides whether the bar comes back.
        ln_main.setVisibility(View.VISIBLE);
        ln_exit.setVisibility(View.GONE);
        ln_changesong.setVisibility(View.GONE);
        lnplayer = findViewById( R.id.ln_smallpalyer);
        lnplayer.setVisibility(View.GONE);

        iv_setting = findViewById(R.id.iv_setting);
        // The settings icon is 13% of wp, so a base of 1080 gives 140 pixels. It turns once every
        // 8 seconds, repeating forever at constant speed.
        iv_setting.getLayoutParams().width = 13*wp/100;
        iv_setting.getLayoutParams().height = 13*wp/100;
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(8000);
        rotate.setRepeatCount(Animation.INFINITE);
        iv_setting.startAnimation(rotate);

        iv_play_pause = findViewById(R.id.iv_play_pause);

        tv_title1 = findViewById(R.id.tv_title1);
        tv_title2 = findViewById(R.id.tv_title2);
        TextView tv_thanks = findViewById(R.id.tv_change2);
        tv_thanks.setTypeface(App.instance().typefaceNasim);
        TextView tv_gotit = findViewById(R.id.tv_change);
        tv_gotit.setTypeface(App.instance().typefaceNasim);


        //Seekbar
        seekbar = findViewById(R.id.seekBar);
        // Only user drags seek, and they go to App.instance().mediaPlayer directly rather than
        // through mService. An IllegalStateException, as from a player in the wrong state, is only
        // printed.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if (App.instance().mediaPlayer != null && fromUser) {
                    try {
                        App.instance().mediaPlayer.seekTo(i);
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Icons are wp/12 square and menu labels wp/19 pixels, so a base of 1080 gives 90 and 56.
        int boxsize = wp/12;
        int textsize = wp/19;

        ImageView iv1 = findViewById(R.id.iv1);
        iv1.getLayoutParams().width = boxsize;
        iv1.getLayoutParams().height =boxsize;

        ImageView iv2 = findViewById(R.id.iv2);
        iv2.getLayoutParams().width = boxsize;
        iv2.getLayoutParams().height = boxsize;

        ImageView iv3 = findViewById(R.id.iv3);
        iv3.getLayoutParams().width = boxsize;
        iv3.getLayoutParams().height = boxsize;

        ImageView iv4 = findViewById(R.id.iv4);
        iv4.getLayoutParams().width = boxsize;
        iv4.getLayoutParams().height = boxsize;

        TextView tv1 = findViewById(R.id.tv1);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        tv1.setTypeface(App.instance().typefaceNasim);
        TextView tv2 = findViewById(R.id.tv2);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        tv2.setTypeface(App.instance().typefaceNasim);
        TextView tv3 = findViewById(R.id.tv3);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        tv3.setTypeface(App.instance().typefaceNasim);
        TextView tv4 = findViewById(R.id.tv4);
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
        tv4.setTypeface(App.instance().typefaceNasim);
        // The yes and no buttons of the exit overlay are each a third of wp wide, so 360 for a
        // base of 1080.
        int boxsizex = wp/3;
        TextView yes = findViewById(R.id.tv_yes);
        yes.getLayoutParams().width = boxsizex;
        yes.setTypeface(App.instance().typefaceNasim);
        TextView no = findViewById(R.id.tv_no);
        no.getLayoutParams().width = boxsizex;
        no.setTypeface(App.instance().typefaceNasim);
        TextView thanks = findViewById(R.id.tv_exit);
        thanks.setTypeface(App.instance().typefaceNasim);


        // Runs last, after widthPixels has been refreshed, so tile sizes match the current
        // orientation.
        createLayout( mode);
    }

    /**
     * Sends this app's store link as plain text through the system share sheet.
     */
    public void supportus2(View view) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+getPackageName());
        share_intent.setType("text/plain");
        startActivity(share_intent);
    }
}

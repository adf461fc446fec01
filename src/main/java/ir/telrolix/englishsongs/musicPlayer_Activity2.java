/*
 * Shows one song's lyrics as a vertical list of lines and highlights the line being sung, kept in
 * step with playback from a bound SoundService, alongside play, seek, repeat, favourite, equalizer
 * and share controls. onCreate stores the requested song tag in settings, init wires up views from
 * saved settings, loadsong builds one TextView per lyric line, and parse_sec turns the song's
 * timing resource into an ordered items list. onResume registers the control receiver and starts
 * or binds the service. The connection callback calls updatePlayerInterface, which starts the
 * updateSeekBarTime loop. That loop moves currentIndex/currentItem forward, recolours the views
 * listed in the current item and scrolls to them, using shared flags such as gotoline, doscroll,
 * tvColorChanged and allowToClearTvColors.
 */
package ir.telrolix.englishsongs;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

public class musicPlayer_Activity2 extends AppCompatActivity {
    /**
     * Null until onServiceConnected hands over the binder's service. unbindFromService sets it
     * back to null. Every service call is guarded by isBindedToService.
     */
    SoundService mService = null;
    boolean mBound = false;
    ImageView iv_play_pause;
    private SeekBar seekbar;
    private Handler durationHandler;
    private int duration;
    private int elapsedTime;
    ImageView iv_icon, iv_heart, iv_scroll, iv_repeat_onoff, iv_youtube;
    /**
     * Static reference to the most recently created instance, set in onCreate and cleared when
     * that instance is destroyed.
     */
    public static musicPlayer_Activity2 mpa;
    /**
     * Gates clearTv(false): highlighted views are whitened only while this is true. Seeks and each
     * new highlight set it back to true.
     */
    boolean allowToClearTvColors = true;
    /**
     * Mirrors the ST_SCROLL setting. When true, the update loop jumps to the highlighted line once
     * it has scrolled out of sight.
     */
    boolean autoScroll = true;
    LinearLayout ln_tvs;
    ScrollView scr;
    TextView tv_current, tv_duration, tv_title1, tv_title2, tv_timer, tv_timer_value;
    CountDownTimer ct;
    String sec;
    LinearLayout lnseconds, ln_titlee, lntools;
    /**
     * On connect it keeps the service reference and, if needed, starts the stored song before
     * refreshing the UI.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SoundService.LocalBinder b = (SoundService.LocalBinder) service;
            mService = b.getService();
            mBound = true;
            // Playback is started only when onResume had to start or bind the service and the
            // service is playing a different tag than the one stored in ST_CTAG. The boolean
            // argument is true when a search matched at least one line.
            if (playOnBinded && mService.getPlayingTag() != App.instance().settings.getInt(App.ST_CTAG, 1)) {
                if (search && searchids.size() > 0) {
                    mService.playThis(App.instance().settings.getInt(App.ST_CTAG, 1), true);
                } else mService.playThis(App.instance().settings.getInt(App.ST_CTAG, 1), false);
            }
            // Always refreshes the UI on connect, which also starts the update loop if it is not
            // running.
            updatePlayerInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Set by onResume just before binding, so the connection callback knows it should switch the
     * service to the stored song.
     */
    boolean playOnBinded = false;
    String searchText = "";
    /**
     * True only when the "search" extra held three or more characters. loadsong then marks the
     * matching lines.
     */
    boolean search = false;
    /**
     * Views currently painted with the highlight colour, so clearTv(false) can whiten exactly
     * those.
     */
    ArrayList<TextView> tvArray = new ArrayList<TextView>();

    /**
     * Timing entries in resource order. resetCurrent's half-split search relies on them being
     * sorted by pfrom.
     */
    ArrayList<item> items = new ArrayList<item>();
    String current;
    /**
     * Entry whose lines are, or will next be, highlighted. It is null when the timing resource
     * produced no entries.
     */
    item currentItem;
    ArrayList<Integer> secs = new ArrayList<Integer>();
    /**
     * View ids (1000 + line index) of lines containing the search text, in line order.
     */
    ArrayList<Integer> searchids = new ArrayList<Integer>();
    /**
     * All lyric lines joined with newlines, rebuilt by loadsong and sent out by sharee.
     */
    String lyr = "";
    /**
     * doscroll is cleared by a long-press so the next highlight pass does not scroll away from the
     * pressed line. gotoline requests a scroll on the next highlight pass.
     */
    boolean doscroll = true, gotoline = false;
    int currentIndex = 0;
    /**
     * Time of the last full search in resetCurrent, used to run it at most once per 200 ms.
     */
    long lastSet = 0;
    /**
     * True once the current item's views are coloured, so later ticks inside the same item skip
     * recolouring.
     */
    boolean tvColorChanged = false;

    /**
     * Sets the gotoline flag. While the shared player is playing, it whitens every timed line,
     * scrolls to the first view of currentItem and paints all of that item's views. The loop's
     * next highlight pass then consumes the flag.
     */
    private void gotoline() {
        gotoline = true;
        try {
            if (App.instance().mPlayer != null && App.instance().mPlayer.isPlaying()) {
                clearTv(true);
                // currentIndex starts at 0 and only grows; a song whose timing resource gave no
                // entries has no currentItem to go to.
                if (currentIndex >= 0 && currentItem != null) {
                    int tvid = currentItem.tv_ids_to_colored.get(0);
                    // View ids from the timing data start at 1000, so a positive first id is used
                    // directly for the scroll target.
                    if (tvid > 0) {
                        TextView tv = findViewById(tvid);
                        focusOnView(tv);
                    } else {
                        resetCurrent(App.instance().mPlayer.getCurrentPosition());
                        TextView tv2 = findViewById(tvid);
                        focusOnView(tv2);

                    }
                    // Repaints the item's lines right away instead of waiting for the next loop
                    // tick.
                    for (int z = 0; z < currentItem.tv_ids_to_colored.size(); z++) {
                        TextView tvv = findViewById(currentItem.tv_ids_to_colored.get(z));
                        tvv.setTextColor(Color.parseColor("#FFC300"));
                        tvArray.add(tvv);
                    }

                }

            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles notification-style broadcasts whose actions are R.string.pre_action plus an App
     * action suffix. Calling play_pause, next or previous with a null View only resyncs the screen
     * with the service and does not toggle or skip. Close stops playback fully.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE)) {

                play_pause(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_NEXT)) {

                next(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_PREV)) {

                previous(null);
            }
            if (intent.getAction().equals(getString(R.string.pre_action) + App.ACTION_CLOSE)) {

                closeClicked(null);
            }

        }
    };

    /**
     * The song's link is read from the resource "song<tag>_y". Values shorter than 5 characters
     * mean there is no video. Otherwise the link is opened with ACTION_VIEW, and a non-null View
     * is passed to play_pause so it really toggles playback instead of only resyncing; when no app
     * can open the link, playback is left alone.
     */
    public void openyoutube(View v) {
        int tag = App.instance().settings.getInt(App.ST_CTAG, 1);
        String str = App.instance().getStringResourceByName("song" + tag + "_y");
        if (str.length() < 5) {
            App.toastLong(getString(R.string.novideo));
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(str));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            App.toastShort("مرورگری پیدا نشد");
            return;
        }
        play_pause(new View(this));
    }

    /**
     * Tick counter for the update loop. It cycles 1 to 9, and a value of 1 triggers a service
     * position poll.
     */
    int counterto10 = 0;
    int prevTag = 0;
    /**
     * Runs every 50 ms on durationHandler. Each tick resyncs currentItem from the shared player's
     * position and sometimes polls the service for the seek bar. It then compares elapsedTime with
     * currentItem's range to advance, colour or clear lines.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            counterto10++;
            try {
                if (App.instance().mPlayer != null && App.instance().mPlayer.isPlaying()) {
                    int current = App.instance().mPlayer.getCurrentPosition();
                    resetCurrent(current);
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // the service position is only polled on every ninth tick
            if (counterto10 == 10) counterto10 = 1;
            // At 50 ms per tick a poll happens about every 450 ms. elapsedTime, which drives
            // highlighting below, can therefore lag the player by that much.
            if (counterto10 == 1) {
                if (isBindedToService()) {
                    elapsedTime = mService.get_playerPosition();
                    // The service reports -1 when it has no position. The bar resets to 0 and the
                    // time label is left unchanged.
                    if (elapsedTime == -1) seekbar.setProgress(0);
                    else {
                        seekbar.setProgress(elapsedTime);
                        setCurrentTime(elapsedTime);
                    }

                } else if (durationHandler != null) {
                    durationHandler.removeCallbacks(this);
                }
            }

            // Example: with pfrom 12000 and pto 15500, elapsedTime 13000 paints the item's lines,
            // and 16000 moves to the next item. On the last item the index stays put and its lines
            // are whitened once it ends.
            if (currentItem != null && elapsedTime >= currentItem.pfrom) {
                if (elapsedTime > currentItem.pto) {
                    tvColorChanged = false;
                    // Clamps at the final entry so currentIndex never runs past items.
                    if (currentIndex + 1 < items.size()) {
                        currentIndex++;
                        currentItem = items.get(currentIndex);
                    }
                    clearTv(false);

                } else {
                    if (!tvColorChanged) {
                        clearTv(false);
                        tvArray.clear();
                        // Only the last view of the item is tested for visibility, and only when
                        // auto-scroll is on, so a multi-line item scrolls once.
                        for (int z = 0; z < currentItem.tv_ids_to_colored.size(); z++) {

                            TextView tvv = findViewById(currentItem.tv_ids_to_colored.get(z));
                            if ((z + 1) == currentItem.tv_ids_to_colored.size()) {
                                if (!isvisible(tvv) && autoScroll) {
                                    gotoline();
                                }
                            }
                            tvv.setTextColor(Color.parseColor("#FFC300"));
                            tvArray.add(tvv);
                            allowToClearTvColors = true;
                        }
                        // The flag can be set by gotoline(), onResume or a long-press. A
                        // long-press also clears doscroll, so this pass skips the scroll and only
                        // re-arms doscroll for later jumps.
                        if (gotoline) {
                            gotoline = false;
                            if (doscroll) focusOnView(tvArray.get(0));
                            else
                                doscroll = true;

                        }
                    }
                    // Stops recolouring on the remaining ticks of this item.
                    tvColorChanged = true;

                }
            } else {
                // Reached before the current item starts, or when there are no items. Gaps between
                // timed lines show no highlight.
                clearTv(false);
            }
            // Reschedules itself. onPause and closeClicked stop the chain by removing this
            // callback.
            durationHandler.postDelayed(this, 50);

        }
    };

    /**
     * Click handler for the "go to current line" control.
     */
    public void gotoline(View v) {
        gotoline();

    }


    /**
     * Shares the full lyric text plus a footer as plain text. The shown title is used as both the
     * subject and the chooser title.
     */
    public void sharee(View v) {

        String text = lyr + "\n\n" + getString(R.string.sharedfrom) + "\nhttps://lyrics-app.example/music";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, tv_title1.getText().toString());
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(sendIntent, tv_title1.getText().toString()));

    }

    /**
     * Releases the service connection when the screen goes away. The service itself is not stopped
     * here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
        if (mpa == this) mpa = null;

    }

    /**
     * Unregisters the receiver that onResume registered, keeping the two calls paired. Nulling
     * durationHandler matters because updatePlayerInterface restarts the loop only when the
     * handler is null.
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
     * Registers the control receiver, then makes sure the service is running, bound and on the
     * song stored in ST_CTAG.
     */
    @Override
    protected void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_NEXT);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_PREV);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_CLOSE);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, intentFilter);
        super.onResume();
        // Records the value 3 under "lastActivity_OnResume" in shared settings.
        App.instance().editor.putInt("lastActivity_OnResume", 3);
        App.instance().editor.apply();
        // No foreground service: one is started and bound unless the user pressed close, and
        // playOnBinded makes the connection callback play the stored song. Foreground service that
        // is bound: the screen is refreshed for the same tag, or the service switches to the
        // stored tag.
        if (!App.instance().isServiceRunningInForeGround(getPackageName() + ".SoundService")) {

            if (!closeclicked) {
                App.instance().startSoundService();
                playOnBinded = true;
                bindToService();
            }

        } else {
            if (isBindedToService()) {
                if (mService.getPlayingTag() == App.instance().settings.getInt(App.ST_CTAG, 1)) {
                    updatePlayerInterface();

                } else if (search && searchids.size() > 0) {
                    mService.playThis(App.instance().settings.getInt(App.ST_CTAG, 1), true);
                } else mService.playThis(App.instance().settings.getInt(App.ST_CTAG, 1), false);

            } else {
                playOnBinded = true;
                bindToService();
            }
        }
        // Makes the first highlight after resuming scroll its line into view.
        gotoline = true;


    }

    /**
     * The "tag" extra must be a numeric string, because Integer.parseInt throws
     * NumberFormatException otherwise. Trial builds reject tags above 8, and tag 0 is treated as
     * 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_music_player2_);
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.hide();
        mpa = this;
        // Clears MainActivity's notificationClosedOnce flag when that activity instance exists.
        if (MainActivity.mainActivity_instance != null) MainActivity.mainActivity_instance.notificationClosedOnce = false;

        prevTag = App.instance().settings.getInt(App.ST_CTAG, 1);
        int skip_for_trial = Integer.parseInt(getIntent().getStringExtra("tag"));
        if (App.istrial) {
            if (skip_for_trial > 8) {
                App.toastLong(getString(R.string.trialnotify));
                finish();
                return;
            }
        }

        if (skip_for_trial == 0) skip_for_trial = 1;
        // Stored before init, because init reads ST_CTAG for the video icon and shownTag.
        App.instance().editor.putInt(App.ST_CTAG, skip_for_trial);
        App.instance().editor.apply();
        String track = "song" + skip_for_trial;
        // Read before init, which picks the scroll icon from autoScroll.
        autoScroll = App.instance().settings.getBoolean(App.ST_SCROLL, false);
        init();
        // ST_FA_NAME selects the "_en" title resource over the plain one. Either must hold two
        // parts split by '%': part 0 goes to tv_title2 and part 1 to tv_title1.
        String name = App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name) ? App.instance().getStringResourceByName(track + "_en") : App.instance().getStringResourceByName(track);
        String[] parsed = name.split("%");

        tv_title1.setText(parsed[1]);
        tv_title2.setText(parsed[0]);
        // Both titles use the Nasim typeface whenever isStringInEnglish rejects part 0.
        if (!App.instance().isStringInEnglish(parsed[0])) {
            tv_title1.setTypeface(App.instance().typefaceNasim);
            tv_title2.setTypeface(App.instance().typefaceNasim);
        } else {
            tv_title1.setTypeface(null, Typeface.NORMAL);
            tv_title2.setTypeface(null, Typeface.NORMAL);
        }
        iv_icon.setBackground(null);
        iv_icon.setBackgroundResource(App.instance().getResourceIdByNameFromDrawable(track));

        // Search terms shorter than three characters are ignored, so short input marks no lines.
        if (getIntent().hasExtra("search")) {
            String s = getIntent().getStringExtra("search");
            if (s.length() >= 3) {
                searchText = s;
                search = true;
            }

        }

        // Called last so the search flags are already set when the lines are built.
        loadsong(skip_for_trial);

    }

    /**
     * Converts density-independent pixels to pixels, truncating. For example, 7 dp at density 2.0
     * gives 14 px.
     */
    private int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds the lyric list from "song<tag>_text", split on '%', with one centred TextView per
     * segment. It also rebuilds lyr and searchids, wires long-press seeking and tap-to-toggle car
     * mode, and scrolls to the first search match or to the top. parse_sec then replaces the
     * timing items.
     */
    private void loadsong(int tag) {
        searchids.clear();
        lyr = "";
        String track = "song" + tag;
        String text = App.instance().getStringResourceByName(track + "_text");
        if (ln_tvs != null) ln_tvs.removeAllViews();

        // Drops the previous song's container so repeated loads do not stack lists inside the
        // ScrollView.
        scr.removeAllViews();
        ln_tvs = new LinearLayout(this);
        ln_tvs.setGravity(Gravity.CENTER);
        ln_tvs.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rl2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ln_tvs.setLayoutParams(rl2);

        String[] arr = text.split("%");


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // One params object is shared by every line and gives each a 7 dp top margin.
        lp.setMargins(0, dpToPixel(7), 0, 0);
        for (int z = 0; z < arr.length; z++) {

            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(lp);
            tv.setTextColor(Color.parseColor("#ffffff"));
            // line views get ids starting at 1000, referenced by the timing data
            tv.setTag(1000 + z);
            tv.setId(1000 + z);
            // The saved size wins, and the field default of 20 applies only when nothing is saved.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, App.instance().settings.getInt(App.ST_LYRICS_TEXT_SIZE, lyrics_textsize));
            tv.setText(arr[z]);
            lyr += arr[z] + "\n";
            // The match is case-insensitive and by substring. For example, a search for "love"
            // marks the line "Love me tender" with a green background and records id 1000 + z.
            if (search && arr[z].toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
                searchids.add(1000 + z);
                tv.setBackgroundColor(Color.parseColor("#1e8449"));

            }
            if (!App.instance().isStringInEnglish(arr[z])) {
                tv.setTypeface(App.instance().typefaceNasim);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }

            // Finds the first timing item that lists this line's id, shows its start time and
            // seeks there through the service or the shared mediaPlayer. It always returns true,
            // so a long-press never also fires the click toggle, even on lines with no timing
            // entry.
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean foundit = false;
                    for (int x = 0; x < items.size(); x++) {

                        if (foundit) break;
                        item itemm = items.get(x);
                        for (int k = 0; k < itemm.tv_ids_to_colored.size(); k++) {

                            TextView tvv = findViewById(itemm.tv_ids_to_colored.get(k));
                            if (tvv.getId() != tv.getId()) continue;
                            setCurrentTime(itemm.pfrom);

                            if (isBindedToService())
                                mService.player_SeekTo(itemm.pfrom);
                            else if (App.instance().mediaPlayer != null) {
                                try {
                                    App.instance().mediaPlayer.seekTo(itemm.pfrom);
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            allowToClearTvColors = true;
                            // Requests a highlight pass without scrolling, leaving the list where
                            // the user pressed.
                            gotoline = true;
                            doscroll = false;
                            foundit = true;
                            break;

                        }
                    }

                    return true;
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    caronoff();
                }
            });
            ln_tvs.addView(tv);

        }
        ln_tvs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caronoff();
            }
        });
        scr.addView(ln_tvs);
        if (search && searchids.size() != 0) {
            // The 500 ms delay gives the new views time to be laid out, so getTop returns a real
            // offset.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextView searched = findViewById(searchids.get(0));
                    scr.smoothScrollTo(0, searched.getTop());
                }
            }, 500);


        } else scr.scrollTo(0, 0);

        // Must run after the views exist, since the update loop looks up these ids right away.
        parse_sec(track);


    }

    /**
     * Flips ST_CARMODE and shows or hides the seconds row and tools row. The check uses the old
     * value, so turning car mode on hides them.
     */
    public void caronoff() {
        boolean carmode = App.instance().settings.getBoolean(App.ST_CARMODE, false);
        App.instance().editor.putBoolean(App.ST_CARMODE, !carmode);
        App.instance().editor.apply();
        if (!carmode) {
            lnseconds.setVisibility(View.GONE);
            lntools.setVisibility(View.GONE);
        } else {
            lnseconds.setVisibility(View.VISIBLE);
            lntools.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The scroll is posted to the ScrollView's queue so it runs after pending layout, when
     * tvv.getTop is valid.
     */
    private final void focusOnView(TextView tvv) {
        scr.post(new Runnable() {
            @Override
            public void run() {
                scr.smoothScrollTo(0, tvv.getTop());
            }
        });
    }

    // entries look like "from@id*id*...@to#"
    private void parse_sec(String track) {

        // Consumes the "_s" timing string entry by entry. For example, "12000@1003*1004@15500#"
        // gives pfrom 12000, ids [1003, 1004] and pto 15500. A chunk shorter than 4 characters
        // ends parsing. An empty string or one without '#' leaves items empty and currentItem
        // null.
        sec = App.instance().getStringResourceByName(track + "_s");
        int index = 0;
        currentIndex = 0;
        currentItem = null;
        items.clear();
        // Rebinding sec to the remainder after each '#' is what moves the loop forward.
        while ((index = sec.indexOf("#")) >= 0) {
            current = sec.substring(0, index);
            if (current.length() < 4) break;
            item e = new item();

            int nextIndex = index + 1;
            if (nextIndex > sec.length()) break;
            sec = sec.substring(nextIndex);

            int firstSeperator = current.indexOf("@");
            // The second '@' is searched after the first, so the id list sits between them.
            int secondSeperator = current.indexOf("@", firstSeperator + 1);
            e.pfrom = Integer.parseInt(current.substring(0, firstSeperator));
            e.pto = Integer.parseInt(current.substring(secondSeperator + 1, current.length()));
            String ids = current.substring(firstSeperator + 1, secondSeperator);

            int index2 = 0;
            // Peels ids off at each '*'. Only after the final id is parsed is the entry added to
            // items, and the first entry added becomes currentItem.
            while (true) {
                if ((index2 = ids.indexOf("*")) < 0) {
                    e.tv_ids_to_colored.add(Integer.parseInt(ids));
                    items.add(e);
                    if (items.size() == 1) {
                        currentIndex = 0;
                        currentItem = items.get(0);
                    }

                    break;
                }
                int id = Integer.parseInt(ids.substring(0, index2));
                ids = ids.substring(index2 + 1);
                e.tv_ids_to_colored.add(id);


            }
        }


    }

    /**
     * Points currentItem at the entry for a position in ms and returns that entry's first view id,
     * or -1 when nothing was re-searched or the song has no timing entries.
     */
    public int resetCurrent(int current) {
        if (currentItem == null) return -1;

        // Cleared on every call so the loop recolours after any resync.
        tvColorChanged = false;
        // Fast path: if the position is still inside the current entry, nothing changes.
        if (current >= currentItem.pfrom && current <= currentItem.pto) {
            Log.i("resetCurrent", "returned");
            return -1;
        }
        // Fast path for normal playback: a position just past the current entry steps forward by
        // exactly one when a next entry exists.
        if (!(items.size() - 1 < currentIndex + 1) && current > currentItem.pto) {
            Log.i("resetCurrent", "optimized");
            currentItem = items.get(++currentIndex);

            return -1;
        }

        // Full searches run at most once per 200 ms. For example, calls at 1000 ms and 1150 ms
        // after lastSet give only one search.
        if (System.currentTimeMillis() - lastSet < 200) {
            Log.d("resetCurrent", "20000000");
            return -1;
        }

        lastSet = System.currentTimeMillis();


        int changed = 0;

        // search only the half of the list that can contain the position
        int i = 0;
        int lim = items.size();
        // Compares with the middle entry's start and scans only one half. For example, with 10
        // entries and the middle (index 5) starting at 60000, position 30000 scans indexes 0 to 5,
        // so a position in the gap before the middle entry finds that entry.
        if (current >= (items.get(items.size() / 2).pfrom)) {

            i = items.size() / 2;


        } else {
            lim = items.size() / 2 + 1;

        }
        for (int index = i; index < lim; index++) {
            item itemm = items.get(index);

            int sfrom = itemm.pfrom;
            int sto = itemm.pto;
            // A position before this entry's start lies in the gap before it, so this upcoming
            // entry becomes current.
            if (current < sfrom) {
                currentIndex = index;
                currentItem = items.get(index);
                changed = 1;
                break;

            } else if (current > sto) {

            } else {//IS IN BETWEEN
                changed = 1;
                currentIndex = index;
                currentItem = items.get(index);
                break;
            }

        }

        // When the scanned half has no match, the last entry is used.
        if (changed == 0) {
            currentIndex = items.size() - 1;
            currentItem = items.get(items.size() - 1);
        }


        if (changed != 0) {
            Log.i("resetCurrent", "resetCurrent=" + current + " ,from=" + currentItem.pfrom + " ,to=" + currentItem.pto);

            return currentItem.tv_ids_to_colored.get(0);
        } else return -1;

    }

    private boolean closeclicked = false;

    /**
     * With clearall, every view named by any timing entry is whitened. Otherwise only views
     * tracked in tvArray are whitened, if allowed, and tvArray is emptied. Both paths let the next
     * tick paint again.
     */
    public void clearTv(boolean clearall) {
        if (clearall) {
            for (int x = 0; x < items.size(); x++) {
                item itemm = items.get(x);
                for (int k = 0; k < itemm.tv_ids_to_colored.size(); k++) {
                    TextView tvv = findViewById(itemm.tv_ids_to_colored.get(k));
                    tvv.setTextColor(Color.parseColor("#ffffff"));
                }
            }


        } else {
            tvColorChanged = false;
            if (allowToClearTvColors)
                if (tvArray.size() > 0) {
                    for (int i = 0; i < tvArray.size(); i++)
                        tvArray.get(i).setTextColor(Color.parseColor("#ffffff"));
                    tvArray.clear();
                }
        }
    }

    /**
     * Connection is judged by the held reference and the service's own isActive, not by mBound.
     */
    private boolean isBindedToService() {
        return mService != null && mService.isActive();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Any exception from binding is
     * swallowed.
     */
    private void bindToService() {
        try {

            if (!isBindedToService()) {
                Intent intent = new Intent(this, SoundService.class);
                bindService(intent, mConnection,
                        Context.BIND_AUTO_CREATE);

            }
        } catch (Exception e) {

        }

    }

    /**
     * Unbinds when either the flag or the reference is set. unbindService throws
     * IllegalArgumentException for a connection that is not registered, and that is swallowed
     * here.
     */
    private void unbindFromService() {
        try {
            if (mBound || mService != null) {
                unbindService(mConnection);
                mBound = false;
                mService = null;

            }

        } catch (Exception e) {

        }

    }

    /**
     * A null View (from broadcasts) only resyncs the UI or binds. A real click uses the service's
     * status: 2 shows the play icon and sends 1, 1 shows the pause icon and sends 2, and anything
     * else shows pause and starts the service. Without a service, the shared mPlayer is toggled
     * directly.
     */
    public void play_pause(View v) {
        if (v == null) {
            if (isBindedToService()) {
                updatePlayerInterface();

            } else bindToService();
        } else {

            if (isBindedToService()) {

                int status = mService.get_playPauseStatus();
                if (status == 2) {
                    iv_play_pause.setBackground(null);
                    iv_play_pause.setBackgroundResource(R.drawable.ic_play);


                    mService.player_setPlayPause(1);
                } else if (status == 1) {
                    iv_play_pause.setBackground(null);
                    iv_play_pause.setBackgroundResource(R.drawable.ic_pause);


                    mService.player_setPlayPause(2);

                } else {
                    iv_play_pause.setBackground(null);
                    iv_play_pause.setBackgroundResource(R.drawable.ic_pause);
                    App.instance().startSoundService();

                }

            } else {
                if (App.instance().mPlayer != null) {
                    try {
                        if (App.instance().mPlayer.isPlaying()) {
                            App.instance().mPlayer.pause();
                            iv_play_pause.setBackground(null);
                            iv_play_pause.setBackgroundResource(R.drawable.ic_play);

                        } else {
                            App.instance().mPlayer.start();
                            iv_play_pause.setBackground(null);
                            iv_play_pause.setBackgroundResource(R.drawable.ic_pause);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else App.instance().startSoundService();
                // Binding after the direct toggle lets later clicks go through the service path.
                bindToService();


            }
        }

    }

    /**
     * Resets closeclicked and starts the 50 ms loop once, with its first tick after 1 s. It then
     * copies duration, position and play state from the service.
     */
    private void updatePlayerInterface() {
        closeclicked = false;

        if (isBindedToService()) {
            if (durationHandler == null) {
                durationHandler = new Handler();
                durationHandler.postDelayed(updateSeekBarTime, 1000);
            }
            int status = mService.get_playPauseStatus();

            duration = mService.get_songDuration();
            elapsedTime = mService.get_playerPosition();

            // Formats mm:ss. For example, 245000 ms is 4 minutes and 245 - 240 = 5 seconds, giving
            // "04:05", whose digits convertDigits then rewrites.
            String hms = String.format("%02d:%02d", MILLISECONDS.toMinutes(duration), MILLISECONDS.toSeconds(duration) - MINUTES.toSeconds(MILLISECONDS.toMinutes(duration)));
            tv_duration.setText(ArabicUtil.convertDigits(hms));

            seekbar.setMax(duration);
            seekbar.setProgress(elapsedTime);
            setCurrentTime(elapsedTime);

            // Status 1 and 3 show the play icon and status 2 shows pause.
            if (status == 1) {

                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_play);


            }
            if (status == 2) {

                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_pause);


            }
            if (status == 3) {

                iv_play_pause.setBackground(null);
                iv_play_pause.setBackgroundResource(R.drawable.ic_play);


            }

            int curr = App.instance().settings.getInt(App.ST_CTAG, 1);
            String name = App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name) ? App.instance().getStringResourceByName("song" + curr + "_en") : App.instance().getStringResourceByName("song" + curr);
            // If the service has moved to another song (its title differs from the shown one,
            // ignoring case), titles, icons, favourite state, shownTag, lyrics and the video icon
            // are rebuilt for that tag.
            if (!name.split("%")[1].equalsIgnoreCase(tv_title1.getText().toString())) {
                String name2 = App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name) ? App.instance().getStringResourceByName("song" + curr + "_en") : App.instance().getStringResourceByName("song" + curr);

                String[] parsed = name2.split("%");
                tv_title1.setText(parsed[1]);
                tv_title2.setText(parsed[0]);
                if (!App.instance().isStringInEnglish(parsed[0])) {
                    tv_title1.setTypeface(App.instance().typefaceNasim);
                    tv_title2.setTypeface(App.instance().typefaceNasim);
                } else {
                    tv_title1.setTypeface(null, Typeface.NORMAL);
                    tv_title2.setTypeface(null, Typeface.NORMAL);
                }
                iv_icon.setBackground(null);
                iv_icon.setBackgroundResource(App.instance().getResourceIdByNameFromDrawable("song" + curr));
                setFavIcon();
                shownTag = curr;
                loadsong(curr);
                String str = App.instance().getStringResourceByName("song" + curr + "_y");
                if (str.length() < 5) {
                    iv_youtube.setBackground(null);
                    iv_youtube.setBackgroundResource(R.drawable.youtubeg);
                } else {
                    iv_youtube.setBackground(null);
                    iv_youtube.setBackgroundResource(R.drawable.youtube);
                }


            }
        }
    }

    /**
     * True when any part of the line lies in the visible area of the scroll view.
     */
    private boolean isvisible(TextView tv) {
        boolean res = false;
        Rect scrollBounds = new Rect();
        scr.getHitRect(scrollBounds);
        if (tv.getLocalVisibleRect(scrollBounds)) res = true;
        return res;
    }

    public void back(View v) {
        onBackPressed();

    }

    /**
     * A null View only resyncs. A click asks the service for the previous song and refreshes, or
     * just starts the service when unbound.
     */
    public void previous(View v) {
        if (v == null) {
            updatePlayerInterface();
        } else {
            if (isBindedToService()) {
                mService.player_prev();
                updatePlayerInterface();
            } else App.instance().startSoundService();
        }

    }

    public void next(View v) {
        int cu = (int) App.instance().settings.getInt(App.ST_CTAG, 1);
        // Trial builds stop at tag 8, and this also applies to broadcast calls with a null View.
        if (App.istrial && cu >= 8) {
            App.toastLong(getString(R.string.trialnotify));
            return;
        }
        if (v == null) {
            updatePlayerInterface();
        } else {
            if (isBindedToService()) {
                mService.player_next();
                updatePlayerInterface();
            } else App.instance().startSoundService();
        }

    }

    /**
     * Tag of the song whose lyrics are shown, set by init and when updatePlayerInterface loads a
     * new song.
     */
    public int shownTag = 0;
    int timer = 0;

    /**
     * The service returns the new position after skipping, and only non-negative values move the
     * bar. gotoline then repaints and scrolls to the current line.
     */
    public void forward(View v) {
        if (isBindedToService()) {

            int current = mService.fw();
            if (current >= 0) seekbar.setProgress(current);
            gotoline();
        }

    }

    public void backward(View v) {
        if (isBindedToService()) {

            int current = mService.bw();
            if (current >= 0) seekbar.setProgress(current);
            gotoline();
        }

    }

    /**
     * Lyric text size in sp, kept between 10 and 30 by the magnify buttons.
     */
    int lyrics_textsize = 20;

    /**
     * Looks up views and applies saved settings: grey video icon when there is no link, car mode
     * rows, fw/bw buttons from ST_FWBW, equalizer label or hidden row, scroll and repeat icons,
     * text size and favourite icon. It then installs the seek bar listener.
     */
    private void init() {
        iv_youtube = findViewById(R.id.iv_youtube);
        int tag = shownTag = App.instance().settings.getInt(App.ST_CTAG, 1);
        String str = App.instance().getStringResourceByName("song" + tag + "_y");
        if (str.length() < 5) {
            iv_youtube.setBackground(null);
            iv_youtube.setBackgroundResource(R.drawable.youtubeg);
        }


        scr = findViewById(R.id.scr);
        ln_titlee = findViewById(R.id.ln_titlee);
        lnseconds = findViewById(R.id.lnseconds);
        lntools = findViewById(R.id.lntools);
        boolean carmode = App.instance().settings.getBoolean(App.ST_CARMODE, false);
        if (carmode) {
            lnseconds.setVisibility(View.GONE);
            lntools.setVisibility(View.GONE);

        } else {
            lnseconds.setVisibility(View.VISIBLE);
            lntools.setVisibility(View.VISIBLE);
        }
        ImageView ivbw = findViewById(R.id.iv_bw);
        ImageView ivfw = findViewById(R.id.iv_fw);
        boolean fwbw = App.instance().settings.getBoolean(App.ST_FWBW, false);
        if (fwbw) {
            ivbw.setVisibility(View.VISIBLE);
            ivfw.setVisibility(View.VISIBLE);
        } else {
            ivbw.setVisibility(View.GONE);
            ivfw.setVisibility(View.GONE);
        }
        LinearLayout lneq = findViewById(R.id.lneq);
        String preset = App.instance().settings.getString(App.ST_PRESET, "99");
        // The preset string "99" hides the equalizer row. Any other value is parsed as an index
        // into App.presets.
        if (preset.equalsIgnoreCase("99")) {
            lneq.setVisibility(View.GONE);

            Space speq = findViewById(R.id.speq);
            speq.setVisibility(View.GONE);
        } else {
            TextView tveq = findViewById(R.id.tveq);
            tveq.setText(App.instance().presets.get(Integer.parseInt(preset)));
        }
        seekbar = findViewById(R.id.seekBar);
        tv_title1 = findViewById(R.id.tv_title1);
        tv_title2 = findViewById(R.id.tv_title2);
        tv_duration = findViewById(R.id.tv_duration);


        tv_current = findViewById(R.id.tv_current);
        tv_timer = findViewById(R.id.tv_timer);
        tv_timer_value = findViewById(R.id.tv_timer_value);
        tv_current.setText(ArabicUtil.convertDigits("00:00"));

        iv_play_pause = findViewById(R.id.iv_play_pause);
        iv_repeat_onoff = findViewById(R.id.iv_repeat_onoff);
        iv_icon = findViewById(R.id.iv_icon);
        iv_heart = findViewById(R.id.iv_heart);
        iv_scroll = findViewById(R.id.iv_scroll);
        iv_scroll.setBackground(null);
        if (autoScroll)
            iv_scroll.setBackgroundResource(R.drawable.scrolltoy);
        else iv_scroll.setBackgroundResource(R.drawable.scrolltow);
        // Repeat modes 0, 1 and 2 map to the off, single and all-repeat icons.
        int r = App.instance().settings.getInt(App.ST_REPEAT, 0);
        if (r == 0) {
            iv_repeat_onoff.setBackground(null);
            iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat_off);
        }
        if (r == 1) {
            iv_repeat_onoff.setBackground(null);
            iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat_this);


        }
        if (r == 2) {
            iv_repeat_onoff.setBackground(null);
            iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat);


        }

        tv_timer.setTypeface(App.instance().typefaceNasim);
        tv_timer_value.setTypeface(App.instance().typefaceNasim);

        lyrics_textsize = App.instance().settings.getInt(App.ST_LYRICS_TEXT_SIZE, 20);
        setFavIcon();

        // Dragging seeks live and updates the time label. Releasing seeks once more to the final
        // value, resyncs currentItem from the shared mediaPlayer position and jumps to that line.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int progress = seekBar.getProgress();
                if (isBindedToService())

                    mService.player_SeekTo(progress);
                else if (App.instance().mediaPlayer != null) {

                    try {
                        App.instance().mediaPlayer.seekTo(progress);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                if (App.instance().mediaPlayer != null) {
                    try {
                        resetCurrent(App.instance().mediaPlayer.getCurrentPosition());
                        gotoline();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {

                    setCurrentTime(progress);

                    if (isBindedToService())
                        mService.player_SeekTo(progress);
                    else if (App.instance().mediaPlayer != null) {
                        try {
                            App.instance().mediaPlayer.seekTo(progress);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // Lets the next highlight pass whiten the lines left over from before the
                    // seek.
                    allowToClearTvColors = true;
                }

            }
        });


    }

    /**
     * Favourites are one string starting with "fav:", with each tag wrapped in '#', for example
     * "fav:#3##12#". Searching for "#3#" keeps tag 3 from matching inside 13.
     */
    private void setFavIcon() {
        int curr = App.instance().settings.getInt(App.ST_CTAG, 1);
        String all = App.instance().settings.getString(App.ST_FAV, "fav:");
        if (all.indexOf("#" + curr + "#") >= 0) {
            iv_heart.setBackground(null);
            iv_heart.setBackgroundResource(R.drawable.ic_hearton);

        } else {
            iv_heart.setBackground(null);
            iv_heart.setBackgroundResource(R.drawable.ic_heart);

        }
    }


    /**
     * Converts milliseconds to mm:ss. For example, 75000 gives "01:15".
     */
    private void setCurrentTime(int progress) {
        String hms = String.format("%02d:%02d", MILLISECONDS.toMinutes(progress), MILLISECONDS.toSeconds(progress) - MINUTES.toSeconds(MILLISECONDS.toMinutes(progress)));

        tv_current.setText(ArabicUtil.convertDigits(hms));
    }

    /**
     * Shrinks every line by 1 sp, down to 10, and saves the new size for later loads.
     */
    public void magnify_minus(View v) {

        if (lyrics_textsize > 10) {
            lyrics_textsize--;
            App.instance().editor.putInt(App.ST_LYRICS_TEXT_SIZE, lyrics_textsize);
            App.instance().editor.apply();
            for (int i = 0; i < ln_tvs.getChildCount(); i++) {

                ((TextView) ln_tvs.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, lyrics_textsize);
            }

        }

    }

    /**
     * Grows every line by 1 sp, up to 30, and saves the new size.
     */
    public void magnify_plus(View v) {
        if (lyrics_textsize < 30) {
            lyrics_textsize++;
            App.instance().editor.putInt(App.ST_LYRICS_TEXT_SIZE, lyrics_textsize);
            App.instance().editor.apply();
            for (int i = 0; i < ln_tvs.getChildCount(); i++) {

                ((TextView) ln_tvs.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, lyrics_textsize);
            }

        }


    }

    /**
     * Toggles auto-scroll in settings and in autoScroll. Turning it on jumps to the current line
     * immediately.
     */
    public void scroll(View v) {

        boolean can = App.instance().settings.getBoolean(App.ST_SCROLL, false);
        App.instance().editor.putBoolean(App.ST_SCROLL, !can);
        App.instance().editor.apply();
        iv_scroll.setBackground(null);
        if (!can) {
            iv_scroll.setBackgroundResource(R.drawable.scrolltoy);

            autoScroll = true;
            gotoline();
            App.toastShort(getString(R.string.scrollon));

        } else {
            iv_scroll.setBackgroundResource(R.drawable.scrolltow);
            autoScroll = false;
            App.toastShort(getString(R.string.scrolloff));
        }
    }

    /**
     * Removes the tag's "#n#" marker when present, otherwise appends it, then updates the heart
     * icon.
     */
    public void heart(View v) {
        int curr = App.instance().settings.getInt(App.ST_CTAG, 1);
        String all = App.instance().settings.getString(App.ST_FAV, "fav:");
        if (all.indexOf("#" + curr + "#") >= 0) {
            String res = all.replaceAll("#" + curr + "#", "");
            App.instance().editor.putString(App.ST_FAV, res);
            App.instance().editor.apply();
            iv_heart.setBackground(null);
            iv_heart.setBackgroundResource(R.drawable.ic_heart);

        } else {
            String res = all + "#" + curr + "#";
            App.instance().editor.putString(App.ST_FAV, res);
            App.instance().editor.apply();
            iv_heart.setBackground(null);
            iv_heart.setBackgroundResource(R.drawable.ic_hearton);

        }

    }

    /**
     * Cycles repeat 0 → 1 → 2 → 0 (a stored 2 becomes 3 and wraps to 0), but only while the shared
     * mediaPlayer exists. The bound service is then told to switch mode.
     */
    public void repeat_onoff(View v) {
        if (App.instance().mediaPlayer != null) {

            int status = App.instance().settings.getInt(App.ST_REPEAT, 0) + 1;
            if (status > 2) status = 0;

            App.instance().editor.putInt(App.ST_REPEAT, status);
            App.instance().editor.apply();
            if (status == 0) {
                iv_repeat_onoff.setBackground(null);
                iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat_off);
                App.toastShort(getString(R.string.repeat_0));

            }
            if (status == 1) {
                iv_repeat_onoff.setBackground(null);
                iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat_this);

                App.toastShort(getString(R.string.repeat_1));
            }
            if (status == 2) {
                iv_repeat_onoff.setBackground(null);
                iv_repeat_onoff.setBackgroundResource(R.drawable.ic_repeat);

                App.toastShort(getString(R.string.repeat_2));
            }
            if (isBindedToService()) {
                mService.player_changeRepeatMode();
            }
        }


    }


    /**
     * One timing entry: the start and end in ms, which resetCurrent treats as inclusive, and the
     * ids of the line views to highlight for it.
     */
    class item {

        public int pfrom = 0, pto = 0;
        public ArrayList<Integer> tv_ids_to_colored = new ArrayList<Integer>();

    }

    /**
     * Stops the service's playback, unbinds, resets the controls and ends the update loop.
     * closeclicked stops onResume from restarting the service until updatePlayerInterface clears
     * it.
     */
    public void closeClicked(View v) {
        closeclicked = true;
        if (isBindedToService()) {
            mService.setStop();

            unbindFromService();
        }
        iv_play_pause.setBackground(null);
        iv_play_pause.setBackgroundResource(R.drawable.ic_play);
        seekbar.setProgress(0);
        setCurrentTime(0);
        if (durationHandler != null) {
            durationHandler.removeCallbacks(updateSeekBarTime);
            durationHandler = null;

        }


    }


    /**
     * Moves to the next stored preset index and wraps to 0 at the end of App.presets. The default
     * "99" becomes 100, which wraps to 0 when there are at most 100 presets. The index is saved as
     * a string and applied through the service when bound.
     */
    public void change_equalizer(View v) {
        short select = Short.parseShort(App.instance().settings.getString(App.ST_PRESET, "99"));
        select++;
        if (select >= App.instance().presets.size()) select = 0;
        String preset = App.instance().presets.get(select);
        TextView tveq = findViewById(R.id.tveq);
        tveq.setText(preset);
        App.instance().editor.putString(App.ST_PRESET, "" + select);
        App.instance().editor.apply();
        if (isBindedToService()) mService.usePreset(select);

    }
}

/*
 * Shows the song catalogue as a grid of tiles built in code, each with a cover image and two title
 * lines, and can narrow the grid to favourites or to search matches. It also shows a small player
 * bar bound to SoundService. onCreate and onConfigurationChanged choose mode 1 or 2 from the
 * orientation and call init, which finds the views again, wires the search box and fills the grid
 * through createLayout. Typing three or more characters runs search, which collects matching song
 * numbers in strindex and rebuilds the grid through recreateLayout. Tile taps go to clicked, and
 * notification broadcasts go to the same play, next, previous and close methods as the bar's
 * buttons.
 */
package ir.telrolix.englishsongs;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import org.json.JSONObject;

public class songList_Activity extends AppCompatActivity {
    /**
     * Set in onCreate to the newest instance of this screen, so it holds whichever instance was
     * created last.
     */
    public static songList_Activity sna;
    /**
     * Songs are numbered from 1 to this count, and their texts and drawables are looked up by
     * resource names built from "song" plus the number.
     */
    public static int songCount = 30;
    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, the constants that createLayout
     * and recreateLayout compare mode against.
     */
    int mode;
    LinearLayout lngrid;
    SeekBar seekbar;
    /**
     * Non-null only while the one-second seek bar refresh is scheduled; updatePlayerInterface
     * starts the refresh only when this is null, and onPause and closeClicked clear it.
     */
    private Handler durationHandler;
    private int duration;
    private int elapsedTime;
    LinearLayout lnplayer;
    ImageView iv_play_pause;
    TextView tv_title1, tv_title2;
    LinearLayout ln_empty, ln_song;
    /**
     * Favourite song numbers as read from settings, each wrapped as "#n#"; the default "fav:"
     * holds no '#' and so counts as an empty list.
     */
    String fav;
    boolean fromFav;
    /**
     * Last text searched for, passed to the player screen as the "search" extra while search
     * results are shown.
     */
    String target;
    /**
     * The connection result arrives asynchronously after bindService; onServiceConnected stores
     * the service and refreshes the bar, while onServiceDisconnected only clears mBound and leaves
     * mService set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SoundService.LocalBinder mLocalBinder = (SoundService.LocalBinder) binder;
            mService = mLocalBinder.getService();
            mBound = true;
            updatePlayerInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    /**
     * Stays 0 until the first onResume of this instance gets past the lastActivity check, which
     * tells the first resume apart from later ones.
     */
    int resumedBefore = 0;
    EditText searchEditText;
    /**
     * Turned on when the screen is opened with the "changesong" extra; taps then store a song
     * choice instead of playing it, and search does nothing.
     */
    boolean pickupMode = false;
    /**
     * Slot number from the "ltc" extra, used in the settings key "itemtoload" plus slot that
     * receives the chosen song.
     */
    int locToChange = 1;
    boolean InterAdDisplayed = false;

    /**
     * Unbinding here releases the service connection that bindToService opened, so it does not
     * outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    /**
     * While search results are shown (gridStatus false), back restores the full grid and empties
     * the search box instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (!gridStatus) {
            init(mode);
            // Clearing the text fires the TextWatcher with length 0, which calls init again only
            // if gridStatus is still false, which happens when init did not run createLayout.
            searchEditText.setText("");
            searchEditText.clearFocus();

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs without a title bar, full screen and with the action bar hidden, then builds the grid
     * for the current orientation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_song_list);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.hide();
        }
        sna = this;

        InterAdDisplayed = false;

        // The current orientation decides the tile sizes and spacing that createLayout uses.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mode = Configuration.ORIENTATION_LANDSCAPE;
            init(mode);

        } else {
            mode = Configuration.ORIENTATION_PORTRAIT;
            init(mode);
        }

    }

    /**
     * Inflates the layout again and reruns init so that every view field points at the new views;
     * orientations other than portrait and landscape leave the screen unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_song_list);
            mode = Configuration.ORIENTATION_LANDSCAPE;
            init(mode);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_song_list);
            mode = Configuration.ORIENTATION_PORTRAIT;
            init(mode);
        }
    }

    @Override
    protected void onResume() {

        // Each action is the R.string.pre_action prefix joined with an App action name; the
        // receiver compares against the same joined strings.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_PLAY_PAUSE);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_NEXT);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_PREV);
        intentFilter.addAction(getString(R.string.pre_action) + App.ACTION_CLOSE);

        // The overload with a receiver flag exists from API 33; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        super.onResume();

        // Coming back from another screen while search results were shown resets the screen to the
        // full grid.
        if (!gridStatus) {
            init(mode);
            searchEditText.setText("");
            searchEditText.clearFocus();

        }
        // Reads the value left by the previous onResume and then writes 2. If an instance finds 2
        // already stored on its first resume (resumedBefore is 0), it finishes at once. For
        // example, the first launch reads 0 and continues; its later resumes skip the check
        // because resumedBefore is then 1.
        int lastActivity = App.instance().settings.getInt("lastActivity_OnResume", 0);
        App.instance().editor.putInt("lastActivity_OnResume", 2);
        App.instance().editor.apply();

        if ((lastActivity == 2) && (resumedBefore == 0)) {
            finish();
            return;
        }

        resumedBefore = 1;

        // When the sound service is not in the foreground the bar stays hidden; otherwise the bar
        // is refreshed now or, after binding, from onServiceConnected.
        if (!App.instance().isServiceRunningInForeGround(this.getPackageName() + ".SoundService")) {
            lnplayer.setVisibility(View.GONE);

        } else {
            if (isBindedToService()) {
                updatePlayerInterface();
            } else {
                bindToService();
            }
        }

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // pickupMode is set before the text changes, so the TextWatcher's call to search returns
        // at once instead of searching for the prompt text.
        if (getIntent().hasExtra("changesong")) {
            pickupMode = true;
            searchEditText.setEnabled(false);
            searchEditText.setText(getString(R.string.pickupsong));
            locToChange = getIntent().getIntExtra("ltc", 1);
        }


    }

    /**
     * Unregisters the receiver that onResume registered, keeping the two calls paired, and stops
     * the seek bar refresh while the screen is hidden.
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
     * Counts as bound only when mService is set and reports itself active, whatever mBound says.
     */
    private boolean isBindedToService() {
        return (mService != null && mService.isActive());
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed, and the binder arrives later in mConnection;
     * any exception thrown by binding is ignored.
     */
    private void bindToService() {
        try {
            if (!isBindedToService()) {
                Intent intent = new Intent(this, SoundService.class);
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unbinds if either flag shows a connection, then clears both so repeated calls do nothing; an
     * exception from unbindService is ignored.
     */
    private void unbindFromService() {
        try {
            if ((mBound == true) || (mService != null)) {
                unbindService(mConnection);
                mBound = false;
                mService = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Time in milliseconds of the last tile tap that clicked accepted.
     */
    long lasttime = 0;

    public void clicked(View view) {
        // Taps closer than 500 ms to the last accepted one are dropped; for example, taps at 1000,
        // 1400 and 1600 ms run only at 1000 and 1600.
        if (System.currentTimeMillis() - lasttime < 500) {
            return;
        }
        lasttime = System.currentTimeMillis();


        // The tag holds the song number that createLayout or recreateLayout set on the tile.
        int songtag = Integer.parseInt(view.getTag().toString());
        // In trial mode only songs 1 to 8 open; higher numbers show the activation dialog, the
        // same limit that picks gray cover images.
        if (App.istrial && (songtag > 8))
            showActivationDialog();
        else {
            if (pickupMode) {
                String num = view.getTag().toString();
                // In pickup mode the chosen number is saved for slot locToChange and MainActivity
                // is flagged, then onBackPressed leaves the screen because the grid is shown.
                MainActivity.songchanged = true;
                App.instance().editor.putInt("itemtoload" + locToChange, Integer.parseInt(num));
                App.instance().editor.apply();
                onBackPressed();
                App.toastShort(getString(R.string.songchanged));

            } else {
                // Opens the player with the tapped song; "search" carries the search text while
                // results are shown and "no" otherwise.
                Intent intent = new Intent(this, musicPlayer_Activity2.class);
                intent.putExtra("tag", view.getTag().toString());
                if (!gridStatus) {
                    intent.putExtra("search", target);
                } else {
                    intent.putExtra("search", "no");
                }

                startActivity(intent);
            }
        }

    }

    /**
     * Builds the activation dialog, which shows the device id with a copy button and two contact
     * links, and sends an entered code to ActivationHelper.
     */
    private void showActivationDialog() {

        View dv = getLayoutInflater().inflate(R.layout.dialog_activation, null);
        EditText etCode = dv.findViewById(R.id.etCode);
        Button btnActivate = dv.findViewById(R.id.btnActivate);
        Button btnCopy = dv.findViewById(R.id.btnCopy);
        TextView tvDeviceId = dv.findViewById(R.id.tvDeviceId);
        TextView tvEmail = dv.findViewById(R.id.tvEmail);
        TextView tvTelegram = dv.findViewById(R.id.tvTelegram);

        // The ANDROID_ID value is shown in the dialog and is what the copy button puts on the
        // clipboard.
        String deviceId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        tvDeviceId.setText(deviceId);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setView(dv)
                .setCancelable(true)
                .create();

        // A transparent window background lets the dialog layout's own background shape show
        // without the default frame.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
        }

        btnActivate.setOnClickListener(v -> {
            // The code must be exactly 15 characters long; anything else shows a message and sends
            // no request.
            if (etCode.getText().toString().length() != 15) {
                Toast.makeText(App.instance(), "کد باید ۱۵ رقم باشد", Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays disabled while a request is pending and is enabled again in both
            // callbacks.
            btnActivate.setEnabled(false);

            // When the ST_BADUSER setting is true, a message is shown and no request is made.
            if (App.instance().settings.getBoolean("ST_BADUSER", false)) {
                Toast.makeText(App.instance(), "به دلایل اخلاقی شما قادر به فعالسازی این برنامه نیستید!", Toast.LENGTH_SHORT).show();
                return;
            }

            // The callback's JSON "status" field selects the outcome: success, expired, not_found,
            // or any other value shown as invalid input.
            ActivationHelper.activate(App.instance(), etCode.getText().toString(), new ActivationHelper.Callback() {
                @Override
                public void onResult(JSONObject res) {
                    btnActivate.setEnabled(true);
                    switch (res.optString("status")) {
                        case "success":
                            // On success, trial mode is turned off both in settings and in
                            // App.istrial, the code is saved, the "remaining" count is shown, and
                            // the dialog closes before onBackPressed leaves the screen.
                            App.instance().editor.putBoolean("ST_ISTRIAL", false);
                            App.instance().editor.apply();
                            App.istrial = false;
                            int remaining = res.optInt("remaining");
                            Toast.makeText(App.instance(),
                                    "فعال شد. " + remaining + " بار دیگر می\u200cتوانید با این کد فعال\u200cسازی کنید",
                                    Toast.LENGTH_LONG).show();

                            App.instance().editor.putString("ST_REGISTRATIONCODE", etCode.getText().toString());
                            App.instance().editor.apply();
                            dlg.dismiss();
                            onBackPressed();
                            break;

                        case "expired":
                            Toast.makeText(App.instance(), "این کد ۳ بار استفاده شده و منقضی شده است", Toast.LENGTH_LONG).show();
                            btnActivate.setEnabled(true);
                            break;

                        case "not_found":
                            Toast.makeText(App.instance(), "کد نامعتبر است", Toast.LENGTH_SHORT).show();
                            btnActivate.setEnabled(true);
                            break;

                        default:
                            Toast.makeText(App.instance(), "ورودی نامعتبر", Toast.LENGTH_SHORT).show();
                            btnActivate.setEnabled(true);
                            break;
                    }
                }

                @Override
                public void onError(Exception e) {
                    btnActivate.setEnabled(true);
                    Toast.makeText(App.instance(), "خطا در اتصال به اینترنت", Toast.LENGTH_SHORT).show();
                }
            });
        });


        // Copies the device id to the clipboard; exceptions are printed and the dialog stays open.
        btnCopy.setOnClickListener(v -> {
            try {
                ClipboardManager cp = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                cp.setPrimaryClip(ClipData.newPlainText("Android ID", deviceId));
                Toast.makeText(App.instance(), "آیدی اندروید کپی شد", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // The email link opens a SENDTO intent whose URI comes from a string resource; if no app
        // can handle it, the exception is caught and printed.
        tvEmail.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(getString(R.string.seller_emailBuy)));
                startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        tvTelegram.setOnClickListener(v -> {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.seller_telegram)));
                startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // The window width is set after show(); the dialog gets 90 percent of the screen width,
        // for example 972 px on a screen 1080 px wide.
        dlg.show();
        if (dlg.getWindow() != null) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            dlg.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A null view means the call came from a notification broadcast, where the service has already
     * acted, so only the bar is refreshed; when not bound, the sound service is started instead.
     */
    public void previous(View view) {
        if (view == null) {
            updatePlayerInterface();
            return;
        }
        if (isBindedToService()) {
            mService.player_prev();
            updatePlayerInterface();
        } else {
            App.instance().startSoundService();
        }
    }

    public void next(View view) {
        if (view == null) {
            updatePlayerInterface();
            return;
        }
        if (isBindedToService()) {
            mService.player_next();
            updatePlayerInterface();
        } else {
            App.instance().startSoundService();
        }
    }

    /**
     * Status 2 is switched to 1 and 1 to 2; status 0 starts the service. In updatePlayerInterface,
     * 2 shows the pause icon, while 1 and 3 show the play icon.
     */
    public void play_pause(View view) {
        if (view == null) {
            updatePlayerInterface();
            return;
        }
        if (isBindedToService()) {
            int status = mService.get_playPauseStatus();
            if (status == 2) {
                mService.player_setPlayPause(1);
            }
            if (status == 1) {
                mService.player_setPlayPause(2);
            }
            if (status == 0) {
                App.instance().startSoundService();
            }

            updatePlayerInterface();
        } else {
            App.instance().startSoundService();
        }
    }


    /**
     * Opens the player on the current song stored under ST_CTAG, using 1 when none is stored, and
     * passes the current mBound value.
     */
    public void goto_song(View view) {
        Intent i = new Intent(this, musicPlayer_Activity2.class);
        i.putExtra("tag", String.valueOf(App.instance().settings.getInt(App.ST_CTAG, 1)));
        i.putExtra("mBound", mBound);
        startActivity(i);
    }

    /**
     * When bound, shows the bar, starts the one-second refresh once, and copies the service's
     * status, duration and position into the seek bar and icon. When not bound, it calls
     * closeClicked, which hides the bar.
     */
    private void updatePlayerInterface() {
        if (isBindedToService()) {
            if (lnplayer.getVisibility() == View.GONE) {
                lnplayer.setVisibility(View.VISIBLE);
            }
            if (durationHandler == null) {
                durationHandler = new Handler();
                durationHandler.postDelayed(updateSeekBarTime, 1000);
            }
            int status = mService.get_playPauseStatus();
            duration = mService.get_songDuration();
            elapsedTime = mService.get_playerPosition();

            seekbar.setMax(duration);
            seekbar.setProgress(elapsedTime);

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
            int ctag = App.instance().settings.getInt(App.ST_CTAG, 1);
            String srcAllTemp;
            if (App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                srcAllTemp = App.instance().getStringResourceByName("song" + ctag + "_en");
            else
                srcAllTemp = App.instance().getStringResourceByName("song" + ctag);
            // Each song string must contain '%': the part after it goes to the first title line
            // and the part before it to the second; a string without '%' makes index 1 fail.
            String[] splitstring = srcAllTemp.split("%");

            // Titles and typefaces are set only when the song changed, so the repeated calls from
            // buttons and broadcasts do not redo them.
            if (!splitstring[1].equalsIgnoreCase(tv_title1.getText().toString())) {
                tv_title1.setText(splitstring[1]);
                tv_title2.setText(splitstring[0]);
                if (!App.instance().isStringInEnglish(splitstring[0])) {
                    tv_title1.setTypeface(App.instance().typefaceNasim);
                    tv_title2.setTypeface(App.instance().typefaceNasim);
                } else {
                    tv_title1.setTypeface(null, Typeface.NORMAL);
                    tv_title2.setTypeface(null, Typeface.NORMAL);
                }

            }
        } else {
            closeClicked(null);
        }
    }

    /**
     * Stops playback through the service and unbinds when bound, then cancels the refresh and
     * hides the bar; broadcasts call it with a null view.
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
     * Converts density-independent pixels to pixels, for example 8 dp at density 2.0 gives 16 px.
     */
    private int dpToPixel(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Finds every view again, which is needed after setContentView in onConfigurationChanged,
     * clears the grid, and picks the grid or the empty-favourites panel.
     */
    private void init(int mode) {
        lngrid = findViewById(R.id.lngrid);
        lngrid.removeAllViews();
        ln_empty = findViewById(R.id.ln_empty);
        ln_song = findViewById(R.id.ln_song);
        fav = App.instance().settings.getString(App.ST_FAV, "fav:");
        fromFav = App.instance().settings.getBoolean(App.ST_FROM_FAV, false);
        LinearLayout lnsearch = findViewById(R.id.lnsearch);


        // The search box is hidden while favourites are shown.
        if (fromFav) lnsearch.setVisibility(View.GONE);
        // The grid is built unless favourites mode is on and fav holds no '#'; for example, the
        // default "fav:" shows the empty panel.
        if (!fromFav || fav.indexOf("#") >= 0) {
            ln_song.setVisibility(View.VISIBLE);
            ln_empty.setVisibility(View.GONE);
            createLayout(fav, fromFav, mode);
        } else {
            ln_song.setVisibility(View.GONE);
            ln_empty.setVisibility(View.VISIBLE);
        }

        // init always hides the bar; updatePlayerInterface, called at the end while the service is
        // bound and from onServiceConnected, shows it again.
        lnplayer = findViewById(R.id.ln_smallpalyer);
        lnplayer.setVisibility(View.GONE);
        iv_play_pause = findViewById(R.id.iv_play_pause);
        TextView tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setTypeface(App.instance().typefaceNasim);


        tv_title1 = findViewById(R.id.tv_title1);
        tv_title2 = findViewById(R.id.tv_title2);
        seekbar = findViewById(R.id.seekBar);
        // Dragging seeks App.instance().mediaPlayer directly; fromUser leaves out the setProgress
        // calls made by the refresh, and an IllegalStateException from a player that is not ready
        // is caught.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (App.instance().mediaPlayer != null && fromUser) {
                    try {
                        App.instance().mediaPlayer.seekTo(progress);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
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
        searchEditText = findViewById(R.id.ed);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Three or more characters start a search; shorter text restores the full grid if
                // results were shown.
                if (charSequence.length() >= 3) {
                    search();
                } else {

                    if (!gridStatus) {
                        init(mode);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        if (isBindedToService()) updatePlayerInterface();

    }


    /**
     * Hides the soft keyboard using the window token of the focused view, or of a new view when
     * nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Runs every 1000 ms while bound, setting the seek bar to the service position or to 0 when
     * the position is -1; once unbound it stops posting itself.
     */
    private Runnable updateSeekBarTime = new Runnable() {
        public void run() {

            if (isBindedToService()) {
                //get current position
                elapsedTime = mService.get_playerPosition();
                //set seekbar progress
                if (elapsedTime == -1) {
                    seekbar.setProgress(0);

                } else {
                    seekbar.setProgress(elapsedTime);
                }
                //repeat again in one second
                durationHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Turns each notification action into a call with a null view, so the screen only refreshes or
     * closes the bar without sending the command to the service again.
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
     * Lays out songCount tiles in rows of listcolumns, with rows rounded up: 30 songs in 4 columns
     * gives 7 rows plus 1 for the remainder of 2, so 8 rows. Cells past the last song or past the
     * last favourite are still added but made INVISIBLE, so the last row keeps its alignment.
     */
    private void createLayout(String fav, boolean fromFav, int mode) {

        int width = MainActivity.widthPixels;
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            width = MainActivity.widthPixels;
        }

        // Tile width is a percentage of MainActivity.widthPixels chosen by column count; only 1 to
        // 5 columns have a percentage, so any other count keeps percent at 0.
        int listcolumns = App.instance().settings.getInt(App.ST_LIST_COLUMNS, 4);

        int rows = songCount / listcolumns;
        if ((songCount % listcolumns) != 0) {
            rows = rows + 1;
        }

        int percent = 0;

        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            if (listcolumns == 1) percent = 90;
            if (listcolumns == 2) percent = 45;
            if (listcolumns == 3) percent = 29;
            if (listcolumns == 4) percent = 21;
            if (listcolumns == 5) percent = 17;

        } else {

            if (listcolumns == 1) percent = 90;
            if (listcolumns == 2) percent = 25;
            if (listcolumns == 3) percent = 25;
            if (listcolumns == 4) percent = 21;
            if (listcolumns == 5) percent = 17;
        }


        // For example, 4 columns in portrait on a screen 1080 px wide gives 1080 * 21 / 100 = 226
        // px tiles.
        int imageWidth = (width * percent) / 100;
        int songTag = 0;
        int searchFrom = 1;

        boolean finished = false;

        for (int i = 1; (i <= rows) && (finished == false); i++) {

            LinearLayout ln = new LinearLayout(this);
            LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pr.setMargins(0, 0, 0, dpToPixel(8));
            ln.setLayoutParams(pr);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            // In landscape the spacer weights of 25 divide a sum of 100; in portrait, spacers of
            // weight 1 share the free space equally.
            if (mode == Configuration.ORIENTATION_LANDSCAPE) {
                ln.setWeightSum(100f);
            }


            ln.setId(i * 100);
            ln.setGravity(Gravity.CENTER);

            lngrid.addView(ln);

            for (int j = 1; j <= listcolumns; j++) {

                songTag = songTag + 1;

                // In favourites mode the scan resumes at searchFrom and takes the next number k
                // whose "#k#" is in fav; when none is left, finished is set and the remaining
                // cells become hidden placeholders.
                if (fromFav && !finished) {

                    int pos = -1;
                    int k = searchFrom;
                    while ((k <= songCount) && (pos < 0)) {
                        pos = fav.indexOf("#" + k + "#");
                        if (pos >= 0) {
                            searchFrom = k + 1;
                            songTag = k;
                        }
                        k = k + 1;
                    }

                    if (pos == -1) finished = true;
                }

                if (finished == true) songTag = 1;
                // Without favourites the tag just counts up, and a tag past songCount marks the
                // end; for example, in row 8 of 30 songs in 4 columns, cells 3 and 4 are hidden.
                if (songTag > songCount) {
                    songTag = songCount;
                    finished = true;
                }


                LinearLayout songs = new LinearLayout(this);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                songs.setLayoutParams(parameters);
                songs.setOrientation(LinearLayout.VERTICAL);
                songs.setTag(songTag);

                songs.setClickable(true);
                songs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clicked(view);
                    }
                });

                songs.setId(songTag + 1000);

                ln.addView(songs);

                FrameLayout f = new FrameLayout(this);
                LinearLayout.LayoutParams pfl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                f.setLayoutParams(pfl);
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                iv.setLayoutParams(pi);
                iv.setBackground(null);
                // Trial mode loads the "_gray" cover for songs above 8; the covers are app
                // drawables, so Glide's disk cache is turned off.
                if (App.istrial && (songTag > 8))
                    Glide.with(this).load(App.instance().getResourceIdByNameFromDrawable("song" + songTag + "_gray"
                    )).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);
                else
                    Glide.with(this).load(App.instance().getResourceIdByNameFromDrawable("song" + songTag
                    )).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);

                ImageView ivb = new ImageView(this);
                LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                ivb.setLayoutParams(pb);
                ivb.setBackground(null);
                // The rounded frame image sits on top of the cover in the same FrameLayout and has
                // the same size.
                ivb.setBackgroundResource(R.drawable.rounded);

                f.addView(iv);
                f.addView(ivb);
                songs.addView(f);

                LinearLayout name = new LinearLayout(this);
                LinearLayout.LayoutParams parameters1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                name.setLayoutParams(parameters1);
                name.setOrientation(LinearLayout.VERTICAL);

                // When ST_FA_NAME is true the "_en" strings are used; the typefaceNasim typeface is
                // applied only when it is false.
                String srcAllTemp;
                if (App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    srcAllTemp = App.instance().getStringResourceByName("song" + songTag + "_en");
                else
                    srcAllTemp = App.instance().getStringResourceByName("song" + songTag);
                String[] splitstring = srcAllTemp.split("%");

                TextView tvname = new TextView(this);
                LinearLayout.LayoutParams pname = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvname.setLayoutParams(pname);
                tvname.setText(splitstring[1]);
                tvname.setMaxLines(1);
                tvname.setTextColor(Color.parseColor("#cccccc"));
                tvname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tvname.setGravity(Gravity.CENTER);

                if (!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tvname.setTypeface(App.instance().typefaceNasim);

                TextView tvfamily = new TextView(this);
                LinearLayout.LayoutParams pfamily = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvfamily.setLayoutParams(pfamily);
                tvfamily.setText(splitstring[0]);
                tvfamily.setMaxLines(1);
                tvfamily.setTextColor(Color.parseColor("#999999"));
                tvfamily.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tvfamily.setGravity(Gravity.CENTER);

                if (!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tvfamily.setTypeface(App.instance().typefaceNasim);

                name.addView(tvname);
                name.addView(tvfamily);
                songs.addView(name);

                // Spacers go only between tiles, so a row of 4 tiles has 3 spacers.
                if (j < listcolumns) {
                    View v = new View(this);
                    LinearLayout.LayoutParams dif;
                    if (mode == Configuration.ORIENTATION_LANDSCAPE)
                        dif = new LinearLayout.LayoutParams(0, 20, 25f);
                    else
                        dif = new LinearLayout.LayoutParams(0, 20, 1f);
                    v.setLayoutParams(dif);
                    ln.addView(v);
                }

                if (finished == true) songs.setVisibility(View.INVISIBLE);
            }
        }
        gridStatus = true;
    }

    /**
     * True while the full or favourites grid is shown and false while search results are shown;
     * onBackPressed, onResume and the TextWatcher read it.
     */
    boolean gridStatus = true;
    SoundService mService = null;
    boolean mBound = false;

    /**
     * Builds the grid from the rowsize matches in strindex, in order; for example, 5 matches in 4
     * columns gives 2 rows, and row 2 holds match 5 plus 3 hidden cells.
     */
    private void recreateLayout(String fav, boolean fromFav, int mode, int rowsize) {

        gridStatus = false;
        lngrid.removeAllViews();
        int width = MainActivity.widthPixels;
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            width = MainActivity.widthPixels;
        }

        int listcolumns = App.instance().settings.getInt(App.ST_LIST_COLUMNS, 4);

        int rows = rowsize / listcolumns;

        if ((rowsize % listcolumns) != 0) {
            rows = rows + 1;
        }

        int percent = 0;

        if (mode == Configuration.ORIENTATION_PORTRAIT) {
            if (listcolumns == 1) percent = 90;
            if (listcolumns == 2) percent = 45;
            if (listcolumns == 3) percent = 29;
            if (listcolumns == 4) percent = 21;
            if (listcolumns == 5) percent = 17;

        } else {

            if (listcolumns == 1) percent = 90;
            if (listcolumns == 2) percent = 25;
            if (listcolumns == 3) percent = 25;
            if (listcolumns == 4) percent = 21;
            if (listcolumns == 5) percent = 17;
        }


        int imageWidth = (width * percent) / 100;
        // index into the matched results
        int position = -1;
        int searchFrom = 1;

        boolean finished = false;

        for (int i = 1; (i <= rows) && (finished == false); i++) {
            LinearLayout ln = new LinearLayout(this);
            LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pr.setMargins(0, 0, 0, dpToPixel(8));
            ln.setLayoutParams(pr);
            ln.setOrientation(LinearLayout.HORIZONTAL);
            if (mode == Configuration.ORIENTATION_LANDSCAPE) {
                ln.setWeightSum(100f);
            }


            ln.setId(i * 100);
            ln.setGravity(Gravity.CENTER);

            lngrid.addView(ln);

            for (int j = 1; j <= listcolumns; j++) {
                int songTag;
                position = position + 1;


                // Past the last match the cell reuses the first match's number only to build the
                // tile, and finished stops further rows.
                if (position >= rowsize) {
                    songTag = strindex.get(0);
                    finished = true;
                } else {
                    songTag = strindex.get(position);
                }

                if (fromFav && !finished) {

                    int pos = -1;
                    int k = searchFrom;
                    while ((k <= rowsize) && (pos < 0)) {
                        pos = fav.indexOf("#" + k + "#");
                        if (pos >= 0) {
                            searchFrom = k + 1;
                            songTag = k;
                        }
                        k = k + 1;
                    }

                    if (pos == -1) finished = true;
                }

                if (songTag > songCount) {
                    songTag = rowsize;
                    finished = true;
                }


                LinearLayout songs = new LinearLayout(this);
                LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                songs.setLayoutParams(parameters);
                songs.setOrientation(LinearLayout.VERTICAL);
                songs.setTag(songTag);

                songs.setClickable(true);
                songs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clicked(view);
                    }
                });

                songs.setId(songTag + 1000);

                ln.addView(songs);

                FrameLayout f = new FrameLayout(this);
                LinearLayout.LayoutParams pfl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                f.setLayoutParams(pfl);
                ImageView iv = new ImageView(this);
                LinearLayout.LayoutParams pi = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                iv.setLayoutParams(pi);
                iv.setBackground(null);
                if (App.istrial && (songTag > 8))
                    Glide.with(this).load(App.instance().getResourceIdByNameFromDrawable("song" + songTag + "_gray"
                    )).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);
                else
                    Glide.with(this).load(App.instance().getResourceIdByNameFromDrawable("song" + songTag
                    )).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv);

                ImageView ivb = new ImageView(this);
                LinearLayout.LayoutParams pb = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                ivb.setLayoutParams(pb);
                ivb.setBackground(null);
                ivb.setBackgroundResource(R.drawable.rounded);

                f.addView(iv);
                f.addView(ivb);
                songs.addView(f);

                LinearLayout name = new LinearLayout(this);
                LinearLayout.LayoutParams parameters1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                name.setLayoutParams(parameters1);
                name.setOrientation(LinearLayout.VERTICAL);

                String srcAllTemp;
                if (App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    srcAllTemp = App.instance().getStringResourceByName("song" + songTag + "_en");
                else
                    srcAllTemp = App.instance().getStringResourceByName("song" + songTag);


                String[] splitstring = srcAllTemp.split("%");

                TextView tvname = new TextView(this);
                LinearLayout.LayoutParams pname = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvname.setLayoutParams(pname);
                tvname.setText(splitstring[1]);
                tvname.setMaxLines(1);
                tvname.setTextColor(Color.parseColor("#cccccc"));
                tvname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tvname.setGravity(Gravity.CENTER);

                if (!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tvname.setTypeface(App.instance().typefaceNasim);

                TextView tvfamily = new TextView(this);
                LinearLayout.LayoutParams pfamily = new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvfamily.setLayoutParams(pfamily);
                tvfamily.setText(splitstring[0]);
                tvfamily.setMaxLines(1);
                tvfamily.setTextColor(Color.parseColor("#999999"));
                tvfamily.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                tvfamily.setGravity(Gravity.CENTER);

                if (!App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name))
                    tvfamily.setTypeface(App.instance().typefaceNasim);

                name.addView(tvname);
                name.addView(tvfamily);
                songs.addView(name);


                if (j < listcolumns) {
                    View v = new View(this);
                    LinearLayout.LayoutParams dif;
                    if (mode == Configuration.ORIENTATION_LANDSCAPE)
                        dif = new LinearLayout.LayoutParams(0, 20, 25f);
                    else
                        dif = new LinearLayout.LayoutParams(0, 20, 1f);
                    v.setLayoutParams(dif);
                    ln.addView(v);
                }

                // Cells past the match count are hidden, so partial rows keep their alignment.
                if (position >= rowsize) {
                    songs.setVisibility(View.INVISIBLE);
                }

                if (finished == true) songs.setVisibility(View.INVISIBLE);


            }


        }
    }

    /**
     * Full searchable text of each match, kept in the same order as strindex.
     */
    ArrayList<String> str = new ArrayList<>();

    /**
     * Matching song numbers joined with '%', for example "3%7%12" once the trailing '%' is cut
     * off.
     */
    String foundTags = "";
    ArrayList<Integer> strindex = new ArrayList<>();

    /**
     * For each song, joins its two title strings and its "_text" resource and looks for the search
     * text with indexOf, which is case-sensitive: "love" does not match "Love".
     */
    private void search() {
        if (pickupMode) return;
        foundTags = "";
        searchEditText.setTypeface(App.instance().typefaceNasim);
        target = searchEditText.getText().toString();
        if (target.length() >= 3) {
            int foundcount = 0;
            str.clear();
            strindex.clear();
            for (int i = 1; i <= songCount; i++) {

                String songname_name =
                                App.instance().getStringResourceByName("song" + i) +
                                "_" +
                                        App.instance().getStringResourceByName("song" + i + "_en");


                String songall = songname_name + "_" + App.instance().getStringResourceByName("song" + i + "_text");

                if (songall.indexOf(target) >= 0) {
                    str.add(songall);
                    strindex.add(i);
                    foundTags = foundTags + i + "%";
                    foundcount = foundcount + 1;
                }
            }
            // With matches, the grid shows only those songs; with none, the full grid comes back
            // if results were shown, and a not-found message appears.
            if (foundcount > 0) {
                foundTags = foundTags.substring(0, foundTags.length() - 1);
                recreateLayout(fav, fromFav, mode, foundcount);
            } else {
                if (!gridStatus) init(mode);
                App.toastShort(getString(R.string.notfound));
            }
        }
    }
}

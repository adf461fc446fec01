/*
 * Times song lyrics: it plays a bundled audio resource, shows each lyric line as a tappable
 * TextView, and records when each line starts and ends during playback. starts and ends are
 * parallel lists indexed by line, with 0 meaning unset. A shared openClose flag makes taps
 * alternate between recording a start (blue) and an end (green). After each end or long-press
 * reset, updateEditText rewrites the EditText with every marked line, and the copy button puts
 * that text on the clipboard. Other buttons toggle play/pause and seek one second back or forward.
 */
package ir.telrolix.englishsongs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class setSubtitle extends AppCompatActivity {

    LinearLayout ln_tvs;
    MediaPlayer mMediaPlayer;
    private  SeekBar seekbar;
    ScrollView scr;
    /**
     * Receives every lyric line joined with newlines while the views are built.
     */
    String lyr = "";
    /**
     * starts and ends hold one player position in milliseconds per lyric line, at the same index
     * as the line's tag; 0 means not marked.
     */
    ArrayList<Integer> starts =new ArrayList<>();
    ArrayList<Integer> ends = new ArrayList<>();
    /**
     * True when the next accepted tap records a start, false when it records an end; it is shared
     * by all lines, not kept per line.
     */
    boolean openClose = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_subtitle);


        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.reset();
        mMediaPlayer.release();
        // set data source of player here
        mMediaPlayer = MediaPlayer.create(App.applicationContext,
                App.instance().getRawResourceIdByName("songsub"));
        try {
            mMediaPlayer.start();


        } catch (Exception e) {
            e.printStackTrace();
        }

        scr = findViewById(R.id.scr);

        Button btnp = findViewById(R.id.btnp);
        btnp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(mMediaPlayer.isPlaying()){
                    mMediaPlayer.pause();
                }else{
                    mMediaPlayer.start();
                }

            }
        });

        Button btnc = findViewById(R.id.btnc);
        btnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copies whatever the EditText currently holds to the clipboard as plain text.
                EditText ed =findViewById(R.id.ed);

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", ed.getText().toString());
                clipboard.setPrimaryClip(clip);

            }
        });

        Button btn2 = findViewById(R.id.btn2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(mMediaPlayer != null){
                        int currentPosition = mMediaPlayer.getCurrentPosition();
                        int skipBack = 1000;
                        // Seeks back 1000 ms only while the result stays above 0; at 800 ms
                        // nothing happens.
                        if(currentPosition - skipBack > 0){
                            mMediaPlayer.seekTo(currentPosition - skipBack);
                        }
                    }
                }catch (IllegalStateException ex){
                    ex.printStackTrace();
                }


            }
        });

        Button btn1 = findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if(mMediaPlayer != null){
                        int currentPosition = mMediaPlayer.getCurrentPosition();
                        int duration = mMediaPlayer.getDuration();
                        int skipFwd = 1000;
                        // Seeks forward 1000 ms only if the result stays before the duration; at
                        // 4500 ms of a 5000 ms track nothing happens.
                        if(currentPosition + skipFwd < duration){
                            mMediaPlayer.seekTo(currentPosition + skipFwd);
                        }
                    }
                }catch (IllegalStateException ex){
                    ex.printStackTrace();
                }


            }
        });

        String subtitleText = App.instance().getStringResourceByName("subtext");
        // ln_tvs is null on the first build, hence the guard before clearing it.
        if (ln_tvs != null) {
            ln_tvs.removeAllViews();
        }
        scr.removeAllViews();
        ln_tvs = new LinearLayout(this);
        ln_tvs.setGravity(Gravity.CENTER);
        ln_tvs.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        ln_tvs.setLayoutParams(params);
        // Lines in the subtext resource are separated by '%', so "Hello%World" yields lines with
        // indices 0 and 1.
        String[] lines = subtitleText.split("%");
        LinearLayout.LayoutParams params3 =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.setMargins(0, dpToPixel(7), 0, 0);
        for (int i = 0; i < lines.length; i++) {
            TextView tv = new TextView(this);
            tv.setGravity(Gravity.CENTER);
            tv.setLayoutParams(params3);
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setBackgroundColor(Color.parseColor("#000000"));
            // The id is 1000 plus the index, the same number updateEditText writes as whichTV.
            // The tag is then overwritten with the plain index, which the handlers use to address
            // starts and ends.
            tv.setTag(1000 + i);
            tv.setId(1000 + i);
            tv.setTag(i);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    App.instance().settings.getInt(App.ST_LYRICS_TEXT_SIZE, 20));
            tv.setText(lines[i]);
            lyr = lyr +lines[i]+ "\n";
            // Lines not detected as English get the Nasim typeface.
            if (!App.instance().isStringInEnglish(lines[i])) {
                tv.setTypeface(App.instance().typefaceNasim);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press clears both marks for this line, restores black and resets
                    // openClose, so the next tap records a start.
                    int tag = (int) tv.getTag();
                    starts.set(tag,0);
                    ends.set(tag,0);
                    tv.setBackgroundColor(Color.parseColor("#000000"));
                    openClose  = true;
                    updateEditText();
                    return true;
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) tv.getTag();
                    // Only lines missing a start or an end react, so a finished line ignores taps
                    // until it is long-pressed. Because openClose is shared, after a start on one
                    // line the next tap on any unfinished line records that line's end.
                    if (starts.get(tag) == 0 || ends.get(tag) == 0) {
                        // just for every text
                        if (openClose) {
                            tv.setBackgroundColor(Color.parseColor("#0000ff"));
                            starts.set(tag,mMediaPlayer.getCurrentPosition());
                        } else {
                            tv.setBackgroundColor(Color.parseColor("#00ff00"));
                            ends.set(tag,mMediaPlayer.getCurrentPosition());
                            updateEditText();
                        }
                        openClose = !openClose;
                    }
                }
            });
            // The zero placeholders make index i exist before any handler calls set on it.
            starts.add(0);
            ends.add(0);
            ln_tvs.addView(tv);

        }
        scr.addView(ln_tvs);

    }





    /**
     * Stops the audio with the screen, when it is left or turned.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) mMediaPlayer.release();
    }

    private void updateEditText() {

        EditText ed =findViewById(R.id.ed);
        String timings = "" ;
        for (int i = 0; i < starts.size(); i++) {
            if(starts.get(i) != 0) {
                String whichTV = String.valueOf(i+1000);
                String nextTV = String.valueOf(i+1001);
                timings += String.valueOf(starts.get(i))+"@"+whichTV +  "*"+ nextTV + "@"+String.valueOf(ends.get(i))+"#";
            }
        }
        ed.setText(timings);
    }
    /**
     * Converts dp to pixels with the display density, truncating toward zero.
     */
    private int dpToPixel(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return pixels;
    }
}

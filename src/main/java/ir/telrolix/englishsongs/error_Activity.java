/*
 * Shows a full-screen page with recent log lines that mention this app's package, and lets the
 * user email them. onCreate runs logcat twice over the newest 1000 buffered entries. The first
 * pass only counts matching lines; the second pass renders matches from a computed start index
 * onward as alternately colored TextViews in ln_errors and appends them to errors. send places
 * errors in the body of an ACTION_SEND intent, so it carries only what onCreate gathered.
 */
package ir.telrolix.englishsongs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class error_Activity extends AppCompatActivity {
    LinearLayout ln_errors;
    TextView tverrorr;
    TextView tv_desc;
    ScrollView scr;
    /**
     * Holds every displayed log line, each ending in a newline; it stays empty if logcat could not
     * be read or no line matched.
     */
    String errors = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView below, since Android rejects it
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_error);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        ln_errors = findViewById(R.id.ln_errors);
        tverrorr = findViewById(R.id.tverrorr);
        tv_desc = findViewById(R.id.tv_desc);
        scr = findViewById(R.id.scr);
        tverrorr.setTypeface(App.instance().typefaceNasim);
        tv_desc.setTypeface(App.instance().typefaceNasim);

        try {
            // "-d" dumps the buffer and exits, and "-t 1000" limits it to the newest 1000 entries;
            // this pass only counts lines containing the package name, because the reader can't be
            // rewound.
            Process process = Runtime.getRuntime().exec("logcat -d -t 1000");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            int count = 0;
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                int index = line.indexOf(this.getPackageName());

                if (index >= 0) {
                    count++;
                }
            }
            bufferedReader.close();
            process.destroy();

            // show only the last 200 lines of this app
            int start = 0;
            // For example, 350 matches give start 150, so matches 151 to 350 are shown, while 120
            // matches leave start at 0 so every match is shown.
            if (count > 200) {
                start = count - 200;
            }

            // The first stream is exhausted, so logcat is run again and count restarts from zero
            // to line up with start.
            process = Runtime.getRuntime().exec("logcat -d -t 1000");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            TextView txt ;

            count = 0;
            while ((line = bufferedReader.readLine()) != null) {
                int index = line.indexOf(this.getPackageName());

                if (index >= 0) {
                    count++;

                    if (count > start) {
                        txt = new TextView(this);
                        // Colors alternate between white and amber by the running match count, so
                        // neighbouring entries stand apart.
                        if (count % 2 == 0) {
                            txt.setTextColor(Color.parseColor("#FFFFFF"));
                        } else {
                            txt.setTextColor(Color.parseColor("#FFC300"));
                        }
                        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        txt.setGravity(Gravity.LEFT);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The 7dp top margin is converted to pixels for the current screen
                        // density.
                        layoutParams.setMargins(0, dpToPixel(7), 0, 0);
                        txt.setText(line);
                        txt.setLayoutParams(layoutParams);
                        ln_errors.addView(txt);
                        errors += line + "\n";
                    }
                }
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            // cant read
        }

    }
    /**
     * Scales dp by the display density and truncates toward zero; for example, 7dp at density 2.0
     * gives 14 px.
     */
    private int dpToPixel(int dp)
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pixels = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
        return pixels;
    }

    /**
     * The View parameter fits the click-handler signature and is not read. The chooser lets the
     * user pick which mail app receives the intent.
     */
    public void send(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL ,
                new String[]{"developer@songs.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.errorTextsubject));
        // The body is the errorbody string, a blank line, then the collected log lines.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.errorbody)+"\n\n"+errors);
        startActivity(Intent.createChooser(emailIntent,
                "Pick an Email provider"));

    }
}

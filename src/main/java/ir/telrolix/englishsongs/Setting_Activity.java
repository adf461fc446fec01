/*
 * Shows the app's settings screen and saves each choice as soon as the user changes it. On
 * creation it reads the stored values from App.instance().settings and sets the check boxes and
 * radio buttons to match. Only then are most listeners attached, so this first pass writes nothing
 * back. After that, each listener writes its key through App.instance().editor with apply(). The
 * helpers setThemeTo, setCheckedTo and setCheckedToCol keep each group of radio buttons to a
 * single checked choice by hand.
 */
package ir.telrolix.englishsongs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Setting_Activity extends AppCompatActivity {

    /**
     * Views kept as fields because listeners and helper methods reach them after init() returns;
     * everything else in init() is a local.
     */
    CheckBox chk_forwardbackward, chk_persiantitle, chk_autoupdate;
    RadioButton chk_t2, chk_t1, chk_three, chk_five, chk_ten, chk_c2, chk_c3, chk_c4;
    TextView tv_mizanefwd, tv_3, tv_5, tv_10, tverrorr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws; the flags and
        // hiding the action bar below make the screen fullscreen with no title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// Remove title bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        init();
    }

    private void init() {
        // Set typeface
        tverrorr = findViewById(R.id.tverrorr);
        tverrorr.setTypeface(App.instance().typefaceNasim);

        LinearLayout lnTheme = findViewById(R.id.lntheme);
        ImageView iv_c = findViewById(R.id.iv_c);
        ImageView iv_g = findViewById(R.id.iv_g);
        // Each preview image gets 45% of MainActivity.widthPixels, and its height keeps a 566:345
        // ratio using integer math. For example, 1080 gives 486 wide and 486*345/566 = 296 high.
        // If widthPixels is still 0 here, both images end up 0 by 0.
        int previewWidth = MainActivity.widthPixels * 45 / 100;
        int previewHeight = previewWidth * 345 / 566;
        iv_c.getLayoutParams().width = previewWidth;
        iv_c.getLayoutParams().height = previewHeight;
        iv_g.getLayoutParams().width = previewWidth;
        iv_g.getLayoutParams().height = previewHeight;

        chk_forwardbackward = findViewById(R.id.chk_forwardbackward);
        chk_persiantitle = findViewById(R.id.chk_persiantitle);
        chk_autoupdate = findViewById(R.id.chk_autoupdate);
        chk_t2 = findViewById(R.id.chk_t2);
        chk_t1 = findViewById(R.id.chk_t1);
        chk_three = findViewById(R.id.chk_three);
        chk_five = findViewById(R.id.chk_five);
        chk_ten = findViewById(R.id.chk_ten);

        chk_c2 = findViewById(R.id.chk_c2);
        chk_c3 = findViewById(R.id.chk_c3);
        chk_c4 = findViewById(R.id.chk_c4);
        TextView tv_c2 = findViewById(R.id.tv_c2);
        TextView tv_c3 = findViewById(R.id.tv_c3);
        TextView tv_c4 = findViewById(R.id.tv_c4);
        TextView tv_column = findViewById(R.id.tv_column);

        TextView tv_titl1 = findViewById(R.id.tv_titl1);
        TextView tv_titl2 = findViewById(R.id.tv_titl2);
        TextView tv_titl3 = findViewById(R.id.tv_titl3);
        TextView tv_d1 = findViewById(R.id.tv_d1);
        TextView tv_dq2 = findViewById(R.id.tv_dq2);
        TextView tv_dq1 = findViewById(R.id.tv_dq1);
        TextView tv_t2 = findViewById(R.id.tv_t2);
        TextView tv_t1 = findViewById(R.id.tv_t1);
        tv_mizanefwd = findViewById(R.id.tv_mizanefwd);
        tv_3 = findViewById(R.id.tv_3);
        tv_5 = findViewById(R.id.tv_5);
        tv_10 = findViewById(R.id.tv_10);

        tv_c2.setTypeface(App.instance().typefaceNasim);
        tv_c3.setTypeface(App.instance().typefaceNasim);
        tv_c4.setTypeface(App.instance().typefaceNasim);
        tv_column.setTypeface(App.instance().typefaceNasim);

        tv_titl1.setTypeface(App.instance().typefaceNasim);
        tv_titl3.setTypeface(App.instance().typefaceNasim);
        tv_titl2.setTypeface(App.instance().typefaceNasim);
        tv_d1.setTypeface(App.instance().typefaceNasim);

        tv_3.setTypeface(App.instance().typefaceNasim);
        tv_5.setTypeface(App.instance().typefaceNasim);
        tv_10.setTypeface(App.instance().typefaceNasim);
        tv_dq1.setTypeface(App.instance().typefaceNasim);
        tv_dq2.setTypeface(App.instance().typefaceNasim);


        // read settings
        boolean checkedFwBw = App.instance().settings.getBoolean(App.ST_FWBW, false);
        // Defaults are 5 for the time and 4 for the columns. A stored value other than 3/5/10 or
        // 2/3/4 matches no branch in the helpers, so no button in that group is checked. These
        // calls run before the time and column listeners exist, so nothing is written back.
        int checkedTime = App.instance().settings.getInt(App.ST_FWBW_TIME, 5);
        int settingColumn = App.instance().settings.getInt(App.ST_LIST_COLUMNS, 4);
        setCheckedTo(checkedTime);
        setCheckedToCol(settingColumn);
        boolean theme = App.instance().settings.getBoolean(App.ST_GRAY_LAYOUT, false);
        boolean engtit = App.instance().settings.getBoolean(App.ST_FA_NAME, App.default_fa_name);
        // The auto-update flag is stored under App.ST_CHECKUPDATE, which the listener below and
        // MainActivity's update check also use. It defaults to true.
        boolean autoupdate = App.instance().settings.getBoolean(App.ST_CHECKUPDATE, true);
        // Sets the check box straight from the stored flag; no listener is attached yet, so
        // nothing is saved here.
        if (engtit) {
            chk_persiantitle.setChecked(true);
        } else {
            chk_persiantitle.setChecked(false);
        }
        if (autoupdate) {
            chk_autoupdate.setChecked(true);
        } else {
            chk_autoupdate.setChecked(false);
        }

        // set theme
        setThemeTo(theme);
        // for change theme by radio button
        chk_t1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putBoolean(App.ST_GRAY_LAYOUT, true);
                    App.instance().editor.apply();
                    setThemeTo(true);
                }

            }
        });
        // Mirror of chk_t1: saves the non-gray layout and unchecks chk_t1 through
        // setThemeTo(false).
        chk_t2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putBoolean(App.ST_GRAY_LAYOUT, false);
                    App.instance().editor.apply();
                    setThemeTo(false);
                }
            }
        });

        // Checkbox for Setting Forward backward on and off in detail activity
        chk_forwardbackward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCheckBoxesto(isChecked);
            }
        });

        // Saves the title preference at once, but the toast asks the user to restart, so the new
        // value only takes effect then.
        chk_persiantitle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.instance().editor.putBoolean(App.ST_FA_NAME, b);
                App.instance().editor.apply();
                App.toastLong(getString(R.string.rerun));
            }
        });
        // Besides saving the preference, this also updates App.checkupdate in memory right away;
        // the toast still asks for a restart.
        chk_autoupdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                App.instance().editor.putBoolean(App.ST_CHECKUPDATE, b);
                App.instance().editor.apply();
                App.checkupdate = b;
                App.toastLong(getString(R.string.rerun));
            }
        });

        // Called after the forward/backward listener is attached, so it writes the stored value
        // back to preferences. If it changes the box's state, the listener runs this method once
        // more, and the nested setChecked then changes nothing, so it stops there. The time
        // listeners are not attached yet, so enabling or disabling those buttons here saves no
        // time value.
        updateCheckBoxesto(checkedFwBw);

        // Setting Checkbox forward backward Time duration parameters
        chk_three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Write Settings ST_FWBW_TIME parameters
                    App.instance().editor.putInt(App.ST_FWBW_TIME, 3);
                    App.instance().editor.apply();
                    setCheckedTo(3);
                }
            }
        });
        chk_five.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putInt(App.ST_FWBW_TIME, 5);
                    App.instance().editor.apply();
                    setCheckedTo(5);
                }
            }
        });
        chk_ten.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putInt(App.ST_FWBW_TIME, 10);
                    App.instance().editor.apply();
                    setCheckedTo(10);
                }
            }
        });

        // Setting ChecbBox for columns List parameters
        chk_c2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putInt(App.ST_LIST_COLUMNS, 2);
                    App.instance().editor.apply();
                    setCheckedToCol(2);
                }
            }
        });
        chk_c3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putInt(App.ST_LIST_COLUMNS, 3);
                    App.instance().editor.apply();
                    setCheckedToCol(3);
                }
            }
        });
        chk_c4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    App.instance().editor.putInt(App.ST_LIST_COLUMNS, 4);
                    App.instance().editor.apply();
                    setCheckedToCol(4);
                }
            }
        });
    }

    /**
     * Saves the forward/backward flag and then shows the time group as active or inactive. When
     * the flag is off, the 3/5/10 buttons are disabled and dimmed but keep their checked state, so
     * the stored time is kept for when the feature is turned back on.
     */
    private void updateCheckBoxesto(boolean isChecked) {
        // Write Settings Checkbox forward backward parameters
        App.instance().editor.putBoolean(App.ST_FWBW, isChecked);
        App.instance().editor.apply();

        if (isChecked) {
            // Enable Mode
            chk_forwardbackward.setChecked(true);
            tv_mizanefwd.setTextColor(Color.parseColor("#ffffff"));
            tv_3.setTextColor(Color.parseColor("#ffffff"));
            tv_5.setTextColor(Color.parseColor("#ffffff"));
            tv_10.setTextColor(Color.parseColor("#ffffff"));
            chk_three.setEnabled(true);
            chk_five.setEnabled(true);
            chk_ten.setEnabled(true);
            // The tint lists come from color resources, so the radio circles follow the same
            // active/inactive look as the text colors above.
            chk_three.setButtonTintList(getResources().getColorStateList(R.color.color_white));
            chk_five.setButtonTintList(getResources().getColorStateList(R.color.color_white));
            chk_ten.setButtonTintList(getResources().getColorStateList(R.color.color_white));

        } else {
            // Disabled Mode
            chk_forwardbackward.setChecked(false);
            tv_mizanefwd.setTextColor(Color.parseColor("#999999"));
            tv_3.setTextColor(Color.parseColor("#999999"));
            tv_5.setTextColor(Color.parseColor("#999999"));
            tv_10.setTextColor(Color.parseColor("#999999"));
            chk_three.setEnabled(false);
            chk_five.setEnabled(false);
            chk_ten.setEnabled(false);

            chk_three.setButtonTintList(getResources().getColorStateList(R.color.color_gray));
            chk_five.setButtonTintList(getResources().getColorStateList(R.color.color_gray));
            chk_ten.setButtonTintList(getResources().getColorStateList(R.color.color_gray));
        }

    }

    /**
     * True selects chk_t1 (the gray layout) and false selects chk_t2. Both buttons are always set,
     * so exactly one ends up checked.
     */
    private void setThemeTo(boolean b) {
        if (b) {
            chk_t1.setChecked(true);
            chk_t2.setChecked(false);
        } else {
            chk_t1.setChecked(false);
            chk_t2.setChecked(true);
        }
    }

    /**
     * Checks the button matching ch and unchecks the rest. Each unchecking fires that button's
     * listener with false, and those listeners ignore false, so there is no chain of writes.
     */
    private void setCheckedTo(int ch) {
        if (ch == 3) {
            chk_three.setChecked(true);
            chk_five.setChecked(false);
            chk_ten.setChecked(false);
        }
        if (ch == 5) {
            chk_three.setChecked(false);
            chk_five.setChecked(true);
            chk_ten.setChecked(false);
        }
        if (ch == 10) {
            chk_three.setChecked(false);
            chk_five.setChecked(false);
            chk_ten.setChecked(true);
        }
    }

    /**
     * Works like setCheckedTo for the column buttons; a value outside 2, 3 and 4 changes nothing.
     */
    private void setCheckedToCol(int ch) {
        if (ch == 2) {
            chk_c2.setChecked(true);
            chk_c3.setChecked(false);
            chk_c4.setChecked(false);
        }
        if (ch == 3) {
            chk_c2.setChecked(false);
            chk_c3.setChecked(true);
            chk_c4.setChecked(false);
        }
        if (ch == 4) {
            chk_c2.setChecked(false);
            chk_c3.setChecked(false);
            chk_c4.setChecked(true);
        }
    }

    /**
     * Its View parameter matches the signature of a layout click handler. It saves the gray layout
     * and selects chk_t1. If chk_t1 was not checked yet, its listener fires and writes the same
     * value again.
     */
    public void grayy(View view) {
        App.instance().editor.putBoolean(App.ST_GRAY_LAYOUT, true);
        App.instance().editor.apply();
        setThemeTo(true);
    }

    /**
     * Counterpart of grayy for the non-gray layout, going through chk_t2 in the same way.
     */
    public void colorr(View view) {
        App.instance().editor.putBoolean(App.ST_GRAY_LAYOUT, false);
        App.instance().editor.apply();
        setThemeTo(false);
    }

    /**
     * Opens error_Activity on top of this screen, with no extras.
     */
    public void logcat(View view) {
        Intent ii = new Intent(this, error_Activity.class);
        startActivity(ii);
    }
}

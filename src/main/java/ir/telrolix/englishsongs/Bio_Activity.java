/*
 * Shows the biography screen full screen with no title or action bar, in a scrolling TextView set
 * in the Nasim typeface.
 */
package ir.telrolix.englishsongs;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class Bio_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //removing title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //removing notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_bio_);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        TextView TV_Bio = findViewById(R.id.tv_bio);
        TV_Bio.setMovementMethod(new ScrollingMovementMethod());
        TV_Bio.setTypeface(App.instance().typefaceNasim);
        // Every '%' in the bio resource becomes a line break, so "a%b" is shown as two lines; '%'
        // has no special regex meaning, so it is matched literally.
        String bio = getString(R.string.bio).replaceAll("%","\n");

       TV_Bio.setText(bio);
    }
}

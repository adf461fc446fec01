/*
 * Covers the settings page, the error-log page, the bio page and the lyric-timing tool. Each test
 * reaches its page from the launched menu or opens it directly with Host.open. It checks what the
 * page stores in App.instance().settings and what other screens show afterwards. Outside intents
 * are read from Host.outside, and tool state is read from the clipboard and MediaPlayer.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Settings, the error-log page, the bio page and the lyric-timing tool. */
public class PagesTest extends AppTest {

    @Test
    public void settingsStoreEachChoiceAndShowItAgain() {
        Activity main = Host.launch();
        tap(R.id.iv_setting);
        Activity settings = Host.top();
        // iv_g picks the gray theme, and the settings page marks chk_t1 checked to show it.
        tap(R.id.iv_g);
        assertTrue(((CompoundButton) settings.findViewById(R.id.chk_t1)).isChecked());
        tap(R.id.chk_forwardbackward);
        tap(R.id.chk_ten);
        tap(R.id.chk_persiantitle);
        // Turning the Persian title off toasts that the change needs a restart.
        assertEquals(settings.getString(R.string.rerun), toast());
        tap(R.id.chk_autoupdate);
        tap(R.id.chk_c2);
        assertTrue(App.instance().settings.getBoolean(App.ST_GRAY_LAYOUT, false));
        assertEquals(10, App.instance().settings.getInt(App.ST_FWBW_TIME, 0));
        assertFalse(App.instance().settings.getBoolean(App.ST_FA_NAME, true));
        assertFalse(App.instance().settings.getBoolean(App.ST_CHECKUPDATE, true));
        Host.back();
        // The four menu buttons are compared by the resource id each background drawable was
        // inflated from, so the gray theme shows as the *g gradient resources.
        assertEquals(List.of(R.drawable.back1gradientg, R.drawable.back2gradientg, R.drawable.back3gradientg, R.drawable.back4gradientg), menuBackgrounds(main));
        tap(R.id.iv_setting);
        settings = Host.top();
        // Reopening the page must show every stored choice again; chk_c2 is the two-column choice.
        for (int checked : new int[] {R.id.chk_t1, R.id.chk_forwardbackward, R.id.chk_ten, R.id.chk_c2})
            assertTrue(((CompoundButton) settings.findViewById(checked)).isChecked());
        for (int unchecked : new int[] {R.id.chk_t2, R.id.chk_five, R.id.chk_persiantitle, R.id.chk_autoupdate, R.id.chk_c4})
            assertFalse(((CompoundButton) settings.findViewById(unchecked)).isChecked());
        tap(R.id.chk_forwardbackward);
        assertFalse(settings.findViewById(R.id.chk_ten).isEnabled());
        // Turning forward and backward off disables the ten-second choice and grays its label to
        // #999999.
        assertEquals(Color.parseColor("#999999"), ((TextView) settings.findViewById(R.id.tv_10)).getCurrentTextColor());
        tap(R.id.iv_c);
        Host.back();
        assertEquals(List.of(R.drawable.back1gradient, R.drawable.back2gradient, R.drawable.back3gradient, R.drawable.back4gradient), menuBackgrounds(main));
        tap(R.id.ln11);
        // The list has 30 songs, and two columns give 30 / 2 = 15 rows in lngrid.
        assertEquals(15, ((ViewGroup) Host.top().findViewById(R.id.lngrid)).getChildCount());
    }

    /**
     * Returns the background resource ids of ln11, ln22, ln33 and ln44, in that order.
     */
    private static List<Integer> menuBackgrounds(Activity main) {
        List<Integer> backgrounds = new ArrayList<>();
        for (int button : new int[] {R.id.ln11, R.id.ln22, R.id.ln33, R.id.ln44})
            backgrounds.add(shadowOf(main.findViewById(button).getBackground()).getCreatedFromResId());
        return backgrounds;
    }

    @Test
    public void theErrorLogListsWhatTheAppLoggedAndSendsIt() throws IOException {
        App app = App.instance();
        // Any MediaPlayer data source set to song2's raw resource URI now throws this IOException,
        // so playing song 2 fails inside SoundService.
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + app.getRawResourceIdByName("song2")),
                new IOException("unreadable"));
        // ST_GOTIT skips the first-tap hint, so the tile tap below opens song 2 directly.
        app.editor.putBoolean("ST_GOTIT", true).apply();
        Host.launch();
        tap(Host.top().findViewById(1002));
        Host.back();
        tap(R.id.iv_setting);
        tap(R.id.tverrorr);
        Activity errors = Host.top();
        List<String> lines = texts(errors.findViewById(R.id.ln_errors));
        // The log holds a stack frame from SoundService.play, and every listed line names the
        // app's package.
        assertTrue(lines.stream().anyMatch(line -> line.contains("at ir.telrolix.englishsongs.SoundService.play(")));
        assertTrue(lines.stream().allMatch(line -> line.contains("ir.telrolix.englishsongs")));
        tap(withText(errors, "ارسال"));
        // The send button opens a chooser, and the mail intent itself is the chooser's
        // EXTRA_INTENT.
        Intent mail = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(errors.getString(R.string.errorTextsubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is errorbody, a blank line, then the listed lines joined by newlines with one
        // more newline at the end.
        assertEquals(errors.getString(R.string.errorbody) + "\n\n" + String.join("\n", lines) + "\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bioShowsItsTextWithLineBreaks() {
        Host.launch();
        tap(R.id.ln33);
        // The page shows the bio string with every '%' turned into a line break.
        assertEquals(App.instance().getString(R.string.bio).replace('%', '\n'), text(Host.top(), R.id.tv_bio));
    }

    @Test
    public void timingToolMarksTheStartAndEndOfALine() {
        Activity tool = Host.open(new Intent(App.instance(), setSubtitle.class));
        // The tool's lines are the children of the scroll view's single child.
        ViewGroup lines = (ViewGroup) ((ViewGroup) tool.findViewById(R.id.scr)).getChildAt(0);
        assertEquals(List.of("First line to time", "Second line to time", "Third line to time", "Fourth line to time"), texts(lines));
        MediaPlayer player = ((setSubtitle) tool).mMediaPlayer;
        // The first tap on a line marks its start at the player's current position and colours it
        // blue; the second tap marks the end and colours it green.
        tap(lines.getChildAt(1));
        int start = player.getCurrentPosition();
        assertEquals(Color.BLUE, ((ColorDrawable) lines.getChildAt(1).getBackground()).getColor());
        tap(lines.getChildAt(1));
        // Each tap first lets one second pass, so start and end differ; for example, start 3000
        // and end 4000 give "3000@1001*1002@4000#".
        String timing = start + "@1001*1002@" + player.getCurrentPosition() + "#";
        assertEquals(Color.GREEN, ((ColorDrawable) lines.getChildAt(1).getBackground()).getColor());
        EditText box = tool.findViewById(R.id.ed);
        assertEquals(timing, box.getText().toString());
        tap(R.id.btnc);
        ClipboardManager clipboard = (ClipboardManager) tool.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(timing, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A long press on the line empties the timing box.
        longPress(lines.getChildAt(1));
        assertEquals("", box.getText().toString());
        tap(R.id.btnp);
        assertFalse(player.isPlaying());
        int paused = player.getCurrentPosition();
        tap(R.id.btn1);
        // While paused, btn1 moves the position forward by 1000 ms and btn2 moves it back by the
        // same amount.
        assertEquals(paused + 1000, player.getCurrentPosition());
        tap(R.id.btn2);
        assertEquals(paused, player.getCurrentPosition());
        tap(R.id.btnp);
        assertTrue(player.isPlaying());
        Host.back();
        // Leaving the tool releases its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}

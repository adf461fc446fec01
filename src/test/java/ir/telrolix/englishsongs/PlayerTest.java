package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

/** The player, started from the main menu's first tile. */
public class PlayerTest extends AppTest {

    static Activity openPlayer(int song) {
        App.instance().editor.putBoolean("ST_GOTIT", true).putInt("itemtoload1", song).apply();
        Host.launch();
        tap(Host.top().findViewById(1001));
        return Host.top();
    }

    static int color(Activity player, int line) {
        return ((TextView) player.findViewById(line)).getCurrentTextColor();
    }

    static int background(Activity player, int id) {
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playsTheSongAndHighlightsTheLinePairBeingSung() {
        Activity player = openPlayer(2);
        assertEquals("Paper Boats", text(player, R.id.tv_title1));
        assertEquals("Blue Window", text(player, R.id.tv_title2));
        assertEquals(App.instance().getResourceIdByNameFromDrawable("song2"), background(player, R.id.iv_icon));
        ViewGroup lines = (ViewGroup) ((ScrollView) player.findViewById(R.id.scr)).getChildAt(0);
        assertEquals(16, lines.getChildCount());
        assertEquals("I remember the garden in the morning", text(player, 1000));
        assertTrue(App.instance().mPlayer.isPlaying());
        assertEquals("۰۰:۲۶", text(player, R.id.tv_duration));
        pass(Duration.ofMillis(1500));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1000));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1001));
        pass(Duration.ofMillis(3000));
        assertEquals(Color.WHITE, color(player, 1000));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1003));
        assertEquals("۰۰:۰۴", text(player, R.id.tv_current));
        pass(Duration.ofMillis(7000));
        assertEquals(0, player.findViewById(R.id.scr).getScrollY());
        tap(R.id.iv_scroll);
        assertTrue(App.instance().settings.getBoolean(App.ST_SCROLL, false));
        assertEquals(R.drawable.scrolltoy, background(player, R.id.iv_scroll));
        assertEquals(player.getString(R.string.scrollon), toast());
        pass(Duration.ofSeconds(1));
        assertTrue(player.findViewById(R.id.scr).getScrollY() > 0);
        tap(R.id.iv_scroll);
        assertEquals(player.getString(R.string.scrolloff), toast());
        assertEquals(R.drawable.scrolltow, background(player, R.id.iv_scroll));
    }
}

/*
 * Checks the song player, opened from the menu's first tile with openPlayer. Tests move the device
 * clock with pass and check lyric colours, time labels, the shared App.instance().mPlayer,
 * SoundService's play/pause status and playing tag, drawable resource ids and stored settings.
 * Lyric lines have the view ids 1000 upward, one per line, and lines are highlighted two at a
 * time. Most controls are found by their content descriptions, such as "Next" or "Repeat".
 * DevicePresets gives Robolectric's Equalizer named presets so the equalizer button has something
 * to cycle through.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.time.Duration;

/** The player, started from the main menu's first tile. */
public class PlayerTest extends AppTest {

    /**
     * Sets ST_GOTIT so the tap opens the player directly instead of the hint, puts the given song
     * on the first tile, and returns the player activity.
     */
    static Activity openPlayer(int song) {
        App.instance().editor.putBoolean("ST_GOTIT", true).putInt("itemtoload1", song).apply();
        Host.launch();
        tap(Host.top().findViewById(1001));
        return Host.top();
    }

    /**
     * Current text colour of the lyric line whose view id is given.
     */
    static int color(Activity player, int line) {
        return ((TextView) player.findViewById(line)).getCurrentTextColor();
    }

    /**
     * Resource id the view's background drawable was created from.
     */
    static int background(Activity player, int id) {
        return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playsTheSongAndHighlightsTheLinePairBeingSung() {
        Activity player = openPlayer(2);
        assertEquals("Paper Boats", text(player, R.id.tv_title1));
        assertEquals("Blue Window", text(player, R.id.tv_title2));
        // The cover is the drawable named like the song, here song2.
        assertEquals(App.instance().getResourceIdByNameFromDrawable("song2"), background(player, R.id.iv_icon));
        ViewGroup lines = (ViewGroup) ((ScrollView) player.findViewById(R.id.scr)).getChildAt(0);
        // Song 2 has 16 lyric lines, with the ids 1000 to 1015.
        assertEquals(16, lines.getChildCount());
        assertEquals("I remember the garden in the morning", text(player, 1000));
        assertTrue(App.instance().mPlayer.isPlaying());
        // The duration shows 00:26 in Persian digits.
        assertEquals("۰۰:۲۶", text(player, R.id.tv_duration));
        pass(Duration.ofMillis(1500));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1000));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1001));
        pass(Duration.ofMillis(3000));
        assertEquals(Color.WHITE, color(player, 1000));
        assertEquals(Color.parseColor("#FFC300"), color(player, 1003));
        assertEquals("۰۰:۰۴", text(player, R.id.tv_current));
        pass(Duration.ofMillis(7000));
        View lyrics = player.findViewById(R.id.scr);
        // With auto scroll off, the lyrics have not scrolled even at 11.5 s.
        assertEquals(0, lyrics.getScrollY());
        tap("Current line");
        pass(Duration.ofSeconds(1));
        assertTrue(lyrics.getScrollY() > 0);
        assertTrue(player.findViewById(1007).getBottom() - lyrics.getScrollY() <= lyrics.getHeight());
        tap(R.id.iv_scroll);
        // iv_scroll toggles ST_SCROLL, swapping its icon and toasting on or off.
        assertTrue(App.instance().settings.getBoolean(App.ST_SCROLL, false));
        assertEquals(R.drawable.scrolltoy, background(player, R.id.iv_scroll));
        assertEquals(player.getString(R.string.scrollon), toast());
        tap(R.id.iv_scroll);
        assertEquals(player.getString(R.string.scrolloff), toast());
        assertEquals(R.drawable.scrolltow, background(player, R.id.iv_scroll));
    }

    @Test
    public void controlsPauseSkipSeekAndClose() {
        // Turns forward and backward on with a five-second step.
        App.instance().editor.putBoolean(App.ST_FWBW, true).putInt(App.ST_FWBW_TIME, 5).apply();
        Activity player = openPlayer(2);
        SoundService service = Host.service.get();
        tap(R.id.iv_play_pause);
        // get_playPauseStatus reads 1 while paused and 2 while playing.
        assertEquals(1, service.get_playPauseStatus());
        assertFalse(App.instance().mPlayer.isPlaying());
        assertEquals(R.drawable.ic_play, background(player, R.id.iv_play_pause));
        tap(R.id.iv_play_pause);
        assertEquals(2, service.get_playPauseStatus());
        assertEquals(R.drawable.ic_pause, background(player, R.id.iv_play_pause));
        tap("Next");
        assertEquals("Silver Rain", text(player, R.id.tv_title1));
        assertEquals("I remember the road in the morning", text(player, 1000));
        // Next moves to song 3 and changes the service's playing tag with it.
        assertEquals(3, service.getPlayingTag());
        tap("Previous");
        assertEquals("Paper Boats", text(player, R.id.tv_title1));
        seek(player, 10000);
        Host.idle();
        // The position may differ from the target by up to 100 ms.
        assertEquals(10000, App.instance().mPlayer.getCurrentPosition(), 100);
        tap(R.id.iv_fw);
        // Each tap lets one second pass first, so forward gives 10000 + 1000 + 5000 = 16000.
        assertEquals(16000, App.instance().mPlayer.getCurrentPosition(), 100);
        tap(R.id.iv_bw);
        // Backward gives 16000 + 1000 - 5000 = 12000.
        assertEquals(12000, App.instance().mPlayer.getCurrentPosition(), 100);
        longPress(player.findViewById(1004));
        assertEquals(6500, App.instance().mPlayer.getCurrentPosition(), 100);
        tap("Close");
        assertFalse(SoundService.isServiceRunning);
        assertEquals(R.drawable.ic_play, background(player, R.id.iv_play_pause));
        // Close stops the service and resets the play icon and the clock to 00:00.
        assertEquals("۰۰:۰۰", text(player, R.id.tv_current));
    }

    /**
     * Sets the bar and then calls its listener as a user's drag would, first with fromUser true
     * and then the end of tracking, which is where the player seeks.
     */
    static void seek(Activity player, int position) {
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void aPositionInTheGapBeforeTheMiddleLinePairFindsThatPair() {
        musicPlayer_Activity2 player = (musicPlayer_Activity2) openPlayer(2);
        // Playback first runs on to 20 s; 12200 ms then lies in the gap before the middle pair,
        // and resetCurrent returns 1008, that pair's first line.
        pass(Duration.ofMillis(20000));
        assertEquals(1008, player.resetCurrent(12200));
    }

    @Test
    public void aSongWithoutTimingsPlaysAndItsControlsWork() {
        App.instance().editor.putBoolean(App.ST_FWBW, true).apply();
        musicPlayer_Activity2 player = (musicPlayer_Activity2) openPlayer(2);
        // What parse_sec leaves for a timing resource without entries.
        player.items.clear();
        player.currentItem = null;
        pass(Duration.ofSeconds(2));
        tap(R.id.iv_fw);
        tap(R.id.iv_bw);
        tap("Current line");
        tap(R.id.iv_scroll);
        seek(player, 10000);
        Host.idle();
        assertTrue(App.instance().mPlayer.isPlaying());
        assertEquals(Color.WHITE, color(player, 1000));
    }

    @Test
    public void nextStopsAtTheTrialLimit() {
        // Song 8 is the last one the trial allows, so Next only toasts and the playing tag stays
        // 8.
        Activity player = openPlayer(8);
        tap("Next");
        assertEquals(player.getString(R.string.trialnotify), toast());
        assertEquals(8, Host.service.get().getPlayingTag());
    }

    @Test
    public void repeatHeartTextSizeAndCarModeAreStored() {
        Activity player = openPlayer(1);
        // Repeat cycles through one song (looping), repeat_2 (not looping), then off, which is
        // stored as 0.
        tap("Repeat");
        assertEquals(player.getString(R.string.repeat_1), toast());
        assertEquals(R.drawable.ic_repeat_this, background(player, R.id.iv_repeat_onoff));
        assertTrue(App.instance().mPlayer.isLooping());
        tap("Repeat");
        assertEquals(player.getString(R.string.repeat_2), toast());
        assertEquals(R.drawable.ic_repeat, background(player, R.id.iv_repeat_onoff));
        assertFalse(App.instance().mPlayer.isLooping());
        tap("Repeat");
        assertEquals(0, App.instance().settings.getInt(App.ST_REPEAT, -1));
        assertEquals(R.drawable.ic_repeat_off, background(player, R.id.iv_repeat_onoff));
        tap("Favourite");
        // Favourites are stored as "fav:" followed by each song number between '#' signs.
        assertEquals("fav:#1#", App.instance().settings.getString(App.ST_FAV, ""));
        assertEquals(R.drawable.ic_hearton, background(player, R.id.iv_heart));
        tap("Favourite");
        assertEquals("fav:", App.instance().settings.getString(App.ST_FAV, ""));
        assertEquals(R.drawable.ic_heart, background(player, R.id.iv_heart));
        for (int i = 0; i < 11; i++) tap("Larger text");
        // After eleven taps the stored lyric size is 30; one Smaller tap gives 29 sp, which the
        // first and last lines both use.
        assertEquals(30, App.instance().settings.getInt(App.ST_LYRICS_TEXT_SIZE, 0));
        tap("Smaller text");
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 29, player.getResources().getDisplayMetrics());
        assertEquals(size, ((TextView) player.findViewById(1000)).getTextSize(), 0.01);
        assertEquals(size, ((TextView) player.findViewById(1015)).getTextSize(), 0.01);
        // Tapping a lyric line toggles car mode, which hides the seconds and tool rows and stores
        // ST_CARMODE.
        tap(player.findViewById(1003));
        assertEquals(View.GONE, player.findViewById(R.id.lnseconds).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.lntools).getVisibility());
        assertTrue(App.instance().settings.getBoolean(App.ST_CARMODE, false));
        tap(player.findViewById(1003));
        assertEquals(View.VISIBLE, player.findViewById(R.id.lntools).getVisibility());
    }

    @Test
    @Config(shadows = DevicePresets.class)
    public void equalizerShareAndVideo() {
        Activity player = openPlayer(1);
        assertEquals("Rock", text(player, R.id.tveq));
        // On opening, the player applies preset 1, Rock; each Equalizer tap moves to the next
        // preset and wraps from Jazz to Normal, which is stored as "0".
        assertEquals(1, DevicePresets.used);
        tap("Equalizer");
        assertEquals("Jazz", text(player, R.id.tveq));
        assertEquals(2, DevicePresets.used);
        tap("Equalizer");
        assertEquals("Normal", text(player, R.id.tveq));
        assertEquals("0", App.instance().settings.getString(App.ST_PRESET, ""));
        tap("Share");
        // Share opens a chooser whose wrapped intent carries the lyrics, starting with song 1's
        // first line and containing the sharedfrom text.
        Intent shared = Host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        String lyrics = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(lyrics.startsWith("I remember the window in the morning\n"));
        assertTrue(lyrics.contains(player.getString(R.string.sharedfrom)));
        tap("Video");
        assertEquals("https://video.example/englishsongs/song1", Host.outside.get(1).getDataString());
        // Opening the video pauses playback.
        assertEquals(1, Host.service.get().get_playPauseStatus());
        tap("Next");
        // Song 2 has no video, so its icon is grayed and Video only toasts novideo.
        assertEquals(R.drawable.youtubeg, background(player, R.id.iv_youtube));
        tap("Video");
        assertEquals(player.getString(R.string.novideo), toast());
        shadowOf(App.instance()).checkActivities(true);
        tap("Previous");
        tap("Video");
        assertEquals("مرورگری پیدا نشد", toast());
        // When no activity can open the video link, the app toasts and the player keeps playing.
        assertEquals(2, Host.service.get().get_playPauseStatus());
    }

    /** The device's equalizer presets; Robolectric's Equalizer has none. */
    @Implements(Equalizer.class)
    public static class DevicePresets extends ShadowEqualizer {
        /**
         * Preset names by index; an index outside 0 to 2 throws.
         */
        static final String[] NAMES = {"Normal", "Rock", "Jazz"};
        /**
         * Index of the last preset the app applied, or -1 before any.
         */
        static short used = -1;

        @Implementation
        protected short getNumberOfPresets() {
            return (short) NAMES.length;
        }

        @Implementation
        protected String getPresetName(short preset) {
            return NAMES[preset];
        }

        @Implementation
        protected void usePreset(short preset) {
            used = preset;
        }
    }
}

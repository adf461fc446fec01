/*
 * Drives the main menu under Robolectric. Each test sets any stored choices through
 * App.instance().editor, launches the menu with Host.launch, and acts through AppTest's tap,
 * longPress and Host.back. It then checks the activity in front, view visibility, the latest
 * toast, stored settings and the intents Host.outside recorded in the order they were sent. The
 * menu tiles have the view ids 1001 to 1006, and the stored int "itemtoload" plus the tile number
 * says which song a tile holds.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainMenuTest extends AppTest {

    @Test
    public void showsSixTilesWithCoversAndEnglishTitles() throws Exception {
        Activity main = Host.launch();
        View grid = main.findViewById(R.id.ln_all_but_player);
        // The assertion after waitFor is what fails the test if the covers are still not loaded.
        Host.waitFor(() -> Host.coversLoaded(grid));
        assertTrue(Host.coversLoaded(grid));
        List<String> titles = texts(grid);
        // texts walks every TextView under the grid in order, and each tile gives two of them, so
        // six tiles yield these twelve strings in tile order.
        assertEquals(List.of("Morning Light", "The Placeholders", "Paper Boats", "Blue Window", "Silver Rain", "Northbound",
                "City of Glass", "The Lanterns", "Quiet River", "Maple Street", "Open Road", "Sunday Drivers"), titles);
        // The small player stays hidden because nothing has been played yet.
        assertEquals(View.GONE, main.findViewById(R.id.ln_smallpalyer).getVisibility());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        Host.launch();
        tap(R.id.ln11);
        assertEquals(songList_Activity.class, Host.top().getClass());
        Host.back();
        tap(R.id.ln22);
        // ln22 opens the favourites list, and with no song hearted it shows its empty view instead
        // of a list.
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.ln_empty).getVisibility());
        Host.back();
        tap(R.id.ln33);
        assertEquals(Bio_Activity.class, Host.top().getClass());
        Host.back();
        tap(R.id.iv_setting);
        assertEquals(Setting_Activity.class, Host.top().getClass());
        Host.back();
        tap(R.id.ln44);
        // ln44 leaves the menu in front and only sends a store link, which Host records as the
        // first outside intent.
        assertEquals(MainActivity.class, Host.top().getClass());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.otherapp", Host.outside.get(0).getDataString());
    }

    @Test
    public void firstTileTapShowsTheHintThenTilesOpenTheirSongsUpToTheTrialLimit() {
        // This puts song 9 on the third tile, one above the trial limit of eight songs, so that
        // tile must refuse to open.
        App.instance().editor.putInt("itemtoload3", 9).apply();
        Activity main = Host.launch();
        // ST_GOTIT is not set, so the first tile tap shows the hint overlay instead of opening a
        // song.
        tap(main.findViewById(1001));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_changesong).getVisibility());
        tap(R.id.tv_change);
        assertEquals(View.GONE, main.findViewById(R.id.ln_changesong).getVisibility());
        tap(main.findViewById(1002));
        assertEquals("Paper Boats", text(Host.top(), R.id.tv_title1));
        Host.back();
        tap(main.findViewById(1003));
        // The tap on the third tile leaves the menu in front and only toasts the trial notice.
        assertEquals(main, Host.top());
        assertEquals(main.getString(R.string.trialnotify), toast());
    }

    @Test
    public void longPressOnATilePicksAnotherSongForIt() {
        Activity main = Host.launch();
        // A long press on the fourth tile opens the song list in pick mode, where the search box
        // shows the pick prompt and is disabled.
        longPress(main.findViewById(1004));
        Activity list = Host.top();
        TextView search = list.findViewById(R.id.ed);
        assertEquals(list.getString(R.string.pickupsong), search.getText().toString());
        assertFalse(search.isEnabled());
        tap(list.findViewById(1007));
        assertEquals(main, Host.top());
        assertEquals(main.getString(R.string.songchanged), toast());
        // Picking song 7 stores it under the fourth tile's key, and the tile then shows song 7's
        // two texts.
        assertEquals(7, App.instance().settings.getInt("itemtoload4", 0));
        assertEquals(List.of("Falling Stars", "Night Owls"), texts(main.findViewById(1004)));
    }

    @Test
    public void backShowsTheExitOverlayAndYesClosesTheApp() {
        Activity main = Host.launch();
        // The first tap only shows the hint, which tv_change dismisses; the second tap on the same
        // tile opens the player and starts SoundService.
        tap(main.findViewById(1002));
        tap(main.findViewById(R.id.tv_change));
        tap(main.findViewById(1002));
        Host.back();
        // Leaving the player with back does not stop the service.
        assertTrue(SoundService.isServiceRunning);
        Host.back();
        // On the menu, back alternates between showing and hiding the exit overlay; its No button
        // hides it and its Yes button closes the app.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_exit).getVisibility());
        Host.back();
        assertEquals(View.GONE, main.findViewById(R.id.ln_exit).getVisibility());
        Host.back();
        tap(R.id.tv_no);
        assertEquals(View.GONE, main.findViewById(R.id.ln_exit).getVisibility());
        Host.back();
        tap(R.id.tv_yes);
        assertNull(Host.top());
        assertFalse(SoundService.isServiceRunning);
        // Yes finishes every activity, stops the service and clears the shared player.
        assertNull(App.instance().mPlayer);
    }

    @Test
    public void linksOpenTheSiteTheStoreAndTheShareSheet() {
        Activity main = Host.launch();
        tap(R.id.tvdev);
        Host.back();
        tap(withText(main, "امتیاز به برنامه"));
        tap(withText(main, "معرفی به دوستان"));
        // The site, the rating link and the share sheet reach Host.outside in tap order, at
        // indexes 0, 1 and 2.
        assertEquals(main.getString(R.string.seller_site), Host.outside.get(0).getDataString());
        Intent store = Host.outside.get(1);
        assertEquals("https://play.google.com/store/apps/details?id=ir.telrolix.englishsongs", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        Intent share = Host.outside.get(2);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(store.getDataString(), share.getStringExtra(Intent.EXTRA_TEXT));
        // From here Robolectric refuses intents that no activity resolves, so each link the app
        // opens now fails.
        shadowOf(App.instance()).checkActivities(true);
        tap(withText(main, "امتیاز به برنامه"));
        tap(R.id.tv_no);
        tap(R.id.ln44);
        tap(R.id.tvdev);
        assertEquals(main, Host.top());
        // After the failed openings the menu stays in front, three toasts have been shown in all,
        // and the latest is the no-browser message.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("مرورگری پیدا نشد", toast());
    }

    @Test
    public void theMenuHoldsNoPlayerOrEqualizerOfItsOwn() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of every MediaPlayer created from here on, including
        // those created by the rotation that recreates the menu.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Host.launch();
        Host.rotate("land");
        assertEquals(2, players.size());
        // Both players created across the launch and the rotation have been released, and no audio
        // effect exists, so the menu keeps none alive.
        assertTrue(players.stream().allMatch(player -> player.getState() == ShadowMediaPlayer.State.END));
        assertTrue(ShadowAudioEffect.getAudioEffects().isEmpty());
    }
}

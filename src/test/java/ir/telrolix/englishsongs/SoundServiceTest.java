/*
 * Drives SoundService from its mini player bars and its notification, and checks that both follow
 * the service. Each test opens the player through PlayerTest and goes back or into the list, with
 * Host running the screens and the service. It then checks the bar titles, the service's playing
 * tag and status, the App's player and SoundService.isServiceRunning. Preferences are written
 * before the player opens, except the repeat mode, which is changed while a song plays.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

/** SoundService and the mini player bars that follow it. */
public class SoundServiceTest extends AppTest {

    @Test
    public void miniPlayerBarsFollowAndDriveTheService() {
        Activity main = PlayerTest.openPlayer(2);
        Host.back();
        // After back the player has finished, so the screen now in front is read again instead of
        // keeping the player.
        main = Host.top();
        View bar = main.findViewById(R.id.ln_smallpalyer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Paper Boats", text(main, R.id.tv_title1));
        assertEquals("Blue Window", text(main, R.id.tv_title2));
        tap("Play or pause");
        // One toggle from playing gives status 1. In the notification test a second toggle gives 2
        // and the player plays again.
        assertEquals(1, Host.service.get().get_playPauseStatus());
        assertEquals(R.drawable.ic_play, PlayerTest.background(main, R.id.iv_play_pause));
        tap("Next");
        assertEquals("Silver Rain", text(main, R.id.tv_title1));
        tap("Previous");
        assertEquals("Paper Boats", text(main, R.id.tv_title1));
        // Tapping the bar itself reopens the player on the song now playing; back then returns to
        // the main screen.
        tap(bar);
        assertEquals("Paper Boats", text(Host.top(), R.id.tv_title1));
        Host.back();
        tap(R.id.ln11);
        Activity list = Host.top();
        assertEquals(View.VISIBLE, list.findViewById(R.id.ln_smallpalyer).getVisibility());
        // The notification's next button acts on the service, and the list screen's bar follows it
        // without being tapped.
        tap(notification().findViewById(R.id.iv_next));
        assertEquals("Silver Rain", text(list, R.id.tv_title1));
        tap("Close");
        // Close stops the service, and every bar that follows it is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.ln_smallpalyer).getVisibility());
        assertFalse(SoundService.isServiceRunning);
    }

    @Test
    public void theBarsStayWhileMusicPlaysThroughARotationAndAClearedSearch() {
        // With this preference set, ln11 is expected to carry the back1gradientg background after
        // the rotation.
        App.instance().editor.putBoolean(App.ST_GRAY_LAYOUT, true).apply();
        PlayerTest.openPlayer(2);
        Host.back();
        Activity main = Host.top();
        Host.rotate("land");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_smallpalyer).getVisibility());
        assertEquals("Paper Boats", text(main, R.id.tv_title1));
        assertEquals(R.drawable.back1gradientg, PlayerTest.background(main, R.id.ln11));
        tap(R.id.ln11);
        Activity list = Host.top();
        EditText search = list.findViewById(R.id.ed);
        // Text is typed into the search field before back, and the bar must still show afterwards
        // and after turning back to portrait.
        search.setText("Ocean");
        Host.back();
        assertEquals(View.VISIBLE, list.findViewById(R.id.ln_smallpalyer).getVisibility());
        Host.rotate("port");
        assertEquals(View.VISIBLE, list.findViewById(R.id.ln_smallpalyer).getVisibility());
    }

    /** The notification that the service shows now, as the status bar draws it. */
    static View notification() {
        NotificationManager manager = App.instance().getSystemService(NotificationManager.class);
        // 8466503 is the id the notification test expects as the service's foreground
        // notification.
        Notification notification = shadowOf(manager).getNotification(8466503);
        // contentView is a RemoteViews; applying it into a FrameLayout parent builds real views
        // whose buttons can be found and tapped.
        return notification.contentView.apply(App.instance(), new FrameLayout(App.instance()));
    }

    @Test
    public void theNotificationShowsTheSongAndItsButtonsControlTheService() {
        PlayerTest.openPlayer(2);
        SoundService service = Host.service.get();
        assertEquals(8466503, shadowOf(service).getLastForegroundNotificationId());
        View shown = notification();
        assertEquals(List.of("Paper Boats", "Blue Window"), texts(shown));
        ImageView cover = shown.findViewById(R.id.iv_playing_song);
        // The cover is expected to be the drawable named song2, the art of the song with tag 2.
        assertEquals(App.instance().getResourceIdByNameFromDrawable("song2"), shadowOf(cover.getDrawable()).getCreatedFromResId());
        tap(shown.findViewById(R.id.iv_play_pause));
        assertEquals(1, service.get_playPauseStatus());
        assertFalse(App.instance().mPlayer.isPlaying());
        // The notification is fetched again before each tap, so the button comes from what is
        // shown now and not from the view built earlier.
        tap(notification().findViewById(R.id.iv_play_pause));
        assertEquals(2, service.get_playPauseStatus());
        assertTrue(App.instance().mPlayer.isPlaying());
        tap(notification().findViewById(R.id.iv_next));
        assertEquals(3, service.getPlayingTag());
        tap(notification().findViewById(R.id.iv_prev));
        assertEquals(2, service.getPlayingTag());
        tap(notification().findViewById(R.id.iv_close));
        assertFalse(SoundService.isServiceRunning);
        // Close also clears the App's player, not only the service.
        assertNull(App.instance().mPlayer);
    }

    @Test
    public void atTheEndRepeatAllPlaysTheNextSongAndRepeatOffStops() {
        App.instance().editor.putInt(App.ST_REPEAT, 2).apply();
        PlayerTest.openPlayer(2);
        // Passing one AUDIO_DURATION (26000 ms) lets song 2 end; with repeat mode 2 the service
        // moves on to tag 3.
        pass(Duration.ofMillis(Host.AUDIO_DURATION));
        assertEquals(3, Host.service.get().getPlayingTag());
        Host.back();
        // The repeat mode is switched to 0 while song 3 plays, so when it ends the service stops
        // and the bar hides.
        App.instance().editor.putInt(App.ST_REPEAT, 0).apply();
        View bar = Host.top().findViewById(R.id.ln_smallpalyer);
        assertEquals(View.VISIBLE, bar.getVisibility());
        pass(Duration.ofMillis(Host.AUDIO_DURATION));
        assertFalse(SoundService.isServiceRunning);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void inFavouritesModeNextAndPreviousMoveThroughTheFavourites() {
        // The favourites string holds songs 2 and 5, so next goes 2 to 5, wraps from 5 back to 2,
        // and previous wraps from 2 to 5.
        App.instance().editor.putString(App.ST_FAV, "fav:#2##5#").apply();
        Host.launch();
        tap(R.id.ln22);
        tap(Host.top().findViewById(1002));
        tap("Next");
        assertEquals(5, Host.service.get().getPlayingTag());
        tap("Next");
        assertEquals(2, Host.service.get().getPlayingTag());
        tap("Previous");
        assertEquals(5, Host.service.get().getPlayingTag());
    }
}

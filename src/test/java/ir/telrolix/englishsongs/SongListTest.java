/*
 * Checks the song list and favourites screens that the menu opens. A test reads the grid lngrid:
 * shownSongs collects the song numbers of visible tiles from their tags, and gray samples a tile's
 * cover pixel. It then checks searching, the trial limit's gray covers and activation dialog, and
 * the song a tile opens.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class SongListTest extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsAllSongsInTheStoredColumnsWithGrayCoversAboveTheTrialLimit() throws Exception {
        App.instance().editor.putInt(App.ST_LIST_COLUMNS, 3).apply();
        Host.launch();
        tap(R.id.ln11);
        Activity list = Host.top();
        ViewGroup grid = list.findViewById(R.id.lngrid);
        Host.waitFor(() -> Host.coversLoaded(grid));
        // 30 songs in the stored 3 columns make 10 rows.
        assertEquals(10, grid.getChildCount());
        for (int song = 1; song <= songList_Activity.songCount; song++)
            assertEquals(song > 8, gray(list, song));
        tap(list.findViewById(1008));
        assertEquals("Ocean Song", text(Host.top(), R.id.tv_title1));
    }

    @Test
    public void searchKeepsTheMatchingSongsAndMarksTheTermInTheLyrics() {
        Host.launch();
        tap(R.id.ln11);
        Activity list = Host.top();
        EditText search = list.findViewById(R.id.ed);
        search.setText("Ocean");
        assertEquals(List.of(8), shownSongs(list));
        // The search is case-sensitive: "Ocean" finds song 8, while "ocean" finds nothing and
        // toasts notfound.
        search.setText("ocean");
        assertEquals(list.getString(R.string.notfound), toast());
        search.setText("garden in");
        assertEquals(List.of(2, 12, 22), shownSongs(list));
        Host.back();
        // Back first clears the search and shows all 30 songs again instead of leaving the list.
        assertEquals(30, shownSongs(list).size());
        assertEquals("", search.getText().toString());
        search.setText("garden in");
        tap(list.findViewById(1002));
        Activity player = Host.top();
        assertEquals("Paper Boats", text(player, R.id.tv_title1));
        assertEquals(Color.parseColor("#1e8449"), ((ColorDrawable) player.findViewById(1000).getBackground()).getColor());
        assertNull(player.findViewById(1002).getBackground());
    }

    @Test
    public void favouritesListOnlyTheHeartedSongs() {
        App.instance().editor.putString(App.ST_FAV, "fav:#5##2#").apply();
        Host.launch();
        tap(R.id.ln22);
        // The list follows song order, 2 then 5, not the stored order "#5##2#", and favourites
        // hide the search bar.
        assertEquals(List.of(2, 5), shownSongs(Host.top()));
        assertEquals(View.GONE, Host.top().findViewById(R.id.lnsearch).getVisibility());
    }

    @Test
    public void aSongAboveTheTrialLimitOpensTheActivationDialog() {
        Host.launch();
        tap(R.id.ln11);
        tap(Host.top().findViewById(1009));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows the device id, and btnCopy puts it on the clipboard.
        assertEquals(Host.ANDROID_ID, ((TextView) dialog.findViewById(R.id.tvDeviceId)).getText().toString());
        tap(dialog.findViewById(R.id.btnCopy));
        ClipboardManager clipboard = (ClipboardManager) App.instance().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Host.ANDROID_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(dialog.findViewById(R.id.tvEmail));
        tap(dialog.findViewById(R.id.tvTelegram));
        assertEquals(Intent.ACTION_SENDTO, Host.outside.get(0).getAction());
        assertEquals(App.instance().getString(R.string.seller_emailBuy), Host.outside.get(0).getDataString());
        // The email and messaging links reach Host.outside in tap order.
        assertEquals(App.instance().getString(R.string.seller_telegram), Host.outside.get(1).getDataString());
    }

    /** The songs whose tiles the list shows, in order. */
    private static List<Integer> shownSongs(Activity list) {
        List<Integer> songs = new ArrayList<>();
        ViewGroup grid = list.findViewById(R.id.lngrid);
        for (int row = 0; row < grid.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) grid.getChildAt(row);
            // Only cells tagged with a song number and left visible count, so tiles hidden by a
            // search are skipped.
            for (int i = 0; i < cells.getChildCount(); i++)
                if (cells.getChildAt(i).getTag() != null && cells.getChildAt(i).getVisibility() == View.VISIBLE)
                    songs.add((Integer) cells.getChildAt(i).getTag());
        }
        return songs;
    }

    /** Whether the song's tile shows a gray cover. */
    private static boolean gray(Activity list, int song) {
        // Tile views have the ids 1000 + song, and the cover is the first child of the tile's
        // first child.
        ImageView cover = (ImageView) ((ViewGroup) ((ViewGroup) list.findViewById(1000 + song)).getChildAt(0)).getChildAt(0);
        int pixel = ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(8, 8);
        // A pixel is gray when red, green and blue are equal; for example (120,120,120) is gray
        // and (200,80,40) is not.
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }
}

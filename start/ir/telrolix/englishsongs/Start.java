/*
 * The start: runs the app under Robolectric as a user starts it, from the manifest's launcher, with
 * Host playing the device's part and the stand-in server of stubs/ serving, and writes a picture
 * of the screen to target/start/main.png. The README's start command runs it.
 */
package ir.telrolix.englishsongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Host.PHONE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.install();
        Activity main = Host.launch();
        Host.waitFor(() -> Host.coversLoaded(main.findViewById(R.id.ln_all_but_player)));
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start/main.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main menu is drawn in " + file.getAbsolutePath());
        Host.stopServer();
    }
}

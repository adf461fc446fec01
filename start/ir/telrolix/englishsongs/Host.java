/*
 * The host's part of running the app under Robolectric, shared by the start and the tests; it
 * supplies nothing that the app itself holds. It does for SoundService what a device does, since
 * Robolectric starts and binds no service by itself: a started intent reaches onStartCommand, a
 * bind creates the service first, and a service that stopped itself is destroyed. It tells
 * ShadowMediaPlayer what the bundled audio is, writes the app's log (Log and System.err) to the
 * file that stubs/logcat reads, gives the device an ANDROID_ID, runs the stand-in server of
 * stubs/ with the app pointed at it, opens the screens that the app starts and turns the device.
 */
package ir.telrolix.englishsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

public class Host {
    /** Length of every bundled audio file, in ms. */
    public static final int AUDIO_DURATION = 26000;
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /** A phone-sized screen. */
    public static final String PHONE = "w360dp-h640dp-xhdpi";

    public static ServiceController<SoundService> service;
    private static int startId;
    private static HttpServer server;
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** What the app asked other apps to show: links, shares, mail. */
    public static final List<Intent> outside = new ArrayList<>();
    private static final OutputStream console = new FileOutputStream(FileDescriptor.err);
    private static FileOutputStream log;

    /** Prepares the device for the app, which Robolectric has created from the manifest. */
    public static void install() throws Exception {
        App app = App.instance();
        for (int i = 0; i <= songList_Activity.songCount; i++) {
            int id = app.getRawResourceIdByName(i == 0 ? "songsub" : "song" + i);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(AUDIO_DURATION, 0));
        }
        if (log != null) log.close();
        log = new FileOutputStream(System.getenv("ENGLISHSONGS_LOG"), true);
        ShadowLog.stream = new PrintStream(log, true);
        System.setErr(new PrintStream(new Tee(log), true));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Each run is a new process: nothing that an earlier run left running or set stays.
        if (service != null) service.destroy();
        service = null;
        MainActivity.songchanged = false;
        App.checkupdate = true;
        Field versionChecked = MainActivity.class.getDeclaredField("versionChecked");
        versionChecked.setAccessible(true);
        versionChecked.set(null, false);
        screens.clear();
        outside.clear();
        // A bind creates the service when it is not running, as BIND_AUTO_CREATE does.
        SoundService binderOwner = Robolectric.buildService(SoundService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundService.class),
                binderOwner.new LocalBinder() {
                    @Override
                    SoundService getService() {
                        return running();
                    }
                });
        startServer(StandInServer.CONFIG);
    }

    /** Serves the stand-in server with this config file and points the app at it. */
    public static void startServer(Path config) throws IOException {
        stopServer();
        server = StandInServer.start(0, config);
        String base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("englishsongs.config.url", base + StandInServer.CONFIG_PATH);
        System.setProperty("englishsongs.activation.url", base + StandInServer.ACTIVATE_PATH);
    }

    public static void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    static SoundService running() {
        if (service == null) service = Robolectric.buildService(SoundService.class).create();
        return service.get();
    }

    /** Runs what the app has queued: started services and the main looper's tasks. */
    public static void idle() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(App.instance()).getNextStartedService()) != null) {
                // Robolectric lists the intents of bindService here too; the app binds with an
                // intent that has no action and starts SoundService only with one.
                if (intent.getAction() == null) continue;
                running();
                service.withIntent(intent).startCommand(0, ++startId);
                more = true;
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                more = true;
            }
            while ((intent = shadowOf(App.instance()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(App.instance().getPackageName()))
                    open(intent);
                else
                    outside.add(intent);
                more = true;
            }
            more |= settle();
        }
    }

    /** Idles until the condition holds, for work that the app does on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Opens the manifest's launcher activity, as a tap on the app's icon does. */
    public static Activity launch() {
        App app = App.instance();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens one of the app's screens in front of the others, as the system does for startActivity. */
    public static Activity open(Intent intent) {
        if (!screens.isEmpty()) front().pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        idle();
        return top();
    }

    private static ActivityController<? extends Activity> front() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** The screen in front, or null when the app has closed them all. */
    public static Activity top() {
        return screens.isEmpty() ? null : front().get();
    }

    /** Turns the device; the screen in front takes the change itself or is made again, as its manifest says. */
    public static void rotate(String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        front().configurationChange();
        idle();
    }

    public static void back() {
        top().onBackPressed();
        idle();
    }

    /** Destroys the screens that finished and brings the one now in front back. */
    private static boolean settle() {
        ActivityController<? extends Activity> shown = front();
        boolean changed = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = screens.get(i);
            if (!screen.get().isFinishing()) continue;
            if (screen == shown) screen.pause().stop();
            screen.destroy();
            screens.remove(i);
            changed = true;
        }
        if (changed && !screens.isEmpty() && front() != shown)
            front().restart().resume();
        return changed;
    }

    /** True when every cover under the view, an ImageView without a background, has its picture. */
    public static boolean coversLoaded(View view) {
        if (view instanceof ImageView)
            return view.getBackground() != null || ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!coversLoaded(((ViewGroup) view).getChildAt(i))) return false;
        return true;
    }

    /** Writes to the log file and to the console. */
    private static class Tee extends OutputStream {
        private final OutputStream file;

        Tee(OutputStream file) {
            this.file = file;
        }

        @Override
        public void write(int b) throws IOException {
            file.write(b);
            console.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            file.write(b, off, len);
            console.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            file.flush();
            console.flush();
        }
    }
}

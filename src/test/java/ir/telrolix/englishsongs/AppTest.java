package ir.telrolix.englishsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs each test on a fresh device under Robolectric, with Host playing the device's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.PHONE)
public abstract class AppTest {

    @Before
    public void device() throws Exception {
        Host.install();
    }

    @After
    public void stopServer() {
        Host.stopServer();
    }

    /** Lets time pass on the device's clock. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Host.idle();
    }

    /** A user's tap, a moment after the last one. */
    static void tap(View view) {
        pass(Duration.ofSeconds(1));
        view.performClick();
        Host.idle();
    }

    static void tap(int id) {
        tap(Host.top().findViewById(id));
    }

    static void longPress(View view) {
        pass(Duration.ofSeconds(1));
        view.performLongClick();
        Host.idle();
    }

    /** The view in front that shows this text or has it as its description. */
    static View withText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static void tap(String text) {
        tap(withText(Host.top(), text));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the TextViews under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}

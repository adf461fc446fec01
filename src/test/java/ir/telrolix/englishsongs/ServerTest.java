/*
 * Exercises the app's calls to a server on this machine that Host starts and stops. serve writes a
 * config JSON with "version" and "forbidden" to a temporary file and serves it. The tests cover
 * the update dialog at launch, the check of a stored registration code, and the activation
 * dialog's checks before and after it sends a code.
 */
package ir.telrolix.englishsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The app's calls to the maker's server, answered by the stand-in of stubs/. */
public class ServerTest extends AppTest {

    /**
     * Host serves this file as the remote config.
     */
    private static void serve(String config) throws Exception {
        Path file = Files.createTempFile("config", ".json");
        Files.writeString(file, config);
        Host.startServer(file);
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        // A config version of 1.1 makes the launch show the update dialog with the Persian update
        // message.
        serve("{\"version\": 1.1, \"forbidden\": []}");
        Host.launch();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("ورژن جدید برنامه در دسترس است. لطفا بروزرسانی کنید.", message.getText().toString());
    }

    @Test
    public void withAutomaticUpdatesOffNoUpdateDialogShows() throws Exception {
        App.instance().editor.putBoolean(App.ST_CHECKUPDATE, false).apply();
        serve("{\"version\": 1.1, \"forbidden\": []}");
        Host.launch();
        // With automatic updates off, App.checkupdate turns false and no dialog appears.
        Host.waitFor(() -> !App.checkupdate);
        assertFalse(App.checkupdate);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStoredCodeThatTheServerForbidsTurnsTrialAndBadUserOn() throws Exception {
        // With this registration code stored, the launch turns trial mode and ST_BADUSER on and
        // shows no dialog.
        App.instance().editor.putString(App.ST_REGISTRATIONCODE, "BADCODE00000002").apply();
        Host.launch();
        Host.waitFor(() -> App.instance().settings.getBoolean(App.ST_BADUSER, false));
        assertTrue(App.istrial);
        assertTrue(App.instance().settings.getBoolean(App.ST_ISTRIAL, false));
        assertTrue(App.instance().settings.getBoolean(App.ST_BADUSER, false));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void activationSendsFifteenCharacterCodesAndTheServerRefusesThem() throws Exception {
        Host.launch();
        tap(R.id.ln11);
        // Song 10 is above the trial limit, so tapping its tile opens the activation dialog.
        tap(Host.top().findViewById(1010));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.etCode);
        Host.stopServer();
        code.setText("12345678901234");
        tap(dialog.findViewById(R.id.btnActivate));
        pass(Duration.ofMillis(500));
        // A 14-digit code is refused with a length toast before any connection is made.
        assertEquals("کد باید ۱۵ رقم باشد", toast());
        code.setText("123456789012345");
        tap(dialog.findViewById(R.id.btnActivate));
        // With the server stopped, a 15-digit code ends in the connection-error toast.
        Host.waitFor(() -> "خطا در اتصال به اینترنت".equals(toast()));
        assertEquals("خطا در اتصال به اینترنت", toast());
        Host.startServer(StandInServer.CONFIG);
        tap(dialog.findViewById(R.id.btnActivate));
        Host.waitFor(() -> "کد نامعتبر است".equals(toast()));
        // The server rejects the code, and the app stays in trial.
        assertEquals("کد نامعتبر است", toast());
        assertTrue(App.istrial);
        App.instance().editor.putBoolean(App.ST_BADUSER, true).apply();
        tap(dialog.findViewById(R.id.btnActivate));
        // With ST_BADUSER stored, the button refuses at once, so no wait is needed.
        assertEquals("به دلایل اخلاقی شما قادر به فعالسازی این برنامه نیستید!", toast());
    }
}

/*
 * Fetches the app's remote config on a fresh background thread, in the manner of
 * ActivationHelper: a JSON object with the newest version number ("version") and the registration
 * codes that may no longer be used ("forbidden"). Both go to Listener.onLoaded on the main thread;
 * any failure, whether network, HTTP status or parsing, goes to onFailed. The URL is the system
 * property englishsongs.config.url, so a run can point it at a server on this machine.
 */
package ir.telrolix.englishsongs;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryConfig {

    public interface Listener {
        void onLoaded(double version, List<String> forbidden);
        void onFailed(Exception e);
    }

    public static void load(Listener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String address = System.getProperty("englishsongs.config.url", "https://activation.example/englishsongs/api/config.php");

        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // getInputStream throws an IOException for an error status, which onFailed gets.
                String body;
                try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
                    body = in.useDelimiter("\\A").next();
                }

                JSONObject json = new JSONObject(body);
                double version = json.getDouble("version");
                JSONArray codes = json.getJSONArray("forbidden");
                List<String> forbidden = new ArrayList<>();
                for (int i = 0; i < codes.length(); i++) {
                    forbidden.add(codes.getString(i));
                }
                mainHandler.post(() -> listener.onLoaded(version, forbidden));

            } catch (Exception e) {
                mainHandler.post(() -> listener.onFailed(e));
            }
        }).start();
    }
}

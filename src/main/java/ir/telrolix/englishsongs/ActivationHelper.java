/*
 * Sends an activation code together with the device's ANDROID_ID to a remote endpoint as a
 * form-encoded POST on a fresh background thread. It parses the reply as JSON and reports it
 * through Callback, always on the main thread. Any failure along the way, whether network, HTTP
 * status or parsing, goes to onError instead.
 */
package ir.telrolix.englishsongs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ActivationHelper {

    public interface Callback {
        void onResult(JSONObject json);
        void onError(Exception e);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Handler is built here, before the thread starts, so both callback paths are posted to
     * the main looper whichever thread calls activate.
     */
    public static void activate(Context context, String code, Callback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String android_id = getAndroidId(context);

        new Thread(() -> {
            try {
                // The system property englishsongs.activation.url points the request elsewhere,
                // such as at a server on this machine.
                URL url = new URL(System.getProperty("englishsongs.activation.url", "https://activation.example/englishsongs/api/activate.php"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // Both values are URL-encoded in UTF-8 so that characters such as '&' or '=' in
                // the code cannot break the form body; a null value throws inside the try and is
                // reported through onError.
                String params = "android_id=" + URLEncoder.encode(android_id, "UTF-8") + "&code=" + URLEncoder.encode(code, "UTF-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(params.getBytes("UTF-8"));
                }

                // HttpURLConnection throws an IOException from getInputStream for error status
                // codes, so a rejected request ends in onError rather than onResult.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder result = new StringBuilder();
                String inputLine;
                // Lines are appended without their line breaks, which is harmless for JSON but
                // means the raw body is not reproduced exactly.
                while ((inputLine = in.readLine()) != null) {
                    result.append(inputLine);
                }
                in.close();

                // A body that is not a JSON object makes the constructor throw JSONException,
                // which the catch below reports.
                JSONObject json = new JSONObject(result.toString());
                mainHandler.post(() -> callback.onResult(json));

            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        }).start();
    }
}

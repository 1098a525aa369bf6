/*
 * Entry screen that locks portrait, colours the status bar and sets up the networking client, then
 * either opens the settings screen or logs in to the message server right away. Login posts a
 * password grant to the server's /Token endpoint using the username, password and app name from
 * the default shared preferences. A returned access_token is stored back in those preferences and
 * the tickets screen opens. Any failure is shown in statusText, and the login button is disabled
 * while a request is running.
 */
package alreno.com.openedgemobilepayment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private TextView statusText;
    private Button buttonLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // AndroidNetworking requests made after this use this client, so the login below waits up
        // to 30 seconds each for connect, read and write.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        statusText = findViewById(R.id.statusText);
        buttonLogin = findViewById(R.id.buttonLogin);

        // Runs after the views are found, because start writes to statusText and clickLogin
        // disables buttonLogin.
        start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // SettingsActivity comes back here after saving
        start();
    }

    private void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only the address is checked. A missing or empty address counts as unconfigured, but a
        // blank username still goes on to a login attempt.
        if (prefs.getString("messageServerIP", "").isEmpty()) {
            statusText.setText("No message server configured");
            // Neither click method reads its View argument, so null is passed when they are called
            // from code.
            clickSettings(null);
        } else {
            clickLogin(null);
        }
    }

    public void clickSettings(View view) {
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }

    public void clickLogin(View view) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String messageServerIP = prefs.getString("messageServerIP", "");
        String messageServerPort = prefs.getString("messageServerPort", "9000");
        String username = prefs.getString("username", "");

        // Stays disabled until onResponse or onError runs, so a second tap can't start a parallel
        // login.
        buttonLogin.setEnabled(false);
        statusText.setText("Logging in as " + username + "...");

        // The parameters go out form-encoded over plain http.
        AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/Token")
                .addBodyParameter("grant_type", "password")
                .addBodyParameter("username", username)
                .addBodyParameter("password", prefs.getString("password", ""))
                .addBodyParameter("client_id", prefs.getString("appName", ""))
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        buttonLogin.setEnabled(true);
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("access_token", response.getString("access_token"));
                            // commit writes synchronously, so the token is stored before the next
                            // screen is started.
                            editor.commit();
                            statusText.setText("");
                            startActivity(new Intent(getApplicationContext(), TicketsActivity.class));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            statusText.setText("Login failed: no token");
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("login", "onError errorCode : " + anError.getErrorCode() + " " + anError.getErrorDetail());
                        buttonLogin.setEnabled(true);
                        String message = "Message Server Connection Error";
                        try {
                            // A JSON error body with error_description, as a rejected password
                            // gives, shows that text alone.
                            message = new JSONObject(anError.getErrorBody()).getString("error_description");
                        } catch (Exception e) {
                            // Code 0 comes with errors that carry no HTTP status, such as a failed
                            // connection, so the generic message stays. An HTTP error without a
                            // readable error_description shows its raw body.
                            if (anError.getErrorCode() != 0) {
                                message = "Login failed: " + anError.getErrorBody();
                            }
                        }
                        statusText.setText(message);
                    }
                });
    }
}

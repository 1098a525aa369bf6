/*
 * Points the app at a message server, loads its base configuration and saves the settings other
 * screens read through public static fields. onCreate copies every stored preference into those
 * fields and installs two watchers: one on the IP field, one on the port field. clickFetch cleans
 * the IP and port and calls helperPortuKontrol. If that probe succeeds it stores the derived
 * helper path and calls fetchOperation, whose JSON reply pageController turns into three spinner
 * adapters and three tabs. clickOK then runs SaveOperation, which reads the tabs, checks them,
 * commits preferences and opens MainActivity; isFetched, the two question flags and the shared
 * progress dialog tie these callbacks together.
 */
package alreno.com.openedgemobilepayment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Mirrors the fullReceipt preference: read in onCreate with a default of false and overwritten
     * from the Switch in SaveOperation before it is persisted.
     */
    public static boolean fullReceipt;
    /**
     * Static copies of the stored preferences, reachable without a Context. onCreate fills them
     * and SaveOperation overwrites them from the form before writing them back. messageServerPort
     * defaults to 9000, and _messageServerPort holds the port plus the helper path, e.g.
     * 9000/api/helper.
     */
    public static String tipsList, ticketType, departmentName, terminalName, authKey, terminalID,
            merchantID, paymentType, appName, _password, _username, messageServerPort, _messageServerPort, messageServerIP;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private Context context;
    private Button buttonOK, buttonServerOK;
    private ProgressDialog progress;
    private EditText textServerIP, textServerPort;
    /**
     * Each flag is set once its warning dialog has been shown, so that dialog appears at most
     * once. The IP flag is cleared again after each successful fetch; the port flag is only ever
     * set to true here, so the port question is asked once per activity instance.
     */
    private boolean isPortChangeQuestioned = false, isIPChangeQuestioned = false;
    /**
     * Filled only by pageController from the fetched configuration; they stay null until a fetch
     * succeeds.
     */
    public static String[] ticketTypeNames, terminalNames, departmentNames;
    public static ArrayAdapter adapterTicketType, adapterTerminal, adapterDepartment;
    /**
     * 0 until pageController parses a configuration, then 1. The IP watcher only warns while it is
     * 1, and confirming the IP change sets it back to 0.
     */
    private int isFetched;
    private TabConfiguration tabConfiguration;
    private TabEssentials tabEssentials;
    private TabTip tabTip;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }
        }

        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Thirty-second timeouts for connect, read and write apply to every AndroidNetworking
        // request made from this screen. Initialization must happen before helperPortuKontrol or
        // fetchOperation send anything.
        final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        // Missing keys fall back to empty strings, port 9000 and fullReceipt false, so a first
        // launch shows an empty form with the default port.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        messageServerIP = settings.getString("messageServerIP", "");
        messageServerPort = settings.getString("messageServerPort", "9000");
        _messageServerPort = settings.getString("_messageServerPort", "");
        _username = settings.getString("username", "");
        _password = settings.getString("password", "");
        appName = settings.getString("appName", "");
        paymentType = settings.getString("paymentType", "");
        merchantID = settings.getString("merchantID", "");
        terminalID = settings.getString("terminalID", "");
        authKey = settings.getString("authKey", "");
        terminalName = settings.getString("terminalName", "");
        departmentName = settings.getString("departmentName", "");
        ticketType = settings.getString("ticketType", "");
        tipsList = settings.getString("tipsList", "");
        fullReceipt = settings.getBoolean("fullReceipt", false);
        Log.e("tipsList", tipsList);

        textServerIP = findViewById(R.id.messageServerIP);
        textServerPort = findViewById(R.id.messageServerPort);
        buttonOK = findViewById(R.id.buttonOK);
        buttonServerOK = findViewById(R.id.buttonServerOK);
        // Saving stays impossible until a fetch has filled the tabs; pageController is the only
        // place that enables this button for the first time.
        buttonOK.setEnabled(false);

        // The stored values are written before the watchers are attached below, so filling the
        // fields here does not open either confirmation dialog.
        textServerIP.setText(messageServerIP);
        textServerPort.setText(messageServerPort);

        isFetched = 0;
        textServerIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the IP only matters once a configuration has been fetched for the old
                // IP. Both answers disable OK and re-enable the fetch button, so saving requires a
                // new fetch either way. Yes also calls clear and resets isFetched to 0, while No
                // keeps isFetched at 1.
                if (isFetched == 1) {
                    if (isIPChangeQuestioned == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setMessage("You are changing server IP. \n" + "The preferences will be cleared. Confirm ?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, final int id) {
                                        clear(buttonOK);
                                        isFetched = 0;
                                        buttonOK.setEnabled(false);
                                        buttonServerOK.setEnabled(true);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        isFetched = 1;
                                        buttonOK.setEnabled(false);
                                        buttonServerOK.setEnabled(true);
                                    }
                                });
                        builder.setCancelable(false);
                        final AlertDialog alert = builder.create();
                        alert.setCanceledOnTouchOutside(false);
                        alert.show();
                        alert.setIcon(R.drawable.baseline_warning_24);
                        // Set right after show so the keystrokes that follow while the dialog is
                        // open do not stack more dialogs.
                        isIPChangeQuestioned = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText) findViewById(R.id.messageServerPort)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the IP watcher, this asks on the first port edit whether or not anything
                // has been fetched. Answering No disables the field and restores
                // messageServerPort. That restore fires this watcher again, but the flag is
                // already true, so no second dialog opens.
                if (isPortChangeQuestioned == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage("Are you sure about to change port ?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, final int id) {
                                    textServerPort.setEnabled(true);
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    textServerPort.setEnabled(false);
                                    textServerPort.setText(messageServerPort);
                                }
                            });
                    builder.setCancelable(false);
                    final AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    alert.setIcon(R.drawable.baseline_warning_24);
                    isPortChangeQuestioned = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabLayout);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the Countly onStop call in onStop so the analytics session follows this
        // activity's visible lifetime.
        Countly.sharedInstance().onStart(this);
    }

    @Override
    protected void onStop() {

        super.onStop();

        Countly.sharedInstance().onStop();
    }

    /**
     * The progress dialog is created lazily and reused by later fetches and saves. Disabling the
     * fetch button blocks overlapping requests; each error path turns it back on.
     */
    public void clickFetch(final View view) {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setTitle("Loading");
            progress.setMessage("Please wait to respond...");
            progress.setIndeterminate(false);
            progress.setCancelable(false);
        }
        progress.show();
        buttonServerOK.setEnabled(false);
        // Trim, then remove every inner space, so a port typed as " 90 00 " becomes "9000". The
        // cleaned values are what the request URLs are built from.
        messageServerIP = textServerIP.getText().toString().trim().replace(" ", "");
        messageServerPort = textServerPort.getText().toString().trim().replace(" ", "");

        // The cleaned text is written back only when it differs. Writing it back fires the field's
        // watcher: the IP dialog opens only if isFetched is 1, and the port dialog opens only if
        // it has not been asked yet.
        if (textServerIP.getText().toString().equals(messageServerIP) == false) {
            textServerIP.setText(messageServerIP);
        }
        if (textServerPort.getText().toString().equals(messageServerPort) == false) {
            textServerPort.setText(messageServerPort);
        }
        helperPortuKontrol();
    }
   /**
    * Runs only while the fetch button is disabled, which is the state after pageController
    * succeeds. A failed fetch re-enables that button, so a tap on OK then does nothing.
    */
   public void clickOK(final View view) {
        if (buttonServerOK.isEnabled() == false) {

            if (progress == null) {
                progress = new ProgressDialog(this);
                progress.setTitle("Loading");
                progress.setMessage("Please wait to respond...");
                progress.setIndeterminate(false);
                progress.setCancelable(false);
            }
            progress.show();
            // The string argument is passed through but doInBackground never reads params.
            new SaveOperation().execute("");
        }
    }

    public void helperPortuKontrol() {
        // A GET on /api/Helper/ works as a reachability probe: the response body is only logged,
        // and reaching onResponse is what lets the flow continue.
        AndroidNetworking.get("http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(final String response) {
                        Log.e("helperPortResponse",String.valueOf(response));

                        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        final SharedPreferences.Editor editor = settings.edit();

                        // Derives the path fetchOperation posts to, e.g. port 9000 gives
                        // "9000/api/helper". It is committed before fetchOperation runs because
                        // that method builds its URL from this field.
                        _messageServerPort = messageServerPort + "/api/helper";
                        editor.putString("_messageServerPort", _messageServerPort);
                        editor.commit();

                        fetchOperation();

                    }

                    @Override
                    public void onError(final ANError error) {
                        Log.e("helperPortError", "triggered");
                        Log.e("ERROR", "http://" + messageServerIP + ":" + messageServerPort + "/api/helper/");
                        Log.e("helperPortError", "onError errorCode : " + error.getErrorCode());
                        Log.e("helperPortError", "onError errorBody : " + error.getErrorBody());
                        Log.e("helperPortError", "onError errorDetail : " + error.getErrorDetail());
                        error.printStackTrace();
                        // Re-enabling the fetch button and dismissing the dialog lets the user
                        // correct the IP or port and try again.
                        buttonServerOK.setEnabled(true);
                        Toast.makeText(SettingsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();

                        if (progress != null) {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                    }
                });
    }

    public void clear(final View view) {
    }

    public void clearServer(final View view) {
        textServerIP.setText("");
    }
   private void fetchOperation() {
        try {
            AndroidNetworking.post("http://" + messageServerIP + ":" + _messageServerPort)
                    .addBodyParameter("query", "baseconfig")
                    .addBodyParameter("serial", "111")
                    .addHeaders("Content-Type", "application/json")
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener(new AnalyticsListener() {
                        @Override
                        public void onReceived(final long timeTakenInMillis, final long bytesSent, final long bytesReceived, final boolean isFromCache) {
                            Log.d("", "--> Response Time : " + timeTakenInMillis);
                            Log.d("", "--> Received : " + bytesReceived);
                        }
                    })
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(final String response) {
                            Log.e("fetchOperationRes", String.valueOf(response));
                            pageController(response);
                        }

                        @Override
                        public void onError(final ANError anError) {
                            Log.e("fetchOperationError",String.valueOf(anError));
                            Log.d("fetchOperationError", "onError errorCode : " + anError.getErrorCode());
                            Log.d("fetchOperationError", "onError errorBody : " + anError.getErrorBody());
                            Log.d("fetchOperationError", "onError errorDetail : " + anError.getErrorDetail());
                            anError.printStackTrace();
                            // Restores the fetch button for a retry. The toast is shown only when
                            // the dialog was still showing at this point.
                            buttonServerOK.setEnabled(true);
                            if (progress != null) {
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                    Toast.makeText(SettingsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pageController(final String response) {
        try {
            // Expects a JSON array whose first three objects hold TicketType, Terminal and
            // Department arrays, in that order, each element having a Name. For example,
            // [{"TicketType":[{"Name":"A"}]},{"Terminal":[{"Name":"T1"}]},{"Department":[{"Name":"D"}]}]
            // gives one name per spinner. A shorter array or a missing key throws JSONException
            // and lands in the catch. Empty inner arrays give empty adapters.
            final JSONArray baseConfig = new JSONArray(response);
            JSONArray ticketTypeArray = baseConfig.getJSONObject(0).getJSONArray("TicketType");

            ticketTypeNames = new String[ticketTypeArray.length()];
            for (int i = 0; i < ticketTypeArray.length(); i++) {
                ticketTypeNames[i] = ticketTypeArray.getJSONObject(i).getString("Name");
            }
            // Each name list is wrapped in an adapter that uses the same layout for both the
            // closed spinner and its drop-down.
            adapterTicketType = new ArrayAdapter<String>(this, R.layout.dropdown_item, ticketTypeNames);
            adapterTicketType.setDropDownViewResource(R.layout.dropdown_item);
            JSONArray terminalArray = baseConfig.getJSONObject(1).getJSONArray("Terminal");
            terminalNames = new String[terminalArray.length()];
            for (int i = 0; i < terminalArray.length(); i++) {
                terminalNames[i] = terminalArray.getJSONObject(i).getString("Name");
            }
            adapterTerminal = new ArrayAdapter<String>(this, R.layout.dropdown_item, terminalNames);
            adapterTerminal.setDropDownViewResource(R.layout.dropdown_item);

            JSONArray departmentArray = baseConfig.getJSONObject(2).getJSONArray("Department");
            departmentNames = new String[departmentArray.length()];
            for (int i = 0; i < departmentArray.length(); i++) {
                departmentNames[i] = departmentArray.getJSONObject(i).getString("Name");
            }
            adapterDepartment = new ArrayAdapter<String>(this, R.layout.dropdown_item, departmentNames);
            adapterDepartment.setDropDownViewResource(R.layout.dropdown_item);

            // Marks the configuration as loaded, which arms the IP-change warning. Clearing the
            // question flag makes the next IP edit ask again.
            isFetched = 1;
            isIPChangeQuestioned = false;

            buttonOK.setEnabled(true);
            // New fragment instances are created and added on every successful fetch. The adapter
            // is attached only after all three are added.
            tabConfiguration = new TabConfiguration();
            tabEssentials = new TabEssentials();
            tabTip = new TabTip();
            viewPagerAdapter.addFragment(tabEssentials, "ESSENTIALS");
            viewPagerAdapter.addFragment(tabConfiguration, "CONFIGURATION");
            viewPagerAdapter.addFragment(tabTip, "TIP");
            // all three tabs stay created: the save reads the tip fields of the TIP tab too
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(viewPagerAdapter);
            // The tabs are revealed only once a configuration is loaded.
            tabLayout.setVisibility(View.VISIBLE);
            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
            buttonServerOK.setEnabled(true);
            progress.dismiss();
            Toast.makeText(SettingsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * onPreExecute reads the views on the UI thread and copies them into the static fields.
     * doInBackground validates those fields and commits them without touching any view.
     * onPostExecute either opens MainActivity or shows "#code: message". errorCode starts at 0,
     * and a bad tip can set it in onPreExecute; that value carries into doInBackground.
     */
    private class SaveOperation extends AsyncTask<String, Void, Boolean> {
        private final int ERROR_SERVER_EMPTY = 1;
        private final int ERROR_FORM_INCOMPLETE = 2;
        private String errorMessage = "NULL";
        private int errorCode = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Jumps back to the first tab. The lookups below search the ViewPager's hierarchy, so
            // they depend on the tab pages having been created.
            viewPager.setCurrentItem(0, true);
            buttonOK.setEnabled(false);

            messageServerIP = textServerIP.getText().toString().trim().replace(" ", "");
            messageServerPort = textServerPort.getText().toString().trim().replace(" ", "");

            final EditText username = viewPager.findViewById(R.id.username);
            final EditText password = viewPager.findViewById(R.id.password);
            final EditText appName = viewPager.findViewById(R.id.appName);
            final EditText paymentType = viewPager.findViewById(R.id.paymentType);
            final EditText merchantID = viewPager.findViewById(R.id.merchantID);
            final EditText terminalID = viewPager.findViewById(R.id.terminalID);
            final EditText authKey = viewPager.findViewById(R.id.authKey);
            final Spinner terminalName = viewPager.findViewById(R.id.terminalName);
            final Spinner departmentName = viewPager.findViewById(R.id.departmentName);
            final Spinner ticketType = viewPager.findViewById(R.id.ticketType);
            final Switch fullReceipt = viewPager.findViewById(R.id.fullReceipt);

            final List<EditText> editTexts = TabTip.editTextList;
            final List<String> tips = new ArrayList<>();
            // Each tip field is parsed as an integer and turned back into text, so "007" is stored
            // as "7". An empty or non-numeric field is left out and flags the form as incomplete.
            for (int i = 0; i < editTexts.size(); i++) {
                try {
                    tips.add(String.valueOf(Integer.parseInt(editTexts.get(i).getText().toString())));
                } catch (NumberFormatException e) {
                    errorCode = ERROR_FORM_INCOMPLETE;
                }
            }
            // Tips are joined with "||", e.g. 5, 10 and 15 give "5||10||15"; no tip fields give an
            // empty string.
            tipsList = TextUtils.join("||", tips);
            Log.e("tipsList", tipsList);

            _username = username.getText().toString().trim();
            _password = password.getText().toString().trim();
            // The locals above share names with the static fields, so the static fields are
            // qualified here. In doInBackground the bare names refer to the static fields.
            SettingsActivity.appName = appName.getText().toString().trim();
            SettingsActivity.paymentType = paymentType.getText().toString().trim();
            SettingsActivity.merchantID = merchantID.getText().toString().trim();
            SettingsActivity.terminalID = terminalID.getText().toString().trim();
            SettingsActivity.authKey = authKey.getText().toString().trim();
            // Objects.toString turns a spinner with no selection into "", so the completeness
            // check rejects it instead of saving the text "null".
            SettingsActivity.terminalName = Objects.toString(terminalName.getSelectedItem(), "");
            SettingsActivity.departmentName = Objects.toString(departmentName.getSelectedItem(), "");
            SettingsActivity.ticketType = Objects.toString(ticketType.getSelectedItem(), "");
            SettingsActivity.fullReceipt = fullReceipt.isChecked();

            // The trimmed values are written back to their fields so the form shows exactly what
            // will be saved.
            if (textServerIP.getText().toString().equals(messageServerIP) == false) {
                textServerIP.setText(messageServerIP);
            }
            if (textServerPort.getText().toString().equals(messageServerPort) == false) {
                textServerPort.setText(messageServerPort);
            }
            username.setText(_username);
            password.setText(_password);
            appName.setText(SettingsActivity.appName);
            paymentType.setText(SettingsActivity.paymentType);
            merchantID.setText(SettingsActivity.merchantID);
            terminalID.setText(SettingsActivity.terminalID);
            authKey.setText(SettingsActivity.authKey);


        }

        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                // The server check comes first and yields code 1. Only then is the form checked,
                // yielding code 2, which also covers a bad tip flagged in onPreExecute. The method
                // returns true only after the commit.
                if (messageServerIP.length() <= 0 || messageServerPort.length() <= 0) {
                    errorCode = ERROR_SERVER_EMPTY;
                    errorMessage = "Please be careful about " + "Message Server IP" + " and " + "Port";
                    return false;
                } else if (errorCode == ERROR_FORM_INCOMPLETE || _username.length() <= 0 || _password.length() <= 0 || appName.length() <= 0 || paymentType.length() <= 0 || merchantID.length() <= 0 || terminalID.length() <= 0 || authKey.length() <= 0 || terminalName.length() <= 0 || departmentName.length() <= 0 || ticketType.length() <= 0) {
                    errorCode = ERROR_FORM_INCOMPLETE;
                    errorMessage = "Fill all the blanks in the form";
                    return false;
                }
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("messageServerIP", messageServerIP);
                editor.putString("messageServerPort", messageServerPort);
                editor.putString("username", _username);
                editor.putString("password", _password);
                editor.putString("appName", appName);
                editor.putString("paymentType", paymentType);
                editor.putString("merchantID", merchantID);
                editor.putString("terminalID", terminalID);
                editor.putString("authKey", authKey);
                editor.putString("terminalName", terminalName);
                editor.putString("departmentName", departmentName);
                editor.putString("ticketType", ticketType);
                editor.putString("tipsList", tipsList);
                editor.putBoolean("fullReceipt", fullReceipt);

                // commit writes synchronously on this background thread, so the preferences are
                // stored before onPostExecute starts MainActivity.
                editor.commit();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(final Void... values) {

        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // OK is re-enabled on both outcomes, so after a failed check the user can edit the
            // form and save again.
            buttonOK.setEnabled(true);
            if (result == true) {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            } else {
                // A failed check is shown with its code, e.g. "#1: Please be careful about Message
                // Server IP and Port" when the IP or port is empty.
                Toast.makeText(SettingsActivity.this, "#" + errorCode + ": " + errorMessage, Toast.LENGTH_LONG).show();
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }
        }
    }
}

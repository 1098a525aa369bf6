/*
 * Takes card payment for one ticket on a hand terminal. onCreate reads the server address, token
 * and terminal ID from shared preferences, and loadTicket fetches the ticket through a GraphQL
 * mutation, filling number and remainingAmount and building the tip choices. Pressing pay checks
 * the location permission, findReader scans once for a reader and keeps it in device, and sale
 * sends the amount plus tipAmount to the TransactionController. An approved result goes to
 * recordPayment, which posts the paid amount back to the server and closes the screen, while each
 * failure path turns the pay button back on.
 */
package alreno.com.openedgemobilepayment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.telvofen.settings.CardReader;
import com.telvofen.settings.Device;
import com.telvofen.settings.ISetupController;
import com.telvofen.settings.ResultCode;
import com.telvofen.settings.ReturnCode;
import com.telvofen.settings.SetupController;
import com.telvofen.transactions.ITransactionController;
import com.telvofen.transactions.TransactionController;
import com.telvofen.transactions.TransactionResponse;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to this
     * permission request.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * Ticket ID from the launching intent, sent in loadTicket and again as the sale's
     * reference_id.
     */
    private String id;
    private String number;
    /**
     * Set by loadTicket and used as the base of every tip percentage and as the sale amount.
     */
    private double remainingAmount;
    /**
     * Tip in currency, recomputed whenever a tip radio button is checked; zero until then.
     */
    private double tipAmount;

    private TextView ticketNumber;
    private TextView entityName;
    private TextView remainingText;
    private TextView totalText;
    private TextView statusText;
    private RadioGroup tipGroup;
    private Button buttonPay;
    private Button buttonCancel;
    private ProgressDialog progress;

    private String messageServerIP;
    private String messageServerPort;
    private String access_token;
    private String handTerminalID;

    private SetupController setupController;
    private TransactionController transactionController;
    /**
     * First reader found by the scan, kept so later pay presses skip scanning.
     */
    private Device device;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        id = getIntent().getStringExtra("id");

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));
        // Keeps the screen awake while the customer handles the card.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 30-second limits for connecting, reading and writing apply to every request made through
        // AndroidNetworking from here on.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // AndroidNetworking is set up here, before loadTicket makes the first request.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        messageServerIP = prefs.getString("messageServerIP", "");
        // When settings were never saved, the defaults are no server address, port 9000, an empty
        // token and terminal "N/A".
        messageServerPort = prefs.getString("messageServerPort", "9000");
        access_token = prefs.getString("access_token", "");
        handTerminalID = prefs.getString("handTerminalID", "N/A");

        ticketNumber = findViewById(R.id.ticketNumber);
        entityName = findViewById(R.id.entityName);
        remainingText = findViewById(R.id.remainingAmount);
        totalText = findViewById(R.id.totalAmount);
        statusText = findViewById(R.id.statusText);
        tipGroup = findViewById(R.id.tipGroup);
        buttonPay = findViewById(R.id.buttonPay);
        buttonCancel = findViewById(R.id.buttonCancel);

        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait to respond...");
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        // Shown before loadTicket and dismissed by either of its callbacks. It is not cancelable,
        // so the user waits for the server.
        progress.show();

        loadTicket();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids a leaked dialog window if the activity ends while it shows. Both
        // controllers then release whatever reader and SDK resources they hold.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (transactionController != null) {
            transactionController.releaseResources();
        }
        if (setupController != null) {
            setupController.releaseResources();
        }
        super.onDestroy();
    }

    // Sends a GraphQL query to the message server as TicketsActivity does.
    private void graphql(String query, JSONObjectRequestListener listener) {
        // Wraps the query as {"query": ...} and sends the token as a Bearer header. The listener
        // runs with the parsed JSON reply or with an ANError.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", query);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                .addJSONObjectBody(jsonObject)
                .addHeaders("Authorization", "Bearer " + access_token)
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsJSONObject(listener);
    }

    private void loadTicket() {
        // JSONObject.quote escapes both IDs into quoted string literals, so a quote mark inside an
        // ID cannot end the literal early in the query text.
        String loadTicket = "mutation m{" +
                "ticket:loadTerminalTicket(terminalId:" + JSONObject.quote(handTerminalID) + ",ticketId:" + JSONObject.quote(id) + ")" +
                "{id,number,remainingAmount,entities{name}}" +
                "}";
        graphql(loadTicket, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    Log.e("loadTicket", response.toString());
                    // The reply must hold data.ticket with number and remainingAmount. Any missing
                    // field throws JSONException, which shows a toast and closes the screen.
                    JSONObject ticket = response.getJSONObject("data").getJSONObject("ticket");
                    number = ticket.getString("number");
                    remainingAmount = ticket.getDouble("remainingAmount");
                    ticketNumber.setText("Ticket " + number);
                    // With no entities, the name is left blank.
                    entityName.setText(ticket.getJSONArray("entities").length() > 0
                            ? ticket.getJSONArray("entities").getJSONObject(0).getString("name") : "");
                    remainingText.setText("Remaining " + format(remainingAmount));
                    // The tip list and pay button are set up only once remainingAmount is known,
                    // since every tip amount is a share of it.
                    initTips();
                    buttonPay.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PaymentsActivity.this, "Ticket could not be loaded", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.e("loadTicket", "onError errorCode : " + anError.getErrorCode() + " " + anError.getErrorDetail());
                progress.dismiss();
                // A failed request also closes the screen, because nothing can be paid without the
                // ticket.
                Toast.makeText(PaymentsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    // No tip, then each stored tip percentage of the remaining amount.
    private void initTips() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        addTip("No tip", 0);
        // tipsList holds percentages joined by "||", such as "10||15||20". The regex escapes the
        // bars because a lone "|" means alternation. An unset value splits into one empty string,
        // which is skipped, leaving only "No tip". Each entry must be an integer, since
        // Integer.parseInt throws otherwise.
        for (String tip : prefs.getString("tipsList", "").split("\\|\\|")) {
            if (!TextUtils.isEmpty(tip)) {
                int percent = Integer.parseInt(tip);
                // Rounds to cents: 42.50 at 15% gives 637.5, Math.round makes it 638, and dividing
                // by 100.0 gives 6.38, shown as "15% (6.38)".
                addTip(percent + "% (" + format(Math.round(remainingAmount * percent) / 100.0) + ")", percent);
            }
        }
        // The listener is attached before the first button is checked, so that check already runs
        // it and sets tipAmount and the total to the no-tip values.
        tipGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The tag is the Integer stored by addTip, so the cast recovers the percent of the
                // checked button.
                int percent = (Integer) group.findViewById(checkedId).getTag();
                tipAmount = Math.round(remainingAmount * percent) / 100.0;
                // With 42.50 remaining and a 6.38 tip, this reads "Total 48.88".
                totalText.setText("Total " + format(remainingAmount + tipAmount));
            }
        });
        ((RadioButton) tipGroup.getChildAt(0)).setChecked(true);
    }

    private void addTip(String text, int percent) {
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(text);
        // The percent rides on the button's tag so the change listener can read it back without a
        // separate lookup.
        radioButton.setTag(percent);
        tipGroup.addView(radioButton);
    }

    private static String format(double amount) {
        // Locale.US forces a dot as the decimal separator whatever the device language, since
        // these strings go to the server and the SDK as numbers.
        return String.format(Locale.US, "%.2f", amount);
    }

    public void clickPay(View view) {
        // Disabled at once so a second press cannot start a parallel scan or sale; each failing
        // path below re-enables it.
        buttonPay.setEnabled(false);
        // Finding the reader needs coarse location. Without it, the request dialog comes first and
        // its answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        } else {
            findReader();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults falls into the else branch just like a denial.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            findReader();
        } else {
            statusText.setText(ResultCode.LOCATION_PERMISSION_NEEDED.description());
            buttonPay.setEnabled(true);
        }
    }

    // Scans for the card reader once; the first one found takes the sale.
    private void findReader() {
        // After the first successful scan, the same reader is reused without scanning again.
        if (device != null) {
            sale();
            return;
        }
        setupController = SetupController.getInstance(this);
        // Uses the first reader type the SDK supports, so that list must not be empty.
        CardReader reader = setupController.getSupportedCardReaders().get(0);
        setupController.getAvailableDevices(reader, new ISetupController() {
            @Override
            public void onScanResult(ResultCode resultCode, List<Device> devices) {
                // The callback can fire more than once per scan. The device null check lets only
                // the first result that has devices start a sale, and stopScan ends the search.
                if (device == null && devices != null && !devices.isEmpty()) {
                    device = devices.get(0);
                    setupController.stopScan();
                    sale();
                } else if (device == null) {
                    statusText.setText(resultCode.description());
                    // While the status is SCANNING the button stays off; any other result with no
                    // device lets the user try again.
                    buttonPay.setEnabled(resultCode != ResultCode.SCANNING);
                }
            }

            @Override
            public void onTestCardReader(ResultCode resultCode) {
            }
        });
    }

    private void sale() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The merchant and terminal IDs are joined as "merchant:terminal" and Base64-encoded with
        // NO_WRAP, so the Basic header carries no line break.
        String credentials = prefs.getString("merchantID", "") + ":" + prefs.getString("terminalID", "");
        String request;
        try {
            JSONObject header = new JSONObject();
            header.put("X-GP-Api-Key", prefs.getString("authKey", ""));
            header.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            JSONObject payment = new JSONObject();
            // Amount and gratuity go as two-decimal strings: for 42.50 and a 15% tip, "42.50" and
            // "6.38".
            payment.put("amount", format(remainingAmount));
            payment.put("gratuity_amount", format(tipAmount));
            payment.put("invoice_number", number);
            payment.put("reference_id", id);
            JSONObject processingIndicators = new JSONObject();
            // fullReceipt decides whether a receipt is generated; it is false when unset.
            processingIndicators.put("generate_receipt", prefs.getBoolean("fullReceipt", false));
            JSONObject transaction = new JSONObject();
            transaction.put("processing_indicators", processingIndicators);
            JSONObject payload = new JSONObject();
            payload.put("payment", payment);
            payload.put("transaction", transaction);
            // the SDK reads the header from the text before "payload": the header comes first
            JSONObject json = new JSONObject();
            json.put("header", header);
            json.put("payload", payload);
            request = json.toString();
        } catch (Exception e) {
            // A failure while building the request leaves no sale started, so the button comes
            // back on.
            e.printStackTrace();
            buttonPay.setEnabled(true);
            return;
        }

        // The callback is registered again on each sale, before createSale, so that sale's events
        // reach this screen.
        transactionController = TransactionController.getInstance();
        transactionController.registerCallback(this, new ITransactionController() {
            @Override
            public void onRequestAIDs(List<String> aids) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentsActivity.this);
                builder.setTitle("Select application");
                // Not cancelable, because the chosen index must go back through selectApplication
                // for the card reading to go on.
                builder.setCancelable(false);
                builder.setItems(aids.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        transactionController.selectApplication(which);
                    }
                });
                builder.show();
            }

            @Override
            public void onTransactionProcessing(TransactionResponse response) {
                statusText.setText(response.getStatus().description());
            }

            @Override
            public void onTransactionResult(TransactionResponse response) {
                Log.e("onTransactionResult", response.getStatus() + " " + response.getData());
                // Once a result arrives, the sale can no longer be cancelled from this screen.
                buttonCancel.setEnabled(false);
                statusText.setText(response.getStatus().description());
                // APPROVED and its variants (signature required, validation mismatch): the card was charged
                if (response.getStatus().name().startsWith("APPROVED")) {
                    try {
                        // The result data is taken as JSON text, and the charged amount is read
                        // from payload.payment.amount.
                        JSONObject paid = new JSONObject((String) response.getData()).getJSONObject("payload").getJSONObject("payment");
                        recordPayment(paid.getString("amount"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // no payment in the result: the approved sale charged what was asked
                        recordPayment(format(remainingAmount + tipAmount));
                    }
                } else {
                    // Any non-approved result lets the user try again. After an approval the
                    // button stays off, so the same card is not charged twice.
                    buttonPay.setEnabled(true);
                }
            }
        });
        // SUCCESS only means the sale started; its outcome comes later through the callback
        // registered above.
        ReturnCode returnCode = transactionController.createSale(request, device);
        if (returnCode == ReturnCode.SUCCESS) {
            buttonCancel.setEnabled(true);
        } else {
            statusText.setText(returnCode.toString());
            buttonPay.setEnabled(true);
        }
    }

    public void clickCancel(View view) {
        // Relies on sale having run, since transactionController is assigned only there.
        transactionController.cancelTransaction();
    }

    // Records the card payment at the message server on the ticket loaded on this terminal, then closes.
    private void recordPayment(String amount) {
        // The dialog reused from loading blocks the screen until the server answers.
        progress.show();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The amount goes in unquoted as a GraphQL number, which relies on format producing a dot
        // decimal such as 48.88.
        String payTicket = "mutation m{" +
                "ticket:payTerminalTicket(terminalId:" + JSONObject.quote(handTerminalID) + ",paymentTypeName:" + JSONObject.quote(prefs.getString("paymentType", "")) + ",amount:" + amount + ")" +
                "{id,remainingAmount}" +
                "}";
        graphql(payTicket, new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    Log.e("payTicket", response.getJSONObject("data").toString());
                    // The screen closes only when the reply holds data. A reply without it keeps
                    // the screen open and shows the raw response.
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                    statusText.setText("Payment not recorded: " + response.toString());
                }
            }

            @Override
            public void onError(ANError anError) {
                progress.dismiss();
                // On a connection error the screen stays open with the pay button off, so the
                // approved charge is not started again.
                Toast.makeText(PaymentsActivity.this, "Message Server Connection Error", Toast.LENGTH_LONG).show();
            }
        });
    }
}

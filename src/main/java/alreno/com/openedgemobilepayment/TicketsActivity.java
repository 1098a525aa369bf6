/*
 * Shows the open tickets loaded from a server over GraphQL, either as a one-column list or a
 * two-column grid. The user can filter them by entity name or number, and picking a ticket opens
 * PaymentsActivity with its id. onCreate reads settings from the default shared preferences, wires
 * the search bar and calls initRecyclerViews. That method installs the adapter and starts a chain:
 * helperPortuKontrol probes the helper endpoint, initTerminal registers a terminal when none is
 * stored, and initTickets loads the tickets. ticketsList holds every loaded ticket, and
 * ticketsFilteredList is the list the adapter shows, refilled in place by filter. onResume and
 * pull-to-refresh reload through fetchTimelineAsync, and makeGrid switches the layout and saves
 * the choice under "isGrid".
 */
package alreno.com.openedgemobilepayment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ly.count.android.sdk.Countly;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each ticket is held as a map of strings keyed id, number, type, date, entityName, totalAmount,
 * remainingAmount and orders, built in initTickets and read by filter and the click handlers.
 */
public class TicketsActivity extends AppCompatActivity
{

    /**
     * Full set of tickets from the last successful load; filter reads it but never changes it, so
     * clearing the search brings every ticket back.
     */
    private ArrayList<HashMap<String, String>> ticketsList;
    /**
     * The same list object is handed to every TicketsAdapter created here, so it is cleared and
     * refilled in place rather than reassigned; a new list would leave the adapter showing the old
     * one.
     */
    private ArrayList<HashMap<String, String>> ticketsFilteredList;
    /**
     * Static and replaced with a new empty list on each onCreate; this activity only resets it.
     */
    public static ArrayList<HashMap<String, String>> productsList;

    private RecyclerView recyclerView;

    /**
     * Replaced by makeGrid on every layout switch; filter and initTickets notify whichever adapter
     * is current.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private SwipeRefreshLayout swipeContainer;

    /**
     * Shared loading dialog; fetchTimelineAsync always builds a new one, while onCreate and
     * makeGrid create one only when the field is null.
     */
    private ProgressDialog progress;

    private EditText searchBar;
    private TextView headerID;
    private TextView headerName;
    private TextView headerTip;
    private TextView headerAmount;
    private ImageButton buttonMakeGrid;
    /**
     * True means the two-column grid without the header row; read from the "isGrid" preference and
     * written back by makeGrid.
     */
    private boolean isGrid;

    private TextView emptyView;

    /**
     * Terminal and department settings are only read here and used when initTerminal registers a
     * terminal.
     */
    private String ticketType;
    private String departmentName;
    private String terminalName;
    /**
     * "N/A" is the default when nothing is stored and serves as the marker that no terminal is
     * registered yet; initTerminal checks for exactly this text.
     */
    private String handTerminalID;
    private String messageServerIP;
    /**
     * Every request URL in this activity is built from this port, with "9000" when the setting is
     * missing.
     */
    private String messageServerPort;
    /**
     * Written by helperPortuKontrol after a successful probe; the requests in this class build
     * their URLs from messageServerPort instead.
     */
    private String _messageServerPort;
    private String _username;
    /**
     * Sent as a Bearer Authorization header on each GraphQL post.
     */
    private String access_token;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (progress != null && progress.isShowing())
        {
            progress.dismiss();
            progress = null;
        }

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Colors the status bar; clearing the translucent flag and enabling system bar backgrounds
        // is needed for the color to be drawn.
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.alreNoRedDark));

        // Keeps the display awake while this screen is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each of connect, read and write gets a 30 second timeout; a request exceeding one
        // reaches the onError callbacks below.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Installs the client above for AndroidNetworking, so it must run before any request in
        // this class is built.
        AndroidNetworking.initialize(getApplicationContext(), okHttpClient);


        // Settings are read once per onCreate; values that later requests change are written back
        // with commit as they change.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ticketType = prefs.getString("ticketType", "");
        departmentName = prefs.getString("departmentName", "");
        terminalName = prefs.getString("terminalName", "");
        handTerminalID = prefs.getString("handTerminalID", "N/A");
        Log.e("handTerminalID", handTerminalID);
        messageServerIP = prefs.getString("messageServerIP", "");
        messageServerPort = prefs.getString("messageServerPort", "9000");
        _messageServerPort = prefs.getString("_messageServerPort", "");

        _username = prefs.getString("username", "");
        access_token = prefs.getString("access_token", "");

        isGrid = prefs.getBoolean("isGrid", false);

        emptyView = findViewById(R.id.empty_view);

        recyclerView = findViewById(R.id.ticketsList);
        searchBar = findViewById(R.id.searchBar);
        swipeContainer = findViewById(R.id.swipeContainer);
        headerID = findViewById(R.id.headerID);
        headerName = findViewById(R.id.headerName);
        headerTip = findViewById(R.id.headerTip);
        headerAmount = findViewById(R.id.headerAmount);
        buttonMakeGrid = findViewById(R.id.buttonMakeGrid);

        // Cleared before the watcher is attached, because filter needs the lists and mAdapter,
        // which do not exist yet at this point.
        searchBar.setText("");
        searchBar.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit filters again, including the setText("") calls in onResume, onPause
                // and refresh; empty text restores the full list.
                filter(editable.toString());
            }
        });

        searchBar.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Indices into getCompoundDrawables, whose array is ordered left, top, right,
                // bottom.
                final int DRAWABLE_LEFT = 0;
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // A touch counts as on the right icon when it lands within that drawable's
                    // width of the right edge; for a 600 px field and a 48 px icon, any x of 552
                    // or more clears the search.
                    if (event.getX() >= (searchBar.getWidth() - searchBar.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
                    {
                        // right drawable clears the search
                        searchBar.setText("");
                        return true;
                    }
                    // For a 48 px left icon, an x of 0 to 48 runs the search.
                    if (event.getX() <= (searchBar.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width()))
                    {
                        // left drawable runs the search and opens a single match
                        filter(searchBar.getText().toString());

                        // A ticket opens only when exactly one matches; with none or several, the
                        // narrowed list is simply shown.
                        if (ticketsFilteredList.size() == 1)
                        {
                            Intent intent = new Intent(getApplicationContext(), PaymentsActivity.class);
                            intent.putExtra("id", ticketsFilteredList.get(0).get("id"));
                            startActivity(intent);


                        }
                        return true;
                    }
                }
                // Other touches are not consumed, so the EditText still handles cursor placement
                // and the keyboard.
                return false;
            }
        });


        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                // Handles both the keyboard's search action and a hardware Enter key press; the
                // event is null for IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // If the event is a key-down event on the "enter" button

                    filter(searchBar.getText().toString());

                    if (ticketsFilteredList.size() == 1)
                    {
                        Intent intent = new Intent(getApplicationContext(), PaymentsActivity.class);
                        intent.putExtra("id", ticketsFilteredList.get(0).get("id"));
                        startActivity(intent);
                    }
                    // Returning true marks the action as handled here.
                    return true;

                }

                return false;
            }

        });


        // Created after the watcher is attached but before initRecyclerViews, which hands
        // ticketsFilteredList to the adapter.
        ticketsList = new ArrayList<>();
        ticketsFilteredList = new ArrayList<>();
        productsList = new ArrayList<>();

        if (progress == null)
        {
            progress = new ProgressDialog(this);
            progress.setTitle("Loading");
            progress.setMessage("Please wait to respond...");
            progress.setIndeterminate(false);
            progress.setCancelable(false);
        }
        // Not cancelable, so it stays until a response or error path in initTickets or
        // helperPortuKontrol dismisses it.
        progress.show();

        // Besides the views, this starts the helper probe, terminal registration and ticket chain;
        // onResume then also calls fetchTimelineAsync, so a first launch requests tickets along
        // both paths.
        initRecyclerViews();


    }

    /**
     * Session tracking for the analytics SDK follows the activity's visible lifetime, starting
     * here and ending in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Countly.sharedInstance().onStop();
    }

    /**
     * Probes the helper endpoint with a GET; any response body counts as success and leads on to
     * initTerminal. A failure ends this activity instead.
     */
    public void helperPortuKontrol()
    {
        AndroidNetworking.get("http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/")
                .setPriority(Priority.IMMEDIATE)
                .build()
                .getAsString(new StringRequestListener()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        Log.e("helperPortResponse", String.valueOf(response));

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();

                        // Stores the port with the helper path appended, for example "9000"
                        // becomes "9000/api/helper".
                        _messageServerPort = messageServerPort + "/api/helper";
                        editor.putString("_messageServerPort", _messageServerPort);
                        editor.commit();

                        initTerminal();
                    }

                    @Override
                    public void onError(final ANError error)
                    {
                        Log.e("helperPortError", "hata verdi");
                        Log.e("helperPortError", "http://" + messageServerIP + ":" + messageServerPort + "/api/Helper/");
                        Log.e("helperPortError", "onError errorCode : " + error.getErrorCode());
                        Log.e("helperPortError", "onError errorBody : " + error.getErrorBody());
                        Log.e("helperPortError", "onError errorDetail : " + error.getErrorDetail());
                        // Without the helper endpoint the screen cannot continue, so the dialog is
                        // closed and the activity finishes.
                        progress.dismiss();
                        finish();
                    }
                });
    }

    /**
     * Back asks for confirmation first; OK finishes this activity and Cancel only closes the
     * dialog.
     */
    @Override
    public void onBackPressed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure to logout ?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Clearing the search first refills the shown list from ticketsList before a fresh load is
     * requested.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        searchBar.setText("");
        fetchTimelineAsync();
    }

    @Override
    public void onPause()
    {
        // Clears the search so a return to this screen starts unfiltered.
        searchBar.setText("");
        super.onPause();
    }

    /**
     * Registers this device as a terminal when no id is stored, then loads tickets. Every outcome
     * calls initTickets: success, a response without the expected data, a network error or an
     * exception while building the request.
     */
    private void initTerminal()
    {
        Log.e("handTerminalID", handTerminalID);

        try
        {
            // Only the exact default "N/A" triggers registration; any stored id skips straight to
            // the tickets.
            if (handTerminalID.equals("N/A"))
            {
                // JSONObject.quote wraps each value in double quotes and escapes inner quotes and
                // backslashes, so a terminal named Bar 1 is sent as "Bar 1" and a quote in a name
                // cannot end the argument early.
                String registerTerminal = "mutation m{" +
                        "terminalId:registerTerminal(terminal:" + JSONObject.quote(terminalName) + "," + "department:" + JSONObject.quote(departmentName) + "," + "user:" + JSONObject.quote(_username) + "," + "ticketType:" + JSONObject.quote(ticketType) + ")" +
                        "}";

                // The GraphQL request body is a JSON object whose only key, "query", holds the
                // query text.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("query", registerTerminal);

                AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                        .addJSONObjectBody(jsonObject)
                        .addHeaders("Authorization", "Bearer " + access_token)
                        .setPriority(Priority.IMMEDIATE)
                        .build()
                        .setAnalyticsListener(new AnalyticsListener()
                        {
                            @Override
                            public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache)
                            {
                                Log.d("initTerminal", "--> Response Time : " + timeTakenInMillis);
                                Log.d("initTerminal", "--> Received : " + bytesReceived);
                            }
                        })
                        .getAsJSONObject(new JSONObjectRequestListener()
                        {
                            @Override
                            public void onResponse(JSONObject response)
                            {
                                try
                                {
                                    Log.e("registerTerminal", response.toString());

                                    // Expects a reply shaped like {"data":{"terminalId":"..."}},
                                    // matching the alias in the mutation; a missing key lands in
                                    // the catch below.
                                    JSONObject data = response.getJSONObject("data");

                                    handTerminalID = (String) data.get("terminalId");
                                    Log.e("handTerminalID", handTerminalID);

                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Saving the id means later launches skip registration.
                                    editor.putString("handTerminalID", handTerminalID);
                                    editor.commit();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                    finish();
                                }
                                // Tickets are requested even after a failed parse, though finish
                                // has already been requested in that case.
                                initTickets();
                            }

                            @Override
                            public void onError(ANError anError)
                            {
                                // A failed registration is not fatal; handTerminalID stays "N/A",
                                // so the next launch tries to register again.
                                initTickets();
                            }
                        });

            }
            else
            {
                initTickets();
            }
        }
        catch (Exception e)
        {
            // Any failure while building the request also falls back to loading tickets.
            initTickets();
        }
    }

    /**
     * Parses the text as a single JSON object with Gson and serializes it again with indentation;
     * text holding a JSON array or invalid JSON throws instead.
     */
    public static String toPrettyFormat(String jsonString)
    {
        JsonParser parser = new JsonParser();

        JsonObject json = parser.parse(jsonString).getAsJsonObject();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        return gson.toJson(json);
    }

    /**
     * Requests all tickets that are not closed, rebuilds both lists from the reply, updates which
     * views are visible and then reapplies the saved layout. A network failure clears the lists
     * and ends the activity.
     */
    private void initTickets()
    {
        Log.e("initTickets", "started");

        try
        {
            // The entity, tag, state and nested order fields are all requested, but only the
            // fields read in the loop below reach the list; orders are kept whole as JSON text.
            String getTickets =
                    "query q{" +
                            "ticket:getTickets(end:Date,isClosed:false){" +
                            "id," +
                            "type," +
                            "number," +
                            "date," +
                            "totalAmount," +
                            "remainingAmount," +
                            "entities{name,type,id,typeId}," +
                            "orders{id,uid,name,productId,quantity,portion,price,priceTag,date,lastUpdateDate,number,user,calculatePrice,decreaseInventory,increaseInventory,locked,disablePortionSelection," +
                            "tags{tagName,tag,price,quantity,rate,userId}," +
                            "states{state,stateName,stateValue}" +
                            "}," +
                            "tags{tagName,tag}," +
                            "states{state,stateName}" +
                            "}" +
                            "}";

            // Only an error putting the query into the body reaches the catch at the end of this
            // method.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("query", getTickets);

            AndroidNetworking.post("http://" + messageServerIP + ":" + messageServerPort + "/api/graphql")
                    .addJSONObjectBody(jsonObject)
                    .addHeaders("Authorization", "Bearer " + access_token)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setAnalyticsListener(new AnalyticsListener()
                    {
                        @Override
                        public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache)
                        {
                            Log.d("initTickets", "--> Response Time : " + timeTakenInMillis);
                            Log.d("initTickets", "--> Received : " + bytesReceived);
                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener()
                    {
                        @Override
                        public void onResponse(JSONObject response)
                        {
                            try
                            {
                                Log.e("initTickets", "response came");

                                // Both lists are emptied before parsing, so an error partway
                                // through leaves just the tickets read so far, which the catch
                                // block then displays.
                                ticketsList.clear();
                                ticketsFilteredList.clear();

                                JSONObject data = response.getJSONObject("data");
                                JSONArray ticketArray = data.getJSONArray("ticket");

                                Log.e("onResponse", "Here I am with " + ticketArray.length() + " tickets");
                                Log.e("initTickets", "ticket started");

                                // looping through all tickets
                                for (int i = 0; i < ticketArray.length(); i++)
                                {
                                    // id, number, type, date, entities and both amounts are
                                    // required; a missing one throws and is handled by the outer
                                    // catch.
                                    JSONObject ticket = ticketArray.getJSONObject(i);

                                    int id = ticket.getInt("id");
                                    String number = ticket.getString("number");
                                    String type = ticket.getString("type");
                                    String date = ticket.getString("date");
                                    JSONArray entities = ticket.getJSONArray("entities");
                                    Log.e("ENTITIES", entities.toString());
                                    String entityName = "";
                                    // The first entity's name labels the ticket; a ticket without
                                    // entities keeps an empty name and can then be found only by
                                    // its number.
                                    try
                                    {
                                        entityName = entities.getJSONObject(0).getString("name");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    String totalAmount = ticket.getString("totalAmount");
                                    String remainingAmount = ticket.getString("remainingAmount");

                                    // an unparsable amount aborts the whole list
                                    remainingAmount = String.format(Locale.US, "%.2f", Double.parseDouble(remainingAmount));
                                    // Both amounts are rounded to two decimals with a dot
                                    // separator whatever the device locale, for example "12.5"
                                    // becomes "12.50" and "3.456" becomes "3.46".
                                    totalAmount = String.format(Locale.US, "%.2f", Double.parseDouble(totalAmount));

                                    // The orders array is kept as its JSON text so it can travel
                                    // as a plain string in the map.
                                    String orders = ticket.getString("orders");


                                    // tmp hash map for a single ticket
                                    HashMap<String, String> ticketsMap = new HashMap<>();

                                    // adding each child node to HashMap key => value
                                    ticketsMap.put("id", String.valueOf(id));
                                    ticketsMap.put("number", number);
                                    ticketsMap.put("type", type);
                                    ticketsMap.put("date", date);
                                    ticketsMap.put("entityName", entityName);
                                    ticketsMap.put("totalAmount", totalAmount);
                                    ticketsMap.put("remainingAmount", remainingAmount);
                                    ticketsMap.put("orders", orders);

                                    // adding ticket to ticket lists
                                    ticketsList.add(ticketsMap);
                                    // The same map instance goes into both lists, so filter copies
                                    // references rather than tickets.
                                    ticketsFilteredList.add(ticketsMap);
                                }

                                Log.e("initTickets", "ticket done");

                                // With no tickets, only the empty view remains; search, the layout
                                // button, the list and the header row are hidden.
                                if (ticketsFilteredList.size() == 0)
                                {
                                    buttonMakeGrid.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                    searchBar.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.GONE);
                                    headerID.setVisibility(View.GONE);
                                    headerName.setVisibility(View.GONE);
                                    headerTip.setVisibility(View.GONE);
                                    headerAmount.setVisibility(View.GONE);

                                }
                                else
                                {
                                    buttonMakeGrid.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    searchBar.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    // The header row belongs to the list layout only; in grid mode
                                    // makeGrid keeps it hidden.
                                    if (!isGrid)
                                    {
                                        headerID.setVisibility(View.VISIBLE);
                                        headerName.setVisibility(View.VISIBLE);
                                        headerTip.setVisibility(View.VISIBLE);
                                        headerAmount.setVisibility(View.VISIBLE);
                                    }

                                }
                                // Ends the pull-to-refresh spinner if this load came from a swipe.
                                swipeContainer.setRefreshing(false);

                                // The adapter holds ticketsFilteredList itself, so a notify is
                                // enough to show the refilled list.
                                mAdapter.notifyDataSetChanged();

                                // flip first so makeGrid restores the current layout
                                isGrid = !isGrid;
                                // For example, with isGrid true it becomes false here, makeGrid
                                // takes its grid branch, builds a fresh two-column adapter and
                                // sets isGrid back to true, so the saved layout survives each
                                // reload.
                                makeGrid(findViewById(R.id.buttonMakeGrid));

                                // The dialog is dismissed only after the data and layout are in
                                // place.
                                if (progress != null && progress.isShowing())
                                {
                                    progress.dismiss();
                                }
                            }
                            catch (Exception e)
                            {
                                // Both JSON errors and unparsable amounts end up here; whatever
                                // was parsed is shown, the spinner and dialog are closed, and the
                                // user sees a toast.
                                Log.e("Tickets", "Could not parse malformed JSON");
                                Log.e("TICKETS", "getMessage: " + e.getMessage());
                                Log.e("TICKETS", "toString: " + e.toString());
                                e.printStackTrace();
                                mAdapter.notifyDataSetChanged();
                                swipeContainer.setRefreshing(false);
                                progress.dismiss();
                                Toast.makeText(TicketsActivity.this, "Tickets could not be loaded", Toast.LENGTH_LONG).show();
                            }


                        }

                        @Override
                        public void onError(ANError anError)
                        {
                            // A failed request leaves no tickets, and this screen closes rather
                            // than show stale data.
                            ticketsList.clear();
                            ticketsFilteredList.clear();
                            Log.e("onResponse", "Not here I am");

                            progress.dismiss();
                            finish();
                        }
                    });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Always starts with a one-column adapter; the saved grid choice is applied later, when
     * initTickets calls makeGrid after the first load. Item change animations are turned off so
     * refreshed rows do not flash.
     */
    private void initRecyclerViews()
    {
        ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);

        // A GridLayoutManager with one span lays items out as a plain vertical list, and makeGrid
        // switches between one and two spans.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The third argument is false here and in makeGrid's one-column branch, and true in its
        // two-column branch.
        mAdapter = new TicketsAdapter(this, ticketsFilteredList, false, new ClickListener()
        {
            @Override
            public void onPositionClicked(int position)
            {
                Intent intent = new Intent(getApplicationContext(), PaymentsActivity.class);
                // The position indexes ticketsFilteredList, matching what the adapter shows.
                intent.putExtra("id", ticketsFilteredList.get(position).get("id"));
                startActivity(intent);
            }
        });


        recyclerView.setAdapter(mAdapter);

        // The lists were created empty just before this call, so on first start the empty view
        // shows until tickets arrive.
        if (ticketsFilteredList.size() == 0)
        {
            buttonMakeGrid.setVisibility(View.GONE);
            headerID.setVisibility(View.GONE);
            headerName.setVisibility(View.GONE);
            headerTip.setVisibility(View.GONE);
            headerAmount.setVisibility(View.GONE);

            emptyView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

        }
        else
        {
            buttonMakeGrid.setVisibility(View.VISIBLE);
            headerID.setVisibility(View.VISIBLE);
            headerName.setVisibility(View.VISIBLE);
            headerTip.setVisibility(View.VISIBLE);
            headerAmount.setVisibility(View.VISIBLE);

            emptyView.setVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Pull-to-refresh clears the search and reloads tickets directly, without the helper probe
        // or terminal registration.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                searchBar.setText("");
                fetchTimelineAsync();
            }
        });

        // The spinner cycles through these four colors.
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The spinner starts stopped; only a swipe or initTickets changes it.
        swipeContainer.setRefreshing(false);

        // Runs last because the chain ends in initTickets, which notifies mAdapter and so needs
        // the adapter installed.
        helperPortuKontrol();
    }

    /**
     * Refills ticketsFilteredList in place with the tickets whose entity name or number contains
     * the text, ignoring case and keeping their order. For example, "12" matches number "A120" and
     * entity "Table 12". Empty text matches every ticket, since every string contains "".
     */
    private void filter(String text)
    {
        ticketsFilteredList.clear();

        for (HashMap<String, String> current : ticketsList)
        {

            Log.e("ticket", current.toString());

            // Both keys are always set in initTickets, with entityName at least an empty string.
            if (current.get("entityName").toLowerCase().contains(text.toLowerCase()) || current.get("number").toLowerCase().contains(text.toLowerCase()))
            {
                ticketsFilteredList.add(current);
            }
        }

        // A full notify is used because any number of rows may have been added or removed.
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Reloads tickets behind a fresh loading dialog. Any dialog still showing is dismissed first,
     * so it does not stay on screen behind the new one.
     */
    public void fetchTimelineAsync()
    {
        if (progress != null && progress.isShowing())
        {
            progress.dismiss();
            progress = null;
        }

        progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Please wait to respond...");
        progress.setIndeterminate(false);
        progress.setCancelable(false);

        progress.show();

        // Skips the helper probe and terminal registration and goes straight to the ticket query.
        initTickets();

    }

    /**
     * Also serves as the layout button's click handler. Each call switches between the two-column
     * grid and the one-column list. It builds a new TicketsAdapter over ticketsFilteredList, swaps
     * the button icon and header visibility, and saves the new mode.
     */
    public void makeGrid(View view)
    {
        if (!isGrid)
        {
            if (progress == null)
            {
                progress = new ProgressDialog(this);
                progress.setTitle("Loading");
                progress.setMessage("Please wait to respond...");
                progress.setIndeterminate(false);
                progress.setCancelable(false);
            }
            progress.show();


            // Two spans give the grid two items per row.
            layoutManager = new GridLayoutManager(this, 2);
            recyclerView.setLayoutManager(layoutManager);
            mAdapter = new TicketsAdapter(this, ticketsFilteredList, true, new ClickListener()
            {
                @Override
                public void onPositionClicked(int position)
                {
                    // The click position indexes ticketsFilteredList, so it matches the item shown
                    // in this adapter.
                    if (ticketsFilteredList.get(position) != null)
                    {
                        Intent intent = new Intent(getApplicationContext(), PaymentsActivity.class);
                        intent.putExtra("id", ticketsFilteredList.get(position).get("id"));
                        startActivity(intent);
                    }
                }
            });

            recyclerView.setAdapter(mAdapter);

            // Each mode sets its own icon, so the button always reflects the current layout.
            buttonMakeGrid.setImageResource(R.drawable.baseline_crop_square_24);

            // The column headers are hidden in grid mode whether or not there are tickets.
            headerID.setVisibility(View.GONE);
            headerName.setVisibility(View.GONE);
            headerTip.setVisibility(View.GONE);
            headerAmount.setVisibility(View.GONE);

            if (ticketsFilteredList.size() == 0)
            {
                buttonMakeGrid.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
            else
            {
                buttonMakeGrid.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (progress != null && progress.isShowing())
            {
                progress.dismiss();
            }
            // The mode is set only after the views are switched; commit writes it synchronously so
            // the next onCreate reads the new value.
            isGrid = true;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isGrid", isGrid);
            editor.commit();
        }
        else
        {
            if (progress == null)
            {
                progress = new ProgressDialog(this);
                progress.setTitle("Loading");
                progress.setMessage("Please wait to respond...");
                progress.setIndeterminate(false);
                progress.setCancelable(false);
            }
            progress.show();

            // One span returns the list to a single column.
            layoutManager = new GridLayoutManager(this, 1);
            recyclerView.setLayoutManager(layoutManager);
            mAdapter = new TicketsAdapter(this, ticketsFilteredList, false, new ClickListener()
            {
                @Override
                public void onPositionClicked(int position)
                {
                    if (ticketsFilteredList.get(position) != null)
                    {
                        Intent intent = new Intent(getApplicationContext(), PaymentsActivity.class);
                        intent.putExtra("id", ticketsFilteredList.get(position).get("id"));
                        startActivity(intent);
                    }
                }
            });

            recyclerView.setAdapter(mAdapter);

            // The list mode gets the other icon.
            buttonMakeGrid.setImageResource(R.drawable.baseline_grid_on_24);

            // In list mode the header row is shown only when there are tickets to label.
            if (ticketsFilteredList.size() == 0)
            {
                buttonMakeGrid.setVisibility(View.GONE);
                headerID.setVisibility(View.GONE);
                headerName.setVisibility(View.GONE);
                headerTip.setVisibility(View.GONE);
                headerAmount.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
            else
            {
                buttonMakeGrid.setVisibility(View.VISIBLE);
                headerID.setVisibility(View.VISIBLE);
                headerName.setVisibility(View.VISIBLE);
                headerTip.setVisibility(View.VISIBLE);
                headerAmount.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (progress != null && progress.isShowing())
            {
                progress.dismiss();
            }
            // The mode is saved as false, so the next launch starts in the list layout.
            isGrid = false;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isGrid", isGrid);
            editor.commit();
        }
    }

    /**
     * The logout button reuses the back-press confirmation, so logging out also asks before
     * finishing.
     */
    public void clickLogout(View view)
    {
        onBackPressed();
    }
}

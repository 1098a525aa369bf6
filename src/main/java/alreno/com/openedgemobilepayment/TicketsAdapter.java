/*
 * Renders a list of tickets, each a map of strings, as RecyclerView rows, using a list or a grid
 * layout chosen once in the constructor. For each row, onBindViewHolder formats the ticket's UTC
 * timestamp and parses its JSON "orders" string into order maps for a nested OrdersAdapter. It
 * also sums the order prices to work out the tip, charged and balance lines on the back panel.
 * List rows expand and collapse, tracked by ticket id; grid cells flip between two ViewFlipper
 * faces. Payment buttons report the row's adapter position to the ClickListener.
 */
package alreno.com.openedgemobilepayment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

    private Context context;
    /**
     * Keeps the caller's list itself, so changes to it are seen at the next bind or size query.
     */
    private ArrayList<HashMap<String, String>> data;
    /**
     * Holds the map of whichever row was bound last; onBindViewHolder overwrites it at the start
     * of every bind.
     */
    private HashMap<String, String> ticket=new HashMap<>();
    private final ClickListener listener;
    /**
     * Only set in the constructor; it picks the layout in onCreateViewHolder, the views looked up
     * in ViewHolder and the click behaviour in onBindViewHolder.
     */
    private boolean isGrid;
    /**
     * Expansion state is stored by ticket "id", not on the holder, because holders are recycled
     * across positions and a rebind must restore each ticket's own state.
     */
    private final HashSet<String> expandedIds = new HashSet<>();

    public TicketsAdapter(Context context, ArrayList<HashMap<String, String>> arraylist, boolean isGrid, ClickListener listener) {
        this.data = arraylist;
        this.context = context;
        this.listener = listener;
        this.isGrid=isGrid;
    }

    /**
     * Returns the timestamp reformatted with outputFormat, or the empty string when inputFormat
     * cannot parse it. The stack trace is printed and not rethrown.
     */
    public static String parseDate(String inputDate, SimpleDateFormat inputFormat,
                                   SimpleDateFormat outputFormat) {
        String parsedDate = "";
        try {
            Date date = inputFormat.parse(inputDate);
            parsedDate = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;

    }

    @Override
    public TicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        // The grid and list layouts must both supply the ids ViewHolder looks up for the chosen
        // mode.
        if(isGrid) {
            v = inflater.inflate(R.layout.item_tickets_grid, parent, false);
        }
        else v=inflater.inflate(R.layout.item_tickets, parent, false);
        return new ViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        ticket = data.get(position);
        Locale locale = Locale.getDefault();
        // Builds a two-decimal number format for the default locale and its currency.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        numberFormat.setCurrency(Currency.getInstance(locale));
        numberFormat.setMinimumFractionDigits(2);

        DecimalFormat df = (DecimalFormat) numberFormat;

        String inputPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern,Locale.US);
        // The 'Z' in the pattern is a literal, so the zone comes only from this UTC setting. Both
        // output formats keep the device's default zone, so the shown date and time are local.
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String outputPattern = "dd/MM/yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(outputPattern,Locale.US);

        String outputPattern2 = "HH:mm";
        SimpleDateFormat timeFormat = new SimpleDateFormat(outputPattern2,Locale.US);

        String inputDate = ticket.get("date");
        String dateText = parseDate(inputDate,inputFormat,dateFormat);
        String timeText = parseDate(inputDate,inputFormat,timeFormat);


        // Grid cells show only the time; list rows show both date and time.
        if(isGrid){
            holder.ticketDate.setText(timeText);
        }
        else holder.ticketDate.setText("Created Date: "+dateText+" - "+timeText);
        holder.ticketNO.setText(ticket.get("number"));
        // Always shows two decimals with a dot, whatever the device locale, e.g. "12.5" becomes
        // "12.50". This parse sits outside the try, so a non-numeric totalAmount throws
        // NumberFormatException rather than JSONException.
        holder.totalAmount.setText(String.format(Locale.US,"%.2f",Double.parseDouble(ticket.get("totalAmount"))));
        holder.entityName.setText(ticket.get("entityName"));

        // Set layout manager.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1) {
            // The nested orders list is a single column, since the span count is 1, and it may
            // always scroll vertically inside the row.
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        holder.ordersList.setLayoutManager(layoutManager);
        try {
            // A JSONException anywhere in this block jumps to the catch below. Views already set
            // keep their values, and later steps such as the balance line are skipped.
            JSONArray ordersJson = new JSONArray(ticket.get("orders"));
            ArrayList<HashMap<String,String>> orders = new ArrayList<>();
            double totalOrderPrices=0.0;
            for (int i = 0; i < ordersJson.length(); i++) {
                JSONObject orderJson = ordersJson.getJSONObject(i);
                String orderId = orderJson.getString("id");
                String name = orderJson.getString("name");
                String quantity = orderJson.getString("quantity");
                String price = orderJson.getString("price");
                String portion = orderJson.getString("portion");
                String tags = orderJson.getString("tags");

                boolean calculatePrice = orderJson.getBoolean("calculatePrice");

                // Only orders flagged calculatePrice add to the orders total. Each adds
                // price×quantity plus price×quantity of every tag, e.g. price 5, quantity 2 and
                // one tag of price 1, quantity 2 give 10 + 2 = 12.
                if(calculatePrice){
                    JSONArray tagsJson=new JSONArray(tags);
                    double tagsPrice=Double.parseDouble(price)*Double.parseDouble(quantity);
                    for (int j = 0; j < tagsJson.length(); j++) {
                        JSONObject tagJson = tagsJson.getJSONObject(j);

                        // Going through String.valueOf accepts tag prices and quantities stored
                        // either as JSON numbers or as numeric strings.
                        double priceTag= Double.parseDouble(String.valueOf(tagJson.get("price")));
                        double quantityTag= Double.parseDouble(String.valueOf(tagJson.get("quantity")));

                        tagsPrice+=(priceTag*quantityTag);
                    }
                    totalOrderPrices+=tagsPrice;
                }

                JSONArray states = orderJson.getJSONArray("states");
                String status = "";
                // Joins the "state" of every entry named "GStatus", each with a leading space,
                // e.g. states "New" and "Paid" give " New Paid". With no such entry the status
                // stays empty.
                for (int j = 0; j < states.length(); j++) {
                    JSONObject stateJson = states.getJSONObject(j);

                    String stateName = stateJson.getString("stateName");
                    if(stateName.equals("GStatus")){
                        status+= " "+stateJson.getString("state");
                    }
                }



                // Each order map keeps the raw JSON strings, including the tags array text, plus
                // the joined status and the flag as "true"/"false".
                HashMap<String, String> map = new HashMap<String, String>();
                // Add child node to HashMap key & value
                map.put("id", orderId);
                map.put("name", name);
                map.put("quantity", quantity);
                map.put("price", price);
                map.put("portion", portion);
                map.put("tags", tags);
                map.put("states", status);
                map.put("calculatePrice",String.valueOf(calculatePrice));
                orders.add(map);
            }
            // A new OrdersAdapter is built from a fresh list on every bind, so no orders carry
            // over from the ticket this holder showed before.
            OrdersAdapter adapter = new OrdersAdapter(orders);
            holder.ordersList.setAdapter(adapter);

            ////////// showing remaining amount //////////////
            double totalAmount=Double.parseDouble(ticket.get("totalAmount"));
            double remainingAmount=Double.parseDouble(ticket.get("remainingAmount"));

            // Values are rounded half-up to cents. Tip is totalAmount minus the rounded orders
            // total, and charged is totalAmount minus remainingAmount, e.g. total 20.00, orders
            // 17.50 and remaining 5.00 give tip 2.50 and charged 15.00.
            BigDecimal bdOrdersTotal = new BigDecimal(totalOrderPrices).setScale(2, RoundingMode.HALF_UP);
            BigDecimal bdTip= new BigDecimal(totalAmount-bdOrdersTotal.doubleValue()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal bdCharged = new BigDecimal(totalAmount-remainingAmount).setScale(2, RoundingMode.HALF_UP);
            double ordersTotal=bdOrdersTotal.doubleValue();
            double tip=bdTip.doubleValue();
            double charged=bdCharged.doubleValue();

            String tipValue=String.format(Locale.US,"%.2f",tip);
            String ordersTotalValue=String.format(Locale.US,"%.2f",ordersTotal);
            String totalAmountValue=String.format(Locale.US,"%.2f",totalAmount);
            String chargedValue=String.format(Locale.US,"%.2f",charged);
            String remainingAmountValue=String.format(Locale.US,"%.2f",remainingAmount);

            // Each step below appends to the text already in these views, so clearing first keeps
            // a recycled holder from showing the previous ticket's lines.
            holder.backText.setText("");
            holder.backTextAmount.setText("");

            // Tip lines appear only when the rounded orders total differs from totalAmount. This
            // includes tickets where no order has calculatePrice, since their orders total is 0.
            if(ordersTotal!=totalAmount){
                String firstColumn=holder.backText.getText().toString()+"\nTicket Total: \n"+"\t";
                String secondColumn=holder.backTextAmount.getText().toString()+"\n" +ordersTotalValue+"\n"+"\t"+tipValue;

                firstColumn += Html.fromHtml("<font color=\"#008000\">Tip:</font>");
                holder.backText.setText(firstColumn);
                holder.backTextAmount.setText(secondColumn);

                // tipView is looked up only in list mode, so it is touched only when not in grid
                // mode.
                if(!isGrid){
                    holder.tipView.setVisibility(View.VISIBLE);
                    holder.tipView.setText("Tip: +"+tipValue);
                    holder.tipView.setTextColor(Color.parseColor("#008000"));
                }
            }

            else if(!isGrid) holder .tipView.setText("");

            // A part-paid ticket shows the remaining amount in red, strikes through the total, and
            // adds Grand Total and Charged lines to the back panel.
            if(totalAmount!=remainingAmount) {
                holder.remainingAmount.setVisibility(View.VISIBLE);
                holder.remainingAmount.setText(ticket.get("remainingAmount"));
                holder.remainingAmount.setTextColor(ContextCompat.getColor(context,R.color.alreNoRed));
                holder.totalAmount.setPaintFlags(holder.totalAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


                String firstColumn=holder.backText.getText().toString()+"\nGrand Total: \n"+"\t";
                String secondColumn=holder.backTextAmount.getText().toString()+"\n" +totalAmountValue+"\n"+"\t"+chargedValue;

                firstColumn += Html.fromHtml("<font color=\"#008000\">Charged:</font>");

                holder.backText.setText(firstColumn);
                holder.backTextAmount.setText(secondColumn);

            }
            else{
                // The strike-through flag must be cleared here because a recycled view may still
                // carry it from a part-paid ticket.
                holder.remainingAmount.setVisibility(View.GONE);
                holder.totalAmount.setPaintFlags(holder.totalAmount.getPaintFlags() & ( ~ Paint.STRIKE_THRU_TEXT_FLAG));
            }

            // The balance line always comes last, after any tip and charged lines added above.
            String firstColumn=holder.backText.getText().toString()+"\nBalance: ";
            String secondColumn=holder.backTextAmount.getText().toString()+"\n" +remainingAmountValue;

            holder.backText.setText(firstColumn);
            holder.backTextAmount.setText(secondColumn);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(!isGrid)
        {
            final String ticketId = ticket.get("id");
            // The holder's flag is reloaded from expandedIds on each bind, so a recycled holder
            // does not inherit another ticket's expansion.
            holder.isExpanded = expandedIds.contains(ticketId);
            holder.subItem.setVisibility(holder.isExpanded ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.isExpanded = !holder.isExpanded;
                    if (holder.isExpanded) expandedIds.add(ticketId); else expandedIds.remove(ticketId);
                    // Rebinding this position reapplies the subItem visibility from expandedIds,
                    // which was just updated.
                    notifyItemChanged(holder.getAdapterPosition());
                }
            });
        }
        else{
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Child 1 is the back face, so a tap there returns to the front with the
                    // right-hand animations. From any other child it moves forward with the
                    // left-hand ones.
                    if (holder.mViewFlipper.getDisplayedChild() == 1)
                    {
                        holder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_right));
                        holder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_right));
                        holder.mViewFlipper.showPrevious();
                    }

                    else
                    {
                        holder.mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.in_from_left));
                        holder.mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.out_from_left));
                        holder.mViewFlipper.showNext();
                    }
                }
            });

            // Holders are rebound many times, so this flag keeps one touch listener per orders
            // list. The return is the last step of the method, so nothing else is skipped.
            if (holder.isTouchListened) return;
            holder.isTouchListened = true;
            holder.ordersList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    int action = e.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            // On a drag, the enclosing views are asked not to take over the
                            // gesture, so the nested orders list scrolls instead of its parent.
                            // Returning false still lets the list handle the event itself.
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                    }
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    /**
     * Declared as an inner class so the constructor can read the adapter's isGrid to decide which
     * views to look up.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * The holder refers to the listener only weakly, so it does not keep the listener
         * reachable by itself.
         */
        private WeakReference<ClickListener> listenerRef;

        private TextView ticketNO,ticketDate,entityName,tipView,totalAmount,remainingAmount,backText,backTextAmount;
        private Button buttonPayment,buttonPayment2;
        private RelativeLayout subItem;
        private NestedScrollView gridSubItem;
        private RecyclerView ordersList;
        private ViewFlipper mViewFlipper;
        private boolean isExpanded=false, isTouchListened=false;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            listenerRef = new WeakReference<>(listener);

            this.ticketNO=itemView.findViewById(R.id.ticketNO);
            this.ticketDate=itemView.findViewById(R.id.ticketDate);
            this.entityName=itemView.findViewById(R.id.entityName);
            this.totalAmount=itemView.findViewById(R.id.totalAmount);
            this.remainingAmount=itemView.findViewById(R.id.remainingAmount);
            this.backText=itemView.findViewById(R.id.backText);
            this.backTextAmount=itemView.findViewById(R.id.backTextAmount);

            this.buttonPayment=itemView.findViewById(R.id.buttonPayment);
            this.ordersList=itemView.findViewById(R.id.ordersList);

            // The id subItem resolves to a NestedScrollView in the grid layout and to a
            // RelativeLayout in the list layout. Only the grid has the flipper and the second
            // payment button.
            if(TicketsAdapter.this.isGrid) {
                this.gridSubItem = itemView.findViewById(R.id.subItem);
                this.mViewFlipper=itemView.findViewById(R.id.view_flipper);
                this.buttonPayment2=itemView.findViewById(R.id.buttonPayment2);
                this.buttonPayment2.setOnClickListener(this);

            }
            else {
                this.subItem = itemView.findViewById(R.id.subItem);
                this.tipView=itemView.findViewById(R.id.tipView);
            }
            this.buttonPayment.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Both payment buttons send the same position callback, so the listener cannot tell
            // which one was pressed.
            listenerRef.get().onPositionClicked(getAdapterPosition());
        }
    }
}

/*
 * Shows a list of order lines in a RecyclerView, one item_orders row per map in the list it is
 * given. onCreateViewHolder inflates a row and ViewHolder looks up its four text views once, then
 * onBindViewHolder fills them from the map at that position.
 */
package alreno.com.openedgemobilepayment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    /**
     * The assignment keeps the caller's list rather than a copy, so changes to it show once the
     * adapter is notified. Each map must hold "quantity", "name", "portion", a numeric "price" and
     * "states".
     */
    private ArrayList<HashMap<String, String>> data;

    public OrdersAdapter(ArrayList<HashMap<String, String>> arraylist) {
        this.data = arraylist;
    }

    @Override
    public OrdersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orders, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        HashMap<String, String> order = data.get(position);
        holder.orderQuantity.setText(order.get("quantity") + " x");
        holder.orderName.setText(order.get("name") + " (" + order.get("portion") + ")");
        // The price string is parsed and redrawn with two decimals in US form, so "3.5" shows as
        // "3.50".
        holder.orderPrice.setText(String.format(Locale.US, "%.2f", Double.parseDouble(order.get("price"))));
        holder.orderStatus.setText(order.get("states").trim());
        // A blank or all-space status hides the view entirely instead of leaving an empty gap in
        // the row.
        holder.orderStatus.setVisibility(order.get("states").trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView orderQuantity, orderName, orderPrice, orderStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            this.orderQuantity = itemView.findViewById(R.id.orderQuantity);
            this.orderName = itemView.findViewById(R.id.orderName);
            this.orderPrice = itemView.findViewById(R.id.orderPrice);
            this.orderStatus = itemView.findViewById(R.id.orderStatus);
        }
    }
}

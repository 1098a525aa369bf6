/*
 * Tests TicketsActivity against the message server's ticket data. It covers loading three tickets,
 * filtering them with the search bar, reloading through swipe-to-refresh, expanding a row to its
 * orders, switching to a grid and opening a ticket's payment. Further tests check that times
 * follow the device time zone and that a ticket missing a field ends loading with a toast without
 * closing the screen. Others check that an empty list shows the empty view and that logout closes
 * the screen only once confirmed.
 */
package alreno.com.openedgemobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TicketsActivityTest extends AppTestSupport {

    /**
     * Each test starts from a real login, so the activity gets the intent MainActivity built.
     */
    private TicketsActivity open() throws Exception {
        Intent intent = logIn();
        return Robolectric.buildActivity(TicketsActivity.class, intent).setup().get();
    }

    @Test
    public void listsSearchesRefreshesExpandsGridsAndOpensTicket() throws Exception {
        TicketsActivity tickets = open();
        RecyclerView list = tickets.findViewById(R.id.ticketsList);
        waitFor(() -> list.getChildCount() == 3);
        // By the time tickets are listed, a handTerminalID has been saved.
        assertNotEquals("N/A", prefs.getString("handTerminalID", "N/A"));

        ((EditText) tickets.findViewById(R.id.searchBar)).setText("table 4");
        // Filtering applies without waiting for the network.
        assertEquals(1, list.getAdapter().getItemCount());

        // A ticket removed on the server only disappears after a refresh.
        server.getData().getAsJsonArray("tickets").remove(1);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tickets.findViewById(R.id.swipeContainer))).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        View first = list.getChildAt(0);
        first.performClick();
        // Tapping a row expands it and loads its two orders into a nested list.
        waitFor(() -> first.findViewById(R.id.subItem).getVisibility() == View.VISIBLE);
        RecyclerView orders = first.findViewById(R.id.ordersList);
        waitFor(() -> orders.getChildCount() == 2);
        assertEquals("Served", ((TextView) orders.getChildAt(0).findViewById(R.id.orderStatus)).getText().toString());
        ((EditText) tickets.findViewById(R.id.searchBar)).setText("table 7");
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.ticketNO)).getText().toString().equals("59"));
        // After the list is filtered again, the row showing ticket 59 is collapsed.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.subItem).getVisibility());
        ((EditText) tickets.findViewById(R.id.searchBar)).setText("");

        // The grid choice is saved as isGrid, and the rows are rebuilt with a view flipper.
        tickets.findViewById(R.id.buttonMakeGrid).performClick();
        waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.view_flipper) != null);
        assertTrue(prefs.getBoolean("isGrid", false));

        list.getChildAt(1).findViewById(R.id.buttonPayment).performClick();
        Intent payment = shadowOf(tickets).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), payment.getComponent().getClassName());
        // The payment screen receives the ticket's id as the "id" extra.
        assertEquals("103", payment.getStringExtra("id"));
    }

    @Test
    public void ticketTimesShowInTheDeviceTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The shown time follows the default time zone. The old zone is restored in finally so
        // later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            TicketsActivity tickets = open();
            RecyclerView list = tickets.findViewById(R.id.ticketsList);
            waitFor(() -> list.getChildCount() == 3);
            assertEquals("Created Date: 14/03/2019 - 20:42", ((TextView) list.getChildAt(0).findViewById(R.id.ticketDate)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void ticketWithAMissingFieldEndsTheLoadingWithAMessage() throws Exception {
        // Dropping the second ticket's date makes the load fail. The latest dialog is dismissed
        // and the screen stays open.
        server.getData().getAsJsonArray("tickets").get(1).getAsJsonObject().remove("date");
        TicketsActivity tickets = open();
        waitFor(() -> "Tickets could not be loaded".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tickets.isFinishing());
    }

    @Test
    public void emptyTicketListShowsEmptyView() throws Exception {
        // An empty tickets array shows the empty view and hides the search bar.
        server.getData().add("tickets", new JsonArray());
        TicketsActivity tickets = open();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tickets.isFinishing());
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, tickets.findViewById(R.id.searchBar).getVisibility());
    }

    @Test
    public void logoutAsksThenCloses() throws Exception {
        TicketsActivity tickets = open();
        waitFor(() -> ((RecyclerView) tickets.findViewById(R.id.ticketsList)).getChildCount() == 3);
        // Back asks for confirmation and the negative button keeps the screen, while clickLogout
        // followed by the positive button finishes it.
        tickets.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tickets.isFinishing());
        tickets.clickLogout(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tickets.isFinishing());
    }
}

/*
 * Drives a payment from the ticket list through PaymentsActivity against a PaymentPlatformServer,
 * with the card the reader reports chosen through BBDeviceController.card. Each test logs in,
 * opens the third ticket of the list and presses pay, then checks the screen and the message
 * server's data. An approved card with a 15% tip records one payment and drops the ticket from the
 * open list. A declined chip records nothing and keeps the screen open. A refused location
 * permission stops before any payment.
 */
package alreno.com.openedgemobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.telvofen.settings.ResultCode;
import com.telvofen.transactions.gateway.NetworkConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import paymentplatform.PaymentPlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentsActivityTest extends AppTestSupport {
    private PaymentPlatformServer platform;
    private ActivityController<TicketsActivity> tickets;
    private ActivityController<PaymentsActivity> payments;

    @Before
    public void startPlatform() throws Exception {
        platform = new PaymentPlatformServer();
        // start() returns the platform's URL, which the payment code reads from this system
        // property. The property is cleared after each test so later tests don't see it.
        System.setProperty(NetworkConnection.PLATFORM_URL, platform.start());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Tips are stored as percentages separated by "||". With 17.00 to pay, 15 gives the 2.55
        // shown on the tip button.
        prefs.edit().putString("paymentType", "Credit Card").putString("merchantID", "800000001").putString("terminalID", "80000001")
                .putString("authKey", "apikey-7d41c2").putString("tipsList", "10||15||20").commit();
    }

    @After
    public void stopPlatform() throws Exception {
        // payments is only assigned in open(), which every test here calls.
        payments.pause().stop().destroy();
        platform.stop();
        System.clearProperty(NetworkConnection.PLATFORM_URL);
        // card is static, so a declined chip set by one test is put back to SWIPE for the next.
        BBDeviceController.card = BBDeviceController.SimulatedCard.SWIPE;
    }

    /** Logs in and opens ticket 59 (Table 7, 17.00) from the list. */
    private PaymentsActivity open() throws Exception {
        tickets = Robolectric.buildActivity(TicketsActivity.class, logIn()).setup();
        RecyclerView list = tickets.get().findViewById(R.id.ticketsList);
        // The list has three rows once loaded, and the third is ticket 59.
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(2).findViewById(R.id.buttonPayment).performClick();
        payments = Robolectric.buildActivity(PaymentsActivity.class, shadowOf(tickets.get()).getNextStartedActivity()).setup();
        PaymentsActivity activity = payments.get();
        // Pay stays disabled until the ticket has loaded.
        waitFor(() -> activity.findViewById(R.id.buttonPay).isEnabled());
        assertEquals("Ticket 59", text(activity, R.id.ticketNumber));
        assertEquals("Remaining 17.00", text(activity, R.id.remainingAmount));
        return activity;
    }

    private static String text(PaymentsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void paysTheTicketWithATipAndItLeavesTheOpenList() throws Exception {
        // The permission is granted up front, so pressing pay does not stop for a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PaymentsActivity payments = open();
        RadioGroup tips = payments.findViewById(R.id.tipGroup);
        assertEquals("15% (2.55)", ((TextView) tips.getChildAt(2)).getText().toString());
        tips.getChildAt(2).performClick();
        // 17.00 + 2.55 = 19.55.
        assertEquals("Total 19.55", text(payments, R.id.totalAmount));

        payments.findViewById(R.id.buttonPay).performClick();
        // The activity finishes itself once the payment is approved.
        waitFor(payments::isFinishing);
        assertEquals(ResultCode.APPROVED.description(), text(payments, R.id.statusText));
        // The full total including the tip is recorded as the ticket's first payment on the
        // message server.
        assertEquals("{\"paymentType\":\"Credit Card\",\"amount\":19.55}",
                server.getData().getAsJsonArray("tickets").get(2).getAsJsonObject().getAsJsonArray("payments").get(0).toString());

        // Pausing and resuming the tickets screen reloads it. The paid ticket is gone, which
        // leaves two rows with 58 in the second.
        tickets.pause().resume();
        RecyclerView list = tickets.get().findViewById(R.id.ticketsList);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("58", ((TextView) list.getChildAt(1).findViewById(R.id.ticketNO)).getText().toString());
    }

    @Test
    public void declinedCardShowsItAndStays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BBDeviceController.card = BBDeviceController.SimulatedCard.DECLINED_CHIP;
        PaymentsActivity payments = open();
        payments.findViewById(R.id.buttonPay).performClick();
        waitFor(() -> text(payments, R.id.statusText).equals(ResultCode.DECLINED.description()));
        assertFalse(payments.isFinishing());
        assertTrue(payments.findViewById(R.id.buttonPay).isEnabled());
        // The ticket's payments array stays empty.
        assertEquals(0, server.getData().getAsJsonArray("tickets").get(2).getAsJsonObject().getAsJsonArray("payments").size());
    }

    @Test
    public void refusedLocationPermissionStopsThePayment() throws Exception {
        PaymentsActivity payments = open();
        payments.findViewById(R.id.buttonPay).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(payments).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The denial is delivered directly, as if the user had refused the permission dialog.
        payments.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(ResultCode.LOCATION_PERMISSION_NEEDED.description(), text(payments, R.id.statusText));
        assertTrue(payments.findViewById(R.id.buttonPay).isEnabled());
    }
}

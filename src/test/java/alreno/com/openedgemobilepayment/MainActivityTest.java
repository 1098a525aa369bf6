/*
 * Checks where MainActivity sends the user on launch. It goes to SettingsActivity when no settings
 * are saved, and to TicketsActivity with an access token stored after a login the server accepts.
 * After a refused login it goes nowhere, shows the server's message and stores no token.
 */
package alreno.com.openedgemobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void withoutMessageServerOpensSettings() {
        // Nothing is saved in this test, so the activity has no server to log in to.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsInOpensTicketsAndStaysAfterLogout() throws Exception {
        saveSettings("1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals(TicketsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getString("access_token", "").isEmpty());

        // A full stop and restart of the same activity must not log in or start TicketsActivity
        // again. The first start was already consumed by getNextStartedActivity, so any new start
        // would show up as non-null here.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void refusedLoginShowsServerMessageAndStays() throws Exception {
        saveSettings("wrong");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.statusText);
        waitFor(() -> status.getText().toString().equals("The user name or password is incorrect."));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(prefs.getString("access_token", "").isEmpty());
    }
}

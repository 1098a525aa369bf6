/*
 * Tests SettingsActivity's two steps: fetching the base configuration from the message server,
 * then saving the form to SharedPreferences, which opens MainActivity. Saving is refused with a
 * toast while any field or tip is blank, and also when the server lists no terminals. Stored tips
 * are kept when stored settings are saved again. An unreachable server, or an answer without a
 * terminals list, gives a connection error toast and leaves the fetch button enabled for another
 * try.
 */
package alreno.com.openedgemobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppTestSupport {
    private SettingsActivity settings;

    private void type(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /**
     * Types the server address, confirms the dialog the activity shows on start, then asks for the
     * configuration. The answer arrives in the background, so callers wait for the configuration
     * tab's fields to appear.
     */
    private void fetch() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        type(R.id.messageServerIP, "127.0.0.1");
        type(R.id.messageServerPort, "" + server.getPort());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.buttonServerOK).performClick();
    }

    @Test
    public void fetchesBaseConfigRefusesBlankFieldAndSaves() throws Exception {
        fetch();
        TabLayout tabs = settings.findViewById(R.id.tabLayout);
        // authKey only exists once the configuration tab has been built from the server's answer.
        waitFor(() -> settings.findViewById(R.id.authKey) != null);
        assertEquals("CONFIGURATION", tabs.getTabAt(1).getText());
        // The message server lists two terminals, and index 1 is later saved as "Handheld 1".
        assertEquals(2, ((Spinner) settings.findViewById(R.id.terminalName)).getCount());

        type(R.id.username, "Administrator");
        type(R.id.password, "1234");
        ((Spinner) settings.findViewById(R.id.terminalName)).setSelection(1);
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(1, false);
        type(R.id.paymentType, "Credit Card");
        type(R.id.merchantID, "800000001");
        type(R.id.terminalID, "80000001");
        type(R.id.authKey, "abc123");

        settings.findViewById(R.id.buttonOK).performClick();
        // appName is still blank here, so the save is refused and nothing is stored.
        waitFor(() -> "#2: Fill all the blanks in the form".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs.getString("username", "").isEmpty());

        type(R.id.appName, "OpenEdgeMobilePayment");
        // TabTip.editTextList is static and holds the tip fields. Blanking the second one must
        // also refuse the save, which shows up as a second toast.
        TabTip.editTextList.get(1).setText("");
        settings.findViewById(R.id.buttonOK).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(prefs.getString("username", "").isEmpty());

        TabTip.editTextList.get(1).setText("15");
        settings.findViewById(R.id.buttonOK).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("" + server.getPort(), prefs.getString("messageServerPort", ""));
        assertEquals("Handheld 1", prefs.getString("terminalName", ""));
        assertEquals("800000001", prefs.getString("merchantID", ""));
        // The tip fields are joined with "||", and the second one holds the 15 typed above.
        assertEquals("10||15||20", prefs.getString("tipsList", ""));
    }

    @Test
    public void savingStoredSettingsAgainKeepsTheTipsAndAnEmptyListIsRefused() throws Exception {
        saveSettings("1234");
        prefs.edit().putString("paymentType", "Credit Card").putString("merchantID", "800000001").putString("terminalID", "80000001")
                .putString("authKey", "abc123").putString("tipsList", "5||12").commit();
        // The static list is emptied first, so it holds nothing left over from earlier activities.
        TabTip.editTextList.clear();
        fetch();
        waitFor(() -> settings.findViewById(R.id.authKey) != null);
        settings.findViewById(R.id.buttonOK).performClick();
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // Saving unchanged settings keeps the stored tips exactly as they were.
        assertEquals("5||12", prefs.getString("tipsList", ""));

        // With an empty terminals list no terminal can be picked, so the same untouched form is
        // now refused.
        server.getData().add("terminals", new JsonArray());
        fetch();
        waitFor(() -> settings.findViewById(R.id.authKey) != null);
        settings.findViewById(R.id.buttonOK).performClick();
        waitFor(() -> "#2: Fill all the blanks in the form".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void configOfAnotherShapeShowsErrorAndAllowsFetchAgain() throws Exception {
        // Without a terminals array the answer has a shape the activity does not accept.
        server.getData().remove("terminals");
        fetch();
        waitFor(() -> "Message Server Connection Error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.findViewById(R.id.buttonServerOK).isEnabled());
        // The latest dialog is dismissed, so the user can fetch again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        server.stop();
        fetch();
        waitFor(() -> "Message Server Connection Error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.findViewById(R.id.buttonServerOK).isEnabled());
    }
}

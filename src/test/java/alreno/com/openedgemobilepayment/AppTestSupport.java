/*
 * Shared setup for the app's Robolectric tests. Each test gets its own MessageServer, started
 * before and stopped after it, plus the application's default SharedPreferences, where the app
 * reads its settings. saveSettings points those settings at that server, and logIn depends on them
 * to take MainActivity through to TicketsActivity.
 */
package alreno.com.openedgemobilepayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the message-server stand-in for each test; settings as SettingsActivity saves them. */
public abstract class AppTestSupport {
    protected MessageServer server;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed and the real port is always read back through getPort(), so no test
        // fixes a port number.
        server = new MessageServer(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void saveSettings(String password) {
        // commit() writes synchronously, so an activity built right afterwards sees these values.
        prefs.edit().putString("messageServerIP", "127.0.0.1").putString("messageServerPort", "" + server.getPort())
                .putString("username", "Administrator").putString("password", password).putString("appName", "OpenEdgeMobilePayment")
                .putString("terminalName", "Server").putString("departmentName", "Restaurant").putString("ticketType", "Ticket").commit();
    }

    /** Logs in from the launcher; returns the intent it opens the tickets with. */
    protected Intent logIn() throws Exception {
        saveSettings("1234");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TicketsActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times. Each round moves the main looper on 50 ms and sleeps 10 ms of
        // real time for background threads, about 3 s real time in all.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that never held fails the test instead
        // of letting it go on.
        assertTrue(condition.getAsBoolean());
    }
}

// Runs the program for the README's run command: starts the message-server stand-in (MessageServer) on 127.0.0.1 and
// the payment-platform stand-in (PaymentPlatformServer, the SDK pointed at it by telvofen.platform.url), turns the
// device's Bluetooth on, then the app's launcher MainActivity under Robolectric. After the start and after each step of
// -Dsteps it prints the texts on screen and writes a screenshot PNG to -Dscreens (default target/screens; the app's log
// goes to log.txt there).
// Steps, separated by ';':  type ID=TEXT | click TEXT-OR-ID | select ID=ITEM | ime ID | refresh ID | back
//                           | allow | deny (answer the app's last permission request) | wait SECONDS (the app's clock runs:
//                           the simulated reader presents its card a second after it asks for one)
package messageserver;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.telvofen.transactions.gateway.NetworkConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alreno.com.openedgemobilepayment.MainActivity;
import paymentplatform.PaymentPlatformServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int shot;
    private String toast;
    private String systemScreen;

    @Test
    public void run() throws Exception {
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new FileOutputStream(new File(dir, "log.txt")), true));
        MessageServer server = new MessageServer(Integer.parseInt(System.getProperty("port", "9000")));
        System.out.println("Message server stand-in listening on http://127.0.0.1:" + server.getPort());
        PaymentPlatformServer platform = new PaymentPlatformServer();
        System.setProperty(NetworkConnection.PLATFORM_URL, platform.start());
        System.out.println("Payment platform stand-in listening on " + platform.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            stack.add(Robolectric.buildActivity(MainActivity.class).setup());
            show("start");
            for (String step : System.getProperty("steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    step(step.trim());
                    show(step.trim());
                }
            }
        } finally {
            server.stop();
            platform.stop();
            System.clearProperty(NetworkConnection.PLATFORM_URL);
            System.setErr(err);
        }
    }

    private void step(String step) throws Exception {
        String verb = step.split(" ", 2)[0];
        String arg = step.substring(verb.length()).trim();
        String[] pair = arg.split("=", 2);
        if (verb.equals("type")) {
            ((EditText) view(pair[0])).setText(pair[1]);
        } else if (verb.equals("click")) {
            View view = view(arg);
            if (view.getParent() instanceof AdapterView) { // an item of a list, e.g. in a dialog
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (verb.equals("select")) {
            Spinner spinner = (Spinner) view(pair[0]);
            spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(pair[1]));
        } else if (verb.equals("ime")) {
            ((EditText) view(arg)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else if (verb.equals("refresh")) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(arg))).onRefresh();
        } else if (verb.equals("allow") || verb.equals("deny")) {
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, verb.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (verb.equals("allow")) {
                shadowOf(top().getApplication()).grantPermissions(request.requestedPermissions);
            }
            // the way the system answers: the activity then takes new requests
            Method answer = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            answer.setAccessible(true);
            answer.invoke(top(), request.requestCode, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        } else if (verb.equals("wait")) {
            for (int i = 0; i < Integer.parseInt(arg) * 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } else if (verb.equals("back")) {
            top().onBackPressed();
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** Lets the app work (main looper, network, started and finished activities) until it is quiet. */
    private void settle() throws Exception {
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            quiet = AndroidNetworking.getClient().dispatcher().runningCallsCount() > 0 ? 0 : quiet + 1;
            Intent next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // a system screen (the permission request): the steps allow / deny answer it
                systemScreen = next.getAction();
            } else if (next != null) {
                quiet = 0;
                open(next);
            } else if (top().isFinishing() && stack.size() > 1) {
                quiet = 0;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
                back.restart().resume();
            }
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == type && type == MainActivity.class) { // singleTask
                while (stack.size() > i + 1) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                stack.get(i).newIntent(intent).restart().resume();
                return;
            }
        }
        ActivityController<? extends Activity> previous = stack.get(stack.size() - 1);
        previous.pause();
        stack.add(Robolectric.buildActivity(type, intent).setup());
        previous.stop();
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View view(String name) {
        List<View> roots = new ArrayList<>();
        if (dialog() != null) {
            roots.add(dialog().getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            found = found != null ? found : byText(root, name);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No view on screen: " + name);
    }

    private static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    private View byText(View view, String text) {
        if (!onScreen(view)) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(String step) throws Exception {
        settle();
        Activity activity = top();
        Dialog dialog = dialog();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = new File(System.getProperty("screens", "target/screens"));
        File file = new File(dir, String.format("%02d-%s.png", shot++, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("\n== " + step + " -> " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        if (dialog != null) {
            System.out.println("  -- dialog --");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("  -- toast: " + toast);
        }
        if (systemScreen != null) {
            System.out.println("  -- system screen: " + systemScreen);
            systemScreen = null;
        }
        System.out.println("  (screenshot " + file + ")");
    }

    private void print(View view, String indent) {
        if (!onScreen(view)) {
            return;
        }
        // resource ids only, not generated ones
        String id = view.getId() > 0xFFFFFF ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = null;
        if (view instanceof Spinner) {
            text = String.valueOf(((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = textView.getText().length() == 0 && textView.getHint() != null ? "[" + textView.getHint() + "]" : textView.getText().toString();
            text += view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : "";
            text += view.isEnabled() ? "" : " (disabled)";
        } else if (view.getContentDescription() != null) {
            text = "(" + view.getContentDescription() + ")";
        }
        if (text != null && (!text.isEmpty() || !id.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName().replace("AppCompat", "") + id + ": " + text.replace("\n", " | "));
        }
        for (int i = 0; view instanceof ViewGroup && !(view instanceof Spinner) && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}

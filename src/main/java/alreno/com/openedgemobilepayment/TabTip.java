/*
 * Builds the tip tab as one numeric field per tip percentage and keeps these fields in the static
 * editTextList. The next onCreateView in the same activity reads that list back to keep what the
 * user typed.
 */
package alreno.com.openedgemobilepayment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TabTip extends Fragment {
    /**
     * Shared by all instances and holds only the fields made by the latest onCreateView.
     */
    public static List<EditText> editTextList = new ArrayList<>();
    private static final String DEFAULT_TIPS = "10||15||20";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_tip, container, false);
        LinearLayout tipFields = view.findViewById(R.id.tipFields);

        // the fields of an earlier view in this screen keep what the user typed; else the stored tips
        List<String> tips = new ArrayList<>();
        for (EditText editText : editTextList) {
            // Only fields of the same Context are reused, so a new activity starts from the stored
            // tips instead of stale fields.
            if (editText.getContext() == getContext()) {
                tips.add(editText.getText().toString());
            }
        }
        if (tips.isEmpty()) {
            String stored = TextUtils.isEmpty(SettingsActivity.tipsList) ? DEFAULT_TIPS : SettingsActivity.tipsList;
            // Stored tips are one string split on "||"; for example, the default "10||15||20"
            // gives fields 10, 15 and 20. "10||||20" gives an empty middle piece, shown as 0,
            // while trailing empty pieces are dropped by split.
            for (String tip : stored.split("\\|\\|")) {
                tips.add(tip);
            }
        }

        // Cleared only after the old values were read, so the list then holds just this view's
        // fields.
        editTextList.clear();
        for (String tip : tips) {
            EditText editText = new EditText(getContext());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint("Tip %");
            editText.setText(TextUtils.isEmpty(tip) ? "0" : tip);
            tipFields.addView(editText);
            editTextList.add(editText);
        }
        return view;
    }
}

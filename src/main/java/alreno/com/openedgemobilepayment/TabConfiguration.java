/*
 * Fills the configuration tab's form from the static settings in SettingsActivity: payment type,
 * merchant and terminal ids, auth key and the full-receipt switch. This happens each time the view
 * is created.
 */
package alreno.com.openedgemobilepayment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

public class TabConfiguration extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_tab_configuration, container, false);

        ((EditText) view.findViewById(R.id.paymentType)).setText(SettingsActivity.paymentType);
        ((EditText) view.findViewById(R.id.merchantID)).setText(SettingsActivity.merchantID);
        ((EditText) view.findViewById(R.id.terminalID)).setText(SettingsActivity.terminalID);
        ((EditText) view.findViewById(R.id.authKey)).setText(SettingsActivity.authKey);
        ((Switch) view.findViewById(R.id.fullReceipt)).setChecked(SettingsActivity.fullReceipt);
        return view;
    }
}

/*
 * Fills the essentials settings tab from static fields held by SettingsActivity. User name,
 * password and app name go into text fields, and the terminal, department and ticket type spinners
 * get shared adapters with the stored value selected.
 */
package alreno.com.openedgemobilepayment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class TabEssentials extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_essentials, container, false);

        ((EditText) view.findViewById(R.id.username)).setText(SettingsActivity._username);
        ((EditText) view.findViewById(R.id.password)).setText(SettingsActivity._password);
        ((EditText) view.findViewById(R.id.appName)).setText(SettingsActivity.appName);

        setSpinner(view.findViewById(R.id.terminalName), SettingsActivity.adapterTerminal, SettingsActivity.terminalName);
        setSpinner(view.findViewById(R.id.departmentName), SettingsActivity.adapterDepartment, SettingsActivity.departmentName);
        setSpinner(view.findViewById(R.id.ticketType), SettingsActivity.adapterTicketType, SettingsActivity.ticketType);
        return view;
    }

    private void setSpinner(Spinner spinner, ArrayAdapter adapter, String selected) {
        spinner.setAdapter(adapter);
        // getPosition returns -1 when the stored value is not among the adapter's items. In that
        // case the spinner keeps its default selection instead of failing on setSelection.
        int position = adapter.getPosition(selected);
        if (position >= 0) {
            spinner.setSelection(position);
        }
    }
}

/*
 * Shows the details of one monitoring blacklist entry, namely its date and its reason. The entry
 * arrives as a serialized MonitoringInfo.Blacklist under ARG_PAYMENT in the arguments and is read
 * in onCreate, before onViewCreated fills the two text views. When the fragment starts it shows
 * the activity toolbar with the blacklist subtitle, and it places itself in the monitoring drawer
 * group.
 */
package ua.garsaza.control8plus.ui.fragments.monitoring;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;

public class BlackListFragment extends NovaFragment {

    static final String ARG_PAYMENT = "blacklist_info";

    /**
     * Formats dates as two-digit day and month with a four-digit year, separated by dots, with a
     * fixed US locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

    private MonitoringInfo.Blacklist blacklist;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // The entry is read only when arguments exist; onViewCreated reads its fields.
        if(bundle != null){
            blacklist = (MonitoringInfo.Blacklist) bundle.getSerializable(ARG_PAYMENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blacklist_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView dateView = view.findViewById(R.id.blacklist_info_date_value);
        // A date whose epoch time is 0 is shown as "-" instead of being formatted.
        dateView.setText((blacklist.date.getTime() != 0)?dateFormat.format(blacklist.date):"-");

        final TextView reasonView = view.findViewById(R.id.blacklist_info_reason_value);
        // The reason code decides the text: "0" shows the entry's own text, "1" shows the
        // debt-for-payment string, "2" shows the guard-off string, and any other value leaves the
        // field empty.
        reasonView.setText(("0".equals(blacklist.reason))?blacklist.text:("1".equals(blacklist.reason))?getString(R.string.debt_for_payment):"2".equals(blacklist.reason)?getString(R.string.guard_off):"");
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.MONITORING;
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }
    }

    /**
     * The toolbar belongs to the activity, so this runs from onStart only once an activity is
     * present, makes the toolbar visible and sets its subtitle view.
     */
    private void updateToolbar(@NonNull FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        final TextView view = toolbar.findViewById(R.id.toolbar_subtitle);
        view.setText(R.string.blacklist);
    }
}

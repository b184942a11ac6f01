/*
 * Shows up to two SIM buttons, each labelled with its phone number, taken from device info passed
 * in the arguments. Tapping a button opens the balance screen for that SIM. onCreate reads the
 * device info under "ABOUT_ARGS". onViewCreated shows a SIM button only when that channel has
 * settings whose first entry is not -1, and hides it otherwise. openSimFragment replaces the main
 * container with AccountSimBalanceFragment and adds the change to the back stack, so Back returns
 * here.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.zalvovik.control_core.tasks.AboutDeviceTask;
import ua.zalvovik.control_core.tasks.BalanceTask;

public class AccountBalanceFragment extends NovaFragment {
    /**
     * Size of mSimTitles: index 0 holds the SIM1 number view and index 1 the SIM2 view.
     */
    private static final int SIM_COUNT = 2;

    /**
     * Null when no arguments were given; both buttons are then hidden and no numbers are filled
     * in.
     */
    private AboutDeviceTask.Result mResult;

    private final TextView[] mSimTitles = new TextView[SIM_COUNT];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mResult = (AboutDeviceTask.Result) arguments.getSerializable("ABOUT_ARGS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_balance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View button1 = view.findViewById(R.id.button_sim1);
        if (mResult != null) {
            int[] sim1Prefs = mResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.SIM1);
            // A missing or empty array, or -1 in the first slot, hides the button; any other first
            // value shows it.
            if (sim1Prefs != null && sim1Prefs.length > 0 && sim1Prefs[0] != -1) {
                button1.setVisibility(View.VISIBLE);
            } else {
                button1.setVisibility(View.GONE);
            }
        } else {
            button1.setVisibility(View.GONE);
        }
        // The click listener is attached even when the button is hidden, but a GONE view can't be
        // tapped.
        button1.setOnClickListener(v -> openSimFragment(BalanceTask.Sim.SIM1));
        mSimTitles[0] = button1.findViewById(R.id.phone_number_sim1);
        if (mResult != null) {
            // Index 0 is paired with SIM1 here, and index 1 with SIM2 below.
            mSimTitles[0].setText(mResult.getSimNumber(0));
        }

        View button2 = view.findViewById(R.id.button_sim2);
        button2.setOnClickListener(v -> openSimFragment(BalanceTask.Sim.SIM2));
        if (mResult != null) {
            int[] sim2Prefs = mResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.SIM2);
            if (sim2Prefs != null && sim2Prefs.length > 0 && sim2Prefs[0] != -1) {
                button2.setVisibility(View.VISIBLE);
            } else {
                button2.setVisibility(View.GONE);
            }
        } else {
            button2.setVisibility(View.GONE);
        }
        mSimTitles[1] = button2.findViewById(R.id.phone_number_sim2);
        if (mResult != null) {
            mSimTitles[1].setText(mResult.getSimNumber(1));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The subtitle view lives in the activity's toolbar, so it is looked up through the
            // activity.
            TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
            subtitle.setText(R.string.account_balance);
        }
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    private void openSimFragment(BalanceTask.Sim key) {
        AccountSimBalanceFragment fragment = AccountSimBalanceFragment.createInstance(key);
        // The SIM enum name serves as both the fragment tag and the back-stack entry name.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, fragment, key.name())
                .addToBackStack(key.name())
                .commit();
    }
}

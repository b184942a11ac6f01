/*
 * Lets the user store a USSD code for each SIM and device, and request that SIM's balance with it.
 * The SIM comes from the arguments and defaults to SIM1. The check button starts a BalanceTask and
 * shows a loading dialog. The balance itself comes back not from the task but as a BALANCE message
 * through TransactionManager, where MsgListener is registered from onStart to onStop. The listener
 * keeps only messages for this SIM, shows their text and closes the dialog; the task's failure
 * listener closes the dialog and shows a toast instead.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.DialogUtils;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.tasks.BalanceTask;

public class AccountSimBalanceFragment extends NovaFragment {
    private static final String SIM_KEY = "sim_key";
    private LoadingDialog mDialog;
    private BalanceTask.Sim mCurrentSim;
    private TextView mUssdTextView;
    private TextView mBalanceTextView;
    private Button mCheckBalance;
    /**
     * Created once in onCreate, so the same instance is added in onStart and removed in onStop.
     */
    private TransactionManager.OnMessageReceivedListener messageReceivedListener;

    public AccountSimBalanceFragment() {
    }

    /**
     * Factory used by AccountBalanceFragment; keeping the SIM in the arguments means a recreated
     * fragment still knows which SIM it shows.
     */
    static AccountSimBalanceFragment createInstance(BalanceTask.Sim key) {
        Bundle args = new Bundle();
        args.putSerializable(SIM_KEY, key);
        AccountSimBalanceFragment fragment = new AccountSimBalanceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(SIM_KEY)) {
            mCurrentSim = (BalanceTask.Sim) arguments.getSerializable(SIM_KEY);
        } else {
            // Without a SIM argument the screen falls back to SIM1.
            mCurrentSim = BalanceTask.Sim.SIM1;
        }
        this.messageReceivedListener = new MsgListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_balance_sim, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCheckBalance = view.findViewById(R.id.button_check_balance);
        mCheckBalance.setOnClickListener(v -> {
            // With an empty code nothing is sent and the user is asked to enter one.
            if (mUssdTextView.getText().length() > 0) {
                // The dialog is kept in a field so that either the failure listener or the message
                // listener can close it.
                this.mDialog = LoadingDialog.show(getActivity());
                new BalanceTask(DataManager.INSTANCE.getDevice(), mCurrentSim, String.valueOf(mUssdTextView.getText()))
                        .setFailedListener(tsk -> {
                            if (mDialog != null) {
                                mDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), R.string.failed_get_balance, Toast.LENGTH_LONG).show();
                        })
                        .execute();
            } else {
                Toast.makeText(getActivity(), R.string.enter_ussd, Toast.LENGTH_LONG).show();
            }
        });
        mBalanceTextView = view.findViewById(R.id.balance_result);

        View ussdContainer = view.findViewById(R.id.ussd_container);
        // The default shared preferences hold the saved USSD codes; the same instance is used to
        // load the code further down.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ussdContainer.setOnClickListener(v -> {
            DialogUtils.showEditTextDialog(getActivity(), getString(R.string.enter_ussd), "", InputType.TYPE_CLASS_PHONE, 10, new DialogUtils.EditTextDialogCallback() {
                @Override
                public void onPositiveClicked(String result) {
                    // The code is saved under a key built from the SIM and the device, so each
                    // pair keeps its own code, and apply writes it asynchronously.
                    sharedPref
                            .edit()
                            .putString(getUssdKey(), result)
                            .apply();
                    mUssdTextView.setText(result);
                }

                @Override
                public void onNegativeClicked(String result) {
                }

                @Override
                public void onTextChanged(AlertDialog d, String result) {
                    //enable the positive button only for a non-empty USSD code
                    d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(result.length() > 0);
                }
            });
        });
        // The click listeners above read mUssdTextView only when tapped, by which time it has been
        // assigned here.
        mUssdTextView = ussdContainer.findViewById(R.id.phone_number);
        // Shows an empty code when none has been saved for this SIM and device.
        mUssdTextView.setText(sharedPref.getString(getUssdKey(), ""));

        TextView simNTitle = view.findViewById(R.id.sim_n_title);
        // The title string is formatted with the SIM's num value.
        simNTitle.setText(getString(R.string.checking_balance_sim_n, mCurrentSim.num));
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView subtitle = getActivity().findViewById(R.id.toolbar_subtitle);
        // The subtitle is the account-balance string followed by " SIM " and the SIM's num.
        subtitle.setText(getString(R.string.account_balance).concat(" SIM ").concat(String.valueOf(mCurrentSim.num)));
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onStart() {
        super.onStart();
        TransactionManager transactionManager = TransactionManager.INSTANCE;
        // Balance replies are handled only while the fragment is started; any arriving after
        // onStop are not applied.
        transactionManager.addListener(Action.BALANCE, messageReceivedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        TransactionManager transactionManager = TransactionManager.INSTANCE;
        transactionManager.removeListener(Action.BALANCE, messageReceivedListener);
    }

    /**
     * Listens for balance messages addressed to the current SIM
     */
    private class MsgListener implements TransactionManager.OnMessageReceivedListener {

        public MsgListener() {
        }

        /**
         * Processes the result and sends details of the remaining funds to the TextView
         */
        @Override
        public void onMessageReceived(Action action, long timestamp, JSONArray data) {
            if (action == Action.BALANCE) {
                // The first array element is the SIM number and the second the reply text; replies
                // for the other SIM are ignored and leave the dialog open.
                if (data.optInt(0) == mCurrentSim.num) {
                    // The text is set through post so it runs on the view's UI thread, whichever
                    // thread delivers the message.
                    mBalanceTextView.post(() -> {
                        String message = data.optString(1);
                        // optString gives an empty string when the element is missing, and that
                        // case shows a generic SIM error instead.
                        if (message.isEmpty()) {
                            message = NovaApp.getInstance().getString(R.string.something_went_wrong_sim);
                        }
                        mBalanceTextView.setText(message);
                    });
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        }
    }

    private String getUssdKey() {
        // The key joins the SIM's string form and the current device id, then passes through
        // obtainPrefsKey, so codes are not shared between devices or SIMs.
        return NovaApp.getInstance().obtainPrefsKey("ussd_" + mCurrentSim + "_" + DataManager.INSTANCE.getDevice().getId());
    }
}

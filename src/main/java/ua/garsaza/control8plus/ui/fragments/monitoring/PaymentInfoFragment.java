/*
 * Shows the recipient name, organization code, IBAN and payment purpose of a payment card passed
 * in through the fragment arguments. It also puts a payment-details subtitle on the host
 * activity's toolbar. onCreate reads the card from the arguments under ARG_PAYMENT, and
 * onViewCreated then copies its four fields into the inflated layout, so the card has to be in the
 * arguments before the view is built. onStart makes the toolbar visible again each time the
 * fragment starts.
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

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;

public class PaymentInfoFragment extends NovaFragment {

    /**
     * Package-private key under which callers put the serializable payment card into the arguments
     * bundle.
     */
    static final String ARG_PAYMENT = "payment_card";
    private MonitoringInfo.PaymentCard paymentCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments the field stays null, yet onViewCreated reads it without a check,
            // so callers must always supply the card under this key.
            paymentCard = (MonitoringInfo.PaymentCard) arguments.getSerializable(ARG_PAYMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.payment_info_recipient_value)).setText(paymentCard.organizationName);
        ((TextView)view.findViewById(R.id.payment_info_code_value)).setText(paymentCard.organizationCode);
        ((TextView)view.findViewById(R.id.payment_info_iban_value)).setText(paymentCard.iban);
        ((TextView)view.findViewById(R.id.payment_info_purpose_value)).setText(paymentCard.paymentPurpose);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getActivity returns null once the fragment is detached, and then the toolbar update is
        // skipped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }
    }

    private void updateToolbar(FragmentActivity activity) {
        // The toolbar belongs to the host activity's layout, so it is looked up there rather than
        // in this fragment's view.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView subtitleView = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setText(R.string.payment_details);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        // Tells the drawer to highlight the monitoring group while this screen is shown.
        return MenuDrawerController.Group.MONITORING;
    }
}

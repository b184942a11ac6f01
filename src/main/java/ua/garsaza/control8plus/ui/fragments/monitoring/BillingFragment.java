/*
 * Renders one billing entry from the shared monitoring data as a card showing contract number,
 * dates, fee with period, balance, a blacklist marker and payment details. onCreate reads the
 * "pos" argument and the activity-scoped MonitoringViewModel, onViewCreated binds the views and
 * styles the cut-corner backgrounds, and from then on updateUi redraws the whole card each time
 * the view model's data changes. The same position both selects the billing entry and alternates
 * the card fill between blue_monitoring for even positions and gray_bg2 for odd ones. Tapping the
 * blacklist title or the payment chevron pushes a detail fragment into the activity's
 * main_fragment container, and the copy icon puts the personal account on the clipboard.
 */
package ua.garsaza.control8plus.ui.fragments.monitoring;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ua.garsaza.control8plus.R;

public class BillingFragment extends Fragment {

    private View monitoringAboutProtectionGroup;
    private View paymentGroup;
    private View paymentChevron;
    private View monitoringContractDivider;
    private View personalAccountGroup;
    private View paymentCopyToClipboard;
    private View payButton;
    private View blackListTitle;
    private View blackListIcon;
    private View monitoringNumberGroup;
    private View monitoringContractNumberGroup;
    private View monitoringContractDateGroup;
    private View monitoringContractFinishDateGroup;
    private View monitoringContractPayDateGroup;
    private View monitoringContractFeeGroup;
    private View monitoringContractBalanceGroup;
    /**
     * Taken from the activity's ViewModelProvider, so every fragment in that activity reads the
     * same MonitoringInfo instance rather than holding its own copy.
     */
    private MonitoringViewModel monitoringViewModel;
    /**
     * Fixed pattern with Locale.US so the day, month and year digits do not change with the device
     * locale; shared by the contract, finish and pay dates in updateUi, which runs on the main
     * thread through the LiveData observer.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    private TextView monitoringContractNumberView;
    private TextView monitoringContractDateView;
    private TextView monitoringContractFinishDateView;
    private TextView monitoringContractPayDateView;
    private TextView paymentPersonalAccountView;
    private TextView paymentTitleView;
    private TextView monitoringContractFeeView;
    private TextView monitoringNumberView;
    private TextView monitoringContractBalanceView;
    private TextView monitoringAboutProtectionTitleView;
    /**
     * Pixel size of R.dimen.corner, set in onViewCreated before any drawable is built and reused
     * in updateUi for the payment group's cut corners.
     */
    private int cornerSize;
    /**
     * Index passed as "pos"; it selects the billing entry through info.getBilling(position) and,
     * by parity, the card fill colour.
     */
    private int position = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set here, before onViewCreated subscribes to getData(), because updateUi reads
        // the view model on every change.
        monitoringViewModel = new ViewModelProvider(requireActivity()).get(MonitoringViewModel.class);
        final Bundle arguments = getArguments();
        if(arguments != null){
            // A missing key yields 0, which selects the first billing entry and the blue fill.
            position = arguments.getInt("pos",0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.monitoring_arm_part, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read first because both drawables built below depend on it.
        cornerSize = getResources().getDimensionPixelSize(R.dimen.corner);
        monitoringNumberView = view.findViewById(R.id.monitoring_number_value);
        monitoringAboutProtectionTitleView = view.findViewById(R.id.about_protection_title);
        monitoringContractDivider = view.findViewById(R.id.about_protection_divider);
        monitoringNumberGroup = view.findViewById(R.id.monitoring_number_group);
        monitoringContractNumberView = view.findViewById(R.id.monitoring_contract_number_value);
        monitoringContractNumberGroup = view.findViewById(R.id.monitoring_contract_number_group);
        monitoringContractDateView = view.findViewById(R.id.monitoring_contract_date_value);
        monitoringContractDateGroup = view.findViewById(R.id.monitoring_contract_date_group);
        monitoringContractFinishDateView = view.findViewById(R.id.monitoring_contract_valid_to_value);
        monitoringContractFinishDateGroup = view.findViewById(R.id.monitoring_contract_valid_to_group);
        monitoringContractPayDateView = view.findViewById(R.id.monitoring_contract_pay_to_value);
        monitoringContractPayDateGroup = view.findViewById(R.id.monitoring_contract_pay_to_group);
        monitoringContractFeeView = view.findViewById(R.id.monitoring_contract_fee_value);
        monitoringContractFeeGroup = view.findViewById(R.id.monitoring_contract_fee_group);
        monitoringContractBalanceView = view.findViewById(R.id.monitoring_balance_value);
        monitoringContractBalanceGroup = view.findViewById(R.id.monitoring_contract_balance_group);
        monitoringAboutProtectionGroup= view.findViewById(R.id.about_protection_group);
        // Cuts all four corners of the protection card by cornerSize.
        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder().setAllCorners(new CutCornerTreatment()).setAllCornerSizes(cornerSize).build());
        // Parity picks the fill, for example position 0 gives blue_monitoring and position 3 gives
        // gray_bg2.
        shapeDrawable.setFillColor(ContextCompat.getColorStateList(monitoringAboutProtectionGroup.getContext(), (position % 2 == 0)?R.color.blue_monitoring:R.color.gray_bg2));
        monitoringAboutProtectionGroup.setBackground(shapeDrawable);
        paymentPersonalAccountView = view.findViewById(R.id.details_for_payment_personal_account_value);
        paymentGroup = view.findViewById(R.id.pay_group);
        personalAccountGroup = view.findViewById(R.id.private_account_group);
        paymentCopyToClipboard = view.findViewById(R.id.details_for_payment_icon_copy);
        payButton = view.findViewById(R.id.pay);
        paymentTitleView = view.findViewById(R.id.details_for_payment_title);

        // Only the bottom corners are cut here; when the pay button is shown, the payment group
        // above it gets square bottom corners so the two shapes read as one card.
        shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setAllCorners(new CutCornerTreatment())
                .setBottomLeftCornerSize(cornerSize)
                .setBottomRightCornerSize(cornerSize)
                .build());
        // Same parity rule as the protection card, written with the condition inverted: odd gives
        // gray_bg2, even gives blue_monitoring.
        shapeDrawable.setFillColor(ContextCompat.getColorStateList(payButton.getContext(), (position % 2 != 0)?R.color.gray_bg2:R.color.blue_monitoring));
        payButton.setBackground(shapeDrawable);

        paymentChevron = view.findViewById(R.id.pay_chevron);
        blackListTitle = view.findViewById(R.id.monitoring_contract_blacklisted);
        blackListIcon = view.findViewById(R.id.monitoring_contract_icon_blacklisted);
        // Bound to the view lifecycle so updates stop once the view is destroyed; the emitted
        // value is ignored and updateUi rereads getValue(). LiveData also delivers the current
        // value when the observer becomes active, which fills the card on first display.
        monitoringViewModel.getData().observe(getViewLifecycleOwner(),(info)-> updateUi());
    }

    /**
     * Rebuilds the whole card from the latest MonitoringInfo: the protection section comes from
     * the billing entry at position plus the shared blacklist and contract, and the payment
     * section comes from that entry's pa plus the shared payment card. Click listeners are set
     * again on each call, so they capture the values of the most recent update.
     */
    private void updateUi() {
        // Every step below writes into views found in onViewCreated, so there is nothing to update
        // without a view.
        if(getView() == null){
            return;
        }
        final MonitoringInfo info = monitoringViewModel.getData().getValue();
        if(info == null){
            // INVISIBLE rather than GONE keeps the card's layout space while data is absent.
            getView().setVisibility(View.INVISIBLE);
        }else{
            getView().setVisibility(View.VISIBLE);
            // May be null when no billing entry exists for this position; the else branch then
            // hides the protection section, and pa stays empty.
            final MonitoringInfo.Billing billing = info.getBilling(position);
            String pa = "";
            if(billing != null){
                monitoringContractDivider.setVisibility(View.VISIBLE);
                monitoringAboutProtectionTitleView.setVisibility(View.VISIBLE);
                monitoringAboutProtectionGroup.setVisibility(View.VISIBLE);
                final MonitoringInfo.Blacklist blacklist = info.getBlacklist();
                // The blacklist comes from info, not from the billing entry, so every position
                // shows the same marker; a present blacklist turns the section title red and makes
                // the marker tappable.
                if(blacklist != null){
                    monitoringAboutProtectionTitleView.setTextColor(ContextCompat.getColor(blackListIcon.getContext(), R.color.red_alarm));
                    blackListTitle.setVisibility(View.VISIBLE);
                    // The listener captures this blacklist object and is replaced on the next
                    // update.
                    blackListTitle.setOnClickListener((clickView) ->{
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable(BlackListFragment.ARG_PAYMENT,blacklist);
                        final FragmentManager manager = requireActivity().getSupportFragmentManager();
                        // The tag lookup keeps a second tap from stacking another
                        // BlackListFragment while one is already attached; the back-stack entry
                        // lets Back return to this card.
                        if (manager.findFragmentByTag(BlackListFragment.class.getSimpleName()) == null) {
                            final BlackListFragment blackListFragment = new BlackListFragment();
                            blackListFragment.setArguments(bundle);
                            manager.beginTransaction()
                                    .addToBackStack(BlackListFragment.class.getSimpleName())
                                    .replace(R.id.main_fragment, blackListFragment, BlackListFragment.class.getSimpleName())
                                    .commit();
                        }
                    });
                    blackListIcon.setVisibility(View.VISIBLE);
                }else{
                    // Without a blacklist the title turns green and both marker views are hidden.
                    monitoringAboutProtectionTitleView.setTextColor(ContextCompat.getColor(blackListIcon.getContext(), R.color.green_light));
                    blackListTitle.setVisibility(View.GONE);
                    blackListIcon.setVisibility(View.GONE);
                }

                final MonitoringInfo.Contract contract = info.getContract();
                // Starts empty so a missing contract hides the monitoring number row instead of
                // showing a blank value.
                String monitoringNumber = "";
                if(contract != null){
                    monitoringNumber = contract.monitoringNumber;
                }
                monitoringNumberGroup.setVisibility(monitoringNumber.isEmpty()?View.GONE:View.VISIBLE);
                monitoringNumberView.setText(monitoringNumber);

                final String contractNumber = billing.contractNumber;
                monitoringContractNumberGroup.setVisibility(contractNumber.isEmpty()?View.GONE:View.VISIBLE);
                monitoringContractNumberView.setText(contractNumber);

                final Date contractDate = billing.contractDate;
                // A null date hides the row; the previously set text stays in the view but is not
                // shown.
                if(contractDate == null){
                    monitoringContractDateGroup.setVisibility(View.GONE);
                }else{
                    monitoringContractDateGroup.setVisibility(View.VISIBLE);
                    monitoringContractDateView.setText(dateFormat.format(contractDate));
                }

                final Date finishDate = billing.contractFinishDate;
                if(finishDate == null){
                    monitoringContractFinishDateGroup.setVisibility(View.GONE);
                }else{
                    monitoringContractFinishDateGroup.setVisibility(View.VISIBLE);
                    monitoringContractFinishDateView.setText(dateFormat.format(finishDate));
                }

                // The currency comes from the billing entry, while symbol placement and separators
                // follow the default locale; the same formatter serves both the fee and the
                // balance.
                final NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                numberFormat.setCurrency(billing.currency);
                final BigDecimal fee = billing.fee;
                if(fee == null){
                    monitoringContractFeeGroup.setVisibility(View.GONE);
                    // Clears the old text so a stale fee cannot reappear if the group is shown
                    // again before new text is set.
                    monitoringContractFeeView.setText("");
                }else{
                    monitoringContractFeeGroup.setVisibility(View.VISIBLE);
                    String sum = numberFormat.format(fee) + "\n";
                    // spanStart is measured after the newline, so only the period line is tinted;
                    // for example, if the formatted fee plus "\n" is 13 characters, the
                    // gray_bluish span covers index 13 to the end.
                    int spanStart = sum.length();
                    sum = sum + monitoringContractFeeView.getResources().getString(billing.period.textRes);
                    final SpannableString spannableString = new SpannableString(sum);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(monitoringContractFeeView.getContext(), R.color.gray_bluish)),
                            spanStart,
                            spannableString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    monitoringContractFeeView.setText(spannableString);
                }

                final Date payDate = billing.payDate;
                if(payDate == null){
                    monitoringContractPayDateGroup.setVisibility(View.GONE);
                }else{
                    monitoringContractPayDateGroup.setVisibility(View.VISIBLE);
                    monitoringContractPayDateView.setText(dateFormat.format(payDate));
                }

                final BigDecimal balance = billing.balance;
                if(balance != null){
                    // compareTo ignores scale, so 0.00 counts as zero and is shown white with no
                    // sign. For example, 150 gets a "+" prefix and green, while -20 is red and
                    // takes its minus sign from the formatter.
                    final int compareTo = balance.compareTo(BigDecimal.ZERO);
                    monitoringContractBalanceView.setText(((compareTo > 0)?"+":"") + numberFormat.format(balance));
                    monitoringContractBalanceView.setTextColor(ContextCompat.getColor(monitoringContractBalanceView.getContext(),
                            (compareTo > 0)?
                                    R.color.green_light:
                                    (compareTo == 0)?
                                            ua.zalvovik.nova.R.color.white:
                                            R.color.red));
                    monitoringContractBalanceGroup.setVisibility(View.VISIBLE);
                }else{
                    monitoringContractBalanceGroup.setVisibility(View.GONE);
                }
            }else{
                // Without a billing entry, the protection title, divider, card and the number, fee
                // and date rows are hidden.
                monitoringAboutProtectionTitleView.setVisibility(View.GONE);
                monitoringContractDivider.setVisibility(View.GONE);
                monitoringNumberGroup.setVisibility(View.GONE);
                monitoringContractNumberGroup.setVisibility(View.GONE);
                monitoringAboutProtectionGroup.setVisibility(View.GONE);
                monitoringContractFeeGroup.setVisibility(View.GONE);
                monitoringContractDateGroup.setVisibility(View.GONE);
                monitoringContractPayDateGroup.setVisibility(View.GONE);
                monitoringContractFinishDateGroup.setVisibility(View.GONE);
            }

            // pa stays empty when there is no billing entry, which hides the personal account row
            // below.
            if(billing != null){
                pa = billing.pa;
            }
            // Effectively final copy so the clipboard listener can capture it.
            final String accountNumber = pa;

            final MonitoringInfo.PaymentCard paymentCard = info.getPaymentCard();
            // The payment group is shown when there is either a personal account or a payment
            // card.
            paymentGroup.setVisibility(pa.isEmpty() && paymentCard == null ?View.GONE:View.VISIBLE);
            personalAccountGroup.setVisibility(pa.isEmpty()?View.GONE:View.VISIBLE);
            // When the personal account row is hidden, the title becomes the last line of the
            // group, so it takes the default bottom padding; otherwise its bottom padding is zero.
            paymentTitleView.setPadding(
                    paymentTitleView.getPaddingLeft(),
                    paymentTitleView.getPaddingTop(),
                    paymentTitleView.getPaddingRight(),
                    personalAccountGroup.getVisibility() == View.GONE?personalAccountGroup.getResources().getDimensionPixelSize(R.dimen.monitoring_default_padding):0);
            paymentPersonalAccountView.setText(pa);
            // Copies the account number captured at this update; the listener is replaced each
            // time updateUi runs.
            paymentCopyToClipboard.setOnClickListener((clickView)->{
                final ClipboardManager clipboardManager = ContextCompat.getSystemService(clickView.getContext(), ClipboardManager.class);
                if (clipboardManager != null) {
                    final ClipData clip = ClipData.newPlainText("Personal Account", accountNumber);
                    clipboardManager.setPrimaryClip(clip);
                    final Vibrator vibrator = ContextCompat.getSystemService(clickView.getContext(), Vibrator.class);
                    if(vibrator != null){
                        // VibrationEffect exists from API 26; older devices use the millisecond
                        // overload, and both paths vibrate for 150 ms.
                        if (Build.VERSION.SDK_INT >= 26) {
                            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                        } else {
                            vibrator.vibrate(150);
                        }
                    }

                }
            });
            if(paymentCard != null){
                // The pay button is shown only when the card carries a link.
                payButton.setVisibility(paymentCard.linkToPay != null?View.VISIBLE:View.GONE);
                payButton.setOnClickListener((clickView)->{
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The data URI is set only for a non-null link; without one the button is
                    // hidden, so this listener is not reachable by a tap.
                    if(paymentCard.linkToPay != null){
                        intent.setData(Uri.parse(paymentCard.linkToPay));
                    }
                    startActivity(intent);
                });
                paymentChevron.setVisibility(View.VISIBLE);
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentChevron.getLayoutParams();
                // Mirrors the title padding rule: with no account row below, the chevron takes the
                // default bottom margin; otherwise the margin is zero.
                layoutParams.bottomMargin = personalAccountGroup.getVisibility() == View.GONE?paymentChevron.getResources().getDimensionPixelSize(R.dimen.monitoring_default_padding):0;
                paymentChevron.setLayoutParams(layoutParams);
                paymentChevron.setOnClickListener((clickView) ->{
                    final Bundle bundle = new Bundle();
                    // PaymentInfoFragment receives the whole card under the "payment_card" key.
                    bundle.putSerializable("payment_card",paymentCard);
                    final FragmentManager manager = requireActivity().getSupportFragmentManager();
                    // Same tag guard as for the blacklist, so a double tap adds only one
                    // PaymentInfoFragment.
                    if (manager.findFragmentByTag(PaymentInfoFragment.class.getSimpleName()) == null) {
                        final PaymentInfoFragment paymentInfoFragment = new PaymentInfoFragment();
                        paymentInfoFragment.setArguments(bundle);
                        manager.beginTransaction()
                                .addToBackStack(PaymentInfoFragment.class.getSimpleName())
                                .replace(R.id.main_fragment, paymentInfoFragment, PaymentInfoFragment.class.getSimpleName())
                                .commit();
                    }
                });
            }else{
                paymentChevron.setVisibility(View.GONE);
                payButton.setVisibility(View.GONE);
            }

            // The shape is rebuilt on each update because its bottom corners depend on the pay
            // button: when the button is visible they are square so the button's cut bottom
            // completes the card; when it is hidden all four corners are cut.
            if(paymentGroup.getVisibility() == View.VISIBLE){
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                        .setAllCorners(new CutCornerTreatment())
                        .setBottomLeftCornerSize((payButton.getVisibility() == View.VISIBLE)? 0 : cornerSize)
                        .setBottomRightCornerSize((payButton.getVisibility() == View.VISIBLE)? 0 : cornerSize)
                        .setTopLeftCornerSize(cornerSize)
                        .setTopRightCornerSize(cornerSize)
                        .build());
                // Same parity colours as the protection card, so both cards of one position match.
                shapeDrawable.setFillColor(ContextCompat.getColorStateList(monitoringAboutProtectionGroup.getContext(), (position % 2 == 0)?R.color.blue_monitoring:R.color.gray_bg2));
                paymentGroup.setBackground(shapeDrawable);
            }
        }
    }
}

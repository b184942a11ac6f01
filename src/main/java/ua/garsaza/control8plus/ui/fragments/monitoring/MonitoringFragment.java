/*
 * Shows a monitoring service's contact card and a swipeable set of billing pages, all fed from a
 * MonitoringViewModel that is scoped to the host activity. onCreate gets the view model.
 * onViewCreated binds the views, installs a page transformer that fits the pager to each page's
 * height, and subscribes to the loading, data and error LiveData. onStart forces a reload every
 * time the fragment starts. Every data change runs updateUi, which fills the text, hides empty
 * groups, rebuilds the corner shapes and page indicators, and tells the adapter to refresh its
 * BillingFragment pages.
 */
package ua.garsaza.control8plus.ui.fragments.monitoring;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.List;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;

/**
 * View fields are assigned in onViewCreated and read later by updateUi and by the listeners set up
 * there.
 */
public class MonitoringFragment extends NovaFragment {
    private SwipeRefreshLayout swipeRefresh;
    private View animation;
    private ViewGroup contactLayout;
    /**
     * Size in pixels of the cut corners on the contact block and on the call and email buttons.
     */
    private int cornerSize;

    private ImageView logoView;
    private TextView titleView;
    private TextView subtitleView;

    private TextView addressView;
    private View addressGroup;

    private TextView siteView;
    private View siteGroup;

    private View emailView;
    private View callView;

    private ViewPager2 viewPagerBilling;
    /**
     * Its page count is read live from the view model's current data, so it must be notified after
     * every data change.
     */
    private FragmentStateAdapter billingAdapter;
    private ViewGroup indicatorContainer;

    private MonitoringViewModel monitoringViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping to the activity gives every fragment of that activity the same view model
        // instance, and the instance outlives this fragment's view. It is obtained here so it
        // exists before onViewCreated registers observers on it.
        monitoringViewModel = new ViewModelProvider(requireActivity()).get(MonitoringViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_monitoring, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.green_light);
        // A pull only asks for a reload. The spinner is turned off by the isLoading observer
        // below, not here.
        swipeRefresh.setOnRefreshListener(() -> monitoringViewModel.forceUpdate());

        animation = view.findViewById(R.id.loading_img);
        contactLayout = view.findViewById(R.id.monitoring_contact_info_layout);
        cornerSize = getResources().getDimensionPixelSize(R.dimen.corner);

        logoView = view.findViewById(R.id.monitoring_logo);

        titleView = view.findViewById(R.id.monitoring_title);
        subtitleView = view.findViewById(R.id.monitoring_subtitle);
        addressView = view.findViewById(R.id.monitoring_address_value);
        addressGroup = view.findViewById(R.id.address_group);
        siteView = view.findViewById(R.id.monitoring_site_value);
        siteGroup = view.findViewById(R.id.site_group);
        emailView = view.findViewById(R.id.monitoring_write);
        callView = view.findViewById(R.id.monitoring_call);

        viewPagerBilling = view.findViewById(R.id.monitoring_viewpager);
        //Изменение размеров ViewPager при листании в соответствии с размером страницы
        viewPagerBilling.setPageTransformer((page, position) -> view.post(() -> {
            page.measure(
                    View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            int pageHeight = page.getMeasuredHeight();
            int viewHeight = viewPagerBilling.getLayoutParams().height;
            // The first time, the height is still WRAP_CONTENT, so it is set directly. Later it
            // animates from the current fixed height to the page's height over 200 ms; for
            // example, 300px to 420px in steps.
            if (viewHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                ValueAnimator heightAnimator = ValueAnimator.ofInt(viewHeight, pageHeight);
                heightAnimator.setDuration(200);
                heightAnimator.addUpdateListener(animation -> {
                    // Each animation step writes into the existing LayoutParams and requests a
                    // layout so the new height takes effect.
                    viewPagerBilling.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    viewPagerBilling.requestLayout();
                    viewPagerBilling.invalidate();
                });
                heightAnimator.start();
            } else {
                viewPagerBilling.getLayoutParams().height = pageHeight;
                viewPagerBilling.requestLayout();
                viewPagerBilling.invalidate();
            }
        }));
        indicatorContainer = view.findViewById(R.id.indicator_container);

        //Создание адаптера для страниц с фрагментами
        billingAdapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                BillingFragment fragment = new BillingFragment();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putInt("pos", position);
                fragment.setArguments(fragmentArgs);
                return fragment;
            }

            @Override
            public int getItemCount() {
                MonitoringInfo info = monitoringViewModel.getData().getValue();
                // Returns 0 until the first data arrives, so the pager stays empty until updateUi
                // calls notifyDataSetChanged.
                return info != null ? info.getBillingCount() : 0;
            }
        };
        viewPagerBilling.setAdapter(billingAdapter);

        //Подписка на изменение страниц для изменения индикатора текущей страницы
        viewPagerBilling.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Selects only the bullet whose index matches the page. When there are fewer
                // bullets than pages (a single page leaves the container empty), the loop simply
                // marks nothing.
                final int count = indicatorContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    indicatorContainer.getChildAt(i).setSelected(i == position);
                }
            }
        });

        final FragmentActivity activity = requireActivity();
        // Observers are tied to the view lifecycle, so they stop with the view and are
        // re-registered for each new view.
        monitoringViewModel.getIsLoading().observe(getViewLifecycleOwner(), isLoading -> swipeRefresh.setRefreshing(isLoading));
        monitoringViewModel.getData().observe(getViewLifecycleOwner(), data -> updateUi());
        monitoringViewModel.getErrorMessage().observe(getViewLifecycleOwner(), errorMessage -> {
            // The dialog appears only while the fragment is resumed and visible; otherwise the
            // message is left in the LiveData. After showing, it is reset to null so a
            // re-delivered value does not open the dialog again; the null that follows is skipped
            // by this check.
            if (errorMessage != null && isResumed() && isVisible()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial);
                builder.setTitle(R.string.error)
                        .setMessage(errorMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    // The dialog cannot be cancelled, so OK is the only way out,
                                    // and it leaves this screen by popping the back stack at once.
                                    getParentFragmentManager().popBackStackImmediate();
                                }
                        )
                        .show();
                monitoringViewModel.getErrorMessage().setValue(null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, for example when returning from the background, and not only on
        // first creation.
        monitoringViewModel.forceUpdate();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }
    }

    /**
     * Requires the host activity's layout to contain main_toolbar with a toolbar_subtitle inside
     * it.
     */
    private void updateToolbar(FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        final TextView subtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(R.string.security_monitoring);
    }

    /**
     * Reads the current value instead of taking the observer argument. Null means no data yet, so
     * only the loading image is shown.
     */
    private void updateUi() {
        MonitoringInfo info = monitoringViewModel.getData().getValue();
        if (info != null) {
            animation.setVisibility(View.GONE);
            String titleText = info.getNameShort();
            titleView.setText(titleText);

            String subtitleText = info.getNameBranch();
            subtitleView.setText(subtitleText);
            // The subtitle is hidden when it is null, empty or the same as the title, so a branch
            // named like its service is shown once.
            subtitleView.setVisibility(subtitleText == null || subtitleText.isEmpty() || subtitleText.equals(titleText) ? View.GONE : View.VISIBLE);

            String address = info.getAddress();
            // Address, site, email and the phone list must be non-null, because isEmpty is called
            // on them directly.
            addressGroup.setVisibility(address.isEmpty() ? View.GONE : View.VISIBLE);
            addressView.setText(address);

            String site = info.getSite();
            siteGroup.setVisibility(site.isEmpty() ? View.GONE : View.VISIBLE);
            siteView.setText(site);

            String email = info.getEmail();
            emailView.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);
            // Listeners are replaced on every update, so they always capture the latest email and
            // phones.
            emailView.setOnClickListener(l -> {
                Intent send = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.parse("mailto:" + email);
                send.setData(uri);
                startActivity(Intent.createChooser(send, "Send email..."));
            });

            List<String> phones = info.getPhones();
            callView.setVisibility(phones.isEmpty() ? View.GONE : View.VISIBLE);
            callView.setOnClickListener(l -> {
                // The list is copied to an array because setItems takes one, and the tapped index
                // picks the number. ACTION_DIAL opens the dialer with the number filled in but
                // does not place the call.
                String[] phones2 = phones.toArray(new String[0]);
                new AlertDialog.Builder(getActivity(), ua.zalvovik.nova.R.style.SupportAlertDialogStyle)
                        .setItems(phones2, (dialog, which) -> {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phones2[which]));
                            startActivity(intent);
                        })
                        .show();
            });

            // The button visibilities above must be set before this point. When both buttons show,
            // call cuts only its bottom-left corner and email only its bottom-right, so together
            // they form one bottom edge. A lone button cuts both bottom corners.
            if (callView.getVisibility() == View.VISIBLE) {
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                        .setAllCorners(new CutCornerTreatment())
                        .setTopLeftCornerSize(0)
                        .setTopRightCornerSize(0)
                        .setBottomLeftCornerSize(cornerSize)
                        .setBottomRightCornerSize(emailView.getVisibility() == View.VISIBLE ? 0 : cornerSize)
                        .build());
                shapeDrawable.setFillColor(ContextCompat.getColorStateList(callView.getContext(), R.color.blue_monitoring));
                callView.setBackground(shapeDrawable);
            }

            if (emailView.getVisibility() == View.VISIBLE) {
                MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                        .setAllCorners(new CutCornerTreatment())
                        .setTopLeftCornerSize(0)
                        .setTopRightCornerSize(0)
                        .setBottomRightCornerSize(cornerSize)
                        .setBottomLeftCornerSize(callView.getVisibility() == View.VISIBLE ? 0 : cornerSize)
                        .build());
                shapeDrawable.setFillColor(ContextCompat.getColorStateList(emailView.getContext(), R.color.blue_monitoring));
                emailView.setBackground(shapeDrawable);
            }

            // The contact block always cuts its top corners. It cuts its bottom corners only when
            // both buttons are gone, since otherwise the buttons form the bottom edge.
            MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                    .setAllCorners(new CutCornerTreatment())
                    .setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(emailView.getVisibility() == View.GONE && callView.getVisibility() == View.GONE ? cornerSize : 0)
                    .setBottomLeftCornerSize(emailView.getVisibility() == View.GONE && callView.getVisibility() == View.GONE ? cornerSize : 0)
                    .build());
            shapeDrawable.setFillColor(ContextCompat.getColorStateList(contactLayout.getContext(), R.color.blue_monitoring));
            contactLayout.setBackground(shapeDrawable);

            Bitmap logo = info.getLogo();
            if (logo != null) logoView.setImageBitmap(logo);

            // With 0 or 1 page, no indicator is needed.
            if (info.getBillingCount() < 2) {
                indicatorContainer.setVisibility(View.GONE);
            } else {
                indicatorContainer.setVisibility(View.VISIBLE);

                //Для каждой страницы создаётся вью, задающая индикатор текущей страницы
                if (indicatorContainer.getChildCount() != info.getBillingCount()) {
                    indicatorContainer.removeAllViews();
                    for (int i = 0; i < info.getBillingCount(); i++) {
                        View bullet = new View(getContext());
                        bullet.setBackgroundResource(R.drawable.circle_selector);
                        final int size = getResources().getDimensionPixelSize(R.dimen.indicator_diameter_monitoring);

                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(size, size);
                        // Each bullet is a square of the indicator diameter with half that
                        // diameter as margin on each side. For example, 8px gives 4px margins,
                        // 16px per bullet.
                        params.leftMargin = params.rightMargin = size/2;
                        indicatorContainer.addView(bullet, params);

                        // Matches the initial selection to the current page, because
                        // onPageSelected does not fire again for a page that is already shown.
                        bullet.setSelected(i == viewPagerBilling.getCurrentItem());
                    }
                }
            }

            //Обновляем фрагменты с данными по расчётам
            billingAdapter.notifyDataSetChanged();
        } else {
            animation.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter, whose pages are child fragments of this fragment, before the view
        // is dropped. The next onViewCreated creates a new adapter.
        viewPagerBilling.setAdapter(null);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        // Reports the MONITORING group to NovaFragment's drawer handling.
        return MenuDrawerController.Group.MONITORING;
    }
}

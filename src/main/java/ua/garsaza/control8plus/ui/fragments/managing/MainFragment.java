/*
 * Hosts the managing screen: a ViewPager of child pages with a matching TabLayout, where the set
 * of pages follows the device's SystemState. The nested PagerAdapter rebuilds its page, title and
 * icon lists from that state each time it is notified. update() then refreshes the toolbar
 * subtitle, the options menu, the tab views and the current page. Between onStart and onStop the
 * fragment listens to SystemState changes, device online status and socket connection state, and
 * it passes the last two to the current page when that page is a Device.OnlineListener. An
 * OPEN_TAB argument picks the start page once, on resume.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;

public class MainFragment extends NovaFragment implements FragmentCurrentTabSetter,
        Device.OnlineListener {
    public static final String TAG = "main_fragment";
    public static final String OPEN_TAB = "open_tab";
    /**
     * setCurrentTab treats any positive value alike, so both constants open the attention page
     * when it exists.
     */
    public static final byte FAULTS_TAB = 4;
    public static final byte ALARMS_TAB = 5;

    private PagerAdapter pagerAdapter;
    private Device mDevice;
    private Observer mObserver;
    private SocketIOHandler.StateListener internetStateListener;
    private TabLayout tabLayout;
    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = DataManager.INSTANCE.getDevice();
        // Only CONNECTED counts as internet being available.
        internetStateListener = state -> onStateChanged(state == SocketIOHandler.State.CONNECTED);
        // java.util.Observable calls observers on the thread that notified them, so the refresh is
        // posted to the main looper and skipped once the fragment has no activity.
        mObserver = (o, arg) -> new Handler(Looper.getMainLooper()).post(() -> {
            if (getActivity() != null) {
                update();
            }
        });

        //noinspection ConstantConditions
        pagerAdapter = new PagerAdapter(mDevice.getState(), getChildFragmentManager());
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.MANAGING;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing view is returned as is, so the pager and tabs are wired only once per view.
        if (getView() == null) {
            View view = inflater.inflate(R.layout.fragment_orion4_main, container, false);

            tabLayout = view.findViewById(R.id.tab_layout_orion4);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            mViewPager = view.findViewById(R.id.view_pager_orion4);
            mViewPager.setAdapter(pagerAdapter);
            // There are at most five pages, so a limit of four on each side keeps every created
            // page alive; from the first page, for example, the fifth is still in range.
            mViewPager.setOffscreenPageLimit(4);
            // Together with the tab listener below, this keeps pager swipes and tab taps in sync
            // in both directions.
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

            updateTabs(inflater, tabLayout);
            return view;
        }
        return getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        SocketIOHandler.INSTANCE.addConnectionStateListener(internetStateListener);

        mDevice.addOnlineStatusListener(this);
        // Refreshes at once, because the state observer was not registered while the fragment was
        // stopped.
        update();

        mDevice.getState().addObserver(mObserver);


        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The navigation bar keeps this colour only while the fragment is started; onStop sets
            // it back.
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.dirty_purple));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mDevice.removeOnlineStatusListener(this);
        SocketIOHandler.INSTANCE.removeConnectionStateListener(internetStateListener);

        mDevice.getState().deleteObserver(mObserver);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, R.color.gray_charcoal));
        }
    }

    /**
     * The adapter is rebuilt first, so the current page lookup and updateTabs both see the page
     * set that now exists.
     */
    private void update() {
        updateTitle();
        pagerAdapter.notifyDataSetChanged();
        Fragment currentFragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());
        // Only pages that implement Observer, such as JournalFragment, receive the new state.
        if (currentFragment instanceof Observer) {
                ((Observer) currentFragment).update(mDevice.getState(), null);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
            updateTabs(LayoutInflater.from(activity), tabLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();

        if (getArguments() != null) {
            // -1 is both the default and what setCurrentTab writes back, so it leaves the page
            // unchanged.
            setCurrentTab(getArguments().getInt(OPEN_TAB, -1));
        }
        mDevice.updateState(getContext(), null);
    }

    private void updateTitle() {
        if (getActivity() != null) {
            TextView title = ((Toolbar) getActivity().findViewById(R.id.main_toolbar)).findViewById(R.id.toolbar_subtitle);
            // When the device is offline, its cached state is not shown.
            if (mDevice.isOnline()) {
                title.setText(mDevice.getState().calcMainState().stringId);
            } else {
                title.setText(R.string.offline);
            }
        }
    }

    private void updateTabs(LayoutInflater inflater, TabLayout tabLayout) {
        // Tabs are rebuilt from scratch because the page set can grow or shrink. The tab whose
        // index equals the pager's current item is added as selected.
        tabLayout.removeAllTabs();

        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            View tabView = createTabView(inflater, pagerAdapter.icons.get(i), tabLayout,
                    inflater.getContext().getString(pagerAdapter.titles.get(i)));
            TabLayout.Tab tabAt = tabLayout.newTab()
                    .setCustomView(tabView);
            tabLayout.addTab(tabAt, mViewPager.getCurrentItem() == i);
        }
    }

    @Override
    public void setCurrentTab(int tab) {
        if (tab > 0) {
            // The page is found by class because its index depends on which pages come before it.
            // With no security page but an automatics page, for example, it is index 1.
            int pageIndex = pagerAdapter.classes.indexOf(AttentionFragment.class);
            if (pageIndex > -1) {
                mViewPager.setCurrentItem(pageIndex, true);
            }
        } else if (tab == 0) {
            // Handler() binds to the calling thread's looper, so the switch to the first page runs
            // in a later pass rather than at once.
            new Handler().post(() -> mViewPager.setCurrentItem(0, true));
        }
        if (getArguments() != null) {
            // Resetting the argument makes the request one-shot, so later resumes keep the page
            // the user chose.
            getArguments().putInt(OPEN_TAB, -1);
        }
    }

    private View createTabView(LayoutInflater inflater, int drawableId, ViewGroup viewRoot,
            String title) {
        View tab = inflater.inflate(R.layout.tab_info, viewRoot, false);
        TextView titleView = tab.findViewById(R.id.tab_title);
        ImageView icon = tab.findViewById(R.id.tab_icon);
        icon.setImageResource(drawableId);
        titleView.setText(title);
        return tab;
    }

    @Override
    public void onStateChanged(boolean internetAvailable) {
        // The lookup and the callback run on the UI thread, whatever thread reported the change.
        mViewPager.post(() -> {
            Fragment currentFragment = pagerAdapter.getFragment(mViewPager.getCurrentItem());

            if (currentFragment instanceof Device.OnlineListener) {
                ((Device.OnlineListener) currentFragment).onStateChanged(internetAvailable);
            }
        });
    }

    /**
     * Classes, titles and icons are filled in lockstep, so one index addresses all three lists.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        private List<Class<? extends Fragment>> classes;
        private List<Integer> titles;
        private List<Integer> icons;
        private final SystemState state;
        private final FragmentManager fragmentManager;

        /**
         * Fragment manager does not support replacing or
         * removing fragments so as solution index + titles are used so with this variable we
         * dynamically create fragment IDs for current and old fragment we want to access
         * @see FragmentPagerAdapter#instantiateItem(ViewGroup, int)
         */
        private int containerId;

        PagerAdapter(SystemState state, FragmentManager supportFragmentManager) {
            // With this behaviour only the visible page is resumed; the other pages stay at most
            // started.
            super(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragmentManager = supportFragmentManager;
            this.state = state;
            update();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built through the fragment factory from its class name and is retained
            // across configuration changes.
            Fragment fragment = fragmentManager.getFragmentFactory().instantiate(classes.get(position).getClassLoader(),
                    classes.get(position).getName());
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the pager's id so getFragment can rebuild the tag that FragmentPagerAdapter
            // gives each page; lookups work only after this has run.
            containerId = container.getId();
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A page whose class is gone after update() gets POSITION_NONE and is removed, and
            // every other page reports its new index.
            Class<?> fragmentClass = object.getClass();
            int index = classes.indexOf(fragmentClass);
            return index == -1 ? POSITION_NONE : index;
        }
        @Override
        public long getItemId(int position) {
            // Title string ids serve as item ids, so a page keeps its tag when earlier pages
            // appear or vanish; each title belongs to one page only.
            return titles.get(position);
        }

        private void update() {
            classes = new ArrayList<>(5);
            titles = new ArrayList<>(5);
            icons = new ArrayList<>(5);

            // Pages are added in a fixed order: security, automatics, attention, video, then
            // journal. Journal is always added, so the count is never zero.
            if (state.getSystemItemsCount(SystemItem.SystemItemType.GROUP,
                    SystemItem.SystemItemType.ZONE) > 0) {
                classes.add(SecurityParentFragment.class);
                titles.add(R.string.guard);
                icons.add(R.drawable.ic_security_button_selector);
            }
            if (state.getSystemItemsCount(SystemItem.SystemItemType.OUT, SystemItem.SystemItemType.RELAY,
                    SystemItem.SystemItemType.SCENARIOS) > 0) {
                classes.add(AutomaticsParentFragment.class);
                titles.add(R.string.auto);
                icons.add(R.drawable.ic_automatic_button_selector);
            }
            if (state.hasActiveFaults() || state.hasActiveAlarms()) {
                classes.add(AttentionFragment.class);
                titles.add(R.string.attention);
                icons.add(R.drawable.ic_attention_button_selector);
            }
            if (state.isVideoMonitoringAvailable()) {
                classes.add(CamerasFragment.class);
                titles.add(R.string.video_monitoring);
                icons.add(R.drawable.ic_camera_button_selector);
            }
            classes.add(JournalFragment.class);
            titles.add(R.string.journal);
            icons.add(R.drawable.ic_journal_button_selector);
        }

        @Override
        public void notifyDataSetChanged() {
            // The lists must be rebuilt before the base class queries getCount and the item
            // positions.
            update();
            super.notifyDataSetChanged();
        }

        /**
         * @param position Fragment index
         * @return Fragment instance
         */
        public Fragment getFragment(int position) {
            //this is a way to access fragment instance from FragmentPagerAdapter
            // we should supply same IDs used in
            // @see FragmentPagerAdapter#instantiateItem(ViewGroup, int)
            return fragmentManager.findFragmentByTag("android:switcher:" + containerId + ":" + getItemId(position));
        }
    }

}

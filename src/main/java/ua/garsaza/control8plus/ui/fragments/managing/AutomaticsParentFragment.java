/*
 * Hosts the automatics tab as a pager of up to two pages, outputs and relays first and scenarios
 * second, with two dot indicators shown only when both pages exist. The page count and page
 * classes are chosen from the shared system state's item counts, and this fragment and its pages
 * retain their instances across recreation. When the state reports a change, or the device's
 * online state changes, the pager is refreshed and the same update is forwarded to each created
 * page that is an Observer.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Observable;
import java.util.Observer;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;

/**
 * Основной фрагмент отображающий содержимое таба-автоматика
 */

public class AutomaticsParentFragment extends Fragment implements Observer, Device.OnlineListener {
    private SystemState mState;
    private ViewPager mViewPager;
    private Adapter mAdapter;
    private ViewGroup mCircleContainer;
    private View[] mCircleIndicators;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mState = DataManager.INSTANCE.getState();
        // Exactly two dots, one per possible page.
        mCircleIndicators = new View[2];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If this retained fragment still holds a view, that view is returned instead of inflating
        // and wiring a new pager.
        if (getView() == null) {
            View view = inflater.inflate(R.layout.fragment_automatics_main, container, false);
            mViewPager = view.findViewById(R.id.view_pager_automatics);
            mCircleContainer = view.findViewById(R.id.indicator_container);
            mCircleIndicators[0] = mCircleContainer.findViewById(R.id.circle_1);
            mCircleIndicators[1] = mCircleContainer.findViewById(R.id.circle_2);

            // The child fragment manager makes the page fragments belong to this fragment rather
            // than to the activity.
            mAdapter = new Adapter(getChildFragmentManager());
            mViewPager.setAdapter(mAdapter);
            // A limit of 2 keeps both possible pages alive, so update can find and refresh them
            // even when off screen.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    updateIndicators(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Sets the first dot, or hides the dots, before any page has been selected.
            updateIndicators(0);

            return view;
        }
        return getView();
    }

    private void updateIndicators(int position) {
        // Dots appear only when there are both scenarios and outputs or relays, which is exactly
        // when getCount returns 2, so position is 0 or 1 here.
        if(mState.getSystemItemsCount(SystemItem.SystemItemType.SCENARIOS) != 0 && mState.getSystemItemsCount(SystemItem.SystemItemType.OUT, SystemItem.SystemItemType.RELAY) != 0) {
            mCircleContainer.setVisibility(View.VISIBLE);
            for (View circle : mCircleIndicators) {
                circle.setSelected(false);
            }

            mCircleIndicators[position].setSelected(true);
        } else {
            mCircleContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        // Ignored while the fragment is not attached to an activity.
        if(getActivity() != null) {
            // Refreshes the page count first, then pushes the shared state to each page; a page
            // not yet created yields null from getFragment and fails the instanceof check.
            mAdapter.notifyDataSetChanged();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                Fragment fragment = mAdapter.getFragment(i);
                if (fragment instanceof Observer) {
                    ((Observer) fragment).update(mState, null);
                }
            }
        }
    }

    @Override
    public void onStateChanged(boolean online) {
        update(mState, null);
    }

    private static class Adapter extends FragmentPagerAdapter {
        private int containerId;
        private final FragmentManager fragmentManager;
        private final SystemState state = DataManager.INSTANCE.getState();

        public Adapter(FragmentManager fragmentManager) {
            // Only the visible page is moved to RESUMED; the other stays at STARTED.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // On page 0 outputs and relays take priority; scenarios appear here only when there
            // are no outputs or relays, and position 1 is reached only when both kinds exist.
            if (position == 0) {
                if (state.getSystemItemsCount(SystemItem.SystemItemType.OUT, SystemItem.SystemItemType.RELAY) != 0) {
                    fragment = new AutomaticsOutsFragment();
                } else if (state.getSystemItemsCount(SystemItem.SystemItemType.SCENARIOS) != 0) {
                    fragment = new AutomaticsScenarioFragment();
                } else {
                    // Blank page when neither kind of item exists.
                    fragment = new Fragment();
                }
            } else {
                fragment = new AutomaticsScenarioFragment();
            }
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public int getCount() {
            // Neither kind gives 0 pages, exactly one kind gives 1, both give 2.
            if (state.getSystemItemsCount(SystemItem.SystemItemType.OUT, SystemItem.SystemItemType.RELAY) == 0) {
                if (state.getSystemItemsCount(SystemItem.SystemItemType.SCENARIOS) == 0) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (state.getSystemItemsCount(SystemItem.SystemItemType.SCENARIOS) == 0) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Remembers the pager's id, which getFragment needs to rebuild the tag; it is set only
            // after a page has been instantiated.
            containerId = container.getId();
            return super.instantiateItem(container, position);
        }

        // Тег, под которым FragmentPagerAdapter регистрирует фрагмент страницы
        public Fragment getFragment(int position) {
            // With the default getItemId, which returns the position, page 1 in a pager with id 42
            // is found under "android:switcher:42:1".
            return fragmentManager.findFragmentByTag("android:switcher:" + containerId + ":" + getItemId(position));
        }
    }
}

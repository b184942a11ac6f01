/*
 * Hosts a pager of up to two security pages, one for groups and one for zones that belong to no
 * group, and keeps it in step with the shared SystemState. The nested Adapter takes page count,
 * page content and page ids from that state, and finds live pages again by the tag
 * FragmentPagerAdapter gives them. update also runs when the device's online state changes. It
 * refreshes the adapter, forwards the update to every page that is an Observer, and redraws the
 * two dot indicators, which show only when both pages exist.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class SecurityParentFragment extends Fragment implements Observer, Device.OnlineListener
{
    private ViewPager mViewPager;
    private Adapter mAdapter;
    private ViewGroup mCircleContainer;
    private View[] mCircleIndicators;
    private SystemState mState;

    /**
     * With both groups and ungrouped zones there are two pages, groups with id 0 and zones with id
     * 1; with only one kind there is a single page.
     */
    private static class Adapter extends FragmentPagerAdapter
    {
        private final SystemState state;
        private final FragmentManager fragmentManager;
        private int containerId;

        public Adapter(final FragmentManager fm)
        {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragmentManager = fm;
            state = DataManager.INSTANCE.getState();
        }

        @Override
        public Fragment getItem(final int position)
        {
            Fragment fragment;
            // Page 0 is the groups list when any group exists, else the ungrouped zones, else an
            // empty placeholder fragment. Page 1 exists only when both kinds exist, and it always
            // holds zones.
            if (position == 0)
            {
                if (state.getSystemItemsCount(SystemItem.SystemItemType.GROUP) != 0)
                {
                    fragment = new SecurityGroupsFragment();
                }
                else if (!state.getZonesWithoutGroups().isEmpty())
                {
                    fragment = new SecurityZonesFragment();
                }
                else
                {
                    fragment = new Fragment();
                }
            }
            else
            {
                fragment = new SecurityZonesFragment();
            }
            // Pages are retained across configuration changes, as this fragment is.
            fragment.setRetainInstance(true);
            return fragment;
        }

        @Override
        public int getCount()
        {
            // With ungrouped zones, there is one page when there are no groups and two otherwise.
            // Without them, there is one page: groups or the empty placeholder.
            if (!state.getZonesWithoutGroups().isEmpty())
            {
                if (state.getSystemItemsCount(SystemItem.SystemItemType.GROUP) == 0)
                {
                    return 1;
                }
                return 2;
            }
            return 1;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position)
        {
            // The pager's view id is kept because the tag under which FragmentPagerAdapter
            // registers each page contains it.
            containerId = container.getId();
            return super.instantiateItem(container, position);
        }

        /**
         * Because the single page gets id 1 when there are no groups, the zones page keeps the
         * same fragment tag whether it sits at position 0 or 1.
         */
        @Override
        public long getItemId(final int position)
        {
            // without groups the zones page comes first
            return state.getSystemItemsCount(SystemItem.SystemItemType.GROUP) == 0 ? 1 : position;
        }

        @Override
        public int getItemPosition(@NonNull final Object object)
        {
            // A page still found under its current tag keeps its index; otherwise POSITION_NONE
            // makes the pager remove it. For example, once the last group is gone, position 0 maps
            // to id 1, so the groups page (id 0) is no longer found.
            for (int i = 0; i < getCount(); i++)
            {
                if (getFragment(i) == object)
                {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        public Fragment getFragment(final int position)
        {

            // Rebuilds the tag FragmentPagerAdapter uses; the lookup returns null until the page
            // at that position has been instantiated.
            return fragmentManager.findFragmentByTag("android:switcher:" + containerId + ":" + getItemId(position));
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment is retained, so onCreateView may be called again while the earlier view is
        // still held.
        setRetainInstance(true);
        mState = DataManager.INSTANCE.getState();

        // One dot per possible page.
        mCircleIndicators = new View[2];
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        // A view this fragment already holds is returned as is, keeping the pager and adapter
        // built before.
        if (getView() == null)
        {
            final View view = inflater.inflate(R.layout.fragment_security_main, container, false);
            mViewPager = view.findViewById(R.id.view_pager_security);
            mCircleContainer = view.findViewById(R.id.indicator_container);
            mCircleIndicators[0] = mCircleContainer.findViewById(R.id.circle_1);
            mCircleIndicators[1] = mCircleContainer.findViewById(R.id.circle_2);
            mAdapter = new Adapter(getChildFragmentManager());
            mViewPager.setAdapter(mAdapter);
            // An offscreen limit of 2 keeps both pages instantiated, so update can reach each one
            // through getFragment.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
                {
                    //Empty
                }

                @Override
                public void onPageSelected(final int position)
                {
                    updateIndicators(position);
                }

                @Override
                public void onPageScrollStateChanged(final int state)
                {
                    //Empty
                }
            });
            updateIndicators(0);
            return view;
        }
        else
        {
            return getView();
        }
    }

    private void updateIndicators(final int position)
    {
        // Dots show only in the two-page layout. position indexes the two-slot array, so it must
        // be 0 or 1.
        if (mState.getZonesWithoutGroups().isEmpty() || mState.getSystemItemsCount(SystemItem.SystemItemType.GROUP) == 0)
        {
            mCircleContainer.setVisibility(View.GONE);
        }
        else
        {
            mCircleContainer.setVisibility(View.VISIBLE);
            for (View indicator : mCircleIndicators)
            {
                indicator.setSelected(false);
            }
            mCircleIndicators[position].setSelected(true);
        }
    }

    @Override
    public void update(final Observable o, final Object arg)
    {
        // Updates that arrive while no activity is attached are ignored.
        if (getActivity() == null)
        {
            return;
        }
        // notifyDataSetChanged first re-evaluates the count and page positions; then each live
        // page that observes state gets the update, with mState as the source.
        mAdapter.notifyDataSetChanged();
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            final Fragment fragment = mAdapter.getFragment(i);
            if (fragment instanceof Observer)
            {
                ((Observer) fragment).update(mState, null);
            }
        }
        updateIndicators(mViewPager.getCurrentItem());
    }

    @Override
    public void onStateChanged(final boolean state)
    {
        // A change in the device's online state is handled exactly like a state update.
        update(mState, null);
    }
}

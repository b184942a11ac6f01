/*
 * Displays a list of exclusions backed by a view model, lets the user open one for configuration,
 * and resets one or all of them through confirmation dialogs that run socket tasks. The view
 * model's loading, error and data LiveData drive the refresh spinner, toasts and adapter. Each
 * change to the data or to the search text ends in updateItems, which filters the view model's
 * latest list and submits it to the adapter. Edit mode and the search filter are kept as fields on
 * the adapter, which the fragment sets before rebinding rows. After a successful reset, the
 * dialog's finished callback calls onRefresh so the view model reloads.
 */
package ua.garsaza.control8plus.ui.fragments.prefs.exclusions;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.prefs.NotificationsPreferenceFragment;
import ua.garsaza.control8plus.ui.views.DialogFragmentIosStyle;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Shows a list of exclusions, enables configuring or resetting each individual one, and resetting all at once.
 */
public class ExclusionsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The last used value to filter device list.
     */
    private String mSearchFilter;
    /**
     * SwipeRefreshLayout underlying view
     */
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The adapter to bind items and display them in RecyclerView
     */
    private ExclusionsAdapter mAdapter;

    /**
     * RecyclerView underlying view
     */
    private RecyclerView mRecyclerView;
    /**
     * The toolbar search bar
     */
    private SearchView searchView;

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives configuration
     * changes; its LiveData value is the unfiltered source list that updateItems reads.
     */
    private ExclusionViewModel exclusionViewModel;

    /**
     * Hidden or shown by the fab listener, so it is visible only while the adapter is in edit
     * mode.
     */
    private Button resetAllButton;
    private FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();

        // Rows are matched by device id, so an exclusion whose name or subtitle changes is treated
        // as the same row being updated; Exclusion.equals decides whether it needs rebinding.
        mAdapter = new ExclusionsAdapter(new DiffUtil.ItemCallback<Exclusion>() {
            @Override
            public boolean areItemsTheSame(@NonNull Exclusion oldItem, @NonNull Exclusion newItem) {
                return oldItem.getDeviceId() == newItem.getDeviceId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull Exclusion oldItem, @NonNull Exclusion newItem) {
                return oldItem.equals(newItem);
            }
        }, new ExclusionsAdapter.ClickListener<Exclusion>() {
            @Override
            public void onItemClicked(Exclusion exclusion) {
                // The tag is derived from the device id, e.g. device 42 gives "notify_42".
                // Checking for it stops repeated taps from stacking a second settings screen for
                // the same device.
                String tag = "notify_" + exclusion.getDeviceId();
                if (getParentFragmentManager().findFragmentByTag(tag) == null) {
                    NotificationsPreferenceFragment fragment = new NotificationsPreferenceFragment();
                    Bundle bundle = new Bundle();
                    // The exclusion travels as a Serializable argument, which the framework keeps
                    // when it recreates the settings fragment.
                    bundle.putSerializable("exclusion", exclusion);
                    fragment.setArguments(bundle);
                    // The back stack entry uses the same tag, so pressing back returns to this
                    // list.
                    getParentFragmentManager().beginTransaction()
                            .addToBackStack(tag)
                            .replace(R.id.main_fragment, fragment, tag)
                            .commit();
                }
            }

            @Override
            public void onExclusionClicked(Exclusion exclusion) {
                ResetOneDialog dialog = new ResetOneDialog();
                dialog.setExclusion(exclusion);
                // Refreshing after a successful reset makes the list show the device's new state.
                dialog.setOnFinishedListener(() -> onRefresh());
                dialog.show(getParentFragmentManager(), "ResetOneDialog");
            }
        });


        exclusionViewModel = new ViewModelProvider(this).get(ExclusionViewModel.class);
        // mRefreshLayout is null until onCreateView has run, hence the check before mirroring the
        // loading flag.
        exclusionViewModel.getIsLoading().observe(this, isLoading -> {
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(isLoading);
            }
        });

        // Only non-null messages are shown; the toast uses the activity captured at the start of
        // onCreate.
        exclusionViewModel.getErrorMessage().observe(this, error -> {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        });

        // The emitted list is ignored; updateItems reads the same value back from the view model
        // and applies the current search filter.
        exclusionViewModel.getLiveData().observe(this, exclusions -> {
            updateItems();
        });

        setHasOptionsMenu(true);

        // a reset dialog restored with the recreated activity gets its listener again
        for (String tag : new String[]{"resetAllDialog", "ResetOneDialog"}) {
            // ResetOneDialog extends ResetAllDialog, so this instanceof check matches dialogs
            // under both tags. Their finished listeners are not kept in saved state, so without
            // this a dialog restored with the recreated activity would have no callback when its
            // task ends.
            Fragment dialog = getParentFragmentManager().findFragmentByTag(tag);
            if (dialog instanceof ResetAllDialog) {
                ((ResetAllDialog) dialog).setOnFinishedListener(this::onRefresh);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exclusions, container, false);

        // init swipe to refresh (refresh on swipe)
        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.green_light);
        mRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = view.findViewById(R.id.list);
        // One vertical column of exclusion rows.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(inflater.getContext());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        resetAllButton = (Button) view.findViewById(R.id.reset_button);
        // A fresh dialog is created on each tap; its "resetAllDialog" tag is the one onCreate
        // looks up after recreation.
        resetAllButton.setOnClickListener(v -> {
            ResetAllDialog reset = new ResetAllDialog();
            reset.setOnFinishedListener(this::onRefresh);
            reset.show(getParentFragmentManager(), "resetAllDialog");
        });

        fab = (FloatingActionButton) view.findViewById(R.id.edit_done_button);
        fab.setOnClickListener(v -> {
            // Edit mode only changes which widgets each row shows, which submitList cannot detect,
            // so every row is rebound. The fab icon and the reset-all button follow the new mode.
            mAdapter.isEditMode = !mAdapter.isEditMode;
            mAdapter.notifyDataSetChanged();
            fab.setImageResource(mAdapter.isEditMode ? R.drawable.ic_done : R.drawable.ic_edit);
            resetAllButton.setVisibility(mAdapter.isEditMode ? View.VISIBLE : View.GONE);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        MenuItem searchItem = menu.findItem(R.id.appSearchBar);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));

        // Returning false leaves SearchView to do its default closing after the filter has been
        // cleared.
        searchView.setOnCloseListener(() -> {
            closeSearching();
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Both copies of the filter are updated: the fragment's copy filters items in
                // updateItems and the adapter's copy drives title highlighting.
                mSearchFilter = newText;
                mAdapter.searchFilter = mSearchFilter;

                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    updateToolbar(activity);
                }
                updateItems();

                // submitList only rebinds rows whose content changed, but rows that stay in the
                // filtered list still need the new highlight, so all are rebound.
                mAdapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }

        updateItems();
        onRefresh();
    }

    @Override
    public void onRefresh() {
        if (NovaApp.getInstance().getCredentials() != null) {
            exclusionViewModel.forceUpdate();
        }
    }

    /**
     * Converts the view model's list into what the adapter shows. A null value becomes an empty
     * list. An empty list pops this fragment's own back stack entry (inclusive), closing the
     * screen once no exclusions remain. Since this check comes before filtering, a search that
     * matches nothing does not close the screen.
     */
    private void updateItems() {
        FragmentActivity activity = getActivity();

        List<Exclusion> items = exclusionViewModel.getLiveData().getValue();
        if (items == null) {
            items = Collections.emptyList();
        } else if (items.isEmpty()) {
            if (activity != null) {
                activity.getSupportFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        // The match ignores case and tests the device name and the id in text form, e.g. filter
        // "12" keeps device 3125 and also a device named "Room 12".
        if (!TextUtils.isEmpty(mSearchFilter)) {
            final String filter = mSearchFilter.toLowerCase();
            items = CollectionUtils.filterItems(new ArrayList<>(), items, item ->
                    item.getDeviceName().toLowerCase().contains(filter) ||
                            String.valueOf(item.getDeviceId()).toLowerCase().contains(filter));
        }
        mAdapter.submitList(items);
    }

    @Override
    public void onDestroyView() {
        closeSearching();
        super.onDestroyView();
    }


    /**
     * The subtitle is blank whenever a filter is set, even an empty one after the text is erased;
     * the exclusions title returns only after closeSearching sets the filter back to null.
     */
    private void updateToolbar(FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView subtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        String value = mSearchFilter != null ? "" : getString(R.string.exclusions);
        subtitle.setText(value);
    }

    /**
     * The keyboard and toolbar are touched only when the search view has focus, but the filter
     * reset and list rebuild always run.
     */
    private void closeSearching() {
        mSearchFilter = null;
        mAdapter.searchFilter = null;
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                updateToolbar(activity);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
        updateItems();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Dialog with message to confirm resetting all exclusions.
     */
    public static class ResetAllDialog extends DialogFragmentIosStyle {

        /**
         * Finished callback set by the host and run after a successful reset; it is protected so
         * ResetOneDialog's task can run it too.
         */
        protected Runnable r;

        public void setOnFinishedListener(Runnable r) {
            this.r = r;
        }

        @Override
        protected void onTitleCreated(TextView view) {
            view.setText(R.string.reset_all_exclusions_title);
        }

        @Override
        protected void onDescriptionCreated(TextView view) {
            view.setText(R.string.reset_all_exclusions_description);
        }

        /**
         * Called with a button index: button 1 confirms, button 2 and its divider are hidden, and
         * button 3 cancels, giving a two-button dialog.
         */
        @Override
        protected void onButtonCreated(int buttonIndex, TextView view) {
            switch (buttonIndex) {
                case 1: {
                    getView().findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setTypeface(view.getTypeface(), Typeface.BOLD);
                    view.setText(R.string.reset_all_exclusions);
                    view.setOnClickListener(v -> {
                        // The dialog closes before the task starts, so the toasts below use the
                        // clicked view's context.
                        dismiss();
                        new ResetAllExclusionsTask()
                                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                                    LoadingDialog dialog;

                                    @Override
                                    public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                                        // A loading dialog covers the task run and is dismissed on
                                        // finish whatever the result.
                                        dialog = LoadingDialog.show(getActivity());
                                    }

                                    @Override
                                    public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                                        if (dialog != null) dialog.dismiss();
                                        // On success the host's callback runs; any other result
                                        // shows the task's status-code text and the callback is
                                        // skipped, so the list is not refreshed.
                                        if (task.getResult() == Boolean.TRUE) {
                                            Toast.makeText(v.getContext(), R.string.successfully_done, Toast.LENGTH_LONG).show();
                                            r.run();
                                        } else {
                                            Toast.makeText(v.getContext(), task.getStatusCodeString(v.getContext()),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).execute();
                    });
                    break;
                }
                case 2: {
                    getView().findViewById(R.id.divider2).setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    getView().findViewById(R.id.divider3).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setText(android.R.string.cancel);
                    view.setOnClickListener(v -> dismiss());
                    break;
                }
            }

        }
    }

    public static class ResetOneDialog extends ResetAllDialog {
        /**
         * Saved to instance state under "exclusion" and read back in onCreate, so the title can
         * still show the device name after recreation.
         */
        private Exclusion exclusion;

        public void setExclusion(Exclusion exclusion) {
            this.exclusion = exclusion;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                exclusion = (Exclusion) savedInstanceState.getSerializable("exclusion");
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("exclusion", exclusion);
        }

        @Override
        protected void onTitleCreated(TextView view) {
            // The title format string receives the device name.
            view.setText(getString(R.string.reset_one_exclusion_title, exclusion.getDeviceName()));
        }

        @Override
        protected void onDescriptionCreated(TextView view) {
            view.setText(R.string.reset_one_exclusion_descr);
        }

        /**
         * Same button layout as the parent dialog, but the confirm button resets only this
         * exclusion's device.
         */
        @Override
        protected void onButtonCreated(int buttonIndex, TextView view) {
            switch (buttonIndex) {
                case 1: {
                    getView().findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setTypeface(view.getTypeface(), Typeface.BOLD);
                    view.setText(R.string.reset_exclusion);
                    view.setOnClickListener(v -> {
                        dismiss();
                        // Only the device id is sent to the task.
                        new ResetExclusionTask(exclusion.getDeviceId())
                                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                                    LoadingDialog dialog;

                                    @Override
                                    public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                                        dialog = LoadingDialog.show(getActivity());
                                    }

                                    @Override
                                    public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                                        if (dialog != null) dialog.dismiss();
                                        if (task.getResult() == Boolean.TRUE) {
                                            // Shares the parent's callback field, so a success
                                            // refreshes the host list the same way as a full
                                            // reset.
                                            Toast.makeText(v.getContext(), R.string.successfully_done, Toast.LENGTH_LONG).show();
                                            r.run();
                                        } else {
                                            Toast.makeText(v.getContext(),
                                                    task.getStatusCodeString(v.getContext()),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).execute();
                    });
                    break;
                }
                case 2: {
                    getView().findViewById(R.id.divider2).setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    break;
                }
                case 3: {
                    getView().findViewById(R.id.divider3).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setText(android.R.string.cancel);
                    view.setOnClickListener(v -> dismiss());
                    break;
                }
            }

        }
    }

    /**
     * List adapter fed by submitList; the fragment writes searchFilter and isEditMode directly and
     * then calls notifyDataSetChanged.
     */
    private static class ExclusionsAdapter extends ListAdapter<Exclusion, ExclusionViewHolder> {

        private final ClickListener<Exclusion> mClickListener;

        private String searchFilter;
        private boolean isEditMode;

        protected ExclusionsAdapter(@NonNull DiffUtil.ItemCallback<Exclusion> diffCallback,
                                    ClickListener<Exclusion> clickListener) {
            super(diffCallback);
            mClickListener = clickListener;
        }

        @NonNull
        @Override
        public ExclusionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ExclusionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_exclusion, parent, false));
        }

        @Override
        public void onBindViewHolder(ExclusionViewHolder holder, int position) {
            Exclusion exclusion = getItem(position);

            final Context context = holder.itemView.getContext();

            // highlight search filter string in text
            if (searchFilter == null || searchFilter.isEmpty()) {
                holder.title.setText(exclusion.getDeviceName());
            } else {
                //should be lowercase and compared to lower case - in order to highlight string
                int filterIndex = exclusion.getDeviceName().toLowerCase().indexOf(searchFilter.toLowerCase());
                if (filterIndex == -1) {
                    holder.title.setText(exclusion.getDeviceName());
                } else {
                    // Create a new Spannable with foreground color
                    Spannable spannable = new SpannableString(exclusion.getDeviceName());
                    spannable.setSpan(new ForegroundColorSpan(
                                    ContextCompat.getColor(context, R.color.green_light)),
                            filterIndex,
                            filterIndex + searchFilter.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(spannable);
                }
            }

            holder.subtitle.setText(exclusion.getSubtitle(context));

            // Edit mode shows the reset icon and hides the chevron; tapping the row opens settings
            // in either mode.
            holder.icon.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.icon.setOnClickListener(v -> mClickListener.onExclusionClicked(exclusion));

            holder.chevron.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(v -> mClickListener.onItemClicked(exclusion));
        }

        @Override
        public long getItemId(int position) {
            Exclusion exclusion = getItem(position);
            return exclusion != null ? exclusion.getDeviceId() : -1;
        }

        /**
         * onItemClicked serves the row tap; onExclusionClicked serves the reset icon.
         */
        interface ClickListener<T> {
            void onItemClicked(T item);

            void onExclusionClicked(T item);
        }
    }


    public static class ExclusionViewHolder extends RecyclerView.ViewHolder {
        final View icon;
        final View chevron;
        final TextView title;
        final TextView subtitle;

        /**
         * Caches the row's four views once per holder. The cast and call assume the layout's root
         * is a ViewGroup that already has a LayoutTransition; enabling CHANGING animates the row
         * as the icon and chevron switch with edit mode.
         */
        public ExclusionViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.image_reset);
            chevron = view.findViewById(R.id.chevron);

            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);

            ((ViewGroup) view).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
    }
}

/*
 * Shows the journal as an expandable list whose groups are dates, backed by a JournalViewModel
 * shared with the host activity. The view model's loading flag, error text and data are observed
 * to drive the swipe spinner, a toast and the adapter. Swipe refresh, resume, socket
 * re-authentication and update calls all ask the view model for the latest date. MainFragment
 * makes those update calls to pass on device state changes, because its current page is checked
 * for being an Observer.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.adapters.JournalExpListAdapter;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.JournalItem;

public class JournalFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        Observer {
    private JournalExpListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private SocketIOHandler.OnSocketIoListener mSocketListener;
    private JournalViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        //noinspection ConstantConditions
        viewModel = new ViewModelProvider(activity).get(JournalViewModel.class);
        adapter = new JournalExpListAdapter(activity, viewModel);
        // These observers follow the fragment's own lifecycle, not the view's, and refreshLayout
        // stays null until onViewCreated runs, hence the check.
        viewModel.getIsLoading().observe(this, isLoading -> {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(isLoading);
            }
        });

        viewModel.getErrorMessage().observe(this, error -> {
            if (error != null) {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        });

        viewModel.getLiveData().observe(this, treeMap -> {
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_journal, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ExpandableListView list = view.findViewById(R.id.list_journal);
        list.setAdapter(adapter);
        list.setGroupIndicator(null);
        list.setDivider(null);
        list.setDividerHeight(view.getResources().getDimensionPixelSize(R.dimen.dp_4));
        // Expanding a collapsed group first asks the view model to load that date, which is taken
        // from the group view's tag, and consumes the click. For an expanded group false is
        // returned, so the list's default handling collapses it.
        list.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            View name = v.findViewById(R.id.explist_text);
            JournalItem.DateWrapper date = (JournalItem.DateWrapper) name.getTag();
            boolean expanded = parent.isGroupExpanded(groupPosition);
            boolean clickPassed = false;
            if (!expanded) {
                viewModel.updateDate(date, true);
                list.expandGroup(groupPosition);
                clickPassed = true;
            }
            return clickPassed;
        });

        refreshLayout = view.findViewById(R.id.swipe_refresh_journal);
        refreshLayout.setColorSchemeResources(R.color.green_light);
        refreshLayout.setOnRefreshListener(this);
        // Built here because it captures the view to post onto; onStart, which registers it, runs
        // after this.
        mSocketListener = new SocketIOHandler.SimpleOnSocketListener() {
            @Override
            public void onAuthenticated(JSONObject data) {
                super.onAuthenticated(data);
                // Reload on the UI thread
                view.post(() -> viewModel.updateLastDate());
            }
        };
        // The first date group starts expanded when the view is built.
        list.expandGroup(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so socket events reload the journal only while the
        // fragment is started.
        SocketIOHandler.INSTANCE.addListener(mSocketListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        SocketIOHandler.INSTANCE.removeListener(mSocketListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.updateLastDate();
    }

    @Override
    public void onRefresh() {
        viewModel.updateLastDate();
    }

    @Override
    public void update(Observable o, Object arg) {
        viewModel.updateLastDate();
    }
}

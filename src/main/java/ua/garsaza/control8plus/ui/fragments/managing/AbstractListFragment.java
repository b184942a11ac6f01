/*
 * Base for screens that show device data as a pull-to-refresh card list. A subclass supplies the
 * items through createList and the card views through the view-holder hooks, while this class owns
 * the views, the adapter and the current list. The list is built in onCreate and rebuilt by
 * updateList on each resume, on an Observer update and, posted to the view, on an online change. A
 * swipe asks the device to refresh its state and shows the spinner while that task runs; because
 * the adapter is created only in onViewCreated, updateList must not run before then.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.ListItem;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Абстрактный фрагмент списка для параметров
 *
 * @param <VH> ViewHolder для списка
 * @param <T>  Тип хранимых данных списка
 */

public abstract class AbstractListFragment<VH extends RecyclerView.ViewHolder, T extends ListItem>
        extends Fragment
        implements Observer, Device.OnlineListener {

    protected RecyclerView recyclerView;
    protected RecyclerView.Adapter<VH> adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected Device device;

    /**
     * Replaced wholesale by updateList, never edited in place; the adapter reads the size and ids
     * from whichever list is current.
     */
    private List<T> dataList;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Fetched before the first createList call so subclasses can read the device state while
        // building their list.
        device = DataManager.INSTANCE.getDevice();
        dataList = createList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        recyclerView = new RecyclerView(inflater.getContext());
        // A view id lets the RecyclerView save and restore its scroll state when the view is
        // recreated.
        recyclerView.setId(android.R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(inflater.getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        FrameLayout container1 = new FrameLayout(getActivity());
        container1.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(inflater.getContext(), R.color.green_light));
        // Pulling down calls updateState; the spinner is then driven by the task callbacks through
        // showUpdateSpinner.
        swipeRefreshLayout.setOnRefreshListener(this::updateState);
        container1.addView(swipeRefreshLayout, MATCH_PARENT, MATCH_PARENT);
        // View tree: a FrameLayout holding the SwipeRefreshLayout, which wraps the RecyclerView as
        // its single scrolling child.
        swipeRefreshLayout.addView(recyclerView, MATCH_PARENT, MATCH_PARENT);
        return container1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The anonymous adapter forwards creation, binding and view types to the fragment's hooks,
        // so subclasses never write their own RecyclerView.Adapter.
        adapter = new RecyclerView.Adapter<VH>() {

            @Override
            public VH onCreateViewHolder(ViewGroup parent, int viewType) {
                return AbstractListFragment.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(final VH holder, int position) {
                AbstractListFragment.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemViewType(int position) {
                return AbstractListFragment.this.getItemViewType(position);
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }

            @Override
            public long getItemId(int position) {
                // Each row's id is the id of its item in the current list.
                return dataList.get(position).getId();
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateList();
    }

    @Override
    public void onStateChanged(boolean online) {
        View view = getView();
        if (view != null) {
            // Posted to the view so the rebuild runs on the UI thread; with no view there is
            // nothing to refresh and the change is dropped.
            view.post(this::updateList);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        updateList();
    }

    /**
     * Default of a single view type 0; subclasses override it to mix row kinds.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Вызов для создания нового экземпляра ViewHolder
     */
    protected abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Происходит привязка элемента List к элементу ViewHolder
     */
    protected abstract void onBindViewHolder(final VH holder, int position);

    /**
     * Обработчик клика на карточку списка
     */
    protected abstract void onCardClicked(View view, int arraySize);

    /**
     * Создание списка из которого будет формироваться RecylcerView
     */
    protected abstract List<T> createList();


    protected List<T> getList() {
        return dataList;
    }

    private void updateList() {
        // Rebuilds from the device state each time, then redraws every row, since no per-item
        // difference is computed.
        dataList = createList();
        adapter.notifyDataSetChanged();
    }

    /**
     * Обновления состояния устройства. Используется при свайпе рефреше.
     */
    protected void updateState() {
        // A swipe while not resumed starts no device task.
        if (isResumed()) {
            device.updateState(getActivity(), new AbstractSocketTask.TaskListener<AbstractSocketTask<Void>>() {
                @Override
                public void onTaskPrepare(final AbstractSocketTask<Void> task) {
                    showUpdateSpinner(true);
                }

                @Override
                public void onTaskFinished(AbstractSocketTask<Void> task) {
                    showUpdateSpinner(false);
                }
            });
        }
    }

    /**
     * Posts to the layout's queue so setRefreshing runs on the UI thread wherever the task
     * callbacks arrive; before onCreateView has made the layout it does nothing.
     */
    void showUpdateSpinner(final boolean show) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(() -> swipeRefreshLayout.setRefreshing(show));
        }
    }
}

/*
 * Shows the device's scenarios as cards and lets the user start or stop each one. onBindViewHolder
 * styles each card from its Scenario's state and the connection status. The switcher's click
 * listener sends a ControlTask and marks the item as in progress while the task runs. updateState
 * runs on resume and after a successful stop. It asks ScenarioStateTask about all scenario ids
 * and, if that succeeds, registers a SCENARIO_UPDATE listener that writes the returned states into
 * the shared DataManager state.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.Scenario;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ControlTask;
import ua.zalvovik.control_core.tasks.ScenarioStateTask;

public class AutomaticsScenarioFragment extends AbstractListFragment<AutomaticsScenarioFragment.ScenarioViewHolder, SystemItem> {

    @NonNull
    @Override
    protected ScenarioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(getContext())
                .inflate(R.layout.list_new_with_headers, parent, false);
        return new ScenarioViewHolder(view);
    }

    @Override
    protected void onCardClicked(View view, int position) {
    }

    @Override
    protected void onBindViewHolder(@NonNull ScenarioViewHolder holder, int position) {

        final Context context = holder.itemView.getContext();
        // The inflated layout has a header section that scenario cards never use, so it is hidden
        // on every bind.
        holder.header.setVisibility(View.GONE);

        // The cast assumes every list entry is a Scenario; createList only supplies items of type
        // SCENARIOS.
        Scenario scenario = (Scenario) getList().get(position);

        // Posting defers the animation call to the view's message queue. An in-progress item shows
        // the blocking spinner with a running animation, and any other item hides the spinner and
        // pauses the animation.
        if (scenario.isInProgress()) {
            holder.blockingSpinner.setVisibility(View.VISIBLE);
            holder.animationView.post(holder.animationView::resumeAnimation);
        } else {
            holder.blockingSpinner.setVisibility(View.GONE);
            holder.animationView.post(holder.animationView::pauseAnimation);
        }

        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg));

        // Both the socket connection and the device must be online; otherwise the switcher is
        // disabled and made invisible.
        boolean isOnline = SocketIOHandler.INSTANCE.isConnected() && device.isOnline();

        // Inactive scenarios get no click listener, so tapping them does nothing.
        holder.switcher.setOnClickListener(scenario.isActive() ? new OnSwitcherClicked(scenario) : null);
        holder.switcher.setImageResource(scenario.isActive() ? scenario.getStateIcon() : ua.zalvovik.nova.R.drawable.ic_off);
        holder.switcher.setBackgroundResource(0); // по умолчанию есть фон
        // While the scenario is SCENARIO_ENDING the switcher stays disabled, so no start or stop
        // request can be sent in that state.
        holder.switcher.setEnabled(isOnline && scenario.getState() != StateEnum.SCENARIO_ENDING);
        // INVISIBLE keeps the switcher's space in the layout. A scenario type of 0 or less never
        // shows the switcher and shows the view-only marker instead.
        holder.switcher.setVisibility((isOnline && scenario.getScenarioType() > 0) ? View.VISIBLE : View.INVISIBLE);
        holder.viewOnly.setVisibility(scenario.getScenarioType() > 0 ? View.GONE : View.VISIBLE);

        holder.name.setText(scenario.getTitle(context));
        holder.state.setText(scenario.isActive() ? scenario.getSubtitle(context) : getString(R.string.switched_off));

        // Gray is used when the scenario is ending or inactive; otherwise the scenario's own state
        // color is used. The same color goes to the text and the indicator bar.
        int color = ContextCompat.getColor(
                context,
                scenario.getState() != StateEnum.SCENARIO_ENDING && scenario.isActive() ? scenario.getStateColor() : R.color.gray_light
        );
        holder.state.setTextColor(color);
        holder.stateIndicator.setBackgroundColor(color);

        holder.collapseExpandBtn.setVisibility(View.GONE);
    }

    @Override
    protected List<SystemItem> createList() {
        return device.getState().getItemsList(SystemItem.SystemItemType.SCENARIOS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scenario states are refreshed every time the fragment resumes.
        updateState();
    }

    @Override
    protected void updateState() {

        // The guard matters because updateState is also called from a task callback, which can
        // arrive after the fragment has paused.
        if (!isResumed()) return;

        final SystemState state = DataManager.INSTANCE.getState();
        // No request is sent when there is no state yet or when it holds zero scenarios.
        if (state == null || state.getSystemItemsCount(SystemItem.SystemItemType.SCENARIOS) <= 0) return;

        final List<Integer> ids = new ArrayList<>();
        state.iterateSystemItems(SystemItem.SystemItemType.SCENARIOS, item -> ids.add(item.getId()));

        new ScenarioStateTask(DataManager.INSTANCE.getDevice(), ids)
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Integer>>() {

                    @Override
                    public void onTaskPrepare(AbstractSocketTask<Integer> task) {
                        showUpdateSpinner(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<Integer> task) {

                        showUpdateSpinner(false);

                        if (task.getStatusCode() == NovaStatusCode.OK && task.getResult() != null) {
                            // The task's result is an identifier; only SCENARIO_UPDATE messages
                            // that carry the same id are applied.
                            final int mIdState = task.getResult();

                            // Each successful refresh registers another listener with
                            // TransactionManager.
                            TransactionManager.INSTANCE.addListener(Action.SCENARIO_UPDATE, (action, id, data) -> {
                                if (mIdState == id && data.length() > 0) {
                                    final JSONObject statesJson = data.optJSONObject(0);
                                    if (statesJson != null) {

                                        Iterator<String> i = statesJson.keys();
                                        while (i.hasNext()) {
                                            final String key = i.next();
                                            // A missing or non-integer value becomes -1 and is
                                            // skipped.
                                            int stateCode = statesJson.optInt(key, -1);

                                            if (stateCode > -1) {
                                                // Codes are offsets from SCENARIO_READY_FOR_START: a
                                                // value of 0 maps to that state itself, and 2 maps
                                                // to the state whose code is two higher. Sums that
                                                // match no known state come back as GROUP_UNKNOWN
                                                // and are ignored.
                                                StateEnum scenarioState = StateEnum.getStateByCode(StateEnum.SCENARIO_READY_FOR_START.getStateCode() + stateCode);
                                                if (scenarioState != StateEnum.GROUP_UNKNOWN) {
                                                    // Each JSON key is parsed as the scenario id, so a
                                                    // non-numeric key throws NumberFormatException.
                                                    DataManager.INSTANCE.getState().changeSwitchableStates(SystemItem.SystemItemType.SCENARIOS, Collections.singletonList(Integer.parseInt(key)), scenarioState);
                                                }
                                            }
                                        }

                                        // Observers are notified once, after all keys have been
                                        // applied, not once per scenario.
                                        DataManager.INSTANCE.getState().notifyObservers();
                                    }
                                }
                            });

                        }
                    }
                })
                .execute();

    }

    /**
     * Holds the card views for one scenario and adds the view-only marker to the inherited group
     * views.
     */
    public static class ScenarioViewHolder extends GroupViewHolder {

        private final View viewOnly;

        public ScenarioViewHolder(View view) {
            super(view);
            ViewGroup.LayoutParams params = switcher.getLayoutParams();
            // The switcher is made square, with both sides taken from the scenario_button_w_h
            // dimension.
            params.width = params.height = switcher.getResources().getDimensionPixelOffset(R.dimen.scenario_button_w_h);
            switcher.setLayoutParams(params);
            viewOnly = view.findViewById(R.id.view_only);
        }

    }


    /**
     * Sends a start or stop command depending on the item's current state. Any state other than
     * the four checked here makes a click do nothing.
     */
    private class OnSwitcherClicked implements View.OnClickListener {

        private final SystemItem item;

        OnSwitcherClicked(SystemItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {

            // Ready or completed scenarios are started, with true passed to ControlTask.
            if (item.getState() == StateEnum.SCENARIO_READY_FOR_START || item.getState() == StateEnum.SCENARIO_COMPLETED) {

                new ControlTask(device, item.getId(), SystemItem.SystemItemType.SCENARIOS, true)
                        .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Long>>() {

                            @Override
                            public void onTaskPrepare(AbstractSocketTask<Long> task) {
                                item.setInProgress(true, true);
                                // The position is looked up again by indexOf, because the list may
                                // have changed since the bind.
                                int position = getList().indexOf(item);
                                adapter.notifyItemChanged(position);
                            }

                            @Override
                            public void onTaskFinished(AbstractSocketTask<Long> task) {

                                // A null result, a result of -1 or a non-OK status counts as
                                // failure. In that case the status text is shown as a toast and
                                // the in-progress flag is cleared. On success the item stays in
                                // progress, since this start branch does not refresh the state.
                                if (task.getResult() == null || task.getResult() == -1 || task.getStatusCode() != NovaStatusCode.OK) {
                                    Toast.makeText(NovaApp.getContext(), task.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();

                                    item.setInProgress(false, null);
                                }

                                int position = getList().indexOf(item);
                                adapter.notifyItemChanged(position);
                            }
                        }).execute();

            } else if (item.getState() == StateEnum.SCENARIO_RUNNING || item.getState() == StateEnum.SCENARIO_WAIT_COMPLETION) {

                // Running scenarios, or those waiting for completion, are stopped, with false
                // passed to ControlTask.
                new ControlTask(device, item.getId(), SystemItem.SystemItemType.SCENARIOS, false)
                        .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Long>>() {

                            @Override
                            public void onTaskPrepare(AbstractSocketTask<Long> task) {
                                item.setInProgress(true, false);
                                int position = getList().indexOf(item);
                                adapter.notifyItemChanged(position);
                            }

                            @Override
                            public void onTaskFinished(AbstractSocketTask<Long> task) {

                                if (task.getResult() == null || task.getResult() == -1 || task.getStatusCode() != NovaStatusCode.OK) {
                                    Toast.makeText(NovaApp.getContext(), task.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();

                                    item.setInProgress(false, null);
                                } else {
                                    // After a successful stop the states of all scenarios are
                                    // requested again, so this card gets its new state.
                                    updateState();
                                }
                                int position = getList().indexOf(item);
                                adapter.notifyItemChanged(position);
                            }
                        }).execute();
            }
        }
    }
}

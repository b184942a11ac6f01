/*
 * Shows a device's outputs and relays as a list in which each row has a switch that sends a
 * control command to the device. createList puts all OUT items first and then the RELAY items.
 * onBindViewHolder fills each row from its item and attaches an OnSwitcherClicked listener. That
 * listener runs a ControlTask whose callbacks change the item's in-progress flag and refresh its
 * row by looking up the item's index in the list. ImprovedViewHolder places a CustomSwitchCompat
 * inside the container of the layout's own switcher view.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.views.CustomSwitchCompat;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ControlTask;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Фрагмент отображающий выходы и реле системы.
 */

public class AutomaticsOutsFragment extends AbstractListFragment<AutomaticsOutsFragment.ImprovedViewHolder, SystemItem> {

    @Override
    protected AutomaticsOutsFragment.ImprovedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_new_with_headers, parent, false);
        return new ImprovedViewHolder(v);
    }

    @Override
    protected void onBindViewHolder(final AutomaticsOutsFragment.ImprovedViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        // The header is hidden for every row because this list has a single view type.
        holder.header.setVisibility(View.GONE);
        SystemItem systemItem = getList().get(position);

        // While a command for this item is pending, a blocking spinner covers the row and its
        // animation resumes. Both calls are posted to the animation view's message queue.
        if (systemItem.isInProgress()) {
            holder.blockingSpinner.setVisibility(View.VISIBLE);
            holder.animationView.post(holder.animationView::resumeAnimation);
        } else {
            holder.blockingSpinner.setVisibility(View.GONE);
            holder.animationView.post(holder.animationView::pauseAnimation);
        }

        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg));

        boolean enabled = SocketIOHandler.INSTANCE.isConnected() && device.isOnline();
        // The listener is detached while the bound state is applied and reattached afterwards.
        // This stops any change callback from setState from sending a command the user did not
        // choose.
        holder.switchCompat.setOnCheckedChangeListener(null);
        holder.switchCompat.setState(systemItem.getState());
        holder.switchCompat.setEnabled(enabled);
        holder.switchCompat.setOnCheckedChangeListener(new OnSwitcherClicked(systemItem));
        holder.switchCompat.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);

        // The layout's original switcher is hidden, so only the CustomSwitchCompat added by the
        // holder is shown.
        holder.switcher.setVisibility(View.GONE);
        holder.name.setText(systemItem.getTitle(context));
        holder.state.setText(systemItem.getSubtitle(context));

        int stateColor = ContextCompat.getColor(context, systemItem.getStateColor());
        holder.state.setTextColor(stateColor);
        holder.stateIndicator.setBackgroundColor(stateColor);

        holder.collapseExpandBtn.setVisibility(View.GONE);
    }

    @Override
    protected List<SystemItem> createList() {
        // Relays are appended to the list returned for outputs, so outputs always come before
        // relays.
        List<SystemItem> list =  device.getState().getItemsList(SystemItem.SystemItemType.OUT);
        list.addAll(device.getState().getItemsList(SystemItem.SystemItemType.RELAY));
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    protected void onCardClicked(View view, int position) {
    }

    private class OnSwitcherClicked implements CompoundButton.OnCheckedChangeListener {
        private final SystemItem item;

        OnSwitcherClicked(SystemItem item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
            // The command carries the item's id, its type and the requested on/off state from the
            // switch.
            new ControlTask(device, item.getId(), item.getType(), isChecked)
                    .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Long>>() {
                        @Override
                        public void onTaskPrepare(final AbstractSocketTask<Long> task) {
                            // The item is marked in progress with its target state, and then its
                            // row is rebound so the spinner appears.
                            item.setInProgress(true, isChecked);
                            final int index = getList().indexOf(item);
                            adapter.notifyItemChanged(index);
                        }

                        @Override
                        public void onTaskFinished(AbstractSocketTask<Long> task) {
                            // Any of these counts as failure: a null result, a result of -1, or a
                            // status other than OK. In that case a toast shows the status text and
                            // the in-progress flag is cleared. On success the flag is left as set.
                            if (task.getResult() == null ||
                                    task.getResult() == -1 ||
                                    task.getStatusCode() != NovaStatusCode.OK) {
                                Toast.makeText(NovaApp.getContext(),
                                        task.getStatusCodeString(NovaApp.getContext()),
                                        Toast.LENGTH_LONG)
                                        .show();
                                item.setInProgress(false, isChecked);
                            }
                            // The row is rebound in both outcomes so that it reflects the item's
                            // current flag.
                            final int index = getList().indexOf(item);
                            adapter.notifyItemChanged(index);
                        }
                    })
                    .execute();
        }
    }

    public static class ImprovedViewHolder extends GroupViewHolder {
        final CustomSwitchCompat switchCompat;

        ImprovedViewHolder(View v) {
            super(v);

            // The custom switch is created in code rather than inflated. It is added centred, at
            // wrap-content size, to the FrameLayout that holds the switcher.
            switchCompat = new CustomSwitchCompat(v.getContext());
            int switcherSize = v.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.scenario_icon_width);

            // The original switcher is resized to a square of the scenario_icon_width dimension
            // before the custom switch is added next to it.
            ViewGroup.LayoutParams params = switcher.getLayoutParams();
            params.height = switcherSize;
            params.width = switcherSize;
            switcher.setLayoutParams(params);
            ((FrameLayout) switcher.getParent())
                    .addView(switchCompat, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        }
    }

}

package ua.garsaza.control8plus.ui.fragments.managing;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.PartlyDrawable;
import ua.garsaza.control8plus.ui.views.CustomSwitchCompat;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.Group;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.Zone;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ControlTask;
import ua.zalvovik.control_core.tasks.ForceUpdateState;

public class SecurityGroupsFragment extends AbstractListFragment<GroupViewHolder, SystemItem>
{
    /**
     * One drawable instance, created once per fragment, shared by every card whose state strip
     * shows the partly-armed or I-am-home look.
     */
    private PartlyDrawable mPartlyDrawable;
    /**
     * Ids of the expanded cards. onCardClicked fills it from adapter.getItemId, and binding reads
     * it with group.getId(), so the two values must agree for a card to open.
     */
    private Set<Long> mExpandedIds;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPartlyDrawable = new PartlyDrawable(requireContext());
        mExpandedIds = new HashSet<>();
    }

    @Override
    protected GroupViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_groups_new, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(final GroupViewHolder holder, final int position)
    {
        final Context context = holder.itemView.getContext();
        // The listener captures the position of this bind, so a row must be rebound whenever its
        // position changes for clicks to reach the right item.
        holder.cardView.setOnClickListener((v) -> onCardClicked(v, position));
        final Group group = (Group) getList().get(position);
        // While a command for this group is pending, the blocking spinner shows and its animation
        // runs; otherwise it is hidden and paused. Posting defers the animation call to the view's
        // message queue on the UI thread.
        if (group.isInProgress())
        {
            holder.blockingSpinner.setVisibility(View.VISIBLE);
            holder.animationView.post(holder.animationView::resumeAnimation);
        }
        else
        {
            holder.blockingSpinner.setVisibility(View.GONE);
            holder.animationView.post(holder.animationView::pauseAnimation);
        }
        holder.switcher.setBackgroundResource(group.getStateIcon());
        holder.name.setText(group.getTitle(context));
        holder.state.setText(group.getSubtitle(context));
        holder.state.setTextColor(ContextCompat.getColor(context, group.getStateColor()));
        //region Switch
        final ViewGroup container = holder.iconContainer;
        // The layout holds a placeholder at this slot, and indexOfChild finds it only on the first
        // bind of this holder's view. After that the real switch sits there under the id
        // switch_btn and is looked up instead.
        final int index = container.indexOfChild(holder.switcher);
        CustomSwitchCompat switcher;
        // Replace the placeholder view with a real switch on first bind
        if (index > -1)
        {
            switcher = new CustomSwitchCompat(getContext());
            switcher.setId(R.id.switch_btn);
            // Copying the placeholder's layout params keeps the switch at the same size and
            // position in the container.
            switcher.setLayoutParams(holder.switcher.getLayoutParams());
            container.removeViewAt(index);
            container.addView(switcher, index);
        }
        else
        {
            switcher = container.findViewById(R.id.switch_btn);
        }
        SwitchListener listener;
        // The old listener is detached before setState, so any checked change raised while the
        // model state is applied reaches no listener and sends no command. A fresh listener bound
        // to this row's group is attached afterwards.
        switcher.setOnCheckedChangeListener(null);
        switcher.setState(group.getState());
        listener = new SwitchListener(group, this);
        switcher.setOnCheckedChangeListener(listener);
        // The switch is enabled only when the socket is connected and the device reports online.
        switcher.setEnabled(SocketIOHandler.INSTANCE.isConnected() && device.isOnline());
        // INVISIBLE rather than GONE keeps the switch's space for disabled groups.
        switcher.setVisibility(group.getState() != StateEnum.GROUP_DISABLED ? View.VISIBLE : View.INVISIBLE);
        //endregion
        holder.iAmHomeBtn.setVisibility(group.supportsIamHome() && group.getState() != StateEnum.GROUP_DISABLED
                ? View.VISIBLE : View.GONE);
        // The button is hidden for disabled groups and for groups that do not support the mode; it
        // shows the on icon only in the I_AM_HOME state.
        holder.iAmHomeBtn.setImageResource(group.getState() == StateEnum.GROUP_I_AM_HOME
                ? R.drawable.ic_i_am_home_on : R.drawable.ic_i_am_home_off);
        // Full opacity (255) marks the two states in which a tap does something, DISARM and
        // I_AM_HOME. In every other state the button is drawn at 127, and the click handler
        // ignores the tap.
        holder.iAmHomeBtn.setImageAlpha(
                group.getState() == StateEnum.GROUP_DISARM || group.getState() == StateEnum.GROUP_I_AM_HOME
                        ? 255 : 127);
        holder.iAmHomeBtn.setOnClickListener(v ->
        {
            if (group.getState() == StateEnum.GROUP_DISARM || group.getState() == StateEnum.GROUP_I_AM_HOME)
            {
                // The last argument is true from DISARM and false from I_AM_HOME, so a tap turns
                // the mode on or off; the listener is given pendingOn true in both cases.
                new ControlTask(device, group.getId(), group.getType(), group.getState() != StateEnum.GROUP_I_AM_HOME)
                        .setIAmHome(true)
                        .setListener(new ControlTaskListener(((FragmentActivity) getContext()), group, true))
                        .execute();
            }
        });
        // setOnClickListener makes a view clickable, so this call must come after it to leave the
        // button unclickable while offline or disconnected.
        holder.iAmHomeBtn.setClickable(SocketIOHandler.INSTANCE.isConnected() && device.isOnline());
        final StateEnum state = group.getState();

        // Partly armed and I-am-home share the dedicated drawable; every other state paints a flat
        // colour taken from the state.
        if (state == StateEnum.GROUP_PARTLY || state == StateEnum.GROUP_I_AM_HOME)
        {
            holder.stateIndicator.setBackground(mPartlyDrawable);
        }
        else
        {
            holder.stateIndicator.setBackgroundColor(ContextCompat.getColor(context, state.getColor()));
        }
        //Defensive check for expansion area
        if (holder.expandArea.getChildCount() > 1)
        {
            // A recycled holder may still carry the divider and zone rows of the group it showed
            // before, so all children but the last are dropped. For example, divider, two zones
            // and status (four views) become status alone.
            holder.expandArea.removeViews(0, holder.expandArea.getChildCount() - 1);
        }

        // At most one child remains here, and it is removed too unless it is the status view,
        // which stays as the anchor that zone rows are inserted above.
        for (int i = 0; i < holder.expandArea.getChildCount(); i++)
        {
            if (holder.expandArea.getChildAt(i).getId() != R.id.status)
            {
                holder.expandArea.removeViewAt(i);
            }
        }

        // Expanded cards get a divider at index 0 and then one row per resolvable zone from index
        // 1 upward, so the status view ends up last.
        if (mExpandedIds.contains((long) group.getId()))
        {
            holder.collapseExpandBtn.setImageResource(R.drawable.ic_collapse);
            //Add divider
            final View mDivider = new View(context);
            mDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_actionbar));
            // Margins are multiples of the one-dp size in pixels. If it resolves to 3 px, the
            // divider is inset 45 px on each side with 15 px below it.
            final int dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.dp_1);
            final LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight);
            linearParams.setMargins(dividerHeight * 15, 0, dividerHeight * 15, dividerHeight * 5);
            holder.expandArea.addView(mDivider, 0, linearParams);
            // Insertion index for the next zone row. It moves only when a row is added, so skipped
            // zones leave no gap.
            int i = 1;
            for (Integer zoneId : group.getZoneIds())
            {
                // Zone ids the group lists but the device state lacks come back null and are
                // skipped.
                final Zone zone = (Zone) device.getState().getSystemItem(SystemItem.SystemItemType.ZONE, zoneId);
                if (zone != null)
                {
                    final View zoneView = LayoutInflater.from(getContext()).inflate(
                            R.layout.list_zones_dialog, holder.expandArea, false
                    );
                    final ImageView zoneItemIndicator = zoneView.findViewById(R.id.list_zones_indicator);
                    final TextView zoneTitle = zoneView.findViewById(R.id.list_zones_title);
                    final TextView zoneSubtitle = zoneView.findViewById(R.id.list_zones_subtitle);
                    final ImageView faultIndicator = zoneView.findViewById(R.id.list_zones_fault_indicator);
                    final ImageView aerationIndicator = zoneView.findViewById(R.id.list_zones_aeration_indicator);
                    // Any fault value above zero shows the fault icon; the aeration icon appears
                    // only while aeration is on.
                    faultIndicator.setVisibility(zone.getFault() > 0 ? View.VISIBLE : View.GONE);
                    aerationIndicator.setVisibility(zone.isAerationOn() ? View.VISIBLE : View.GONE);
                    aerationIndicator.setImageResource(zone.getAerationIcon());
                    // Titles are prefixed with the zone number, so zone 3 reads "3. " followed by
                    // its title.
                    zoneTitle.setText(zone.getId() + ". " + zone.getTitle(context));
                    String subtitle = zone.getSubtitle(context);

                    // A tamper alarm adds the tamper-alarm action label in parentheses after the
                    // usual subtitle.
                    if (zone.getState() == StateEnum.ZONE_ALARM_TAMPER)
                    {
                        subtitle = subtitle + " (" + context.getString(Action.ZONE_TAMPER_ALARM.resId) + ")";
                    }

                    zoneSubtitle.setText(subtitle);
                    zoneSubtitle.setTextColor(ContextCompat.getColor(context, zone.getState().getColor()));
                    zoneItemIndicator.setImageResource(zone.getStateIcon());
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // Zone rows use the same side insets as the divider but no bottom margin.
                    params.setMargins(dividerHeight * 15, 0, dividerHeight * 15, 0);
                    holder.expandArea.addView(zoneView, i, params);
                    i++;
                }
            }
        }
        else
        {
            holder.collapseExpandBtn.setImageResource(R.drawable.ic_expand);
        }
    }

    /**
     * Toggles expansion for the card at position and rebinds only that row. Expanding also starts
     * a ForceUpdateState with the ZONE type for the item's id; collapsing sends nothing.
     */
    @Override
    protected void onCardClicked(final View view, final int position)
    {
        final long id = adapter.getItemId(position);
        if (mExpandedIds.contains(id))
        {
            mExpandedIds.remove(id);
        }
        else
        {
            final SystemItem item = getList().get(position);
            if (item != null)
            {
                new ForceUpdateState(device, SystemItem.SystemItemType.ZONE, item.getId()).execute();
            }
            mExpandedIds.add(id);
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * Tracks one control command. It marks the item in progress in the shared SystemState before
     * the task runs, and it turns the reply code into a bypass offer or an error dialog. Being
     * static, it holds no reference to the fragment, only to the activity passed in.
     */
    private static class ControlTaskListener implements AbstractSocketTask.TaskListener<AbstractSocketTask<Long>>
    {
        private final FragmentActivity activity;
        private final SystemState state;
        private final boolean pendingOn;
        private final SystemItem item;

        ControlTaskListener(final FragmentActivity activity, final SystemItem item,
                            final boolean pendingOn)
        {
            this.activity = activity;
            // The state is read from DataManager once, when the listener is built, and both
            // handleInProgress calls go to that same object.
            state = DataManager.INSTANCE.getState();
            this.item = item;
            this.pendingOn = pendingOn;
        }

        @Override
        public void onTaskPrepare(final AbstractSocketTask<Long> task)
        {
            // Runs before the command goes out, passing through the pendingOn value given at
            // construction.
            state.handleInProgress(item.getId(), true, item.getType(), pendingOn);
        }

        @Override
        public void onTaskFinished(final AbstractSocketTask<Long> task)
        {
            final ControlTask controlTask = (ControlTask) task;
            switch (task.getStatusCode())
            {
                // OK returns before the closing handleInProgress call, so this method does not
                // clear the in-progress flag on success.
                case OK:
                    return;
                // A not-ready zone list lets the dialog name the zones; passing null instead
                // selects its faults message.
                case BYPASS_POSSIBLE_ZONE_NOT_READY:
                    BypassDialog.showDialog(activity, item, controlTask.getNotReadyZonesIds(), controlTask.isIAmHome());
                    break;
                case BYPASS_POSSIBLE_FAULTS_EXIST:
                    BypassDialog.showDialog(activity, item, null, controlTask.isIAmHome());
                    break;
                case BYPASS_IMPOSSIBLE_ZONE_NOT_READY:
                {
                    // Builds the status text followed by the titles of the not-ready zones, comma
                    // separated. Zones A and B give "<status>: A,B" once the trailing comma is
                    // deleted. If none of the ids resolve to a zone, the character deleted is the
                    // space after the colon.
                    final StringBuilder builder = new StringBuilder(task.getStatusCodeString(activity));
                    final boolean anyNotReady = !controlTask.getNotReadyZonesIds().isEmpty();
                    if (anyNotReady)
                    {
                        builder.append(": ");
                    }
                    for (int id : controlTask.getNotReadyZonesIds())
                    {
                        final Zone zone = (Zone) state.getSystemItem(SystemItem.SystemItemType.ZONE, id);
                        if (zone != null)
                        {
                            builder.append(zone.getTitle(activity)).append(",");
                        }
                    }
                    if (anyNotReady)
                    {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    // Showing a dialog on a finishing or destroyed activity can fail, so the
                    // message is dropped in that case.
                    if (!activity.isFinishing() && !activity.isDestroyed())
                    {
                        new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                                .setTitle(R.string.error)
                                .setMessage(builder)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }


                    break;
                }
                default:
                {
                    // Any other code shows its own status text as the error message.
                    if (!activity.isFinishing() && !activity.isDestroyed())
                    {
                        new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                                .setTitle(R.string.error)
                                .setMessage(task.getStatusCodeString(activity))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            }
            // Every non-OK code ends here, clearing the in-progress flag for the item.
            state.handleInProgress(item.getId(), false, item.getType(), pendingOn);
        }
    }

    /**
     * Confirmation offered when arming can only go through in bypass mode. It lists the not-ready
     * zones, or reports faults when no list was given, and its positive button resends the arm
     * command with bypass set. Its inputs travel in the argument bundle, so a recreated dialog
     * reads them again in onCreate.
     */
    public static class BypassDialog extends DialogFragment
    {
        private static final String GROUP_NAME_KEY = "group_name";
        private static final String ZONES_TITLES_KEY = "zone_names";
        private static final String I_AM_AT_HOME = "i_am_at_home";

        private ArrayList<Integer> zoneNames;
        private SystemItem group;
        private Device device;
        private boolean isIAmAtHome;

        static void showDialog(final FragmentActivity activity,
                               final SystemItem systemItem, final ArrayList<Integer> zoneNames, final boolean iAmAtHome)
        {
            final Bundle args = new Bundle();
            // The item itself is stored in serialized form; the zone id list may be null.
            args.putSerializable(GROUP_NAME_KEY, systemItem);
            args.putIntegerArrayList(ZONES_TITLES_KEY, zoneNames);
            args.putBoolean(I_AM_AT_HOME, iAmAtHome);
            final BypassDialog dialog = new BypassDialog();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "BYPASS_DIALOG");
        }

        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            final Bundle args = getArguments();
            if (args != null)
            {
                zoneNames = args.getIntegerArrayList(ZONES_TITLES_KEY);
                group = (SystemItem) args.getSerializable(GROUP_NAME_KEY);
                isIAmAtHome = args.getBoolean(I_AM_AT_HOME);
            }
            // The device is read from DataManager because this static class cannot reach the
            // enclosing fragment's device.
            device = DataManager.INSTANCE.getDevice();
        }

        @Override
        public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState)
        {
            final FragmentActivity activity = getActivity();
            final CharSequence message;
            final SystemState state = device.getState();
            // A non-null id list gives the not-ready message followed by zone titles; a null list
            // gives the faults message.
            if (zoneNames != null)
            {
                final StringBuilder builder = new StringBuilder(getString(R.string.not_ready_zones));
                for (int id : zoneNames)
                {
                    final SystemItem zone = state.getSystemItem(SystemItem.SystemItemType.ZONE, id);
                    if (zone != null)
                    {
                        builder.append(zone.getTitle(activity)).append(", ");
                    }
                }
                // The end index of delete is exclusive, so only the comma of the last separator
                // goes. "X, Y, " becomes "X, Y " with the final space kept.
                if (builder.charAt(builder.length() - 1) == ' ')
                {
                    builder.delete(builder.length() - 2, builder.length()-1);
                }
                message = builder.toString();
            }
            else
            {
                message = getString(R.string.faults_exist);
            }
            // Cancel only closes the dialog. "Arm anyway" sends an arm command for the item with
            // bypass mode on and the stored I-am-home flag, tracked by a new ControlTaskListener
            // on the current activity.
            return new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                    .setTitle(getString(R.string.arming_group_n, group.getTitle(activity)))
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
                    .setPositiveButton(
                            R.string.arm_anyway,
                            (dialog, which) ->
                                    new ControlTask(device, group.getId(), group.getType(), true)
                                            .setBypassMode(true)
                                            .setIAmHome(isIAmAtHome)
                                            .setListener(new ControlTaskListener(activity, group, true))
                                            .execute()
                    )
                    .create();
        }
    }

    /**
     * Handles a user flip of a group's switch. It checks the current user's rights and the module
     * alarms, and only when both pass does it send a ControlTask. It is an inner class, not a
     * static one, so it reads the fragment's device and context.
     */
    private class SwitchListener implements CompoundButton.OnCheckedChangeListener
    {
        private final SystemItem item;
        private final Observer observer;

        SwitchListener(final SystemItem item, final Observer observer)
        {
            this.item = item;
            this.observer = observer;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
        {
            if (!allowedArmDisarm(DataManager.INSTANCE.getCurrentUser(), isChecked))
            {
                // When a check fails, the observer (the fragment itself, as bound) is notified
                // with null arguments and no command is sent.
                observer.update(null, null);
                Toast.makeText(getContext(), R.string.no_permissions, Toast.LENGTH_LONG).show();
            }
            else if (isChecked && device.getState().hasModulesAlarms())
            {
                // Arming is refused while the state reports module alarms; disarming skips this
                // check.
                observer.update(null, null);
                new AlertDialog.Builder(buttonView.getContext(), R.style.NovaAlertDialogStyleMaterial)
                        .setTitle(R.string.error)
                        .setMessage(R.string.arm_failed_tamper_alarm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            else
            {
                // The type is always GROUP here, and pendingOn matches the new checked state.
                final ControlTask task = new ControlTask(device, item.getId(), SystemItem.SystemItemType.GROUP, isChecked);
                task.setListener(new ControlTaskListener(((FragmentActivity) getContext()), item, isChecked));
                task.execute();
            }
        }

        /**
         * With no current user, both actions are denied. Otherwise arming needs canArm and
         * disarming needs canDisarm.
         */
        private boolean allowedArmDisarm(final User user, final boolean arm)
        {
            if (user == null)
            {
                return false;
            }
            else if (arm && !user.canArm())
            {
                return false;
            }
            else if (!arm && !user.canDisarm())
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Rows are the device state's GROUP items, in the order that state returns them.
     */
    @Override
    protected List<SystemItem> createList()
    {
        return device.getState().getItemsList(SystemItem.SystemItemType.GROUP);
    }
}

/*
 * Lists the device's zones that are not in groups as cards, filling each ZoneViewHolder with the
 * zone's state icon, aeration and fault icons, title, subtitle and state colours. Each time the
 * fragment resumes it sends a zone-state request over the socket "control" channel and shows the
 * update spinner until the task finishes. The request carries the ids of the same ungrouped-zone
 * list that the cards show.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.Zone;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class SecurityZonesFragment extends AbstractListFragment<ZoneViewHolder,Zone> {


    @NonNull
    @Override
    protected ZoneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_zone_new, parent, false);
        return new ZoneViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull ZoneViewHolder holder, final int position) {
        Context context = holder.itemView.getContext();

        // The listener captures the position the card is bound at, so a card that is recycled for
        // another row gets a new listener on its next bind.
        holder.cardView.setOnClickListener(view -> onCardClicked(view,position));

        final Zone item = getList().get(position);
        StateEnum state = item.getState();
        holder.icon1.setImageResource(item.getStateIcon());
        holder.icon2.setVisibility(item.isAerationOn()?View.VISIBLE:View.GONE);
        holder.icon2.setImageResource(item.getAerationIcon());
        // The fault icon needs both a positive fault count and a state other than ZONE_V2_FAULT;
        // for example, fault 2 in state ZONE_V2_FAULT leaves it hidden.
        holder.icon3.setVisibility(state!= StateEnum.ZONE_V2_FAULT && item.getFault() > 0?View.VISIBLE:View.GONE);
        holder.icon3.setImageResource(R.drawable.ic_fault);
        holder.name.setText(item.getTitle(context));
        holder.state.setText(item.getSubtitle(context));
        @ColorInt int colorId = ContextCompat.getColor(context, item.getStateColor());
        holder.state.setTextColor(colorId);
        // The state's own colour is set first, and the parametric case below overwrites it, so the
        // override has to stay after this line.
        holder.stateIndicator.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), state.getColor()));
        // A parametric zone that reports ZONE_DISARMED_NOT_READY_BROKEN gets the indicator colour
        // of ZONE_ARMED_NOT_CONFIRMED_ASC instead of its own state colour.
        if(item.getZoneType() == Zone.Type.PARAMETRIC && state == StateEnum.ZONE_DISARMED_NOT_READY_BROKEN){
            holder.stateIndicator.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), StateEnum.ZONE_ARMED_NOT_CONFIRMED_ASC.getColor()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    @Override
    protected List<Zone> createList() {
        return device.getState().getZonesWithoutGroups();
    }

    @Override
    protected void onCardClicked(View view, int position) {
    }

    @Override
    protected void updateState() {
        // Sends a request only while the fragment is resumed; otherwise the call does nothing.
        if(isResumed()) {
            new UpdateZonesState()
                    .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Long>>() {
                        @Override
                        public void onTaskPrepare(@NonNull AbstractSocketTask<Long> task) {
                            showUpdateSpinner(true);
                        }

                        @Override
                        public void onTaskFinished(@NonNull AbstractSocketTask<Long> task) {
                            showUpdateSpinner(false);
                        }
                    })
                    .execute();
        }
    }

    /**
     * Socket task whose request asks for the states of the ungrouped zones and whose result is a
     * single Long.
     */
    private static class UpdateZonesState extends AbstractSocketTask<Long>{
        @Override
        public String getChannelName() {
            return "control";
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            Device device = DataManager.INSTANCE.getDevice();
            List<Zone> zones = device.getState().getZonesWithoutGroups();
            JSONObject request = new JSONObject();
            request.put("did", device.getId());
            request.put("action", "getzlststates");
            request.put("sid", device.getSessionId());
            JSONArray array = new JSONArray();
            for (Zone zone : zones) {
                array.put(zone.getId());
            }
            request.put("elements", array);
            return request;
        }

        @Override
        public Long onParseSuccessfulResult(@NonNull JSONObject result) throws JSONException {
            return result.optLong("objid");
        }
    }
}

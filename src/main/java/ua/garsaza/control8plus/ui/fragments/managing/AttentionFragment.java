/*
 * Lists the device's alarms followed by its faults as cards, with a red header on the first alarm
 * and a yellow header on the first fault. createList appends alarms then faults into one list, and
 * getItemViewType rebuilds both lists from the device state to work out which section a position
 * falls in and whether it opens that section. onBindViewHolder turns the view type into header
 * visibility, header text and indicator colour, then fills the title and subtitle from the item at
 * that position.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.ListItem;

/**
 * Фрагмент отображающий список тревог и неисправностей прибора
 */

public class AttentionFragment extends AbstractListFragment<AttentionFragment.ViewHolder, ListItem> {

    private int colorRed;
    private int colorYellow;
    private int colorCardBackground;
    private float cardElevation;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Colours and elevation are resolved once here, so binding does no resource lookups.
        colorRed = ContextCompat.getColor(requireContext(), R.color.red_alarm);
        colorYellow = ContextCompat.getColor(requireContext(), R.color.yellow_fault);
        colorCardBackground = ContextCompat.getColor(requireContext(), R.color.gray_bg);
        cardElevation = getResources().getDimension(R.dimen.elevation_not_selected);
    }

    @Override
    protected AttentionFragment.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_faults_new, parent, false);
        return new AttentionFragment.ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(final AttentionFragment.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        int viewType = adapter.getItemViewType(position);

        if (viewType == R.id.alarms_title_type) {
            // Заголовок тревог
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(context.getString(R.string.alarm).toUpperCase(Locale.US));
            holder.header.setTextColor(colorRed);
        } else if (viewType == R.id.faults_title_type) {
            // Заголовок неисправностей
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(context.getString(R.string.faults).toUpperCase(Locale.US));
            holder.header.setTextColor(colorYellow);
        } else {
            holder.header.setVisibility(View.GONE);
        }

        // Both the alarm header row and ordinary alarm rows get a red indicator; every other type,
        // including 0, gets yellow.
        if (viewType == R.id.alarms_title_type || viewType == R.id.alarms_regular_type) {
            holder.indicator.setBackgroundColor(colorRed);
        } else {
            holder.indicator.setBackgroundColor(colorYellow);
        }

        // Header rows are still real items: the header is drawn above the first alarm or fault
        // card inside the same row.
        ListItem listItem = getList().get(position);
        holder.cardView.setCardBackgroundColor(colorCardBackground);
        holder.cardView.setCardElevation(cardElevation);
        holder.title.setText(listItem.getTitle(context));
        holder.subtitle.setText(listItem.getSubtitle(context));
    }

    @Override
    protected List<ListItem> createList() {
        List<ListItem> list = new ArrayList<>();
        // Alarms must come first: getItemViewType assumes the faults start at the index equal to
        // the alarm count.
        device.getState().getAlarms(getContext(), list);
        device.getState().getFaults(getContext(), list);
        return list;
    }

    @Override
    public int getItemViewType(int position) {
        List<ListItem> list = new ArrayList<>();

        device.getState().getAlarms(getContext(),list);
        // Example with 2 alarms and 3 faults: positions 0 and 1 fall here, giving the alarm header
        // type and a regular alarm type; positions 2 to 4 go on to the fault check.
        if (!list.isEmpty() && position < list.size()) {
            return position == 0 ? R.id.alarms_title_type : R.id.alarms_regular_type;
        }

        List<ListItem> faults = new ArrayList<>();

        device.getState().getFaults(getContext(),faults);
        // With 2 alarms, position 2 becomes the fault header and 3 and 4 regular faults; with no
        // alarms the fault header lands on position 0.
        if (!faults.isEmpty()) {
            // Заголовок неисправностей идёт сразу после тревог
            return position == list.size() ? R.id.faults_title_type : R.id.faults_regular_type;
        }

        // Reached when there are no faults and the position is not an alarm; type 0 shows no
        // header and a yellow indicator.
        return 0;
    }

    @Override
    public void onStateChanged(boolean online) {

    }

    @Override
    protected void onCardClicked(View view, int position) {

    }

    /**
     * Holds a card's views, looked up once per inflated card and reused on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View indicator;
        private final TextView title;
        private final TextView subtitle;
        private final CardView cardView;
        private final TextView header;

        ViewHolder(View view) {
            super(view);

            indicator = view.findViewById(R.id.list_indicator);
            title = view.findViewById(R.id.list_item_title);
            subtitle = view.findViewById(R.id.list_item_state);
            cardView = view.findViewById(R.id.faults_list_card);
            header = view.findViewById(R.id.upper_text_faults_list_item);
        }
    }
}

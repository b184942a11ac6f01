/*
 * Holds the views of one zone card, looked up once by id in the constructor so that each bind uses
 * stored references instead of new lookups.
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ua.garsaza.control8plus.R;

public class ZoneViewHolder extends RecyclerView.ViewHolder {
    public final CardView cardView;
    public final TextView name;
    public final TextView state;
    public final View stateIndicator;
    public final ImageView icon1;
    public final ImageView icon2;
    public final ImageView icon3;

    public ZoneViewHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.regular_list_card);
        name = itemView.findViewById(R.id.list_item_title);
        state = itemView.findViewById(R.id.list_item_state);
        stateIndicator = itemView.findViewById(R.id.list_indicator);

        // SecurityZonesFragment uses icon1 for the state icon, icon2 for aeration and icon3 for
        // faults.
        icon1 = itemView.findViewById(R.id.icon_1);
        icon2 = itemView.findViewById(R.id.icon_2);
        icon3 = itemView.findViewById(R.id.icon_3);
    }
}

/*
 * Caches the views of one group row in a RecyclerView list, looking each up by id once in the
 * constructor so binding code can reach them through public final fields. The fields cover the
 * card body (title, state text, indicator, switch icon, icon container, spinner overlay and its
 * animation) and an expandable part (header text, expand area, expand/collapse button and home
 * button).
 */
package ua.garsaza.control8plus.ui.fragments.managing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import ua.garsaza.control8plus.R;

class GroupViewHolder extends RecyclerView.ViewHolder {

    public final CardView cardView;
    public final TextView name, state;
    public final View stateIndicator;
    public final ViewGroup blockingSpinner;
    public final LottieAnimationView animationView;
    public final ViewGroup iconContainer;
    public final ImageView switcher;

    public final TextView header;
    public final LinearLayout expandArea;
    public final ImageView collapseExpandBtn;
    public final ImageView iAmHomeBtn;


    public GroupViewHolder(View view) {
        super(view);
        this.cardView = view.findViewById(R.id.regular_list_card);
        this.name = view.findViewById(R.id.list_item_title);
        this.state = view.findViewById(R.id.list_item_state);
        this.stateIndicator = view.findViewById(R.id.list_indicator);
        this.switcher = view.findViewById(R.id.icon_list_group);
        this.blockingSpinner = view.findViewById(R.id.blocking_spinner);
        // The animation view is taken as the spinner's first child rather than by id, so the
        // layout must keep a LottieAnimationView at index 0 or this cast throws.
        this.animationView = (LottieAnimationView) blockingSpinner.getChildAt(0);
        this.iconContainer = view.findViewById(R.id.icon_container_list);

        this.header = view.findViewById(R.id.upper_text_list_item);
        this.expandArea = view.findViewById(R.id.zones_list);
        this.collapseExpandBtn = view.findViewById(R.id.collapse_expand_btn);
        this.iAmHomeBtn = view.findViewById(R.id.icon_i_am_home);
    }
}

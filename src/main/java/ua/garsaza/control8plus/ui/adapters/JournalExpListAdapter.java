/*
 * Shows journal entries in an expandable list: each group is a date header and its children are
 * that day's entries, all read from the JournalViewModel. Each entry's message names its source:
 * the CMS operator, or a scenario or user looked up in the SystemState taken from DataManager.
 * Entries are drawn with one of two layouts. Combined entries have a zone list that is shown or
 * hidden by tapping the row, which flips the entry's collapsed flag and calls notifyDataSetChanged
 * to rebuild the rows.
 */
package ua.garsaza.control8plus.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.PartlyDrawable;
import ua.garsaza.control8plus.ui.fragments.managing.JournalViewModel;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.JournalItem;
import ua.zalvovik.control_core.models.JournalItem.DateWrapper;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemItem.SystemItemType;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.Zone;

public class JournalExpListAdapter extends BaseExpandableListAdapter{

	private final Context context;
	/**
	 * Taken once in the constructor, this reference is used for every scenario and user title
	 * lookup while binding rows.
	 */
	private final SystemState state;
	private final JournalViewModel viewModel;

	/**
	 * Formats only the hour and minute of each entry in 24-hour form, such as 07:05. Locale.US
	 * fixes the digit style whatever the device locale is.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat childDateFormat;

	public JournalExpListAdapter(Context context, JournalViewModel viewModel){
		this.context = context;
		this.viewModel = viewModel;
		state = DataManager.INSTANCE.getState();
		childDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
	}

	@Override
	public int getGroupCount(){
		return viewModel.getDatesCount();
	}

	@Override
	public int getChildrenCount(int groupPosition){
		// A count of -1 gives the group no rows. A count of 0 still gives one row, which
		// createRegularView shows as the centred empty-list message when the child it gets is
		// null.
		int childrenCount = viewModel.getItemsCount(getGroup(groupPosition));
		if(childrenCount == -1){
			return 0;
		}
		return childrenCount == 0 ? 1 : childrenCount;
	}

	@Override
	public JournalItem.DateWrapper getGroup(int groupPosition){
		return viewModel.getDate(groupPosition);
	}

	@Override
	public IJournalItem getChild(int groupPosition, int childPosition){
		return viewModel.getItem(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition){
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition){
		// Packs both positions into one id, so group 3, child 7 becomes 3007. Ids stay distinct
		// only while a group has fewer than 1000 children.
		return groupPosition * 1000L + childPosition;
	}

	@Override
	public boolean hasStableIds(){
		// Ids are built from positions, so they stay stable only as long as the view model's order
		// does not change.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent){
		View view = convertView == null ? LayoutInflater.from(context).inflate(R.layout.exp_list_main, parent, false) : convertView;
		DateWrapper dateWrapper = getGroup(groupPosition);

		TextView mainText = view.findViewById(R.id.explist_text);
		ImageView indicator = view.findViewById(R.id.icon_arrow);

		// The arrow points one way when the group is expanded (270 degrees) and the other way when
		// it is collapsed (90 degrees).
		indicator.setRotation(isExpanded ? 270 : 90);
		mainText.setTag(dateWrapper);

		// Today and yesterday use fixed string resources. Any other date shows the wrapper's own
		// name.
		if(dateWrapper.isToday()){
			mainText.setText(R.string.today);
		}else if(dateWrapper.isYesterday()){
			mainText.setText(R.string.yesterday);
		}else{
			mainText.setText(dateWrapper.getName());
		}
		return view;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition){
		final IJournalItem item = getChild(groupPosition, childPosition);
		return getChildTypeInternal(item);
	}

	/**
	 * Combined entries get type 1. Regular entries and the null placeholder get type 0. Any value
	 * returned here must stay below getChildTypeCount.
	 */
	private int getChildTypeInternal(IJournalItem item){
		if(item != null && item.isCombined()){
			return 1;
		}
		return 0;
	}

	@Override
	public int getChildTypeCount(){
		// Two view types make the list recycle each child with a view of the same layout, so the
		// holder casts in createRegularView and createCombinedView match the tag.
		return 2;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent){
		final IJournalItem item = getChild(groupPosition, childPosition);
		final int itemType = getChildTypeInternal(item);
		if(itemType == 1){
			return createCombinedView(item, convertView, parent);
		}else{
			return createRegularView(item, convertView, parent);
		}
	}

	@SuppressLint("SetTextI18n")
	private View createRegularView(IJournalItem item, View convertView, ViewGroup parent){
		View view = convertView;
		ChildViewHolder holder;
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.journal_item_list, parent, false);
			holder = new ChildViewHolder(view);
			view.setTag(holder);
		}else{
			holder = (ChildViewHolder) view.getTag();
		}

		// This branch handles the placeholder row. Because the same view may be reused later for a
		// real entry, the other branch sets time and indicator visibility and gravity back again.
		if(item == null){
			holder.time.setVisibility(View.GONE);
			holder.indicator.setVisibility(View.GONE);
			holder.message.setText(R.string.emptylist);
			holder.message.setGravity(Gravity.CENTER);
		}else{
			holder.time.setText(childDateFormat.format(item.getDate()));
			String message = item.getFault();
			// Adds a source line after the fault text. For example, fault "Armed" with user 5
			// titled "Hall" gives "Armed\n(5. Hall)". If no user or scenario is found, a generic
			// label with "№5" is used instead.
			switch(item.getSource()){
				case CMS:
					message += "\n(" + context.getString(R.string.operator_cms) + ")";
					break;
				case SCRIPT:
					// A user id of 0 or less adds no suffix, so the message is the fault text
					// alone.
					if(item.getUserId() > 0){
						message += "\n(" + item.getUserId() + ". ";
						SystemItem scenario = state.getSystemItem(SystemItemType.SCENARIOS, item.getUserId());
						if(scenario != null){
							message += scenario.getTitle(context) + ")";
						}else{
							message += context.getString(R.string.scenario) + " \u2116" + item.getUserId() + ")";
						}
					}
					break;
				default:
					if(item.getUserId() > 0){
						message += "\n(" + item.getUserId() + ". ";
						User user = state.getUser(item.getUserId());
						if(user != null){
							message += user.getTitle(context) + ")";
						}else{
							message += context.getString(R.string.user) + " \u2116" + item.getUserId() + ")";
						}
					}
					break;
			}
			holder.message.setText(message);
			holder.message.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			holder.message.setTextColor(ContextCompat.getColor(context, android.R.color.white));
			holder.time.setVisibility(View.VISIBLE);
			holder.indicator.setVisibility(View.VISIBLE);
			holder.indicator.setBackgroundColor(item.getColor());
		}
		return view;
	}

	/**
	 * The item is never null here, because getChildTypeInternal returns 1 only for a non-null
	 * combined item.
	 */
	@SuppressLint("SetTextI18n")
	private View createCombinedView(IJournalItem item, View convertView, ViewGroup parent){
		View view = convertView;
		ChildCombinedViewHolder holder;
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.journal_item_list_merged, parent, false);
			holder = new ChildCombinedViewHolder(view);
			view.setTag(holder);
		}else{
			holder = (ChildCombinedViewHolder) view.getTag();
		}

		holder.time.setText(childDateFormat.format(item.getDate()));
		String message = item.getFault();
		switch(item.getSource()){
			case CMS:
				message += "\n(" + context.getString(R.string.operator_cms) + ")";
				break;
			case SCRIPT:
				if(item.getUserId() > 0){
					message += "\n(" + item.getUserId() + ". ";
					SystemItem scenario = state.getSystemItem(SystemItemType.SCENARIOS, item.getUserId());
					if(scenario != null){
						message += scenario.getTitle(context) + ")";
					}else{
						message += context.getString(R.string.scenario) + " \u2116" + item.getUserId() + ")";
					}
				}
				break;
			default:
				if(item.getUserId() > 0){
					message += "\n(" + item.getUserId() + ". ";
					User user = state.getUser(item.getUserId());
					if(user != null){
						message += user.getTitle(context) + ")";
					}else{
						message += context.getString(R.string.user) + " \u2116" + item.getUserId() + ")";
					}
				}
				break;
		}
		holder.message.setText(message);
		holder.message.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		holder.message.setTextColor(ContextCompat.getColor(context, android.R.color.white));
		holder.time.setVisibility(View.VISIBLE);
		holder.indicator.setVisibility(View.VISIBLE);
		final int indicatorColor = item.getColor();
		// A colour equal to the partly_drawable_color resource works as a marker. It draws a
		// PartlyDrawable instead of a flat background.
		if(indicatorColor == ContextCompat.getColor(context, R.color.partly_drawable_color)){
			holder.indicator.setBackground(new PartlyDrawable(context));
		}else{
			holder.indicator.setBackgroundColor(indicatorColor);
		}

		// Recycled views still hold the zone rows from their last bind. Clearing them first stops
		// rows from piling up.
		holder.zonesLayout.removeAllViews();
		final IJournalItem.CombinedInfo zones = item.getCombinedInfo();
		if(zones != null){
			// When collapsed, only the expand icon is shown. When expanded, a divider is added
			// first, then one inflated row per zone.
			if(zones.isCollapsed()){
				holder.collapseButton.setImageResource(R.drawable.ic_expand);
			}else{
				holder.collapseButton.setImageResource(R.drawable.ic_collapse);
				final View dividerView = new View(context);
				dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_actionbar));
                final int dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.dp_1);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
                // The divider is one dp_1 tall, with a bottom margin five times that height below
                // it.
                params.bottomMargin = dividerHeight * 5;
				holder.zonesLayout.addView(dividerView, params);
				for(Zone zone : zones){
					final View zoneView = LayoutInflater.from(context).inflate(R.layout.list_zones_dialog, holder.zonesLayout, false);
					final ImageView imageView = zoneView.findViewById(R.id.list_zones_indicator);
					final TextView titleView = zoneView.findViewById(R.id.list_zones_title);
					final TextView subtitleView = zoneView.findViewById(R.id.list_zones_subtitle);
					titleView.setText(zone.getTitle(context));
					subtitleView.setText(zone.getSubtitle(context));
					// Both the subtitle colour and the icon come from the zone's current state.
					subtitleView.setTextColor(ContextCompat.getColor(view.getContext(), zone.getState().getColor()));
					imageView.setImageResource(zone.getState().getIcon());
					holder.zonesLayout.addView(zoneView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
			}
			// The tap changes the shared CombinedInfo flag. notifyDataSetChanged then rebinds, so
			// the next pass through this method draws the new state.
			view.setOnClickListener(v -> {
				zones.setCollapsed(!zones.isCollapsed());
				notifyDataSetChanged();
			});
		}

		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition){
		// No child can be selected. Combined rows react to taps only through their own click
		// listener.
		return false;
	}


	/**
	 * Caches the view lookups for one row and is stored as the row's tag, so recycled views skip
	 * findViewById.
	 */
	private static class ChildViewHolder{

		final TextView time;
		final TextView message;
		final View indicator;

		ChildViewHolder(View v){
			time = v.findViewById(R.id.journal_item_time);
			message = v.findViewById(R.id.journal_item_message);
			indicator = v.findViewById(R.id.journal_indicator);
		}

	}


	/**
	 * Adds the zone container and the collapse icon, which only the merged layout has.
	 */
	private static class ChildCombinedViewHolder extends ChildViewHolder{

		final LinearLayout zonesLayout;
		final ImageView collapseButton;

		ChildCombinedViewHolder(View v){
			super(v);
			zonesLayout = v.findViewById(R.id.merged_container);
			collapseButton = v.findViewById(R.id.collapse_expand_btn);
		}

	}

}

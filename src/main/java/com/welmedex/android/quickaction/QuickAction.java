package com.welmedex.android.quickaction;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welmedex.android.roamingcaller.R;

/**
 * A popup shown beside a view, listing action items (icon and title).
 * Tapping an item calls the {@link OnActionItemClickListener} with the item's
 * position and action id, then closes the popup.
 */
public class QuickAction {

	/**
	 * Called when an action item is tapped.
	 */
	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private PopupWindow window;
	private ViewGroup tracks;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		View root = LayoutInflater.from(context).inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.qa_tracks);

		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background lets a touch outside the popup close it.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setOutsideTouchable(true);
		window.setFocusable(true);
	}

	/**
	 * Adds an item at the end of the list.
	 */
	public void addActionItem(ActionItem action) {
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);

		View item = LayoutInflater.from(context).inflate(R.layout.quickaction_item, tracks, false);
		((ImageView) item.findViewById(R.id.qa_icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.qa_title)).setText(action.getTitle());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(QuickAction.this, pos, actionId);
				}
				window.dismiss();
			}
		});
		tracks.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Called whenever the popup closes, after a tap on an item too.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/**
	 * Shows the popup under the anchor view (above it when there is no room below).
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}

package com.welmedex.android.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link QuickAction}: the id handed back to the listener when
 * the entry is tapped, its title and its icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}

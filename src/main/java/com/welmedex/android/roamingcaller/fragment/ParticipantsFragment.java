/*
 * Shows the participants of a ScheduledConference passed in the fragment arguments and lets the
 * user act on one row through a popup quick-action menu. A row tap stores its position in
 * currentPosition, shows the popup anchored on that row and switches the row's status icon to its
 * selected image. Closing the popup restores the icon. The Options action passes the participant
 * at currentPosition to ParticipantOptionsActivity. Remove deletes it from conf.getParticipants()
 * and builds a new adapter. Three always-visible action-bar items are added, under the public IDs
 * declared below.
 */
package com.welmedex.android.roamingcaller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.quickaction.ActionItem;
import com.welmedex.android.quickaction.QuickAction;
import com.welmedex.android.roamingcaller.CreateActivity;
import com.welmedex.android.roamingcaller.ParticipantOptionsActivity;
import com.welmedex.android.roamingcaller.R;
import com.welmedex.android.roamingcaller.adapter.ParticipantListAdapter;

public class ParticipantsFragment extends SherlockListFragment {
    /**
     * Quick action menu identifiers
     */
    private static final int QA_ID_OPTIONS = 1;
    /**
     * These IDs come back as actionId in the quick-action listener's switch.
     */
    private static final int QA_ID_REMOVE = 2;

    /**
     * Menu identifiers
     */
    public static final int CONTACTS_ID = 11;
    public static final int DIAL_ID = 12;
    public static final int ADD_ID = 13;

    /** Current selected conference */
    private ScheduledConference conf = null;

    /** Additional options button */
    private ImageView mMoreIv = null;

    /** Quick action menu instance */
    private QuickAction mQuickAction;

    /** Current position in list.Used to obtain the correct participant */
    private int currentPosition = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// The popup is built before the row listener is set, because that listener calls
	// mQuickAction.show on every tap.
	prepareQuickBar();
	setEmptyText(getResources().getString(R.string.no_participants));
	setHasOptionsMenu(true);

	// conf must be read before setAdapter, which calls conf.getParticipants(). The arguments must
	// carry an entry under this key.
	conf = (ScheduledConference) getArguments().get("com.welmedex.android.roamingcaller.Conference.scheduledConference");

	setAdapter();
	ListView lv = getListView();

	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// The row position is kept in a field because the quick-action listener gets the popup
		// item's position, not the list row.
		currentPosition = position;
		mQuickAction.show(view);
		// The dismiss listener resets this icon. It is always set before the popup closes, because
		// the popup is only shown from this tap handler.
		mMoreIv = (ImageView) view.findViewById(R.id.lp_status);
		mMoreIv.setImageResource(R.drawable.ic_list_more_selected);
	    }
	});
    }

    /**
     * Set the adapter for this participants list.
     */
    public void setAdapter() {
	// A new adapter is built from conf.getParticipants() on every call, which is how the list
	// shows a removal.
	ParticipantListAdapter adapter = new ParticipantListAdapter(getActivity(), R.layout.list_part_row, R.id.lp_name,
		conf.getParticipants());
	setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// Order values 0, 1 and 2 set the order of the phone book, start call and add participant
	// items in the action bar.
	menu.add(0, CONTACTS_ID, 0, getResources().getString(R.string.phone_book))
		.setIcon(R.drawable.ic_action_add_participants).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	menu.add(0, DIAL_ID, 1, getResources().getString(R.string.start_call))
		.setIcon(R.drawable.ic_action_start_call).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	menu.add(0, ADD_ID, 2, getResources().getString(R.string.add_participant))
		.setIcon(R.drawable.ic_action_add_more_participant).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    /**
     * Initialize the quick action bar.
     */
    private void prepareQuickBar() {
	mQuickAction = new QuickAction(getActivity());

	mQuickAction.addActionItem(new ActionItem(QA_ID_OPTIONS, getResources().getString(R.string.options),
		getResources().getDrawable(R.drawable.ic_menu_options)));
	mQuickAction.addActionItem(new ActionItem(QA_ID_REMOVE, getResources().getString(R.string.remove),
		getResources().getDrawable(R.drawable.ic_menu_trash)));

	mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
	    @Override
	    public void onItemClick(QuickAction source, int pos, int actionId) {

		switch (actionId) {
		/* open participant options */
		case QA_ID_OPTIONS:
		    Intent optionsIntent = new Intent(getActivity(), ParticipantOptionsActivity.class);
		    // currentPosition indexes the same list the adapter was built from, so the row tapped
		    // and the participant sent match.
		    optionsIntent.putExtra("com.welmedex.android.roamingcaller.Conference.Participant",
			    conf.getParticipants().get(currentPosition));
		    try {
			// Started through the activity, so the result for OPTIONS_PARTICIPANT_RESULT goes to the
			// activity's onActivityResult, not this fragment's.
			getActivity().startActivityForResult(optionsIntent, CreateActivity.OPTIONS_PARTICIPANT_RESULT);
		    } catch (Throwable t) {
			// Any failure to start the activity is only printed. The user sees nothing.
			t.printStackTrace();
		    }
		    break;
		case QA_ID_REMOVE:
		    // Removing shifts later participants down one index. currentPosition is not reset, but
		    // the next row tap overwrites it before it is used again.
		    conf.getParticipants().remove(currentPosition);
		    setAdapter();
		}
	    }
	});

	mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
	    @Override
	    public void onDismiss() {
		// Puts back the normal icon on the row that was tapped last.
		mMoreIv.setImageResource(R.drawable.ic_list_more);
	    }
	});
    }
}

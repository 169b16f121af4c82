/*
 * Shows the user's scheduled conferences in a list and lets them refresh, create, edit or delete
 * entries, with action bar items for other screens and for sign-out. Loading and deleting run on
 * AsyncTasks kept in static fields, so a task started by one instance outlives a recreated
 * activity, and the next onCreate reattaches a listener and a progress dialog to it. Results come
 * back through the inner listener classes, which store the list, rebind the adapter and dismiss
 * the shared dialog. A row tap records currentPosition and opens a QuickAction popup, whose edit
 * and delete actions read that position. onCreate also starts GCM registration and, when the
 * installed version code is newer than the stored one, refreshes account data.
 */
package com.welmedex.android.roamingcaller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.welmedex.android.model.ScheduledConference;
import com.welmedex.android.model.UserProxy;
import com.welmedex.android.model.task.DeleteSchedule;
import com.welmedex.android.model.task.GcmServerRegister;
import com.welmedex.android.model.task.ReadSchedules;
import com.welmedex.android.quickaction.ActionItem;
import com.welmedex.android.quickaction.QuickAction;
import com.welmedex.android.roamingcaller.adapter.ConferenceListAdapter;

import java.util.ArrayList;

public class HomeActivity extends SherlockListActivity {	

	/**
	 * Request code for CreateActivity; onActivityResult reloads the list only for this code.
	 */
	public final static int CREATE_RESULT = 4;
	
	/**
	 * Action ids given to the QuickAction items and matched in its click listener to pick edit or
	 * delete.
	 */
	private static final int QA_ID_EDIT = 2;
	private static final int QA_ID_DELETE = 3;
	
	/**
	 * Static so a load started before a configuration change can be found and reattached by the
	 * next instance's onCreate; readConferences also uses it to refuse a second concurrent load.
	 */
	public static ReadSchedules readScgedulesTask = null;
	/**
	 * Static for the same reason as the load task: onCreate reattaches a delete that is still
	 * running.
	 */
	public static DeleteSchedule deleteTask = null;
	
	/**
	 * Shared by load and delete; each new task overwrites it, and the listeners dismiss whichever
	 * dialog it holds when they finish.
	 */
	private static ProgressDialog dialog = null;
	private QuickAction mQuickAction;
	
	/**
	 * Last list delivered by ReadSchedulesStatus; it is saved in onSaveInstanceState and restored
	 * in onCreate to avoid a reload. Null means nothing has been loaded yet.
	 */
	private ArrayList<ScheduledConference> scheduledConferences = null;
	/**
	 * Row index chosen by the last tap, with -1 meaning none; edit and delete index
	 * scheduledConferences with it.
	 */
	private int currentPosition = -1;
	
	/**
	 * Icon of the tapped row, switched to the selected image on tap and back again by the popup's
	 * dismiss listener.
	 */
	private ImageView mMoreIv = null;
	private UserProxy userProxy = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get preference proxy
	    SharedPreferences prefs = HomeActivity.this.getSharedPreferences("ROAMING_CALLER", Context.MODE_PRIVATE);
	    // All user and account calls below go through this proxy, which is built over the same
	    // preference file that the tasks read.
	    userProxy = UserProxy.instance(prefs);
	    
	    // GCM - Start Registration
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
	    // An empty id means the device has no GCM registration yet, so one is requested; with an
	    // id, it is sent to the app server only if it is not already marked as sent there.
	    if (regId.equals("")) {	    	
	    	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	      
	    } else {
	    	if (!GCMRegistrar.isRegisteredOnServer(this)) {
	           GcmServerRegister register  = new GcmServerRegister(new GcmServerRegisterStatus(this), prefs);
	           register.execute(regId);
	    	}
	    }
	         
		setContentView(R.layout.list_conferences);
		int theme = R.style.Theme_Sherlock_ForceOverflow;
		setTheme(theme);
		setTitle(R.string.ab_myconfs);
	        
		//Initialize QuickAction MenuBar
		prepareQuickBar();
		
		// A load is still running, so only show the dialog and take its result here; starting a
		// second load here is what readConferences avoids anyway.
		if(readScgedulesTask != null && !readScgedulesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.hint_loading), true);	
			readScgedulesTask.setListener(new ReadSchedulesStatus());
		} else {		
			// The bundle is read only when no load is running; a restored non-null list is shown
			// without contacting the server.
			if (savedInstanceState != null) {
				scheduledConferences = 
					(ArrayList<ScheduledConference>) savedInstanceState.getSerializable("com.welmedex.android.roamingcaller.Conference.scheduledConference");
				currentPosition = savedInstanceState.getInt("currentPosition");
			}
			if (scheduledConferences == null) {
				readConferences();
			} else {
				setAdapter(scheduledConferences);
			}
		}
		// A delete still running from an earlier instance gets its progress dialog back, and its
		// result comes here.
		if(deleteTask != null && !deleteTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.hint_deleting), true);	
			deleteTask.setListener(new DeleteScheduledStatus());
		}

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is stored before the popup shows, because the edit and delete
				// actions get no row argument and need to know which conference to act on.
				currentPosition = position;
                mQuickAction.show(view);                
                mMoreIv = ((ImageView) view.findViewById(R.id.i_more));
                mMoreIv.setImageResource(R.drawable.ic_list_more_selected);
			}
		});
		
		// Check Application Version - if there is a new version refresh the account info
		ComponentName comp = new ComponentName(this, PanatonActivity.class);
		// Stays 0 if the package lookup fails, which never exceeds a stored value, so no refresh
		// happens in that case.
		int version = 0;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
		final int oldVersion = prefs.getInt("appVersion", 0);
		// Example: a stored 3 and an installed 4 first stores 4, then refreshes gateways on this
		// thread, then refreshes subscription and trial plan on a background thread; the next
		// launch sees 4 and skips this.
		if(version > oldVersion) {
			setAppVersion();	
			userProxy.setGateways(HomeActivity.this);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String errorMessage = "";
					String trialErrorMessage = "";
					
					userProxy.setActiveSubscription(errorMessage);
					userProxy.setTrialPlan(trialErrorMessage);
				}
			}).start();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// A null list is saved as null, so the restored instance reloads from the server.
		bundle.putSerializable("com.welmedex.android.roamingcaller.Conference.scheduledConference", scheduledConferences);
		bundle.putInt("currentPosition", currentPosition);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Refresh, create and plan always show in the bar; the items marked only as collapse
		// action views go to the overflow menu.
		menu.add(R.string.refresh).setIcon(R.drawable.ic_action_bar_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(R.string.create)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(R.string.my_plan)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(R.string.pr_conference_settings).setShowAsAction(
		        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(R.string.profile)
				.setIcon(R.drawable.ic_action_bar_all_friends).setShowAsAction(
				        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(R.string.help).setIcon(R.drawable.ic_action_bar_help)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(R.string.about).setIcon(R.drawable.ic_action_bar_info)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(R.string.signout).setIcon(R.drawable.ic_action_bar_export)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The items were added without ids, so they are told apart by comparing the title with
		// each string resource. The first matching branch wins, unmatched titles do nothing, and
		// the event is always reported as handled.
		String op = item.getTitle().toString();
		if(op.equals(getResources().getString(R.string.refresh))) {
			readConferences();	
		} else if(op.equals(getResources().getString(R.string.create)))	{
			startCreateActivity(null);
		} else if(op.equals(getResources().getString(R.string.my_plan))) {
			Intent planIntent = new Intent();
			planIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.PlanActivity");
			startActivity(planIntent);
		} else if(op.equals(getResources().getString(R.string.pr_conference_settings))) {
			Intent settingsIntent = new Intent();
			settingsIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.PreferenceActivity");
			startActivity(settingsIntent);
		} else if(op.equals(getResources().getString(R.string.profile))) {
			Intent profileIntent = new Intent();
			profileIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.ProfileActivity");
			startActivity(profileIntent);
		} else if(op.equals(getResources().getString(R.string.help))) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/knowledgebase.php?category=5"));
			startActivity(i);	
		} else if(op.equals(getResources().getString(R.string.about))) {
			Intent aboutIntent = new Intent();
			aboutIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.AboutActivity");
			startActivity(aboutIntent);
		} else if(op.equals(getResources().getString(R.string.signout))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.sign_out_confirm))
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                HomeActivity.this.signOut();
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       }).show();
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CREATE_RESULT:
			// Any result other than RESULT_CANCELED, including custom codes, triggers a reload.
			if (resultCode != Activity.RESULT_CANCELED) {
				readConferences();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press is reported as unhandled without reaching the superclass; repeated
		// presses and all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void readConferences() {
		// Starts a load only when none exists or the last one finished; otherwise the call does
		// nothing, and the running task's listener will deliver the list.
		if(readScgedulesTask == null || readScgedulesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			dialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.hint_loading), true);	
			readScgedulesTask = 
				new ReadSchedules(new ReadSchedulesStatus(), getSharedPreferences("ROAMING_CALLER", Activity.MODE_PRIVATE));
			readScgedulesTask.execute();
		}	
	}
	
	private void setAdapter(ArrayList<ScheduledConference> scheduledConferences) {
		// A new adapter is built on each call, over the given list.
		ConferenceListAdapter adapter = new ConferenceListAdapter(HomeActivity.this,
				R.layout.list_conf_row, R.id.scheduled_conference_name, scheduledConferences);
		setListAdapter(adapter);
	}
	
	private void deleteConferenceResult(int position) {
		try {
			// Starts a reload whose listener later replaces scheduledConferences, and until then
			// the current list is rebound; if a load is already running, readConferences does
			// nothing.
			readConferences();
			toastMessage(getResources().getString(R.string.scheduled_deleted));
			setAdapter(scheduledConferences);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clears the selection, since the deleted row's index no longer applies.
		currentPosition = -1;
	}
	
	/**
	 * Set up QuickAction Menu 
	 */
	private void prepareQuickBar() {
        //setup the action items
        mQuickAction = new QuickAction(this);
        mQuickAction.addActionItem(new ActionItem(QA_ID_EDIT, 
        		getResources().getString(R.string.edit), 
        		getResources().getDrawable(R.drawable.ic_menu_edit)));
        mQuickAction.addActionItem(new ActionItem(QA_ID_DELETE, 
        		getResources().getString(R.string.delete), 
        		getResources().getDrawable(R.drawable.ic_menu_trash)));
        
        //setup the action item click listener
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
                        // Actions with any other id are ignored.
                        switch (actionId) {
                
                        case QA_ID_EDIT:
                                edit();
                                break;
                                
                        case QA_ID_DELETE:
                                delete();
                                break;                        
                        }
                }});
        
        //setup on dismiss listener, set the icon back to normal
        mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                        // mMoreIv is set by the row click before the popup is shown, so it refers
                        // to the row that opened it.
                        mMoreIv.setImageResource(R.drawable.ic_list_more);
                }});
	}
	
	private void edit() {
		// Expects currentPosition to be a valid index set by a row tap.
		final ScheduledConference conf = scheduledConferences.get(currentPosition);
		// A recurrence with a positive next scheduled time counts as a series, so the user picks
		// the series or a single occurrence; anything else opens the form on the conference
		// directly.
		if(conf.getRecurrence() != null && conf.getRecurrence().getNextScheduledTime() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.edit))
				.setPositiveButton(getResources().getString(R.string.edit_series), 
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	startCreateActivity(conf);
		                }
		            })
		        .setNegativeButton(getResources().getString(R.string.edit_occurence), 
		        	new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// The single occurrence, a copy of the listed series, is marked by the
		                	// next scheduled time before the create form opens.
		                	ScheduledConference occurrence = copyOf(conf);
		                	occurrence.setExceptionDate(conf.getRecurrence().getNextScheduledTime());
		                	startCreateActivity(occurrence);
		                }
		            }).create().show();
		} else {
			startCreateActivity(conf);
		}
	}

	private void startCreateActivity(ScheduledConference conf) {
    	// A null conference opens an empty create form; otherwise the conference travels as a
    	// serializable extra under the same key used for saved state, and the result returns under
    	// CREATE_RESULT.
    	Intent createIntent = new Intent();
		createIntent.setClassName("com.welmedex.android.roamingcaller", "com.welmedex.android.roamingcaller.CreateActivity");
		if(conf != null) { 
			createIntent.putExtra("com.welmedex.android.roamingcaller.Conference.scheduledConference", conf);
		}
		try {
			startActivityForResult(createIntent, CREATE_RESULT);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void delete() {
		final ScheduledConference conf = scheduledConferences.get(currentPosition);
		// Same series test as edit: the series choice deletes the listed conference, and the
		// occurrence choice deletes a copy carrying the next scheduled time as its exception date.
		if(conf.getRecurrence() != null && conf.getRecurrence().getNextScheduledTime() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.delete))
				.setPositiveButton(getResources().getString(R.string.delete_series), 
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// Delete all conferences
		                	startDeleteTask(conf);
		                }
		            })
		        .setNegativeButton(getResources().getString(R.string.delete_occurence), 
		        	new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	// Delete current occurrence, a copy of the listed series
		                	ScheduledConference occurrence = copyOf(conf);
		                	occurrence.setExceptionDate(conf.getRecurrence().getNextScheduledTime());
		                	startDeleteTask(occurrence);
		                }
		            }).create().show();
		} else {
			startDeleteTask(conf);
		}
	}
	
	/**
	 * A copy of the conference, so marking one occurrence leaves the listed series as it is.
	 */
	private ScheduledConference copyOf(ScheduledConference conf) {
		Parcel parcel = Parcel.obtain();
		parcel.writeSerializable(conf);
		// Writing leaves the position at the end of the data, so it is rewound before reading
		// back; recycle returns the parcel to the pool once the copy exists.
		parcel.setDataPosition(0);
		ScheduledConference copy = (ScheduledConference) parcel.readSerializable();
		parcel.recycle();
		return copy;
	}
	
	private void startDeleteTask(ScheduledConference conf) {
		// Each call replaces the static task and dialog, so onCreate finds this task if the
		// activity is recreated.
		dialog = ProgressDialog.show(HomeActivity.this, "", getResources().getString(R.string.hint_deleting), true);
		deleteTask = new DeleteSchedule(new DeleteScheduledStatus(), getSharedPreferences("ROAMING_CALLER", Activity.MODE_PRIVATE));
		deleteTask.execute(conf);		
	}
	
	private void signOut() {
		SharedPreferences prefs = getSharedPreferences("ROAMING_CALLER", Activity.MODE_PRIVATE);
		// The credentials are read before the clear, since the clear wipes them.
		String ownNumber = prefs.getString("OwnNumber", null);
		String password = prefs.getString("Password", null);
		
		SharedPreferences.Editor edt = prefs.edit();
		// Clear and commit run first, so the two temporary keys written afterwards survive the
		// wipe.
		edt.clear();
		edt.commit();
		
		GCMRegistrar.unregister(this);
		
		// The same editor is reused after its commit; these keys keep the number and password
		// under temporary names after sign-out.
		edt.putString("tmpOwnNumber", ownNumber);
		edt.putString("tmpPassword", password);
		edt.commit();
		
		// Each file delete has its own try, so one failure does not skip the rest.
		try {
			deleteFile("LinkedinContacts");
		} catch(Exception e) {}
		try {
			deleteFile("PlaxoContacts");
		} catch(Exception e) {}
		try {
			deleteFile("SForceLeads");
		} catch(Exception e) {}
		try {
			deleteFile("SForceAccounts");
		} catch(Exception e) {}
		try {
			deleteFile("SForceContacts");
		} catch(Exception e) {}
		
		Intent intent = new Intent(this, PanatonActivity.class);
		// finish() below removes this screen from the back stack as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	    finish();
	}
	
	private void setAppVersion() {
		// Same version lookup as onCreate; a failed lookup stores 0.
		ComponentName comp = new ComponentName(this, PanatonActivity.class);
		int version = 0;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch(Exception e) {
			e.printStackTrace();
		}
		SharedPreferences prefs = getSharedPreferences("ROAMING_CALLER", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();

		edt.putInt("appVersion", version);
		edt.commit();
	}
	
	private void toastMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	private void message(String msg, boolean isError) {
		message(msg, isError, null);
	}
	
	/**
	 * A null listener still lets Ok close the dialog.
	 */
	private void message(String msg, boolean isError, DialogInterface.OnClickListener listener) {
	    	new AlertDialog.Builder(this)
		    	.setTitle(isError ? "Error" : "Info")
			    .setMessage(msg)
			    .setNeutralButton("Ok", listener)
			    .create().show();
	}
	
	// ------------------------------------- INNER CLASSES ----------------------------------------

	class DeleteScheduledStatus implements DeleteSchedule.DeleteScheduledListener {

		@Override
		public void onResult(Boolean result) {
			// The dialog is dismissed before the result is acted on; a false result closes it
			// without any message.
			if(dialog != null) {
				dialog.dismiss();
			}
			if(result) {
				deleteConferenceResult(currentPosition);
			}
		}

		@Override
		public void handleError(String msg) {
			if(dialog != null) {
				dialog.dismiss();
			}
			message(msg, true);
		}		
	}
	
	class ReadSchedulesStatus implements ReadSchedules.ReadSchedulesListener {

		@Override
		public void onResult(ArrayList<ScheduledConference> schedules) {
			// Kept so that edit, delete and onSaveInstanceState see the latest list.
			scheduledConferences = schedules;
			setAdapter(schedules);	
			if(dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void handleError(String msg) {
			// On error, the existing list and adapter are left in place.
			message(msg, true);
			if(dialog != null) {
				dialog.dismiss();
			}
		}		
	}
	
	class GcmServerRegisterStatus implements GcmServerRegister.GcmServerRegisterListener {

		/**
		 * The activity passed in onCreate, used for the GCMRegistrar calls.
		 */
		private Context context;

		public GcmServerRegisterStatus(Context context) {
			this.context = context;
		}

		@Override
		public void onResult(Boolean result) {
			// False unregisters the device from GCM; true records the server registration, so
			// onCreate does not send it again on later launches.
			if(!result) {
				GCMRegistrar.unregister(context);
			} else {
				GCMRegistrar.setRegisteredOnServer(context, true);	
			}
		}

		@Override
		public void handleError(String msg) {
			// Errors are only logged; the registered-on-server flag stays unset, so the next
			// onCreate tries again.
			Log.d("HomeActivity", msg);
		}		
	}

}

/*
 * Offers dial-in numbers for the CallDetails passed in: a GatewaysLoader fills a spinner of
 * gateways, and pressing dial places a phone call to the selected number and closes the screen.
 * The call details come from the intent on a first start and from saved state after recreation,
 * and they set the title. Each completed load replaces the gateway list and rebuilds the spinner
 * through setAdatper, and onDestroy resets the loader.
 */
package com.welmedex.android.roamingcaller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.welmedex.android.model.CallDetails;
import com.welmedex.android.model.Gateway;
import com.welmedex.android.model.task.GatewaysLoader;

import java.util.ArrayList;
import java.util.List;

public class DialinActivity extends SherlockActivity {
	private CallDetails call = null;
	private ArrayList<Gateway> gateways = new ArrayList<Gateway>();
	private GatewaysLoader gLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickaction_call_options);
	    if (savedInstanceState == null) {	    
		    if (getIntent().getExtras() != null) {
				this.call =  (CallDetails) getIntent().getExtras().get("com.welmedex.android.roamingcaller.Conference.CallDetails");
		    }
	    } else {
	    	call = (CallDetails) savedInstanceState.getSerializable("com.welmedex.android.roamingcaller.Conference.CallDetails");
	    }
	    ActionBar ab = getSupportActionBar();
	    // With a non-empty call name the title is the dial-into text plus the name; otherwise it
	    // is the join-conference text. Without call details the title is left as it is.
	    if (call != null) {
	    	String title = getResources().getString(R.string.dial_into);
	    	if (call.getName() != null && !call.getName().equals("")) {
	    		title = title + " " +  call.getName();
	    	} else {
	    		title = getResources().getString(R.string.btn_join_conf);
	    	}
	    	ab.setTitle(title);
	    }
		
		
// Hide the call me box. Don't offer callme to the user
		final LinearLayout callMeBox = (LinearLayout) findViewById(R.id.qco_call_me_box);
		gLoader = new GatewaysLoader(this, false);
		// Each completed load copies the data into a new list and rebinds the spinner, so a later
		// load replaces the earlier one.
		gLoader.registerListener(1, new Loader.OnLoadCompleteListener<List<Gateway>>() {
			
			@Override
			public void onLoadComplete(Loader<List<Gateway>> loader, List<Gateway> data) {
	    		gateways = new ArrayList<Gateway>();
	    		gateways.addAll(data);
	    		setAdatper();
			}
		});
		gLoader.startLoading();
		callMeBox.setVisibility(View.GONE);
	}
	
	/**
	 * Binds the current gateway list to the spinner, selects a default, and wires the dial button.
	 * It runs again after every load.
	 */
	private void setAdatper() {
		final Button dialBtn = (Button) findViewById(R.id.qco_dial_btn);
		
	
		ArrayAdapter<Gateway> gatewayAdapter =  new ArrayAdapter<Gateway>(this, android.R.layout.simple_spinner_item ,gateways);
		gatewayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		final Spinner numberSpinner = (Spinner) findViewById(R.id.qco_number_spinner);
		numberSpinner.setAdapter(gatewayAdapter);
		// pos ends at the index of the first gateway marked as default; with none, the first is
		// selected.
		int pos = 0;
		for (Gateway g : gateways) {
			if (g.getIsDefault()) {
				break;
			}
			pos++;
		}
		// For example, with gateways [A, B(default), C], pos is 1. With no default, pos ends at 3,
		// which equals the size, so 0 is selected.
		numberSpinner.setSelection(pos < gateways.size() ? pos : 0);
		dialBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Gateway g = (Gateway) numberSpinner.getSelectedItem();
				// The selection is null when the list is empty, and pressing dial then does
				// nothing.
				if (g != null) {
					dialGateway(g.getNumber());
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Stops the load, so its result no longer reaches this screen.
		gLoader.reset();
		super.onDestroy();
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle bundle) {
		 // Only the call details are saved; the gateways are loaded again after recreation.
		 bundle.putSerializable("com.welmedex.android.roamingcaller.Conference.CallDetails", call);
	 }
	 
	 /**
	  * ACTION_CALL places the call directly rather than opening the dialer. The screen closes only
	  * if startActivity did not throw, and a null number is ignored.
	  */
	 private void dialGateway(String number) {
		if (number != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver, which no
 * registry serves. The manifest declares it for the com.google.android.c2dm.intent.RECEIVE and
 * REGISTRATION broadcasts; it hands each to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(service);
		setResult(Activity.RESULT_OK, null, null);
	}
}

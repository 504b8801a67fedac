/*
 * Catches the install referrer broadcast and saves its referrer string in a private preferences
 * file named after this class. It also stores a mode when the referrer contains a fixed marker. It
 * then notifies in-process listeners through a local broadcast, and the static helpers read and
 * write the same preferences later.
 */
package net.lanvivel.sanapeliratkaisija;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("InstallReferrerReceiver", "onReceive() " + intent.getAction());
		Bundle extras = intent.getExtras();
		// A broadcast with no extras or no referrer leaves the stored values unchanged.
		if (extras == null) {
			return;
		}
		String referrer = extras.getString("referrer");
		Log.i("InstallReferrerReceiver", "extras:" + referrer);
		if (referrer == null) {
			return;
		}
		context.getSharedPreferences(InstallReferrerReceiver.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.putString("key_installreceiver_referrer", referrer).commit();
		// A referrer without the marker leaves any earlier stored mode in place.
		if (referrer.contains("talvivaara")) {
            context.getSharedPreferences(InstallReferrerReceiver.class.getSimpleName(), Context.MODE_PRIVATE).edit()
            		.putString("key_installreceiver_mode", "talvivaara").commit();
		}
		
		Toast.makeText(context, referrer, Toast.LENGTH_LONG).show();
		
        // Carries no data; receivers read the referrer back with getReferrer.
        Intent bcastIntent = new Intent("broadcast_referrer_received");
        LocalBroadcastManager.getInstance(context).sendBroadcast(bcastIntent);
	}
	
	public static boolean isTalvivaaraMode(Context context) {
		return "talvivaara".equals(getMode(context));
	}
	
	/**
	 * Null until a mode has been stored.
	 */
	public static String getMode(Context context) {
		return context.getSharedPreferences(InstallReferrerReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
        		.getString("key_installreceiver_mode", null);
	}

	public static void setMode(Context context, String modeStr) {
        context.getSharedPreferences(InstallReferrerReceiver.class.getSimpleName(), Context.MODE_PRIVATE).edit()
		.putString("key_installreceiver_mode", modeStr).commit();
	}

	public static String getReferrer(Context context) {
		String referrer = context.getSharedPreferences(InstallReferrerReceiver.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("key_installreceiver_referrer", null);
		Log.i("InstallReferrerReceiver","getReferrer(), referrer:" + referrer);
		return referrer;
	}

}

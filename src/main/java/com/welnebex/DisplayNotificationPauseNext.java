/*
 * Turns each broadcast action string into a click on the matching static button of PartyActivity,
 * so the notification and the screen share one code path; any other action is ignored.
 */
package com.welnebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the "PAUSE" and "NEXT" actions of the playback notification and does what the party
 * screen's pause and next buttons do.
 */
public class DisplayNotificationPauseNext extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("PAUSE".equals(intent.getAction())) {
			PartyActivity.pauseButton.performClick();
		} else if ("NEXT".equals(intent.getAction())) {
			PartyActivity.nextButton.performClick();
		}
	}
}

/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370742Closure19 implements Runnable {

	final Audio370743 activity;
    
	Audio370742Closure19(Audio370743 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run() {
		
		activity.removeDialog(3);
		Toast toast = Toast.makeText(
				activity, 
                R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
				);
		toast.show();
	}
}

/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio370754 audio;
	
	TrackInfoErrorRunnable(Audio370754 audio) {
		this.audio = audio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
		toast.show();
	}
}

/*
 * Sends the outcome of a stream status lookup for a single AudioItem back to the Audio370743
 * activity.
 */
package com.mivorio.dev710560.app838249;

final class Audio370743Closure16 implements StreamStatusTask.ItemCallback {

	final Audio370743 activity;
    final AudioItem item;
    
	Audio370743Closure16(Audio370743 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(AudioItemResult result) {
		// Each result is handed to the activity's static helper together with the item given to
		// the constructor.
		Audio370743.showStreamTrackInfo(activity, item, result);
	}

	// Keeps the URL for the codes -3 and -1.
	@Override
	public final void onError(String url, int code) {
        if (code == -3 || code == -1)
        	activity.lastBadStatusUrl = url;
	}
}

/*
 * Runnable that opens dialog 2 for an AudioItem with only its title and description filled in.
 */
package com.mivorio.dev710560.app838249;

final class Audio370743Closure18 implements Runnable {
	
	final Audio370743 activity;
    final AudioItem item;
    
	Audio370743Closure18(Audio370743 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
		
	@Override
	public final void run() {
		
		// No lookup data is read: the item and task are cleared first, and every field besides the
		// title and description is set to an empty string.
		activity.removeDialog(3);
		Audio370743.clearTrackInfoItem(activity);
		Audio370743.clearTrackInfoTask(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio370743.resetTrackInfoScroll(activity);
			
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}

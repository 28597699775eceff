/*
 * Applies a track info lookup result to the Audio370743 activity and opens its dialog 2 with the
 * item's details.
 */
package com.mivorio.dev710560.app838249;

final class Audio370742Closure17 implements TrackInfoCallback {

	final Audio370743 activity;
    final AudioItem item;
    
	Audio370742Closure17(Audio370743 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		Audio370743.clearTrackInfoItem(activity);		

		activity.trackInfoTitle = item.title;
		// A null result is not treated as an error here: artist, album and year become empty
		// strings and the dialog still opens.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio370743.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		Audio370743.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}

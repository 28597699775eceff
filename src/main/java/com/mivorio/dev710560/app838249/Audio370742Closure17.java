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
		Audio370743.access$5300(activity);		

		activity.trackInfoTitle = item.title;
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
		
		Audio370743.access$5100(activity);
		
		activity.showingTrackInfo = true;
		Audio370743.access$5500(activity);
		activity.showDialog(2);
	}
}

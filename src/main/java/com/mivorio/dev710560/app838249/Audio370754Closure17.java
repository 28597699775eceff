package com.mivorio.dev710560.app838249;

final class Audio370754Closure17 implements TrackInfoCallback
{
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370754Closure17(Audio370754 paramAudio, AudioItem paramAudioItem)
	{
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner.removeDialog(3);
		Audio370754.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (paramTrackInfo != null)
		{
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		}else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio370754.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Audio370754.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}

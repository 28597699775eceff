/*
 * Removes dialog 3, fills the owner's track-info fields and shows dialog 2. Title and description
 * come from the AudioItem; artist, album and year come from trackInfo, or are empty strings when
 * it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev710560.app838249;

final class Audio370754Closure17 implements TrackInfoCallback
{
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370754Closure17(Audio370754 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio370754.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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

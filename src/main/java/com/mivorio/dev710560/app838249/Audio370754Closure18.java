/*
 * Removes dialog 3 and shows dialog 2 with only the AudioItem's title and description, after
 * clearTrackInfoItem and clearTrackInfoTask run; artist, album, year and Shoutcast are set to
 * empty strings.
 */
package com.mivorio.dev710560.app838249;

final class Audio370754Closure18 implements Runnable
{
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370754Closure18(Audio370754 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio370754.clearTrackInfoItem(owner);
		Audio370754.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio370754.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

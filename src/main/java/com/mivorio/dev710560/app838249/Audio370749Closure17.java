/*
 * Called with the looked-up track info: it removes dialog 3, fills the owner's track-info fields
 * from the captured item and the result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev710560.app838249;

final class Audio370749Closure17 implements TrackInfoCallback {
	final Audio370754 owner;
	final AudioItem item;

	Audio370749Closure17(Audio370754 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		Audio370754.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings rather than null; shoutcast
		// is cleared in both cases.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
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

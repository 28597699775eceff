/*
 * Takes a track-info lookup for one item and fills Audio370751's track-info fields, then shows
 * dialog 2. Title and description always come from the item, not from the lookup.
 */
package com.mivorio.dev710560.app838249;

final class Audio370751Closure17 implements TrackInfoCallback {
    final Audio370751 audio;
    final AudioItem item;

    Audio370751Closure17(final Audio370751 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 shows progress while loading track info, dialog 2 shows the track info.
		this.audio.removeDialog(3);
		Audio370751.clearTrackInfoItem(this.audio);
		this.audio.trackInfoTitle = this.item.title;
        // A null lookup sets artist, album and year to empty strings, so this callback never
        // leaves them null.
        if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
        }
        else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
        }
		// The Shoutcast field is always cleared here, whatever the lookup returned.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio370751.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		Audio370751.clearTrackInfoTask(this.audio);
		this.audio.showDialog(2);
    }
}

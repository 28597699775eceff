/*
 * Shows dialog 2 for an item without any looked-up data: title and description come from the item,
 * and artist, album, year and Shoutcast text are blanked.
 */
package com.mivorio.dev710560.app838249;

final class Audio370751Closure18 implements Runnable {
    final Audio370751 audio;
    final AudioItem item;

    Audio370751Closure18(final Audio370751 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
		this.audio.removeDialog(3);
		Audio370751.clearTrackInfoItem(this.audio);
		// The pending task is cleared before the fields are filled, so no later callback can
		// overwrite them.
		Audio370751.clearTrackInfoTask(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio370751.resetTrackInfoScroll(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
    }
}

/*
 * Shows dialog 2 with only the item's own title and description: it first removes dialog 3, clears
 * any pending track info item and task, and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev710560.app838249;

final class ShowAudioDialogRunnable implements Runnable {
	final Audio370754 audio;
	final AudioItem item;
	
	ShowAudioDialogRunnable(Audio370754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio370754.clearTrackInfoItem(audio);
		Audio370754.clearTrackInfoTask(audio);
		
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset before the flag is set and the dialog opens, so a new item does not
        // start partway down.
        Audio370754.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        
        audio.showDialog(2);
	}
}

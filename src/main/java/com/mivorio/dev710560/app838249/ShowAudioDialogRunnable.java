package com.mivorio.dev710560.app838249;

final class ShowAudioDialogRunnable implements Runnable {
	final Audio370744 audio;
	final AudioItem item;
	
	ShowAudioDialogRunnable(Audio370744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio370744.access$5300(audio);
		Audio370744.access$5500(audio);
		
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio370744.access$5100(audio);
        audio.infoReady = true;
        
        audio.showDialog(2);
	}
}

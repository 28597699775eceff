package com.mivorio.dev710560.app838249;

final class TrackInfoListener implements TrackInfoCallback {
	final Audio370744 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio370744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);

		Audio370744.access$5300(audio);

		audio.infoTitle = item.title;
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio370744.access$5100(audio);
		audio.infoReady = true;

		Audio370744.access$5500(audio);
        
		audio.showDialog(2);
	}
}

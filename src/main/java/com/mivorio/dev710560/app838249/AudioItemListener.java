package com.mivorio.dev710560.app838249;

final class AudioItemListener 
	implements ArtUrlTask.ItemCallback {
	final Audio370744 audio;
	final AudioItem item;
	
	AudioItemListener(Audio370744 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(AudioItemResult result) {
		Audio370744.access$3300(audio, item, result);
	}

	@Override
	public void onArtUrl(String artUrl, int color) {
		switch (color) {
		case -3:
		case -1:
			audio.artUrl = artUrl;
			break;
		}
	}
}

/*
 * Forwards stream status for one audio item to the Audio370754 activity; error codes -3 and -1
 * store the url in lastBadStatusUrl, and other codes are ignored.
 */
package com.mivorio.dev710560.app838249;

final class AudioItemListener 
	implements StreamStatusTask.ItemCallback {
	final Audio370754 audio;
	final AudioItem item;
	
	AudioItemListener(Audio370754 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onResult(AudioItemResult result) {
		Audio370754.showStreamTrackInfo(audio, item, result);
	}

	@Override
	public void onError(String url, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadStatusUrl = url;
			break;
		}
	}
}

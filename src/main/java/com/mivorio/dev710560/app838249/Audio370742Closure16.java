package com.mivorio.dev710560.app838249;

final class Audio370742Closure16 implements DownloadListener2.DataListener {

	final Audio370742 activity;
    final AudioItem item;
    
	Audio370742Closure16(Audio370742 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onData(DownloadResult dlData) {
		Audio370742.access$3300(activity, item, dlData);
	}

	// Keeps the returned text for the codes -3 and -1.
	@Override
	public final void onStatus(String text, int code) {
        if (code == -3 || code == -1)
        	activity.lastBadHtml = text;
	}
}

/*
 * Forwards a stream status result for one AudioItem to Audio370754.showStreamTrackInfo; on error,
 * only codes -3 and -1 store the URL in owner.lastBadStatusUrl, and other codes are ignored.
 */
package com.mivorio.dev710560.app838249;

final class Audio370754Closure16 implements StreamStatusTask.ItemCallback
{
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370754Closure16(Audio370754 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult result)
	{
		Audio370754.showStreamTrackInfo(owner, item, result);
	}
			
	@Override
	public final void onError(String url, int code)
	{
		if ((code == -3) || (code == -1))
			owner.lastBadStatusUrl = url;
	}
}

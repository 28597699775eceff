package com.mivorio.dev710560.app838249;

final class Audio370754Closure16 implements ArtUrlTask.ItemCallback
{
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370754Closure16(Audio370754 paramAudio, AudioItem paramAudioItem)
	{
		this.owner = paramAudio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(AudioItemResult paramAudioItemResult)
	{
		Audio370754.showStreamTrackInfo(owner, item, paramAudioItemResult);
	}
			
	@Override
	public final void onError(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1))
			owner.lastBadStatusUrl = paramString;
	}
}

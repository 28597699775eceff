package com.mivorio.dev710560.app838249;

final class Audio370749Closure16 implements ArtUrlTask.ItemCallback {
	@Override
	public final void onResult(AudioItemResult audioItemResult) {
		Audio370754.showStreamTrackInfo(owner, item, audioItemResult);
	}
	
	final Audio370754 owner;
	final AudioItem item;
	
	Audio370749Closure16(Audio370754 localaudio370749, AudioItem localaudiotrack) {
		this.owner = localaudio370749;
		this.item = localaudiotrack;
	}

	@Override
	public final void onError(String s, int i) {
		if (i != -3 && i != -1)
			return;
		owner.lastBadStatusUrl = s;
	}
}

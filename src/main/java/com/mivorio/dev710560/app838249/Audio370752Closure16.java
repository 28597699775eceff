package com.mivorio.dev710560.app838249;

final class Audio370752Closure16 implements ArtUrlTask.ItemCallback {
    final Audio370748 owner;
    final AudioItem item;

    Audio370752Closure16(Audio370748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(AudioItemResult result) {
        Audio370748.showStreamTrackInfo(owner, item, result);
    }

    @Override
    public void onError(String errorDescription, int result) {
        // keep the error text only for these two failure results
        if (result == -3 || result == -1) {
            owner.lastBadStatusUrl = errorDescription;
        }
    }
}

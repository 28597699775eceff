/*
 * Callback for one stream status check on an AudioItem. A result goes to
 * Audio370748.showStreamTrackInfo with the owner and the item, and an error stores the URL on the
 * owner only for codes -3 and -1.
 */
package com.mivorio.dev710560.app838249;

final class Audio370752Closure16 implements StreamStatusTask.ItemCallback {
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
    public void onError(String url, int code) {
        // keep the URL only for these two failure codes
        if (code == -3 || code == -1) {
            owner.lastBadStatusUrl = url;
        }
    }
}

/*
 * Stream status callback for one item: a result goes to Audio370754.showStreamTrackInfo, while an
 * error code of -3 or -1 stores the URL in lastBadStatusUrl and other codes are ignored.
 */
package com.mivorio.dev710560.app838249;

final class Audio370750Closure16 implements StreamStatusTask.ItemCallback {
    final Audio370754 activity;
    final AudioItem item;

    Audio370750Closure16(Audio370754 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioItemResult result) {
        Audio370754.showStreamTrackInfo(activity, item, result);
    }

    @Override
    public final void onError(String url, final int code) {
        if (code == -3 || code == -1) {
            activity.lastBadStatusUrl = url;
        }
    }
}

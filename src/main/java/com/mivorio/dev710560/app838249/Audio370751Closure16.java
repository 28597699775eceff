/*
 * Passes a stream status lookup for one item back to Audio370751. A result shows that item's
 * stream track info, while an error records the failing URL in lastBadStatusUrl.
 */
package com.mivorio.dev710560.app838249;

final class Audio370751Closure16 implements StreamStatusTask.ItemCallback {
    final Audio370751 audio;
    final AudioItem item;

    Audio370751Closure16(final Audio370751 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioItemResult result) {
        Audio370751.showStreamTrackInfo(this.audio, this.item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 fall through to record the URL; any other code returns and leaves
        // lastBadStatusUrl unchanged.
        switch (code) {
            case -3:
            case -1: {
                break;
            }
            default: {
                return;
            }
        }
		this.audio.lastBadStatusUrl = url;
    }
}

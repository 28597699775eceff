/*
 * Forwards a stream item's result to Audio370746.showStreamTrackInfo for the activity and item
 * given at construction, and on error may record the failing URL.
 */
package com.mivorio.dev710560.app838249;

final class Audio370746Closure16 implements StreamStatusTask.ItemCallback
{
    final AudioItem item;
    final Audio370746 outer;

    Audio370746Closure16(Audio370746 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult result)
    {
        Audio370746.showStreamTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        //only the error codes -3 and -1 record the URL
        switch (code)
        {
        // Any other code leaves lastBadStatusUrl unchanged.
        default:
            return;

        case -3:
        case -1:
            outer.lastBadStatusUrl = url;
            break;
        }
    }
}

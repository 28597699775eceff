/*
 * Passes a stream status result for one item to Audio370754.showStreamTrackInfo, and on failure
 * records the url for some error codes.
 */
package com.mivorio.dev710560.app838249;

final class Audio370745Closure16 implements StreamStatusTask.ItemCallback
{

    Audio370745Closure16(final Audio370754 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioItemResult result)
    {
        Audio370754.showStreamTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only codes -1 and -3 update lastBadStatusUrl; any other code leaves it unchanged.
        switch (code)
        {
            case -3 :
            case -1 :
                audio.lastBadStatusUrl = url;
                break;

            default:
                break;
        }
    }

	final Audio370754 audio;
	final AudioItem item;
}

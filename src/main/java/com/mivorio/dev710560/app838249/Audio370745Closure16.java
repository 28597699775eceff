package com.mivorio.dev710560.app838249;

final class Audio370745Closure16 implements ArtUrlTask.ItemCallback
{

    Audio370745Closure16(final Audio370745 pContext, AudioItem pItem)
    {
        audio = pContext;
        item = pItem;
    }

    @Override
    public final void onItemLoaded(final AudioItemResult result)
    {
        Audio370745.access$3300(audio, item, result);
    }

    @Override
    public final void onItemUrl(final String url, final int eventNum)
    {
        switch (eventNum)
        {
            case -3 :
            case -1 :
                audio.artUrl = url;
                break;

            default:
                break;
        }
    }

	final Audio370745 audio;
	final AudioItem item;
}

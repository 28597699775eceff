package com.mivorio.dev710560.app838249;

final class Audio370745Closure17 implements TrackInfoCallback
{

    Audio370745Closure17(final Audio370754 pContext, AudioItem pItem)
    {
        audio = pContext;
        item = pItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo pInfo)
    {
        audio.removeDialog(3);
        Audio370754.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;

        if(pInfo != null)
        {
            audio.trackInfoArtist= pInfo.artist;
            audio.trackInfoAlbum= pInfo.album;

            audio.trackInfoYear= pInfo.year;
        }
        else
        {
            audio.trackInfoArtist= "";
            audio.trackInfoAlbum= "";
            audio.trackInfoYear= "";
        }
        audio.trackInfoShoutcast= "";
        audio.trackInfoDescription= item.description;
        Audio370754.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio370754.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

	final Audio370754 audio;
	final AudioItem item;
}

package com.mivorio.dev710560.app838249;

final class Audio370745Closure17 implements InfoCallback
{

    Audio370745Closure17(final Audio370745 pContext, AudioItem pItem)
    {
        audio = pContext;
        item = pItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo pInfo)
    {
        audio.removeDialog(3);
        Audio370745.access$5300(audio);
        audio.itemName = item.name;

        if(pInfo != null)
        {
            audio.infoArtist= pInfo.artist;
            audio.infoAlbum= pInfo.album;

            audio.infoGenre= pInfo.genre;
        }
        else
        {
            audio.infoArtist= "";
            audio.infoAlbum= "";
            audio.infoGenre= "";
        }
        audio.infoNote= "";
        audio.itemDescription= item.description;
        Audio370745.access$5100(audio);
        audio.infoShown = true;
        Audio370745.access$5500(audio);
        audio.showDialog(2);
    }

	final Audio370745 audio;
	final AudioItem item;
}

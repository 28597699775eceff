package com.mivorio.dev710560.app838249;

final class Audio370745Closure18 implements Runnable {

    Audio370745Closure18(final Audio370745 pContext, AudioItem pItem)
    {
        audio = pContext;
        item = pItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio370745.access$5300(audio);
        Audio370745.access$5500(audio);
        audio.itemName = item.name;
        audio.infoArtist= "";
        audio.infoAlbum= "";
        audio.infoGenre= "";
        audio.infoNote= "";
        audio.itemDescription= item.description;
        Audio370745.access$5100(audio);
        audio.infoShown = true;
        audio.showDialog(2);
    }

	final Audio370745 audio;
	final AudioItem item;
}

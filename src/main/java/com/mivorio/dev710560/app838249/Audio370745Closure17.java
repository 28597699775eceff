/*
 * Fills the track-info fields of Audio370754 for one item from a TrackInfo lookup, after removing
 * dialog 3, then shows dialog 2.
 */
package com.mivorio.dev710560.app838249;

final class Audio370745Closure17 implements TrackInfoCallback
{

    Audio370745Closure17(final Audio370754 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        audio.removeDialog(3);
        Audio370754.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;

        // A null info blanks artist, album and year, while title and description still come from
        // the item; the shoutcast field is blanked either way.
        if(info != null)
        {
            audio.trackInfoArtist= info.artist;
            audio.trackInfoAlbum= info.album;

            audio.trackInfoYear= info.year;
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

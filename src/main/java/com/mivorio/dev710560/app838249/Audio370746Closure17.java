/*
 * Fills the activity's track-info fields for the held item from a TrackInfo, after removing dialog
 * 3 and clearing the old item, then shows dialog 2.
 */
package com.mivorio.dev710560.app838249;

final class Audio370746Closure17
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio370746 outer;
    
    Audio370746Closure17(Audio370746 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio370746.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings; the Shoutcast field is cleared in both cases.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio370746.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Audio370746.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}

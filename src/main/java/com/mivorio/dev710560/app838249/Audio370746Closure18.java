/*
 * Shows dialog 2 for the held item with only title and description filled and all other track-info
 * fields empty.
 */
package com.mivorio.dev710560.app838249;

final class Audio370746Closure18
    implements Runnable
{
    final AudioItem item;
    final Audio370746 outer;
    
    Audio370746Closure18(Audio370746 activity, AudioItem audioItem)
    {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio370746.clearTrackInfoItem(outer);
        // The task is cleared before the fields are set, so no pending lookup stays attached while
        // this dialog is shown.
        Audio370746.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio370746.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/*
 * Shows track info for one item using only its title and description, after removing dialog 3 and
 * clearing the pending item and task.
 */
package com.mivorio.dev710560.app838249;

final class Audio370745Closure18 implements Runnable {

    Audio370745Closure18(final Audio370754 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio370754.clearTrackInfoItem(audio);
        Audio370754.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are left blank, as Audio370745Closure17 does for a
        // null TrackInfo.
        audio.trackInfoArtist= "";
        audio.trackInfoAlbum= "";
        audio.trackInfoYear= "";
        audio.trackInfoShoutcast= "";
        audio.trackInfoDescription= item.description;
        Audio370754.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

	final Audio370754 audio;
	final AudioItem item;
}

/*
 * Shows track info dialog 2 after removing dialog 3, filling the activity's track info fields from
 * the item and the lookup result.
 */
package com.mivorio.dev710560.app838249;

final class Audio370750Closure17 implements TrackInfoCallback {
    final Audio370754 activity;
    final AudioItem item;

    Audio370750Closure17(Audio370754 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio370754.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // Title and description always come from the item; a null info blanks artist, album and
        // year, and the shoutcast field is cleared either way.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio370754.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio370754.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}

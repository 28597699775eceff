/*
 * Fills the owner's track-info fields from fetched info for one item, then shows it. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or are empty
 * strings when it is null, and shoutcast is always blanked.
 */
package com.mivorio.dev710560.app838249;

final class Audio370752Closure17 implements TrackInfoCallback {
    final Audio370748 owner;
    final AudioItem item;

    Audio370752Closure17(Audio370748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after the scroll is reset, the
        // task is cleared and showingTrackInfo is set.
        owner.removeDialog(3);

        Audio370748.clearTrackInfoItem(owner);

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio370748.resetTrackInfoScroll(owner);

        owner.showingTrackInfo = true;
        Audio370748.clearTrackInfoTask(owner);

        owner.showDialog(2);
    }
}

/*
 * Shows track info for an item without fetched metadata. It removes dialog 3 and clears the
 * previous item and task, sets only title and description from the item, blanks artist, album,
 * year and shoutcast, resets the scroll, then shows dialog 2.
 */
package com.mivorio.dev710560.app838249;

final class Audio370752Closure18 implements Runnable {
    final Audio370748 owner;
    final AudioItem item;

    Audio370752Closure18(Audio370748 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        Audio370748.clearTrackInfoItem(owner);
        Audio370748.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio370748.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

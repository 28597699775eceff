/*
 * Shows track info dialog 2 for an item with no looked-up details, using the item's title and
 * description and leaving the other fields empty.
 */
package com.mivorio.dev710560.app838249;

final class Audio370750Closure18 implements Runnable {
    final Audio370754 activity;
    final AudioItem item;

    Audio370750Closure18(Audio370754 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio370754.clearTrackInfoItem(activity);
        // Unlike Audio370750Closure17, the task is cleared before the fields are set rather than
        // after.
        Audio370754.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio370754.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

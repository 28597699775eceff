/*
 * Replaces dialog 3 with dialog 2 and fills the track info fields from the item alone: title and
 * description come from it, artist, album, year and shoutcast are blanked, and the pending item,
 * task and scroll position are reset so no earlier values show.
 */
package com.mivorio.dev710560.app838249;

final class Audio370748PrepareRunnable implements Runnable {
   final Audio370748 view;
   final AudioItem item;

   Audio370748PrepareRunnable(Audio370748 view, AudioItem item) {
      this.view = view;
      this.item = item;
   }

   @Override
   public final void run() {
      view.removeDialog(3);
      Audio370748.clearTrackInfoItem(view);
      Audio370748.clearTrackInfoTask(view);
      view.trackInfoTitle = this.item.title;
      view.trackInfoArtist = "";
      view.trackInfoAlbum = "";
      view.trackInfoYear = "";
      view.trackInfoShoutcast = "";
      view.trackInfoDescription = this.item.description;
      Audio370748.resetTrackInfoScroll(view);
      view.showingTrackInfo = true;
      view.showDialog(2);
   }
}

/*
 * Turns a completed track info lookup into the track info dialog: it dismisses dialog 3, fills the
 * view's fields from the TrackInfo and the item, and shows dialog 2.
 */
package com.mivorio.dev710560.app838249;

final class Audio370748TrackInfoListener implements TrackInfoCallback {
   final Audio370748 view;
   final AudioItem item;

   Audio370748TrackInfoListener(Audio370748 view, AudioItem item) {
      this.view = view;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      view.removeDialog(3);
      Audio370748.clearTrackInfoItem(view);
      view.trackInfoTitle = this.item.title;
      // A null TrackInfo blanks artist, album and year to empty strings instead of leaving values
      // from an earlier item.
      if (info != null) {
         view.trackInfoArtist = info.artist;
         view.trackInfoAlbum = info.album;
         view.trackInfoYear = info.year;
      } else {
         view.trackInfoArtist = "";
         view.trackInfoAlbum = "";
         view.trackInfoYear = "";
      }
      view.trackInfoShoutcast = "";
      view.trackInfoDescription = this.item.description;
      Audio370748.resetTrackInfoScroll(view);
      view.showingTrackInfo = true;
      // The task is cleared only after all fields are set and just before dialog 2 is shown.
      Audio370748.clearTrackInfoTask(view);
      view.showDialog(2);
   }
}

/*
 * Receives stream status results for one AudioItem: a result goes to Audio370748 for display, and
 * for the listed error codes the failing URL is recorded on the view.
 */
package com.mivorio.dev710560.app838249;

final class Audio370748ItemListener implements StreamStatusTask.ItemCallback {
   final Audio370748 view;
   final AudioItem item;

   Audio370748ItemListener(Audio370748 view, AudioItem item) {
      this.view = view;
      this.item = item;
   }

   @Override
   public final void onResult(AudioItemResult result) {
      Audio370748.showStreamTrackInfo(this.view, this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only the URL of error codes -3 and -1 is kept
      if (code != -3 && code != -1) {
         return;
      }
      view.lastBadStatusUrl = url;
   }
}

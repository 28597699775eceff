/*
 * Dismisses dialog 3 on Audio370748 and shows a long toast with the unable_to_get_track_info
 * string to report a failed lookup.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370748TrackInfoErrorRunnable implements Runnable {
   final Audio370748 view;

   Audio370748TrackInfoErrorRunnable(Audio370748 view) {
      this.view = view;
   }

   @Override
   public final void run() {
      view.removeDialog(3);
      Toast.makeText(view, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

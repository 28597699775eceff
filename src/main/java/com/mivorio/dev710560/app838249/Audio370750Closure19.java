/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370750Closure19 implements Runnable {
    final  Audio370754 activity;

    Audio370750Closure19(Audio370754 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

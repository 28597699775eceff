/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370751Closure19 implements Runnable {
    final Audio370751 audio;

    Audio370751Closure19(final Audio370751 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

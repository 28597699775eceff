/*
 * Runnable that removes dialog 3 on Audio370754 and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370745Closure19 implements Runnable {
    Audio370745Closure19(final Audio370754 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

	final Audio370754 audio;
}

/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370749Closure19 implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
	final Audio370754 owner;

    Audio370749Closure19(Audio370754 audio)
    {
        this.owner = audio;
    }
}

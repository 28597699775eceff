/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370746Closure19
    implements Runnable
{
    final Audio370746 outer;
    
    Audio370746Closure19(Audio370746 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes dialog 3 on the owner and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev710560.app838249;

import android.widget.Toast;

final class Audio370752Closure19 implements Runnable {
    final Audio370748 owner;
    
    Audio370752Closure19(Audio370748 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runs when track info cannot be fetched: it dismisses the progress dialog and shows a long toast
 * saying so.
 */
package com.renvafen.maqaril1;

import android.widget.Toast;

final class Audio458599TrackInfoFailure
implements Runnable {
    final Audio458599 owner;

    Audio458599TrackInfoFailure(Audio458599 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio458599.TRACK_INFO_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

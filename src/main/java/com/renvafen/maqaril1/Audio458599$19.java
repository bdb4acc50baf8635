package com.renvafen.maqaril1;

import android.widget.Toast;

final class Audio458599$19
implements Runnable {
    final Audio458599 owner;

    Audio458599$19(Audio458599 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

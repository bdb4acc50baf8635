/*
 * Runnable that ends a pending track-info request and opens the track-info dialog using only the
 * item's title and description. The artist, album, year and stream fields are set to empty
 * strings, and the display is updated before the dialog is shown.
 */
package com.renvafen.maqaril1;

final class Audio458599BasicTrackInfo
implements Runnable {
    final Audio458599 owner;
    final AudioItem item;

    Audio458599BasicTrackInfo(Audio458599 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog and pending request are cleared, and the info state is reset, before
        // the fields are filled.
        owner.removeDialog(Audio458599.TRACK_INFO_PROGRESS);
        Audio458599.clearPendingRequest(owner);
        Audio458599.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio458599.updateTrackInfoDisplay(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio458599.TRACK_INFO_DIALOG);
    }
}

/*
 * Callback that fills the owner's track-info fields from loaded tags, closes the progress dialog
 * and shows the track-info dialog. The title and description come from the item, and the stream
 * field is always cleared.
 */
package com.renvafen.maqaril1;

final class Audio458599TagsCallback implements TrackTagsCallback {
  final Audio458599 owner;
  final AudioItem item;
  
  Audio458599TagsCallback(Audio458599 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTagsLoaded(TrackTags tags) {
    owner.removeDialog(Audio458599.TRACK_INFO_PROGRESS);
    Audio458599.clearPendingRequest(owner);
    owner.trackInfoTitle = item.title;
    // A null tags result still opens the dialog, with the artist, album and year left blank.
    if (tags != null) {
      owner.trackInfoArtist = tags.artist;
      owner.trackInfoAlbum = tags.album;
      owner.trackInfoYear = tags.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio458599.updateTrackInfoDisplay(owner);
    owner.showingTrackInfo = true;
    // Here the info state is reset after the fields are filled and the display is updated, just
    // before the dialog opens.
    Audio458599.resetTrackInfoState(owner);
    owner.showDialog(Audio458599.TRACK_INFO_DIALOG);
  }
}

/*
 * Track-info callback that passes stream info to the owner for display. On error codes -3 and -1
 * it keeps the response text in lastFetchedHtml, and it ignores other codes.
 */
package com.renvafen.maqaril1;

final class Audio458599StreamInfoCallback implements TrackInfoFetcher.TrackCallback {
  final Audio458599 owner;
  final AudioItem item;
  
  Audio458599StreamInfoCallback(Audio458599 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(ShoutcastInfo info) {
    Audio458599.showTrackInfo(owner, item, info);
  }

  @Override
  public final void onError(String response, int code) {
    if ((code == -3) || (code == -1)) {
      owner.lastFetchedHtml = response;
    }
  }
}

/*
 * Runnable that shows the owner's info dialog for an item without any lookup. It follows the same
 * steps as Audio267985_TrackInfoPlaybackCallback, except that the scroll reset comes before the
 * fields are filled.
 */
package com.mivorio.dev698257.app747228;

final class Audio267985_TrackInfoRefreshTask
  implements Runnable
{
  final Audio267985 owner;
  final AudioItem item;

  Audio267985_TrackInfoRefreshTask(Audio267985 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  /**
   * Opens the info dialog with only the item's title and description, leaving every looked-up
   * field blank.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio267985.GET_TRACK_INFO_DIALOG);
    this.owner.clearTrackInfoState();
    // Here the reset runs before the fields are assigned.
    this.owner.resetTrackInfoScroll();
    this.owner.trackInfoTitle = this.item.title;
    // Empty strings rather than null, the same as the null-metadata case of the playback callback.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.emptyMissingTags();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio267985.SHOW_TRACK_INFO_DIALOG);
  }
}

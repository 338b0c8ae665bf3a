/*
 * Fills the owner's track-info fields for one item from loaded metadata and then opens the info
 * dialog. The fetch dialog is removed and old state cleared first. Title and description come from
 * the item, artist, album and year from the metadata, and the Shoutcast field is always blank.
 */
package com.mivorio.dev698257.app747228;

final class Audio267985_TrackInfoPlaybackCallback
  implements PlaybackCallback
{
  final Audio267985 owner;
  final AudioItem item;

  Audio267985_TrackInfoPlaybackCallback(Audio267985 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(MetadataInfo trackInfo)
  {
    this.owner.removeDialog(Audio267985.GET_TRACK_INFO_DIALOG);
    this.owner.clearTrackInfoState();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the info dialog, with artist, album and year set to empty strings
    // rather than null.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.emptyMissingTags();
    // Set before showDialog, so the flag is already on when the info dialog is shown.
    this.owner.showingTrackInfo = true;
    // Here the reset runs after the fields are assigned.
    this.owner.resetTrackInfoScroll();
    this.owner.showDialog(Audio267985.SHOW_TRACK_INFO_DIALOG);
  }
}

package com.mivorio.dev698257.app747228;

final class Audio267985_TrackInfoLoadCallback
  implements LoadCallback
{
  final Audio267985 owner;
  final AudioItem item;

  Audio267985_TrackInfoLoadCallback(Audio267985 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onLoadResult(LoadResult lookup)
  {
    this.owner.showTrackInfo(this.item, lookup);
  }

  @Override
  public final void onLoadError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; every other status code is ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = message;
      break;
    default:
      break;
    }
  }
}

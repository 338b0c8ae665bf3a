/*
 * Hands one item's AudioLoader outcome back to its owner: the result goes to showTrackInfo, and a
 * failure's uri may be kept in lastBadHtml.
 */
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

  /**
   * After a failure AudioLoader calls onLoadError first and then this with null, so showTrackInfo
   * is also reached with a null lookup.
   */
  @Override
  public final void onLoadResult(LoadResult lookup)
  {
    this.owner.showTrackInfo(this.item, lookup);
  }

  @Override
  public final void onLoadError(String uri, int code)
  {
    // Only an HTTP or parse error keeps the uri in lastBadHtml; other codes are ignored.
    switch (code)
    {
    case AudioLoader.ERROR_HTTP:
    case AudioLoader.ERROR_PARSE:
      this.owner.lastBadHtml = uri;
      break;
    default:
      break;
    }
  }
}

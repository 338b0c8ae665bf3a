package com.mivorio.dev698257.app747228;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a remote file's tags; a source that fails gives empty metadata, and a cancelled task
 * calls back nothing.
 */
public final class UriMetadataTask extends AsyncTask<String, Void, MetadataInfo> implements TrackInfoTask {

    private PlaybackCallback callback;

    public UriMetadataTask(PlaybackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataInfo doInBackground(String... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(params[0], new HashMap<String, String>());
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new MetadataInfo.Builder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist)
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MetadataInfo.empty();
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(MetadataInfo metadata) {
        if (!isCancelled() && callback != null) callback.onMetadataLoaded(metadata);
    }
}

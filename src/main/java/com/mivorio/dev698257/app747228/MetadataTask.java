package com.mivorio.dev698257.app747228;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Metadata extract task
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor,Void,MetadataInfo> implements TrackInfoTask {

    private PlaybackCallback callback;

    /**
     * Constructor
     * @param metadataCallback callback
     */
    public MetadataTask(PlaybackCallback metadataCallback) {
        this.callback = metadataCallback;
    }

    /**
     * Extract metadata from descriptor
     * @param params input params holding descriptor
     * @return metadata
     */
    private static MetadataInfo extractMetadata(AssetFileDescriptor... params) {

        // Created only when a descriptor is present, and released in the finally block of that
        // path.
        final MediaMetadataRetriever mmr = params[0] != null ? new MediaMetadataRetriever() : null;
        MetadataInfo metadata;

        // At least one argument is required, because params[0] is read before any check. A null
        // descriptor gives empty metadata without opening a source.
        if (params[0] != null) try {
            AssetFileDescriptor descriptor = params[0];
            mmr.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

            metadata = readTags(mmr);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // A bad or unreadable source gives empty metadata instead of failing the task, so the
            // callback still gets a non-null result.
            metadata = MetadataInfo.empty();
        } catch (RuntimeException e) {
            e.printStackTrace();
            metadata = MetadataInfo.empty();
        } finally {
            // release() declares IOException since API 29.
            try {
                mmr.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

        else {
            metadata = MetadataInfo.empty();
        }

        return metadata;
    }

    /**
     * Read the tags of the retriever's source; UriMetadataTask reads remote files the same way
     * @param mmr retriever with its data source set
     * @return metadata
     */
    static MetadataInfo readTags(MediaMetadataRetriever mmr) {
        // Extract metadata
        String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

        // If track artist is missing use album artist instead
        if (artist == null) {
            // The album artist is used only when the track artist key returns null, not when
            // it returns an empty string.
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
    }

    @Override
    protected final MetadataInfo doInBackground(final AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the callback means a cancelled task never reports, even if its result arrives
        // later.
        callback = null;
    }

    @Override
    protected final void onPostExecute(MetadataInfo metadata) {

        // Both checks are needed, because the callback can be null from the constructor as well as
        // from cancellation.
        if (!isCancelled() && callback != null) {
            callback.onMetadataLoaded(metadata);
        }
    }
}

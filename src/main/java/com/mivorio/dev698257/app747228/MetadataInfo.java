/*
 * Immutable set of track tags, put together through a chained Builder. build copies the builder's
 * current values, so changing or reusing a builder afterwards leaves objects already built
 * untouched.
 */
package com.mivorio.dev698257.app747228;

/**
 * Tags read from a track; missing tags are null.
 */
public final class MetadataInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String duration;
    final String genre;

    private MetadataInfo(Builder b) {
        title = b.title;
        artist = b.artist;
        album = b.album;
        year = b.year;
        duration = b.duration;
        genre = b.genre;
    }

    /** No tags at all. */
    static MetadataInfo empty() {
        return new Builder().build();
    }

    static final class Builder {
        /**
         * Each setter overwrites its field and returns the same builder; a tag never set stays
         * null in the built object.
         */
        private String title, artist, album, year, duration, genre;

        Builder title(String value) {
            title = value;
            return this;
        }

        Builder artist(String value) {
            artist = value;
            return this;
        }

        Builder album(String value) {
            album = value;
            return this;
        }

        Builder year(String value) {
            year = value;
            return this;
        }

        Builder duration(String value) {
            duration = value;
            return this;
        }

        Builder genre(String value) {
            genre = value;
            return this;
        }

        MetadataInfo build() {
            // Every call makes a new object, so empty() never returns a shared instance.
            return new MetadataInfo(this);
        }
    }
}

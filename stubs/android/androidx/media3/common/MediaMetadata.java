// Stand-in for Media3's MediaMetadata, which no reachable registry serves.
package androidx.media3.common;

import android.os.Bundle;

/**
 * Keeps only these four fields and compares by identity, whereas Media3's MediaMetadata has many
 * more fields and compares by value.
 */
public final class MediaMetadata {
    public final CharSequence title;
    public final CharSequence artist;
    public final CharSequence albumTitle;
    public final Bundle extras;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        albumTitle = builder.albumTitle;
        extras = builder.extras;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;
        private CharSequence albumTitle;
        private Bundle extras;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }

        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }

        public Builder setAlbumTitle(CharSequence albumTitle) { this.albumTitle = albumTitle; return this; }

        public Builder setExtras(Bundle extras) { this.extras = extras; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}

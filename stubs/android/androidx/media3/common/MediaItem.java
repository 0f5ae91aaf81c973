// Stand-in for Media3's MediaItem, which no reachable registry serves. The stand-in player decodes
// nothing, so the uri is not kept.
package androidx.media3.common;

public final class MediaItem {
    public final String mediaId;
    public final MediaMetadata mediaMetadata;

    private MediaItem(String mediaId, MediaMetadata mediaMetadata) {
        this.mediaId = mediaId;
        this.mediaMetadata = mediaMetadata;
    }

    public static final class Builder {
        private String mediaId = "";
        private MediaMetadata metadata = new MediaMetadata.Builder().build();

        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }

        public Builder setUri(String uri) { return this; }

        public Builder setMediaMetadata(MediaMetadata metadata) { this.metadata = metadata; return this; }

        public MediaItem build() { return new MediaItem(mediaId, metadata); }
    }
}

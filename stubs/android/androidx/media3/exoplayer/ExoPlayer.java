// Stand-in for Media3's ExoPlayer, which no reachable registry serves: the builder gives the
// stand-in engine, ExoPlayerImpl.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;

public interface ExoPlayer extends Player {
    final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() { return new ExoPlayerImpl(); }
    }
}

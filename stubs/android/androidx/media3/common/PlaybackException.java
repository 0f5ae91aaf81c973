// Stand-in for Media3's PlaybackException, which no reachable registry serves; the stand-in player
// decodes nothing and so never raises one.
package androidx.media3.common;

public class PlaybackException extends Exception {}

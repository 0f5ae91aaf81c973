package id.elvanor.play;

/**
 * Where an episode starts, in milliseconds.
 */
final class ResumePosition {
    // A saved position this close to a known end counts as finished.
    private static final long END_MS = 5_000;

    private ResumePosition() {}

    static long choose(long savedMs, long durationMs, Double requestedSeconds) {
        if (requestedSeconds != null) return Math.max(0, (long) (requestedSeconds * 1000));
        if (durationMs > 0 && savedMs >= durationMs - END_MS) return 0;
        return Math.max(0, savedMs);
    }
}

// Stand-in for Media3's SessionResult, which no reachable registry serves, with Media3's codes.
package androidx.media3.session;

public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_IO = -5;

    public final int resultCode;

    public SessionResult(int resultCode) { this.resultCode = resultCode; }
}

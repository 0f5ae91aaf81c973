/*
 * Unit tests of the static rules for progress bounds, message trust, script escaping, outbound
 * links, queue entries, resume points, app links, session storage and API paths, each checked at
 * its edges. Robolectric supplies Uri, TextUtils, SharedPreferences and an Application for the
 * rules that need them.
 */
package id.elvanor.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    @Test
    public void progressReportsStayWithinBounds() {
        // Zero seconds is accepted while the total is still unknown, shown as NaN.
        assertTrue(VideoPolicy.progress(0, Double.NaN));
        // 86400 seconds is the inclusive upper bound.
        assertTrue(VideoPolicy.progress(86400, 600));
        assertFalse(VideoPolicy.progress(-0.5, 600));
        assertFalse(VideoPolicy.progress(86400.5, 600));
        // NaN and infinite seconds are refused.
        assertFalse(VideoPolicy.progress(Double.NaN, 600));
        assertFalse(VideoPolicy.progress(Double.POSITIVE_INFINITY, 600));
        // An infinite total is refused, since only NaN means unknown.
        assertFalse(VideoPolicy.progress(10, Double.POSITIVE_INFINITY));
    }

    @Test
    public void onlyThePagesMainFrameIsTrusted() {
        String origin = VideoPolicy.origin("id.elvanor.play");
        assertEquals("https://id.elvanor.play", origin);
        assertTrue(VideoPolicy.trustedMessage(origin, origin, true));
        // The same origin from an embedded frame is not trusted.
        assertFalse(VideoPolicy.trustedMessage(origin, origin, false));
        assertFalse(VideoPolicy.trustedMessage(origin, "https://www.youtube.com", true));
        // The fingerprint is the same for the same token and differs between tokens.
        assertEquals(VideoPolicy.fingerprint("a"), VideoPolicy.fingerprint("a"));
        assertNotEquals(VideoPolicy.fingerprint("a"), VideoPolicy.fingerprint("b"));
    }

    @Test
    public void scriptJsonCannotEndTheScript() throws Exception {
        // The title holds each of the five characters scriptJson escapes.
        String title = "</script><b>&\u2028\u2029";
        String safe = VideoPolicy.scriptJson(new JSONObject().put("title", title).toString());
        for (String raw : new String[] {"<", ">", "&", "\u2028", "\u2029"}) assertFalse(safe.contains(raw));
        assertEquals(title, new JSONObject(safe).getString("title"));
    }

    @Test
    public void onlyHttpsLinksWithAHostLeave() {
        assertTrue(VideoPolicy.external("https://www.youtube.com/watch?v=aqz-KE-bpKQ"));
        // Plain http, a non-web scheme, and https with an empty host are all refused.
        assertFalse(VideoPolicy.external("http://example.com/"));
        assertFalse(VideoPolicy.external("intent://scan/#Intent;scheme=zxing;end"));
        assertFalse(VideoPolicy.external("https:///path"));
        assertTrue(VideoPolicy.youtube("aqz-KE-bpKQ"));
        // A YouTube id must have exactly 11 characters; 10 fails.
        assertFalse(VideoPolicy.youtube("aqz-KE-bpK"));
        // References are lowercase hex only, so the uppercase form fails.
        assertFalse(VideoPolicy.reference("5E6F7A8B-9C0D-4E1F-8A2B-3C4D5E6F7A8B"));
    }

    @Test
    public void queueAddsOnlyNewEntriesAndMapsRepeat() {
        // w:a is present and the second w:b repeats the first, so only indices 1 and 3 are new.
        assertEquals(List.of(1, 3), QueuePolicy.additions(List.of("w:a"), List.of("w:a", "w:b", "w:b", "w:c")));
        // The same episode with another asset is a different entry.
        assertNotEquals(QueuePolicy.key("w", "e", "a1"), QueuePolicy.key("w", "e", "a2"));
        assertEquals(Player.REPEAT_MODE_ONE, QueuePolicy.repeat("one"));
        assertEquals(Player.REPEAT_MODE_ALL, QueuePolicy.repeat("all"));
        // Mode names are case-sensitive.
        assertEquals(Player.REPEAT_MODE_OFF, QueuePolicy.repeat("ALL"));
    }

    @Test
    public void resumeChoosesRequestedThenSavedUnlessNearTheEnd() {
        // A requested 12.5 s becomes 12500 ms even though a position is saved.
        assertEquals(12_500, ResumePosition.choose(30_000, 600_000, 12.5));
        // A negative request is clamped to 0.
        assertEquals(0, ResumePosition.choose(30_000, 600_000, -3.0));
        // With a duration of 0 the end is unknown, so the saved 30000 ms is used.
        assertEquals(30_000, ResumePosition.choose(30_000, 0, null));
        // 594000 is 6000 ms before the end, outside the 5000 ms window, so it is kept.
        assertEquals(594_000, ResumePosition.choose(594_000, 600_000, null));
        // 596000 is 4000 ms before the end, so the episode counts as finished and restarts at 0.
        assertEquals(0, ResumePosition.choose(596_000, 600_000, null));
    }

    @Test
    public void onlyAppLinksHaveAPath() {
        String id = "5e6f7a8b-9c0d-4e1f-8a2b-3c4d5e6f7a8b";
        // The query is dropped and only the path is returned.
        assertEquals("/creator/" + id, LinkPolicy.path("https://app.example/creator/" + id + "?ref=share"));
        assertEquals("", LinkPolicy.path("http://app.example/show/" + id));
        assertEquals("", LinkPolicy.path("https://other.example/show/" + id));
        assertEquals("", LinkPolicy.path("https://app.example/show/" + id + "/edit"));
        // Wrong scheme, wrong host, an extra segment and the sign-in callback scheme all give "".
        assertEquals("", LinkPolicy.path("ciplyplayapp://auth?code=00&state=00"));
    }

    @Test
    public void removeIfMatchesLeavesAChangedValue() {
        SecureSession session = new SecureSession(RuntimeEnvironment.getApplication());
        // An absent value reads as "".
        assertEquals("", session.get("token"));
        session.put("token", "new");
        // A stale expected value leaves the newer token in place.
        session.removeIfMatches("token", "old");
        assertEquals("new", session.get("token"));
        // A matching value removes the key, which reads as "" again.
        session.removeIfMatches("token", "new");
        assertEquals("", session.get("token"));
    }

    @Test
    public void apiAllowsOnlyListedPaths() {
        assertTrue(PlayApi.allowed("/api/progress", true));
        // /api/progress is allowed only when the second argument is true.
        assertFalse(PlayApi.allowed("/api/progress", false));
        assertFalse(PlayApi.allowed("/api/library?page=2", false));
        assertFalse(PlayApi.allowed("/api/mobile/video/x/y", false));
        // A query string, an unlisted deeper path and null are all refused.
        assertFalse(PlayApi.allowed(null, false));
    }
}

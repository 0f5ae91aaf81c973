/*
 * Static queue rules: an entry's identity is its work, episode and asset ids joined with colons,
 * additions picks the requested entries not already present, and repeat turns a mode name into a
 * Player constant.
 */
package id.elvanor.play;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Queue rules: the identity of an entry, which requested entries are new, and the repeat modes.
 */
final class QueuePolicy {
    private QueuePolicy() {}

    static String key(String workId, String episodeId, String assetId) {
        return workId + ":" + episodeId + ":" + assetId;
    }

    /**
     * Example: present [w:a], requested [w:a, w:b, w:b, w:c] gives [1, 3], because a present key
     * or a repeat of an earlier one fails seen.add.
     */
    static List<Integer> additions(List<String> present, List<String> requested) {
        HashSet<String> seen = new HashSet<>(present);
        List<Integer> indices = new ArrayList<>();
        for (int index = 0; index < requested.size(); index += 1) {
            if (seen.add(requested.get(index))) indices.add(index);
        }
        return indices;
    }

    static int repeat(String mode) {
        // The match is case-sensitive, so "ALL" or any unknown name means off; a null mode throws
        // NullPointerException.
        return mode.equals("one") ? Player.REPEAT_MODE_ONE : mode.equals("all") ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF;
    }
}

/*
 * Splits an ordered list of actors into consecutive groups, so that no actor shares a group with
 * an earlier actor it can interact with. While building, the newest group is kept at index 0. Each
 * actor joins the oldest group it can reach without passing a conflicting group, or starts a new
 * group. A final reverse puts the groups oldest first.
 */
package com.bellavio.iogame.turnbased;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;

public final class HybridTurnsFinder {
    private HybridTurnsFinder() {
    }

    public static <T> List<List<T>> group(List<T> actors, BiPredicate<T, T> canInteract) {
        List<List<T>> groups = new ArrayList<>();
        for (T actor : actors) {
            // Example: if C can interact with A, then A, B, C gives [[A,B]], and C then starts
            // [[C],[A,B]], which reverses to [[A,B],[C]].
            List<T> group = findGroup(groups, actor, canInteract);
            if (group == null) {
                group = new ArrayList<>();
                groups.add(0, group);
            }
            group.add(actor);
        }
        Collections.reverse(groups);
        return groups;
    }

    public static <T> List<T> findGroup(List<List<T>> groups, T actor, BiPredicate<T, T> canInteract) {
        List<T> previousGroup = null;
        // Walks from the newest group back and stops at the first conflict, so an actor never goes
        // before a group it interacts with.
        for (List<T> group : groups) {
            if (!isGoodGroup(group, actor, canInteract))
                break;
            previousGroup = group;
        }
        return previousGroup;
    }

    public static <T> boolean isGoodGroup(List<T> group, T actor, BiPredicate<T, T> canInteract) {
        for (T otherActor : group) {
            // Only canInteract(actor, other) is tested, not the reverse order.
            if (canInteract.test(actor, otherActor))
                return false;
        }
        return true;
    }
}

/*
 * Turns a resource's access controls into the data the sharing form needs. That data is the
 * permissions split by active and deactivated principals, the principals that could still be
 * added, and a flag for permissions of an unknown kind. fromShareInfo builds it, with every list
 * sorted organization, groups, users, and by name within each type.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.nucleus.rest.model.Principal;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Principal2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SharingSummary2 {
    public List<Principal2> principals = List.of();
    public List<Map.Entry<Principal2, AccessRights>> activeEntries = List.of();
    public List<Map.Entry<Principal2, AccessRights>> deactivatedEntries = List.of();
    public boolean hasUnsupported = false;

    /**
     * A null argument gives empty immutable lists and leaves hasUnsupported false.
     */
    public static SharingSummary2 fromShareInfo(AccessControls shareInfo) {
        SharingSummary2 summary = new SharingSummary2();
        if (shareInfo == null) {
            return summary;
        }
        for (AccessRights rig : shareInfo.permissions.values()) {
            if (rig.isUnknown()) {
                summary.hasUnsupported = true;
                break;
            }
        }
        // partitioningBy always yields both keys, so neither get returns null, even when every
        // principal is active.
        Map<Boolean, List<Map.Entry<Principal2, AccessRights>>> partitioned = shareInfo.permissions.entrySet().stream()
                .collect(Collectors.partitioningBy(p -> p.getKey().active));
        summary.activeEntries = new ArrayList<>(partitioned.get(true));
        summary.deactivatedEntries = new ArrayList<>(partitioned.get(false));

        sortByTypeAndName(summary.activeEntries, entry -> entry.getKey());
        sortByTypeAndName(summary.deactivatedEntries, entry -> entry.getKey());

        Set<Principal2> currentSavedShares = shareInfo.permissions.keySet();

        // Candidates are the organization, the groups and the users, minus any that already hold a
        // permission.
        summary.principals = new ArrayList<>();
        summary.principals.add(shareInfo.organization);
        summary.principals.addAll(shareInfo.groups);
        summary.principals.addAll(shareInfo.users);
        summary.principals.removeIf(currentSavedShares::contains);

        sortByTypeAndName(summary.principals, Function.identity());

        return summary;
    }

    /**
     * Sorts by name, then stably by type. List.sort is stable, so names stay in order within each
     * type.
     */
    private static <V> void sortByTypeAndName(List<V> list, Function<V, Principal2> principalExtactor) {
        list.sort(Comparator.comparing(item -> principalExtactor.apply(item).name));
        list.sort(Comparator.comparing(item -> typeOrder(principalExtactor.apply(item).getType())));
    }

    private static int typeOrder(Principal.PrincipalTypeEnum type) {
        return switch (type) {
            case ORGANIZATION -> 1;
            case GROUP -> 2;
            case USER -> 3;
            default -> {
                // Unknown types trip the assertion when assertions are on; otherwise they fall
                // back to the enum ordinal.
                assert false : "Unknown value, falling back to sensible default: " + type;
                yield type.ordinal();
            }
        };
    }
}

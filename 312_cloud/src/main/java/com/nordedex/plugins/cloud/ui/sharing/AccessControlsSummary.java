/*
 * Turns an AccessControls into a summary for display: whether any permission entry is public, the
 * permission entries split by whether their principal is active, and the organization, groups and
 * users that have no entry yet. Each list is ordered organization first, then groups, then users,
 * and by name within a type. A null AccessControls yields the defaults: empty immutable lists and
 * no public access.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.cloud.primitives.AccessControls;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;
import com.nordedex.plugins.cloud.primitives.PermissionEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Summary of the items in an {@link AccessControls}.
 */
public class AccessControlsSummary {
    public List<ExtendedPrincipal> allPrincipals = List.of();
    public List<Map.Entry<ExtendedPrincipal, PermissionEntry>> flaggedEntries = List.of();
    public List<Map.Entry<ExtendedPrincipal, PermissionEntry>> unflaggedEntries = List.of();
    public boolean publicAccess = false;

    public static AccessControlsSummary fromAccessControls(AccessControls accessControls) {
        AccessControlsSummary summary = new AccessControlsSummary();
        if(accessControls == null) {
            return summary;
        }

        for(PermissionEntry entry : accessControls.permissions.values()) {
            if(entry.isPublic()) {
                summary.publicAccess = true;
                break;
            }
        }

        // partitioningBy always yields both the true and the false key, so the two gets below
        // return lists even when there are no permissions.
        Map<Boolean, List<Map.Entry<ExtendedPrincipal, PermissionEntry>>> partitioned = accessControls.permissions.entrySet().stream().collect(Collectors.partitioningBy(p -> p.getKey().active));

        // Copied into ArrayLists so they can be sorted in place.
        summary.flaggedEntries = new ArrayList<>(partitioned.get(true));
        summary.unflaggedEntries = new ArrayList<>(partitioned.get(false));

        sortByPrincipal(summary.flaggedEntries, Map.Entry::getKey);
        sortByPrincipal(summary.unflaggedEntries, Map.Entry::getKey);

        // A key set view; principals are matched by equals, so an organization, group or user with
        // any entry is left out of allPrincipals.
        Set<ExtendedPrincipal> changedPrincipals = accessControls.permissions.keySet();
        summary.allPrincipals = new ArrayList<>();
        summary.allPrincipals.add(accessControls.organization);
        summary.allPrincipals.addAll(accessControls.groups);
        summary.allPrincipals.addAll(accessControls.users);
        // Remove principals that already have a permission entry:
        summary.allPrincipals.removeIf(changedPrincipals::contains);

        sortByPrincipal(summary.allPrincipals, Function.identity());

        return summary;
    }

    /**
     * Relies on List.sort being stable: sorting by name first and then by type rank keeps name
     * order within each rank; for example, user Ann, group Zed, user Bob become Zed, Ann, Bob.
     */
    private static <V> void sortByPrincipal(List<V> entries, Function<V, ExtendedPrincipal> getPrincipal) {
        entries.sort(Comparator.comparing(e -> getPrincipal.apply(e).name));
        entries.sort(Comparator.comparing(e -> typeRank(getPrincipal.apply(e).toPrincipalType())));
    }

    /** Organization first then Group then Users. */
    private static int typeRank(PrincipalType type) {
        switch(type) {
            case ORGANIZATION: return 1;
            case GROUP: return 2;
            case USER: return 3;
            default:
                // With assertions off, an unknown type sorts by its ordinal instead.
                assert false : "Unknown value, falling back to sensible default: " + type;
                return type.ordinal();
        }
    }
}

/*
 * Turns fetched document permissions into what the sharing panel shows. That is a flag for unknown
 * permission values, the granted entries split into active and deactivated principals, and the
 * principals not yet granted access. Every list is ordered organization first, then groups, then
 * users, and by name within each type.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.plugins.cloud.primitives.AccessPermissions;
import com.nordedex.plugins.cloud.primitives.DocumentPermissions;
import com.nordedex.plugins.cloud.primitives.Principal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SharingState {
    public List<Principal> principals = List.of();
    public List<Map.Entry<Principal, AccessPermissions>> activeEntries = List.of();
    public List<Map.Entry<Principal, AccessPermissions>> deactivatedEntries = List.of();
    public boolean hasUnsupportedOptions = false;

    public static SharingState fromSharing(DocumentPermissions permissions) {
        SharingState sharing = new SharingState();
        for (AccessPermissions permission : permissions.acl.values()) {
            if (permission.isUnknown()) {
                // One unknown value is enough to set the flag, so the loop stops at the first.
                sharing.hasUnsupportedOptions = true;
                break;
            }
        }
        // partitioningBy always yields both the true and false keys, so neither get below returns
        // null even when one side is empty.
        Map<Boolean, List<Map.Entry<Principal, AccessPermissions>>> grouped = permissions.acl.entrySet().stream()
                .collect(Collectors.partitioningBy(o -> o.getKey().active));
        sharing.activeEntries = new ArrayList<>(grouped.get(true));
        sharing.deactivatedEntries = new ArrayList<>(grouped.get(false));
        sortByNameAndType(sharing.activeEntries, Map.Entry::getKey);
        sortByNameAndType(sharing.deactivatedEntries, Map.Entry::getKey);

        Set<Principal> grantedPrincipals = permissions.acl.keySet();
        sharing.principals = new ArrayList<>();
        sharing.principals.add(permissions.organization);
        sharing.principals.addAll(permissions.groups);
        sharing.principals.addAll(permissions.users);
        // Principals that already have an entry in the access list are dropped, so the add combo
        // offers only those without access.
        sharing.principals.removeIf(grantedPrincipals::contains);
        sortByNameAndType(sharing.principals, Function.identity());
        return sharing;
    }

    /**
     * Relies on List.sort being stable: sorting by name and then by type rank keeps name order
     * within each type. For example, user b, group z, user a, org x ends as org x, group z, user
     * a, user b. Names use String ordering, which is case-sensitive.
     */
    private static <V> void sortByNameAndType(List<V> list, Function<V, Principal> principalMapper) {
        list.sort(Comparator.comparing(p -> principalMapper.apply(p).name));
        list.sort(Comparator.comparing(p -> typeRank(principalMapper.apply(p).type)));
    }

    private static int typeRank(Principal.PrincipalType type) {
        switch (type) {
            case ORG:
                return 1;
            case GROUP:
                return 2;
            case USER:
                return 3;
        }
        assert false : "Unknown value, falling back to sensible default: " + type;
        // Reached only for a type not handled above. The assert fails only when assertions are
        // enabled; otherwise the ordinal is used as the rank.
        return type.ordinal();
    }
}

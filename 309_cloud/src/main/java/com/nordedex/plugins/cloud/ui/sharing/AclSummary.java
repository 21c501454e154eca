/*
 * Turns an Acl into the lists a sharing dialog needs. These are the principals that already hold
 * rights, split into active and deactivated, and the organization, groups and users that hold none
 * yet. It also flags whether any held rights are of an unknown kind. Every list comes out ordered
 * organization first, then groups, then users, and by name within each type.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.plugins.cloud.primitives.Acl;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.Principal.PrincipalType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AclSummary {

    public List<Principal> principals = List.of();
    public List<Map.Entry<Principal, AccessRights>> activeEntries = List.of();
    public List<Map.Entry<Principal, AccessRights>> deactivatedEntries = List.of();
    public boolean hasUnsupportedValues = false;

    /**
     * Results are copied into ArrayLists so they can be sorted in place. A principal that is a key
     * of permissions is removed from principals, so it never appears in both places.
     */
    public static AclSummary fromAcl(Acl acl) {
        AclSummary summary = new AclSummary();
        for (AccessRights rights : acl.permissions.values()) {
            if (rights.isUnknown()) {
                summary.hasUnsupportedValues = true;
                break;
            }
        }

        Map<Boolean, List<Map.Entry<Principal, AccessRights>>> partitioned = acl.permissions.entrySet().stream()
                .collect(Collectors.partitioningBy(p -> p.getKey().active));
        summary.activeEntries = new ArrayList<>(partitioned.get(true));
        summary.deactivatedEntries = new ArrayList<>(partitioned.get(false));
        sortPrincipals(summary.activeEntries, e -> e.getKey());
        sortPrincipals(summary.deactivatedEntries, e -> e.getKey());

        Set<Principal> shared = acl.permissions.keySet();
        summary.principals = new ArrayList<>();
        summary.principals.add(acl.organization);
        summary.principals.addAll(acl.groups);
        summary.principals.addAll(acl.users);
        summary.principals.removeIf(principal -> shared.contains(principal));
        sortPrincipals(summary.principals, Function.identity());

        return summary;
    }

    private static <V> void sortPrincipals(List<V> entryList, Function<V, Principal> mapper) {
        // These are two stable sorts, by name and then by type rank, so names stay in order within
        // each type. For example, Bob (user), Ann (user), Lab (group) and Acme (org) ends as Acme,
        // Lab, Ann, Bob.
        entryList.sort(Comparator.comparing(e -> mapper.apply(e).name));
        entryList.sort(Comparator.comparing(e -> typeOrder(mapper.apply(e).type)));
    }

    private static int typeOrder(PrincipalType type) {
        switch (type) {
            case USER:
                return 3;
            case GROUP:
                return 2;
            case ORG:
                return 1;
            default:
                // The assert only fires when assertions are enabled; otherwise the enum ordinal
                // becomes the rank.
                assert false : "Unknown value, falling back to sensible default: " + type;
                return type.ordinal();
        }
    }

}

/*
 * Turns an ACL into the lists a sharing panel shows: its entries split by the principal's enabled
 * flag, whether any rights are restricted, and the principals that can still be added. Those
 * addable principals are the main, related and other principals not already holding a role. Every
 * list is sorted with organizations first, then groups, then users, and by name within each type.
 */
package com.nordedex.plugins.cloud.ui.sharing;

import com.nordedex.nucleus.rest.model.PrincipalType;
import com.nordedex.plugins.cloud.primitives.AccessControlList2;
import com.nordedex.plugins.cloud.primitives.AccessRights;
import com.nordedex.plugins.cloud.primitives.ExtendedPrincipal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SharingPrincipals {

    /**
     * Defaults are empty lists so a null ACL gives a usable, empty result.
     */
    public List<ExtendedPrincipal> principals = List.of();
    public List<Map.Entry<ExtendedPrincipal, AccessRights>> flaggedEntries = List.of();
    public List<Map.Entry<ExtendedPrincipal, AccessRights>> unflaggedEntries = List.of();
    public boolean hasRestrictedEntry = false;

    public static SharingPrincipals fromAccessControlList(AccessControlList2 acls){
        SharingPrincipals principals = new SharingPrincipals();

        // Without an ACL the result stays empty
        if(acls == null){
            return principals;
        }

        // One restricted right is enough, so the scan stops at the first.
        for(AccessRights rights: acls.roles.values()){
            if(rights.isRestricted()) {
                principals.hasRestrictedEntry = true;
                break;
            }
        }

        // Split the entries by the principal's enabled flag
        Map<Boolean, List<Map.Entry<ExtendedPrincipal, AccessRights>>> grouped = acls.roles.entrySet().stream().collect(Collectors.partitioningBy(e -> e.getKey().enabled));
        // partitioningBy always yields both true and false keys; the lists are copied into
        // ArrayLists so they can be sorted in place.
        principals.flaggedEntries = new ArrayList<>(grouped.get(true));
        principals.unflaggedEntries = new ArrayList<>(grouped.get(false));

        sortByType(principals.flaggedEntries, Map.Entry::getKey);
        sortByType(principals.unflaggedEntries, Map.Entry::getKey);


        Set<ExtendedPrincipal> existingPrincipals = acls.roles.keySet();
        principals.principals = new ArrayList<>();
        // Principals that already have a role are removed below, leaving only ones that can still
        // be added.
        principals.principals.add(acls.mainPrincipal);
        principals.principals.addAll(acls.relatedPrincipals);
        principals.principals.addAll(acls.otherPrincipals);
        principals.principals.removeIf(existingPrincipals::contains);

        sortByType(principals.principals, Function.identity());

        return principals;
    }


    private static <V> void sortByType(List<V> in, Function<V, ExtendedPrincipal> getter){
        // List.sort is guaranteed to be stable, so sorting the principals by name then by type will
        // give principals sorted by type then name
        in.sort(Comparator.comparing((V e) -> getter.apply(e).principalName));
        in.sort(Comparator.comparing((V e) -> typeRank(getter.apply(e).getPrincipalType())));
    }

    private static int typeRank(PrincipalType type) {
        switch (type){
            case ORGANIZATION:
                return 1;
            case GROUP:
                return 2;
            case USER:
                return 3;
            default:
                // Unknown types rank by their enum ordinal; the assertion only fires when
                // assertions are enabled.
                assert false : "Unknown value, falling back to sensible default: " + type;
                return type.ordinal();
        }
    }

}

/*
 * Keeps each fulfillment whose entitlement ID appears in the given list, as LicenseQuery parses
 * the utility's output.
 */
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the fulfillments of the given entitlement IDs.
 */
public class EntitlementQuery extends LicenseQuery {
    private final List<String> entitlementIds;

    public EntitlementQuery(List<String> entitlementIds) {
        // Copied, so later edits to the caller's list don't change the query.
        this.entitlementIds = new ArrayList<String>(entitlementIds);
    }

    @Override
    protected boolean matches(Entry entry) {
        return entitlementIds.contains(entry.getEntitlementId());
    }
}

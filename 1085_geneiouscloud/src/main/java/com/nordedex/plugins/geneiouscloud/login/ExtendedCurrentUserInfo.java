package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.nucleus.rest.model.CurrentUserInfo;

/**
 * Allows us to return a grouping of two related things from a single function.
 */
public class ExtendedCurrentUserInfo {
    private final CurrentUserInfo currentUserInfo;
    private final OrganizationMetadata organizationMetadata;

    /**
     * Neither value is checked for null.
     */
    public ExtendedCurrentUserInfo(CurrentUserInfo currentUserInfo, OrganizationMetadata organizationMetadata) {
        this.currentUserInfo = currentUserInfo;
        this.organizationMetadata = organizationMetadata;
    }

    public CurrentUserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public OrganizationMetadata getOrganizationMetadata() {
        return organizationMetadata;
    }
}

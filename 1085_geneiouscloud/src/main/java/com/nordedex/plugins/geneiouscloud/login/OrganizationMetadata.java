/*
 * Builds an in-memory directory of an organization's users and groups, fetching both lists once
 * from the cloud API for the current user's organization. Each principal is indexed twice, by
 * principal id and by a display name, so callers can translate ids to names and names to ids. The
 * constructor also picks the id of the organization-wide members group. Nothing is refreshed after
 * construction.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.User;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserPrincipalData;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class OrganizationMetadata {
    private User user;
    private String orgMembersGroupId;
    /**
     * Insertion-ordered maps keep the server's list order, which getUserNames and
     * getUserPrincipalNamesToIds expose.
     */
    private Map<String, UserPrincipal> userPrincipalMap = new LinkedHashMap<>();
    /**
     * Keyed by display name, so users with identical given name, family name and email collapse
     * here, the later one winning, while both stay in userPrincipalMap.
     */
    private Map<String, UserPrincipal> userNameMap = new LinkedHashMap<>();
    private Map<String, GroupPrincipal> groupPrincipalMap = new LinkedHashMap<>();
    private Map<String, GroupPrincipal> groupNameMap = new LinkedHashMap<>();

    /**
     * An ApiException from either list fetch propagates out, so no partly filled object is
     * returned.
     */
    public OrganizationMetadata(CurrentUserInfo userInfo) throws ApiException {
        user = userInfo.getUser();
        String organizationID = user.getOrganizationID();
        List<UserPrincipal> userList = CloudApiUtilities.getUserList(organizationID);
        for (UserPrincipal userPrincipal : userList) {
            userPrincipalMap.put(userPrincipal.getPrincipalId(), userPrincipal);
            UserPrincipalData data = userPrincipal.getPrincipalData();
            userNameMap.put(getDisplayableName(data), userPrincipal);
        }
        List<GroupPrincipal> groupList = CloudApiUtilities.getGroupList(organizationID);
        // The assert is checked only with assertions enabled; otherwise an empty group list fails
        // at get(0) with IndexOutOfBoundsException.
        assert groupList.size() > 0;
        // The first group is the fallback when no group name has the "All members of" prefix; if
        // several have it, the last one wins.
        orgMembersGroupId = groupList.get(0).getPrincipalId();
        for (GroupPrincipal groupPrincipal : groupList) {
            groupPrincipalMap.put(groupPrincipal.getPrincipalId(), groupPrincipal);
            groupNameMap.put(groupPrincipal.getPrincipalData().getGroupName(), groupPrincipal);
            // The organization members group is recognised by its name prefix.
            if (groupPrincipal.getPrincipalData().getGroupName().startsWith("All members of")) {
                orgMembersGroupId = groupPrincipal.getPrincipalId();
            }
        }

    }

    public GroupPrincipal getGroupPrincipalByName(String name) {
        return groupNameMap.get(name);
    }

    public UserPrincipal getUserPrincipalByName(String name) {
        return userNameMap.get(name);
    }

    @Nullable
    public String getPrincipalName(String principalID) {
        // Groups are checked first, so an id present in both maps resolves to the group name; an
        // unknown id yields null.
        GroupPrincipal groupPrincipal = groupPrincipalMap.get(principalID);
        if(groupPrincipal != null) {
            return groupPrincipal.getPrincipalData().getGroupName();
        }
        UserPrincipal userPrincipal = userPrincipalMap.get(principalID);
        if(userPrincipal != null) {
            UserPrincipalData data = userPrincipal.getPrincipalData();
            return getDisplayableName(data);
        }
        return null;
    }

    public Map<String, String> getUserPrincipalNamesToIds() {
        // Guava's transformValues returns a live view over userNameMap that computes each id on
        // access instead of copying.
        return Maps.transformValues(userNameMap, new Function<UserPrincipal, String>() {
            @Override
            public String apply(UserPrincipal principal) {
                return principal.getPrincipalId();
            }
        });
    }

    private static String getDisplayableName(UserPrincipalData data) {
        // Given name, a space, family name, a space, then the email in angle brackets; a null part
        // appears as "null" through string concatenation.
        return data.getGivenName() + " " + data.getFamilyName() + " <" + data.getEmail() + ">";
    }

    public Set<String> getUserNames() {
        // Returns a copy, so callers cannot change the name index through it.
        return new LinkedHashSet<>(userNameMap.keySet());
    }

    public String getMyid() {
        return user.getId();
    }

    public String getOrgGroupPrincipalID() {
        return orgMembersGroupId;
    }
}

/*
 * Keeps a snapshot of the current user's organization fetched from the cloud API: users and groups
 * indexed by principal ID and by display name, plus the group that stands for all members. Only
 * the constructor builds a snapshot, by calling the user and group list endpoints. update builds a
 * new one on a fresh background thread, publishes it through a static AtomicReference and then
 * notifies an optional listener. getInstance returns null until the first update finishes. A
 * cancelled or failed fetch leaves the earlier snapshot in place.
 */
package com.nordedex.plugins.geneiouscloud.login;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.User;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserPrincipalData;
import com.nordedex.plugins.geneiouscloud.utils.CloudApiUtilities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.util.SimpleListener;

/**
 * Stores all of the metadata about the organization, such as the list of users, groups, etc
 */
public final class OrganizationMetadata {
    /**
     * Replaced as a whole by update, so readers see either the old snapshot or a fully built new
     * one.
     */
    private static AtomicReference<OrganizationMetadata> instance = new AtomicReference<OrganizationMetadata>();

    private CurrentUserInfo userInfo;
    private User user;

    private String orgMembersGroupId;

    /**
     * Both user maps hold the same principals; one is keyed by principal ID, the other by
     * getDisplayableName.
     */
    private Map<String, UserPrincipal> userPrincipalMap = new HashMap<String, UserPrincipal>();
    private Map<String, UserPrincipal> userNameMap = new HashMap<String, UserPrincipal>();
    private Map<String, GroupPrincipal> groupPrincipalMap = new HashMap<String, GroupPrincipal>();
    private Map<String, GroupPrincipal> groupNameMap = new HashMap<String, GroupPrincipal>();
    

    /**
     * Makes blocking API calls, so update runs it off the caller's thread. Users with the same
     * display name overwrite each other in userNameMap, and the last one wins.
     */
    private OrganizationMetadata(CurrentUserInfo userInfo) throws DocumentOperationException.Canceled, ApiException {
        this.userInfo = userInfo;
        this.user = userInfo.getUser();
        String organizationID = this.user.getOrganizationID();

        List<UserPrincipal> userList = CloudApiUtilities.getUserList(organizationID);
        for (UserPrincipal userPrincipal : userList) {
            userPrincipalMap.put(userPrincipal.getPrincipalId(), userPrincipal);
            UserPrincipalData data = userPrincipal.getPrincipalData();
            userNameMap.put(getDisplayableName(data), userPrincipal);
        }

        // default to the first group, preferring one named "All members of..." below
        List<GroupPrincipal> groupList = CloudApiUtilities.getGroupList(organizationID);
        // The assert is only checked when assertions are enabled.
        assert groupList.size() > 0;
        orgMembersGroupId = groupList.get(0).getPrincipalId();

        for (GroupPrincipal groupPrincipal : groupList) {
            groupPrincipalMap.put(groupPrincipal.getPrincipalId(), groupPrincipal);
            groupNameMap.put(groupPrincipal.getPrincipalData().getGroupName(), groupPrincipal);
            // If several groups match, the last one in the list wins. If none match, the first
            // group stays the org group.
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

    /**
     * Groups are checked before users. An unknown ID starts a background refresh with this
     * snapshot's userInfo and returns null. The refresh publishes a new instance rather than
     * changing this one, so callers must use getInstance again to see it.
     */
    public String getPrincipalName(String principalID) {
        GroupPrincipal groupPrincipal = groupPrincipalMap.get(principalID);
        if(groupPrincipal != null) {
            return groupPrincipal.getPrincipalData().getGroupName();
        } else {
            UserPrincipal userPrincipal = userPrincipalMap.get(principalID);
            if(userPrincipal != null) {
                UserPrincipalData data = userPrincipal.getPrincipalData();
                return getDisplayableName(data);
            }
        }
        update(this.userInfo);
        return null;
    }

    private static String getDisplayableName(UserPrincipalData data) {
        // Produces the format "Given Family <email>", which is also the key of userNameMap and
        // getUserPrincipalByName.
        return data.getGivenName() + " " + data.getFamilyName() + " <" + data.getEmail() + ">";
    }

    public Set<String> getUserNames() {
        // Returns a copy, so callers cannot change the map; the order is whatever the HashMap
        // iterates.
        return new LinkedHashSet<String>(userNameMap.keySet());
    }

    public String getMyid() {
        return user.getId();
    }

    /**
     * Gets the ID of the principal that represents users that are in the same organisation as the current user.
     * This is a group whose name starts with "All members of"
     */
    public String getOrgGroupPrincipalID() {
        return orgMembersGroupId;
    }

    public CurrentUserInfo getUserInfo() {
        return this.userInfo;
    }

    public static OrganizationMetadata getInstance() {
        return instance.get();
    }

    public static void update(final SimpleListener listener) {
        update(null, listener);
    }

    public static void update(CurrentUserInfo userInfo) {
        update(userInfo, null);
    }


    /**
     * A null userInfo is taken from the current snapshot, so the first update must pass a
     * CurrentUserInfo or getInstance() is null here.
     */
    final private static void update(CurrentUserInfo userInfo, final SimpleListener listener) {
        if(userInfo==null) {
            userInfo = getInstance().getUserInfo();
        }
        // fetch the metadata on a background thread
        final CurrentUserInfo finalUserInfo = userInfo;
            new Thread("Updating organization meta data...") {
                @Override
                public void run() {
                    try {
                        OrganizationMetadata newIns = new OrganizationMetadata(finalUserInfo);
                        // Published only after the constructor has filled every map. The listener
                        // runs on this background thread and is skipped when the fetch is
                        // cancelled or fails.
                        instance.set(newIns);

                        if (listener != null) {
                            listener.objectChanged();
                        }
                    } catch (DocumentOperationException.Canceled e) {
                        // ignore
                    } catch (ApiException e) {
                        // ignore
                    }
                }
            }.start();
    }

}

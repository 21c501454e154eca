/*
 * Joins a user's given and family names with a space, and keeps the result with a caller-supplied
 * label and the source user info.
 */
package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.UserDetails;

import java.util.StringJoiner;

public class UserDisplayName {
    public final String fullName;
    public final String userLabel;
    public final CurrentUserInfo userInfo;

    public UserDisplayName(CurrentUserInfo userInfo, String userLabel) {
        UserDetails user = userInfo.getUser();
        StringJoiner nameJoiner = new StringJoiner(" ");
        // The given name is required, because calling trim on null throws; " Ada " and "Lovelace"
        // give "Ada Lovelace".
        nameJoiner.add(user.getGivenName().trim());
        if (user.getFamilyName() != null) {
            nameJoiner.add(user.getFamilyName().trim());
        }
        this.fullName = nameJoiner.toString();
        this.userLabel = userLabel;
        this.userInfo = userInfo;
    }

}

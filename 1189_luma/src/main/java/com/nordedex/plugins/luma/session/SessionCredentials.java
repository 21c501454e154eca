/*
 * Groups the app, registration and datasource ids with the user's email, name and id for a
 * logged-in session. All six fields are final, set once, and not null-checked.
 */
package com.nordedex.plugins.luma.session;

public class SessionCredentials {
    public final String geneiousAppId;
    public final String registrationAppId;
    public final String geneiousDatasourceId;
    public final String email;
    public final String userName;
    public final String userID;

    /**
     * The parameter order differs from LumaIds, where the datasource id comes before the
     * registration id.
     */
    public SessionCredentials(String geneiousAppId, String registrationAppId, String geneiousDatasourceId,
                              String email, String userName, String userID) {
        this.geneiousAppId = geneiousAppId;
        this.registrationAppId = registrationAppId;
        this.geneiousDatasourceId = geneiousDatasourceId;
        this.email = email;
        this.userName = userName;
        this.userID = userID;
    }
}

/*
 * Package-visible immutable holder for the three ids returned by LumaIdEndpoint implementations;
 * its constructor takes the datasource id before the registration id.
 */
package com.nordedex.plugins.luma.session.oauth;

public class LumaIds {
    final String geneiousAppId;
    final String geneiousDatasourceId;
    final String registrationAppId;

    public LumaIds(String geneiousAppId, String geneiousDatasourceId, String registrationAppId) {
        this.geneiousAppId = geneiousAppId;
        this.geneiousDatasourceId = geneiousDatasourceId;
        this.registrationAppId = registrationAppId;
    }

}

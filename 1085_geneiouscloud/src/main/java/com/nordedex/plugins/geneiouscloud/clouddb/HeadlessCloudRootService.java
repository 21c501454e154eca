/*
 * Root service with no interface: it has a fixed name, empty description and help, and null icons,
 * and it ignores folder interest notifications, so nothing is synced.
 */
package com.nordedex.plugins.geneiouscloud.clouddb;

import com.nordedex.geneious.publicapi.plugin.Icons;

public class HeadlessCloudRootService extends AbstractCloudRootService {

    @Override
    public void serviceInterestedInDocuments(CloudDatabaseService cloudDatabaseService) {
    }

    @Override
    public void serviceNoLongerInterestedInDocuments(CloudDatabaseService cloudDatabaseService) {
    }

    @Override
    public String getUniqueID() {
        return "HeadlessCloudRootService";
    }

    @Override
    public String getName() {
        return "Geneious Biologics";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

}

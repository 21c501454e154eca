package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.List;

/**
 * The application's databases and the state of searching them.
 */
public final class PrivateServices {
    private static volatile boolean busy = false;
    private static volatile boolean showSearchText = false;

    private PrivateServices() {
    }

    public static WritableDatabaseService getLocalDatabase() {
        return ClipboardAccess.getLocalDatabase();
    }

    public static WritableDatabaseService getLocalDatabaseService() {
        return getLocalDatabase();
    }

    public static WritableDatabaseService getLocalService() {
        return getLocalDatabase();
    }

    public static WritableDatabaseService getLocalRepository() {
        return getLocalDatabase();
    }

    /**
     * @return where documents go when there is no other destination: the local database
     */
    public static WritableDatabaseService getDefaultWritableService() {
        return getLocalDatabase();
    }

    /**
     * @return the roots of all writable databases
     */
    public static List<WritableDatabaseService> getWritableServices() {
        return PluginUtilities.getWritableDatabaseServiceRoots();
    }

    public static void selectService(String serviceId) {
        ClipboardAccess.selectService(serviceId);
    }

    /**
     * Records whether a search is running.
     */
    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Records whether the next search should show the text of its query.
     */
    public static void setShowSearchText(boolean show) {
        showSearchText = show;
    }
}

package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.panels.StatusProvider;

/**
 * Holds the {@link Host}, the application's side of what plugins and private API code may ask of it.
 * The application installs it once at startup with {@link #setHost(Host)}.
 */
public final class PrivateApiBridge {
    private static volatile Host host;

    private PrivateApiBridge() {
    }

    /**
     * What the running application provides.
     */
    public interface Host {
        WritableDatabaseService getDatabaseService();

        WritableDatabaseService getWritableDatabaseService();

        List<WritableDatabaseService> getWritableDatabaseServices();

        String getLicenseKeyHash();

        boolean hasLicensee();

        JComponent getDatabaseServicePanel(String serviceId);

        void addServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void removeServicesListener(PluginUtilities.WritableDatabaseServicesListener listener);

        void setStatusProvider(String databaseServiceUrn, StatusProvider statusProvider);

        boolean waitForService(String serviceId, int millisToWait);

        File getPluginDataDirectory();

        File getPluginCacheDirectory();

        void selectService(String urn);

        List<String> getPluginVersions();

        boolean isRegistered();
    }

    public static void setHost(Host applicationHost) {
        host = applicationHost;
    }

    /**
     * @return the host installed by the application, or null before it is installed
     */
    public static Host getHost() {
        return host;
    }
}

package com.nordedex.geneious.publicapi.plugin;

/**
 * An exporter whose exported file can also be opened in an external viewer.
 */
public abstract class DocumentFileExporterAndExternalViewer extends DocumentFileExporter {

    /**
     * @return The name of the environment variable which the user's viewer of choice will be obtained from on Unix
     *         (e.g. xpdf on Linux).
     */
    public abstract String viewerAppEnvironmentVariableName();

    /**
     * @return A list of default viewers to try on Unix if the environment variable is unset.
     */
    public abstract String[] defaultLinuxViewers();

}

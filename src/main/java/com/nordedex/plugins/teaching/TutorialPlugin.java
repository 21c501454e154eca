package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin {

    /**
     * Gets the name of this plug-in.
     *
     * @return The name of this plug-in
     */
    @Override
    public String getName() {
        return "Geneious Education";
    }

    /**
     * Gets a brief description of this plug-in.
     *
     * @return A brief description of this plug-in
     */
    @Override
    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    /**
     * Gets the help text for this plug-in.
     *
     * @return The help text for this plug-in, or null if there is none
     */
    @Override
    public String getHelp() {
        // Returning null tells Geneious this plug-in has no help text.
        return null;
    }

    /**
     * Gets the version of this plug-in.
     *
     * @return The version of this plug-in
     */
    @Override
    public String getVersion() {
        return "2027.0.2";
    }

    /**
     * Returns the {@link DocumentViewerFactory}s for this plug-in.
     *
     * @return A list of {@link DocumentViewerFactory}s for this plug-in
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both viewer factories are registered on every load; the order of this array is the order
        // they are handed to Geneious.
        return new DocumentViewerFactory[]{
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()
        };
    }

    /**
     * Returns the {@link DocumentFileImporter}s for this plug-in.
     *
     * @return A list of {@link DocumentFileImporter}s for this plug-in
     */
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new TutorialDocumentImporter()
        };
    }

    /**
     * Without this exporter tutorial documents can be imported through the importer above but not
     * written back out to a file.
     */
    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new TutorialPluginDocumentExporter()};
    }

    /**
     * Gets the minimum API version that this plugin supports.
     * The version has a prefix of '4.' for the major version, e.g. 4.202702
     *
     * @return The minimum API version that this plugin supports
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum string carries the major version as a "4." prefix, and the maximum is that
        // same major number alone, so both must change together when moving to a new major API
        // version.
        return "4.202702";
    }

    /**
     * Gets the maximum API version that this plugin supports. See {@link #getMinimumApiVersion()}
     *
     * @return The maximum major API version that this plugin supports
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The document class and icon names given here tie saved tutorial documents to this type,
        // so renaming the class or icon files breaks how existing documents are recognised and
        // shown.
        return new DocumentType[] {
                new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))
        };
    }
}

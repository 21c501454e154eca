package com.nordedex.plugins.pfam;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.referenceviewer.ReferenceViewerFactory;

import java.io.File;

public class PfamPlugin extends NordedexGeneiousPlugin {
    /**
     * This is a public mutable static, so any class can change it at runtime for every user of
     * PfamPlugin.
     */
    public static int limit = 26;

    /**
     * Returns the human-friendly name of the plugin.
     * For full details, see {@link com.nordedex.geneious.publicapi.plugin.GeneiousPlugin}
     *
     * @return the human-friendly name of the plugin.
     */
    public String getName() {
        return "Pfam";
    }

    /**
     * Returns a human-friendly description of the plugin.
     * For full details, see {@link com.nordedex.geneious.publicapi.plugin.GeneiousPlugin}
     *
     * @return a human-friendly description of the plugin.
     */
    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead.";
    }

    /**
     * Returns the version of the plugin.
     * For full details, see {@link com.nordedex.geneious.publicapi.plugin.GeneiousPlugin}
     *
     * @return the version of the plugin.
     */
    public String getVersion() {
        return "2020.0.4";
    }

    /**
     * @see com.nordedex.geneious.publicapi.plugin.GeneiousPlugin#getMaximumApiVersion()
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     *
     * @return the minimum Geneious version supported by this plugin, e.g., "4.0"
     */
    public String getMinimumApiVersion() {
        // The minimum is a version string, unlike getMaximumApiVersion, which returns an int.
        return "4.202004";
    }

    /**
     * Returns all the document types that can be loaded into Geneious
     *
     * @return Document types for Pfam
     */
    public DocumentType[] getDocumentTypes() {
        // Each type lists icons at 16, 24, 32, 48 and 64 pixels. Every array must name files that
        // IconUtilities can find for this plugin.
        return new DocumentType[] {
                 new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons(new String[] {"domain16.png", "domain24.png", "domain32.png", "domain48.png", "domain64.png"})),
                 new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons(new String[] {"clan16.png", "clan24.png", "clan32.png", "clan48.png", "clan64.png"})),
                 new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons(new String[] {"domainSequence16.png", "domainSequence24.png", "domainSequence32.png", "domainSequence48.png", "domainSequence64.png"})),
        };
    }

    /**
     * Initializes the plugin and creates the plugin user directory if it doesn't exist yet.
     *
     * @param pluginUserDirectory user specific user directory for plugin to store persistent information.
     * @param pluginDirectory directory where this plugin is located
     */
    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The superclass must be initialized before the directory is used, so that the plugin
        // keeps the directories it was given.
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Only a missing directory is created. The result of mkdir is ignored, so a failure to
        // create it is not reported here. mkdir also creates no missing parent directories.
        if (!pluginUserDirectory.exists())
            pluginUserDirectory.mkdir();
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new ReferenceViewerFactory()
        };
    }

    public static class AccessionHelper {

        /**
         * There is no instance state, so construction is blocked and only the static helper is
         * used.
         */
        private AccessionHelper() {
        }

        /**
         * @param document an amino acid sequence document
         * @return the Swiss-Prot accession associated with the given document
         * @throws DocumentOperationException if there is a problem reading the document
         */
        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            // The field is read from the annotated wrapper first, because it does not require
            // loading the underlying document.
            String swissProtAccession = (String) document.getFieldValue("SwissProtAccession");
            if(swissProtAccession == null) {
                // Fall back to the wrapped sequence document when the annotated document has no
                // SwissProtAccession field. The cast throws ClassCastException if the wrapped
                // document is not an AminoAcidSequenceDocument, so callers must pass only amino
                // acid sequences. The result may still be null if neither level holds the field.
                swissProtAccession = (String) ((AminoAcidSequenceDocument) document.getDocument()).getFieldValue("SwissProtAccession");
            }

            return swissProtAccession;
        }
    }

    public static final String DOMAIN = "domain";

}

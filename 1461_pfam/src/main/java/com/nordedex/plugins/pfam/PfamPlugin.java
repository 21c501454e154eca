/*
 * Pfam plugin registration: it reports the plugin's name, description, version and supported API
 * range to its base plugin class, and registers three Pfam document types with their icons and one
 * reference viewer factory. During initialization the base class runs first, then the per-user
 * plugin directory is created if missing. The nested helper reads a SwissProt accession from an
 * annotated sequence document.
 */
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
    
    
    
    public static int limit = 26;
    
    public String getName() {
        return "Pfam";
    }
    
    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead.";
    }
    
    public String getVersion() {
        return "2020.0.5";
    }
    
    /**
     * Upper API bound is an int, while the lower bound below is a string with a finer-grained
     * release part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }
    
    public static final String DOMAIN = "domain";


    /**
     * Each type pairs a display name with its document class and five icon files ordered from 16
     * to 64 pixels.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons(new String[]{
                        "domain16.png", "domain24.png", "domain32.png", "domain48.png", "domain64.png"})),
                new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons(new String[]{
                        "clan16.png", "clan24.png", "clan32.png", "clan48.png", "clan64.png"})),
                new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons(new String[]{
                        "domainSequence16.png", "domainSequence24.png", "domainSequence32.png", "domainSequence48.png", "domainSequence64.png"})),
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Base setup runs before the directory check, so the superclass sees the directory exactly
        // as the host passed it.
        super.initialize(pluginUserDirectory, pluginDirectory);
        if(!pluginUserDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pluginUserDirectory.mkdir();
        }
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new ReferenceViewerFactory()};
    }

    public static class AccessionHelper {
        /**
         * Private constructor keeps the helper static-only.
         */
        private AccessionHelper(){}

        /**
         * Gets the "SwissProtAccession" field of the given document, falling back to the same field
         * on its underlying {@link AminoAcidSequenceDocument}.
         *
         * @param sequence an {@link AnnotatedPluginDocument} of an {@link AminoAcidSequenceDocument}
         *
         * @return the swissprot accession if known, null otherwise
         */
        public static String getSwissProtAccession(AnnotatedPluginDocument sequence) throws DocumentOperationException {
            // A non-String field value here throws ClassCastException instead of reaching the
            // fallback.
            String swissProtAccession = (String)sequence.getFieldValue("SwissProtAccession");
            if(swissProtAccession == null) {
                // Reached only when the annotated field is null; a wrapped document that is not an
                // AminoAcidSequenceDocument throws ClassCastException.
                swissProtAccession = (String)((AminoAcidSequenceDocument)sequence.getDocument()).getFieldValue("SwissProtAccession");
            }
            return swissProtAccession;
        }
    }
}

/*
 * Registers a plugin that describes itself, declares the API version range it runs on, offers
 * three document types with icon sets and one viewer factory, and makes sure the per-user
 * directory exists at startup. A nested helper reads a SwissProt accession from a document,
 * falling back to the wrapped sequence document.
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

public class PfamPlugin extends NordedexGeneiousPlugin{

    /**
     * Public, static and non-final, so any code can change this value for every user of the class.
     */
    public static int defaultLimit = 26;

    public static final String DOMAIN_TYPE_NAME = "domain";

    public String getName() {
        return "Pfam";
    }

    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead." ;
    }


    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }


    /**
     * Each call builds a new array; each type pairs a display name with its document class and
     * five icon images named by size from 16 to 64.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
            new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons("domain16.png","domain24.png","domain32.png","domain48.png", "domain64.png")),
            new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons("clan16.png","clan24.png","clan32.png","clan48.png", "clan64.png")),
            new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons("domainSequence16.png","domainSequence24.png","domainSequence32.png","domainSequence48.png", "domainSequence64.png"))
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The superclass is initialised before the directory check runs.
        super.initialize(pluginUserDirectory, pluginDirectory);
        // make sure the per-user plugin directory is available
        if(!pluginUserDirectory.exists()){
            // mkdir creates only the last path element, not missing parents, and its boolean
            // result is not checked.
            pluginUserDirectory.mkdir();
        }
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new ReferenceViewerFactory()};
    }

    public static class AccessionUtils {
        /**
         * A private constructor stops instances, so the helper is used only through its static
         * method.
         */
        private AccessionUtils() {
        }

        /**
         * Reads the field from the annotated document first; only when that is null does it fetch
         * the wrapped document, which must be an amino-acid sequence or the cast throws
         * ClassCastException; the result can still be null.
         */
        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            String swissProtAccession = (String) document.getFieldValue("SwissProtAccession");
            // fall back to the underlying sequence document's field
            if (swissProtAccession == null) {
                swissProtAccession = (String) ((AminoAcidSequenceDocument) document.getDocument()).getFieldValue("SwissProtAccession");
            }
            return swissProtAccession;
        }
    }

}

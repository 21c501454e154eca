/*
 * Registers three Pfam document types with their icons and one reference viewer factory with the
 * host, and declares the supported API version range. On startup it runs the base initialization,
 * then creates the plugin user directory if absent. A nested helper reads a SwissProt accession
 * from a document, falling back to the wrapped sequence document.
 */
package com.nordedex.plugins.pfam;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.referenceviewer.ReferenceViewerFactory;

import java.io.File;

/**
 * Pfam databases plugin. Used for backward compatibility only.
 * InterProScan is recommended for Pfam access.
 *
 */

public class PfamPlugin extends NordedexGeneiousPlugin {
    public static int maxCount = 26;

    public String getName() {
        return "Pfam";
    }

    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead.";
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public static final String DOMAIN = "domain";

    /**
     * Builds a new array on every call; each of the three types gets icons at five sizes, from 16
     * to 64.
     */
    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("Pfam Domain", PfamDomainDocument.class,
                        IconUtilities.getIcons(new String[]{"domain16.png", "domain24.png", "domain32.png", "domain48.png",
                                "domain64.png"})),
                new DocumentType("Pfam Clan", PfamClanDocument.class,
                        IconUtilities.getIcons(new String[]{"clan16.png", "clan24.png", "clan32.png", "clan48.png",
                                "clan64.png"})),
                new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class,
                        IconUtilities.getIcons(new String[]{"domainSequence16.png", "domainSequence24.png",
                                "domainSequence32.png", "domainSequence48.png", "domainSequence64.png"}))
        };
    }


    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Base initialization runs before the directory check, so the host setup happens even when
        // the directory is then created.
        super.initialize(pluginUserDirectory, pluginDirectory);
        //Make sure the plugin user directory exists
        if(!FileUtilities.exists(pluginUserDirectory)) {
            // mkdir creates only the final directory of the path, not missing parents.
            pluginUserDirectory.mkdir();
        }
    }

    public static class SwissProtAccessionUtils {
        private SwissProtAccessionUtils(){}

        /**
         * Reads the field from the annotated wrapper first; only when that is null does it unwrap
         * the inner document. The cast means the fallback path requires an amino acid sequence
         * document, and null is returned when neither level holds the field.
         */
        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            String s = (String) document.getFieldValue("SwissProtAccession");
            if (s == null) {
                s = (String) ((AminoAcidSequenceDocument) document.getDocument()).getFieldValue("SwissProtAccession");
            }
            return s;
        }
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Supplies a single viewer factory, newly built on each call.
        return new DocumentViewerFactory[]{new ReferenceViewerFactory()};
    }
}

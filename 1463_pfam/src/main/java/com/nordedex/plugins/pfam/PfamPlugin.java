/*
 * Describes the Pfam plugin to its host application: its name, description, version, supported API
 * range, three document types with icons and one viewer factory. The host calls initialize with
 * the plugin's directories, and this class then makes sure the per-user directory exists. A nested
 * static helper reads a SwissProt accession from an annotated document, falling back to the
 * wrapped protein document.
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

public class PfamPlugin extends NordedexGeneiousPlugin {

    /**
     * Public, static and not final, so any code can change this value and the change is seen
     * everywhere; it starts at 26.
     */
    public static int defaultLimit = 26;

    @Override
    public String getName() {
        return "Pfam";
    }

    @Override
    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead.";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is given as a dotted string with a build suffix, while the maximum above is
        // a bare major number.
        return "4.202701";
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Each type pairs a display name, the document class it stands for, and five icon files
        // ordered by pixel size from 16 to 64.
        DocumentType domainType = new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons(
                "domain16.png", "domain24.png", "domain32.png", "domain48.png", "domain64.png"
        ));
        DocumentType clanType = new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons(
                "clan16.png", "clan24.png", "clan32.png", "clan48.png", "clan64.png"
        ));
        DocumentType sequenceType = new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons(
                "domainSequence16.png", "domainSequence24.png", "domainSequence32.png",
                "domainSequence48.png", "domainSequence64.png"
        ));

        return new DocumentType[]{
                domainType, clanType, sequenceType
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The parent's setup runs first, and only then is the user directory checked.
        super.initialize(pluginUserDirectory, pluginDirectory);
        // mkdir creates only the last path element and returns false on failure; that result is
        // ignored, so setup continues even when the directory could not be made.
        if (!FileUtilities.exists(pluginUserDirectory)) {
            //noinspection ResultOfMethodCallIgnored
            pluginUserDirectory.mkdir();
        }
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new factory is built on every call rather than cached.
        return new DocumentViewerFactory[]{
                new ReferenceViewerFactory()
        };
    }

    public static final String DOMAIN = "domain";

    public static class SwissProtUtils {
        
        /**
         * A private constructor means the helper is used only through its static method.
         */
        private SwissProtUtils(){}

        /**
         * This method retrieves the SwissProt accession number from document field "SwissProtAccession"
         * When the annotated document does not have this field, the same field is read from the underlying protein document.
         *
         * @param document the annotated amino acid sequence document
         * @return the SwissProt accession, or null if neither document has it
         * @throws DocumentOperationException if the underlying document cannot be loaded
         */
        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            // The cast throws ClassCastException if the field holds something other than a String.
            String swissProtAccession = (String) document.getFieldValue("SwissProtAccession");
            if (swissProtAccession == null) {
                // This cast assumes the wrapped document is an amino acid sequence; any other type
                // throws ClassCastException.
                AminoAcidSequenceDocument protein = (AminoAcidSequenceDocument)document.getDocument();
                // fall back to the field on the underlying protein document
                swissProtAccession = (String) protein.getFieldValue("SwissProtAccession");
            }
            // This is null when neither the annotated document nor the protein has the field.
            return swissProtAccession;
        }


    }
}

/*
 * Registers the Pfam plugin with the host framework. It reports its name, description, version and
 * supported API range, declares three document types with their icon sets, and supplies one viewer
 * factory. On initialization it runs the base setup and then creates the user directory if it is
 * absent. A nested helper reads a SwissProt accession, first from the annotated document and then
 * from the sequence document it wraps.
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
    public static final String DOMAIN_KEY = "domain";


    public String getName() {
        return "Pfam";
    }

    public String getDescription() {
        return "Provides access to the Pfam databases. Provided for backward compatibility.  Use the InterPro Scan plugin instead.";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    /**
     * The maximum is given only as a major API number, while the minimum below is a string that
     * also carries a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons(new String[]{"domain16.png", "domain24.png", "domain32.png", "domain48.png", "domain64.png"})),
                new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons(new String[]{"clan16.png", "clan24.png", "clan32.png", "clan48.png", "clan64.png"})),
                new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons(new String[]{"domainSequence16.png", "domainSequence24.png", "domainSequence32.png", "domainSequence48.png", "domainSequence64.png"})),
        };
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The base initialization runs first, so the directory check below follows it.
        super.initialize(pluginUserDirectory, pluginDirectory);
        // Only the last path level is created, because mkdir does not create missing parents; its
        // boolean result is ignored.
        if (!pluginUserDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pluginUserDirectory.mkdir();
        }
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new ReferenceViewerFactory(),
        };
    }

    public static class AccessionUtils {
        /**
         * The private constructor keeps this holder of static helpers from being instantiated.
         */
        private AccessionUtils(){}

        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            String fieldValue = (String) document.getFieldValue("SwissProtAccession");
            // The fallback is tried only when the annotated document has no value for the field.
            if(fieldValue == null) {
                // The cast throws ClassCastException if the wrapped document is not an amino acid
                // sequence, and null is returned when neither source holds the field.
                fieldValue = (String) ((AminoAcidSequenceDocument) document.getDocument()).getFieldValue("SwissProtAccession");
            }
            return fieldValue;
        }
    }
}

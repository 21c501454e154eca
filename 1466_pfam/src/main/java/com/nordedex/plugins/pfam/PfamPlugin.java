/*
 * Registers the Pfam plugin with the host application: its name, version and supported API range,
 * the three Pfam document types with their icons, and one viewer factory. The host calls
 * initialize with the plugin's directories before the plugin is used. A nested helper reads a
 * SwissProt accession from a document's fields.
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
    public static int count = 26;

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
        return "11.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    /**
     * @return the types of documents supported by the plug-in.
     */
    @Override
    public DocumentType[] getDocumentTypes() {
        // Each entry pairs a display name with the document class it describes and an icon loaded
        // by resource name.
        return new DocumentType[] { new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons("domain32.png")),
                                    new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons("clan32.png")),
                                    new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons("domainSequence32.png"))
        };
    }

    public static final String DOMAIN = "domain";

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The base class runs its own setup with the same directories before the user directory is
        // checked.
        super.initialize(pluginUserDirectory, pluginDirectory);

        // mkdir creates only the last path component, not any missing parents.
        if(!pluginUserDirectory.exists()) pluginUserDirectory.mkdir();
    }


    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding a single reference viewer factory.
        DocumentViewerFactory[] factories = new DocumentViewerFactory[] {
                new ReferenceViewerFactory()
        };

        return factories;
    }

    /**
     * Static utility holder; the private constructor keeps it from being instantiated.
     */
    public static class AccessionHelper{

        private AccessionHelper(){
        }

        public static String getSwissProtAccession(AnnotatedPluginDocument document) throws DocumentOperationException {
            // The annotated document's own field is tried first; the wrapped document is asked
            // only when this is null.
            String swissProtAccession = (String)document.getFieldValue("SwissProtAccession");
            if (swissProtAccession == null) {
                // The cast assumes an amino-acid sequence; any other wrapped document type throws
                // ClassCastException here, and null is still returned if neither level has the
                // field.
                swissProtAccession = (String)((AminoAcidSequenceDocument)document.getDocument()).getFieldValue("SwissProtAccession");
            }
            return swissProtAccession;
        }
    }
}

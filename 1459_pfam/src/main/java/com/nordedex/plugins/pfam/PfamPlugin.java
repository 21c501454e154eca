/*
 * Registers the Pfam plugin with the host by giving its name, description, version bounds, three
 * document types with icons and one viewer factory. After the base setup, initialization creates
 * the user data directory if it does not exist. A nested helper reads a SwissProt accession from a
 * document, falling back to the wrapped amino acid sequence.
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


    public static int alphabetSize = 26;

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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Each entry ties a display name to a document class and its icon set.
        return new DocumentType[]{
                new DocumentType("Pfam Domain", PfamDomainDocument.class, IconUtilities.getIcons("domain32.png")),
                new DocumentType("Pfam Clan", PfamClanDocument.class, IconUtilities.getIcons("clan32.png")),
                new DocumentType("Pfam Domain Sequence", PfamSequenceDocument.class, IconUtilities.getIcons("domainSequence32.png"))
        };
    }

    @Override
    public void initialize(File userDataDirectory, File pluginDirectory) {
        // The base class runs its own setup first; the directory check follows it.
        super.initialize(userDataDirectory, pluginDirectory);
        if(!userDataDirectory.exists()){
            // mkdir creates only the final directory level, so the parent must already exist.
            userDataDirectory.mkdir();
        }
 
    }

    public static final String DOMAIN = "domain";

    public static class AccessionHelper {

        /**
         * The private constructor keeps this class static-only.
         */
        private AccessionHelper() {
            
        }

        public static String getSwissProtAccession(AnnotatedPluginDocument annotatedPluginDocument) throws DocumentOperationException {
            // The field is looked up first on the annotated wrapper.
            String accession = (String)annotatedPluginDocument.getFieldValue("SwissProtAccession");
            if(accession == null) {
                // The fallback casts the inner document to AminoAcidSequenceDocument, so any other
                // document type throws ClassCastException; if neither has the field, null is
                // returned.
                accession = (String)((AminoAcidSequenceDocument)annotatedPluginDocument.getDocument()).getFieldValue("SwissProtAccession");
            }
            return accession;
        }
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() { //Note, this is not to define a single viewer for all document, this is for defining a new viewer for specific document types
        // One factory is returned, so the plugin adds one viewer.
        return new DocumentViewerFactory[]{
                new ReferenceViewerFactory()
        };
    }

}

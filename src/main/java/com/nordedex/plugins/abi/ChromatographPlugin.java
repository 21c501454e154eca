/*
 * Registers the chromatogram and CAF importers, an SCF exporter, an ABI exporter and the
 * Chromatogram document type with the host application. The SCF exporter writes the originally
 * imported source bytes rather than the current sequence. getOriginalDocument finds that source by
 * following the single URN that a DefaultNucleotideGraphSequence references, then checks the class
 * of the document it finds. The SCF exporter probes for the original in getOptions before
 * exporting. createExportOptions builds a warning panel that the user can suppress through a
 * remembered preference.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Plugin to support Abi (ab1) and SCF trace (Chromatogram) files.
 */
public class ChromatographPlugin extends NordedexGeneiousPlugin {

    static final String AB1_EXTENSION = ".ab1";
    static final String  SCF_EXTENSION = ".SCF";

    public String getName() {
        return "Chromatogram importer/exporter";
    }

    public String getDescription() {
        return "Imports and exports chromatogram (traces)";
    }

    public String getVersion() {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Creates new importer instances on every call.
        return new DocumentFileImporter[] { new ChromatogramDocumentImporter(), new CAFDocumentImporter()};
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    /**
     * Built once per plugin instance, and the same array is returned on every call.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[] {
            new DocumentFileExporter() {
                // Accepts a selection of exactly one NucleotideGraphSequenceDocument, which is why
                // the methods below read only index 0.
                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                   new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)
                };

                public String getFileTypeDescription() {
                    return "SCF";
                }

                @Override
                public String getUniqueId() {
                    return "scf";
                }

                public String getDefaultExtension() {
                    return SCF_EXTENSION;
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                // If the original cannot be found, the method shows no options; export then
                // repeats the lookup and its IOException reaches the caller.
                public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
                    try {
                        getOriginalDocument(annotatedDocuments[0], SCFPluginDocument.class, SCF_EXTENSION);
                    } catch (IOException e) {
                        return null;
                    }

                    return createExportOptions(SCF_EXTENSION);
                }

                public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
                    // Writes the stored raw bytes of the original SCF file, so edits made to the
                    // sequence afterwards are not included.
                    SCFPluginDocument scfDoc = (SCFPluginDocument)getOriginalDocument(documents[0], SCFPluginDocument.class, SCF_EXTENSION);
                    scfDoc.exportToFile(file);
                }
            },
            new ABIDocumentExporter()
    };

    /**
     * Options are keyed by extension, so each format keeps its own saved choice;
     * restorePreferences must run before "remember" is read, and a true value returns null so no
     * panel is shown.
     */
    private static Options createExportOptions(String extension) {
        Options options = new Options(ChromatographPlugin.class, extension);
        options.addLabel("<html>Exporting to " + extension + " will export the original source chromatogram.<br><br><strong>Any " +
                "changes that have been made to the sequence will not be included in the file.</strong></html>", false, true);

        options.beginAlignHorizontally(null, true);
        options.addBooleanOption("remember", "Don't show this again", false);
        // The empty label fills the rest of the horizontal row after the checkbox.
        options.addLabel("");
        options.endAlignHorizontally();

        options.restorePreferences();
        if(((Boolean)options.getValue("remember"))) {
            return null;
        }else {
            return options;
        }
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class, IconUtilities.getIcons("chromatogram32.png")),
        };
    }

    static PluginDocument getOriginalDocument(AnnotatedPluginDocument annotatedDocument, Class originalDocumentClass, String extension) throws IOException {
        // Built once up front and thrown from every failure branch below, so all failures report
        // the same message.
        IOException exception = new IOException("Cannot export to " + extension + " - original " + extension + " source could not be found for this sequence. It may have "+
                    "been imported from a different format or in an older version of " + Geneious.getName() + ".");

        PluginDocument doc = annotatedDocument.getDocumentOrNull();
        // The instanceof test already rejects null; only a DefaultNucleotideGraphSequence can
        // point back to an original.
        if(doc != null && doc instanceof DefaultNucleotideGraphSequence) {
            List<URN> referencedDocumentUrns = ((DefaultNucleotideGraphSequence)doc).getReferencedDocumentUrns();
            // Exactly one referenced URN is required; zero or several are treated as an unknown
            // source.
            if(referencedDocumentUrns.size() != 1) {
                throw exception;
            }
            AnnotatedPluginDocument originalAnnotatedDoc = DocumentUtilities.getDocumentByURN(referencedDocumentUrns.get(0));
            if(originalAnnotatedDoc == null) {
                throw exception;
            }
            doc = originalAnnotatedDoc.getDocumentOrNull();
            // isAssignableFrom also accepts subclasses of the requested class.
            if(doc == null || !originalDocumentClass.isAssignableFrom(doc.getClass())) {
                throw exception;
            }
        }else {
            throw exception;
        }

        return doc;
    }
}

/*
 * Registers the chromatogram importers, exporters and the chromatogram document type. The SCF
 * exporter defined here does not convert the current sequence: it follows the sequence's single
 * referenced-document URN back to the SCF document it was built from and writes that document's
 * raw bytes. Its options panel warns that edits are lost, and it is skipped once the user has
 * ticked the "don't show again" box.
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

public class ChromatographPlugin extends NordedexGeneiousPlugin {

    /**
     * File extensions used as the exporters' default extensions and in user messages.
     */
    static final String AB1_EXTENSION = ".ab1";
    static final String SCF_EXTENSION = ".SCF";

    public String getName() {
        return "Chromatogram importer/exporter";
    }

    public String getDescription() {
        return "Imports and exports chromatogram (traces)";
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Fresh importer instances are created on every call.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new ChromatogramDocumentImporter(),
                new CAFDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentExporters;
    }

    /**
     * Built once per plugin instance, so getDocumentFileExporters returns the same exporter
     * objects each time.
     */
    private DocumentFileExporter[] documentExporters = new DocumentFileExporter[] {
            new DocumentFileExporter() {
                public String getFileTypeDescription() {
                    return "SCF chromatogram";
                }

                public String getUniqueId() {
                    return "scf";
                }

                public String getDefaultExtension() {
                    return SCF_EXTENSION;
                }

                // Exactly one nucleotide graph sequence document must be selected.
                private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)
                };

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public Options getOptions() {
                    return buildExportOptions(SCF_EXTENSION);
                }

                // Returns null instead of the warning panel when no original SCF source can be
                // found for the selection.
                public Options getOptions(AnnotatedPluginDocument[] documents) {
                    try {
                        findOriginalDocument(documents[0], SCFPluginDocument.class, SCF_EXTENSION);
                    } catch (IOException e) {
                        return null;
                    }
                    return buildExportOptions(SCF_EXTENSION);
                }

                // Only the first selected document is used; exportOriginal still refuses if the
                // SCF document itself has been modified.
                public void export(File saveAs, AnnotatedPluginDocument[] document, ProgressListener progressListener, Options options) throws IOException {
                    AbiOrScfDocument seq = (AbiOrScfDocument)findOriginalDocument(document[0], SCFPluginDocument.class, SCF_EXTENSION);
                    seq.exportOriginal(saveAs);
                }
            },
            new ABIDocumentExporter()
    };

    /**
     * After restorePreferences loads the saved checkbox value, a ticked "remember" box yields
     * null, meaning no panel is shown.
     */
    private static Options buildExportOptions(String fileExtension) {
        Options out = new Options(ChromatographPlugin.class, fileExtension);
        out.addLabel("<html>Exporting to " + fileExtension + " will export the original source chromatogram.<br><br><strong>Any changes that have been made to the sequence will not be included in the file.</strong></html>", false, true);
        out.beginAlignHorizontally(null, true);
        out.addBooleanOption("remember", "Don't show this again", false);
        out.addLabel("");
        out.endAlignHorizontally();
        out.restorePreferences();
        return (Boolean) out.getValue("remember") ? null : out;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {
                new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class,
                        IconUtilities.getIcons(new String[] {"chromatogram32.png", "chromatogram48.png", "chromatogram64.png"})
                )
        };
    }


    /**
     *
     * @param nucleotideDocument The document exported from the specified format having been imported into Geneious
     * @param abiOrScfDocumentClass The concrete class of AbiDocument or SCFDocument to search for as the original document
     * @param nameOfFormatForUserMessages The name of the chromatogram format for fallback error messages. This is displayed to the user
     * @throws java.io.IOException If a PluginDocument representing original document cannot be found
     */
    static PluginDocument findOriginalDocument(AnnotatedPluginDocument nucleotideDocument, Class abiOrScfDocumentClass, String nameOfFormatForUserMessages) throws IOException {
        // One exception is built up front and thrown on every failed lookup path below.
        IOException exception = new IOException("Cannot export to " + nameOfFormatForUserMessages + " - original " + nameOfFormatForUserMessages + " source could not be found for this sequence. " +
                "It may have been imported from a different format or in an older version of " + Geneious.getName() + ".");
        PluginDocument seq = nucleotideDocument.getDocumentOrNull();
        // Only DefaultNucleotideGraphSequence instances carry the reference used here, and exactly
        // one referenced URN is accepted; zero or two URNs both fail.
        if (seq != null && seq instanceof DefaultNucleotideGraphSequence) {
            List<URN> urnList = ((DefaultNucleotideGraphSequence)seq).getReferencedDocumentUrns();
            if (urnList.size() != 1) throw exception;
            AnnotatedPluginDocument pd = DocumentUtilities.getDocumentByURN(urnList.get(0));
            // The referenced URN may no longer resolve to a document, which also counts as no
            // original found.
            if (pd == null) throw exception;
            PluginDocument doc = pd.getDocumentOrNull();
            // isAssignableFrom also accepts subclasses of the requested class.
            if (doc != null && abiOrScfDocumentClass.isAssignableFrom(doc.getClass())) return doc;
            throw exception;
        }
        throw exception;
    }
}

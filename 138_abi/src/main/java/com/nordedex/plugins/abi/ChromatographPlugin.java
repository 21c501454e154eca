/*
 * Registers a plugin that imports chromatogram files and exports a selected chromatogram sequence
 * as SCF or ABI. Export does not write the sequence as it currently stands. It looks up the single
 * source document the sequence references, checks its class, and writes that document out.
 * getExportOptions builds the warning dialog that export shows, and returns null once the user has
 * ticked "Don't show this again".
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
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

public class ChromatographPlugin extends NordedexGeneiousPlugin {
    /**
     * Used as the default export extension, as the options key, and inside the warning and error
     * messages.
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
        return "2026.1.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * Builds fresh importer instances on each call, unlike the exporters, which live in a shared
     * field.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new ChromatogramDocumentImporter(), new CAFDocumentImporter()};
    }

    /**
     * Returns the same array every time, so each call hands out the same exporter instances.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    /**
     * An anonymous SCF exporter sits next to ABIDocumentExporter; the SCF one relies on
     * getOriginalDocument and getExportOptions below.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{new DocumentFileExporter() {
        // Limits the selection to one nucleotide graph sequence document, which is why the methods
        // below read only index 0.
        private final DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)};
        public String getFileTypeDescription() {
            return "SCF chromatogram";
        }

        public String getUniqueId() {
            return "scf";
        }

        public String getDefaultExtension() {
            return SCF_EXTENSION;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        @Override
        public Options getOptions() {
            return getExportOptions(SCF_EXTENSION);
        }

        // Checks the source first, so a sequence with no SCF original gets null instead of the
        // warning options.
        @Override
        public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
            try {
                getOriginalDocument(documentsToExport[0], SCFPluginDocument.class, SCF_EXTENSION);
            } catch (IOException e) {
                return null;
            }
            return getExportOptions(SCF_EXTENSION);
        }

        public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
            // A source whose class is not SCFPluginDocument makes getOriginalDocument throw an
            // IOException before the cast, so the export fails with that message.
            SCFPluginDocument scfdoc = (SCFPluginDocument) getOriginalDocument(documents[0], SCFPluginDocument.class, SCF_EXTENSION);
            ((AbiOrScfDocument) scfdoc).a(file);
        }
    }, new ABIDocumentExporter()};

    /**
     * The extension names the options and appears in the warning text, so SCF and ABI keep
     * separate saved "remember" choices.
     */
    private static Options getExportOptions(String extension) {
        Options options = new Options(ChromatographPlugin.class, extension);
        options.addLabel("<html>Exporting to " + extension + " will export the original source chromatogram." +
                "<br><br><strong>Any changes that have been made to the sequence will not be included in the file." +
                "</strong></html>", false, true);
        // Puts the checkbox and an empty label on one horizontal row.
        options.beginAlignHorizontally(null, true);
        options.addBooleanOption("remember", "Don't show this again", false);
        options.addLabel("");
        options.endAlignHorizontally();
        // The check below runs after saved preferences are restored, so a box ticked on an earlier
        // export makes this return null.
        options.restorePreferences();
        if((Boolean)options.getValue("remember")) {
            return null;
        }
        return options;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[] {new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class, StandardIcons.chromatogram.getIcons())};
    }

    /**
     * Returns the single source document referenced by the given sequence, if it is of the given class.
     */
    static PluginDocument getOriginalDocument(AnnotatedPluginDocument document, Class documentClass, String extension) throws IOException {
        // Builds one exception up front and throws it from every failed check below, so the user
        // sees the same message whatever the cause.
        final IOException exception = new IOException("Cannot export to " + extension + " - original " + extension + " source could not be found for this sequence. It may have been imported from a different format or in an older version of " + Geneious.getName() + ".");

        PluginDocument pluginDocument = document.getDocumentOrNull();
        // Only a DefaultNucleotideGraphSequence exposes the referenced document URNs this method
        // needs.
        if(pluginDocument == null || !(pluginDocument instanceof DefaultNucleotideGraphSequence)) {
            throw exception;
        }
        DefaultNucleotideGraphSequence doc = (DefaultNucleotideGraphSequence)pluginDocument;

        List<URN> urns = doc.getReferencedDocumentUrns();
        // Needs exactly one reference: a sequence that references zero or two documents is
        // rejected, because neither case picks out one original.
        if(urns.size() != 1) {
            throw exception;
        }

        AnnotatedPluginDocument ab1AnnotatedDoc = DocumentUtilities.getDocumentByURN(urns.get(0));
        if(ab1AnnotatedDoc == null) {
            throw exception;
        }
        PluginDocument ab1 = ab1AnnotatedDoc.getDocumentOrNull();
        // isAssignableFrom also accepts subclasses of the requested class. A referenced ABI
        // document fails an SCF request unless it extends SCFPluginDocument.
        if(ab1 == null || !documentClass.isAssignableFrom(ab1.getClass())) {
            throw exception;
        }
        return ab1;
    }
}

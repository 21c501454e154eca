/*
 * Registers chromatogram support with the plugin host: two importers, two exporters and one
 * document type for nucleotide graph sequences. The SCF exporter does not write the sequence as
 * edited. It follows the sequence's single referenced URN to the source document, requires that
 * document to be an SCF document, and hands it the target file. Both SCF option methods show a
 * shared warning panel, and its "Don't show this again" flag is restored from saved preferences. A
 * missing or mismatched source makes the shared lookup throw an IOException.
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

    public String getName() {
        return "Chromatogram importer/exporter";
    }

    public String getDescription() {
        return "Imports and exports chromatogram (traces)";
    }

    public String getVersion() {
        return "9.1.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * A new importer array is built on every call, while the exporters come from one array held by
     * the plugin instance.
     */
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{
                new ChromatogramDocumentImporter(),
                new CAFDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return documentFileExporters;
    }

    final static String AB1_EXTENSION = ".ab1";
    final static String SCF_EXTENSION = ".SCF";

    /**
     * The array is built once per plugin instance, so each getDocumentFileExporters call returns
     * the same exporter objects.
     */
    private DocumentFileExporter[] documentFileExporters = new DocumentFileExporter[]{
            new DocumentFileExporter() {
                private final DocumentSelectionSignature[] selectionSignatures =
                        new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideGraphSequenceDocument.class, 1, 1)};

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

                @Override
                public Options getOptions(AnnotatedPluginDocument[] document) {
                    try {
                        getSourceDocument(document[0], SCFPluginDocument.class, SCF_EXTENSION);
                    } catch (IOException e) {
                        return null;
                    }
                    return getExportOptions(SCF_EXTENSION);
                }

                // The options argument is not read, and the exported bytes come from the source
                // document rather than from the selected sequence.
                public void export(File file, AnnotatedPluginDocument[] document, ProgressListener progressListener, Options ignored) throws IOException {
                    SCFPluginDocument source = (SCFPluginDocument) getSourceDocument(document[0], SCFPluginDocument.class, SCF_EXTENSION);
                    ((AbiOrScfDocument) source).a(file);
                }
            },
            new ABIDocumentExporter()
    };

    /**
     * The extension is used both as the preference key for the Options and as the text in the
     * warning.
     */
    private static Options getExportOptions(String extension) {
        Options options = new Options(ChromatographPlugin.class, extension);
        options.addLabel("<html>Exporting to " + extension + " will export the original source chromatogram.<br><br>" +
                "<strong>Any changes that have been made to the sequence will not be included in the file.</strong></html>", false, true);
        options.beginAlignHorizontally(null, true);
        options.addBooleanOption("remember", "Don't show this again", false);
        options.addLabel("");
        options.endAlignHorizontally();
        // Saved preferences must be restored before the "remember" value is read; without this
        // step the check below would always see the default false.
        options.restorePreferences();
        // Once the user has ticked "remember" and that value is saved, later calls return null and
        // the warning is skipped.
        return (Boolean)options.getValue("remember") ? null : options ;
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Chromatogram", NucleotideGraphSequenceDocument.class, IconUtilities.getIcons("chromatogram32.png"))
        };
    }

    // Finds the single original chromatogram document the sequence was imported from.
    static PluginDocument getSourceDocument(AnnotatedPluginDocument document, Class documentClass, String extension) throws IOException {
        // One exception object with a single message is built up front and thrown for every
        // failure case below.
        IOException e = new IOException("Cannot export to " + extension + " - original " + extension + " source could not be found for this sequence. " +
                "It may have been imported from a different format or in an older version of " + Geneious.getName() + ".");
        PluginDocument doc = document.getDocumentOrNull();
        if (doc == null || !(doc instanceof DefaultNucleotideGraphSequence)) {
            throw e;
        }
        List<URN> sources = ((DefaultNucleotideGraphSequence)doc).getReferencedDocumentUrns();
        // Both zero and several referenced URNs are rejected, for example a sequence built from
        // two traces has size 2 and is refused.
        if (sources.size() != 1) {
            throw e;
        }
        AnnotatedPluginDocument source = DocumentUtilities.getDocumentByURN(sources.get(0));
        // The referenced URN may no longer resolve to a document, for example after the source was
        // deleted.
        if (source == null) {
            throw e;
        }
        PluginDocument pluginDocument = source.getDocumentOrNull();
        // isAssignableFrom also accepts subclasses of the requested class, and a null or unloaded
        // document fails this check.
        if (pluginDocument == null || !(documentClass.isAssignableFrom(pluginDocument.getClass()))) {
            throw e;
        }
        return pluginDocument;
    }
}

/*
 * Exports one sequence alignment as pretty-printed JSON. export rejects more than one document and
 * any document that fails to load, then checks the sequence count through
 * ensureNumberOfSequencesIsUnderLimit. Only after that does it convert with
 * ConversionUtilities.toJsonAlignment and write through the shared JacksonUtilities mapper.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.jsonimportexport.transfer.JsonAlignment;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class JsonAlignmentExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "JSON (Alignments)";
    }

    public String getDefaultExtension() {
        return ".json";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // One or more alignments may be selected, so the single-alignment rule is enforced in
        // export.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions() {
        return new JsonAlignmentExporterOptions();
    }

    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return getOptions();
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        JsonAlignmentExporterOptions alignmentOptions = (JsonAlignmentExporterOptions)options;
        if (documents.length > 1) {
            // The DocumentOperationException is wrapped because export may only throw IOException.
            throw new IOException(new DocumentOperationException("Cannot export more than one alignment at a time"));
        }
        // A null result means the document could not be loaded, and that is reported before the
        // cast below.
        PluginDocument pluginDoc = documents[0].getDocumentOrNull();
        if(pluginDoc == null) {
            throw new IOException("Failed to load " + documents[0]);
        }
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDoc;
        // The size check runs before conversion, so an oversized alignment fails without doing the
        // conversion work.
        ensureNumberOfSequencesIsUnderLimit(alignment, alignmentOptions);
        JsonAlignment jsonAlignment = ConversionUtilities.toJsonAlignment(alignment);

        JacksonUtilities.MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, jsonAlignment);
    }

    public static void ensureNumberOfSequencesIsUnderLimit(SequenceAlignmentDocument alignment, JsonAlignmentExporterOptions options) throws IOException {
        int maxAlignmentSizeOption = options.getMaxAlignmentSizeOption();
        int numberOfSequences = alignment.getNumberOfSequences();

        // A limit of 0 disables the check, and equality passes. With limit 100, an alignment of
        // 100 sequences exports, while one of 150 throws with a message naming both numbers.
        if (maxAlignmentSizeOption > 0 && numberOfSequences > maxAlignmentSizeOption) {
            throw new IOException(new DocumentOperationException("Alignment size of " + numberOfSequences + " exceeded the max alignment size of " + maxAlignmentSizeOption));
        }
    }
}

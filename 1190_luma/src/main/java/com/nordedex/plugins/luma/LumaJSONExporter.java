/*
 * Exports the selected nucleotide sequences as newline-delimited JSON for Luma. The options are
 * cast to the send-designs options that getOptions builds, and predicted products are resolved
 * once for all documents. Unresolved regions are logged. Each document is then turned into export
 * records by SendConstructDesignsOperation.buildConstructExport, and the collected records are
 * streamed to the file with Jackson. The exporter's options add a hidden user-name override to the
 * shared send-designs options.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.nordedex.plugins.luma.predictedproducts.ProductSpecifier;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/// Export sequences to new-line delimited JSON for Luma.
public class LumaJSONExporter extends DocumentFileExporter {
    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, final Options options) throws IOException {
        // The options must be AbstractSendConstructDesignsOptions, as getOptions returns. Any
        // other type throws ClassCastException.
        var options2 = (AbstractSendConstructDesignsOptions) options;
        List<ExportData> exportDatas = new ArrayList<>();
        LumaExportDataMetadataBuilder metaBuilder = LumaExportDataMetadataBuilder.forGeneiousLumaExport(options2);
        var warnings = new SendConstructDesignsOperation.SubmissionWarnings();
        ProductSpecifier specifier;
        try {
            // The result is null when the predicted-product box is unticked. The checked exception
            // is wrapped in IOException to fit export's signature.
            specifier = options2.getPredictedProducts(documents);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }
        if(specifier != null) {
            // Warnings are formatted with the specifier's describe. A non-null describe(false)
            // result is only logged, and the export carries on.
            warnings.setWarningFormatter(specifier::describe);
            String productsProblems = specifier.describe(false);
            if(productsProblems != null) {
                Logs.warning("Unable to determine some predicted products; no product will be exported for the " +
                        "following documents and regions:\n" + productsProblems);
            }
        }
        // Every record is appended to exportDatas in input order before the file is opened, so a
        // failure here, rethrown unchecked, leaves the file untouched.
        for(var ctx : documents) {
            try {
                SendConstructDesignsOperation.buildConstructExport(exportDatas, warnings, ctx, metaBuilder, options2, specifier);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // Each record is written as one JSON value followed by "\n", so two records give two
        // lines. Leaving the try block closes the writer.
        try (SequenceWriter sw = new JsonMapper()
                .writer()
                // Use a new line delimiter between JSON items.
                .withRootValueSeparator("\n")
                .writeValues(new FileOutputStream(file))) {
            for(var data : exportDatas) {
                sw.write(data);
            }
        }
    }

    @Override
    public String getFileTypeDescription() {
        return "Luma new-line delimited JSON";
    }

    @Override
    public String getDefaultExtension() {
        return ".lumajson";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions() {
        // With no documents, the re-upload warning in the options stays hidden.
        return getOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        try {
            AbstractSendConstructDesignsOptions options = new LumaJSONExporterSendConstructDesignsOptions(documentsToExport);
            // Adds a hidden string option "userNameOverride", which defaults to the current
            // Geneious history user name.
            var authOption = options.addStringOption("userNameOverride",
                    "User name", DocumentHistory.getUserName());
            authOption.setHidden();
            return options;
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fixes auto-detection of products on and leaves autodetect enabled even without annotations.
     * The no-argument constructor passes an empty document array.
     */
    public static class LumaJSONExporterSendConstructDesignsOptions extends AbstractSendConstructDesignsOptions {
        public LumaJSONExporterSendConstructDesignsOptions() throws DocumentOperationException {
            this(new AnnotatedPluginDocument[]{});
        }

        public LumaJSONExporterSendConstructDesignsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            super(documents, true, false);
        }
    }
}

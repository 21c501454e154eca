/*
 * Writes the selected nucleotide sequences to a file as newline-delimited JSON for Luma, reusing
 * the send-construct-designs logic. getOptions builds a
 * LumaJSONExporterSendConstructDesignsOptions with a hidden user-name option, and export expects
 * to get that same object back. From it, export computes the predicted-product regions, turns each
 * document into ExportData entries through SendConstructDesignsOperation.buildDocumentExportData,
 * and only then writes the collected entries, one root value each.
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
import com.nordedex.plugins.luma.predictedproducts.ExtractedRegions;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class LumaJSONExporter extends DocumentFileExporter {

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // The cast needs options made by getOptions; any other Options type fails here with a
        // ClassCastException.
        final AbstractSendConstructDesignsOptions constructOptions = ((AbstractSendConstructDesignsOptions) options);
        final List<ExportData> exportData = new ArrayList<>();
        final LumaExportDataMetadataBuilder builder = LumaExportDataMetadataBuilder.forGeneiousLumaExport(constructOptions);
        final SendConstructDesignsOperation.SendConstructDesignsWarnings warnings = new SendConstructDesignsOperation.SendConstructDesignsWarnings();
        final ExtractedRegions predictedProductRegions;
        // A DocumentOperationException is rewrapped as IOException, the only checked exception
        // this override declares.
        try {
            predictedProductRegions = constructOptions.computeSelectedIntervals(documents);
        } catch (DocumentOperationException e) {
            throw new IOException(e);
        }
        // computeSelectedIntervals may return null; then no predicted-product warnings are
        // registered, and null is passed to each document's build.
        if (predictedProductRegions != null) {
            warnings.setPredictedProductsErrors(predictedProductRegions::errors);
            // errors(false) gives null when every region was resolved, so the warning is logged
            // only when some products could not be determined.
            final String predictedProductErrors = predictedProductRegions.errors(false);
            if(predictedProductErrors != null) {
                Logs.warning("Unable to determine some predicted products; no product will be exported for the following documents and regions:\n" + predictedProductErrors);
            }
        }
        // All entries are built before the file is opened, so a document that fails, rethrown
        // unchecked, stops the export before anything is written.
        for (final AnnotatedPluginDocument document : documents) {
            try {
                SendConstructDesignsOperation.buildDocumentExportData(exportData, warnings, document, builder, constructOptions, predictedProductRegions);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // Each ExportData becomes its own compact root JSON value with a newline between values,
        // so three entries give three lines; try-with-resources closes the writer even if a write
        // fails.
        try (final SequenceWriter writer = new JsonMapper().writer().withRootValueSeparator("\n").writeValues(new FileOutputStream(file))) {
            for (ExportData uploadDataElement : exportData) {
                writer.write(uploadDataElement);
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
        // Enabled for one or more nucleotide sequence documents.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(
                    NucleotideSequenceDocument.class,
                    1, Integer.MAX_VALUE
            )
        };
    }

    @Override
    public Options getOptions() {
        // With no selection, the options are built against an empty document array.
        return getOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        try {
            final AbstractSendConstructDesignsOptions sendConstructDesignsOptions = new LumaJSONExporterSendConstructDesignsOptions(documentsToExport);
            // The option is hidden, so it is not shown in the dialog but still carries the current
            // document-history user name as its value.
            final Options.StringOption userNameOption = sendConstructDesignsOptions.addStringOption("userNameOverride", "User name", DocumentHistory.getUserName());
            userNameOption.setHidden();
            return sendConstructDesignsOptions;
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static class LumaJSONExporterSendConstructDesignsOptions extends AbstractSendConstructDesignsOptions {

        /**
         * Delegates with an empty array so the options can be created without any documents.
         */
        public LumaJSONExporterSendConstructDesignsOptions() throws DocumentOperationException {
            this(new AnnotatedPluginDocument[0]);
        }

        public LumaJSONExporterSendConstructDesignsOptions(final AnnotatedPluginDocument[] documents) throws DocumentOperationException {
            super(documents, true, false);
        }
    }
}

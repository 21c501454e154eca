/*
 * Exports nucleotide sequence documents to a newline-delimited JSON file for Luma. The options are
 * the shared construct design options with the manual product checkbox shown, plus a hidden user
 * name that defaults to the current user. Export first builds every ExportData record through
 * SendConstructDesignsOperation.buildExportData, using metadata derived from the options, and only
 * then opens the file and writes one record per line with Jackson.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ExportData;
import com.nordedex.plugins.luma.models.LumaExportDataMetadataBuilder;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

public class LumaJSONExporter extends DocumentFileExporter {

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Only options from getOptions, or another AbstractSendConstructDesignsOptions, can be
        // used; any other type fails this cast.
        AbstractSendConstructDesignsOptions lumaJSONExporterSendConstructDesignsOptions = (AbstractSendConstructDesignsOptions)options;

        List<ExportData> exportDataList = new ArrayList<>();
        List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<>();
        LumaExportDataMetadataBuilder metadata = LumaExportDataMetadataBuilder.forGeneiousLumaExport(lumaJSONExporterSendConstructDesignsOptions);
        for (AnnotatedPluginDocument document : documents) {
            try {
                // Each document gets fresh empty maps; a DocumentOperationException is wrapped
                // because export may only throw IOException.
                SendConstructDesignsOperation.buildExportData(exportDataList, pendingDocuments, document, metadata, lumaJSONExporterSendConstructDesignsOptions, new HashMap<>(), new HashMap<>());
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }
        JsonMapper jsonMapper = new JsonMapper();
        // The file is opened only after all records are built, so a failure while building writes
        // nothing; the separator puts each record on its own line.
        try(SequenceWriter sequenceWriter = jsonMapper.writer().withRootValueSeparator("\n").writeValues(new FileOutputStream(file))) {
            for (ExportData exportData : exportDataList) {
                sequenceWriter.write(exportData);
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
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions() {
        // With no documents there are no annotations, so the region combos show only the
        // placeholder.
        return this.getOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        try {
            LumaJSONExporterSendConstructDesignsOptions lumaJSONExporterSendConstructDesignsOptions = new LumaJSONExporterSendConstructDesignsOptions(documentsToExport);
            lumaJSONExporterSendConstructDesignsOptions.addStringOption("userNameOverride", "User name", DocumentHistory.getUserName()).setHidden();
            return lumaJSONExporterSendConstructDesignsOptions;
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static class LumaJSONExporterSendConstructDesignsOptions extends AbstractSendConstructDesignsOptions {

        public LumaJSONExporterSendConstructDesignsOptions() throws DocumentOperationException {
            this(new AnnotatedPluginDocument[0]);
        }

        public LumaJSONExporterSendConstructDesignsOptions(AnnotatedPluginDocument[] seqs) throws DocumentOperationException {
            // True keeps the manual product checkbox visible and enabled.
            super(seqs, true);

        }
    }
}

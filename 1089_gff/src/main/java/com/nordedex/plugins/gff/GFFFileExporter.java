/*
 * Exports the annotations of selected sequence documents as GFF3 text. It opens a print writer on
 * the target file and hands that writer, the documents and the chosen options to a GffWriter. The
 * platform gets a GffExportOptions from getOptions and passes it back into export, which casts it
 * to that type.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * GFFFileExporter is an implementation of a DocumentFileExporter that writes the annotations
 * of nucleotide and protein sequences to GFF3 files.
 */
public class GFFFileExporter extends DocumentFileExporter
{

    public String getFileTypeDescription()
    {
        return "GFF3 annotations";
    }

    public String getDefaultExtension()
    {
        return ".gff";
    }

    public String getUniqueId()
    {
        return "gff";
    }

    /**
     * @return the object that determines what types of document we can export (in this case only sequences)
     */
    public DocumentSelectionSignature[] getSelectionSignatures()
    {
        // Accepts selections of one or more sequences, with no upper limit on the count.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions()
    {
        return new GffExportOptions();
    }        
    
    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                       Options options) throws IOException {

        // Without options the output format cannot be chosen, so the export stops before the
        // target file is opened.
        if (options == null) {
            throw new IOException("Could not load documents");
        }
        SafePrintWriter psw = null;
        // The finally block closes the writer even when writing fails part way through.
        try {
            psw = new SafePrintWriter(new FileWriter(file));
            createWriter().writeDocuments(file, psw, annotatedDocuments, (GffExportOptions)options);
        }
        finally {
            if(psw != null) {
                psw.close();
            }
        }
   }

    /**
     * Kept as a separate method so a subclass can supply its own writer without changing export.
     */
    protected GffWriter createWriter() {
        return new GffWriter();
    }
}

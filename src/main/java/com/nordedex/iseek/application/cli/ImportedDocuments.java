/*
 * Result of importFilesAndMapUrns: the documents not referenced by the given URNs, plus the
 * ".geneious" import result, which is null if no such file was imported.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.iseek.application.LocalImportResult;

import java.util.List;

import javax.annotation.Nullable;

public class ImportedDocuments {
    public final List<AnnotatedPluginDocument> documents;
    @Nullable
    public final LocalImportResult info;

    public ImportedDocuments(List<AnnotatedPluginDocument> documents, @Nullable LocalImportResult info) {
        this.documents = documents;
        this.info = info;
    }
}

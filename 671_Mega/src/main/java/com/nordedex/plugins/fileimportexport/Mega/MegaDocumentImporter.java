/*
 * Imports a MEGA alignment file as one annotated alignment document. importDocuments opens the
 * file and always closes the reader, while importDocument discards the first line and then builds
 * a chain of readers over one shared line reader, each given a value from the one before, so they
 * must be created in this order. The sequences and alignment strings gathered by the last reader
 * become a DefaultAlignmentDocument. Exactly one document is passed to the callback, with its
 * description set when one is found.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import jebl.util.ProgressListener;

class MegaDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".meg"};
    }

    public String getFileTypeDescription() {
        return "MEGA alignment";
    }

    public String getUniqueId() {
        return "mega";
    }

    /**
     * Trimming and lower-casing let leading whitespace and any case pass, so "  #MEGA" is
     * accepted, while every other start is rejected outright.
     */
    public AutoDetectStatus tentativeAutoDetect(File f, String firstFewBytesAsString) {
        return firstFewBytesAsString.trim().toLowerCase().startsWith("#mega") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        // The finally block closes the reader even when parsing or the callback throws.
        try {
            importDocument(file, callback, reader);
        } finally {
            reader.close();
        }
    }

    private void importDocument(File file, ImportCallback callback, Reader reader) throws IOException, DocumentImportException {

        BufferedReader lineReader = new com.nordedex.fileimportexport.e(reader);
        // The first line is consumed without checking it, so a file imported without
        // auto-detection still loses its first line here.
        lineReader.readLine(); // #MEGA tag

        String line = lineReader.readLine();
        // Each reader takes the value returned by the previous one's b() as its starting line, so
        // swapping any two constructions would hand a reader the wrong line.
        f titleReader = new f("TITLE", lineReader, line);

        b commentReader = new b(lineReader, titleReader.b());
        f descriptionReader = new f("DESCRIPTION", lineReader, commentReader.b());
        a parametersFileReader = new a(lineReader, descriptionReader.b());
        b.a type = commentReader.a();
        e fastaFileReader = new e(file, lineReader, parametersFileReader.b(), type);
        String title = titleReader.a();
        if (title == null) {
            // The fallback title is the file name up to its first dot: "primates.v2.meg" gives
            // "primates", and a name without a dot is used whole.
            String filename = file.getName();
            title = filename.indexOf(".") == -1 ? filename : filename.substring(0, filename.indexOf("."));
        }

        String[] alignment = fastaFileReader.c().toArray(new String[0]);
        SequenceDocument[] sequences = fastaFileReader.a().toArray(new SequenceDocument[0]);

        DefaultAlignmentDocument document;
        // Any exception from building the document is rethrown as DocumentImportException with the
        // same message and cause.
        try {
            document = new DefaultAlignmentDocument(sequences, alignment, "", null, title, ProgressListener.EMPTY);
        } catch (Exception e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        AnnotatedPluginDocument annotatedDocument = toAnnotatedDocument(document);

        String description = descriptionReader.a();
        // The value from descriptionReader takes precedence, and parametersFileReader's value is
        // used only when the first is null.
        if (description == null) {
            description = parametersFileReader.a();
        }

        if (description != null) {
            annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        }

        callback.addDocument(annotatedDocument);

    }

    /**
     * Being protected, this wrapping step can be overridden by a subclass.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }
}

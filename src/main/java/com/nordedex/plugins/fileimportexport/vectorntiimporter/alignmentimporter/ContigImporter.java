/*
 * Parses a Contig Express store and hands the documents to an import callback. importDocuments
 * first reads a table of sequence documents keyed by id into documentsById, which must be filled
 * before any folder is read. It then walks the folder tree, where each folder lists contigs whose
 * rows refer to those ids. Every sequence used by a contig is recorded in importedDocuments. Each
 * contig's rows are padded with terminal gaps and wrapped in an alignment document flagged as a
 * contig. Sequences used by no contig are added under the base folder afterwards, or all sequences
 * are added directly when there are no folders.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseDate;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseInteger;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipLines;
import static com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.skipObjects;

/**
 * Parser for Contig Express stores.
 */
class ContigImporter {
    /**
     * Returns false when the first two lines cannot be skipped (an empty store); otherwise it
     * reads the document table, the folders and two trailing objects, then returns true.
     */
    boolean importDocuments(DocumentFileImporter.ImportCallback callback, BufferedReader reader, String folderName) throws IOException, DocumentImportException {
        if (!skipLines(reader, 2)) {
            return false;  // Empty Contig Express store
        }
        // This must come before addDocuments, because readSequenceEntry resolves each contig row
        // through this map.
        documentsById = readDocumentsById(reader);
        skipLines(reader, 1);
        addDocuments(callback, reader, folderName);
        skipObjects(reader, 2);
        return true;
    }

    private void addDocuments(DocumentFileImporter.ImportCallback callback, BufferedReader reader, String folderName) throws DocumentImportException, IOException {
        int folderCount = new PipeDelimitedLine(reader).getIntToken(2);
        // With no folders, every sequence document is added without a folder path. Otherwise the
        // leftover set is computed only after addFolderDocuments has filled importedDocuments.
        if (folderCount == 0) {
            for (AnnotatedPluginDocument document : documentsById.values()) {
                callback.addDocument(document);
            }
            skipLines(reader, 1);
        } else {
            addFolderDocuments(callback, reader, folderCount, folderName);
            Set<AnnotatedPluginDocument> remainingDocuments = new HashSet<AnnotatedPluginDocument>(documentsById.values());
            remainingDocuments.removeAll(importedDocuments);
            for (AnnotatedPluginDocument document : remainingDocuments) {
                callback.addDocument(document, ProgressListener.EMPTY, folderName);
            }
        }
    }

    /**
     * Recursive. Each entry adds its folder's contigs, then reads a sub-folder count; a positive
     * count recurses with the path extended by the sub-folder's name. For example, base "Import"
     * with folder "A" containing "B" puts B's contigs under Import/A/B.
     */
    private void addFolderDocuments(DocumentFileImporter.ImportCallback callback, BufferedReader reader, int folderCount, String folderName) throws IOException, DocumentImportException {
        for (int i = 0; i < folderCount; ++i) {
            String subFolderName = readFolderName(reader, callback, folderName);
            int subFolderCount = new PipeDelimitedLine(reader).getIntToken(2);
            if (subFolderCount > 0) {
                addFolderDocuments(callback, reader, subFolderCount, folderName + File.separator + subFolderName);
            } else {
                skipObjects(reader, 1);
            }
            skipObjects(reader, 1);
        }
        skipObjects(reader, 1);
    }

    /**
     * Maps id to sequence document; filled by importDocuments and read by readSequenceEntry.
     */
    Map<Integer, AnnotatedPluginDocument> documentsById = new HashMap<Integer, AnnotatedPluginDocument>();
    /**
     * Sequence documents referenced by at least one contig, used to find the ones left unplaced.
     */
    Set<AnnotatedPluginDocument> importedDocuments = new HashSet<AnnotatedPluginDocument>();

    /**
     * The folder name is token 2 of the line after a skipped one, followed by a contig count. Each
     * contig is added at once under parentFolder/folderName, but only the bare name is returned.
     */
    private String readFolderName(BufferedReader reader, DocumentFileImporter.ImportCallback callback, String parentFolder) throws IOException, DocumentImportException {
        skipLines(reader, 1);
        String folderName = new PipeDelimitedLine(reader).getToken(2);
        String folder = parentFolder + File.separator + folderName;
        int documentCount = new PipeDelimitedLine(reader).getIntToken(2);
        for (int i = 0; i < documentCount; ++i) {
            AnnotatedPluginDocument document = readDocument(reader);
            callback.addDocument(document, ProgressListener.EMPTY, folder);
        }
        skipObjects(reader, 2);
        return folderName;
    }

    /**
     * In a contig record, the name is token 2, a line is skipped, the created and loaded dates are
     * tokens 2 and 3, and the row count is token 2 of the next line. The alignment length is
     * peeked before the rows are read, and the loaded date becomes the modified-date field.
     */
    private AnnotatedPluginDocument readDocument(BufferedReader reader) throws DocumentImportException, IOException {
        String name = new PipeDelimitedLine(reader).getToken(2);
        skipLines(reader, 1);
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        Date created = parseDate(line.getToken(2));
        Date loaded = parseDate(line.getToken(3));
        line = new PipeDelimitedLine(reader);
        int sequenceCount = line.getIntToken(2);
        int sequenceLength = readSequenceLength(reader);
        Map<AnnotatedPluginDocument, CharSequence> documentToAlignedSequence = readSequences(reader, sequenceCount, sequenceLength);
        skipObjects(reader, 1);
        skipDocumentMap(reader);
        importedDocuments.addAll(documentToAlignedSequence.keySet());
        DefaultAlignmentDocument document = toAlignmentDocument(documentToAlignedSequence);
        skipObjects(reader, 1);
        return createDocument(name, created, loaded, document);
    }

    /**
     * Each contig carries its own document table. It is fully parsed and then discarded, which
     * moves the reader past it.
     */
    private void skipDocumentMap(BufferedReader reader) throws DocumentImportException, IOException {
        readDocumentsById(reader);
        skipLines(reader, 1);
    }

    private AnnotatedPluginDocument createDocument(String name, Date created, Date loaded, DefaultAlignmentDocument document) {
        document.setName(name);
        document.setContig(true);
        document.setCreationDate(created);
        AnnotatedPluginDocument annDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
        annDocument.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, loaded);
        return annDocument;
    }

    private Map<AnnotatedPluginDocument, CharSequence> readSequences(BufferedReader reader, int count, int length) throws IOException, DocumentImportException {
        Map<AnnotatedPluginDocument, AlignedSequence> map = new LinkedHashMap<AnnotatedPluginDocument, AlignedSequence>();
        for (int i = 0; i < count; ++i) {
            map.putAll(readSequenceEntry(reader, length));
        }
        return alignSequences(map);
    }

    /**
     * Each row gets leading gaps equal to the largest leading count in the map minus its own, and
     * likewise for trailing. For example, with leading counts 2 and 5 the maximum is 5, so the
     * first row gets 3 leading gaps and the second gets 0.
     */
    private Map<AnnotatedPluginDocument, CharSequence> alignSequences(Map<AnnotatedPluginDocument, AlignedSequence> map) {
        int[] maxLeadingTrailing = maxOffsets(map);
        Map<AnnotatedPluginDocument, CharSequence> result = new LinkedHashMap<AnnotatedPluginDocument, CharSequence>();
        for (Map.Entry<AnnotatedPluginDocument, AlignedSequence> entry : map.entrySet()) {
            AlignedSequence alignedSequence = entry.getValue();
            int leadingGaps = maxLeadingTrailing[0] - alignedSequence.getLeadingGaps();
            int trailingGaps = maxLeadingTrailing[1] - alignedSequence.getTrailingGaps();
            SequenceCharSequence seq = SequenceCharSequence.withTerminalGaps(leadingGaps, alignedSequence.getSequence(), trailingGaps);
            result.put(entry.getKey(), seq);
        }
        return result;
    }

    /**
     * Index 0 holds the largest leading count and index 1 the largest trailing count; an empty map
     * gives {0, 0}.
     */
    private int[] maxOffsets(Map<AnnotatedPluginDocument, AlignedSequence> map) {
        int[] maxLeadingTrailing = new int[]{0, 0};
        for (AlignedSequence alignedSequence : map.values()) {
            maxLeadingTrailing[0] = Math.max(maxLeadingTrailing[0], alignedSequence.getLeadingGaps());
            maxLeadingTrailing[1] = Math.max(maxLeadingTrailing[1], alignedSequence.getTrailingGaps());
        }
        return maxLeadingTrailing;
    }

    /**
     * Rows follow the LinkedHashMap's order, which is the order they were read. A document
     * appearing twice keeps only one row, because the map is keyed by document.
     */
    private DefaultAlignmentDocument toAlignmentDocument(Map<AnnotatedPluginDocument, CharSequence> map) {
        AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[map.size()];
        CharSequence[] seqs = new CharSequence[map.size()];
        int i = 0;
        for (Map.Entry<AnnotatedPluginDocument, CharSequence> entry : map.entrySet()) {
            docs[i] = entry.getKey();
            seqs[i++] = entry.getValue();
        }
        return new DefaultAlignmentDocument(docs, seqs, "Assembled in Contig Express", null);
    }

    /**
     * Scans from the mark for the first line where a '|' is immediately followed by a backslash,
     * and parses the integer between them and the first ':'. For example, abc|\120:x gives 120.
     * The reader is then reset so the rows are read from their start.
     */
    private int readSequenceLength(BufferedReader reader) throws IOException, DocumentImportException {
        reader.mark(9999999);
        String line;
        int nameEnd;
        do {
            line = reader.readLine();
            nameEnd = line.indexOf("|");
        } while (nameEnd == -1 || nameEnd >= line.length() - 1 || line.charAt(nameEnd + 1) != '\\');
        int startLength = nameEnd + 2;
        int length = parseInteger(line.substring(startLength, line.indexOf(":")));
        reader.reset();
        return length;
    }

    /**
     * Peeks the id (token 2) and resets, so AlignedSequence parses the whole entry. The id must
     * exist in documentsById, and its document must load as a SequenceDocument. The result is a
     * map with a single entry.
     */
    private Map<AnnotatedPluginDocument, AlignedSequence> readSequenceEntry(BufferedReader reader, int maxLength) throws IOException, DocumentImportException {
        reader.mark(999);
        int documentId = new PipeDelimitedLine(reader).getIntToken(2);
        reader.reset();
        AnnotatedPluginDocument document = documentsById.get(documentId);
        SequenceDocument sequenceDocument = (SequenceDocument) document.getDocumentOrThrow(DocumentImportException.class);
        Map<AnnotatedPluginDocument, AlignedSequence> map = Collections.singletonMap(document, new AlignedSequence(reader, sequenceDocument, maxLength));
        skipLines(reader, 1);
        return map;
    }

    /**
     * The count is token 2. Each document is preceded by two skipped lines; its id is peeked
     * without being consumed, and AlignmentDocumentImporter then parses the document from the same
     * position. A repeated id overwrites the earlier entry.
     */
    private static Map<Integer, AnnotatedPluginDocument> readDocumentsById(BufferedReader reader) throws DocumentImportException, IOException {
        Map<Integer, AnnotatedPluginDocument> documentsById = new HashMap<Integer, AnnotatedPluginDocument>();
        int documentCount = new PipeDelimitedLine(reader).getIntToken(2);
        if (documentCount > 0) {
            for (int i = 0; i < documentCount; ++i) {
                skipLines(reader, 2);
                documentsById.put(readDocumentId(reader), new AlignmentDocumentImporter().readDocument(reader));
            }
        }
        return documentsById;
    }

    /**
     * Takes the id from token 2 of the second line ahead, then resets so the caller reads from
     * where it was.
     */
    private static int readDocumentId(BufferedReader reader) throws IOException, DocumentImportException {
        reader.mark(999);
        skipLines(reader, 1);
        int documentId = new PipeDelimitedLine(reader).getIntToken(2);
        reader.reset();
        return documentId;
    }
}

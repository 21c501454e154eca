/*
 * Imports an AlignX alignment project file. It reads the count of unaligned sequences, parses each
 * sequence record into a document keyed by name, and skips the sections in between. It then reads
 * the aligned entries and pairs each aligned string with its document by name. Two or more matched
 * entries become one alignment document named after the file, while a single entry is imported as
 * a plain sequence. Sequences left out of the alignment are imported on their own, and a cancel
 * through the progress listener ends the import quietly.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import unnamed.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.PipeDelimitedLine;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

public class VectorNtiAlignmentImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".apr"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Vector NTI/AlignX alignment";
    }

    public String getUniqueId() { return "alignX"; }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewLines) {
        // Detection requires the text to begin exactly with "|AlignmentProject", with no leading
        // whitespace allowed.
        return firstFewLines.startsWith("|AlignmentProject") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
        try {
            BufferedReader reader = new BufferedReader(isr);

            // skip "|AlignmentProject|" line, blank line, ATProj line
            VectorNtiUtilities.skipLines(reader, 3);

            // The third token of the project line gives the sequence count, which also caps how
            // many aligned entries are read.
            int numSequences = new PipeDelimitedLine(reader).getIntToken(2);
            if(numSequences < 0)
                throw new DocumentImportException("Negative sequence count");

            Map<String, AnnotatedPluginDocument> documents = new HashMap<String, AnnotatedPluginDocument>();
            TaxonRecordParser taxonRecordParser = new TaxonRecordParser();
            // read the unaligned sequences
            for(int i = 0; i < numSequences; i++) {
                // even if this sequence is imported as a chromatogram instead of a sequence we want all the fields
                // from the chromatogram, so we just ignore the first line it they've given us
                String type = new PipeDelimitedLine(reader).getToken(1);
                boolean chromatogram = false;
                if("IxMolX".equals(type)) {
                    chromatogram = true;
                    VectorNtiUtilities.skipLines(reader, 1);
                }
                AnnotatedPluginDocument document = taxonRecordParser.readDocument(reader);
                if(chromatogram) {
                    // skip last line of chromatogram
                    VectorNtiUtilities.skipLines(reader, 1);
                }
                // A later record with the same name replaces the earlier one in the map.
                documents.put(document.getName(), document);
            }

            // skip the end of the document list and the sections up to the aligned entries
            VectorNtiUtilities.skipLines(reader, 2);
            VectorNtiUtilities.skipObjects(reader, 0);
            VectorNtiUtilities.skipLines(reader, 4);

            VectorNtiUtilities.skipLines(reader, 1);

            VectorNtiUtilities.skipLines(reader, 3);

            List<String> alignedSequences = new ArrayList<String>();
            List<AnnotatedPluginDocument> containedDocs = new ArrayList<AnnotatedPluginDocument>();
            // Reading stops early at an "end" line. Each matched name is removed from the map, so
            // the map ends up holding only the sequences outside the alignment.
            for(int i = 0; i < numSequences; i++) {
                Map<String, String> oneSequence = readAlignedEntry(reader);
                if(oneSequence == null)
                    break;
                alignedSequences.add(oneSequence.values().iterator().next());
                String seqName = oneSequence.keySet().iterator().next();
                AnnotatedPluginDocument doc = documents.get(seqName);
                if(doc == null)
                    throw new DocumentImportException("Aligned sequence " + seqName + " does not match any unaligned sequence");
                containedDocs.add(doc);
                documents.remove(seqName);
            }

            // An alignment needs at least two rows. For example, with three records and two
            // aligned entries, the two form the alignment and the third is imported alone.
            if(alignedSequences.size() > 1) {
                final AnnotatedPluginDocument alignedDocument =
                        DocumentUtilities.createAnnotatedPluginDocument(
                                buildAlignment(alignedSequences, containedDocs));
                alignedDocument.setName(FileUtilities.getFileNameWithoutExtension(file));
                importCallback.addDocument(alignedDocument);


            }
            else if(alignedSequences.size() == 1) {
                // A lone aligned entry is put back into the map so the loop below imports it as an
                // ordinary sequence.
                documents.put(containedDocs.get(0).getName(), containedDocs.get(0));
            }

            for(AnnotatedPluginDocument doc : documents.values()) {
                importCallback.addDocument(doc);
            }
        }
        catch(ProgressInputStream.ProgressInterruptedIOException e) {
            // this is expected if the user cancels import
        }
        finally {
            isr.close();
        }
    }

    private DefaultAlignmentDocument buildAlignment(List<String> alignedSequences, List<AnnotatedPluginDocument> containedDocs) throws DocumentImportException {
        try {
            return new DefaultAlignmentDocument(
                    containedDocs.toArray(new AnnotatedPluginDocument[containedDocs.size()]),
                    alignedSequences.toArray(new String[alignedSequences.size()]), "Built in Vector NTI's AlignX", null);
        }
        catch(Throwable e) {
            // Any failure while building, including unchecked errors, is rethrown as
            // DocumentImportException.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static Map<String, String> readAlignedEntry(BufferedReader reader) throws DocumentImportException, IOException {
        // The three lines after the entry line are consumed before the end check, so they are
        // skipped for an "end" line too. Otherwise, token 3 is the name and token 2 the aligned
        // string, returned as a one-entry map.
        PipeDelimitedLine line = new PipeDelimitedLine(reader);
        VectorNtiUtilities.skipLines(reader, 3);
        if(line.getTokenCount() == 1 && "end".equals(line.getToken(0))) {
            return null;
        }
        return Collections.singletonMap(line.getToken(3), line.getToken(2));
    }

    private static Tree renameTaxaToSequenceNames(Tree tree, Map<String, AnnotatedPluginDocument> documents) {
        // Renames each taxon to the name of the document whose taxon field matches it. It returns
        // null at the first taxon with no match, after earlier taxa have already been passed to
        // renameTaxa.
        for(Taxon taxon : tree.getTaxa()) {
            String newName = findSequenceNameByTaxon(taxon.getName(), documents);
            if(newName == null) {
                DebugLog.log("couldn\'t modify name " + taxon.getName());
                return null;
            }
            DebugLog.log("renaming " + taxon + " to " + newName);
            tree.renameTaxa(taxon, Taxon.getTaxon(newName));
        }
        return tree;
    }

    private static String findSequenceNameByTaxon(String taxonName, Map<String, AnnotatedPluginDocument> documents) {
        DebugLog.log("looking for taxon " + taxonName);
        // Scans the map linearly and returns the first key, in map iteration order, whose
        // document's taxon field equals the name. Returns null when none does.
        for(Map.Entry<String, AnnotatedPluginDocument> nameAndDoc : documents.entrySet()) {
            Object taxon = nameAndDoc.getValue().getFieldValue(TaxonRecordParser.taxonField);
            DebugLog.log("taxon field: " + taxon);
            if(taxonName.equals(taxon)) {
                return nameAndDoc.getKey();
            }
        }
        return null;
    }
}

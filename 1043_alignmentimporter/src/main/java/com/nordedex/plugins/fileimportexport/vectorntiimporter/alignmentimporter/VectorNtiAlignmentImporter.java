/*
 * Imports a Vector NTI/AlignX .apr file as one alignment, wrapped in a phylogeny document when a
 * usable tree is present. importDocuments reads the sequence count, parses each sequence with
 * AlignmentParser, and passes along the type of the first one so later sequences must match. It
 * then reads the tree line as Newick and renames its taxa to sequence names through TAXON_FIELD.
 * Next it reads the ordered sequence entry list that picks the alignment members and their row
 * names. Any parsed sequences left out of that list are added as separate documents. A progress
 * interruption ends the import without an error, and the reader is always closed.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.sequences.SequenceType;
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

    public boolean isProOnly()
    {
        return true;
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKb)
    {
        // The check is case-sensitive and must match at the very first character, so a leading
        // blank line or byte order mark rejects the file.
        if(firstFewKb.startsWith("|AlignmentProject"))
            return AutoDetectStatus.ACCEPT_FILE;
        else
            return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback documentCreationCallback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        RangeProgressListener.ProgressListenerAdapter adapter = new RangeProgressListener.ProgressListenerAdapter(progressListener);
        InputStreamReader inputReader = new InputStreamReader(ProgressInputStream.forBufferedFile(file, adapter));
        try {
            BufferedReader reader = new BufferedReader(inputReader);
            // The sequence count is field 2 of the fourth line; a count of zero skips the parsing
            // loop and yields an empty alignment.
            VectorNtiUtilities.skipLines(reader, 3);
            FieldReader fields = new FieldReader(reader);
            int numberOfSequences = fields.getInt(2);
            if(numberOfSequences < 0) {
                throw new DocumentImportException("Negative sequence count");
            }

            Map<String, AnnotatedPluginDocument> sequenceEntries = new HashMap<String, AnnotatedPluginDocument>();
            SequenceType type = null;
            for (int i = 0; i < numberOfSequences; i++) {
                Map<String, AnnotatedPluginDocument> documents = AlignmentParser.parseSequences(reader, type);
                // Keys are the header names, so a later sequence with a duplicate name replaces
                // the earlier one in this map.
                sequenceEntries.putAll(documents);
                if(type == null) {
                    // The first document's class fixes the type for all later calls, so
                    // resolveSequenceType rejects a mismatch and never prompts the user again.
                    type = documents.values().iterator().next().getDocumentOrThrow(DocumentImportException.class) instanceof NucleotideSequenceDocument ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                }
            }
            VectorNtiUtilities.skipLines(reader, 7);
            String treeStr = reader.readLine();
            // A null tree, whether no tree marker is found or some taxon has no matching sequence,
            // leads to the alignment alone being the main document.
            Tree tree = parseTree(treeStr);
            if(tree != null)
                tree = mapTaxaToNames(tree, sequenceEntries);

            //There is some stuff we don't care about
            VectorNtiUtilities.skipLines(reader, 2);
            // These skips together with the next one pass 6 lines to reach the sequence entry
            // list.
            VectorNtiUtilities.skipLines(reader, 1);

            VectorNtiUtilities.skipLines(reader, 3);
            List<String> sequenceNames = new ArrayList<String>();
            List<AnnotatedPluginDocument> sequences = new ArrayList<AnnotatedPluginDocument>();
            // Entries stay in file order, so alignment rows follow the list order, not the order
            // of the sequence blocks above; an "end" row stops early.
            for(int i=0;i<numberOfSequences;i++) {
                Map<String, String> entry = readSequenceEntry(reader);
                if(entry == null) {
                    break;
                }
                String seqName = entry.values().iterator().next();
                sequenceNames.add(seqName);
                // Each key is removed once used, so the map ends up holding only sequences that
                // are not in the alignment.
                String key = entry.keySet().iterator().next();
                sequences.add(sequenceEntries.get(key));
                sequenceEntries.remove(key);
            }
            DefaultAlignmentDocument alignment = createAlignment(sequenceNames, sequences);
            AnnotatedPluginDocument annotatedAlignment = DocumentUtilities.createAnnotatedPluginDocument(alignment);
            AnnotatedPluginDocument mainDocument;
            if(tree != null) {
                List<Tree> trees = Collections.singletonList(tree);
                mainDocument = DocumentUtilities.createAnnotatedPluginDocument(new DefaultPhylogenyDocument(trees, null, "", null, annotatedAlignment, false));
            }
            else {
                mainDocument = annotatedAlignment;
            }
            // The main document takes the file name without its extension, whether it is the tree
            // or the alignment.
            mainDocument.setName(FileUtilities.getFileNameWithoutExtension(file));
            documentCreationCallback.addDocument(mainDocument);
            // These leftovers are added after the main document, each as its own document.
            for (AnnotatedPluginDocument sequence : sequenceEntries.values()) {
                documentCreationCallback.addDocument(sequence);
            }
        } catch(ProgressInputStream.ProgressInterruptedIOException e) {
            //swallow
        } finally {
            // Closing here runs on success, on a swallowed interruption and on any thrown
            // exception.
            inputReader.close();
        }
    }

    private DefaultAlignmentDocument createAlignment(List<String> names, List<AnnotatedPluginDocument> sequences) throws DocumentImportException {
        try {
            return new DefaultAlignmentDocument(sequences.toArray(new AnnotatedPluginDocument[sequences.size()]), names.toArray(new String[names.size()]), "Built in Vector NTI's AlignX", null);
        } catch(Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns a single-entry map from field 3, the document key, to field 2, the alignment row
     * name, or null on the "end" row; 3 lines are skipped in both cases.
     */
    private static Map<String, String> readSequenceEntry(BufferedReader reader) throws DocumentImportException, IOException {
        FieldReader fields = new FieldReader(reader);
        VectorNtiUtilities.skipLines(reader, 3);
        if(fields.getFieldCount() == 1 && "end".equals(fields.getString(0))) {
            return null;
        }

        return Collections.singletonMap(fields.getString(3), fields.getString(2));
    }

    private static Tree parseTree(String treeStr) throws DocumentImportException, IOException {
        if(treeStr == null) {
            throw new DocumentImportException("Reached end of on tree line");
        }
        // Everything after the third bar is the Newick text; -1 means the line has no tree and
        // null is returned.
        int indexOfMultipleMarker = VectorNtiUtilities.indexOfNth(treeStr, "|", 3);
        if(indexOfMultipleMarker == -1) {
            return null;
        }
        String newickTree = treeStr.substring(indexOfMultipleMarker+1);
        // For example, a bar followed by U+FFFD before 0.5 turns into ":0.5", and all remaining
        // bars are then dropped.
        newickTree = newickTree.replace("|\uFFFD", ":");
        newickTree = newickTree.replace("|", "");
        NewickImporter newickImporter = new NewickImporter(new StringReader(newickTree), false);
        try {
            return newickImporter.importNextTree();
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Renames every taxon to the key of the sequence whose TAXON_FIELD matches; one unmatched
     * taxon discards the whole tree.
     */
    private static Tree mapTaxaToNames(Tree tree, Map<String, AnnotatedPluginDocument> sequences) {
        for (Taxon taxon : tree.getTaxa()) {
            String name = findSequenceName(taxon.getName(), sequences);
            if(name == null) {
                return null;
            }
            tree.renameTaxa(taxon, Taxon.getTaxon(name));
        }
        return tree;
    }

    /**
     * Searches linearly in map iteration order, so if two documents share a taxon value, either
     * one's key may be returned.
     */
    private static String findSequenceName(String taxon, Map<String, AnnotatedPluginDocument> sequences) {
        for (Map.Entry<String, AnnotatedPluginDocument> entry : sequences.entrySet()) {
            Object taxonInDoc = entry.getValue().getFieldValue(AlignmentParser.TAXON_FIELD);
            if(taxon.equals(taxonInDoc)) {
                return entry.getKey();
            }
        }
        return null;
    }
}

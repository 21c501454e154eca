/*
 * Turns NEXUS text into program documents and reads single blocks back out of that text. The
 * File-based importDocuments reads the whole file into one string. Its progress is split 30/70
 * between scanning and importing. The private importDocuments then walks the blocks in order with
 * one NexusImporter. It pairs a trees block with a sequence block into a phylogeny document and
 * otherwise emits alignment or same-taxa tree documents. Each document stores the full text and a
 * block index, which getBlock uses to re-parse from that block. Parse failures are wrapped in
 * DocumentImportException.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressStringReader;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.ImportException;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

public class NexusDocumentImporter extends DocumentFileImporter {

    /**
     * Skips blockNumber blocks, so a zero or negative number starts at the first block. A TAXA
     * block found at that position is parsed and passed to every later parse. Blocks are then read
     * forward until each part the callback wants has been delivered. Reaching the end of the text,
     * or a parse failure, goes through handleImportError.
     */
    public static void getBlock(String text, int blockNumber, ImportedFileOriginalText.BlockReaderCallback callback) throws DocumentImportException {
        try {
            StringReader reader = new StringReader(text);
            NexusImporter importer = new NexusImporter(reader, true, text.length());
            while(blockNumber > 0) {
                importer.findNextBlock();
                blockNumber--;
            }

            DistanceMatrix matrix = null;
            List<Taxon> taxa = null;
            // When the stored index points at a TAXA block, this is what lets sequences and trees
            // resolve against the shared taxon list.
            NexusImporter.NexusBlock block = importer.findNextBlock();

            if(block == NexusImporter.NexusBlock.TAXA) {
                taxa = importer.parseTaxaBlock();
                block = importer.findNextBlock();
            }
            // Each flag is cleared once its part is delivered. A callback that wants neither part
            // gets no calls and the method returns.
            boolean lookingForTrees = callback.wantTrees();
            boolean lookingForAlignment = callback.wantAlign();
            while (lookingForTrees || lookingForAlignment) {
                switch (block) {
                    case TREES:
                        if(callback.wantTrees()) {
                            List<Tree> trees = importer.parseTreesBlock(taxa);
                            // A DISTANCES block read earlier is attached only to the first tree of
                            // the next trees block, under "&DistanceMatrix". It is then dropped so
                            // no later trees block receives it.
                            if(matrix != null) {
                                trees.get(0).setAttribute("&DistanceMatrix", matrix);
                                matrix = null;
                            }
                            callback.setTrees(trees);
                            lookingForTrees = false;
                        }
                        break;
                    case CHARACTERS:
                    case DATA:
                        if(callback.wantAlign()) {
                            List<Sequence> sequences = block == NexusImporter.NexusBlock.CHARACTERS ? importer.parseCharactersBlock(taxa) : importer.parseDataBlock(taxa);
                            callback.setAlignedSequences(sequences);
                            lookingForAlignment = false;
                        }
                        break;
                    case DISTANCES:
                        // The matrix is kept only when trees are wanted, because it has no other
                        // consumer.
                        if(callback.wantTrees()) {
                            matrix = importer.parseDistancesBlock(taxa);
                        }
                        break;
                }
                // The method returns as soon as both parts are found, so later blocks are never
                // parsed.
                if(!lookingForTrees && !lookingForAlignment) {
                    return;
                }
                block = importer.findNextBlock();
            }
        } catch (IOException e) {
            // This call always throws, so the method ends with an exception on any I/O or parse
            // error.
            handleImportError(text, e);
        } catch (ImportException e) {
            handleImportError(text, e);
        }
    }

    /**
     * Gives each tip of each tree the attributes of the sequence of the same taxon, so that the sequences and trees
     * of one phylogeny document carry the same attributes.
     *
     * @throws ImportException if a tree does not have one tip per sequence
     */
    public static void unifyAttributes(List<Sequence> sequences, List<? extends Tree> trees) throws ImportException {
        for (Tree tree : trees) {
            // Tip count is checked against sequence count first, so a tree with extra tips fails
            // here before any taxon lookup.
            if (tree.getExternalNodes().size() != sequences.size()) {
                throw new ImportException("Number of taxa in tree (" + tree.getExternalNodes().size()
                        + ") != number of sequences (" + sequences.size() + ")");
            }
            for (Sequence sequence : sequences) {
                Node node = tree.getNode(sequence.getTaxon());
                if (node == null) {
                    throw new ImportException("Taxon " + sequence.getTaxon().getName() + " is not in the tree");
                }
                // An attribute of the same name already on the tip is overwritten by the
                // sequence's value.
                for (String attributeName : sequence.getAttributeNames()) {
                    node.setAttribute(attributeName, sequence.getAttribute(attributeName));
                }
            }
        }
    }

    /**
     * Always throws. It writes the failing text to a temporary ".NEX" file and names that path in
     * the message so the input can be reproduced. If the file cannot be written, the error falls
     * back to the original message alone.
     */
    private static void handleImportError(String text, Exception e) throws DocumentImportException {
        try{
            File tempFile = File.createTempFile("tree", ".NEX");
            FileUtilities.writeTextToFile(tempFile, text);
            String message = "NEXUS import failed.  If you send the file "+tempFile.getAbsolutePath()+" and these details to "+ Program.errorEmail()+" we may be able to solve the problem.\n"+e.getMessage();
            DocumentImportException importException = new DocumentImportException(message, e);
            throw importException;
        } catch (IOException ioException) {
            DocumentImportException importException = new DocumentImportException(e.getMessage(), e);
            throw importException;
        }
    }

    private static AlignmentDocumentContainingSequences createDocument(List<Sequence> sequences, String name, Date date, String sourceExtension, String sourceText, int indexInSource) throws ImportException {        //check for duplicate names
        {
            Set<String> set = new HashSet<String>();
            for (Sequence sequence : sequences) {
                String seqName = sequence.getTaxon().getName();
                // Taxon names must be unique within one alignment. For example, two sequences both
                // named "A" fail with "Duplicate name (A)" before any document is built.
                if (set.contains(seqName)) {
                    throw new ImportException("Duplicate name (" + seqName + ")");
                }
                set.add(seqName);
            }
        }
        return new AlignmentDocumentContainingSequences(sequences, name, date, sourceExtension, sourceText, indexInSource);
    }

    /**
     * Raised when storing the source text in a document hits characters the XML layer refuses. The
     * user is told to remove them.
     */
    static private class IllegalXmlException extends ImportException {
        IllegalXmlException(IllegalDataException e) {
            super("This nexus files contains characters that cannot be stored by "+Program.name()+". These characters must be removed before importing.", e);
        }
    }

    /**
     * Empty text gives an empty list. `trees` and `sequences` hold parsed blocks still waiting for
     * a partner. A second block of the same kind flushes the waiting one as a standalone document.
     * `indexInSource` counts blocks and starts at -1, so the first block found is 0.
     * `sequenceBlockIndex` records the last TAXA block, and stored indices prefer it so getBlock
     * re-reads the taxa.
     */
    private static List<PluginDocument> importDocuments(String text, String filename, Date fileDate, ProgressListener progress) throws IOException, ImportException {
        if (text.length() == 0) {
            return Collections.emptyList();
        }
        List<PluginDocument> annotatedDocuments = new ArrayList<PluginDocument>();

        List<Tree> trees = null;
        List<Sequence> sequences = null;

        List<Taxon> taxa = null;
        boolean end = false;

        ProgressStringReader reader = new ProgressStringReader(text, progress);
        NexusImporter importer = new NexusImporter(reader, true, text.length());

        int indexInSource = -1;                  //ensure the first block at index 0
        int sequenceBlockIndex = -1;
        int unknownBlocks = 0;
        while (!end) {
            try
            {
                // The counter also advances for the findNextBlock call that hits the end of input.
                // For that reason, the post-loop indices subtract one.
                indexInSource++;
                NexusImporter.NexusBlock block = importer.findNextBlock();
                switch (block) {
                    case TAXA:
                        taxa = importer.parseTaxaBlock();
                        sequenceBlockIndex = indexInSource;
                        break;
                    case CHARACTERS:
                    case DATA:
                        if (sequences != null) {
                            // The earlier sequence block is emitted as an alignment before the new
                            // one replaces it. This means a file with two data blocks and no trees
                            // gives two alignments.
                            annotatedDocuments.add(createDocument(sequences, filename, fileDate, "nexus", text, sequenceBlockIndex >= 0 ? sequenceBlockIndex : indexInSource));
                        }
                        sequences = block == NexusImporter.NexusBlock.CHARACTERS ? importer.parseCharactersBlock(taxa) : importer.parseDataBlock(taxa);
                        break;
                    case TREES:
                        if(trees != null) {
                            DefaultSameTaxaTreesDocument newDoc = new DefaultSameTaxaTreesDocument(trees, filename, fileDate);
                            try{
                                newDoc.setSource("nexus", text, sequenceBlockIndex >= 0 ? sequenceBlockIndex : indexInSource);
                            }catch (IllegalDataException e) {
                                throw new IllegalXmlException(e);
                            }
                            annotatedDocuments.add(newDoc);
                        }
                        trees = importer.parseTreesBlock(taxa);
                        break;
                    case UNKNOWN:
                       // Unknown blocks are counted so the pairing index below can step back over
                       // them.
                       unknownBlocks++;
                }
            } catch (EOFException e) {
               end = true;
            }


            // This runs after every block and once more after the end of input. A pair is built as
            // soon as both kinds are present.
            if (trees != null && sequences != null) {
                for (Tree tree : trees) {
                    final int treeExternalNodeCount = tree.getExternalNodes().size();
                    final int sequenceCount = sequences.size();
                    if (treeExternalNodeCount != sequenceCount) {
                        throw new ImportException(" Number of taxa in tree (" + treeExternalNodeCount
                                + ") != number of sequences (" + sequenceCount+")");
                    }
                }
                DefaultPhylogenyDocument newDoc = new DefaultPhylogenyDocument(trees, sequences, filename, null, null, false);
                try{
                    // Without a TAXA block, the index steps back to the first of the pair. For
                    // example, blocks DATA(0), UNKNOWN(1), TREES(2) give 2 - 1 - 1 = 0, the DATA
                    // block.
                    newDoc.setNexusSource(text, sequenceBlockIndex >= 0 ? sequenceBlockIndex : (indexInSource-unknownBlocks-1));
                }catch (IllegalDataException e) {
                    throw new IllegalXmlException(e);
                }
                annotatedDocuments.add(newDoc);

                // Clearing both lists and the unknown count makes the next blocks start a fresh
                // pair.
                trees = null;
                sequences = null;
                unknownBlocks = 0;
            }

        }

        if (trees != null) {
            DefaultSameTaxaTreesDocument doc;
            try{
                doc = new DefaultSameTaxaTreesDocument(trees, filename, fileDate);
            } catch(IllegalArgumentException iae) {
                throw new ImportException(iae.getMessage(), iae);
            }
            try{
                // After the end of input, a lone TREES block at 0 gives indexInSource 1, so 1 - 0
                // - 1 = 0.
                doc.setSource("nexus", text, sequenceBlockIndex >= 0 ? sequenceBlockIndex : (indexInSource-unknownBlocks-1));
            }catch (IllegalDataException e) {
                throw new IllegalXmlException(e);
            }
            annotatedDocuments.add(doc);
        }
        else if (sequences != null) {
            annotatedDocuments.add(createDocument(sequences, filename, fileDate, "nexus", text, sequenceBlockIndex >= 0 ? sequenceBlockIndex : (indexInSource-unknownBlocks-1)));
        }

        return Collections.unmodifiableList(annotatedDocuments);
    }

    public String getFileTypeDescription() {
        return "Nexus";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".nex"};
    }

    /**
     * Leading whitespace is trimmed and case is ignored, so text starting "  #nexus" is accepted.
     */
    public AutoDetectStatus tentativeAutoDetect(File document, String firstBytesOfDocument) {
        return firstBytesOfDocument.toUpperCase().trim().startsWith("#NEXUS") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The first 30% of progress covers reading the file, and the remaining 70% covers parsing.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 0.3,0.7);
        compositeProgress.setMessage("Scanning file");

        RangeProgressListener.ProgressListenerAdapter scanningProgress = new RangeProgressListener.ProgressListenerAdapter(compositeProgress);
        InputStream input = ProgressInputStream.forBufferedFile(file, scanningProgress);
        Reader reader = new InputStreamReader(input);
        String text;
        try {
            text = StringUtilities.getTextFromReader(reader, true);
            compositeProgress.beginNextSubtask("Importing documents");
            try{
                for(PluginDocument doc : importDocuments(text, file.getName(), new Date(file.lastModified()), compositeProgress))
                    importCallback.addDocument(doc);
            } catch(IllegalDataException e) {
                // Character errors not caught inside the parse loop get the same user message
                // here.
                throw new DocumentImportException("This nexus file contains characters that cannot be stored by "+Program.name()+". These characters must be removed before importing.", e);
            }
        } catch (ImportException e) {
            // Only the user-facing message is kept when an ImportException is converted. The
            // reader is closed in every case by the finally block.
            throw new DocumentImportException(e.userMessage());
        } finally {
            reader.close();
        }
    }
}

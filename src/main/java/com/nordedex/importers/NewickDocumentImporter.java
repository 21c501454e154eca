/*
 * Imports Newick tree text through jebl's NewickImporter. importDocuments reads the file and
 * passes it to parseTrees, which makes a DefaultTreeDocument for a single tree, with the raw text
 * kept as its newick source, or one DefaultSameTaxaTreesDocument for several trees. parseTrees
 * returns null when no trees are found, and importDocuments turns that null and jebl
 * ImportExceptions into DocumentImportExceptions. parseNewick separately parses a string into a
 * list of rooted trees.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

/**
 * Import tree data from a flat file.
 * Imports trees format into one of the tree document classes (ie either {@link com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument}
 * or {@link com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument}.  If there is more than
 * one tree then a {@link com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument} will be used.
 *
 */
@SuppressWarnings({"UtilityClass"})
public final class NewickDocumentImporter extends DocumentFileImporter {

    public NewickDocumentImporter() {
    }

    private static PluginDocument[] parseTrees(Reader r, String name, Date lastModified) throws IOException, ImportException {
        // The whole file is read into a string first so that the same text can be both parsed and
        // stored as the document's source.
        String trees = Utils.readerToString(r);
        StringReader reader = new StringReader(trees);
        NewickImporter i = new NewickImporter(reader, true);

        try {
            List possibleTrees = i.importTrees();
            if(possibleTrees.size() == 1) {
                DefaultTreeDocument document = new DefaultTreeDocument((Tree) possibleTrees.get(0),
                                                                         name, null, lastModified);
                document.setSource("newick", trees);
                return new PluginDocument[] {document};
            } else if(possibleTrees.size() > 1) {
                DefaultSameTaxaTreesDocument trees2 = new DefaultSameTaxaTreesDocument(possibleTrees,
                                                                         name, lastModified);
                return new PluginDocument[]{trees2};
            }
            // No trees were parsed, and this null makes importDocuments report a parse failure.
            return null;
        } catch( IllegalArgumentException ex ) {
            throw new ImportException(ex.getMessage());
        }
    }

    public static List<RootedTree> parseNewick(String newick) {
        NewickImporter importer = new NewickImporter(new StringReader(newick), true);
        try {
            List<RootedTree> trees = new ArrayList<RootedTree>();
            for(Tree t: importer.importTrees()) {
                // Each tree is cast to RootedTree, so a tree of another kind from the importer
                // would throw ClassCastException.
                trees.add((RootedTree)t);
            }
            return trees;
        } catch(IOException e) {
            assert false;
        } catch (ImportException e) {
            assert false;
        }
        return null;
    }

    public final java.lang.String getFileTypeDescription() {
        return "Newick";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".newick", ".tree"};
    }

    public final AutoDetectStatus tentativeAutoDetect(File f, String startOfFile) {
        // A '(' or ':' anywhere in the start of the file is enough for MAYBE, and text with
        // neither is rejected.
        if(startOfFile.indexOf('(') >= 0 || startOfFile.indexOf(':') >= 0) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public final void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        Reader reader = new FileReader(file);
        try {
            PluginDocument[] docs = parseTrees(reader, file.getName(), new Date(file.lastModified()));
            if(docs == null) throw new DocumentImportException("Failed to parse newick file");
            for (PluginDocument doc : docs) {
                callback.addDocument(doc);
            }
        } catch(ImportException ex) {
            throw new DocumentImportException(ex.getMessage());
        }
    }
}

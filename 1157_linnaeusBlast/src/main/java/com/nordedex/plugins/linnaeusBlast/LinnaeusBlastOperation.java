/*
 * Runs a BLAST search on a query sequence and turns the hits into a species-level taxonomic tree,
 * returned as one new document. performOperation works through three progress subtasks in order:
 * the search through the chosen blast DatabaseService, taxonomy lookup for the filtered hits, and
 * tree building. The tree is then either paired with an alignment of the hits or kept alone. All
 * settings come from the LinnaeusBlastOptions built by getOptions, and LinnaeusUtilities does the
 * hit extraction, filtering, taxonomy and tree work on one shared hits list.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.RootedTree;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class LinnaeusBlastOperation extends DocumentOperation {
    static final String DESCRIPTION = "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    static final String ACTION_NAME = "Linnaeus Search...";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(ACTION_NAME, DESCRIPTION, IconUtilities.getIcons("linnaeus32.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.27)
                .setProOnly(true).setInPopupMenu(false);
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }


    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Two selections are accepted: nothing at all, so the query is typed in, or one or more
        // documents of any PluginDocument type.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom[0]
                ),
                new DocumentSelectionSignature(
                        PluginDocument.class,
                        1,
                        Integer.MAX_VALUE
                )
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // The selected document is handed on only when exactly one is selected; with several, the
        // options start with an empty query, as with no selection.
        return new LinnaeusBlastOptions(false, annotatedDocuments.length == 1 ? annotatedDocuments[0] : null);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // General options leave out the query field and get no document to prefill from.
        return new LinnaeusBlastOptions(true, null);
    }

    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options optionsArg) throws DocumentOperationException {
        // The image path is relative, so getAbsolutePath resolves it against the process working
        // directory.
        File f = new File("resources/images/linnaeus_progress.gif");
        progressListener.setImage(Toolkit.getDefaultToolkit().createImage(f.getAbsolutePath()));
        LinnaeusBlastOptions options = (LinnaeusBlastOptions)optionsArg;
        DatabaseService blastService = options.getBlastService();

        // Progress is split into three subtasks weighted 80%, 10% and 10% for blast, taxonomy
        // lookup and tree building; each beginSubtask call below moves on to the next share.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.8, 0.1, 0.1});

        String topline = "Linnaeus Search: Blast a sequence, and build a taxonomic tree of the results.<br>";
        compositeProgressListener.beginSubtask(topline + "Step 1. Blast");

        // getQuery has already removed whitespace and hyphens and uppercased the text, so a query
        // made only of spaces or dashes arrives empty and is rejected.
        String query = options.getQuery();
        Logs.info("query =" + query);
        if(query.length() == 0) {
            throw new DocumentOperationException("Cannot blast on empty query");
        }

        List<AnnotatedPluginDocument> blastResults;
        try {
            // Extra search properties travel with the extended query: the nr database, the E-value
            // cutoff as a double, the hit limit as a string, and a linnaeusBlast flag.
            Map<String, Object> searchProperties = new HashMap<String, Object>();
            searchProperties.put("blastDatabase", "nr");
            searchProperties.put("EXPECT", options.getMaximumEValue());
            searchProperties.put("maxHits", ""+options.getMaximumHits());
            searchProperties.put("linnaeusBlast", "true");

            blastResults = blastService.retrieve(Query.Factory.createExtendedQuery(query, searchProperties), compositeProgressListener);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            throw new DocumentOperationException("Blast failed: " + e.getMessage(), e);
        }

        List hits = LinnaeusUtilities.extractHits(blastResults);

        // The emptiness check comes after filtering, so a search whose hits are all removed by
        // filterHits fails the same way as one that found none.
        LinnaeusUtilities.filterHits(hits);

        if(hits.size() < 1) {
            throw new DocumentOperationException("Did not find any matching blast results");
        }

        compositeProgressListener.beginSubtask(topline + "Step 2. Get taxonomies");

        // Both taxonomy calls work on the same hits list, preparation first, and retrieval reports
        // into the second progress share.
        LinnaeusUtilities.prepareTaxonomies(hits);
        LinnaeusUtilities.retrieveTaxonomies(hits, compositeProgressListener);

        compositeProgressListener.beginSubtask(topline + "Step 3. Build trees");
        // The tree is grouped at species level, is given the query string, and is built with the
        // tree-building operation held by the options.
        RootedTree tree = LinnaeusUtilities.buildTree(TaxonomyDocument.TaxonomicLevel.Species, query, hits, options.getTreeBuildOperation(), compositeProgressListener, options.isAlignmentTree());
        LinnaeusUtilities.annotateTree(tree, hits);

        String title = options.getTreeTitle();

        PluginDocument treeDocument;
        if(options.isAlignmentTree()) {
            // The hits are aligned with the query, and each aligned row is copied out as a jebl
            // Sequence, in alignment order, to be paired with the tree.
            AnnotatedPluginDocument blastQuery = LinnaeusUtilities.createAlignment(query, hits, true);
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) blastQuery.getDocument();
            List<Sequence> list = new ArrayList<Sequence>();
            for(int i = 0; i < alignment.getNumberOfSequences(); i++) {
                list.add(alignment.getSequenceAsJeblSequence(i));
            }

            // A combined phylogeny document needs one sequence per tree taxon. When the counts
            // differ, for example 50 aligned sequences against 47 taxa, the dialog reports 3
            // missing hits and only the tree is kept. The dialog is skipped while tests run or
            // when p.m() is true.
            if(list.size() != tree.getTaxa().size()) {
                if(!p.m() && !TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog("Unable to group all BLAST results in to a single tree, "+
                            + (list.size() - tree.getTaxa().size()) + " hits will be missing from the Linnaeus tree.");
                }
                treeDocument = new DefaultTreeDocument(tree, title, "", new Date());
            }
            else {
                // With matching counts, tree and sequences become one phylogeny document; the row
                // at index 0 is set as the reference and the alignment is shown query-centric.
                DefaultPhylogenyDocument doc = new DefaultPhylogenyDocument(Collections.singletonList(tree), list, title, "", null, false);
                doc.setContigReferenceSequenceIndex(0);
                doc.setQueryCentricAlignment(true);
                treeDocument = doc;
            }
        }
        else {
            treeDocument = new DefaultTreeDocument(tree, title, "", new Date());
        }

        // A single document is returned, wrapping whichever tree document was built above.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(treeDocument));
    }

    /**
     * Defines a note type with one text field named Query, fills that field with the query and
     * saves it among the document's notes.
     */
    private static void addBlastQueryNote(AnnotatedPluginDocument annotatedDocument, String query)  {
        DocumentNoteType blastQueryNote = DocumentNoteUtilities.createNewNoteType("Blast Query", "Blast Query", "The blast query that this document was generated from", Collections.singletonList(DocumentNoteField.createTextNoteField("Query", "", "Query", Collections.<String>emptyList(), false)), false);
        AnnotatedPluginDocument.DocumentNotes notes = annotatedDocument.getDocumentNotes(true);
        DocumentNote blastQueryNoteInstance = blastQueryNote.createDocumentNote();
        blastQueryNoteInstance.setFieldValue("Query", query);
        notes.setNote(blastQueryNoteInstance);
        notes.saveNotes();
    }

    public String getUniqueId() {
        return "LinnaeusBlast";
    }
}

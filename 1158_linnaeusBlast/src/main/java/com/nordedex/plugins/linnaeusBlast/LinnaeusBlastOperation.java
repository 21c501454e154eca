/*
 * Runs a BLAST search for a query sequence and turns the hits into a species-level taxonomic tree,
 * returned as a single new document. getOptions builds a LinnaeusBlastOptions, and
 * performOperation reads from it the query, the chosen BLAST service, the E-value cutoff, the hit
 * limit, the tree-building operation and the result name. The retrieved documents become a list of
 * NCBIBlastEntry hits. That list is passed through a series of helper calls before the tree is
 * built, and again after. When every aligned hit has a taxon in the tree, the result is a
 * phylogeny document that pairs the tree with the alignment; otherwise it is a plain tree
 * document.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.common.privateapi.a;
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

import java.awt.Image;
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

import unnamed.bO;

public class LinnaeusBlastOperation extends DocumentOperation {
    static final String DESCRIPTION = "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    static final String NAME = "Linnaeus Blast...";


    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(NAME, DESCRIPTION, IconUtilities.getIcons("linnaeus32.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.27).setProOnly(true).setInPopupMenu(true);
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    /**
     * Two ways to run: with nothing selected, where the user types a query, or with one or more
     * documents of any kind selected.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(),
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only a single selected document can prefill the query; with zero or several, null makes
        // the options start with an empty query.
        return new LinnaeusBlastOptions(documents.length == 1 ? documents[0] : null);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The path is relative, so getAbsolutePath resolves it against the process working
        // directory.
        File progressImage = new File("resources/images/linnaeus_progress.gif");
        Image headerImage = Toolkit.getDefaultToolkit().createImage(progressImage.getAbsolutePath());
        progressListener.setImage(headerImage);

        LinnaeusBlastOptions lOptions = (LinnaeusBlastOptions) options;

        DatabaseService operation = lOptions.getDatabaseService();
        // The three weights match the three beginSubtask calls below, in order: BLAST takes 80% of
        // the bar, and taxonomies and trees take 10% each.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.8, 0.1, 0.1);
        final String text = "Linnaeus Blast: Blast a sequence, and build a taxonomic tree of the results.<br>";
        progress.beginSubtask(text+"Step 1. Blast");
        // getQuery strips whitespace and hyphens, so a query of only spaces or dashes ends up
        // empty and is rejected here.
        final String query = lOptions.getQuery();
        bO.a("query =" + query);
        if(query.length() == 0) {
            throw new DocumentOperationException("Cannot blast on empty query");
        }
        final List<AnnotatedPluginDocument> result;
        try {
            // The service reads these keys. The E-value goes in as a boxed Double, while the hit
            // limit goes in as a string, for example "1000".
            Map<String, Object> queryOptions = new HashMap<String, Object>();
            queryOptions.put("blastDatabase", "nr");
            queryOptions.put("EXPECT", lOptions.getMaximumEValue());
            queryOptions.put("maxHits", ""+lOptions.getMaximumHits());
            queryOptions.put("linnaeusBlast", "true");              // marks this request as coming from the Linnaeus Blast plugin
            result = operation.retrieve(Query.Factory.createExtendedQuery(query, queryOptions), progress);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            throw new DocumentOperationException("Blast failed: "+e.getMessage(), e);
        }

        final List<NCBIBlastEntry> blastHits = b.a_3(result);
        b.b(blastHits);
        // The check runs after both calls on the hit list, so hits dropped by them count as no
        // results.
        if(blastHits.size() < 1) {
            throw new DocumentOperationException("Did not find any matching blast results");
        }

        progress.beginSubtask(text + "Step 2. Get taxonomies");
        b.a(blastHits);
        b.a(blastHits, progress);
        progress.beginSubtask(text + "Step 3. Build trees");
        // The tree is always built at species level. The last argument comes from isAlignmentTree,
        // which also picks the branch below.
        final RootedTree tree = b.a(TaxonomyDocument.TaxonomicLevel.Species, query, blastHits, lOptions.getTreeOperation(), progress, lOptions.isAlignmentTree());
        b.a(tree, blastHits);

        PluginDocument resultDocument;
        String documentName = lOptions.getDocumentName();
        if(lOptions.isAlignmentTree()) {
            AnnotatedPluginDocument annotatedAlignment = b.a(query, blastHits, true);
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)annotatedAlignment.getDocument();
            List<Sequence> sequences = new ArrayList<Sequence>();
            for(int i=0; i < alignmentDocument.getNumberOfSequences(); i++) {
                sequences.add(alignmentDocument.getSequenceAsJeblSequence(i));
            }
            // A phylogeny document needs one taxon per aligned sequence. With 120 aligned
            // sequences and 115 taxa, the message reports 5 missing hits and only the tree is
            // kept. The dialog is skipped while tests run or when a.c() holds.
            if(sequences.size() != tree.getTaxa().size()) {
                if(! (a.c() || TestGeneious.isRunningTest())) {
                    Dialogs.showMessageDialog("Unable to group all BLAST results in to a single tree, " + (sequences.size() - tree.getTaxa().size()) + " hits will be missing from the " +
                            "Linnaeus tree.");
                }
                resultDocument = new DefaultTreeDocument(tree, documentName, "", new Date());
            } else {
                DefaultPhylogenyDocument defaultPhylogenyDocument = new DefaultPhylogenyDocument(Collections.singletonList(tree), sequences, documentName, "", null, false);
                // Sequence index 0 of the alignment is marked as the reference for the
                // query-centric view.
                defaultPhylogenyDocument.setContigReferenceSequenceIndex(0);
                defaultPhylogenyDocument.setQueryCentricAlignment(true);
                resultDocument = defaultPhylogenyDocument;
            }
        } else {
            resultDocument = new DefaultTreeDocument(tree, documentName, "", new Date());
        }
        // Whichever branch ran, the caller always receives exactly one annotated document.
        return Collections.singletonList((AnnotatedPluginDocument)DocumentUtilities.createAnnotatedPluginDocument(resultDocument));
    }

    /**
     * Builds a note type with one text field, "Query", attaches a note holding the query to the
     * document, and persists it. getDocumentNotes(true) returns an editable set, and without
     * saveNotes the note would not be stored.
     */
    private static void addBlastQueryNote(AnnotatedPluginDocument document, String query) {
        List<DocumentNoteField> fields = new ArrayList<DocumentNoteField>();
        DocumentNoteField queryField = DocumentNoteField.createTextNoteField("Query", "", "Query", Collections.<Object>emptyList(), false);
        fields.add(queryField);
        DocumentNoteType queryNoteType = DocumentNoteUtilities.createNewNoteType("Blast Query", "Blast Query", "The blast query that this document was generated from", fields, false);
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        DocumentNote note = queryNoteType.createDocumentNote();
        note.setFieldValue("Query", query);
        notes.setNote(note);
        notes.saveNotes();
    }

    public String getUniqueId() {
        return "LinnaeusBlast";
    }
}

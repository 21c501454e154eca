/*
 * Blasts a query sequence against the "nr" database through a database service, then builds a
 * species-level taxonomic tree of the hits and returns it as one new document. The menu options,
 * selection signatures and the two options factories tell the host when and how to offer the
 * operation. performOperation then runs three weighted progress steps in a fixed order: blast,
 * taxonomy lookup and tree building. When the options ask for it, an alignment of the hits is
 * paired with the tree in a phylogeny document, and a plain tree document is used instead when the
 * two differ in size.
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

    final static String NAME = "Linnaeus Search...";
    final static String DESCRIPTION = "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";

    public GeneiousActionOptions getActionOptions() {
        // Puts the operation in the Tools main menu at position 0.270, marks it as pro only and
        // keeps it out of popup menus.
        return new GeneiousActionOptions(NAME, DESCRIPTION, IconUtilities.getIcons("linnaeus32.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.270).setProOnly(true).setInPopupMenu(false);
    }

    public String getHelp() {
        return DESCRIPTION;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The empty signature lets the operation run with nothing selected, and the second accepts
        // one or more documents of any PluginDocument type.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[0]),
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // A document is handed to the options only when exactly one is selected; with none or
        // several, null is passed.
        return new LinnaeusBlastOptions(false, annotatedDocuments.length == 1 ? annotatedDocuments[0] : null);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // The general options are built with the flag set to true and no document.
        return new LinnaeusBlastOptions(true,  null);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        //show a nice loading gif
        File image = new File("resources/images/linnaeus_progress.gif");
        // The relative path is resolved against the process's current working directory, so the
        // image is found only when the program runs from a directory that contains
        // resources/images.
        progress.setImage(Toolkit.getDefaultToolkit().createImage(image.getAbsolutePath()));

        LinnaeusBlastOptions blastOptions = (LinnaeusBlastOptions)options;

        DatabaseService service = blastOptions.a();

        // The weights 0.8, 0.1 and 0.1 match the three beginSubtask calls below: the blast fills
        // the first 80% of the bar, and the taxonomy lookup and tree building get 10% each.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 0.8, 0.1, 0.1);

        String h = "Linnaeus Search: Blast a sequence, and build a taxonomic tree of the results.<br>";
        compositeProgressListener.beginSubtask(h + "Step 1. Blast");
        // Blast
        String query = blastOptions.b();
        com.nordedex.geneious.common.b.b.a("query =" + query);
        // An empty query is rejected before any request is sent to the service.
        if (query.length() == 0) {
            throw new DocumentOperationException("Cannot blast on empty query");
        }
        List<AnnotatedPluginDocument> results;
        try {
            // The extended query carries the database, the expect threshold from f() and the hit
            // limit from g(), turned into a string. It also carries a linnaeusBlast flag for the
            // service.
            Map<String, String> params = new HashMap<String, String>();
            params.put("blastDatabase", "nr");
            params.put("EXPECT", blastOptions.f());
            params.put("maxHits", "" + blastOptions.g());
            params.put("linnaeusBlast", "true");



            // The composite listener is passed in, so the service's progress reports fill the
            // blast subtask.
            results = service.retrieve(Query.Factory.createExtendedQuery(query, params), compositeProgressListener);
        } catch (DatabaseServiceException e) {
            e.printStackTrace();
            // The service exception is kept as the cause, and its message is added to the text the
            // user sees.
            throw new DocumentOperationException("Blast failed: " + e.getMessage(), e);
        }

        // The list returned by a.c replaces the raw blast results, and the emptiness check below
        // runs after a.b, so it is this processed list that must hold at least one hit.
        results = a.c(results);
        a.b(results);


        if(results.size() < 1)
            throw new DocumentOperationException("Did not find any matching blast results");


        compositeProgressListener.beginSubtask(h + "Step 2. Get taxonomies");


        // Get taxonomies
        a.a(results);
        a.a(results, compositeProgressListener);

        // Build tree
        PluginDocument finalDocument;
        compositeProgressListener.beginSubtask(h + "Step 3. Build trees");
        // The tree is built at species level from the query and the hits. e() also decides below
        // whether an alignment goes with it.
        RootedTree tree = a.a(TaxonomyDocument.TaxonomicLevel.Species, query, results, blastOptions.c(), compositeProgressListener, blastOptions.e());
        a. a(tree, results);

        String documentName = blastOptions.h();
        if(blastOptions.e()){
            AnnotatedPluginDocument alignment = a.a(query, results, true);
            SequenceAlignmentDocument sequenceAlignmentDocument = (SequenceAlignmentDocument)alignment.getDocument();
            List<Sequence> sequences = new ArrayList<Sequence>();
            for(int i = 0; i < sequenceAlignmentDocument.getNumberOfSequences(); i++){
                Sequence jeblSequence = sequenceAlignmentDocument.getSequenceAsJeblSequence(i);
                sequences.add(jeblSequence);
            }
            // Every alignment row should be a taxon in the tree. For example, 12 aligned sequences
            // against 10 taxa gives a warning that 2 hits will be missing.
            if (sequences.size() != tree.getTaxa().size())
            {
                // The warning dialog is skipped when p.k() is true or a test is running, and the
                // tree-only document is still produced.
                if (!p.k() && !TestGeneious.isRunningTest())
                {
                    Dialogs.showMessageDialog("Unable to group all BLAST results in to a single tree, " + (sequences.size() - tree.getTaxa().size()) + " hits will be missing from the Linnaeus tree.");
                }
                finalDocument = new DefaultTreeDocument(tree, documentName, "", new Date());
            }
            else
            {
                DefaultPhylogenyDocument phyloDoc = new DefaultPhylogenyDocument(Collections.singletonList(tree), sequences, documentName, "", null, false);
                // The first sequence of the alignment is made the reference, and the alignment is
                // shown relative to the query.
                phyloDoc.setContigReferenceSequenceIndex(0);
                phyloDoc.setQueryCentricAlignment(true);
                finalDocument = phyloDoc;
            }
        } else {
            finalDocument = new DefaultTreeDocument(tree, documentName, "", new Date());
        }

        // Whatever path was taken, exactly one wrapped document is returned.
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(finalDocument));
    }

    private static void addQueryNote(AnnotatedPluginDocument apd, String query) {
        DocumentNoteType blastQueryNote = DocumentNoteUtilities.createNewNoteType("Blast Query", "Blast Query", "The blast query that this document was generated from",
                Collections.singletonList(
                        DocumentNoteField.createTextNoteField("Query", "", "Query", Collections.<String>emptyList(), false)), false);
        AnnotatedPluginDocument.DocumentNotes notes = apd.getDocumentNotes(true);
        DocumentNote linnaeusNote = blastQueryNote.createDocumentNote();
        linnaeusNote.setFieldValue("Query", query);
        notes.setNote(linnaeusNote);
        notes.saveNotes();
    }

    /**
     * A fixed identifier for this operation, distinct from its display name.
     */
    public String getUniqueId() {
        return "LinnaeusBlast";
    }
}

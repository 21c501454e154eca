/*
 * Provides the Golden Gate cloning action for the cloning submenu. It builds its options either
 * from the selected documents or from saved XML, in which case rerunning is switched off.
 * performOperation checks that every wrapper still has its document and sequence and gathers the
 * distinct input documents. It may pick a subfolder in the first input's database and links the
 * options XML to those inputs. It then prepares each wrapper's sequence against its neighbours,
 * concatenates the prepared sequences into one named product and hands that product to the
 * callback.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.Tag;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class GoldenGateOperation extends DocumentOperation {
    /**
     * Puts the "Golden Gate..." entry in the cloning submenu, marked pro-only, left out of the
     * popup menu and not offered in workflows.
     */
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new GeneiousActionOptions("Golden Gate...", "Perform a Golden Gate Cloning operation on selected nucleotide documents", CloningMenu.CLONING_ICON)
                        .setProOnly(true).setInPopupMenu(false, 0.521)
        ).setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "Run Golden Gate operation on two or more nucleotide sequences";
    }

    /**
     * Accepts any number of plugin documents, from zero upward; whether they are suitable is left
     * to GoldenGateOptions.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new GoldenGateOptions(documents);
    }

    /**
     * Restores options saved with an earlier run; the anonymous subclass returns false from
     * canRerun, and a CantRerunException from the wrappers is rethrown as a
     * DocumentOperationException carrying its message.
     */
    public Options getOptions(Element rootElement, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> wholeDocuments) throws DocumentOperationException {
        try {
            GoldenGateOptions goldenGateOptions = new GoldenGateOptions(selectedDocuments.toArray(new AnnotatedPluginDocument[selectedDocuments.size()])) {
                @Override
                protected boolean canRerun() {
                    return false;
                }
            };
            goldenGateOptions.valuesFromXML(rootElement, true);
            return goldenGateOptions;
        } catch (GoldenGateSequenceWrapper.CantRerunException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // The overall progress is split into four parts, one of which is passed on to each stage
        // below.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 4);
        GoldenGateOptions ggOptions = (GoldenGateOptions)options;
        List<GoldenGateSequenceWrapper> wrappers = ggOptions.getWrapperList();
        List<AnnotatedPluginDocument> actualInputDocumentsUsed = new ArrayList<AnnotatedPluginDocument>();
        // Every wrapper must have both a document and a sequence; an input document shared by
        // several wrappers is recorded only once.
        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            if(wrapper.getDocument() == null  || wrapper.getSequence() == null) {
                throw new DocumentOperationException("One of the insert sequences appears to have been deleted: " + ((Tag) wrapper).b());
            }
            if (!actualInputDocumentsUsed.contains(wrapper.getDocument())) {
                actualInputDocumentsUsed.add(wrapper.getDocument());
            }
        }
        // Requires at least one wrapper, because the destination database is taken from the first
        // wrapper's document; a subfolder is set only when that database is writable and the
        // option is on.
        DatabaseService destinationDatabase = wrappers.get(0).getDocument().getDatabase();
        if(ggOptions.isSaveInSubfolder() && destinationDatabase instanceof WritableDatabaseService) {
            WritableDatabaseService writableDestinationDatabase = (WritableDatabaseService) destinationDatabase;
            try {
                 callback.setSubFolder(com.nordedex.utilities.T.a(ggOptions.getSubFolderName(), writableDestinationDatabase, false));
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }
        
        // The current options, stamped with the running application version, are linked to the
        // distinct inputs so that derived documents can be tied back to them.
        Element options1 = ggOptions.valuesToXML("root");
        options1.setAttribute("geneiousVersion", Geneious.getVersion());
        callback.setOptionsForActivelyLinkedDescendants(options1, actualInputDocumentsUsed, Collections.<AnnotatedPluginDocument>emptyList());

        compositeProgress.beginSubtask("Preparing sequences...");
        List<NucleotideSequenceDocument> sequences = prepareSequences(ggOptions, compositeProgress, callback);

        compositeProgress.beginSubtask("Ligating sequences...");
        DefaultSequenceDocument product = ligateSequences(ggOptions, sequences, compositeProgress);

        compositeProgress.beginSubtask("Adding documents to database...");
        callback.addDocument(product, false, compositeProgress);
    }

    /**
     * Prepares one sequence per wrapper in list order, giving each wrapper its neighbours so that
     * it can export its document; its share of progress is split evenly across the wrappers.
     */
    private static List<NucleotideSequenceDocument> prepareSequences(GoldenGateOptions ggOptions, ProgressListener progressListener, OperationCallback callback) throws DocumentOperationException {
        List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();
        List<GoldenGateSequenceWrapper> wrappers = ggOptions.getWrapperList();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, wrappers.size());
        
        for(int i=0 ; i< wrappers.size(); i++) {
            compositeProgress.beginSubtask("Preparing sequence " + i);
            GoldenGateSequenceWrapper previous;
            // For a circular product the ends wrap around: with three wrappers, the first gets the
            // last as its previous wrapper. For a linear product the first gets null.
            if(i == 0) {
                if(ggOptions.isProductCircular()) {
                    previous = wrappers.get(wrappers.size() - 1);
                } else {
                    previous = null;
                }
            } else {
                previous = wrappers.get(i - 1);
            }
            GoldenGateSequenceWrapper next;
            // Likewise, the last wrapper gets the first as its next wrapper when the product is
            // circular, and null when it is linear.
            if(i == wrappers.size() - 1) {
                if(ggOptions.isProductCircular()) {
                    next = wrappers.get(0);
                } else {
                    next = null;
                }
            } else {
                next = wrappers.get(i + 1);
            }

            // Each wrapper is exported with its neighbours, and the save-primers and
            // save-intermediate-products flags decide what extra output goes through the callback.
            documents.add(wrappers.get(i).exportDocuments(previous, next, callback, ggOptions.isSavePrimers(), ggOptions.isSaveIntermediateProducts(), compositeProgress));
        }
        return documents;
    }

    /**
     * Returns the ligation DefaultSequenceDocument product.  Names are changed internally
     *
     * @param ggOptions the golden gate options.  Assumes {@code sequences} were generated from these options
     * @param sequences the prepared sequences to ligate
     * @param progressListener monitor the progress of the operation
     * @return The ligated sequence document
     */
    private static DefaultSequenceDocument ligateSequences(GoldenGateOptions ggOptions, List<NucleotideSequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceDocument product = concatenateSequences(ggOptions, sequences, progressListener);
        // Name and description come from the same text, with the description prefixed by
        // "GoldenGate " and its first letter lowercased by Introspector.decapitalize, e.g.
        // "GoldenGate ligation of A - B into V".
        product.setName(describeLigation(sequences, ggOptions.isProductCircular()));
        product.setDescription("GoldenGate " + Introspector.decapitalize(describeLigation(sequences, ggOptions.isProductCircular())));
        return product;
    }

    /**
     * Names the sequences joined by " - ". For a circular product, sequence 0 is left out of that
     * list and named last after " into ": V, A, B gives "Ligation of A - B into V". A linear A, B,
     * C gives "Ligation of A - B - C".
     */
    private static String describeLigation(List<NucleotideSequenceDocument> sequences, boolean isProductCircular) {
        StringBuilder nameBuilder = new StringBuilder();
        nameBuilder.append("Ligation of ");
        for(int i=isProductCircular ? 1 : 0; i < sequences.size(); i++) {
            nameBuilder.append(sequences.get(i).getName());
            // Stops before the separator after the last name, so no trailing " - " is written.
            if(i == sequences.size() - 1) {
                break;
            }
            nameBuilder.append(" - ");
        }
        if(isProductCircular) {
            nameBuilder.append(" into ").append(sequences.get(0).getName());
        }
        return nameBuilder.toString();
    }

    private static DefaultSequenceDocument concatenateSequences(GoldenGateOptions ggOptions, List<NucleotideSequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        boolean circularize = ggOptions.isProductCircular();
        
        // The prepared sequences are passed in the same order as the wrappers, together with the
        // circular flag from the options, and the result is returned unchanged.
        return com.nordedex.geneious.common.sequenceconcatenation.c.a(sequences.toArray(new SequenceDocument[sequences.size()]), circularize, -1, progressListener);
    }
}

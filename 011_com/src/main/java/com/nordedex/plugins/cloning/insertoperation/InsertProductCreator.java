/*
 * Builds cloning products from the fragments chosen in the insert options. The constructor reads
 * the insert and vector digest results on the Swing event thread, waits for that to finish, and
 * rethrows any option error on the calling thread. createProducts then joins insert and vector
 * once or twice, depending on the chosen direction. Each product's concatenation annotations are
 * rewritten: the insert's becomes an "Inserted sequence" annotation and the vector's is dropped.
 * The returned list holds the products and documents wrapping each digest's fragments.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Builds the product documents from the fragments chosen in the insert options.
 */
class InsertProductCreator {

    private final InsertOptions insertOptions;

    /**
     * Both fields are written inside readFragments on the event thread and read later by
     * createProducts.
     */
    private InsertDigester.DigestResult insertFragments;
    private InsertDigester.DigestResult vectorFragments;
    /**
     * Holds the exception caught inside the Runnable, whose run method cannot throw checked
     * exceptions. throwIfError rethrows it once control is back on the caller's thread.
     */
    private DocumentOperationException fragmentError;

    InsertProductCreator(Options options) throws DocumentOperationException {
        this.insertOptions = (InsertOptions) options;
        // loadFragments must complete before throwIfError, because fragmentError is only set
        // during the event-thread call.
        loadFragments();
        throwIfError();
    }

    private void throwIfError() throws DocumentOperationException {
        if (fragmentError != null) {
            throw fragmentError;
        }
    }

    private void loadFragments() throws DocumentOperationException {
        try {
            invokeLoadFragments();
        } catch (InterruptedException e) {
            // Both an interrupted wait and a failure thrown inside readFragments surface as
            // DocumentOperationException, with the original exception kept as the cause.
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private void invokeLoadFragments() throws InterruptedException, InvocationTargetException {
        // invokeAndWait blocks until readFragments has run on the event dispatch thread, so the
        // fragment fields are set when loadFragments returns.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                readFragments();
            }
        });
    }

    private void readFragments() {
        try {
            insertFragments = insertOptions.getInsertFragments();
            vectorFragments = insertOptions.getVectorFragments();
        } catch (DocumentOperationException e) {
            fragmentError = e;
        }
    }

    List<AnnotatedPluginDocument> createProducts(ProgressListener progressListener) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> products = createProductsForDirection(
                insertFragments.vector, vectorFragments.vector, progressListener, insertOptions.getDirection());
        return Maps.list(
                products,
                DocumentUtilities.createAnnotatedPluginDocuments(insertFragments.fragments),
                DocumentUtilities.createAnnotatedPluginDocuments(vectorFragments.fragments));
    }

    private List<AnnotatedPluginDocument> createProductsForDirection(final NucleotideSequenceDocument insert,
                                                                     final NucleotideSequenceDocument vector,
                                                                     final ProgressListener listener,
                                                                     SequenceAnnotationInterval.Direction insertDirection) throws DocumentOperationException {
        List<AnnotatedPluginDocument> products = new ArrayList<AnnotatedPluginDocument>();
        // leftToRight gives only the forward product and rightToLeft only the reverse one.
        // bothWays gives the reverse product first, then the forward one, so index 0 of the result
        // is the reverse product.
        boolean bothWays = SequenceAnnotationInterval.Direction.bothWays == insertDirection;
        // splitListener stays null unless bothWays; beginSubtaskIf checks the same flag before
        // using it.
        final CompositeProgressListener splitListener = createListenerIf(listener, bothWays);
        if (insertDirection != SequenceAnnotationInterval.Direction.leftToRight) {
            products.add(createReverseProduct(insert, vector, listener));
        }
        beginSubtaskIf(bothWays, splitListener);
        if (insertDirection != SequenceAnnotationInterval.Direction.rightToLeft) {
            products.add(createForwardProduct(insert, vector, listener));
        }
        return products;
    }

    private void beginSubtaskIf(boolean bothWays, CompositeProgressListener splitListener) {
        if (bothWays) {
            splitListener.beginSubtask();
        }
    }

    private CompositeProgressListener createListenerIf(ProgressListener listener, boolean bothWays) {
        return (bothWays) ? createSplitListener(listener) : null;
    }

    private CompositeProgressListener createSplitListener(ProgressListener listener) {
        // The progress is split into two equal halves. The first subtask starts at once, and the
        // second is begun between the two products.
        final CompositeProgressListener splitListener = new CompositeProgressListener(listener, 0.5, 0.5);
        splitListener.beginSubtask();
        return splitListener;
    }

    private AnnotatedPluginDocument createForwardProduct(final NucleotideSequenceDocument insert,
                                                         NucleotideSequenceDocument vector,
                                                         ProgressListener progressListener)
            throws DocumentOperationException {
        // The concatenated product is described and its annotations rewritten, in that order,
        // before it is returned.
        final AnnotatedPluginDocument operate =
                new InsertConcatenation(insert, vector).concatenate();
        InsertDescriber.describe(operate, insert, vector);
        annotateProduct(operate, insert.getName(), vector.getName());
        return operate;
    }

    private AnnotatedPluginDocument createReverseProduct(final NucleotideSequenceDocument insert,
                                                         NucleotideSequenceDocument vector,
                                                         ProgressListener progressListener) throws DocumentOperationException {
        // The reverse product is the forward construction applied to the reverse-complemented
        // insert; the cast assumes the utility returns a DefaultNucleotideSequence.
        final DefaultNucleotideSequence revComp =
                (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(insert);
        return createForwardProduct(revComp, vector, progressListener);
    }

    private void annotateProduct(AnnotatedPluginDocument productDoc,
                                 String insertName, String vectorName) throws DocumentOperationException {
        // Only "Concatenated sequence" annotations are touched. The insert's keeps just its first
        // interval under the new type, the vector's is removed, and all other annotations stay;
        // the edited list is written back with setAnnotations.
        EditableSequenceDocument document = (EditableSequenceDocument) productDoc.getDocument();
        List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(
                document, "Concatenated sequence")) {
            // The insert test comes first, so an annotation whose name starts with both names is
            // treated as the insert.
            if (annotation.getName().startsWith(insertName)) {
                annotations.remove(annotation);
                // Cuts the name from " - Fragment" onward, so "GFP - Fragment 1" becomes "GFP".
                // Because insertName is reassigned, later annotations in this loop are matched
                // against the shortened name.
                int index = insertName.indexOf(" - Fragment");
                if(index != -1) {
                    insertName = insertName.substring(0, index);
                }
                SequenceAnnotation newAnnotation = new SequenceAnnotation(
                        insertName, "Inserted sequence",
                        new SequenceAnnotationInterval[]{annotation.getIntervals().get(0)});
                annotations.add(newAnnotation);
            } else if (annotation.getName().startsWith(vectorName)) {
                annotations.remove(annotation);
            }
        }
        document.setAnnotations(annotations);
    }

}

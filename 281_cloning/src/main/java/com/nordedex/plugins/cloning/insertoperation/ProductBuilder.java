/*
 * Turns the insert and vector ligation products chosen in the insert options into result
 * documents. The constructor fetches both products through the Swing-thread call and rethrows any
 * failure on the calling thread, so a built instance holds both products. createDocuments then
 * assembles one product per requested direction. Each assembly joins insert and vector, merges
 * their annotations and rewrites the fragment annotations. Documents for the unused fragments of
 * both products come after the assembled ones.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ProductBuilder {
    /**
     * The constructor casts its argument, so anything other than InsertOptions fails with a
     * ClassCastException.
     */
    private final InsertOptions options;
    private LigationFactory.LigationProduct product;
    private LigationFactory.LigationProduct vectorProduct;
    /**
     * Set only by loadProducts when a product cannot be built, and read once by throwIfError right
     * after that call.
     */
    private DocumentOperationException error;

    ProductBuilder(Options options) throws DocumentOperationException {
        this.options = (InsertOptions) options;
        // The constructor runs loadProducts through invokeNowOrWait and then reads whatever error
        // it left, so a failed load makes the constructor throw.
        initOnEdt();
        throwIfError();
    }

    private void throwIfError() throws DocumentOperationException {
        if(error != null) {
            throw error;
        }
    }

    private void initOnEdt() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                loadProducts();
            }
        });
    }

    private void loadProducts() {
        try {
            // If createProduct throws, vectorProduct is never fetched; the stored error then stops
            // construction, so no instance keeps these fields null.
            product = options.createProduct();
            vectorProduct = options.getVectorProduct();
        } catch (DocumentOperationException e) {
            error = e;
        }
    }

    List<AnnotatedPluginDocument> createDocuments(
            ProgressListener progressListener,
            URN originatingDocument
    ) throws DocumentOperationException {
        // Assembled products come first, followed by documents for the insert's unused fragments
        // and then the vector's.
        return A.a(
                buildDocuments(product.sourceUrn, product, vectorProduct, progressListener, options.getDirection(), originatingDocument),
                DocumentUtilities.createAnnotatedPluginDocuments(product.unusedFragments),
                DocumentUtilities.createAnnotatedPluginDocuments(vectorProduct.unusedFragments)
        );
    }

    private List<AnnotatedPluginDocument> buildDocuments(
            URN originatingDocument, LigationFactory.LigationProduct productForWard,
            LigationFactory.LigationProduct vectorProduct, ProgressListener progressListener,
            SequenceAnnotationInterval.Direction direction,
            URN sequenceSelectionUrn)
            throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        // Example: leftToRight skips the reverse build and yields one forward document,
        // rightToLeft yields one reverse document, and bothWays yields two, reverse first and then
        // forward.
        boolean bothWays = SequenceAnnotationInterval.Direction.bothWays == direction;

        // The listener is split into two halves only for bothWays, with the first half already
        // begun. Otherwise it is null, and beginSubtaskIf never touches it because it checks the
        // same flag.
        CompositeProgressListener compositeProgressListener = createSubtaskListener(progressListener, bothWays);

        if (direction != SequenceAnnotationInterval.Direction.leftToRight) {
            documents.add(buildReverse(originatingDocument, productForWard, vectorProduct, sequenceSelectionUrn));
        }

        // Moves progress to the second half between the reverse and forward builds.
        beginSubtaskIf(bothWays, compositeProgressListener);

        if (direction != SequenceAnnotationInterval.Direction.rightToLeft) {
            documents.add(buildForward(originatingDocument, productForWard, vectorProduct, sequenceSelectionUrn));
        }


        return documents;
    }

    private void beginSubtaskIf(boolean bothWays, CompositeProgressListener compositeProgressListener) {
        if(bothWays) {
            compositeProgressListener.beginSubtask();
        }
    }

    private CompositeProgressListener createSubtaskListener(ProgressListener progressListener, boolean bothWays) {
        return bothWays ? createHalfSplitListener(progressListener) : null;
    }

    private CompositeProgressListener createHalfSplitListener(ProgressListener progressListener) {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        compositeProgressListener.beginSubtask();
        return compositeProgressListener;
    }

    private AnnotatedPluginDocument buildForward(
            URN originatingDocument,
            LigationFactory.LigationProduct productForWard, LigationFactory.LigationProduct vectorProduct,
            URN sequenceSelectionUrn
    ) throws DocumentOperationException {
        // Assembly comes first, the merge adds both products' annotations to the assembled
        // document, and the fragment rewrite then works on the annotations as they stand after the
        // merge.
        AnnotatedPluginDocument forward = new ProductAssembler(productForWard.sequence, vectorProduct.sequence).assemble(sequenceSelectionUrn);
        AnnotationMerger.mergeAnnotations(forward, productForWard.getAnnotations(), vectorProduct.getAnnotations());
        replaceFragmentAnnotations(forward, originatingDocument, productForWard.name, vectorProduct.name);

        return forward;
    }

    private AnnotatedPluginDocument buildReverse(
            URN originatingDocument, LigationFactory.LigationProduct productForWard,
            LigationFactory.LigationProduct vectorProduct,
            URN sequenceSelectionUrn
    ) throws DocumentOperationException {
        // The insert is reverse-complemented, and the cast requires the result to be a
        // DefaultNucleotideSequence. The vector is left as is, and the wrapped product keeps the
        // insert's name and unused fragments, so the forward path labels it the same way.
        DefaultNucleotideSequence insertSequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(productForWard.sequence);
        LigationFactory.LigationProduct reverse = new LigationFactory.LigationProduct(originatingDocument, productForWard.name, insertSequence, productForWard.unusedFragments);
        return buildForward(originatingDocument, reverse, vectorProduct, sequenceSelectionUrn);
    }

    private void replaceFragmentAnnotations(AnnotatedPluginDocument document, URN sourceUrn, String insertName, String vectorName) throws DocumentOperationException {
        EditableSequenceDocument doc = (EditableSequenceDocument) document.getDocument();
        List<SequenceAnnotation> annotations = doc.getSequenceAnnotations();
        // Unchecked double cast of the list of "Fragment" annotations, without their subtypes.
        List<SequenceAnnotation> fragments = (List<SequenceAnnotation>) (List) SequenceUtilities.getAnnotationsOfType(doc, "Fragment", false);
        for (SequenceAnnotation fragment : fragments) {
            // The insert prefix is tested first, so a name starting with both names counts as
            // insert. Its replacement keeps only the fragment's first interval, has type "Inserted
            // sequence" and carries a Source Sequence qualifier holding sourceUrn.
            if (fragment.getName().startsWith(insertName)) {
                annotations.remove(fragment);
                SequenceAnnotation annotation = new SequenceAnnotation(insertName, "Inserted sequence", new SequenceAnnotationInterval[]{fragment.getIntervals().get(0)});
                annotation.addQualifier(new SequenceAnnotationQualifier("Source Sequence", sourceUrn, false, null));
                annotations.add(annotation);
            } else if (fragment.getName().startsWith(vectorName)) {
                // Vector fragments are dropped with no replacement, and fragments matching neither
                // name stay.
                annotations.remove(fragment);
            }
        }

        // The edited list is written back to the document through setAnnotations.
        doc.setAnnotations(annotations);

    }
}

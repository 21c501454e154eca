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
 * Builds ligation products from the insert and vector fragments chosen in InsertOptions.
 */
class ProductAssembler {

    private final InsertOptions options;
    private InsertDigester.DigestResult insertFragments;
    private InsertDigester.DigestResult vectorFragments;
    private DocumentOperationException failure;

    ProductAssembler(Options options) throws DocumentOperationException {
        this.options = (InsertOptions)options;
        // Fragments are read from the options on the Swing event thread, because the options are
        // UI components.
        loadFragments();
        // Exceptions inside the Runnable cannot escape invokeAndWait as checked exceptions, so
        // they are stored and rethrown here on the calling thread.
        rethrowFailure();
    }

    private void rethrowFailure() throws DocumentOperationException {
        if (failure != null) {
            throw failure;
        }
    }

    private void loadFragments() throws DocumentOperationException {
        try {
            runOnEventThread();
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    private void runOnEventThread() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                fetchFragments();
            }
        });
    }

    /**
     * Runs on the event thread; a failure is kept in a field instead of thrown, and rethrowFailure
     * raises it once the thread returns.
     */
    private void fetchFragments() {
        try {
            insertFragments = options.getInsertFragments();
            vectorFragments = options.getVectorFragments();
        } catch (DocumentOperationException e) {
            failure = e;
        }
    }

    /**
     * Result order is the ligated products, then leftover insert fragments, then leftover vector
     * fragments; the leftover lists are empty unless the keep-fragments option is set.
     */
    List<AnnotatedPluginDocument> createProducts(ProgressListener progress) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = Maps.list(
                assembleProducts(
                        insertFragments.vector,
                        vectorFragments.vector,
                        progress,
                        options.getDirection()
                ),
                DocumentUtilities.createAnnotatedPluginDocuments(insertFragments.inserts),
                DocumentUtilities.createAnnotatedPluginDocuments(vectorFragments.inserts)
        );

        return results;
    }

    private List<AnnotatedPluginDocument> assembleProducts(NucleotideSequenceDocument insertFragment, NucleotideSequenceDocument vectorFragment, ProgressListener progress, SequenceAnnotationInterval.Direction direction) throws DocumentOperationException {
        List<AnnotatedPluginDocument> products = new ArrayList<AnnotatedPluginDocument>();
        // Despite the name, this is true only for bothWays, when two products are made and
        // progress is split in half.
        boolean assembleForward = SequenceAnnotationInterval.Direction.bothWays == direction;

        CompositeProgressListener ligationListener = createSubtaskListener(progress, assembleForward);

        // Both rightToLeft and bothWays produce a reverse-complemented product, and it is added
        // before the forward one.
        if (direction != SequenceAnnotationInterval.Direction.leftToRight) {
            products.add(ligateReverse(insertFragment, vectorFragment, progress));
        }

        // Moves to the second half of progress between the two ligations; with a single direction
        // the listener is null and this does nothing.
        beginSubtaskIfNeeded(assembleForward, ligationListener);

        // Both leftToRight and bothWays produce a forward product.
        if (direction != SequenceAnnotationInterval.Direction.rightToLeft) {
            products.add(ligateForward(insertFragment, vectorFragment, progress));
        }

        return products;
    }

    private void beginSubtaskIfNeeded(boolean assembleForward, CompositeProgressListener ligationListener) {
        if (assembleForward) {
            ligationListener.beginSubtask();
        }
    }

    private CompositeProgressListener createSubtaskListener(ProgressListener progress, boolean assembleForward) {
        return assembleForward ? createHalfWeightListener(progress) : null;
    }

    /**
     * Two subtasks each weighted 0.5; the first one is started immediately.
     */
    private CompositeProgressListener createHalfWeightListener(ProgressListener progress) {
        CompositeProgressListener ligationListener =
                new CompositeProgressListener(progress, 0.5, 0.5);
        ligationListener.beginSubtask();
        return ligationListener;
    }

    private AnnotatedPluginDocument ligateForward(NucleotideSequenceDocument insertFragment, NucleotideSequenceDocument vectorFragment, ProgressListener progress) throws DocumentOperationException {
        AnnotatedPluginDocument ligationResult = new Ligation(insertFragment, vectorFragment).build();
        InsertNamer.nameAndDescribeInsert(ligationResult, insertFragment, vectorFragment);
        renameAnnotations(ligationResult, insertFragment.getName(), vectorFragment.getName());
        return ligationResult;
    }

    private AnnotatedPluginDocument ligateReverse(NucleotideSequenceDocument insertFragment, NucleotideSequenceDocument vectorFragment, ProgressListener progress) throws DocumentOperationException {
        // The cast assumes reverseComplement returns a DefaultNucleotideSequence for this input.
        DefaultNucleotideSequence reverse = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(insertFragment);
        return ligateForward(reverse, vectorFragment, progress);
    }

    private void renameAnnotations(AnnotatedPluginDocument ligationResult, String insertName, String vectorName) throws DocumentOperationException {
        EditableSequenceDocument document = (EditableSequenceDocument)ligationResult.getDocument();
        List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
        // Concatenation annotations from the insert become a single "Inserted sequence" annotation
        // covering only its first interval; those from the vector are dropped.
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, "Concatenated sequence")) {
            if (annotation.getName().startsWith(insertName)) {
                annotations.remove(annotation);
                // Removes a " - Fragment" suffix, so "X - Fragment 2" is labelled "X". insertName
                // is reassigned, so later annotations are matched against the shortened name.
                int insertFragmentIndex = insertName.indexOf(" - Fragment");
                if (insertFragmentIndex != -1) {
                    insertName = insertName.substring(0, insertFragmentIndex);
                }
                annotations.add(new SequenceAnnotation(insertName, "Inserted sequence", new SequenceAnnotationInterval[] { annotation.getIntervals().get(0)}));
            } else if (annotation.getName().startsWith(vectorName)) {
                annotations.remove(annotation);
            }
        }
        document.setAnnotations(annotations);
    }


}

/*
 * Turns the user's insert options into result documents. Construction reads the vector and insert
 * fragment sets from the options through ThreadUtilities.invokeNowOrWait, stores any
 * DocumentOperationException raised there, and rethrows it from the constructor. createDocuments
 * then joins the vector fragment with the insert fragment into a circular sequence, in one or both
 * orientations. It rewrites the concatenation annotations on each join and appends the leftover
 * fragments of both inputs as separate documents. The fragment fields are written during
 * construction and only read afterwards.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Perform the Fragment Insert with the specified tool options
 */
class InsertExecutor {
    private final InsertOptions options;

    private InsertFragmenter.FragmentSet vectorFragments;
    private InsertFragmenter.FragmentSet insertFragments;
    /**
     * Holds a failure caught inside the Runnable, which cannot throw a checked exception.
     * throwIfError rethrows it on the constructing thread.
     */
    private DocumentOperationException error;

    /** Creates the fragments; throws any DocumentOperationException raised while doing so */
    InsertExecutor(Options options) throws DocumentOperationException {
        // A ClassCastException results here if the Options passed in are not InsertOptions.
        this.options = (InsertOptions) options;
        computeFragmentsOnEdt();
        // This relies on the computation having finished when computeFragmentsOnEdt returns, so
        // that any stored error is visible here.
        throwIfError();
    }

    private void throwIfError() throws DocumentOperationException {
        if (error != null) {
            throw error;
        }
    }

    private void computeFragmentsOnEdt() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                computeFragments();
            }
        });
    }

    private void computeFragments() {
        // If getProduct throws, insertFragments stays null. The constructor then rethrows the
        // stored error before either field can be used.
        try {
            vectorFragments = options.getProduct();
            insertFragments = options.getPreviewProduct();
        } catch (DocumentOperationException e) {
            error = e;
        }
    }

    /**
     * Results come in this order: the joined sequences first (the reverse join before the forward
     * join when both are made), then the leftovers of the vector input, then the leftovers of the
     * insert input. Every join carries the URN of the vector set.
     */
    List<AnnotatedPluginDocument> createDocuments(ProgressListener progress) throws DocumentOperationException {
        return ListUtilities.join(
                createDocumentsForDirection(vectorFragments.urn, vectorFragments, insertFragments, progress, options.getInsertDirection()),
                DocumentUtilities.createAnnotatedPluginDocuments(vectorFragments.insertDocuments),
                DocumentUtilities.createAnnotatedPluginDocuments(insertFragments.insertDocuments)
        );
    }

    private List<AnnotatedPluginDocument> createDocumentsForDirection(URN urn, InsertFragmenter.FragmentSet vector,
                                                                      InsertFragmenter.FragmentSet insert,
                                                                      ProgressListener progress,
                                                                      Direction direction) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        // Each join runs unless the direction excludes it. bothWays yields two documents,
        // leftToRight only the forward join, and rightToLeft only the reverse join.
        final boolean doingBoth = Direction.bothWays == direction;
        // Progress is split into halves only when two joins are made. Otherwise split is null and
        // is touched only through beginSubtaskIf.
        CompositeProgressListener split = createProgressListener(progress, doingBoth);
        if(direction != Direction.leftToRight)
            docs.add(joinReverse(urn, vector, insert));
        // Moves the split listener to its second half between the reverse join and the forward
        // join.
        beginSubtaskIf(doingBoth, split);
        if(direction != Direction.rightToLeft)
            docs.add(joinForward(urn, vector, insert));
        return docs;
    }

    private void beginSubtaskIf(boolean doingBoth, CompositeProgressListener split) {
        if(doingBoth) split.beginSubtask();
    }

    private CompositeProgressListener createProgressListener(ProgressListener progress, boolean doingBoth) {
        return doingBoth ? createSplitProgressListener(progress) : null;
    }

    private CompositeProgressListener createSplitProgressListener(ProgressListener progress) {
        // Equal weights give each join half of the parent progress. The first subtask is started
        // here, so the reverse join falls into it.
        double half = 0.5;
        CompositeProgressListener split = new CompositeProgressListener(progress, half, half);
        split.beginSubtask();
        return split;
    }

    private AnnotatedPluginDocument joinForward(URN urn, InsertFragmenter.FragmentSet vector, InsertFragmenter.FragmentSet insert) throws DocumentOperationException {
        // The vectorDocument of the insert set is the piece being inserted. SequenceConcatenator
        // places it second and makes it the reference document.
        AnnotatedPluginDocument concat = new SequenceConcatenator(vector.vectorDocument, insert.vectorDocument).concatenate();
        // Descriptive annotations are added first; the concatenation annotations are rewritten
        // afterwards.
        FragmentInsertDescriber.annotateDocument(concat, vector.createResult(), insert.createResult());
        updateConcatenatedAnnotations(concat, urn, vector.name, insert.name);
        return concat;
    }

    private AnnotatedPluginDocument joinReverse(URN urn, InsertFragmenter.FragmentSet vector, InsertFragmenter.FragmentSet insert) throws DocumentOperationException {
        // Only the vector fragment is reverse-complemented. It is rewrapped with the same URN,
        // name and leftovers, so the insert is joined to the opposite strand of the vector.
        DefaultNucleotideSequence reversed =
                (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(vector.vectorDocument);
        return joinForward(urn, new InsertFragmenter.FragmentSet(urn, vector.name, reversed, vector.insertDocuments), insert);
    }

    private void updateConcatenatedAnnotations(AnnotatedPluginDocument doc, URN urn, String vectorName, String insertName) throws DocumentOperationException {
        EditableSequenceDocument ed = (EditableSequenceDocument)doc.getDocument();
        // All edits are collected in this list and written back through setAnnotations at the end.
        List<SequenceAnnotation> previous = ed.getSequenceAnnotations();
        List<SequenceAnnotation> concatenationAnns = SequenceUtilities.getAnnotationsOfType(ed, "Concatenated sequence", false);
        for(SequenceAnnotation concatenationAn : concatenationAnns) {
            // Concatenation annotations are matched to their source by name prefix. The vector's
            // part becomes an "Inserted sequence" annotation over its first interval, with a
            // Source qualifier holding the URN. The insert's part is dropped. If the vector name
            // is a prefix of the insert name, the first branch wins, and annotations matching
            // neither name are kept.
            if(concatenationAn.getName().startsWith(vectorName)) {
                previous.remove(concatenationAn);
                SequenceAnnotation source = new SequenceAnnotation(vectorName, "Inserted sequence", new SequenceAnnotationInterval[]{concatenationAn.getIntervals().get(0)});
                source.addQualifier(new SequenceAnnotationQualifier("Source", urn, false, null));
                previous.add(source);
            } else if(concatenationAn.getName().startsWith(insertName)) {
                previous.remove(concatenationAn);
            }
        }
        ed.setAnnotations(previous);
    }

}

package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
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

/**
 * Runs an insert in one or both orientations and groups the results with the leftover fragments.
*/

class InsertRunner {

    private final InsertOptions options;
    private FragmentInserter.InsertionResult forward;
    private FragmentInserter.InsertionResult reverse;
    private DocumentOperationException initException;

    /**
     * The operands are prepared on the event dispatch thread; an exception there is saved and
     * rethrown here, on the caller's thread.
     */
    InsertRunner(Options options) throws DocumentOperationException {
        this.options = (InsertOptions) options;
        initOnEdt();
        throwInitException();
    }

    private void throwInitException() throws DocumentOperationException {
        if (initException != null) {
            throw initException;
        }
    }

    private void initOnEdt() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override public void run() {
                loadOperands();
            }
        });
    }

    /**
     * If prepareInsert fails, reverse is never set, and the saved exception stops the constructor.
     */
    private void loadOperands() {
        try {
            forward = options.prepareInsert();
            reverse = options.prepareVector();
        } catch (DocumentOperationException e) {
            initException = e;
        }
    }

    /**
     * Returns the joined result(s) first, then the leftover fragments of the first operand, then
     * those of the second.
     */
    List<AnnotatedPluginDocument> execute(ProgressListener progress) throws DocumentOperationException {
        // forward.document is the recipient and reverse.document the insert, so it is forward's
        // URN that ends up on the "Source" qualifier.
        List<AnnotatedPluginDocument> forwardReverse = insertInDirections(forward.urn, forward.document,
                reverse.document, progress, options.getOrientation());
        List<AnnotatedPluginDocument> leftOverFragments =
                DocumentUtilities.createAnnotatedPluginDocuments(forward.fragments);
        List<AnnotatedPluginDocument> rightOverFragments =
                DocumentUtilities.createAnnotatedPluginDocuments(reverse.fragments);

        return ListUtilities.concatenate(new Collection[]{forwardReverse, leftOverFragments, rightOverFragments});
    }

    /**
     * bothWays gives two documents, reversed first; leftToRight gives only the forward one and
     * rightToLeft only the reversed one.
     */
    private List<AnnotatedPluginDocument> insertInDirections(URN vectorURN, NucleotideSequenceDocument recipient, NucleotideSequenceDocument insert, ProgressListener progress, SequenceAnnotationInterval.Direction orientation) throws DocumentOperationException {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        boolean bothOrientations = SequenceAnnotationInterval.Direction.bothWays == orientation;

        // Splits progress in half only for both orientations; otherwise splitProgress is null and
        // never used.
        CompositeProgressListener splitProgress = createProgress(progress, bothOrientations);
        if (orientation != SequenceAnnotationInterval.Direction.leftToRight) {
            docs.add(insertReversed(vectorURN, recipient, insert, progress));
        }
        // Despite its name, this starts the second half of the progress between the two
        // orientations.
        endSubtaskIf(bothOrientations, splitProgress);
        if (orientation != SequenceAnnotationInterval.Direction.rightToLeft) {
            docs.add(insertOrientation(vectorURN, recipient, insert, progress));
        }
        return docs;
    }

    private void endSubtaskIf(boolean bothOrientations, CompositeProgressListener splitProgress) {
        if (bothOrientations) {
            splitProgress.beginSubtask();
        }
    }

    private CompositeProgressListener createProgress(ProgressListener progress, boolean bothOrientations) {
        return bothOrientations ? createSplitProgress(progress) : null;
    }

    private CompositeProgressListener createSplitProgress(ProgressListener progress) {
        // Starts the first half right away, so the first insertion counts against it.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progress, new double[]{0.5, 0.5});
        splitProgress.beginSubtask();
        return splitProgress;
    }

    private AnnotatedPluginDocument insertOrientation(URN vectorURN, NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, ProgressListener progress) throws DocumentOperationException {
        AnnotatedPluginDocument orientation = new InsertionBuilder(vector, insert).build();
        InsertDescriptions.nameAndDescribe(orientation, vector, insert);
        annotateInsert(orientation, vectorURN, vector.getName(), insert.getName());
        return orientation;
    }

    /**
     * Reverse-complements the first argument, not the insert; the cast assumes the result is a
     * DefaultNucleotideSequence.
     */
    private AnnotatedPluginDocument insertReversed(URN vectorURN, NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, ProgressListener progress) throws DocumentOperationException {
        DefaultNucleotideSequence reversedVector = (DefaultNucleotideSequence)
                SequenceExtractionUtilities.reverseComplement(vector);
        return insertOrientation(vectorURN, reversedVector, insert, progress);
    }

    /**
     * Swaps the "Concatenated sequence" annotation for the first operand for an "Inserted
     * sequence" one that carries the source URN, and drops the annotation for the second operand.
     */
    private void annotateInsert(AnnotatedPluginDocument resultDoc, URN vectorURN, String conJobName, String backboneName) throws DocumentOperationException {
        EditableSequenceDocument concatDoc = (EditableSequenceDocument) resultDoc.getDocument();
        List<SequenceAnnotation> annotations = concatDoc.getSequenceAnnotations();
        List<SequenceAnnotation> concatenations = SequenceUtilities.getAnnotationsOfType(concatDoc,
                "Concatenated sequence", false);

        for (SequenceAnnotation concatenatedSequence2 : concatenations) {
            // Matches by name prefix, so a name that starts another name can match both branches;
            // the first branch wins.
            if (concatenatedSequence2.getName().startsWith(conJobName)) {
                annotations.remove(concatenatedSequence2);
                // Changes conJobName itself, so later loop passes test startsWith against the
                // shortened name.
                int dashIndex = conJobName.indexOf(" - Fragment");
                if (dashIndex != -1) { // drop the fragment suffix from the name
                    conJobName = conJobName.substring(0, dashIndex);
                }
                SequenceAnnotation insertSequence2 = new SequenceAnnotation(conJobName, "Inserted sequence",
                        concatenatedSequence2.getIntervals().get(0));
                insertSequence2.addQualifier(new SequenceAnnotationQualifier("Source", vectorURN, false, null));
                annotations.add(insertSequence2);
            } else if (concatenatedSequence2.getName().startsWith(backboneName)) {
                annotations.remove(concatenatedSequence2);
            }
        }
        concatDoc.setAnnotations(annotations);
    }
}

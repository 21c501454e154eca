/*
 * Offers a Tools-menu operation that takes sequence list documents and returns, for each one, a
 * nucleotide list named "<name> Adjusted". In that list, each heavy-chain sequence (name starting
 * with "IGH") has its CDR3 start moved six positions later and its FR3 end moved six positions
 * later. The source list is passed through a transformer that copies every sequence into an
 * editable document and then rebuilds the annotations of the heavy-chain ones. Shifted intervals
 * are clipped to the sequence and flagged as truncated where clipped. Any annotation on a
 * heavy-chain sequence without exactly one forward interval aborts the whole operation.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class BiologicsDatabaseAdjuster extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action is named for the Tools main menu and then wrapped by the next line into the
        // submenu named by NextgenBiologicsDatabaseCreatorStep1.SUBMENU_NAME.
        GeneiousActionOptions a = new GeneiousActionOptions("Biologics - Database Adjuster", "", StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.SUBMENU_NAME,a);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more sequence list documents, with no upper limit.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(DefaultSequenceListDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> result = new ArrayList<>();
        for (AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
            // The cast relies on the selection signature, which only admits
            // DefaultSequenceListDocument inputs.
            DefaultSequenceListDocument s = (DefaultSequenceListDocument) annotatedPluginDocument.getDocument();
            // Every sequence of the list is passed through the transformer below, and the results
            // form a new list with the nucleotide alphabet.
            DefaultSequenceListDocument r = s.createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, new SequenceDocument.Transformer() {
                @Override
                public SequenceDocument transformSequence(SequenceDocument old) throws DocumentOperationException {
                    // Edits are made on s, while the name and sequence length used below are read
                    // from old.
                    DefaultSequenceDocument s = SequenceUtilities.createSequenceCopyEditable(old);
                    // The test is case-sensitive, so a name such as "igh..." is passed through
                    // unchanged like light-chain sequences.
                    boolean isHeavy = old.getName().startsWith("IGH");
                    if (!isHeavy) {
                        return s;
                    }
                    List<SequenceAnnotation> accepted = new ArrayList<>();
                    for (SequenceAnnotation a : s.getSequenceAnnotations()) {
                        // A new annotation built from a is what gets its interval replaced and is
                        // added to accepted.
                        SequenceAnnotation b = new SequenceAnnotation(a);
                        // Annotations on several intervals or on a reverse strand are rejected
                        // rather than skipped, which stops processing of every selected document.
                        if (b.getNumberOfIntervals() != 1 || b.getInterval().getDirection() != SequenceAnnotationInterval.Direction.leftToRight) {
                            throw new DocumentOperationException("Expect single forward directed annotation for :" + b + " in sequence " + old.getName());
                        }
                        // before is added to the minimum index and after to the maximum, e.g. CDR3
                        // at 300..330 becomes 306..330 and FR3 at 200..299 becomes 200..305.
                        int before = 0;
                        int after = 0;
                        if (b.getName().equals("CDR3")) {
                            before = 6;
                        }
                        if (b.getName().equals("FR3")) {
                            after = 6;
                        }
                        SequenceAnnotationInterval aint = b.getInterval();
                        // A side already marked truncated is left where it is.
                        if (aint.isTruncatedAtMinimumIndex()) {
                            before = 0;
                        }
                        if (aint.isTruncatedAtMaximumIndex()) {
                            after = 0;
                        }
                        // Annotations that need no shift are kept as they are, without rebuilding
                        // the interval.
                        if (before == 0 && after == 0) {
                            accepted.add(b);
                            continue;
                        }
                        int min = aint.getMinimumIndex();
                        int max = b.getInterval().getMaximumIndex();
                        min += before;
                        max += after;
                        // Existing truncation flags are carried over, and clipping below can only
                        // turn them on.
                        boolean mintrunc = aint.isTruncatedAtMinimumIndex();
                        boolean maxtrunc = aint.isTruncatedAtMaximumIndex();
                        if (min < 1) {
                            min = 1;
                            mintrunc = true;
                        }
                        // Example: FR3 ending at 298 in a 300-residue sequence is shifted to 304,
                        // clipped to 300 and flagged as truncated at its end.
                        if (max > old.getSequenceLength()) {
                            GeneralUtilities.println("truncate " + old.getName());
                            max = old.getSequenceLength();
                            maxtrunc = true;
                        }
                        // Example: a CDR3 of three residues at 10..12 becomes 16..12 and is
                        // dropped from the sequence, while the sequence itself is kept.
                        if (min > max) {
                            GeneralUtilities.println("discard " + old.getName());
                            continue;
                        }
                        SequenceAnnotationInterval rin = new SequenceAnnotationInterval(min, max, aint.getDirection(), mintrunc, maxtrunc);
                        b.setIntervals(Collections.singletonList(rin));
                        accepted.add(b);
                    }
                    // The annotation set is replaced wholesale, so dropped annotations do not
                    // remain on the result.
                    s.setAnnotations(accepted);
                    return s;
                }
            }, progressListener);
            // The suffix is appended to the source list's name, and the new document is wrapped
            // and returned in input order.
            r.setName(s.getName() + " Adjusted");
            result.add(DocumentUtilities.createAnnotatedPluginDocument(r));
        }
        return result;
    }


}

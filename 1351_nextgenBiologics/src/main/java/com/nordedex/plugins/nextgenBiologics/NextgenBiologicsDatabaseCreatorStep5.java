/*
 * Adds IMGT annotations from a NextgenBiologicsAnnotator run to sequences of one selected list
 * that carry a pseudo or orf qualifier, and keeps the other sequences as read. performOperation
 * annotates a working copy of every sequence, with its IMGT annotations removed and FR/CDR types
 * renamed to X-FR/X-CDR, using the selected list itself as the database. It then pairs results
 * with inputs by index. For flagged sequences it keeps the new IMGT annotations only when the
 * annotator's FR intervals agree with the input's, with fixFr1Intervals allowing for a truncated
 * FR1 start. The result goes to an on-disk list named with " Step 5" in place of a trailing " Step
 * 4".
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

public class NextgenBiologicsDatabaseCreatorStep5 extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions options = new GeneiousActionOptions("Biologics - Database Creator (Step 5)", "",
                StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
        return GeneiousActionOptions.createSubmenuActionOptions(NextgenBiologicsDatabaseCreatorStep1.databaseCreatorSubmenu, options);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // No user options; performOperation ignores its options argument and configures the
        // annotator itself.
        return null;
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return null;
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AnnotatedPluginDocument porterStep = annotatedPluginDocuments[0];
        List<SequenceDocument> porterDocuments = SequenceUtilities.getSequences(Collections.singletonList(porterStep), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<SequenceDocument> smallSeqDocuments = new ArrayList<>();
        for(SequenceDocument d : porterDocuments) {
            DefaultSequenceDocument mutable = SequenceUtilities.createSequenceCopyEditable(d);
            List<SequenceAnnotation> fixed = new ArrayList<>();
            // IMGT annotations are left out of the working copy, and FR/CDR types are renamed so
            // the input's regions can later be told apart from FR annotations in the result.
            for(SequenceAnnotation a : mutable.getSequenceAnnotations()) {
                String name = a.getType();
                if("IMGT".equals(name)) {
                    continue;
                }
                SequenceAnnotation c = new SequenceAnnotation(a);
                if("FR".equals(name) || "CDR".equals(name)){
                    c.setType("X-"+name);
                }
                fixed.add(c);
            }
            mutable.setAnnotations(fixed);
            smallSeqDocuments.add(mutable);
        }
        SequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(smallSeqDocuments, ProgressListener.EMPTY);
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);

        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions annotatorOptions = new NextgenBiologicsAnnotatorOptions(false);
        annotatorOptions.setAnnotateSequences(true);
        annotatorOptions.setCreateReport(false);
        annotatorOptions.setCreateTable(false);
        annotatorOptions.setMaximumResults(true, -1);
        // The selected list doubles as the database, so sequences are annotated against the same
        // set they come from.
        annotatorOptions.setDatabaseDocument(porterStep);
        annotatorOptions.setTrimming(false, false);

        List<AnnotatedPluginDocument> imgtDocuments = annotator.performOperation(progressListener, annotatorOptions, annotatedPluginDocument);
        // Only the first returned document is read, and it must be a DefaultSequenceListDocument
        // or the cast throws.
        DefaultSequenceListDocument imgtDoc = (DefaultSequenceListDocument) imgtDocuments.get(0).getDocument();
        List<NucleotideSequenceDocument> temp = imgtDoc.getNucleotideSequences();
        // Results are paired with inputs by index, so a count mismatch aborts the run; the order
        // itself is not checked.
        if(temp.size() != porterDocuments.size()) {
            throw new IllegalStateException();
        }
        List<NucleotideSequenceDocument> resultValues = new ArrayList<>();
        for(int i = 0; i < temp.size(); i++) {
            NucleotideSequenceDocument d0 = (NucleotideSequenceDocument) porterDocuments.get(i);
            // Sequences with no pseudo or orf qualifier equal to "true" pass through as read, old
            // IMGT annotations included.
            if(! hasPseudoOrOrfQualifier(d0)) {
                resultValues.add(d0);
                continue;
            }
            NucleotideSequenceDocument d1 = temp.get(i);
            DefaultSequenceDocument mutable = SequenceUtilities.createSequenceCopyEditable(d0);

            // nonImgt holds the original's non-IMGT annotations with their original types; actual
            // adds to them only the IMGT annotations from the result.
            List<SequenceAnnotation> nonImgt = new ArrayList<>();
            for(SequenceAnnotation a : mutable.getSequenceAnnotations()) {
                if("IMGT".equals(a.getType())) {
                    continue;
                }
                nonImgt.add(new SequenceAnnotation(a));
            }
            List<SequenceAnnotation> actual = new ArrayList<>(nonImgt);
            for (SequenceAnnotation a: d1.getSequenceAnnotations()) {
                if("IMGT".equals(a.getType())) {
                    actual.add(a);
                }
            }

            // fr holds the input's FRs as they came back under X-FR, adjustedFr the same with
            // FR1's truncated start cleared, and fr1 the result's FR annotations; all three are
            // compared as sets of intervals.
            List<SequenceAnnotation> fr = SequenceUtilities.getAnnotationsOfType(d1, "X-FR", false);
            List<SequenceAnnotation> adjustedFr = fixFr1Intervals(SequenceUtilities.getAnnotationsOfType(d1, "X-FR", false));

            List<SequenceAnnotation> fr1 = SequenceUtilities.getAnnotationsOfType(d1, "FR", false);
            Set<SequenceAnnotationInterval> frInt = fr.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());
            Set<SequenceAnnotationInterval> fr1Int = adjustedFr.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());
            Set<SequenceAnnotationInterval> frInt1 = fr1.stream().map(SequenceAnnotation::getInterval).collect(Collectors.toSet());

            // Same FR intervals keep the new IMGT annotations. Intervals that match only after
            // clearing FR1's truncated start keep them, with the same FR1 fix applied across
            // actual. Any other difference keeps the original without IMGT annotations.
            if (!frInt1.equals(frInt)) {
                String msg = "FRs changed for " + mutable.getName() + " from " + frInt + " to " + frInt1;
                if (fr1Int.equals(frInt1)) {
                    Logs.warning("X " + msg);
                    actual = fixFr1Intervals(actual);
                } else {
                    Logs.warning(msg);
                    DefaultSequenceDocument d2 = SequenceUtilities.createSequenceCopyEditable(d0);
                    d2.setAnnotations(nonImgt);
                    resultValues.add((NucleotideSequenceDocument) d2);
                    continue;
                }
            }

            mutable.setAnnotations(actual);
            resultValues.add((NucleotideSequenceDocument) mutable);
        }
        SequenceListOnDisk.Builder onDiskListBuilder = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        for(NucleotideSequenceDocument d : resultValues) {
            onDiskListBuilder.addSequence(d, ProgressListener.EMPTY);
        }
        AnnotatedPluginDocument imgtStep = DocumentUtilities.createAnnotatedPluginDocument(onDiskListBuilder.toSequenceListDocument(ProgressListener.EMPTY));
        String name = porterStep.getName();
        if(name.endsWith(" Step 4")) {
            name = name.substring(0, name.length()-7);
        }
        imgtStep.setName(name + " Step 5");
        return Collections.singletonList(imgtStep);
    }

    /**
     * Returns copies of every annotation. An annotation of any type named FR1 that starts at 1 and
     * is truncated at its start gets a single left-to-right interval with the same bounds and no
     * start truncation; its end truncation is kept and any other intervals it had are replaced.
     */
    private List<SequenceAnnotation> fixFr1Intervals(List<SequenceAnnotation> fr) {
        List<SequenceAnnotation> result = new ArrayList<>();
        for (SequenceAnnotation f : fr) {
            f = new SequenceAnnotation(f);
            if (f.getName().equals("FR1") && f.getInterval().getMinimumIndex() == 1 && f.getInterval().isTruncatedAtMinimumIndex()) {
                f.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(f.getInterval().getMinimumIndex(), f.getInterval().getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight, false, f.getInterval().isTruncatedAtMaximumIndex())));
            }
            result.add(f);
        }
        return result;
    }

    /**
     * Counts only qualifier values exactly equal to "true", so "TRUE" or a missing qualifier does
     * not flag the sequence.
     */
    private static boolean hasPseudoOrOrfQualifier(SequenceDocument d1) {
        for(SequenceAnnotation a : d1.getSequenceAnnotations()) {
            if("true".equals(a.getQualifierValue("pseudo")) || "true".equals(a.getQualifierValue("orf"))) {
                return true;
            }
        }
        return false;
    }

}

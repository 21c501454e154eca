/*
 * Splits each selected nucleotide sequence into fragment documents at the cut positions that
 * DigestOptions reports for it. getSelectionSignatures accepts one or more sequences plus any
 * number of enzyme set documents. getOptions sorts the selection by type and builds DigestOptions
 * from both lists. performOperation asks those options for each sequence's cut positions and
 * passes any it gets to extractFragments, which sorts the cuts and extracts one interval per gap
 * between consecutive cuts. Sequences with no cut produce no output and are named in one dialog,
 * unless the operation runs from a script.
 */
package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.restrictionAnalysis.options.DigestOptions;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import jebl.util.ProgressListener;

/**
 * Performs the digest operation on the selected nucleotide sequences.
 */
public class DigestOperation extends DocumentOperation {
    private static final Logger logger = Logger.getLogger(DigestOperation.class.getName());

    /**
     * Stored as given by the constructor and only handed back by getActionOptions.
     */
    private final GeneiousActionOptions actionOptions;

    public DigestOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return this.actionOptions;
    }

    public String getHelp() {
        return null;
    }

    /**
     * @param input       A nucleotide sequence document
     * @param cutPostions An unsorted collection of CutPosition objects representing the positions to cut
     *                    the sequence in {@code input}
     * @return A List of fragments that are generated from cutting {@code input} at the given positions.
     */
    public static List extractFragments(NucleotideSequenceDocument input, Collection cutPostions) {

        // The cuts are copied into a new list so the caller's collection is neither sorted nor
        // extended by the sentinel cut added below.
        List sortedCuts = new ArrayList(cutPostions);
        // performOperation never passes an empty list, but any other caller gets the whole input
        // back as a single document.
        if(sortedCuts.isEmpty()) {
            return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(input));
        }
        List selectedDocuments = new LinkedList();
        // Orders cuts ascending by field a, breaking ties on field b, using the sign of the int
        // difference.
        Comparator cutPositionComparator = new Comparator(){
            public int compareCutPositions(CutPosition cut1, CutPosition cut2) {
                int diff = cut1.a -cut2.a;
                if(diff == 0) {
                    diff = cut1.b-cut2.b;
                }
                return diff;
            }
            public int compare(Object o1, Object o2) {
                final CutPosition cp1 = (CutPosition)o1;
                final CutPosition cp2 = (CutPosition)o2;
                return compareCutPositions(cp1, cp2);
            }
        };
        Collections.sort(sortedCuts, cutPositionComparator);
        String seq = input.getSequenceString();
        int length = seq.length();
        // Any non-null value in the isCircular field makes the sequence circular.
        boolean isCircular = input.getFieldValue("isCircular") != null;
        CutPosition last;
        // The first cut is repeated one sequence length later, so the final fragment runs from the
        // last real cut across the origin. Example: length 10 with a values 2 and 6 sorts to 2, 6,
        // 12, with last at 2; the cut at 2 is empty, then the intervals are 3..6 and 7..12.
        if(isCircular) {
            last = (CutPosition)sortedCuts.get(0);
            sortedCuts.add(new CutPosition(length+last.a, length+last.b));
            // the cut positions may not be in size order now
            Collections.sort(sortedCuts, cutPositionComparator);
        } else {
            // A sentinel cut at the length closes the last fragment, and last starts at 0 so the
            // first fragment begins at the sequence start. Example: length 10 with a values 3 and
            // 7 gives intervals 1..3, 4..7 and 8..10.
            sortedCuts.add(new CutPosition(length,length));
            last = new CutPosition(0,0);
        }
        int fragmentNumber = 0;

        for(Iterator it= sortedCuts.iterator(); it.hasNext();) {
            CutPosition cur = (CutPosition)it.next();
            // For linear sequences, out-of-range cuts are clamped into 0..length. Clamping keeps
            // the sorted order, and a cut clamped to 0 matches last and yields nothing.
            if(!isCircular) {
                if(cur.a < 0 || cur.b < 0) {
                    cur = new CutPosition(Math.max(0, cur.a), Math.max(0, cur.b));
                }
                if(cur.a >= seq.length() || cur.b >= seq.length()) {
                    cur = new CutPosition(Math.min(seq.length(), cur.a), Math.min(seq.length(), cur.b));
                }
            }

            // This holds only because sortedCuts is sorted.
            assert cur.a >= last.a;
            // Two cuts with equal a values, such as duplicates, would give a zero-length fragment,
            // so none is made.
            boolean empty = cur.a == last.a;
            boolean full = cur.b <= last.b;

            if(!empty) {
                // The 0-based span from last.a up to but excluding cur.a becomes the 1-based
                // inclusive interval last.a+1..cur.a.
                SequenceAnnotationInterval interval =
                        new SequenceAnnotationInterval(1+last.a,1+cur.a-1,
                                SequenceAnnotationInterval.Direction.leftToRight);
                // Only non-empty fragments are counted, so the fragment names are numbered without
                // gaps.
                ++fragmentNumber;
                String fragName = "Fragment " + fragmentNumber + " of " + input.getName();
                PluginDocument out = SequenceExtractionUtilities.extractIntervals(
                        input, fragName, null, 0, false, Collections.singletonList(interval), false, true);
                selectedDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(out));
            }
            // last advances on empty steps as well, so the next fragment starts at this cut.
            last = cur;
        }

        return selectedDocuments;
    }

    /**
     * This matches at least one nucleotide sequence together with zero or more enzyme sets.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(EnzymeSetDocument.class, 0, Integer.MAX_VALUE)})};
    }

    /**
     * Documents of other types are ignored. A selection without a sequence raises
     * IllegalArgumentException, not DocumentOperationException.
     */
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        List<NucleotideSequenceDocument> seqDocs = new LinkedList<NucleotideSequenceDocument>();
        List<EnzymeSetDocument> readDocs = new LinkedList<EnzymeSetDocument>();
        for(AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            final PluginDocument pluginDoc = annotatedDoc.getDocument();
            if(pluginDoc instanceof NucleotideSequenceDocument) {
                seqDocs.add((NucleotideSequenceDocument)pluginDoc);
            }
            else if(pluginDoc instanceof EnzymeSetDocument) {
                readDocs.add((EnzymeSetDocument)pluginDoc);
            }
        }
        if(seqDocs.isEmpty()) { throw new IllegalArgumentException("No sequence document selected"); }
        return new DigestOptions(seqDocs, readDocs);
    }

    public List performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options) throws DocumentOperationException {
        // The cast assumes these are the options built by getOptions.
        DigestOptions digestOptions = (DigestOptions)options;
        List<String> sequencesWithoutCuts = new LinkedList<String>();
        List fragments = new LinkedList();
        for(AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            final PluginDocument pluginDoc = annotatedDoc.getDocument();
            if(pluginDoc instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument seqDoc = (NucleotideSequenceDocument)pluginDoc;
                List cutPositions = digestOptions.digest(seqDoc);
                // A sequence with no cut positions is only recorded for the message, so it
                // contributes no fragment at all.
                if(cutPositions.isEmpty()) {
                    sequencesWithoutCuts.add(seqDoc.getName());
                }
                else {
                    fragments.addAll(extractFragments(seqDoc, cutPositions));
                }
            }
        }
        // Script runs skip the dialog entirely.
        if(!sequencesWithoutCuts.isEmpty() && !PrivateApiUtilities.isRunningFromScript()) {
            int seqWithoutCutsNum = sequencesWithoutCuts.size();
            String message;
            // One name goes into a plain sentence. Two or more are listed as HTML list items under
            // a count.
            if(seqWithoutCutsNum == 1) {
                String name = sequencesWithoutCuts.get(0);
                message = "None of the candidate enzymes cut the " +
                        "sequence '" + name + "'.";
            } else {
            	StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("No cut sites were found for the following " + seqWithoutCutsNum + " documents:<ul>");
                for(String name : sequencesWithoutCuts) {
                    messageBuilder.append("<li>");
                    messageBuilder.append(name);
                    messageBuilder.append("</li>");
                }
                messageBuilder.append("</ul>");
                message = messageBuilder.toString();
            }
            Dialogs.a(GuiUtils.getMainFrame(),
                    message,
                    "No fragments produced",
                    1);
        }
        // Fragments from all sequences come back in selection order, and the list is empty when
        // nothing was cut.
        return fragments;
    }

}

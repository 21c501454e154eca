/*
 * Finds open reading frames in the chosen nucleotide sequences and returns them as ORF
 * annotations, one list per input document. generateAnnotations turns the selection and the
 * options into one residue window per document, weights progress by window length, and calls
 * findOrfs for each valid window. findOrfs scans the forward strand and then its reverse
 * complement through findOrfsInStrand. That method walks the start codons found by
 * findNextStartCodon and reads on to the next in-frame stop, then maps positions back to 1-based
 * forward coordinates and builds intervals with makeInterval. Circular sequences are searched over
 * a doubled window so ORFs that cross the origin can be read in one piece.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

/**
 * generateAnnotations casts its options to ORFOptions, so it expects the object built by
 * getOptions.
 */
class ORFAnnotationGenerator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Menu item under Sequence at ordering weight 0.24, kept out of the popup menu and marked
        // pro-only.
        return new GeneiousActionOptions("Find ORFs...", "Find open reading frames").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.24).setInPopupMenu(false).setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to identify Open Reading Frames.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequence documents, with no upper limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] selectedDocuments, SelectionRange selectionRange, boolean ignoreExtendedOptions) throws DocumentOperationException {
        return new ORFOptions(selectedDocuments, selectionRange, ignoreExtendedOptions);
    }

    /**
     * Residue window to search in one document. An invalid region stands for a document that gets
     * an empty result list, which keeps results aligned with the input array.
     */
    private static class Region {
        boolean valid;
        int start;
        int end;

        public Region(boolean valid, int start, int end) {
            this.valid = valid;
            this.start = start;
            this.end = end;
        }
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, final ProgressListener progress, Options options) throws DocumentOperationException {


        ORFOptions options1 = (ORFOptions) options;

        // When the user chose the entire sequence or sequences, dropping the range makes every
        // document be searched in full.
        if (!options1.useSelection()) {
            selectionRange = null;
        }


        int minORFSize = options1.getMinORFSize();
        boolean includeInteriorORFs = options1.getIncludeInteriorORFs();
        GeneticCode geneticCode = options1.getGeneticCode();

        boolean assumeStartStopBeyondSequence = options1.assumeStartStopBeyondSequence();


        List<Region> regions = new ArrayList<Region>();
        // Shared across all documents and both strands; findOrfsInStrand raises it to the longest
        // ORF length seen, including ORFs below the minimum size.
        AtomicInteger longestOrf = new AtomicInteger(0);
        List<List<SequenceAnnotation>> result = new ArrayList<List<SequenceAnnotation>>();
        // Number of valid regions, which sizes the progress weights below.
        int count = 0;
        for (int i = 0; i < documents.length; i++) {
            SequenceDocument seq = (SequenceDocument) documents[i].getDocument();
            boolean circular = seq.isCircular();

            // Only documents inside the selected sequence range are searched; the others still get
            // a placeholder region so indices stay in step with the documents.
            if (selectionRange == null || (i >= selectionRange.getFirstSelectedSequence() && i <= selectionRange.getLastSelectedSequence())) {

                int start = 0;
                int seqLength = seq.getSequenceLength();
                int end = seqLength - 1;
                if (selectionRange != null) {
                    start = selectionRange.getFirstSelectedResidue();
                    end = selectionRange.getLastSelectedResidue();
                } else if (circular) {
                    // With no selection a circular sequence is searched over two copies, e.g.
                    // length 10 gives end 19, so an ORF that wraps past the origin can be read
                    // contiguously.
                    end = seqLength * 2 - 1;
                }


                if (start < 0) {
                    start = 0;
                }
                if (end < 0) {
                    end = 0;
                }
                // Linear sequences are clamped to their last residue, while circular ones keep an
                // end past the length for the wrap-around. An empty linear sequence ends up with
                // start -1 and is marked invalid.
                if (!circular && start >= seqLength) {
                    start = seqLength - 1;
                }
                if (!circular && end >= seqLength) {
                    end = seqLength - 1;
                }


                if (start >= 0 && end >= start) {
                    regions.add(new Region(true, start, end));
                    count++;
                } else {
                    regions.add(new Region(false, 0, 0));
                }


            } else {
                regions.add(new Region(false, 0, 0));
            }
        }

        // Each valid window's residue count weights its share of the progress bar, e.g. windows of
        // 100 and 300 residues get a quarter and three quarters.
        double[] durations = new double[count];
        int cur = 0;
        for (Region region : regions) {
            if (region.valid) {
                durations[cur++] = region.end - region.start + 1;
            }
        }

        // CompositeProgressListener is given at least one weight even when nothing is searched.
        if (durations.length == 0) {
            durations = new double[]{1};
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, durations);


        for (int i = 0; i < regions.size(); i++) {
            Region region = regions.get(i);
            if (!region.valid) {
                result.add(new ArrayList<SequenceAnnotation>());
            } else {
                // Subtasks are begun only for valid regions, matching the one weight each valid
                // region got above.
                compositeProgressListener.beginSubtask();
                SequenceDocument seq = (SequenceDocument) documents[i].getDocument();
                // The outside start/stop assumption applies only to linear sequences; circular
                // ones rely on the doubled window instead.
                result.add(findOrfs(seq, options1.getStartCodons(), geneticCode, minORFSize, longestOrf, includeInteriorORFs, region.start, region.end, !seq.isCircular() && assumeStartStopBeyondSequence, compositeProgressListener));
            }
        }
        return result;
    }

    /**
     * Two ORF annotations count as the same when their interval lists are equal, whatever their
     * names or qualifiers.
     */
    public boolean isSimilarAnnotation(SequenceAnnotation annotation, SequenceAnnotation existingAnnotation) {
        return annotation.getIntervals().equals(existingAnnotation.getIntervals());
    }

    /**
     * Forward strand first, then the reverse complement, with reverse ORFs numbered after the
     * forward count. The reverse window mirrors the forward one: regionStart..regionEnd becomes
     * seqLen-1-regionEnd..seqLen-1-regionStart. For a circular length-10 sequence with window
     * 0..19 this gives -10..9, which findOrfsInStrand shifts to 0..19. Reverse-strand progress
     * starts at half way.
     */
    static List<SequenceAnnotation> findOrfs(SequenceDocument seq, String[] startCodons, GeneticCode geneticCode, final int minSize, AtomicInteger longestOrf, boolean includeInteriorORFs, int regionStart, int regionEnd, boolean assumeBeyondSeq, ProgressListener progress) throws DocumentOperationException {

        // Upper-casing and converting to DNA lets start codons and the genetic code's stop codons
        // be compared as plain uppercase text.
        CharSequence sequenceString = SequenceUtilities.asDna(CharSequenceUtilities.asUpperCase(seq.getCharSequence()));
        int seqLen = sequenceString.length();


        CharSequence sequenceStringRevComp;
        sequenceStringRevComp = SequenceUtilities.reverseComplement(sequenceString);

        ArrayList<SequenceAnnotation> orfs = new ArrayList<SequenceAnnotation>();


        final int numForward = findOrfsInStrand(orfs, sequenceString, startCodons, geneticCode, false, minSize, 0, longestOrf, includeInteriorORFs, regionStart, regionEnd, assumeBeyondSeq, progress, 0);
        findOrfsInStrand(orfs, sequenceStringRevComp, startCodons, geneticCode, true, minSize, numForward, longestOrf, includeInteriorORFs, seqLen - 1 - regionEnd, seqLen - 1 - regionStart, assumeBeyondSeq, progress, .5);


        return orfs;
    }


    /**
     * Scans one strand within offsetStart..offsetEnd, adds annotations to orfs and returns how
     * many ORFs met the minimum size; numOrfs only continues the numbering. Positions stay 0-based
     * in this strand's own coordinates until they are converted below.
     */
    private static int findOrfsInStrand(List<SequenceAnnotation> orfs, CharSequence sequence, String[] startCodons, GeneticCode geneticCode, boolean revComp, int minSize, int numOrfs, AtomicInteger maxOrfLen, boolean includeInteriorOrfs, int offsetStart, int offsetEnd, boolean assumeBeyondSeq, ProgressListener progress, double prevProgress) throws DocumentOperationException {
        if (sequence.length() == 0) {
            return 0;
        }
        int orfs1 = 0;

        // For each reading frame, the position at which that reading frame's last stop codon ended
        int[] readingFrameStopCodonPositions = new int[]{-1, -1, -1};

        // A negative window comes from mirroring a doubled circular window; adding the length
        // moves it into 0..2*length-1 of the extended text.
        if (offsetStart < 0) {
            offsetStart = sequence.length() + offsetStart;
            offsetEnd = sequence.length() + offsetEnd;
        }

        CharSequence extended;
        // The searched text ends at offsetEnd. Past the strand's length the start of the strand is
        // appended, e.g. length 10 and offsetEnd 19 append residues 0..9 to give 20 characters.
        if (offsetEnd >= sequence.length()) {
            CharSequence tmp = sequence.subSequence(0, (offsetEnd - sequence.length()) + 1);
            extended = CharSequenceUtilities.concatenate(Arrays.asList(sequence, tmp));
        } else {
            extended = sequence.subSequence(0, offsetEnd + 1);
        }


        int nextStartCodonPosition = findNextStartCodon(extended, startCodons, offsetStart, progress);
        // Under the outside assumption, a virtual start at -3 stands for a start codon just before
        // the sequence, unless a real start sits at 0. Since -3 % 3 is 0 in Java, it belongs to
        // frame 0, and it is used even when no real start exists.
        if (assumeBeyondSeq && nextStartCodonPosition != 0) {
            nextStartCodonPosition = -3;
        }
        while (nextStartCodonPosition != -1) {
            boolean foundOrf = false;
            int end = nextStartCodonPosition;

            // The virtual start is always read. A real start is read only if it lies past the last
            // stop found in its frame, which skips starts nested inside an earlier ORF. With
            // interior ORFs included the stop positions stay -1, so every start is read.
            if (!(!assumeBeyondSeq || nextStartCodonPosition != -3) || nextStartCodonPosition > readingFrameStopCodonPositions[nextStartCodonPosition % 3]) {

                // Steps codon by codon in the start's frame and stops before a partial final
                // codon; end becomes the last base of the first stop codon.
                for (int index = nextStartCodonPosition + 3; index < extended.length() - 2; index += 3) {
                    CharSequence codon = extended.subSequence(index, index + 3);

                    if (geneticCode.isStopCodonString(codon.toString()) == MaybeBoolean.True) {
                        foundOrf = true;
                        end = index + 2;
                        break;
                    }
                }
                // With no stop before the end, the ORF is taken to run past the sequence. end is
                // set to length+2 and rounded up to the next value with remainder 2 modulo 3, e.g.
                // length 20 gives 22 then 23, which makeInterval later clips.
                if (assumeBeyondSeq && !foundOrf) {
                    foundOrf = true;
                    end = extended.length() + 2;
                    if (end % 3 != 2) {
                        end += 2 - (end % 3);
                    }
                }

            }
            if (foundOrf) {
                if (!includeInteriorOrfs) { //if we're not including nested ORFs we need to store the position of the stop codon for this reading frame
                    readingFrameStopCodonPositions[nextStartCodonPosition % 3] = end;
                }

                // Length counts both start and stop codons, e.g. a start at 0 and a stop ending at
                // 299 give 300.
                int orfLen = end - nextStartCodonPosition + 1;
                if (orfLen > maxOrfLen.get()) {
                    maxOrfLen.set(orfLen);
                }

                if (orfLen >= minSize) {
                    orfs1++;
                    int readingFrame = nextStartCodonPosition % 3;
                    // The frame is the start position modulo 3 in this strand's coordinates, so
                    // reverse-strand frames count from the reverse complement's first base.
                    String orfName = "ORF " + (orfs1 + numOrfs) + " (frame " + readingFrame + ")";
                    SequenceAnnotation annotation = new SequenceAnnotation(orfName, "ORF");
                    annotation.addQualifier("Genetic code", geneticCode.toString());
                    annotation.addQualifier("Reading frame", "" + readingFrame);


                    int orfStart, orfEnd;
                    // Position p on the reverse complement is forward residue length-p in 1-based
                    // form, so orfStart exceeds orfEnd and makeInterval marks the interval right
                    // to left. A stop in the appended copy of a circular sequence uses 2*length
                    // instead, e.g. length 10, start 8 and stop end 12 give 12 and 8.
                    if (revComp) {
                        if (assumeBeyondSeq || end < sequence.length()) {
                            orfStart = sequence.length() - nextStartCodonPosition;
                            orfEnd = sequence.length() - end;
                        } else {
                            orfStart = (sequence.length() * 2) - nextStartCodonPosition;
                            orfEnd = (sequence.length() * 2) - end;
                        }

                    } else {
                        // A forward start inside the appended copy is shifted back by one length,
                        // e.g. length 10, start 12 and end 20 give 3 and 11. The end is not
                        // wrapped and can exceed the length.
                        if (nextStartCodonPosition + 1 > sequence.length()) {
                            orfStart = nextStartCodonPosition + 1 - sequence.length();
                            orfEnd = end + 1 - sequence.length();
                        } else {
                            orfStart = nextStartCodonPosition + 1;
                            orfEnd = end + 1;
                        }
                    }
                    annotation.addInterval(makeInterval(orfStart, orfEnd, sequence.length(), assumeBeyondSeq));
                    annotation.addQualifier("created by", "ORF Finder");

                    // An ORF is skipped when an earlier annotation's first interval matches
                    // orfStart and orfEnd directly or shifted by one length, as the doubled
                    // circular window produces. The counter has already advanced either way.
                    boolean isDuplicate = false;
                    for (SequenceAnnotation other : orfs) {
                        if (
                                (orfStart == other.getIntervals().get(0).getFrom() || orfStart == other.getIntervals().get(0).getFrom() + sequence.length())
                                        &&
                                        (orfEnd == other.getIntervals().get(0).getTo() || orfEnd == other.getIntervals().get(0).getTo() + sequence.length())
                                ) {
                            isDuplicate = true;
                        }
                    }
                    if (!isDuplicate) {
                        orfs.add(annotation);
                    }

                    // Progress is the scanned share of the window, halved and added to the
                    // strand's base, e.g. window 0..99 and start 49 on the reverse strand give 0.5
                    // + 49/99/2, about 0.75. A true return means cancel.
                    if (progress.setProgress(prevProgress + ((nextStartCodonPosition - offsetStart) / (double) (offsetEnd - offsetStart) / 2))) {
                        throw new DocumentOperationException("cancelled");
                    }
                }
            }


            // After the virtual start the search restarts at offsetStart to find real starts.
            // Otherwise it moves on by one base, so starts in all three frames are seen.
            nextStartCodonPosition = findNextStartCodon(extended, startCodons, nextStartCodonPosition == -3 ? offsetStart : nextStartCodonPosition + 1, progress);

        }
        return orfs1;
    }

    /**
     * Orders the two ends and takes the direction from their original order. Only under the
     * outside assumption does it clip to 1..length and flag the clipped side, e.g. a virtual
     * forward start gives orfStart -2, clipped to 1 with clippedStart set.
     */
    private static SequenceAnnotationInterval makeInterval(int orfStart, int orfEnd, int length, boolean assumeBeyondSeq) {
        SequenceAnnotationInterval.Direction direction = orfStart > orfEnd ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        int start = Math.min(orfStart, orfEnd);
        int end = Math.max(orfStart, orfEnd);

        boolean clippedStart = assumeBeyondSeq && start < 1;
        if (clippedStart) {
            start = 1;
        }

        boolean clippedEnd = assumeBeyondSeq && end > length;
        if (clippedEnd) {
            end = length;
        }
        return new SequenceAnnotationInterval(start, end, direction, clippedStart, clippedEnd);
    }

    @Override
    public String getNameInSequenceViewer() {
        return "Find ORFs";
    }

    /**
     * The same group object is returned on every call.
     */
    private static final SequenceAnnotationGroup orfGroup = new SequenceAnnotationGroup("ORF", new String[0]);

    @Override
    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return orfGroup;
    }

    @Override
    public String getUniqueId() {
        return "ORF_Annotation_Generator";
    }

    /**
     * Returns the first index at or after start where any expanded start codon begins with all
     * three bases inside seq, or -1 if there is none. Variants are rebuilt on every call, and
     * cancellation is checked at each position.
     */
    static int findNextStartCodon(CharSequence seq, String[] startCodons, int start, Cancelable cancelable) throws DocumentOperationException.Canceled {
        List<String> startCodonVariants = expandCodons(startCodons);
        int len = seq.length();
        for (int i = start; i < (len - 2); i++) {
            String codon = "" + seq.charAt(i) + seq.charAt(i + 1) + seq.charAt(i + 2);
            for (String variant : startCodonVariants) {
                if (variant.equals(codon)) {
                    return i;
                }
            }
            if (cancelable.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }
        return -1;
    }

    private static List<String> expandCodons(String[] startCodons) {
        List<String> allVariants = new ArrayList<String>();
        for (String codon : startCodons) {
            allVariants.addAll(expandCodon(codon));
        }
        return allVariants;
    }

    /**
     * Builds every concrete codon a possibly ambiguous codon stands for by combining each base's
     * canonical states, e.g. RTG gives ATG and GTG. Letters unknown to Nucleotides.getState are
     * rejected earlier by ORFOptions.verifyCodons.
     */
    private static List<String> expandCodon(String codon) {
        assert codon.length() == 3;
        List<List<State>> codonStates = new ArrayList<List<State>>();
        for (char c : codon.toCharArray()) {
            State state = Nucleotides.getState(c);
            Set<State> canonicalStates = state.getCanonicalStates();
            codonStates.add(new ArrayList<State>(canonicalStates));
        }

        List<String> result = new ArrayList<String>();
        for (State first : codonStates.get(0)) {

            for (State second : codonStates.get(1)) {
                for (State third : codonStates.get(2)) {
                    result.add(first.getCode() + second.getCode() + third.getCode());
                }
            }
        }
        return result;
    }

}

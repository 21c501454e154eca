/*
 * Finds open reading frames in nucleotide sequences and returns them as ORF annotations, one list
 * per input document. generateAnnotations turns the options and any selection into a residue range
 * for each document, weights progress by range length and calls findOrfs for each valid range.
 * findOrfs scans the forward strand and then its reverse complement through scanFrame. scanFrame
 * walks start codons found by nextCodonIndex, looks for the next in-frame stop and maps each hit
 * to 1-based coordinates through createInterval. Circular sequences are scanned over a doubled
 * copy so that ORFs crossing the origin are found.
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

class ORFAnnotationGenerator extends SequenceAnnotationGenerator {
    
    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Annotate and Predict main menu, keeps it out of the popup menu
        // and marks it pro-only.
        return new GeneiousActionOptions("Find ORFs...", "Find open reading frames").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict, 0.03).setInPopupMenu(false).setProOnly(true);
    }

    public String getHelp() {
        return "Finds open reading frames by looking for sections of DNA which begin with a start codon, end with a " +
                "stop codon and contain no stop codons (for the given genetic code).\n" +
                "\n" +
                "No further verification is made to determine whether the ORF is actually a coding sequence.\n" +
                "\n" +
                "The \"Protein Coding Prediction\" graph can be used in combination with ORFs to help identify coding sequences.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with no upper limit.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * False, because the search reads only residues and never the annotations already on the
     * inputs.
     */
    public boolean usesAnnotationsOnInputSequences() {
        return false;
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean forOperation) throws DocumentOperationException {
        return new ORFOptions(documents, selectionRange, forOperation);
    }
    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents and no selection, the options have no Find in choice and leave the
        // outside-codon option visible.
        return new ORFOptions(new AnnotatedPluginDocument[0], null, false);
    }

    /**
     * Residue range to scan for one document. An invalid entry marks a document that is skipped
     * but still needs an empty result list so that indices match the inputs.
     */
    private static class OrfRange {
        boolean valid;
        int from;
        int to;

        public OrfRange(boolean valid, int from, int to) {
            this.valid = valid;
            this.from = from;
            this.to = to;
        }
    }
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener,
                                                              Options options) throws DocumentOperationException {
        ORFOptions orfOptions = (ORFOptions)options;

        // Unless the user chose the selected region, the selection is dropped and whole sequences
        // are scanned.
        if(!orfOptions.isSelectedRegion()) {
            selectionRange = null;
        }

        int minSize = orfOptions.getMinimumSize();
        boolean includeInteriors = orfOptions.isIncludeInteriors();
        GeneticCode geneticCode = orfOptions.getGeneticCode();
        boolean assumeOutside = orfOptions.isAssumeOutside();

        List<OrfRange> ranges = new ArrayList<OrfRange>();
        // Shared by all documents and both strands, it records the largest ORF length seen,
        // including ORFs below the minimum size.
        AtomicInteger maxSize = new AtomicInteger(0);

        List<List<SequenceAnnotation>> results = new ArrayList<List<SequenceAnnotation>>();

        int validCount = 0;
        for(int i = 0; i < documents.length; i++) {
            SequenceDocument document = (SequenceDocument)documents[i].getDocument();
            boolean circular = document.isCircular();
            // Documents outside the selected sequence rows get an invalid range, so later indexing
            // still lines up with the documents.
            if(selectionRange != null && (i < selectionRange.getFirstSelectedSequence() || i > selectionRange.getLastSelectedSequence())) {
                ranges.add(new OrfRange(false, 0, 0));
                continue;
            }
            int from = 0;
            int to = document.getSequenceLength() - 1;
            if(selectionRange != null) {
                from = selectionRange.getFirstSelectedResidue();
                to = selectionRange.getLastSelectedResidue();
            }
            else if(circular) {
                // A circular sequence is scanned over two copies joined end to end, so an ORF
                // crossing the origin lies wholly inside the range; a circle of length 10 gives to
                // = 19.
                to = document.getSequenceLength()*2-1;
            }
            if(from < 0) {
                from = 0;
            }
            if(to < 0) {
                to = 0;
            }
            // Only linear sequences are clamped to their length. For an empty linear sequence both
            // ends become -1, and the check below marks it invalid.
            if(!circular && from >= document.getSequenceLength()) {
                from = document.getSequenceLength()-1;
            }
            if(!circular && to >= document.getSequenceLength()) {
                to = document.getSequenceLength()-1;
            }
            if(from < 0 || to < from) {
                ranges.add(new OrfRange(false, 0, 0));
                continue;
            }
            ranges.add(new OrfRange(true, from, to));
            validCount++;
        }

        // Each valid range is weighted by its residue count so progress tracks work done; the
        // weights follow the order of valid ranges, matching the beginSubtask calls below.
        double [] weights = new double[validCount];
        int i = 0;
        for(OrfRange r : ranges) {
            if(r.valid) {
                weights[i++] = r.to-r.from+1;
            }
        }
        if(weights.length == 0) {
            // Fall back to a single weight when no range is valid
            weights = new double[] {1};
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, weights);

        for(int x = 0; x < ranges.size(); x++) {
            OrfRange range = ranges.get(x);
            if(!range.valid) {
                // Skipped documents still get an empty list, which keeps results in step with the
                // input array.
                results.add(new ArrayList<SequenceAnnotation>());
                continue;
            }
            compositeProgressListener.beginSubtask();
            SequenceDocument document = (SequenceDocument)documents[x].getDocument();
            boolean circular = document.isCircular();
            // assumeOutside is forced off for circular sequences, since they have no outside.
            results.add(findOrfs(document, orfOptions.getStartCodons(), geneticCode, minSize, maxSize, includeInteriors, range.from, range.to, !circular && assumeOutside, compositeProgressListener));
        }

        return results;
    }

    /**
     * Two ORFs count as the same when their interval lists are equal, whatever their names and
     * qualifiers.
     */
    public boolean isSimilarAnnotation(SequenceAnnotation a1, SequenceAnnotation a2) {
        return a1.getIntervals().equals(a2.getIntervals());
    }

    static List<SequenceAnnotation> findOrfs(SequenceDocument sequence, String[] startCodons,
                                             GeneticCode geneticCode, int minSize, AtomicInteger maxSize,
                                             boolean includeInteriors, int from, int to, boolean assumeOutside, ProgressListener progressListener) throws DocumentOperationException {
        CharSequence rawCharSequence = sequence.getCharSequence();
        // Upper-casing and asDna make the text comparable with the upper-case DNA codons used in
        // matching.
        CharSequence charSequence = CharSequenceUtilities.asUpperCase(rawCharSequence);
        charSequence = SequenceUtilities.asDna(charSequence);
        int length = charSequence.length();

        // Index p of the reverse complement corresponds to forward index length-1-p, which is why
        // the reverse range below is mirrored.
        CharSequence revComp = SequenceUtilities.reverseComplement(charSequence);

        // The forward scan reports progress from 0 to 0.5 and the reverse scan from 0.5 to 1. The
        // mirrored reverse range for length 10 with from 2 and to 5 is 4 to 7; a circular range
        // 0..19 mirrors to -10..9, which scanFrame shifts back.
        List<SequenceAnnotation> orfs = new ArrayList<SequenceAnnotation>();

        // The reverse strand continues the ORF numbering of the forward strand
        scanFrame(orfs, revComp, startCodons, geneticCode, true, minSize,
                scanFrame(orfs, charSequence, startCodons, geneticCode, false, minSize, 0, maxSize,
                        includeInteriors, from, to, assumeOutside, progressListener, 0), maxSize, includeInteriors, length - 1 - to, length - 1 - from, assumeOutside,
                progressListener, 0.5);

        return orfs;
    }

    /**
     * Scans one strand, appends accepted ORFs to orfs and returns how many it numbered. from and
     * to are 0-based inclusive indices into charSequence, and to may pass its end for circular
     * scans.
     */
    private static int scanFrame(List<SequenceAnnotation> orfs, CharSequence charSequence, String[] startCodons,
                                  GeneticCode geneticCode, boolean reverse, int minSize, int initialCount, AtomicInteger maxSize,
                                  boolean includeInteriors, int from, int to, boolean assumeOutside, ProgressListener progressListener, double progressStart)
                                  throws DocumentOperationException {
        // An empty strand yields no ORFs and reports no progress.
        if(charSequence.length() == 0) {
            return 0;
        }
        int orfCount = 0;
        // Holds, for each reading frame, the end index of the last ORF found. A later start at or
        // before that end lies inside the ORF and is skipped unless interiors are included.
        int blocked[] = new int[] {-1, -1, -1};
        // A negative range comes from mirroring a doubled circular range and is shifted up by one
        // length, so -10..9 on length 10 becomes 0..19.
        if(from < 0) {
            from = charSequence.length() + from;
            to = charSequence.length() + to;
        }
        CharSequence toCheck = null;
        // Past the end, the start of the sequence is appended up to to, giving the doubled copy
        // for circles; otherwise the text is cut at to, so stops beyond the range are never seen.
        // Text always begins at index 0, so frames stay tied to the strand origin.
        if(to>=charSequence.length()) {
            CharSequence beginning = charSequence.subSequence(0, to-charSequence.length()+1);
            toCheck = CharSequenceUtilities.concatenate(Arrays.asList(charSequence, beginning));
        }
        else {
            toCheck = charSequence.subSequence(0, to+1);
        }
        int start = nextCodonIndex(toCheck, startCodons, from, progressListener);
        // With outside codons assumed, a virtual start at -3 stands before the sequence, unless a
        // real start already sits at index 0. Since -3 % 3 is 0, it reads frame 1 from index 0.
        // This also happens when no start codon exists at all.
        if(assumeOutside && start != 0) {
            start = -3;
        }
        // Kept as the baseline for the progress fraction.
        int initialStart = start;
        while(start != -1) {
            boolean stopFound = false;
            int end = start;
            // The virtual start is always scanned, while a real start is scanned only if it lies
            // past the blocked end of its frame.
            if((assumeOutside && start == -3) || start > blocked[start%3]) {
                // Walks whole codons in the start's frame, skipping the start codon itself, up to
                // the last complete codon of toCheck.
                for(int i = start+3; i < toCheck.length()-2; i+=3) {
                    CharSequence codon = toCheck.subSequence(i, i+3);
                    // Only a definite stop ends the ORF; a codon that merely might be a stop does
                    // not.
                    if(geneticCode.isStopCodonString(codon.toString()) == MaybeBoolean.True) {
                        stopFound = true;
                        end = i+2; // "+2" is to make it inclusive
                        break;
                    }
                }
                // With no stop before the end, a virtual stop is placed beyond it and rounded up
                // to an index that is 2 mod 3; length 10 gives 12, then 14.
                if(assumeOutside && !stopFound) {
                    stopFound = true;
                    end = toCheck.length()+2;
                    if(end%3 != 2) {
                        end += 2-(end%3);
                    }
                }
            }
            if(stopFound) {
                // Blocking happens even when the ORF is shorter than minSize, so its interior
                // starts are still skipped.
                if(!includeInteriors) {
                    blocked[start%3] = end;
                }
                // A start at 3 with a stop codon at 9 gives end 11 and size 9, counting both start
                // and stop codons.
                int size = end-start+1;
                if(size > maxSize.get()) {
                    maxSize.set(size);
                }
                if(size >= minSize) {
                    // The count rises before the duplicate check below, so an ORF dropped as a
                    // duplicate still uses up a number.
                    orfCount++;
                    // The frame is start modulo 3 plus 1, measured from index 0 of the scanned
                    // strand.
                    int frame = (start%3)+1;
                    String name = "ORF " + (orfCount+initialCount) + " (frame " + frame + ')';
                    SequenceAnnotation annotation = new SequenceAnnotation(name, "ORF");
                    annotation.addQualifier("Genetic code", geneticCode.toString());
                    annotation.addQualifier("Reading frame", frame + "");
                    int realStart, realEnd;
                    // Reverse index p maps to forward 1-based position length - p, so realStart
                    // exceeds realEnd and createInterval marks the interval right to left.
                    if(reverse) {
                        if(assumeOutside || end < charSequence.length()) {
                            realStart = charSequence.length() - start;
                            realEnd = charSequence.length() - end;
                        }
                        else {
                            // Ends in the second copy of a doubled circle are mapped with twice
                            // the length; length 10 with start 4 and end 12 gives 16 and 8.
                            realStart = charSequence.length()*2 - start;
                            realEnd = charSequence.length()*2 - end;
                        }
                    }
                    else {
                        // Forward hits convert from 0-based to 1-based. A start in the second copy
                        // is shifted back one length, so length 10 with start 12 and end 20 gives
                        // 3 and 11, and the end may run past the length.
                        if(start+1 > charSequence.length()) {
                            realStart = start+1-charSequence.length();
                            realEnd = end+1-charSequence.length();
                        }
                        else {
                            realStart = start+1;
                            realEnd = end+1;
                        }
                    }
                    annotation.addInterval(createInterval(realStart, realEnd, charSequence.length(), assumeOutside));
                    annotation.addQualifier("created by", "ORF Finder");
                    boolean overlapsExisting = false;
                    // A hit is dropped when its start and end equal the from and to of an earlier
                    // annotation's first interval, either directly or one sequence length higher.
                    for(SequenceAnnotation existing : orfs) {
                        if((realStart == existing.getIntervals().get(0).getFrom() || realStart == existing.getIntervals().get(0).getFrom()+charSequence.length()) &&
                           (realEnd == existing.getIntervals().get(0).getTo() || realEnd == existing.getIntervals().get(0).getTo()+charSequence.length())) {
                            overlapsExisting = true;
                        }
                    }
                    if(!overlapsExisting) {
                        orfs.add(annotation);
                    }
                    // Progress is reported only for ORFs that reach minSize, as the share of the
                    // range passed, halved and offset so each strand fills half. A true return
                    // means cancellation was requested.
                    if(progressListener.setProgress(progressStart+((double)(start-initialStart))/(to-initialStart)/2.0)) {
                        throw new DocumentOperationException("cancelled");
                    }
                }
            }
            // After the virtual start the search resumes at from, otherwise at the next index, so
            // start codons in all three frames are visited in order.
            start = nextCodonIndex(toCheck, startCodons, (assumeOutside && start == -3) ? from : start+1, progressListener);
        }
        return orfCount;
    }

    /**
     * Turns two 1-based positions given in either order into an interval, taking the direction
     * from their order. With outside codons assumed, ends beyond 1..originalLength are clamped and
     * flagged as misleading, so a forward realStart of -2 becomes 1 with a misleading start.
     */
    private static SequenceAnnotationInterval createInterval(int start, int end, int originalLength, boolean assumeOutside) {
        SequenceAnnotationInterval.Direction direction = start > end ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        int realStart = Math.min(start, end);
        int realEnd = Math.max(start, end);
        boolean misleadingStart = assumeOutside && realStart < 1;
        if(misleadingStart) {
            realStart = 1;
        }
        boolean misleadingEnd = assumeOutside && realEnd > originalLength;
        if(misleadingEnd) {
            realEnd = originalLength;
        }
        return new SequenceAnnotationInterval(realStart, realEnd, direction, misleadingStart, misleadingEnd);
    }

    public String getNameInSequenceViewer() {
        return "Find ORFs";
    }

    /**
     * One group shared by every ORF this generator creates.
     */
    private static final SequenceAnnotationGroup ORF_GROUP = new SequenceAnnotationGroup("ORF", new String[0]);

    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return ORF_GROUP;
    }

    public String getUniqueId() {
        return "ORF_Annotation_Generator";
    }

    /**
     * Returns the first index at or after from where an exact match to any expanded codon begins,
     * or -1 if there is none. The codons are re-expanded on every call, and cancellation is
     * checked at each position that does not match.
     */
    static int nextCodonIndex(CharSequence sequence, String[] codons, int from, Cancelable cancelable) throws DocumentOperationException.Canceled {
        List<String> expandedCodons = expandCodons(codons);
        int length = sequence.length();
        // The loop stops at length - 3 so that the three-character read stays in bounds.
        for(int i=from; i<length-2; i++) {
            String codon = ""+sequence.charAt(i)+sequence.charAt(i+1)+sequence.charAt(i+2);
            for(String expanded : expandedCodons) {
                if(expanded.equals(codon)) {
                    return i;
                }
            }
            if(cancelable.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
        }

        return -1;
    }

    /**
     * Joins the expansions of all codons in order, keeping any duplicates.
     */
    private static List<String> expandCodons(String[] codons) {
        List<String> returnValue = new ArrayList<String>();
        for(String codon : codons) {
            returnValue.addAll(expandCodon(codon));
        }
        return returnValue;
    }

    /**
     * Expands ambiguity codes into every combination of canonical bases, so RTG gives ATG and GTG
     * and NNN gives 64 codons. getState must return a state for each character;
     * ORFOptions.validateCodons rejects characters for which it returns null.
     */
    private static List<String> expandCodon(String codon) {
        assert codon.length() == 3;
        List<List<State>> expandedBases = new ArrayList<List<State>>();
        for(char b : codon.toCharArray()) {
            Set<State> canonicalStates = Nucleotides.getState(b).getCanonicalStates();
            expandedBases.add(new ArrayList<State>(canonicalStates));
        }
        List<String> expandedCodons = new ArrayList<String>();
        for(State b1 : expandedBases.get(0)) {
            for(State b2 : expandedBases.get(1)) {
                for(State b3 : expandedBases.get(2)) {
                    expandedCodons.add(b1.getCode() + b2.getCode() + b3.getCode());
                }
            }
        }
        return expandedCodons;
    }
}

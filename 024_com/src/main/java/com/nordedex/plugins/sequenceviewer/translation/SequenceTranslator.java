package com.nordedex.plugins.sequenceviewer.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerTranslationOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

public class SequenceTranslator {
    private SequenceViewer viewer;
    private static TranslationResult emptyResult = new TranslationResult("---", false, false, 1);

    public static class TranslationResult {
        public final String text;
        public final boolean endsAtBoundary;
        public final boolean startsAtBoundary;
        public final int frameOffset;

        public TranslationResult(String tranlation, boolean aStartsAtBoundary, boolean anEndsAtBoundary, int frameOffset) {
            if (aStartsAtBoundary && anEndsAtBoundary){
                throw new IllegalArgumentException();
            }
            text = tranlation;
            startsAtBoundary = aStartsAtBoundary;
            endsAtBoundary = anEndsAtBoundary;
            this.frameOffset = frameOffset;
        }
    }

    public SequenceTranslator(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Gets the frame offset of the given residue in the given frame.
     * @return Returns the frame offset (0,1 or 2) or -1 if the frame cannot be determined.
     */
    public int getFrameOffset(int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame, SimpleListener cancelListener) {
        return getFrameInformation(sequenceIndex, residueNumber, frame, cancelListener, TranslationInformation.FrameOffset);
    }

    /**
     * Applies the 'group by' offset to the given residue number (if we are within the bounds of leading/trailing gaps for the given sequence).
     * 
     * @param sequenceIndex The sequence in which our residue lies
     * @param residueNumber The residue number to which the 'group by' offset may be applied
     * @return The residueNumber with the group by offset applied to it if it is not in a normal gap for that sequence
     */
    private int applyLeadingOffset(int sequenceIndex, int residueNumber) {
        if(viewer.getGroupByOffset() > 0 && sequenceIndex >= 0) {
            if((residueNumber + viewer.getGroupByOffset()) >= viewer.sequenceData.getSequence(sequenceIndex).getLeadingGapsLength() &&
                    (residueNumber + viewer.getGroupByOffset()) < viewer.sequenceData.getSequence(sequenceIndex).getTrailingGapsStartIndex()) {
                residueNumber += viewer.getGroupByOffset();
            }
        }
        return residueNumber;
    }

    /**
     * Returns the precise amino acid positions that a given position on a nucleotide sequence maps to, and return the
     * relevant piece of information based on the given param information
     *
     * @param sequenceIndex Which sequence the nucleotide is on
     * @param residueNumber What nucleotide the position is on in sequenceIndex
     * @param frame What frame to examine
     * @param cancelListener A listener to allow the operation to be cancelled
     * @param information A member of the enum TranslationInformation to indicate what kind of information to return
     * @return Returns the relevant translation information or -1 if the frame cannot be determined.
     */
    private int getFrameInformation(int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame, SimpleListener cancelListener, TranslationInformation information) {
        //use this when getting the residue positions on sequences, as if the user has add 'group by' gaps, the residue
        //number passed in won't matter, since all the residues will be gaps
        int id = sequenceIndex;
        residueNumber = applyLeadingOffset(sequenceIndex, residueNumber);
        if(information == TranslationInformation.Bases) {
            throw new IllegalArgumentException();
        }
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation){
            if (viewer.sequenceData.isGap(sequenceIndex, residueNumber)){
                return -1;
            }
            TrackedAnnotation annotation = viewer.annotationTracker.findAnnotation(viewer.selectionManager.getSelectionState(), sequenceIndex, residueNumber);
            if (annotation != null){
                Integer frameOffset = (Integer)getAnnotationInformation(residueNumber, false, cancelListener, annotation, sequenceIndex, information);
                if(frameOffset != null) {
                    return frameOffset;
                }
            }
            return -1;
        }
        int f = frame.getFrame();

        boolean isReverseComplement = frame.isReverse();

        Options.OptionValue translateOn = viewer.controls.translationOptions.getTranslateOn();
        boolean isConsensus = translateOn == SequenceViewerTranslationOptions.CONSENSUS;
        boolean isFrameAnchred = !isConsensus && translateOn == viewer.controls.translationOptions.getAnchorSequenceOption();

        if (isConsensus) {
            sequenceIndex = -1;
        } else if (isFrameAnchred) {
            int primarySequence = viewer.anchorSequence.getIndex();
            sequenceIndex = primarySequence;
        }

        SequenceCharSequence aSequence;
        if (sequenceIndex == -1) {
            aSequence = viewer.consensusProvider.getConsensus(false);
            //if we're viewing the consensus sequence and grouping by offsets from selections, we just want to treat
            //residueNumber as relative to the start of the selection, rather than the sequence overall
            if(viewer.getGroupByOffset() > 0 && residueNumber >= viewer.getGroupByOffset()) {
                residueNumber -= viewer.getGroupByOffset();
            }
        } else {
            aSequence = viewer.sequenceData.getSequence(sequenceIndex);
        }

        if (aSequence == null) return -1;

        int offsetSelection = f;
        //we only want to change the offset selection if we're in the translation frames, so Codon Start should
        //stay the same if it's selected as anchor sequence
        if(translateOn != SequenceViewerTranslationOptions.CODON_START) {
            if (isReverseComplement) {
                offsetSelection = (f + 3 - aSequence.getTrailingGapsLength() % 3) % 3;
            } else {
                offsetSelection = (f + 3 - aSequence.getLeadingGapsLength() % 3) % 3;
            }
        }

        int residueOffset = 0;
        if (viewer.sequenceData.isGap(sequenceIndex, residueNumber)) {
            //Here we try to handle the consensus sequence (or possibly others that may come)
            // when both consensus and an Anchor Seq are shown, and things
            // are misaligned...
            //While this should only happen at the start or potentially end of
            // a frame, we handle the possibility of gaps in the middle of the sequence
            if (id != sequenceIndex) {
                while (residueNumber > 0 && viewer.sequenceData.isGap(sequenceIndex, residueNumber)) {
                    if (!viewer.sequenceData.isGap(id, residueNumber)) {
                        ++residueOffset;
                    }
                    --residueNumber;
                }
            }
            if (residueOffset == 0)
                return -1;       //No translation for a gap....
        }

        residueNumber = viewer.sequenceData.getUngappedIndex(sequenceIndex, residueNumber, cancelListener);
        if (residueNumber == Integer.MIN_VALUE) {
            return -1;
        }
        residueNumber += residueOffset;

        int frameOffset = offsetSelection;
        int temp;

        if (isReverseComplement) {
            int numberOfResidues = viewer.sequenceData.getAlignedLength(sequenceIndex);
            int lastLocation = viewer.sequenceData.getUngappedIndex(sequenceIndex, (numberOfResidues - 1), cancelListener);
            if (lastLocation == Integer.MIN_VALUE) {
                return -1;
            }
            if (viewer.sequenceData.isGap(sequenceIndex, (numberOfResidues - 1))) --lastLocation;

            int lengthFromResidue = lastLocation - residueNumber;
            //We have gaps which do not register
            if (lengthFromResidue < 0) return -1;
            int mod = ((lengthFromResidue + 3 - offsetSelection) % 3);

            if(information == TranslationInformation.ResidueNumber) {
                if(lengthFromResidue < offsetSelection) {
                    return -1;
                }
                return (lengthFromResidue - offsetSelection) / 3;
            } else if(mod < 0) {
                return -1;
            } else {
                //frame0 is the same as Frame 1 when viewing the forward strand...
                temp = 2 - mod;
            }
        } else {
            if(information == TranslationInformation.ResidueNumber) {
                if(residueNumber < offsetSelection) {
                    return -1;
                }
                return (residueNumber - offsetSelection) / 3;
            }
            temp = (residueNumber + 3 - offsetSelection) % 3;
            if(temp < 0) {
                //this can happen if we are in a circular sequence and there are gaps between sequence start
                //and the selection
                return -1;
            }
        }
        frameOffset = temp;
        return frameOffset;
    }

    /**
     * Gets the amino acid residue number that the given nucleotide position maps to in the given frame.
     *
     * @param sequenceIndex The sequence in which our residue lies
     * @param residueNumber The residue number to examine
     * @param frame What frame to examine
     * @return Returns the residue number (0 to number of Amino acids - 1) or -1 if the position can't be mapped
     */
    public int getResidueNumber(int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame) {
        return getFrameInformation(sequenceIndex, residueNumber, frame, null, TranslationInformation.ResidueNumber);
    }

    private enum TranslationInformation {
        Bases,
        FrameOffset,
        ResidueNumber,
        All;
    }

    /**
     * Returns the precise amino acid sequence that a given position on a nucleotide sequence maps to. In some cases,
     * a three letter sequence may be returned, indicating that the user is partially in a frame.
     *
     * @param state General Display State
     * @param sequenceIndex Which sequence the nucleotide is on
     * @param residueNumber What nucleotide the position is on in sequenceIndex
     * @param frame What frame to examine
     * @param cancelListener A listener to allow the operation to be cancelled
     * @param includePartialCodons whether the translation should include a translation for a partial codon
     * @return  Returns the translation info or null indicating that the frame cannot be determined.
     * @throws IllegalStateException if the given index is not contained in the given annotation.
     */
     public String getTranslation(SequenceViewerSelectionState state, int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame, SimpleListener cancelListener, boolean includePartialCodons) {
        TranslationResult result = getTranslationResult(state, sequenceIndex, residueNumber, frame, cancelListener, includePartialCodons);
        return result != null ? result.text : null;
    }

    /**
     * See {@link #getTranslation(SequenceViewerSelectionState, int, int, SequenceViewerTranslationFrame, org.virion.jam.util.SimpleListener, boolean)}
     * 
     * @return Returns a {@link TranslationResult}
     */
    public TranslationResult getTranslationResult(SequenceViewerSelectionState state, int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame, SimpleListener cancelListener, boolean includePartialCodons) {
        if (frame == SequenceViewerTranslationFrame.SelectionOrAnnotation){
            TrackedAnnotation annotation = viewer.annotationTracker.findAnnotation(state, sequenceIndex, residueNumber);
            if (annotation != null){
                if (viewer.sequenceData.isGap(sequenceIndex, residueNumber)){
                    return emptyResult;
                }
                return (TranslationResult)getAnnotationInformation(residueNumber, includePartialCodons, cancelListener, annotation, sequenceIndex, TranslationInformation.All);
            }
            return null;
        }

        residueNumber = applyLeadingOffset(sequenceIndex, residueNumber);
        int startOfBaseRegion = residueNumber;
        if (viewer.sequenceData.isGap(sequenceIndex, residueNumber)) {
            //Lets check for gaps first (don't bother getting the frame...
            return emptyResult;
        }
        int frameOffset = getFrameOffset(sequenceIndex, residueNumber, frame, cancelListener);
        if(frameOffset < 0) {
            return null;
        }
        int initialFrameOffset = frameOffset;
        if(includePartialCodons) {
            if(frameOffset != 1) {
                return null;
            }
        }

        String bases = "";

        int numberAlignedBases = viewer.sequenceData.getAlignedLength(sequenceIndex);
        if(sequenceIndex >= 0) {
            if(viewer.sequenceData.getLeadingGapsLength(sequenceIndex) == numberAlignedBases) {
                return null;
            }
        }

        boolean isReverseComplement = frame.isReverse();

        while (frameOffset>0) {
            residueNumber--;
            if (residueNumber < 0 || viewer.sequenceData.isEndGap(sequenceIndex, residueNumber, (SimpleListener)null) == MaybeBoolean.True) {
                if (viewer.circularityInfo.canWrapAround(sequenceIndex)) {
                    residueNumber = viewer.sequenceData.getTrailingGapsStartIndex(sequenceIndex)-1;
                } else {
                    return null;
                }
            }
            if (!viewer.sequenceData.isGap(sequenceIndex, residueNumber)) --frameOffset;
        }

        while (frameOffset < 3) {
            if (residueNumber >= numberAlignedBases || viewer.sequenceData.isEndGap(sequenceIndex, residueNumber, (SimpleListener)null) == MaybeBoolean.True) {
                if (viewer.circularityInfo.canWrapAround(sequenceIndex)) {
                    residueNumber = viewer.sequenceData.getLeadingGapsLength(sequenceIndex);
                } else {
                    return null;
                }
            }
            if (!viewer.sequenceData.isGap(sequenceIndex, residueNumber)) {
                bases+=viewer.sequenceData.getBase(sequenceIndex, residueNumber);
                ++frameOffset;
            }

            residueNumber++;
        }

        if (isReverseComplement) {
            StringBuilder str = new StringBuilder();
            str.append(viewer.sequenceData.complement( bases.charAt(2) ));
            str.append(viewer.sequenceData.complement( bases.charAt(1) ));
            str.append(viewer.sequenceData.complement( bases.charAt(0) ));
            bases = str.toString();
        }

        boolean startBoundary = ((frame == SequenceViewerTranslationFrame.Frame1) && (startOfBaseRegion <= 2)) || ((frame == SequenceViewerTranslationFrame.Frame1Reverse) && (startOfBaseRegion >= viewer.sequenceData.getAlignedLength(sequenceIndex) - 3));
        return new TranslationResult(bases, startBoundary, false, initialFrameOffset);
    }

    public static boolean isUnknownCodonMarked() {
        return false;
    }

    /**
     * @param residueNumber an index into the viewed sequence without group by offsets applied to it
     * @param includePartialCodons if true, null is returned unless the residue is the middle base of a codon
     * @param cancelListener    A cancel listener
     * @param annotation        The annotation
     * @param sequenceIndex     The index of the sequence in which the annotation resides.
     * @param information       The type of information to be returned.
     * @return  Depending on the information specified this method can return either:
     *              a String containing the three bases of the amino acid,
     *              or a TranslationResult object containing a three letter String, or
     *              an Integer indicating the offset frame or residue number.
     * @throws IllegalStateException if the given index is not contained in the given annotation.
     */
    private Object getAnnotationInformation(int residueNumber, boolean includePartialCodons, SimpleListener cancelListener, TrackedAnnotation annotation, int sequenceIndex, TranslationInformation information) {
        int originalResidueIndex = residueNumber;
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        int leadingResiduesToThisInterval = 0;
        int length = viewer.sequenceData.getCircularLength(sequenceIndex);
        int sequenceLength = viewer.sequenceData.getAlignedLength(sequenceIndex);
        boolean isCircular = viewer.isCircularSequence(sequenceIndex);
        boolean truncatedStart = false;
        boolean unknownCodonBases = false;

        for (int intervalIndex = 0; intervalIndex < intervals.size(); intervalIndex++) {
            SequenceAnnotationInterval interval = intervals.get(intervalIndex);
            if(interval.getDirection().isDirectedLeft() && interval.isTruncatedAtMaximumIndex()) {
                unknownCodonBases = true;
            }
            if(interval.getDirection().isDirectedRight() && interval.isTruncatedAtMinimumIndex()) {
                unknownCodonBases = true;
            }
            if(intervalIndex == 0) {
                if(interval.getDirection().isDirectedLeft()) {
                    truncatedStart = interval.isTruncatedAtMaximumIndex();
                } else {
                    truncatedStart = interval.isTruncatedAtMinimumIndex();
                }
            }
                    
            if (interval.containsOnPotentiallyCircularSequence(residueNumber + 1, length)) {
                int intervalStart;
                if(interval.getDirection().isDirectedLeft()) {
                    intervalStart = viewer.sequenceData.countUngappedResidues(sequenceIndex, residueNumber + 1, interval.getMaximumIndex() - 1, cancelListener);
                } else {
                    intervalStart = viewer.sequenceData.countUngappedResidues(sequenceIndex, interval.getMinimumIndex() - 1, residueNumber - 1, cancelListener);
                }
                if(intervalStart == Integer.MIN_VALUE) {
                    return null;
                }
                int unknownLocation = intervalStart + leadingResiduesToThisInterval - annotation.getCodonStart();
                if(unknownLocation < 0) {
                    return null;
                }
                int frameOffset = unknownLocation % 3;
                int initialFrameOffset = frameOffset;
                boolean atBoundary = !truncatedStart && unknownLocation <= 2;

                if(information == TranslationInformation.FrameOffset) {
                    return frameOffset;
                } else if(information == TranslationInformation.ResidueNumber) {
                    return unknownLocation / 3;
                }

                if (frameOffset != 1 && includePartialCodons)
                    return null;
                
                // get up to three bases
                while (frameOffset>0) {
                    residueNumber += interval.getDirection().isDirectedLeft() ? 1 : -1;
                    while (!(interval.containsOnPotentiallyCircularSequence(residueNumber + 1, length))) { // if finished current contiguous region
                        if (intervalIndex==0) return null;
                        intervalIndex--;
                        interval = intervals.get(intervalIndex);
                        residueNumber = interval.getTo() - 1;
                    }
                    if (!viewer.sequenceData.isGap(sequenceIndex, residueNumber)) --frameOffset;
                }

                String bases = "";
                while (frameOffset < 3) {
                    while (!(interval.containsOnPotentiallyCircularSequence(residueNumber + 1, length))) {
                        if (intervalIndex == intervals.size() - 1)
                           return null; // we have reached the end of the annotation.
                        intervalIndex++;
                        interval = intervals.get(intervalIndex);
                        residueNumber = interval.getFrom() - 1;
                    }
                    if (!viewer.sequenceData.isGap(sequenceIndex, residueNumber)) {
                        if(!isCircular && (residueNumber < 0 || residueNumber >= sequenceLength)) {
                            return null;
                        }
                        if(sequenceLength == 0) {
                            return null;
                        }
                        char base = viewer.sequenceData.getBase(sequenceIndex, residueNumber);
                        if(interval.getDirection().isDirectedLeft()) {
                            base = viewer.sequenceData.complement(base);
                        }
                        bases += base;
                        ++frameOffset;
                    }
                    residueNumber += interval.getDirection().isDirectedLeft() ? -1 : 1;
                }

                if (unknownCodonBases &&  isUnknownCodonMarked() ) bases = "NNN";
                if(information == TranslationInformation.All) {
                    boolean startsAtBoundary = false;
                    boolean endsAtBoundary = false;
                    if(annotation.isPinned()) {
                        startsAtBoundary = atBoundary;
                    } else {
                        endsAtBoundary = atBoundary;
                    }
                    return new TranslationResult(bases, startsAtBoundary, endsAtBoundary, initialFrameOffset);
                } else {
                    return bases;
                }
            }
            if(interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                unknownCodonBases = true;
            }

            int length1 = viewer.sequenceData.countUngappedResidues(sequenceIndex, interval.getMinimumIndex() - 1, interval.getMaximumIndex() - 1, cancelListener);
            if(length1 == Integer.MIN_VALUE) {
                return null;
            }
            leadingResiduesToThisInterval += length1;
        }

        throw new IllegalStateException("The given index (" +residueNumber + ")is not contained in this annotation. originalResidueIndex=" + originalResidueIndex + " sequenceLength=" + sequenceLength + " sequenceLengthIfCircular=" + length + " Annotation=" + annotation.getAnnotation() + viewer.getDebugDescription());
    }

    /**
     * Gets the amino acid at the current location in the given document.
     * @param sequenceIndex The sequence to translate.  Valid values are -1 to n where -1 is the consensus sequence index
     * @param residueNumber The residue number
     * @param frame Translation frame to translate in.
     * @param cancelListener A cancel listener. This listener should stop the method execution.
     * @param ambiguous if <code>true</code> this method will look at all the states that the codon may translate into
     *                  and return either the amino acid or '/' if more than 1.
     * @param codeOnly Only used if <code>ambiguous</code>, and then must be true if <code>ambiguous</code> is false.
     *                 Set this to true if you only want to see amino acids.  If false, then
     *                 this method will return the frame offset if it is not the middle base of a codon.
     * @return the character representing the amino acid in the current location in the document, or '\u0000' if
     *         there is no translation at this location.
     */
    public char getAminoAcid(int sequenceIndex, int residueNumber, SequenceViewerTranslationFrame frame,
                             SimpleListener cancelListener, boolean ambiguous, boolean codeOnly) {
        GeneticCode code =  viewer.controls.translationOptions.getGeneticCode();
        assert !codeOnly || ambiguous;
        TranslationResult translationResult = getTranslationResult(viewer.selectionManager.getSelectionState(), sequenceIndex, residueNumber, frame, cancelListener, false);
        if(translationResult == null) {
            return '\u0000';
        }

        if(ambiguous) {
            Set<AminoAcidState> states = CodonTranslator.getPossibleAminoAcids(code, translationResult.text, translationResult.endsAtBoundary);
            if(!codeOnly && translationResult.startsAtBoundary && !translationResult.endsAtBoundary) {
                states = new LinkedHashSet<AminoAcidState>(states);
                states.addAll(CodonTranslator.getPossibleAminoAcids(code, translationResult.text, true));
            }

            if(codeOnly) {
                if(states.size() > 1) {
                    // If there is more than one possible amino acid we don't know which one is here
                    states = Collections.singleton(AminoAcids.UNKNOWN_STATE);
                }
            } else {
                // If we get more than 2 options then we just return AminoAcids.UNKNOWN_STATE
                if(states.size() > 2) {
                    states = Collections.singleton(AminoAcids.UNKNOWN_STATE);
                }
            }
            Iterator<AminoAcidState> iter = states.iterator();

            if(states.size() > 1) {
                if(translationResult.frameOffset == 0) {
                    return iter.next().getCode().charAt(0);
                } else if(translationResult.frameOffset == 1) {
                    // Too many choices to display nicely, so just return '/'
                    return '/';
                } else if(translationResult.frameOffset == 2) {
                    iter.next();
                    return iter.next().getCode().charAt(0);
                } else {
                    throw new IllegalStateException();
                }
            } else {
                if(!codeOnly && translationResult.frameOffset != 1) {
                    return (char)translationResult.frameOffset;
                } else {
                    return iter.next().getCode().charAt(0);
                }
            }
        } else {
            return CodonTranslator.translate(code, translationResult.text, translationResult.endsAtBoundary).getCode().charAt(0);
        }
    }
}

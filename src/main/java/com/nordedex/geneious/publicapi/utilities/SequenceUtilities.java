package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.evolution.taxa.Taxon;
import jebl.util.CompositeProgressListener;
import jebl.util.MaybeBoolean;
import jebl.util.ProgressListener;

public final class SequenceUtilities {

    /**
     * The class has only static members and is never instantiated.
     */
    private SequenceUtilities() {}

    /** Operations supplied by the application: consensus calling and concatenation. */
    public interface Implementation {
        SequenceDocument generateConsensusSequence(SequenceAlignmentDocument toFindConsensusFor, ProgressListener progress) throws DocumentOperationException;

        SequenceDocument concatenateSequences(List<? extends SequenceDocument> toConcatenate, boolean circularizeResult, int sequenceIndexToUseAnnotationsFrom, ProgressListener progressListener) throws DocumentOperationException;
    }

    private static Implementation implementation;

    /** Called once by the application to register its implementation. */
    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    /** Generates the consensus sequence of an alignment. */
    public static SequenceDocument generateConsensusSequence(SequenceAlignmentDocument toFindConsensusFor, ProgressListener progress) throws DocumentOperationException {
        return implementation.generateConsensusSequence(toFindConsensusFor, progress);
    }

    /** Joins the sequences end to end, taking annotations from the sequence at the given index. */
    public static SequenceDocument concatenateSequences(List<? extends SequenceDocument> toConcatenate, boolean circularizeResult, int sequenceIndexToUseAnnotationsFrom, ProgressListener progressListener) throws DocumentOperationException {
        return implementation.concatenateSequences(toConcatenate, circularizeResult, sequenceIndexToUseAnnotationsFrom, progressListener);
    }

    /**
     * @param sequence the sequence
     * @param type nucleotide or amino acid
     * @param allowSubstatesInForwardRegex if true, then each position of the generated regex also matches the states
     *                  whose canonical states are all contained in the canonical states of that position's state.
     *                  A 'T' is then also matched by 'U'.
     *                  If this parameter is false, then these sub-states will not be permitted
     * @return a String containing a regular expression for matching the sequence, or null if the sequence contains
     *                  a character that is not a state of {@code type}
     */
    public static String getForwardRegexForSequence(CharSequence sequence, SequenceType type, boolean allowSubstatesInForwardRegex) {
        return getForwardRegexForSequence(sequence, type, allowSubstatesInForwardRegex, false);
    }

    /**
     * @param sequence the sequence
     * @param type nucleotide or amino acid
     * @param allowSubstatesInForwardRegex if true, then each position of the generated regex also matches the states
     *                  whose canonical states are all contained in the canonical states of that position's state.
     *                  If this parameter is false, then these sub-states will not be permitted
     * @param allowSuperstatesInForwardRegex if true, then each position of the generated regex also matches the non-gap
     *                  states whose canonical states contain all of the canonical states of that position's state.
     *                  If this parameter is false, then these super-states will not be permitted
     * @return a String containing a regular expression for matching the sequence, or null if the sequence contains
     *                  a character that is not a state of {@code type}. A 'T' is also matched by 'U' in nucleotide sequences.
     */
    public static String getForwardRegexForSequence(CharSequence sequence, SequenceType type, boolean allowSubstatesInForwardRegex, boolean allowSuperstatesInForwardRegex) {
        Map<State, String> states = new HashMap<State, String>();

        for(State state : type.getStates()) {
            StringBuilder bases = new StringBuilder();
            // Gaps never expand to sub- or super-states. With both flags off, every state matches
            // only its own code.
            if(state.isGap() || !(allowSubstatesInForwardRegex || allowSuperstatesInForwardRegex)) {
                bases.append(Pattern.quote(state.getCode()));
                // 'U' is added beside 'T' so a DNA query also matches RNA text.
                if(type.equals(SequenceType.NUCLEOTIDE) && state.equals(Nucleotides.T_STATE)) {
                    bases.append(Pattern.quote("U"));
                }
            } else {
                for(State otherState : type.getStates()) {
                    // A sub-state is one whose canonical states all lie within this state's. A
                    // super-state is a non-gap state whose canonical states include all of this
                    // state's. A state always counts as its own sub- and super-state, so its own
                    // code is always included.
                    if((allowSubstatesInForwardRegex && isStateAssignableFrom(state, otherState)) ||
                            (allowSuperstatesInForwardRegex && !otherState.isGap() && isStateAssignableFrom(otherState, state))) {
                        bases.append(Pattern.quote(otherState.getCode()));
                        if(otherState == Nucleotides.T_STATE) {
                            bases.append(Pattern.quote("U"));
                        }
                    }
                }
            }
            states.put(state, bases.toString());
        }
        StringBuilder forwardRegex = new StringBuilder();
        String gapRegex = "(?:" + Pattern.quote(type.getGapState().getCode()) + ")*";
        for (int i = 0; i < sequence.length(); i++) {
            char character = sequence.charAt(i);
            // Any character the type has no state for makes the whole call return null instead of
            // a partial pattern.
            State state = type.getState(character);
            if(state == null) {
                return null;
            }
            // A gap in the query is never preceded by the optional-gap prefix and always gets an
            // open-ended repeat, so a run of n gaps matches n or more gaps in the target, while a
            // residue run of n matches exactly n residues with optional gaps before each one.
            boolean gap = character == '-';
            String regex = states.get(state);
            // Pattern.quote always wraps a code in \Q...\E, so this is always longer than one
            // character and every position becomes a character class. Java accepts quoted text
            // inside a class.
            if(regex.length() > 1) {
                regex = "[" + regex + "]";
            }
            // Every position after the first may be preceded by any number of gaps, so the pattern
            // still finds the query when the target has been gapped by an alignment.
            String prefix = i == 0 || gap ? "" : gapRegex;

            regex = prefix + regex;

            // The first character is never folded into a run. Runs of the same character after it
            // collapse into one quantified group, so "ACCC" gives one group for 'A' and then the
            // optional-gap-plus-'C' group repeated {3}.
            if (i > 0 || gap) {
                int endIndex = i+1;
                while (endIndex < sequence.length() && sequence.charAt(endIndex)==character) {
                    endIndex++;
                }
                int length = endIndex - i;
                if (length > 1 || gap) {
                    regex = "(?:" + regex + "){" + length + (gap ? "," : "") + "}";
                }
                // Skips the loop past the run just consumed, so each character is emitted exactly
                // once.
                i=endIndex-1;
            }
            forwardRegex.append(regex);
        }
        return forwardRegex.toString();
    }


    /**
     * Super-states are never matched through this overload.
     */
    public static Pattern getForwardRegexPatternForSequence(CharSequence sequence, SequenceType type, boolean allowSubstatesInForwardRegex) {
        return getForwardRegexPatternForSequence(sequence, type, allowSubstatesInForwardRegex, false);
    }

    /**
     * @return a case-insensitive pattern compiled from
     * {@link #getForwardRegexForSequence(CharSequence, SequenceType, boolean, boolean)}, or null if that returns null
     */
    public static Pattern getForwardRegexPatternForSequence(CharSequence sequence, SequenceType type, boolean allowSubstatesInForwardRegex, boolean allowSuperstatesInForwardRegex) {
        try {
            String regex = getForwardRegexForSequence(sequence, type, allowSubstatesInForwardRegex, allowSuperstatesInForwardRegex);
            return regex != null ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE) : null;
        } catch (StackOverflowError e) {
            throw new RuntimeException("StackOverflowError constructing pattern for sequence (length="+sequence.length()+"): " + sequence ,e);
        }
    }

    private static boolean[][] createStateAssignabilityTable(SequenceType type) {
        int stateCount = type.getStateCount();
        boolean[][] result = new boolean[stateCount][stateCount];
        for (int i=0;i<stateCount;i++) {
            for (int j=0;j<stateCount;j++) {
                // Row i, column j is true when state i's canonical states include all of state
                // j's. Lookups index it by State.getIndex, so getState(i) must have index i.
                result[i][j] = type.getState(i).getCanonicalStates().containsAll(type.getState(j).getCanonicalStates());
            }
        }
        return result;
    }
    private static final AtomicReference<boolean[][]> nucleotideAssignabilityCache = new AtomicReference<boolean[][]>(null);
    private static final AtomicReference<boolean[][]> aminoAcidAssignabilityCache = new AtomicReference<boolean[][]>(null);

    public static boolean isStateAssignableFrom(State st1, State st2) {
        // Nucleotide and amino acid states use a lazily built lookup table
        AtomicReference<boolean[][]> cache;
        SequenceType type;
        if(st1 instanceof NucleotideState) {
            if(!(st2 instanceof NucleotideState)) {
                return false;
            }
            type = SequenceType.NUCLEOTIDE;
            cache = nucleotideAssignabilityCache;
        } else if(st1 instanceof AminoAcidState) {
            if(!(st2 instanceof AminoAcidState)) {
                return false;
            }
            type = SequenceType.AMINO_ACID;
            cache = aminoAcidAssignabilityCache;
        } else {
            // States that are neither nucleotide nor amino acid are compared directly on each
            // call, with no table.
            return st1.getCanonicalStates().containsAll(st2.getCanonicalStates());
        }
        // Concurrent first calls may each build a table. The tables are built from the same states
        // and are equal, so whichever one ends up stored gives the same answers.
        if(cache.get() == null) {
            cache.set(createStateAssignabilityTable(type));
        }

        return cache.get()[st1.getIndex()][st2.getIndex()];
    }

    /**
     * Only nucleotide and amino acid types can be created. Any other type throws.
     */
    public static DefaultSequenceDocument createSequenceDocument(SequenceType sequenceType, String name, String description, CharSequence sequence, Date date) {
        if(sequenceType.equals(SequenceType.NUCLEOTIDE)) {
            return new DefaultNucleotideSequence(name, description, sequence, date);
        }
        if(sequenceType.equals(SequenceType.AMINO_ACID)) {
            return new DefaultAminoAcidSequence(name, description, sequence, date);
        }
        throw new IllegalArgumentException("Expected NUCLEOTID or AMINO_ACID sequence type, but got "+sequenceType); 
    }

    /**
     * Adds an annotation to the specified sequence indicating that it represents a revision of a particular
     * original subsequence of a larger sequence and uses the coordinates in the larger sequence.  Such annotations
     * are used for indicating the coordinate system that should be used when adding new annotations to this document.
     *
     * @param revisedSequence    the extracted sequence to add the "extracted region" annotation to
     * @param originalIntervalStart the start coordinate of the original sequence interval that was extracted to make the {@code revisedSequence}
     * @param isReverseComplemented whether the sequence was extracted as a reverse complement.  If reverse complemented, then
     * 	the reported start position will actually be the 3' end coordinate of the interval in the original sequence
     */
    public static void setOriginalResidueNumbering(EditableSequenceDocument revisedSequence, int originalIntervalStart, boolean isReverseComplemented) {
        SequenceCharSequence sequenceString = revisedSequence.getCharSequence();
        // Gaps are not residues of the original, so only ungapped characters count. Forward, with
        // start 100 and 5 residues, the end is 104. Reverse complemented, the end is 96.
        int length = sequenceString.length() - CharSequenceUtilities.count('-', sequenceString);
        int start = originalIntervalStart;
        int end;
        if(isReverseComplemented) {
            end = start + 1 - length;
        } else {
            end = start - 1 + length;
        }

        SequenceAnnotationInterval originalRegion = new SequenceAnnotationInterval(start, end);
        final String extractedRegionDescription = "extracted region";
        SequenceAnnotation originalNumbering = new SequenceAnnotation("Modified Numbering " + originalRegion.toString(), extractedRegionDescription);
        originalNumbering.addInterval(1, revisedSequence.getSequenceLength());  // covers whole sequence    
        originalNumbering.addQualifier("Extracted interval", originalRegion.toString());

        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>(revisedSequence.getSequenceAnnotations());   // make a copy of the current annotations
        // Only the sequence's own annotations are searched, not its tracks, so the sequence is
        // left with one extracted-region annotation.
        annotationList.removeAll(SequenceUtilities.getAnnotationsOfType(revisedSequence, extractedRegionDescription, false));   // strip out any existing annotations of this type
        annotationList.add(originalNumbering);     // add the new annotation
        revisedSequence.setAnnotations(annotationList);
    }

    /**
     * Indexed directly by char, so any character value is in range. Only codes below 256 are ever
     * set, so every higher character is invalid.
     */
    private static boolean[] nucleotideResidueValid = new boolean[65536];
    private static boolean[] aminoAcidResidueValid = new boolean[65536];
    private static boolean[] nucleotideResidueValidWithGaps = new boolean[65536];
    private static boolean[] aminoAcidResidueValidWithGaps = new boolean[65536];
    private static char[] complementTable;

    static{
        for(char c=0; c<256; c++){
            nucleotideResidueValidWithGaps[c] = Nucleotides.getState(c) != null;
            nucleotideResidueValid[c] = Nucleotides.getState(c) != null;
        }
        for(char c=0; c<256; c++){
            aminoAcidResidueValidWithGaps[c] = AminoAcids.getState(c) != null;
            aminoAcidResidueValid[c] = AminoAcids.getState(c) != null;
        }
        // Add gaps to arrays that include them.
        nucleotideResidueValidWithGaps['-'] = true;
        aminoAcidResidueValidWithGaps['-'] = true;
        nucleotideResidueValid['-'] = false;
        aminoAcidResidueValid['-'] = false;
        
        // Generate the lookup table for nucleotide complementation.
        complementTable = new char[65535];
        for(char c=0; c<128; c++){
            if(c < 128){
                NucleotideState state = Nucleotides.getState(c);
                if(state != null){
                    char complementChar = Nucleotides.getComplementaryState(state).getCode().charAt(0);
                    // The complement keeps the case of the input character.
                    if(Character.isUpperCase(c)) {
                        complementChar = Character.toUpperCase(complementChar);
                    }else{
                        complementChar = Character.toLowerCase(complementChar);
                    }
                    complementTable[c] = complementChar;
                }
            }
        }
    }

    /**
     * Get a lookup table indicating the validity of residues for the given sequence type.
     */
    private static boolean[] getValidResidueTable(SequenceType type, boolean allowGaps){
        // Any type other than AMINO_ACID gets the nucleotide tables.
        if (type == SequenceType.AMINO_ACID) {
            return allowGaps ? aminoAcidResidueValidWithGaps : aminoAcidResidueValid;
        } else {
            return allowGaps ? nucleotideResidueValidWithGaps : nucleotideResidueValid;
        }
    }
    /**
     * Produces a user readable error if the sequence contains an invalid residue for its sequence type.
     *
     * @param sequence the sequence to check
     * @param allowGaps whether to allow gaps in the sequence
     * @param allowPartial currently unused
     * @return null if sequence is valid for its type otherwise a user readable error message describing why it is invalid
     */
    public static String containsInvalidResidues(SequenceDocument sequence, boolean allowGaps, boolean allowPartial) {
        SequenceType type = getSequenceType(sequence);
        CharSequence charSequence = sequence.getCharSequence();
        return containsInvalidResidues(charSequence, type, allowGaps, allowPartial);
    }

    /**
     * @param alphabet the alphabet
     * @return the relevant SequenceType for this Alphabet, or Null if none found
     */
    public static SequenceType getSequenceType(SequenceDocument.Alphabet alphabet) {
        // Only NUCLEOTIDE and PROTEIN have a sequence type. Other alphabets give null.
        switch (alphabet) {
            case NUCLEOTIDE:
                return SequenceType.NUCLEOTIDE;
            case PROTEIN:
                return SequenceType.AMINO_ACID;
            default:
                return null;
        }
    }

    /**
     * @param sequenceType the sequence type
     * @return the relevant Alphabet for this SequenceType, or Null if none found
     */
    public static SequenceDocument.Alphabet getAlphabet(SequenceType sequenceType) {
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(sequenceType == SequenceType.AMINO_ACID){
            return SequenceDocument.Alphabet.PROTEIN;
        }
        else {
            return null;
        }
    }

    /**
     * Produces a user readable error if the sequence contains an invalid residue for its sequence type.
     *
     * @param charSequence the sequence to check
     * @param alphabet the alphabet which the sequence is claimed to be
     * @param allowGaps whether to allow gaps in the sequence
     * @param allowPartial currently unused
     * @return null if sequence is valid for its type otherwise a user readable error message describing why it is invalid
     */
    public static String containsInvalidResidues(CharSequence charSequence, SequenceDocument.Alphabet alphabet, boolean allowGaps, boolean allowPartial) {
        return containsInvalidResidues(charSequence, getSequenceType(alphabet), allowGaps, allowPartial);
    }

    /**
     * Produces a user readable error if the sequence contains an invalid residue for its sequence type. For
     * efficiency, ImmutableSequences of the correct type are only checked for gaps.
     *
     * @param charSequence the sequence to check
     * @param alphabet the sequence type which the sequence is claimed to be
     * @param allowGaps whether to allow gaps in the sequence
     * @param allowPartial currently unused
     * @return null if sequence is valid for its type otherwise a user readable error message describing why it is invalid
     */
    public static String containsInvalidResidues(CharSequence charSequence, SequenceType alphabet, boolean allowGaps, boolean allowPartial) {
        // For an immutable sequence of the right type, only the type and gaps are checked and no
        // residues are scanned.
        if(charSequence instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence) charSequence;
            if(getAlphabet(immutableSequence) != getAlphabet(alphabet)) {
                return "Sequence is wrong type. Expected "+getAlphabet(alphabet)+" but got "+getAlphabet(immutableSequence);
            }
            if(allowGaps) {
                return null;
            }

            if(immutableSequence.contains('-')) {
                return "Unaligned sequences may not contain gaps";
            }
            return null;
        }
        String alphabetName = alphabet.getName();
        boolean[] validMap = getValidResidueTable(alphabet, allowGaps);

        // Unwrap CharSequence for performance
        if(charSequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) charSequence;
            // Terminal gaps are checked here, before unwrapping, because the internal sequence no
            // longer contains them.
            if(!allowGaps && (sequenceCharSequence.getLeadingGapsLength() > 0 || sequenceCharSequence.getTrailingGapsLength() > 0)) {
                return "Unaligned sequences may not contain gaps";
            }
            charSequence = sequenceCharSequence.getInternalCharSequence();
        }

        // Repeated CharSequences need be traversed entirely in order to check for invalid residue
        if(charSequence instanceof CharSequenceUtilities.Repeated) {
            charSequence = ((CharSequenceUtilities.Repeated)charSequence).getInternalCharSequence(); 
        }

        if(charSequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) charSequence;
            // A definite "no invalid residues" answer ends the check. Any other answer falls
            // through to the full scan.
            if(sequenceCharSequence.containsInvalidResidues(alphabet, allowGaps) == MaybeBoolean.False) {
                return null;
            }
        }

        int length = charSequence.length();
        for(int i=0; i<length; i++) {            
            // A char is at most 65535, so it always indexes the 65536-entry table without a bounds
            // check.
            if(!(validMap[charSequence.charAt(i)])) {
                char badCharacter = charSequence.charAt(i);
                // Positions are reported 1-based. Characters above 127 also get their hex code,
                // since they may not display.
                return "At position "+(i+1)+", the character '"+badCharacter+"'"+(badCharacter > 127 ? " (unicode "+Integer.toHexString(badCharacter).toUpperCase()+")" : "")+" is not a valid "+ alphabetName;
            }
        }
        return null;
    }


    /**
     * Removes invalid residues from the sequence.
     *
     * @param sequence the sequence to clean
     * @param type the sequence type
     * @param allowGaps whether gaps count as valid residues
     * @return the sequence itself if nothing needs removing, otherwise a copy without invalid residues and terminal gaps
     */
    public static CharSequence removeInvalidResidues(CharSequence sequence, SequenceType type, boolean allowGaps){
        boolean[] validResidues = getValidResidueTable(type, allowGaps);
        int length = sequence.length();

        int numInvalid = 0;
        // The result keeps only the residues between the terminal gaps. When gaps are disallowed,
        // each terminal gap also counts as invalid.
        int startPos = getLeadingGapsLength(sequence);
        int endPos = getTrailingGapsStartIndex(sequence);

        if(!allowGaps) {
            // Worked example with gaps disallowed: for "--AC-", startPos is 2, endPos is 4 and
            // numInvalid is 3, so the result is "AC".
            numInvalid += startPos + (length-endPos);
        }
        
        for(int i = startPos; i < endPos; i++){
            if(!validResidues[sequence.charAt(i)]){
                numInvalid++;
            }
        }

        // When gaps are allowed and nothing inside the terminal gaps is invalid, the input is
        // returned unchanged, terminal gaps included.
        if(numInvalid == 0){
            return sequence;
        }

        StringBuilder result = new StringBuilder(length-numInvalid);
        
        for(int i = startPos; i < endPos; i++){
            char c = sequence.charAt(i);
            if(validResidues[c]){
                result.append(c);
            }
        }

        return StringUtilities.extract(result);
    }

    /**
     * Returns the characters in the sequence with every residue that is not valid given its alphabet replaced by the
     * maximal ambiguity symbol. This may differ from sequence.getSequenceString() for example if the sequence contains
     * characters such as '?' that are not valid as nucleotides or amino acids.
     *
     * @param sequence the sequence
     * @param replaceInvalidsWithGaps whether gaps count as valid residues
     * @return the sequence with all invalid residues replaced
     * @see #containsInvalidResidues(SequenceDocument, boolean, boolean)
     */
    public static CharSequence getValidSequence(SequenceDocument sequence, boolean replaceInvalidsWithGaps) {
        return getValidSequence(sequence, replaceInvalidsWithGaps, false);
    }

    /**
     * Returns the characters in the sequence with every residue that is not valid given its alphabet replaced.
     * This may differ from sequence.getSequenceString() for example if the sequence contains characters such as '?'
     * that are not valid as nucleotides or amino acids.
     *
     * @param sequence the sequence
     * @param replaceInvalidsWithGaps whether gaps count as valid residues
     * @param leaveInvalidResiduesDifferent if true, invalid residues are replaced with gaps, otherwise with the
     * maximal ambiguity symbol (for example 'N' for nucleotides). May only be true if replaceInvalidsWithGaps is true.
     * @return the sequence with all invalid residues replaced
     * @see #containsInvalidResidues(SequenceDocument, boolean, boolean)
     */
    public static CharSequence getValidSequence(SequenceDocument sequence, boolean replaceInvalidsWithGaps, boolean leaveInvalidResiduesDifferent) {
        // Replacing with a gap only makes sense when the gap-allowing table is in use. Otherwise
        // the inserted gap would itself be invalid.
        if (!replaceInvalidsWithGaps && leaveInvalidResiduesDifferent) {
            throw new IllegalArgumentException("Cannot replace with gaps if not allowing gaps");
        }
        SequenceType type = getSequenceType(sequence);
        // When gaps are not allowed, '-' is itself invalid and is replaced like any other invalid
        // residue.
        boolean[] validMap = getValidResidueTable(type, replaceInvalidsWithGaps);
        CharSequence charSequence = sequence.getCharSequence();

        StringBuilder validSequenceAsStringBuilder = new StringBuilder(
               replaceInvalidsWithGaps ? charSequence.length() :
               (charSequence.length() - CharSequenceUtilities.count('-', charSequence))
        );
        // The gap code is used for both nucleotide and amino acid sequences.
        String invalidResidueSubstitution = leaveInvalidResiduesDifferent ? Nucleotides.GAP_STATE.getCode() : getMaximalAmbiguitySymbol(type);
        for(int i=0; i<sequence.getSequenceLength(); i++) {
            char residue = charSequence.charAt(i);
            validSequenceAsStringBuilder.append(validMap[residue] ? residue : invalidResidueSubstitution);
        }
        return StringUtilities.extract(validSequenceAsStringBuilder);
    }

    public static CharSequence asRna(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            // Only the part between the terminal gaps is wrapped. The terminal gaps are restored
            // by count, not by character.
            return SequenceCharSequence.withTerminalGaps(
                    sequenceCharSequence.getLeadingGapsLength(),
                    toRnaCharSequence(sequenceCharSequence.getInternalCharSequence()),
                    sequenceCharSequence.getTrailingGapsLength()
            );
        } else {
            return toRnaCharSequence(sequence);
        }
    }

    private static CharSequence toRnaCharSequence(CharSequence sequence) {
        // Converting a DNA view back to RNA unwraps it rather than stacking views, so a sequence
        // is never wrapped by more than one RNA or DNA view.
        return sequence instanceof RnaCharSequence ? sequence :
                sequence instanceof DnaCharSequence ? asRna(((DnaCharSequence)sequence).charSequence) :
                        new RnaCharSequence(sequence);
    }

    public static CharSequence asDna(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            return SequenceCharSequence.withTerminalGaps(
                    sequenceCharSequence.getLeadingGapsLength(),
                    toDnaCharSequence(sequenceCharSequence.getInternalCharSequence()),
                    sequenceCharSequence.getTrailingGapsLength()
            );
        } else {
            return toDnaCharSequence(sequence);
        }
    }

    private static CharSequence toDnaCharSequence(CharSequence sequence) {
        // Same unwrapping as the RNA case, so alternating asDna and asRna calls never pile up
        // wrappers.
        return sequence instanceof DnaCharSequence ? sequence :
                sequence instanceof RnaCharSequence ? asDna(((RnaCharSequence)sequence).charSequence) :
                        new DnaCharSequence(sequence);
    }

    private static class RnaCharSequence extends SequenceWrapper {
        public RnaCharSequence(CharSequence sequence) {
            super(sequence);
        }

        @SuppressWarnings({"SuspiciousNameCombination"})
        public char charAt(int index) {
            // Only 't' and 'T' change. Gaps and every other character pass through, and the case
            // of the input is kept.
            char c = charSequence.charAt(index);
            if(c=='t') {
                return 'u';
            } else if(c=='T') {
                return 'U';
            } else {
                return c;
            }
        }

        public CharSequence subSequence(int start, int end) {
            // Sub-sequences stay RNA views of the wrapped text.
            return asRna(charSequence.subSequence(start, end));
        }
    }

    private static class DnaCharSequence extends SequenceWrapper {
        public DnaCharSequence(CharSequence sequence) {
            super(sequence);
        }

        @SuppressWarnings({"SuspiciousNameCombination"})
        public char charAt(int index) {
            char c = charSequence.charAt(index);
            if(c=='u') {
                return 't';
            } else if(c=='U') {
                return 'T';
            } else {
                return c;
            }
        }

        public CharSequence subSequence(int start, int end) {
            // Sub-sequences stay DNA views of the wrapped text.
            return asDna(charSequence.subSequence(start, end));
        }
    }

    @Deprecated
    public static CharSequence asTranslation(CharSequence sequence, GeneticCode geneticCode) {
        return asTranslation(sequence, geneticCode, true);
    }

    /**
     * Translates the given nucleotide sequence to amino acids
     * @param sequence the nucleotide sequence, which must not have terminal gaps
     * @param geneticCode the genetic code to translate with
     * @param useAlternativeStart whether the first codon in the sequence should be translated as a start codon.
     *                            This only affects the first position.
     * @return the translated amino acid sequence
     */
    public static CharSequence asTranslation(CharSequence sequence, GeneticCode geneticCode, boolean useAlternativeStart) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            // Terminal gaps would shift the reading frame, so they are rejected before unwrapping
            // to the internal sequence.
            if(sequenceCharSequence.getLeadingGapsLength() > 0 || sequenceCharSequence.getTrailingGapsLength() > 0) {
                throw new IllegalArgumentException("nucleotide sequence to translate must not contain gaps");
            }
            sequence = sequenceCharSequence.getInternalCharSequence();
        }
        return new TranslatedCharSequence(sequence, geneticCode, useAlternativeStart);
    }

    public static CharSequence reverseComplement(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            // The complement table yields 'T' codes, so RNA-ness is read from the input and the
            // result is re-wrapped as RNA to give back 'U'.
            boolean rna = isRna(sequenceCharSequence.getInternalCharSequence());
            // Reversing swaps the ends, so the old trailing gap count becomes the leading count
            // and the old leading count becomes the trailing count.
            SequenceCharSequence singleNucleotide = SequenceCharSequence.withTerminalGaps(
                    sequenceCharSequence.getTrailingGapsLength(),
                    toReverseComplementCharSequence(sequenceCharSequence.getInternalCharSequence()),
                    sequenceCharSequence.getLeadingGapsLength()
            );
            return rna ? asRna(singleNucleotide) : singleNucleotide;
        } else {
            return toReverseComplementCharSequence(sequence);
        }
    }

    private static CharSequence toReverseComplementCharSequence(CharSequence sequence) {
        if(sequence instanceof ReverseComplementCharSequence) {
            // Reverse-complementing a reverse complement returns the wrapped sequence itself
            // instead of adding a second wrapper.
            return ((ReverseComplementCharSequence)sequence).charSequence;
        } else {
            boolean rna = isRna(sequence);
            ReverseComplementCharSequence reverseComplementCharSequence = new ReverseComplementCharSequence(sequence);
            return rna ? asRna(reverseComplementCharSequence) : reverseComplementCharSequence;
        }
    }

    /**
     * Returns whether a sequence is predominantly represented as RNA, as decided by
     * {@link Utils#isPredominantlyRNA(CharSequence, int)}. If using a SequenceCharSequence, its internal underlying
     * CharSequence is tested. This means that if the underlying sequence is DNA, this method will return
     * false even if it is being represented as an RNA by the SequenceCharSequence.
     *
     * @param threshold passed on to {@link Utils#isPredominantlyRNA(CharSequence, int)}
     * @return true if the sequence is predominantly RNA.
     */
    public static boolean isPredominantlyRna(CharSequence sequence, int threshold) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            sequence = sequenceCharSequence.getInternalCharSequence();
        }
        return Utils.isPredominantlyRNA(sequence, threshold);
    }

    /**
     * Determines if a sequence is RNA or DNA based on whether the first T/U character is U. This method only works
     * for Strings and other Standard CharSequences. If using a SequenceCharSequence, the SequenceCharSequence is
     * assumed to be representing the same underlying nucleotides (e.g. DNA or RNA) as the internal underlying
     * CharSequence. This means that if the underlying sequence is DNA, this method will return false even if it is
     * being represented as an RNA by the SequenceCharSequence.
     *
     * @param sequence the sequence to test
     * @return true if the first T/U character is a U, false if it is a T or there is no T/U character.
     * @see #asRna(CharSequence)
     */
    public static boolean isRna(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            sequence = sequenceCharSequence.getInternalCharSequence();
        }
        // The first 't' or 'u' in either case decides. A sequence with neither counts as DNA.
        for(int i=0; i<sequence.length(); i++) {
            char c = sequence.charAt(i);
            if(c == 'u' || c=='U') {
                return true;
            } else if(c == 't' || c=='T') {
                return false;
            }
        }
        return false;
    }

    public static CharSequence removeGaps(CharSequence sequence) {
        // No gaps means the same instance is returned.
        if(!CharSequenceUtilities.contains(sequence, '-')) {
            return sequence;
        }
        if(sequence instanceof ImmutableSequence) {
            return ((ImmutableSequence)sequence).removeGaps();
        }
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            sequence = sequenceCharSequence.getInternalCharSequence();
            // If the gaps were only terminal, the unwrapped internal sequence already has none.
            if(!CharSequenceUtilities.contains(sequence, '-')) {
                return sequence;
            }
        }
        return SequenceBuilder.createCompactCharSequence(sequence, true);
    }

    public static int getLeadingGapsLength(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            return sequenceCharSequence.getLeadingGapsLength();
        }
        int numGaps = 0;
        int length = sequence.length();
        // An all-gap sequence returns its full length.
        while (numGaps < length && sequence.charAt(numGaps) == '-') {
            numGaps++;
        }
        return numGaps;
    }
    

    /**
     * @see com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence#getTrailingGapsLength()
     * @return the number of trailing gaps in the sequence
     */
    public static int getTrailingGapsLength(CharSequence sequence) {
        if(sequence instanceof SequenceCharSequence) {
            SequenceCharSequence sequenceCharSequence = (SequenceCharSequence) sequence;
            return sequenceCharSequence.getTrailingGapsLength();
        }
        int firstTrailingGap = sequence.length();
        while (firstTrailingGap > 0 && sequence.charAt(firstTrailingGap-1) == '-') {
            firstTrailingGap--;
        }
        // An all-gap sequence reports no trailing gaps. Its gaps all count as leading, so "---"
        // has 3 leading, 0 trailing and a trailing start index of 3.
        return firstTrailingGap == 0 ? 0 : (sequence.length() - firstTrailingGap);
    }

    public static int getTrailingGapsStartIndex(CharSequence sequence) {
        return sequence.length() - getTrailingGapsLength(sequence);
    }

    /**
     * @return the alphabet of all the sequences in the documents (sequences, sequence lists, alignments), or null if
     * they mix nucleotides and proteins or hold no sequences
     */
    public static SequenceDocument.Alphabet getAlphabet(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        SequenceDocument.Alphabet result = null;
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            List<SequenceDocument.Alphabet> alphabets = new ArrayList<SequenceDocument.Alphabet>();
            if (pluginDocument instanceof SequenceAlignmentDocument) {
                for (SequenceDocument sequence : ((SequenceAlignmentDocument) pluginDocument).getSequences()) {
                    alphabets.add(getAlphabet(sequence));
                }
            } else if (pluginDocument instanceof SequenceListDocument) {
                if (!((SequenceListDocument) pluginDocument).getNucleotideSequences().isEmpty()) {
                    alphabets.add(SequenceDocument.Alphabet.NUCLEOTIDE);
                }
                if (!((SequenceListDocument) pluginDocument).getAminoAcidSequences().isEmpty()) {
                    alphabets.add(SequenceDocument.Alphabet.PROTEIN);
                }
            } else if (pluginDocument instanceof SequenceDocument) {
                alphabets.add(getAlphabet((SequenceDocument) pluginDocument));
            }
            for (SequenceDocument.Alphabet alphabet : alphabets) {
                if (result != null && result != alphabet) {
                    return null;
                }
                result = alphabet;
            }
        }
        return result;
    }

    public static SequenceDocument.Alphabet getAlphabet(SequenceDocument sequence) {
        if(sequence instanceof NucleotideSequenceDocument) {
            return SequenceDocument.Alphabet.NUCLEOTIDE;
        } else if(sequence instanceof AminoAcidSequenceDocument){
            return SequenceDocument.Alphabet.PROTEIN;
        } else {
            throw new IllegalArgumentException("Sequence should be either a NucleotideSequence or AminoAcidSequence. Class is: " + sequence.getClass().getName());
        }
    }

    public static SequenceType getSequenceType(SequenceDocument sequence) {
        if(sequence instanceof NucleotideSequenceDocument) {
            return SequenceType.NUCLEOTIDE;
        } else if(sequence instanceof AminoAcidSequenceDocument){
            return SequenceType.AMINO_ACID;
        } else {
            throw new IllegalArgumentException("Sequence should be either a NucleotideSequence or AminoAcidSequence. Class is "+sequence.getClass().getName());
        }
    }

    public static String toHTMLFragment(SequenceDocument sequence, String sequenceString) {
        return SequenceHtmlFragment.get(sequence, sequenceString);
    }

    /**
     * Returns a JEBL Sequence corresponding to this sequence
     *
     * @param sequence The sequence to turn into JEBL Sequence
     * @return jebl.evolution.sequences.Sequence object containing this sequence
     */
    public static jebl.evolution.sequences.Sequence asJeblSequence(SequenceDocument sequence) {
        return asJeblSequence(null, sequence);
    }

    /**
     * Returns a list of JEBL Sequences corresponding to the sequences in the
     * list.
     *
     * @param sequences The list of sequences to turn into JEBL Sequences
     * @return list of jebl.evolution.sequences.Sequence objects containing the
     *         sequences
     */
    public static List<jebl.evolution.sequences.Sequence> asJeblSequences(List<SequenceDocument> sequences) {
        List<jebl.evolution.sequences.Sequence> seqs = new ArrayList<jebl.evolution.sequences.Sequence>();
        for (SequenceDocument sequence : sequences) {
            seqs.add(asJeblSequence(sequence));
        }
        return seqs;
    }

    /**
     * Returns a list of JEBL Sequences corresponding to the sequences in the
     * list.
     *
     * @param sequences The list of sequences to turn into JEBL Sequences
     * @return list of jebl.evolution.sequences.Sequence objects containing the
     *         sequences
     * @see #asJeblSequences(java.util.List)
     */
    public static List<jebl.evolution.sequences.Sequence> asJeblSequences(SequenceDocument... sequences) {
        return asJeblSequences(Arrays.asList(sequences));
    }

    /**
     * Returns a JEBL Alignment of the sequences in the list.
     *
     * @param sequences The list of sequences to turn into JEBL Sequences
     * @return a jebl.evolution.alignments.Alignment containing the sequences
     */
    public static jebl.evolution.alignments.Alignment asJeblAlignment(List<SequenceDocument> sequences) {
        return new BasicAlignment(asJeblSequences(sequences));
    }

    public static SequenceDocument createSequenceCopy(SequenceDocument sequenceDocument) {
        // An immutable sequence is returned as is, with no copy made.
        if(sequenceDocument instanceof ImmutableSequence) {
            return sequenceDocument;
        }
        return createSequenceCopyEditable(sequenceDocument);
    }

    /**
     * This method returns an editable copy of the given sequence including all fields, annotations and tracks.
     * When passed an existing {@link DefaultSequenceDocument} this method also acts as a copy constructor.
     *
     * @param sequenceDocument the document to copy
     * @return a copy of {@code sequenceDocument} which can be modified.
     */
    public static DefaultSequenceDocument createSequenceCopyEditable(SequenceDocument sequenceDocument) {

        // DefaultSequenceDocument supplies its own copy. The rest of this method rebuilds a copy
        // from the public interface.
        if(sequenceDocument instanceof DefaultSequenceDocument) {
            return ((DefaultSequenceDocument) sequenceDocument).createCopy();
        }

        String description = sequenceDocument.getDescription();
        Date date = sequenceDocument.getCreationDate();
        SequenceCharSequence sequence = sequenceDocument.getCharSequence();
        DefaultSequenceDocument result;
        if(sequenceDocument instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graph = (NucleotideGraphSequenceDocument) sequenceDocument;
            // The name is left empty here and set after the fields are copied.
            result = new DefaultNucleotideGraphSequence("", description, sequence, date, graph);
        } else if (sequenceDocument instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence("", description, sequence, date);
        } else {
            result = new DefaultAminoAcidSequence("", description, sequence, date);
        }


        // Trims of an immutable sequence become ordinary annotations on the copy, and each
        // annotation is copied.
        List<SequenceAnnotation> annotations = getSequenceAnnotationsIncludingImmutableSequencesTrims(sequenceDocument);
        for (SequenceAnnotation a : annotations) {
            result.addSequenceAnnotation(new SequenceAnnotation(a));
        }

        SequenceExtractionUtilities.copyDocumentFields(sequenceDocument, result, false);
        // Set after copyDocumentFields, so this write comes last and the name is the source's.
        result.setName(sequenceDocument.getName());
        result.setCircular(sequenceDocument.isCircular());

        // sequence tracks
        result.copySequenceTracksFrom(sequenceDocument);

        return result;
    }

    /**
     * If an {@link com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence} is passed, this method will convert trims to annotations. Use this
     * method instead when you need to get a list of annotations that will fully represent the {@code sequenceDocument} as it would be in Geneious.
     * @param sequenceDocument the sequenceDocument in question
     * @return the document's annotations, plus trim annotations if it is an ImmutableSequence
     */
    public static List<SequenceAnnotation> getSequenceAnnotationsIncludingImmutableSequencesTrims(SequenceDocument sequenceDocument) {
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        // With no annotations and no trims, the shared empty list is returned, which must not be
        // modified. Otherwise the caller gets a new list.
        if(annotations.isEmpty() && !(sequenceDocument instanceof ImmutableSequence)) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(annotations);
        if(sequenceDocument instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence)sequenceDocument;
            if(immutableSequence.getLeadingTrimLength() > 0) {
                // To cancel out +1 / -1 in trim creation
                int start = immutableSequence.getLeadingGapsLength() + 1;
                int end = start + immutableSequence.getLeadingTrimLength() - 2;
                result.add(SequenceAnnotation.createTrimAnnotation(start, end + 1));
            }
            if(immutableSequence.getTrailingTrimLength() > 0) {
                // The trailing gaps start index is an exclusive 0-based end. With 100 residues, no
                // trailing gaps and a trim of 10, this gives the annotation 91 to 100.
                int end = immutableSequence.getTrailingGapsStartIndex();
                int start = end - immutableSequence.getTrailingTrimLength();
                result.add(SequenceAnnotation.createTrimAnnotation(start + 1, end));
            }
        }
        return result;
    }

    /**
     * Returns a JEBL Sequence corresponding to the contents of this
     * SequenceDocument
     *
     * @param annotatedPluginDocument if not null, the fields copied to the taxon are taken from this document
     * @param sequenceDocument The sequence to turn into JEBL Sequence
     * @return jebl.evolution.sequences.Sequence object containing this sequence
     */
    public static jebl.evolution.sequences.Sequence asJeblSequence(AnnotatedPluginDocument annotatedPluginDocument,
                                                                   SequenceDocument sequenceDocument) {

        SequenceType sequenceType = getSequenceTypeOfDocument(sequenceDocument);

        Taxon taxon = Taxon.getTaxon(sequenceDocument.getName());

        taxon.setAttribute("description", sequenceDocument.getDescription());

        taxon.setAttribute(DocumentField.CREATED_FIELD.getName(), sequenceDocument.getCreationDate());

        List<DocumentField> displayableFields = sequenceDocument.getDisplayableFields();
        // When an annotated document is given, both the field list and the values come from it,
        // not from the sequence.
        if (annotatedPluginDocument != null) {
            displayableFields = annotatedPluginDocument.getExtendedDisplayableFields();
        }
        if (displayableFields != null) {
            for (DocumentField field : displayableFields) {
                // These fields are skipped. The name and description are carried separately, and
                // the residue, size and length fields describe the sequence itself.
                if (field.getCode().equals(DocumentField.NAME_FIELD.getCode())
                    || field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode())
                    || field.getCode().equals(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode())
                    || field.getCode().equals("document_size")
                    || field.getCode().equals(DocumentField.SEQUENCE_LENGTH.getCode())) {
                    continue;
                }
                Object value = annotatedPluginDocument == null ? sequenceDocument.getFieldValue(field.getCode()) : annotatedPluginDocument.getFieldValue(field.getCode());
                // Null field values are not stored on the taxon.
                if (value != null) {
                    taxon.setAttribute(field.getName(), value);
                }
            }
        }
        BasicSequence basicSequence = new BasicSequence(sequenceType, taxon, sequenceDocument.getSequenceString());
        basicSequence.setAttribute("description", sequenceDocument.getDescription());
        return basicSequence;
    }

    private static SequenceType getSequenceTypeOfDocument(SequenceDocument sequenceDocument) {
        SequenceType sequenceType;
        if (sequenceDocument instanceof NucleotideSequenceDocument) {
            // A document that claims to be both nucleotide and amino acid is rejected instead of
            // being classified by whichever check runs first.
            if (sequenceDocument instanceof AminoAcidSequenceDocument) {
                throw new IllegalStateException("Sequence of type " + sequenceDocument.getClass() + " was both a NucleotideSequenceDocument and a AminoAcidSequenceDocument. See GEN-8147");
            }
            sequenceType = SequenceType.NUCLEOTIDE;
        } else if(sequenceDocument instanceof AminoAcidSequenceDocument) {
            // see if it is a AminoAcidSequence
            sequenceType = SequenceType.AMINO_ACID;
        }
        else {
            //otherwise throw exception
            throw new IllegalStateException("Sequence of type " + sequenceDocument.getClass() + " was neither a NucleotideSequenceDocument nor a AminoAcidSequenceDocument. See GEN-8147");
        }
        return sequenceType;
    }


    abstract static class SequenceWrapper implements CharSequence {
        protected final CharSequence charSequence;

        protected SequenceWrapper(CharSequence charSequence) {
            // A null wrapped sequence is rejected here, so the views never check for null later.
            if(charSequence == null) {
                throw new NullPointerException("wrapped CharSequence must not be null");
            }
            this.charSequence = charSequence;
        }

        public final int length() {
            return charSequence.length();
        }

        @Override
        public final String toString() {
            // Built through charAt, so the text reflects the view's transformation rather than the
            // wrapped text.
            return CharSequenceUtilities.toString(this);
        }
    }

    private static class ReverseComplementCharSequence extends SequenceWrapper {
        public ReverseComplementCharSequence(CharSequence charSequence) {
            super(charSequence);
        }

        public char charAt(int index) {
            // Position index counts from the far end. With length 10, index 0 reads the wrapped
            // position 9.
            int arrayIndex = charSequence.length()-1 - index;
            char nextChar = charSequence.charAt(arrayIndex);
            char complement = complementTable[nextChar];
            // A zero entry means the character has no nucleotide complement. The table is filled
            // only for codes below 128, so every other character ends up here.
            if (complement == '\0') {
                throw new IllegalStateException("CharSequence contained invalid nucleotide state " + nextChar + " at index " + arrayIndex + ": " + charSequence);
            }
            return complement;
        }

        public CharSequence subSequence(int start, int end) {
            // Range [start, end) of the reverse complement covers [length-end, length-start) of
            // the original. With length 10, subSequence(2, 5) reverse-complements original
            // positions 5 to 8.
            return reverseComplement(charSequence.subSequence(charSequence.length()-end, charSequence.length()-start));
        }
    }

    private static class TranslatedCharSequence implements CharSequence {
        private final CharSequence sequence;
        private final GeneticCode geneticCode;
        private final int sequenceLength;
        private final boolean useAlternativeStart;

        public TranslatedCharSequence(CharSequence sequence, GeneticCode geneticCode, boolean useAlternativeStart) {
            this.useAlternativeStart = useAlternativeStart;
            if(geneticCode == null) {
                throw new NullPointerException("geneticCode must not be null");
            }
            this.geneticCode = geneticCode;
            this.sequence = sequence;
            // The length is fixed at construction. Each access checks that the wrapped sequence
            // still has it, so a change to the wrapped text fails loudly rather than shifting the
            // codon frame.
            sequenceLength = sequence.length();
        }

        public char charAt(int i) {
            ensureLengthUnchanged();
            // Residue i is read from nucleotides 3i, 3i+1 and 3i+2.
            char c1 = sequence.charAt(i*3);
            char c2 = sequence.charAt(i*3+1);
            char c3 = sequence.charAt(i*3+2);
            // Internal gaps are only found when the affected codon is read. Terminal gaps are
            // already rejected when the view is created.
            if(c1 == '-' || c2 == '-' || c3 == '-') {
                throw new IllegalStateException("CharSequence contains a gap near position "+(i*3)+": "+c1+c2+c3);
            }
            NucleotideState n1 = Nucleotides.getState(c1);
            NucleotideState n2 = Nucleotides.getState(c2);
            NucleotideState n3 = Nucleotides.getState(c3);
            if(n1 == null || n2 == null || n3 == null) {
                throw new IllegalStateException("CharSequence contains an invalid nucleotide state near position "+(i*3)+": "+c1+c2+c3);
            }
            // The alternative start rule applies to the first residue only.
            if (i == 0 && useAlternativeStart && geneticCode.isStartCodon(jebl.evolution.sequences.Codons.getState(n1, n2, n3))) {
                return 'M';
            }
            return geneticCode.getTranslation(n1, n2, n3).getCode().charAt(0);
        }

        public CharSequence subSequence(int i, int i1) {
            ensureLengthUnchanged();
            return CharSequenceUtilities.subSequence(this, i, i1);
        }

        public final int length() {
            ensureLengthUnchanged();
            // Whole codons only. Ten nucleotides give 3 residues, and the final one or two
            // nucleotides are never translated.
            return sequenceLength / 3;
        }

        private void ensureLengthUnchanged() throws IllegalStateException {
            if(sequence.length() != sequenceLength) {
                throw new IllegalStateException("Underlying CharSequence has changed its length from "+sequenceLength+" to "+sequence.length());
            }
        }

        @Override
        public final String toString() {
            // Built through charAt, so this is the translated text.
            return CharSequenceUtilities.toString(this);
        }
    }

    /**
     * Every '?' becomes the type's maximal ambiguity symbol.
     */
    public static String replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceType sequenceType, String sequenceString) {
        String maximalAmbiguitySymbol = getMaximalAmbiguitySymbol(sequenceType);
        return sequenceString.replace("?", maximalAmbiguitySymbol);
    }

    public static String getMaximalAmbiguitySymbol(SequenceType sequenceType) {
        // Any type other than AMINO_ACID gets the nucleotide symbol.
        return sequenceType == SequenceType.AMINO_ACID ? AminoAcids.X_STATE.getCode() : Nucleotides.N_STATE.getCode();
    }

    public static List<SequenceAnnotation> getAnnotationsOfType(List<SequenceAnnotation> annotations, String type) {
        List<SequenceAnnotation> annotationsOfType = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            if (annotation.getType().equals(type)) {
                annotationsOfType.add(annotation);
            }
        }
        return annotationsOfType;
    }

    /**
     * Returns the annotations of the given type, including those on the sequence's tracks.
     */
    public static List<SequenceAnnotation> getAnnotationsOfType(SequenceDocument sequence, String type) {
        return getAnnotationsOfType(sequence, type, true);
    }

    /**
     *
     * @param sequence the sequence to retrieve annotations for
     * @param type the annotation type
     * @param includeTracks whether to include annotations on sequence tracks. This can improve performance if not needed.
     * @return a new list of the annotations of the given type
     */
    public static List<SequenceAnnotation> getAnnotationsOfType(SequenceDocument sequence, String type, boolean includeTracks) {
        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();

        List<SequenceAnnotation> annotationsOfType = getAnnotationsOfType(annotations, type);

        if (includeTracks) {
            // A null manager means the sequence has no tracks, and only its own annotations are
            // returned.
            SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
            if (manager != null) {
                List<SequenceTrack> tracks = manager.getTracks();
                for (SequenceTrack track : tracks) {
                    // The per-type count is checked first so a track's annotations are only loaded
                    // when it has a match.
                    if (track.getSequenceAnnotationTypeCount(type) > 0) {
                        // Only load a track's annotations if it has annotations of this type.
                        annotationsOfType.addAll(getAnnotationsOfType(track.getSequenceAnnotations(ProgressListener.EMPTY), type));
                    }
                }
            }
        }
        return annotationsOfType;
    }

    /**
     * Returns an Iterable for steping through all of the Annotations in a sequence, including its tracks.
     * <p/>
     * Tracks will be iterated after the sequence's annotations, in the order the tracks occur in the sequence's track
     * manager.
     *
     * @param sequence the sequence to get the annotations for.
     * @return an Iterable which can be used to iterate all annotations.
     */
    public static Iterable<SequenceAnnotation> getSequenceAndTrackAnnotations(final SequenceDocument sequence) {
        return new Iterable<SequenceAnnotation>() {
            public Iterator<SequenceAnnotation> iterator() {
                return new AnnotationIterator(sequence);
            }
        };
    }

    public static SequenceDocument createSequenceCopyAdjustedForGapInsertion(SequenceDocument sequence, CharSequence alignmentGappedSequenceString) {
        // Gaps are removed first so j below indexes ungapped residues of the sequence.
        if(CharSequenceUtilities.contains(sequence.getCharSequence(), '-')) {
            sequence = SequenceExtractionUtilities.removeGaps(sequence);
        }
        SequenceCharSequence oldCharSequence = sequence.getCharSequence();
        int leadingGaps = getLeadingGapsLength(alignmentGappedSequenceString);
        int trailingGaps = getTrailingGapsStartIndex(alignmentGappedSequenceString);
        int j = 0;
        // Only the region between the alignment's terminal gaps is compared, and each non-gap
        // character must equal the next ungapped residue.
        for(int i=leadingGaps; i<trailingGaps; i++) {
            char c = alignmentGappedSequenceString.charAt(i);
            if(c != '-') {
                char nextChar = oldCharSequence.charAt(j++);
                // The comparison ignores case.
                if(!(nextChar == c || Character.toLowerCase(nextChar) == Character.toLowerCase(c))) {
                    System.out.println("gapped="+alignmentGappedSequenceString);
                    System.out.println("gapless="+SequenceUtilities.removeGaps(alignmentGappedSequenceString));
                    System.out.println("seq    ="+sequence.getSequenceString());
                    System.out.println("name="+sequence.getName());
                    throw new IllegalArgumentException("Sequence "+sequence.getName()+" does not match the given alignment sequence string with gaps removed for char "+nextChar+"/"+c+" at index="+i+"/"+j);
                }
            }
        }
        // Every ungapped residue must have been matched, so the alignment string cannot leave
        // residues of the sequence unused.
        if(j != oldCharSequence.length()) {
            throw new IllegalArgumentException("Ungapped sequence length ("+oldCharSequence.length()+" isn't equal to ungapped length of "+alignmentGappedSequenceString.length());
        }

        DefaultSequenceDocument result;
        String description = sequence.getDescription();
        Date creationDate = sequence.getCreationDate();
        String name = sequence.getName();
        if(sequence instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphSequenceDocument = (NucleotideGraphSequenceDocument) sequence;
            // A chromatogram sequence gets its graph realigned to the gapped string, so trace
            // positions stay matched to residues.
            ExtendedNucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graphSequenceDocument, alignmentGappedSequenceString);
            result = new DefaultNucleotideGraphSequence(name, description, alignmentGappedSequenceString, creationDate, graph);
        } else if(sequence instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, description, alignmentGappedSequenceString, creationDate);
        } else {
            result = new DefaultAminoAcidSequence(name, description, alignmentGappedSequenceString, creationDate);
        }

        // Trims are turned into annotations so they are shifted for the inserted gaps along with
        // the other annotations.
        List<SequenceAnnotation> oldAnnotations = getSequenceAnnotationsIncludingImmutableSequencesTrims(sequence);

        List<SequenceAnnotation> annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignmentGappedSequenceString, oldAnnotations);
        for (SequenceAnnotation annotation : annotations) {
            result.addSequenceAnnotation(annotation);
        }

        SequenceExtractionUtilities.copyDocumentFields(sequence, result, false);
        
        return result;
    }


    public static List<SequenceDocument> getSequences(final AnnotatedPluginDocument[] sequenceDocuments,
                                               final SequenceDocument.Alphabet alphabetToUse,
                                               ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        // Empty input returns an empty list without touching the progress listener.
        if (sequenceDocuments.length == 0)
            return sequences;

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, sequenceDocuments.length);

        for (AnnotatedPluginDocument sequenceDoc : sequenceDocuments) {
            progress.beginSubtask();
            // Cancellation is checked before and after each document is loaded, so a slow load can
            // still be cancelled.
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            PluginDocument doc = sequenceDoc.getDocumentOrThrow(true, progress, DocumentOperationException.class);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if (DocumentType.isSequence(doc)) {
                final SequenceDocument sequence = (SequenceDocument)doc;
                // Sequences of another alphabet are left out without error.
                if (SequenceUtilities.getAlphabet(sequence) == alphabetToUse) {
                    sequences.add(sequence);
                }
            } else if (DocumentType.isSequenceList(doc)) {
                SequenceListDocument list = (SequenceListDocument) doc;
                sequences.addAll(getSequencesFromListDocument(list, alphabetToUse));
            } else if (DocumentType.isAlignment(doc)) {
                SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument) doc;
                List<SequenceDocument> alignmentSequences = alignmentDoc.getSequences();
                // An alignment's alphabet is judged from its first sequence, so either all of its
                // sequences are added or none.
                if (!alignmentSequences.isEmpty() && SequenceUtilities.getAlphabet(alignmentSequences.get(0)) == alphabetToUse) {
                    sequences.addAll(alignmentSequences);
                }
            }
        }
        return sequences;
    }

    private static List<? extends SequenceDocument> getSequencesFromListDocument(SequenceListDocument list, SequenceDocument.Alphabet alphabetType) {
        // Any alphabet other than NUCLEOTIDE is treated as protein.
        if (alphabetType == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return list.getNucleotideSequences();
        } else {
            return list.getAminoAcidSequences();
        }
    }

    public static long getNumberOfSequences(List<AnnotatedPluginDocument> sequenceDocuments, SequenceDocument.Alphabet alphabetToUse) {
        long count = 0;
        for (AnnotatedPluginDocument doc : sequenceDocuments) {
            count += getNumberOfSequences(doc, alphabetToUse);
        }
        return count;
    }

    /**
     * This method uses the sequence counts in the {@link com.nordedex.geneious.publicapi.documents.DocumentField#NUCLEOTIDE_SEQUENCE_COUNT} (or protein).
     * If these fields are not present, and the document is a list type, then 0 will be returned,
     * even if the list contains sequences of the given alphabet.
     *
     * @param alphabetToUse the alphabet to use when checking
     * @param doc the document to check the number of sequences of
     * @return the number of sequences in {@code doc}
     */
    public static long getNumberOfSequences(AnnotatedPluginDocument doc, SequenceDocument.Alphabet alphabetToUse) {
        // A single sequence document counts as 1 whatever its alphabet.
        if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
            return 1;
        }
        Object o = doc.getFieldValue(alphabetToUse == SequenceDocument.Alphabet.NUCLEOTIDE ? DocumentField.NUCLEOTIDE_SEQUENCE_COUNT : DocumentField.PROTEIN_SEQUENCE_COUNT);
        // A missing or non-Integer count field gives 0.
        return o instanceof Integer ? (Integer)o : 0;
    }

    /**
     * Walks the sequence's own annotations and then each track's, loading one track at a time and
     * skipping tracks with no annotations. A trackIndex of -1 means the sequence's own list is
     * current.
     */
    static class AnnotationIterator implements Iterator<SequenceAnnotation> {
        private final List<SequenceTrack> tracks;
        private int trackIndex = -1;

        private List<SequenceAnnotation> currentAnnotations;
        private int annotationIndex = 0;
        private int currentAnnotationCount;

        AnnotationIterator(SequenceDocument sequence) {
            currentAnnotations = sequence.getSequenceAnnotations();
            currentAnnotationCount = currentAnnotations.size();
            SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence);
            if (manager == null) {
                tracks = Collections.emptyList();
            } else {
                tracks = manager.getTracks();
            }
            // Moves straight to the first non-empty list, so next() never starts on an empty one.
            advanceToNonEmptyTrack();
        }

        private void advanceToNonEmptyTrack() {
            while (currentAnnotationCount == annotationIndex && trackIndex < tracks.size() - 1) {
                loadNextTrack();
            }
        }

        private void loadNextTrack() {
            // Tracks are loaded in the order the manager lists them.
            currentAnnotations = tracks.get(++trackIndex).getSequenceAnnotations(ProgressListener.EMPTY);
            currentAnnotationCount = currentAnnotations.size();
            annotationIndex = 0;
        }

        public boolean hasNext() {
            return trackIndex < tracks.size() - 1 || currentAnnotationCount != annotationIndex;
        }

        public SequenceAnnotation next() {
            SequenceAnnotation toReturn = currentAnnotations.get(annotationIndex++);
            // Advancing right after taking an element keeps the iterator on a non-empty list or at
            // the end.
            advanceToNonEmptyTrack();
            return toReturn;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}

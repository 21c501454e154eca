package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public class UnacceptedCharacterManager {

    private final SequenceDocument.Alphabet alphabet;

    private final Map<Pattern, Character> replacementPatterns;

    private UnacceptedCharacterManager(SequenceDocument.Alphabet alphabet, Map<Set<Character>, Character> unacceptedCharacterReplacements) {
        this.alphabet = alphabet;

        // Every replacement target is collected first so a character can be rejected for being
        // both a source and a target, whatever order the map entries come in.
        Set<Character> replacements = new HashSet<Character>(unacceptedCharacterReplacements.values());
        Map<Character, Character> replacementMap = new HashMap<Character, Character>();

        replacementPatterns = new HashMap<Pattern, Character>();

        for(Map.Entry<Set<Character>, Character> entry : unacceptedCharacterReplacements.entrySet()) {
            Set<Character> unacceptedCharacters = entry.getKey();
            Character replacement = entry.getValue();

            // An empty set would compile to "[]", which is not a valid regex, so it is skipped.
            if(unacceptedCharacters.isEmpty()) {
                continue;
            }

            StringBuilder sb = new StringBuilder("[");
            for(Character unacceptedCharacter : unacceptedCharacters) {
                // Keys are upper-cased, so 'a' and 'A' count as the same source; listing both,
                // even with the same target, throws on the second one.
                Character previous = replacementMap.put(Character.toUpperCase(unacceptedCharacter), replacement);
                if(previous != null) {
                    throw new IllegalArgumentException(unacceptedCharacter + " is replaced with more than one different value: " + previous + ", " + replacement);
                }
                // Sources and targets must not overlap in either case; otherwise the result would
                // depend on the order in which the patterns are applied.
                if(replacements.contains(Character.toLowerCase(unacceptedCharacter)) || replacements.contains(Character.toUpperCase(unacceptedCharacter))) {
                    throw new IllegalArgumentException(unacceptedCharacter + " is both source and target of a replacement");
                }
                // Non-letters are escaped so characters like '-', '^' or ']' stay literal inside
                // the character class.
                if(!Character.isLetter(unacceptedCharacter)) {
                    sb.append("\\");
                }
                sb.append(unacceptedCharacter);
            }
            sb.append("]");
            // CASE_INSENSITIVE lets one upper-case set also match lower-case input, so "a" is
            // replaced just like "A".
            replacementPatterns.put(Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE), replacement);
        }
    }

    /**
     * Factory Method for obtaining a new UnacceptedCharacterManager for Protein Sequences.
     *
     * Note that this method assumes that the given {@link Collection} instance actually contains all of the possible
     * residues. If this is not true, then you risk the situation where some residues are shown to contain unacceptable
     * characters when compared to the given Collection, but do not contain unacceptable characters when compared
     * to the master list of all possible residues.
     *
     * @param allResidues an actual representation of all of the possible residues.
     * @return a new UnacceptedCharacterManager
     */
    public static UnacceptedCharacterManager forProteinSequence(Collection<AminoAcidState> allResidues) {
        Set<Character> codes = collectUpperCaseCodes(allResidues);
        // X stays out of the source set; otherwise X would be both source and target and the
        // constructor would throw.
        codes.remove('X');  // we don't consider X as an unacceptable character

        Map<Set<Character>, Character> unacceptedCharacterReplacements = Collections.singletonMap(codes, 'X');
        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.PROTEIN, unacceptedCharacterReplacements);
    }

    /**
     * Factory Method for obtaining a new UnacceptedCharacterManager for Nucleotide Sequences.
     *
     * Note that this method assumes that the given {@link Collection} instance actually contains all of the possible
     * residues. If this is not true, then you risk the situation where some residues are shown to contain unacceptable
     * characters when compared to the given Collection, but do not contain unacceptable characters when compared
     * to the master list of all possible residues.
     *
     * @param allResidues an actual representation of all of the possible residues.
     * @param includeTThymineReplacement if true, U is also replaced: with N if T is among the given residues,
     *                                   otherwise with T.
     *
     * @return a new UnacceptedCharacterManager
     */
    public static UnacceptedCharacterManager forNucleotideSequence(Collection<NucleotideState> allResidues, boolean includeTThymineReplacement) {
        Map<Set<Character>, Character> unacceptedCharacterReplacements = new HashMap<Set<Character>, Character>();
        Set<Character> codes = collectUpperCaseCodes(allResidues);
        // N is removed for the same reason: it is the target of this replacement.
        codes.remove('N');  // we don't consider N as an unacceptable character.
        unacceptedCharacterReplacements.put(codes, 'N');

        if (includeTThymineReplacement) {
            NucleotideState newValue;
            // If T is already a valid residue it is left alone and U becomes the ambiguous N;
            // otherwise U is mapped to T.
            if (allResidues.contains(Nucleotides.T_STATE)) {
                newValue = Nucleotides.N_STATE;
            }

            // This covers the case where T is not valid in the current representation.
            else {
                newValue = Nucleotides.T_STATE;
            }

            // U becomes its own entry. If U is also among the given residues, the constructor
            // throws for a duplicate source.
            unacceptedCharacterReplacements.put(Collections.singleton('U'), newValue.getCode().charAt(0));
        }

        return new UnacceptedCharacterManager(SequenceDocument.Alphabet.NUCLEOTIDE, unacceptedCharacterReplacements);
    }

    /**
     * Helper Method for iterating a Collection of {@code State} instances and extracting the first character of their
     * codes into a {@link HashSet}.
     *
     * States added to the Set have their first characters converted to upper case.
     *
     * @param collection a collection of states. Each state must have a code string of exactly 1 character.
     * @return a Set of characters.
     * @throws AssertionError if any States have codes that are not 1 character in size.
     */
    private static Set<Character> collectUpperCaseCodes(Collection<? extends State> collection) {
        Set<Character> codes = new HashSet<Character>();
        for (State s : collection) {
            String sCode = s.getCode();
            // Only checked when assertions are enabled; otherwise a longer code silently keeps
            // just its first character.
            assert sCode.length() == 1;
            codes.add(Character.toUpperCase(sCode.charAt(0)));
        }
        return codes;
    }

    /**
     * Indicates whether one character can be replaced by another character.
     *
     * @param originalCharacter the original character that is being replaced.
     * @param replacement the character with which the original character is being replaced.
     *
     * @return true if you are allowed to replace {@code originalCharacter} with {@code replacement}.
     */
    private boolean isAcceptableReplacement(char originalCharacter, char replacement)
    {
        // A character matches at most one pattern, since sources are unique, so the first match
        // decides the result.
        String string = "" + originalCharacter;
        for(Map.Entry<Pattern, Character> entry : replacementPatterns.entrySet()) {
            Pattern pattern = entry.getKey();
            if(pattern.matcher(string).matches()) {
                return Character.toUpperCase(replacement) == Character.toUpperCase(entry.getValue());
            }
        }
        // A character that is not a replaceable source may only appear unchanged; that case is
        // handled by the caller.
        return false;
    }

    /**
     * Replaces unacceptable characters in a sequence with accepted replacements.
     *
     * @param sequence a CharSequence whose values need to be replaced.
     *
     * @return a CharSequence which has had all unacceptable characters replaced.
     *
     * @throws IllegalArgumentException if {@code sequence} contains any invalid residues.
     */
    public CharSequence getSequenceWithAcceptedCharacters(CharSequence sequence) {
        // Invalid residues are rejected before any replacement, so the patterns only ever see
        // valid alphabet characters.
        String firstInvalidCharacterMessage = SequenceUtilities.containsInvalidResidues(
                sequence,
                alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID,
                true,
                false);
        if(firstInvalidCharacterMessage != null) {
            throw new IllegalArgumentException(firstInvalidCharacterMessage);
        }


        CharSequence newSequence = sequence;
        // The order of the entries does not matter, because no replacement target is itself a
        // source.
        for(Map.Entry<Pattern, Character> entry : replacementPatterns.entrySet()) {
            newSequence = entry.getKey().matcher(newSequence).replaceAll("" + entry.getValue());
        }
        return newSequence;
    }

    /**
     * Puts the residues of the original sequence back into the gapped alignment sequence, keeping the
     * alignment's gaps. Each aligned residue must equal the original one (ignoring case) or be its accepted replacement.
     *
     * @param alignmentSequence The gapped sequence to restore the residues to.
     * @param originalSequence The original sequence; gaps in it are ignored.
     * @return A CharSequence with the gaps of the alignment sequence and the residues of the original sequence.
     * @throws IllegalArgumentException If {@code originalSequence} without gaps is not the same length as
     *                                  {@code alignmentSequence} with gaps removed.
     * @throws RuntimeException if the nonGapped bases do not match the given original sequence.
     */
    public CharSequence restoreOriginalResiduesInAlignmentSequence(CharSequence alignmentSequence, CharSequence originalSequence) {
        // The original's own gaps are dropped, so count indexes ungapped residues only; e.g.
        // original "A-C" pairs with aligned "-AC".
        CharSequence nongapped = SequenceUtilities.removeGaps(originalSequence);
        StringBuilder newString = new StringBuilder();
        int count = 0;
        for(int i = 0; i < alignmentSequence.length(); i++) {
            char newBase = alignmentSequence.charAt(i);
            // Only '-' counts as a gap here; any other character uses up one original residue.
            if(newBase == '-') {
                newString.append("-");
            } else {
                // If the alignment has more residues than the original, this throws
                // StringIndexOutOfBoundsException before the length check below is reached.
                char oldBase = nongapped.charAt(count);
                if(Character.toUpperCase(newBase) == Character.toUpperCase(oldBase)
                        || isAcceptableReplacement(oldBase, newBase)) {
                    // The original character is written back, so replaced residues and their
                    // original case are restored.
                    newString.append(oldBase);
                    count++;
                } else {
                    Logs.warning("Incorrect replacement of characters:\noriginal: " + nongapped + "\n" +
                            "new: " + alignmentSequence);
                    throw new RuntimeException("Residue " + i + " in gapped sequence changed during alignment from " + 
                            oldBase + " to " + newBase + "\n" +
                            "Whole original: " + nongapped + "\n" +
                            "Whole new: " + alignmentSequence);
                }
            }
        }

        // This catches an alignment with fewer residues than the original.
        if(count != nongapped.length()) {
            throw new IllegalArgumentException("Alignment sequence length doesn't match original sequence length");
        }

        return newString;
    }
}

/*
 * Rewrites sequence characters through fixed replacement maps before alignment, then maps the
 * aligned result back onto the original residues. A factory method builds the map for protein or
 * nucleotide input. The constructor turns each group of source characters into one
 * case-insensitive regex character class tied to its target. getSequenceWithAcceptedCharacters
 * applies every class, and restoreOriginalResiduesInAlignmentSequence walks the aligned output
 * against the ungapped original, using isAcceptedReplacement to accept replaced positions and
 * copying the original characters back.
 */
package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.common.logs.Logs;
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
    private final SequenceType sequenceType;
    /**
     * One compiled character class per non-empty source group, each mapped to the single character
     * that replaces any member of that class.
     */
    private final Map<Pattern, Character> replacementsByPattern;

    /**
     * Rejects a source character that appears in two groups, or that is in either case also some
     * group's target. Each character therefore matches at most one pattern, and applying the
     * patterns in any map order gives the same result.
     */
    private UnacceptedCharacterManager(SequenceType sequenceType, Map<Set<Character>, Character> replacements) {
        this.sequenceType = sequenceType;
        Set<Character> replacementTargets = new HashSet<Character>(replacements.values());
        Map<Character, Character> replacementMap = new HashMap<Character, Character>();
        replacementsByPattern = new HashMap<Pattern, Character>();
        for (Map.Entry<Set<Character>, Character> replacementSet : replacements.entrySet()) {
            Set<Character> chars = replacementSet.getKey();
            Character to = replacementSet.getValue();
            if(chars.isEmpty()) {
                // An empty character class "[]" is not a valid regular expression
                continue;
            }
            StringBuilder patternBuilder = new StringBuilder("[");
            for (Character character : chars) {
                // Keys are upper-cased, so 'a' and 'A' in different groups count as the same
                // source and trigger the duplicate check.
                Character oldTo = replacementMap.put(Character.toUpperCase(character), to);
                if(oldTo != null) {
                    throw new IllegalArgumentException(character + " is replaced with more than one different value: " + oldTo + ", " + to);
                }
                if(replacementTargets.contains(Character.toLowerCase(character)) || replacementTargets.contains(Character.toUpperCase(character))) {
                    throw new IllegalArgumentException(character + " is both source and target of a replacement");
                }
                // Non-letters are backslash-escaped so characters such as '-' or '*' stay literal
                // inside the brackets.
                if(!Character.isLetter(character)) {
                    patternBuilder.append("\\");
                }
                patternBuilder.append(character);
            }
            patternBuilder.append("]");
            replacementsByPattern.put(Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE), to);
        }
    }

    /**
     * Every code among the given states except X becomes a source mapped to X.
     */
    public static UnacceptedCharacterManager forProteinSequence(Collection<AminoAcidState> acceptedTokens) {
        Set<Character> gapsAndX = upperCaseCodes(acceptedTokens);
        gapsAndX.remove('X');  //We will replace all unexpected characters with X so make sure the collection of accepted tokens doesn't include
        return new UnacceptedCharacterManager(SequenceType.AMINO_ACID, Collections.singletonMap(gapsAndX, 'X'));
    }

    public static UnacceptedCharacterManager forNucleotideSequence(Collection<NucleotideState> acceptedResidues, boolean convertUaSToT) {
        Map<Set<Character>, Character> replacementSet = new HashMap<Set<Character>, Character>();
        Set<Character> gapsAndN = upperCaseCodes(acceptedResidues);
        gapsAndN.remove('N');
        replacementSet.put(gapsAndN, 'N');
        // U becomes its own group, mapped to N when the collection holds T and to T otherwise. A U
        // among the given states would then be mapped twice, and the constructor throws.
        if(convertUaSToT) {
            NucleotideState from = acceptedResidues.contains(Nucleotides.T_STATE) ? Nucleotides.N_STATE : Nucleotides.T_STATE;
            replacementSet.put(Collections.singleton('U'), from.getCode().charAt(0));
        }
        return new UnacceptedCharacterManager(SequenceType.NUCLEOTIDE, replacementSet);
    }

    private static Set<Character> upperCaseCodes(Collection<? extends State> acceptedTokens) {
        Set<Character> gapsAndX = new HashSet<Character>();
        for (State acceptedToken : acceptedTokens) {
            String code = acceptedToken.getCode();
            // Only the first character of each code is used.
            assert code.length() == 1;
            gapsAndX.add(Character.toUpperCase(code.charAt(0)));
        }
        return gapsAndX;
    }

    /**
     * Because the constructor lets each character sit in at most one pattern, the first match
     * decides the answer; a character in no pattern gives false.
     */
    private boolean isAcceptedReplacement(char old, char replacement) {
        String oldString = old + "";
        for(Map.Entry<Pattern, Character> entry : replacementsByPattern.entrySet()) {
            if(entry.getKey().matcher(oldString).matches()) {
                return Character.toUpperCase(replacement) == Character.toUpperCase(entry.getValue());
            }
        }
        return false;
    }

    /**
     * Input with invalid residues for this sequence type is rejected before any rewriting.
     * Example: a pattern [U] with target T turns "aug" into "aTg", since matching ignores case but
     * the target is inserted exactly as stored.
     */
    public CharSequence getSequenceWithAcceptedCharacters(CharSequence oldSequence) {
        String message = SequenceUtilities.containsInvalidResidues(oldSequence, sequenceType, true, false);
        if(message != null) {
            // There is bad input, so throw an exception here.
            // If we didn't we would need to know the alignment options in order to propagate this message
            throw new IllegalArgumentException(message);
        }
        CharSequence newSequence = oldSequence;
        for (Map.Entry<Pattern, Character> entry : replacementsByPattern.entrySet()) {
            newSequence = entry.getKey().matcher(newSequence).replaceAll(entry.getValue() + "");
        }
        return newSequence;
    }

    /**
     * Walks the aligned sequence with a second index into the ungapped original. A '-' is copied,
     * and each other character must equal the next original residue ignoring case or be its
     * accepted replacement; the original residue is then emitted. Example with U mapped to T:
     * original "a-ug" and aligned "--ATG" give ungapped "aug" and output "--aug".
     */
    public CharSequence restoreOriginalResiduesInAlignmentSequence(CharSequence alignmentSequence, CharSequence originalSequence) {
        CharSequence ungappedSequenceBefore = SequenceUtilities.removeGaps(originalSequence);

        StringBuilder gappedSequenceAfter = new StringBuilder();

        int ungappedIndex = 0;
        for (int i = 0; i < alignmentSequence.length(); i++) {
            char charInNewAlignedSequence = alignmentSequence.charAt(i);

            if(charInNewAlignedSequence == '-') {
                gappedSequenceAfter.append("-");
                continue;
            }
            char charInOldUnalignedSequence = ungappedSequenceBefore.charAt(ungappedIndex);
            if (Character.toUpperCase(charInNewAlignedSequence) == Character.toUpperCase(charInOldUnalignedSequence) || isAcceptedReplacement(charInOldUnalignedSequence, charInNewAlignedSequence)) {
                gappedSequenceAfter.append(charInOldUnalignedSequence);
                ungappedIndex++;
            } else {
                Logs.warning("Incorrect replacement of characters:\noriginal: " + ungappedSequenceBefore + "\n" +
                        "new: " + alignmentSequence);
                throw new RuntimeException("Residue " + i + " in gapped sequence changed during alignment from " + charInOldUnalignedSequence + " to " +
                        charInNewAlignedSequence + "\nWhole original: "+ungappedSequenceBefore+"\nWhole new: "+alignmentSequence);
            }
        }
        // Every original residue must be consumed, so an aligned sequence holding too few residues
        // is rejected here.
        if(ungappedIndex != ungappedSequenceBefore.length()) {
            throw new IllegalArgumentException("Alignment sequence length doesn't match original sequence length");
        }
        return gappedSequenceAfter;
    }
}

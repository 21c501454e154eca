/*
 * Builds the option set for pairing nucleotide reads, then reports what was chosen. The main
 * constructor scans the selected documents once. From that scan it derives flags: even list sizes,
 * equal list sizes, unique list names, and the directions and expected distances of existing
 * mates. These flags decide which entries of the pairBy radio are enabled and which is
 * preselected, and they set the starting orientation, distance and paired data type. Change
 * listeners on pairBy, the linker combo and the orientation radio keep the dependent controls, the
 * icon and the paired type in step. The second constructor runs the first and then applies
 * settings chosen at import time. The getters turn the radio values into orientation enums, signed
 * distances and name positions for the code that performs the pairing.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.fileimportexport.SetDataTypeOptions;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput.PairedDataType;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.virion.jam.util.SimpleListener;

public class SetPairedReadsOptions extends Options{

    /**
     * Radio value that pairs two lists element by element. It is built in the constructor because
     * its label and enabled state depend on how many lists were selected and on whether a name
     * position was found.
     */
    private final OptionValue sequenceListPairing;
    /**
     * Combo of paired data type nice names, with Unpaired left out. The orientation listener can
     * rewrite it, and getPairedDataType maps its text back to the enum.
     */
    private final ComboBoxOption<OptionValue> pairedType;
    /**
     * Read technology combo created by SetDataTypeOptions. setDataTypeSource refills it from a
     * document unless unpair is selected.
     */
    private final ComboBoxOption<OptionValue> dataType;
    private final BooleanOption deleteUnpairedSource;
    /**
     * Put at the front of the radio only when no other pairing entry is enabled.
     * updateEnabledState treats it like unPair and disables the dependent controls.
     */
    private OptionValue dontPair = new OptionValue("dontPair", "Don't pair sequences", "Don't pair sequences because the selected sequences cannot be paired. For reasons, hover the mouse over the other greyed out options.");
    /**
     * Built in the constructor because its description gains an extra sentence when any list has
     * an odd or zero count.
     */
    private final OptionValue interlaced;
    /**
     * While this is selected, relativeOrientation is disabled, and its disabled value comes from
     * the chosen linker's orientation index.
     */
    private final OptionValue linker = new OptionValue("linker", "Linker", "Splits each sequence into 2 sequences based on the presence of a linker sequence in the middle. For the default linkers, sequences either side of the linker shorter than 4bp will be discarded.");
    private final OptionValue byName = new OptionValue("byName", "Match sequence names (for stand alone sequences or within each list)",
            "<html><p width=700>Pairs reads by name. This is intended for use with reads which have been processed or filtered " +
                    "by an external program leaving some reads without a mate, or for standalone sequences. In most situations " +
                    "you should either pair by sequence list or interlaced.<br><br>The names of reads which are paired must only differ by a single character. Pairs are identified by finding a " +
                    "position within all sequence names which alternates between two different characters such that as many pairs of sequence " +
                    "names are identical apart from this position. When multiple potential positions are identified, that which uses one " +
                    "of these possible pairs take precedence: 1-2, 0-1, X-Y, F-R, H-L, H-K. If none of those character pairs are found and there is ambiguity around which position could be treated " +
                    "as the variable character, the position which generates the most paired reads is used.<br><br>For example if " +
                    "the reads are a/1 a/2 b/1 b/2, then these could be paired as (a/1 a/2) and (b/1 b/2) or paired as (a/1 b/1) and (a/2 b/2) but " +
                    "the first pairing will be used because the variable character pair 1-2 takes precedence over a-b.</p></html>");
    /**
     * Enabled only from workflows or when allSequencesEvenLength accepts every selected document.
     */
    private final OptionValue splitInHalf;
    /**
     * This entry and unPair are added to the radio only when every selected document is a sequence
     * list that already holds mates.
     */
    private OptionValue useExistingPairs = new OptionValue("useExistingPairs","Use existing pairs", "These sequences have already been marked as paired. ");
    private OptionValue unPair = new OptionValue("unPair","Detach existing pairs", "These sequences are already paired and you want to unpair them.");

    /**
     * Holds the chosen pairing method. Every isXSelected getter compares its value with one of the
     * OptionValue fields above.
     */
    private RadioOption<OptionValue> pairBy;
    private IntegerOption expectedDistance;

    /**
     * Orientation values are static and shared. getOrientationOptions adds them in a fixed order,
     * and updateEnabledState indexes that list by the linker's orientation index, so the order
     * carries meaning.
     */
    private static final OptionValue forwardForward = new OptionValue("forwardForward", "Forward/Forward (e.g. SOLiD)",
            "Both reads are in the same direction and the 1st read occurs before the 2nd read.");

    private static final OptionValue forwardForwardInvertOrder = new OptionValue("forwardForwardInvertOrder", "Forward/Forward with inverted order (e.g. 454)",
            "Both reads are in the same direction, but the 2nd read occurs before the 1st read.");

    private static final OptionValue forwardReverse = new OptionValue("forwardReverse", "Forward/Reverse (inward pointing, e.g. Illumina paired end)",
            "<html>The reads are in opposite directions, pointing inwards.<br>Used for example with Illumina paired ends where reads are typically a few hundred bases apart</html>");
    private static final OptionValue reverseForward = new OptionValue("reverseForward", "Reverse/Forward (outward pointing, e.g. Illumina mate pairs)",
            "<html>The reads are in opposite directions, pointing outwards.<br>Used for example with Illumina mate pairs where reads are typically a few thousand bases apart</html>");
    /**
     * Offered only when existing mates were found both forward and reversed for the same read
     * role. verifyOptionsAreValid rejects it unless the existing pairs are kept or detached.
     */
    private static final OptionValue mixedDirection = new OptionValue("mixedDirection", "Mixed Direction",  
            "The existing pairs have mixed orientations. Choosing this option will leave them as they are.");

    
    private RadioOption<OptionValue> relativeOrientation;

    private ComboBoxOption<OptionValue> sequenceListNamePosition;
    private BooleanOption verifySequenceNames;
    private BooleanOption appendSuffixToMakeUnique;

    @SuppressWarnings("UnusedDeclaration") private BooleanOption promptToVerifyNames;

    /**
     * Candidate name positions for pairing more than two lists. It stays empty unless an even
     * number of lists above two, all uniquely named, yields at least one valid position.
     */
    private List<OptionValue> pairingPositions;

    /**
     * Starting value of expectedDistance whenever the existing pairs do not give a consistent
     * positive distance.
     */
    static final int defaultExpectedDistance = 200;

    private ComboBoxOption<LinkerValue> linkerOption;
    /**
     * Allowed linker mismatches, limited to 0..9 when the option is created below.
     */
    private IntegerOption linkerMismatches;

    /**
     * Construct a SetPairedReadsOptions with default values.
     *
     * @param documents The documents to which these options relate
     *
     */
    SetPairedReadsOptions(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {

        // Rejects the selection up front. A document passes only if it reports a nonzero
        // nucleotide sequence count or is itself a nucleotide sequence.
        for(AnnotatedPluginDocument document : documents) {
            Integer count  = (Integer)document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if((count == null || count == 0) && !DocumentType.isNucleotideSequence(document)) {
                throw new DocumentOperationException("'Set Paired Reads' can only be run on nucleotide sequences");
            }
        }
        // An empty selection is treated like a scripted run. Several enabling checks below are
        // waived in that case, because the real inputs are not known yet.
        boolean isFromWorkflow = documents.isEmpty() || PluginUtilities.isRunningFromScript();
        int sequenceListCount = 0;
        boolean bothVariantImportedWithMates = true;
        // Holds the first distance seen. It stays MIN_VALUE when no mates are found, so the later
        // "> 0" test keeps the default of 200.
        int expectedDistanceInit = Integer.MIN_VALUE;
        boolean expectedDistanceConsistent = true;
        boolean expectedDistanceInitialised = false;
        boolean allListsHaveAnEvenNumberOfSequences = true;
        // -1 marks that no list has been seen yet, so the first list's count becomes the reference
        // that the other lists are compared against.
        int initialCount = -1;
        boolean allListsHaveTheSameNumberOfSequences = true;
        boolean allListsHaveUniqueNames = true;
        // These four flags record, for the first read of a pair (ForwardRead) and for its mate
        // (ReverseRead), whether it was seen forward or reversed. They later pick the default
        // orientation and detect mixed direction.
        boolean hasForwardSequenceWithForwardRead = false;
        boolean hasReverseSequenceWithForwardRead = false;
        boolean hasForwardSequenceWithReverseRead = false;
        boolean hasReverseSequenceWithReverseRead = false;
        // Maps each list name to its sequence count. A repeated name clears
        // allListsHaveUniqueNames, and findPairingPositions uses the counts to check that partner
        // lists match.
        Map<String, Integer> selectedSequenceLists = new HashMap<String, Integer>();

        // Cleared as soon as a stand-alone nucleotide sequence is selected, so false means at
        // least one was found.
        boolean doesNotHaveANucleotideSequence = true;
        for (AnnotatedPluginDocument document : documents) {
            if (DocumentType.isSequenceList(document)) {
                int sequences = getSequenceCount(document);
                if(initialCount == -1) {
                    initialCount = sequences;
                }
                if(initialCount != sequences) {
                    allListsHaveTheSameNumberOfSequences = false;
                }
                if(selectedSequenceLists.containsKey(document.getName())) {
                    allListsHaveUniqueNames = false;
                }
                selectedSequenceLists.put(document.getName(), sequences);
                // A count of zero also counts as not even, so an empty list disables interlacing.
                if(sequences == 0 || sequences % 2 != 0) {
                    allListsHaveAnEvenNumberOfSequences = false;
                }
                sequenceListCount++;
                boolean hasDocumentWithAtLeastOneMate = false;
                // getMatedSequenceCount returns MAX_VALUE when the field is missing, so such a
                // paired document still has its mates inspected.
                if(PairedReads.class.isAssignableFrom(document.getDocumentClass()) && getMatedSequenceCount(document)> 0) {
                    PairedReads pairedReads = (PairedReads) document.getDocument();
                    PairedReadManager manager = pairedReads.getImmutablePairedReadManager();
                    boolean hasInterlacedPairs = false;
                    if(manager != null) {
                        // An interlaced orientation describes every pair in the list at once, so
                        // the per-pair loop below is skipped for such lists.
                        PairedReadManager.Orientation interlacedOrientation = manager.getInterlacedOrientation();
                        if(interlacedOrientation != null) {
                            hasInterlacedPairs = true;
                            int dist = manager.getInterlacedExpectedDistance();
                            hasDocumentWithAtLeastOneMate = true;
                            if(!expectedDistanceInitialised) {
                                expectedDistanceInit = dist;
                                expectedDistanceInitialised = true;
                            } else {
                                if(dist != expectedDistanceInit) {
                                    expectedDistanceConsistent = false;
                                }
                            }
                            // Each interlaced orientation sets the same flags the per-pair loop
                            // would set from distance signs. For example, ForwardForward marks the
                            // first read forward and its mate reversed, matching getDistanceOne
                            // being positive and getDistanceTwo negative.
                            if(interlacedOrientation == PairedReadManager.Orientation.ForwardForward) {
                                hasForwardSequenceWithForwardRead = true;
                                hasReverseSequenceWithReverseRead = true;
                            }
                            if(interlacedOrientation == PairedReadManager.Orientation.ForwardReverse) {
                                hasForwardSequenceWithForwardRead = true;
                                hasForwardSequenceWithReverseRead = true;
                            }
                            if(interlacedOrientation == PairedReadManager.Orientation.ReverseForward) {
                                hasReverseSequenceWithForwardRead = true;
                                hasReverseSequenceWithReverseRead = true;
                            }
                            if(interlacedOrientation == PairedReadManager.Orientation.ReverseReverse) {
                                hasReverseSequenceWithForwardRead = true;
                                hasForwardSequenceWithReverseRead = true;
                            }
                        }
                    }
                    if(!hasInterlacedPairs) {
                        // Handles each pair once. A negative mate index means unmated, and "mate
                        // >= index" skips the higher member. With mates 0 and 1, index 0 is
                        // processed and index 1 is skipped.
                        for (int index = 0; index < sequences; index++) {
                            int mate = pairedReads.getMateIndex(index);
                            if (mate >= 0 && mate >= index) {
                                hasDocumentWithAtLeastOneMate = true;
                                // The sign of each read's stored distance gives its direction:
                                // positive counts as forward, negative as reversed. A zero
                                // distance sets no flag.
                                int expectedInsertSize1 = pairedReads.getMateExpectedDistance(index);
                                int expectedInsertSize2 = pairedReads.getMateExpectedDistance(mate);
                                if (expectedInsertSize1 > 0) {
                                    hasForwardSequenceWithForwardRead = true;
                                }
                                if (expectedInsertSize1 < 0) {
                                    hasReverseSequenceWithForwardRead = true;
                                }
                                if (expectedInsertSize2 > 0) {
                                    hasForwardSequenceWithReverseRead = true;
                                }
                                if (expectedInsertSize2 < 0) {
                                    hasReverseSequenceWithReverseRead = true;
                                }
                                // Only magnitudes are compared. A pair storing 300 and -250 marks
                                // the distance inconsistent, as does any pair whose magnitude
                                // differs from the first pair's.
                                if (expectedInsertSize1 < 0) {
                                    expectedInsertSize1 = -expectedInsertSize1;
                                }
                                if (expectedInsertSize2 < 0) {
                                    expectedInsertSize2 = -expectedInsertSize2;
                                }
                                if (expectedInsertSize1 != expectedInsertSize2) {
                                    expectedDistanceInitialised = true;
                                    expectedDistanceConsistent = false;
                                } else if (!expectedDistanceInitialised) {
                                    expectedDistanceInit = expectedInsertSize1;
                                    expectedDistanceInitialised = true;
                                } else if (expectedInsertSize1 != expectedDistanceInit) {
                                    expectedDistanceConsistent = false;
                                }
                            }
                        }
                        // A paired-read list without a single mated pair counts as unpaired, so
                        // the existing-pairs entries are not offered.
                        if(!hasDocumentWithAtLeastOneMate) {
                            bothVariantImportedWithMates = false;
                        }
                    }
                }
                else {
                    // Any list that is not a paired-read document, or that reports zero mated
                    // sequences, also rules out the existing-pairs entries.
                    bothVariantImportedWithMates = false;
                }
            } else if (DocumentType.isNucleotideSequence(document)) {
                doesNotHaveANucleotideSequence = false;
            } else {
                // Reached by documents that passed the first check through their sequence count
                // but are neither a sequence list nor a nucleotide sequence.
                throw new IllegalArgumentException("Got document of type " + document.getDocumentClass());
            }
        }
        // Stand-alone sequences in the selection rule out the existing-pairs entries, even when
        // the lists have mates.
        if(!doesNotHaveANucleotideSequence) {
            bothVariantImportedWithMates = false;
        }
        // The order in which entries are added sets the radio order: interlaced, sequence lists,
        // linker, split in half, by name, and then the existing-pairs entries.
        List<OptionValue> possibleActions = new ArrayList<OptionValue>();
        String interlacedDisabledReason = "The 1st sequence is paired with the 2nd sequence. The 3rd sequence is paired with the 4th sequence. etc.";
        if(!allListsHaveAnEvenNumberOfSequences) {
            interlacedDisabledReason += " You need to select a sequence list containing an even number of sequences interlace them.";
        }
        interlaced = new OptionValue("interlaced", "Interlaced sequences within each sequence list", interlacedDisabledReason);
        // Interlacing needs every selected document to be a list. The even-count requirement is
        // waived from workflows.
        interlaced.setEnabled(doesNotHaveANucleotideSequence && (allListsHaveAnEvenNumberOfSequences || isFromWorkflow));
        // The default may later move to sequence-list pairing when that is enabled, and then to
        // existing pairs when they are offered. The last one that applies wins.
        OptionValue defaultOption = interlaced;
        possibleActions.add(interlaced);

        pairingPositions = Collections.emptyList();
        // A null reason means list pairing is allowed. The checks run in order: stand-alone
        // sequences, fewer than two lists, two lists with unequal counts, an odd number above two,
        // and finally unique names and a name pattern. Any two lists with equal counts pass
        // without looking at their names.
        String sequenceListPreventionReason = null;
        if(!doesNotHaveANucleotideSequence) {
            sequenceListPreventionReason = "Stand-alone sequences can't be paired by sequence list";
        } else if(sequenceListCount < 2) {
            sequenceListPreventionReason = "You need to select 2 or more sequence lists to pair them by sequence list";
        } else if(sequenceListCount == 2) {
            if(!allListsHaveTheSameNumberOfSequences) {
                sequenceListPreventionReason = "You need to select 2 sequence lists each containing the same number of sequences";
            }
        } else if(sequenceListCount % 2 != 0) {
            sequenceListPreventionReason = "You need to select an even number of sequence lists to pair them by sequence list";
        } else {
            if(!allListsHaveUniqueNames) {
                sequenceListPreventionReason = "When selecting more than 2 sequence lists, their names must be unique";
            } else {
                pairingPositions = findPairingPositions(selectedSequenceLists);
                if (pairingPositions.isEmpty()) {
                    sequenceListPreventionReason = "<br>The selected sequence lists can't be grouped by their names because no pattern could be found. Try setting paired ends on them 2 at a time";
                }
            }
        }
        String sequenceListOptionDescription = "<html>The sequence lists are paired together and each sequence in one list is paired with the sequence at the same position in the other list. ";
        // From workflows the reason is dropped before it reaches the description, so list pairing
        // stays enabled there whatever was selected.
        if(isFromWorkflow) {
            sequenceListPreventionReason = null;
        }
        if (sequenceListPreventionReason != null) {
            sequenceListOptionDescription += "<br>" + sequenceListPreventionReason;
        }
        sequenceListOptionDescription += "</html>";
        String name = "Pairs of sequence lists";
        // When several name positions qualify, a combo to choose one is attached to this entry
        // further down.
        if(pairingPositions.size() > 1) {
            name += " by variable character at position";
        }
        sequenceListPairing = new OptionValue("bySequenceList", name, sequenceListOptionDescription);
        sequenceListPairing.setEnabled(sequenceListPreventionReason == null);
        possibleActions.add(sequenceListPairing);

        // An enabled list pairing takes over the default from interlaced.
        if(sequenceListPairing.isEnabled()) {
            defaultOption = sequenceListPairing;
        }
        possibleActions.add(linker);

        boolean canBeSplitInHalf = isFromWorkflow || allSequencesEvenLength(documents);
        String splitInHalfDescription = "Splits each sequence in half. This is useful on data produced by the Polonator sequencing machine";
        if(!canBeSplitInHalf) {
            splitInHalfDescription += ". All sequences need to be the same length and an even number to use this option";
        }
        splitInHalf = new OptionValue("splitting", "Split each sequence in half",splitInHalfDescription);
        splitInHalf.setEnabled(canBeSplitInHalf);
        possibleActions.add(splitInHalf);

        possibleActions.add(byName);

        // Existing pairs become the default whenever they are offered, overriding the choices
        // above.
        if(bothVariantImportedWithMates) {
            possibleActions.add(useExistingPairs);
            possibleActions.add(unPair);
            defaultOption = useExistingPairs;
        }
        boolean atLeastOneActionIsEnabled = false;
        for (OptionValue optionValue : possibleActions) {
            if(optionValue.isEnabled()) {
                atLeastOneActionIsEnabled = true;
            }
        }
        // Guarantees that an enabled entry exists. defaultOption itself is not changed here.
        if(!atLeastOneActionIsEnabled) {
            possibleActions.add(0, dontPair);
        }

        // The child options title depends on the situation. For example, two unpaired lists give
        // "alreadyUnpairedMultipleLists", and any workflow run gives "FromWorkflow".
        String nameTitle;
        if(bothVariantImportedWithMates) {
            nameTitle = "alreadyPaired";
        } else {
            nameTitle = "alreadyUnpaired";
        }
        nameTitle += sequenceListCount >= 2 ? "MultipleLists" : "SingleList";
        if(isFromWorkflow) {
            nameTitle = "FromWorkflow";
        }
        Options pairingOptions = new Options(this.getClass(), nameTitle);
        pairBy = pairingOptions.addRadioOption("pairBy", "", possibleActions, defaultOption, Alignment.VERTICAL_ALIGN);

        linkerOption = new LinkerOptionFactory().addLinkerOption(
                pairingOptions,
                new LinkerValue("addCustomLinker",  "<html><i>Edit Linkers</i></html>", "", -1, 0)
        );
        // Defaults to 1 mismatch. Both linker controls are dependents of the linker entry, so they
        // belong to that choice.
        linkerMismatches = pairingOptions.addIntegerOption("linkerMismatches", "Maximum Mismatches", 1, 0, 9);
        linkerMismatches.setDescription("The maximum number of mismatches (either substitutions, deletions or insertions) allowed in the linker");
        pairBy.addDependent(linker, linkerOption, true);
        pairBy.addDependent(linker, linkerMismatches, true);
        // Defaults to true but reads false when disabled, which is always the case from workflows.
        deleteUnpairedSource = pairingOptions.addBooleanOption("deleteUnpairedSource", "Delete unpaired source documents", true);
        deleteUnpairedSource.setDisabledValue(false);
        deleteUnpairedSource.setDescription("After generating a new list consisting of the paired sequences, delete the unpaired source documents since these are no longer needed. This option is not available from workflows");
        deleteUnpairedSource.setEnabled(!isFromWorkflow);
        addChildOptions("pairBy", "Pair By", "", pairingOptions);

        pairBy.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        // The position combo is added only when there are several candidates. With one candidate,
        // getSequenceListPairingPosition uses it directly.
        if(pairingPositions.size() > 1) {
            sequenceListNamePosition = pairingOptions.addComboBoxOption("sequenceListNamePairingPosition", "", pairingPositions, pairingPositions.get(0));
            sequenceListNamePosition.setFillHorizontalSpace(true);
            pairBy.addDependent(sequenceListPairing, sequenceListNamePosition, true);
        }
        pairBy.addDependent(sequenceListPairing, deleteUnpairedSource, true);
        pairBy.setFillHorizontalSpace(true);
        pairBy.setSpanningComponent(true);

        // Mixed means the same read role was seen both forward and reversed. For example, one list
        // interlaced as ForwardReverse and another as ReverseForward set both flags for the first
        // read.
        boolean mixedDirection = false;
        if((hasForwardSequenceWithForwardRead && hasReverseSequenceWithForwardRead) ||
                (hasForwardSequenceWithReverseRead && hasReverseSequenceWithReverseRead)) {
            mixedDirection = true;
        }

        Options relativeOrientationOptions = new Options(this.getClass());
        // The mixed direction entry exists in the radio only when mixed data was found.
        relativeOrientation = relativeOrientationOptions.addRadioOption("relativeOrientation", "", getOrientationOptions(mixedDirection), forwardReverse, Alignment.VERTICAL_ALIGN);
        relativeOrientation.setSpanningComponent(true);
        // Read from the first document only, and it may be null.
        String defaultDataType = documents.size() > 0 ? (String)documents.get(0).getFieldValue(DocumentField.PAIRED_DATA_TYPE_FIELD) : null;
        // When existing pairs were found outside a workflow, the flags choose the starting
        // orientation. Mixed is checked first, then the plain combinations. Reverse/forward also
        // sets the data type to mate pair when the document has none, and if no flag was set at
        // all the chain throws.
        if(bothVariantImportedWithMates && !isFromWorkflow) {
            OptionValue defaultOrientation;
            if(mixedDirection) {
                defaultOrientation = SetPairedReadsOptions.mixedDirection;
            } else if(hasForwardSequenceWithForwardRead && hasReverseSequenceWithReverseRead) {
                defaultOrientation = forwardForward;
            } else if(hasForwardSequenceWithForwardRead && hasForwardSequenceWithForwardRead) {
                defaultOrientation = forwardReverse;
            } else if(hasReverseSequenceWithForwardRead && hasReverseSequenceWithReverseRead) {
                defaultOrientation = reverseForward;
                if(defaultDataType == null) {
                    defaultDataType = PairedDataType.MatePair.getNiceName();
                }
            } else if(hasReverseSequenceWithForwardRead && hasForwardSequenceWithReverseRead) {
                defaultOrientation = forwardForwardInvertOrder;
            } else {
                throw new IllegalStateException();
            }
            relativeOrientation.setValue(defaultOrientation);
        }    

        // Unpaired is not among the combo values, so it falls back to paired end, just as a
        // missing value does.
        if(defaultDataType == null || defaultDataType.equals(PairedDataType.Unpaired.getNiceName())) {
            defaultDataType = PairedDataType.PairedEnd.getNiceName();
        }
        List<OptionValue> pairedDataTypeOptions = new ArrayList<OptionValue>();
        OptionValue defaultDataTypeItemName = null;
        // Each value uses the nice name as both name and label, which is why setPairedDataType and
        // getPairedDataType compare by nice name.
        for(PairedDataType dataType : PairedDataType.values()) {
            if(dataType == PairedDataType.Unpaired) {
                continue;
            }
            OptionValue optionValue = new OptionValue(dataType.getNiceName(), dataType.getNiceName());
            if(dataType.getNiceName().equals(defaultDataType)) {
                defaultDataTypeItemName = optionValue;
            }
            pairedDataTypeOptions.add(optionValue);
        }
        addChildOptions("relativeOrientation", "Relative Orientation", "The relative orientation of the existing sequences. If necessary Geneious will reverse reads and store them as forward/forward", relativeOrientationOptions);
        Options expectedDistanceOptions = new Options(this.getClass());
        expectedDistanceOptions.beginAlignHorizontally(null, false);
        // The minimum is 1, so the stored distance is a magnitude. getDistanceOne and
        // getDistanceTwo add the direction as a sign.
        expectedDistance = expectedDistanceOptions.addIntegerOption("expectedDistance", " ", defaultExpectedDistance, 1, Integer.MAX_VALUE);
        expectedDistance.setDescription("<html>Sets the expected distance between pairs, inclusive of the length of the reads. <br>" +
                "For example, if both reads are 30bp long and the distance between them is 40bp, then the expected distance should be 100.<br><br>" +
                "Your sequencing provider should have supplied you with this information. If they didn't, ask them for it.</html>");
        // The distance taken from existing pairs replaces the default only if pairs exist, every
        // pair agreed, and the value is positive.
        if(bothVariantImportedWithMates && expectedDistanceConsistent && expectedDistanceInit > 0) {
            expectedDistance.setValue(expectedDistanceInit);
        }
        final LabelOption iconLabel = expectedDistanceOptions.addLabel("");
        iconLabel.setIcon(SetPairedReadOptionsDuringImport.forwardReverseIcon);
        expectedDistanceOptions.addLabel("").setFillHorizontalSpace(true);
        expectedDistanceOptions.endAlignHorizontally();
        // Swaps the orientation icon and adjusts the paired type. Forward/reverse forces paired
        // end. Reverse/forward turns paired end into mate pair but leaves other types alone. Mixed
        // direction shows no icon.
        SimpleListener distanceIconListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                Icon icon = null;
                OptionValue selectedLabel = relativeOrientation.getValue();
                if (selectedLabel.equals(forwardForward) || selectedLabel.equals(forwardForwardInvertOrder)) {
                    icon = SetPairedReadOptionsDuringImport.forwardForwardIcon;
                }
                else if (selectedLabel.equals(forwardReverse)) {
                    icon = SetPairedReadOptionsDuringImport.forwardReverseIcon;
                }
                else if (selectedLabel.equals(reverseForward)) {
                    icon = SetPairedReadOptionsDuringImport.reverseForwardIcon;
                }
                iconLabel.setIcon(icon);
                if (selectedLabel.equals(forwardReverse)) {
                    pairedType.setValueFromString(PairedDataType.PairedEnd.getNiceName());
                } else if (selectedLabel.equals(reverseForward) && pairedType.getValueAsString().equals(PairedDataType.PairedEnd.getNiceName())) {
                    pairedType.setValueFromString(PairedDataType.MatePair.getNiceName());
                }
            }
        };
        // The listener reads pairedType, which is only assigned further down, so nothing may
        // change relativeOrientation before that assignment.
        relativeOrientation.addChangeListener(distanceIconListener);
        addChildOptions("expectedDistance", "Expected Distance / Insert Size", "", expectedDistanceOptions);
        Options dataTypeOptions = new Options(this.getClass());
        dataTypeOptions.beginAlignHorizontally();
        dataType = SetDataTypeOptions.addDataTypeOption(dataTypeOptions, documents.size() > 0 ? documents.get(0) : null);
        pairedType = dataTypeOptions.addComboBoxOption("pairedType", "", pairedDataTypeOptions, defaultDataTypeItemName);
        pairedType.setDescription("<html>Sets the system used to create these paired reads.<br>" +
                "This information is used by some operations (e.g. de novo assembly) as<br>" +
                "a guide on what the data error model is like to produce better results.</html>");
        dataTypeOptions.addLabel(" ").setFillHorizontalSpace(true);
        dataTypeOptions.endAlignHorizontally();
        addChildOptions("dataType", "Read Technology", "", dataTypeOptions);
        // Run once by hand so the initial icon and paired type match the default orientation,
        // because setValue earlier happened before the listener was attached.
        distanceIconListener.objectChanged();
        // These flags live on the top-level options rather than in a child group, and all three
        // start hidden.
        Options advancedOptions = this;
        verifySequenceNames = advancedOptions.addBooleanOption("verifySequenceNames", "Verify paired reads have matching names", true);
        verifySequenceNames.setDescription("Verifies that reads selected to be paired have identical names, ignoring suffixes such as ' (reversed)', 'length=...', '/1', '/2' etc");
        verifySequenceNames.setDisabledValue(false);
        verifySequenceNames.setSpanningComponent(true);
        verifySequenceNames.setVisible(false);
        appendSuffixToMakeUnique = advancedOptions.addBooleanOption("appendSuffixToMakeUnique", "Append /1 and /2 to pairs with identical names", true);
        appendSuffixToMakeUnique.setDescription("If a pair or reads have identical names then /1 and /2 are appended to the names to make them unique");
        appendSuffixToMakeUnique.setDisabledValue(false);
        appendSuffixToMakeUnique.setSpanningComponent(true);
        appendSuffixToMakeUnique.setVisible(false);

        // Hidden, and changed only through setPromptToVerifyNames.
        promptToVerifyNames = advancedOptions.addBooleanOption("promptToVerifyNamesAndMakeNamesUnique", "promptToVerifyNamesAndMakeNamesUnique", true);
        promptToVerifyNames.setVisible(false);

        // Either a new pairing method or a new linker can change which orientation is shown
        // disabled and which controls are enabled.
        pairBy.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateEnabledState();
            }
        });

        linkerOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateEnabledState();
            }
        });

        // Applies the enabled state for the default selection before any change event has fired.
        updateEnabledState();
    }

    /**
     * Constructs a SetPairedReadsOptions that is set to decide what pairs to create based on
     * the provided SetPairedReadOptionsDuringImport options.
     *
     * @param options The options to read information from
     * @param annotatedDocuments The documents to which the options will apply
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if the options cannot be used to create pairs on the documents
     */
    public SetPairedReadsOptions(SetPairedReadOptionsDuringImport options, List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        // All defaults and enabled flags come from the main constructor, and the import settings
        // then override them.
        this(annotatedDocuments);

        dataType.setValue(options.getDataType());

        // Orientation is set before the paired type because the orientation listener may rewrite
        // the paired type. Setting the type afterwards makes the requested value the final one.
        setRelativeOrientation(options.getRelativeOrientation());
        setPairedDataType(options.getPairedDataType());
        // Runs while pairBy still holds the constructor default, which is never unPair, so the
        // data type is always copied from the document here.
        setDataTypeSource(options.getDataTypeSource());

        // Each requested method must be enabled for these documents. Otherwise a
        // DocumentOperationException explains why, while by-name and the absence of any request
        // throw IllegalStateException instead.
        if(options.isUnPair()) {
            pairBy.setValue(unPair);
        } else {
            if(options.isPairBySequenceList()) {
                if(!sequenceListPairing.isEnabled()) {
                    throw new DocumentOperationException("These files aren't a valid pair of files. They must each contain the same number of sequences.");
                }
                pairBy.setValue(sequenceListPairing);
            } else if(options.isInterlaced()) {
                if(!interlaced.isEnabled()) {
                    throw new DocumentOperationException("This file can't be paired as interlaced. It must contain an even number of sequences.");
                }
                pairBy.setValue(interlaced);
            } else if(options.isPairByName()) {
                if(!byName.isEnabled()) {
                    throw new IllegalStateException();
                }
                pairBy.setValue(byName);
            } else{
                // With no other method requested, split in half must be the one asked for.
                if(!options.isSplitInHalf()) {
                    throw new IllegalStateException();
                }
                if(!splitInHalf.isEnabled()) {
                    throw new DocumentOperationException("The sequences in this file can't be split in half. " +
                            "Every sequence must have an even number of nucleotides.");
                }
                pairBy.setValue(splitInHalf);
            }
        }
    }

    /**
     * Maps a stored orientation to its radio value. ReverseReverse is shown as forward/forward
     * with inverted order, matching isReverseReverse, and any other value throws.
     */
    private void setRelativeOrientation(PairedReadManager.Orientation orientation) {
        if(orientation.equals(PairedReadManager.Orientation.ForwardForward)) {
            relativeOrientation.setValue(forwardForward);
        } else if(orientation.equals(PairedReadManager.Orientation.ForwardReverse)) {
            relativeOrientation.setValue(forwardReverse);
        } else if(orientation.equals(PairedReadManager.Orientation.ReverseForward)) {
            relativeOrientation.setValue(reverseForward);
        } else if(orientation.equals(PairedReadManager.Orientation.ReverseReverse)) {
            relativeOrientation.setValue(forwardForwardInvertOrder);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Sets the value by nice name, then checks that the combo really took it. A name that is not
     * among the values, such as Unpaired, throws.
     */
    private void setPairedDataType(PairedDataType pairedDataType) {
        pairedType.setValueFromString(pairedDataType.getNiceName());
        if(!((OptionValue)pairedType.getValue()).getName().equals(pairedDataType.getNiceName())) {
            throw new IllegalStateException();
        }
    }

    /**
     * Does nothing while unpair is selected, because no read technology applies then.
     */
    public void setDataTypeSource(AnnotatedPluginDocument document) {
        if(!isUnPairSelected()) {
            SetDataTypeOptions.setDataTypeFromDocument(dataType, document);
        }
    }

    /**
     * returns the possible values for the orientation of paired reads
     *
     * @param       mixedDirection true if the mixed direction OptionValue should be returned, false if it
     *              should not be.
     * @return      the possible values for the orientation of paired reads
     *
     */
    static List<OptionValue> getOrientationOptions(boolean mixedDirection){
        List<OptionValue> options = new ArrayList<OptionValue>();
        options.add(forwardForward);
        options.add(forwardForwardInvertOrder);
        options.add(forwardReverse);
        options.add(reverseForward);
        // The first four entries keep a fixed order because updateEnabledState selects from this
        // list by index.
        if(mixedDirection) {
            options.add(SetPairedReadsOptions.mixedDirection);
        }
        return options;
    }

    /**
     * A missing or non-Integer field returns MAX_VALUE, so the caller treats the count as unknown
     * but positive.
     */
    private int getMatedSequenceCount(AnnotatedPluginDocument document) {
        Object sequencesWithMates = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        if(sequencesWithMates instanceof Integer) {
            return (Integer) sequencesWithMates;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns false at the first document that rules out halving. A single sequence fails on odd
     * length. A list fails unless its min and max lengths are equal, nonzero and even, so min 100
     * with max 102 fails. A list missing either field returns true at once, and later documents
     * are not checked.
     */
    private boolean allSequencesEvenLength(List<AnnotatedPluginDocument> documents) {
        for(AnnotatedPluginDocument document : documents) {
            if(DocumentType.isNucleotideSequence(document)) {
                Object length = document.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                if(length instanceof Integer) {
                    if(((Integer)length) % 2 == 1) {
                        return false;
                    }
                }
            } else {
                Object minSequenceLength = document.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
                Object maxSequenceLength = document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
                if(minSequenceLength instanceof Integer && maxSequenceLength instanceof Integer) {
                    int minVal = (Integer) minSequenceLength;
                    int maxVal = (Integer) maxSequenceLength;
                    if(minVal != maxVal || minVal == 0 || minVal % 2 == 1) {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Parses the field through toString. A missing field or a non-numeric value gives 0, which
     * later marks the list as not even.
     */
    private  int getSequenceCount(AnnotatedPluginDocument doc) {
        Object count = doc.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
        if (count != null) {
            try {
                return Integer.parseInt(count.toString());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return 0;
            }
        } else{
            return 0;
        }
    }

    /**
     * Dependent controls are enabled only when the chosen method is itself enabled and is neither
     * unPair nor dontPair.
     */
    private void updateEnabledState(){
        boolean isEnabled = pairBy.getValue().isEnabled() && !pairBy.getValue().equals(unPair) && !pairBy.getValue().equals(dontPair);
        expectedDistance.setEnabled(isEnabled);
        // The linker's orientation index picks the orientation shown while relativeOrientation is
        // disabled, and orientation is always disabled when pairing by linker.
        OptionValue disabledOption = getOrientationOptions(false).get(linkerOption.getValue().getOrientationIndex());
        relativeOrientation.setDisabledValue(disabledOption);
        relativeOrientation.setEnabled(isEnabled && !pairBy.getValue().equals(linker));
        pairedType.setEnabled(isEnabled);
        verifySequenceNames.setEnabled(isEnabled);
        appendSuffixToMakeUnique.setEnabled(isEnabled);
    }

    /**
     * Finds positions in list names where exactly two characters alternate, and where swapping one
     * for the other always names another selected list with the same count. Each valid position
     * becomes an OptionValue whose name stores the index.
     */
    private List<OptionValue> findPairingPositions(Map<String, Integer> selectedSequenceLists) {
        Set<String> names = new HashSet<String>(selectedSequenceLists.keySet());
        if(names.size() != selectedSequenceLists.size()) {
            return Collections.emptyList();
        }
        List<OptionValue> possibleTexts = new ArrayList<OptionValue>();
        int shortestLength = Integer.MAX_VALUE;
        int longestLength = Integer.MIN_VALUE;
        for(String name : names) {
            shortestLength = Math.min(shortestLength, name.length());
            longestLength = Math.max(longestLength, name.length());
        }
        // Scans -shortestLength..shortestLength-1. Negative values count from the end of each name
        // and are tried only when name lengths differ. Non-negative values run from right to left:
        // with a shortest length of 5, position 0 checks index 4 and position 4 checks index 0.
        for(int position = -shortestLength; position < shortestLength; position++) {
            if(position < 0 && longestLength == shortestLength) {
                continue;
            }
            // negative positions count back from the end of the name
            int positionFromStart = position < 0 ? position : shortestLength - 1 - position;
            Set<Character> charactersInPosition = new HashSet<Character>();
            for(String name : names) {
                charactersInPosition.add(name.charAt(positionFromStart < 0 ? name.length() + positionFromStart : positionFromStart));
            }
            // Exactly two distinct characters are required. One character means no variation, and
            // three or more cannot form a pair.
            if(charactersInPosition.size() == 2) {
                List<Character> chars = new ArrayList<Character>(charactersInPosition);
                // Sorting makes char1 the smaller character, so the swap and the description do
                // not depend on set order.
                GeneralUtilities.sort(chars);
                char char1 = chars.get(0);
                char char2 = chars.get(1);
                boolean isValid = true;
                // Every name needs a partner with the same count. With runA1, runA2, runB1, runB2
                // and equal counts, index 4 (1/2) and index 3 (A/B) both pass, giving two
                // candidates with the last character first.
                for(String name : names)  {
                    int index = positionFromStart < 0 ? name.length() + positionFromStart : positionFromStart;
                    char replacement = name.charAt(index) == char1 ? char2 : char1;
                    String newName = name.substring(0, index) + replacement + name.substring(index + 1);
                    if(!names.contains(newName)) {
                        isValid = false;
                        break;
                    }  else {
                        if(!selectedSequenceLists.get(name).equals(selectedSequenceLists.get(newName))) {
                            isValid = false;
                        }
                    }
                }
                if(!isValid) {
                    continue;
                }
                String description = "Characters: " + char1 + " and " + char2;
                String name;
                // Labels: -1 becomes "last position", -3 becomes "2 before last position", and
                // index 4 becomes the 1-based "5".
                if(positionFromStart == -1) {
                    name = "last position";
                } else if(positionFromStart < 0) {
                    name = "" + (-positionFromStart -1) + " before last position";
                } else {
                    name = "" + (positionFromStart + 1);
                }
                possibleTexts.add(new OptionValue("" + positionFromStart , name, description));
            }
        }
        return possibleTexts;
    }

    /**
     * returns the expected distance between the forward and reverse reads
     *
     * @return      int the expected distance between the forward and reverse reads
     *
     */
    public int getExpectedDistance(){
        return (Integer) expectedDistance.getValue();
    }
    /**
     * returns the expected distance between the first sequence in each pair
     *
     * @return      int the expected distance between the first sequence in each pair
     *
     */
    public int getDistanceOne(){
        // The first read's distance is positive for forward/forward and forward/reverse and
        // negative otherwise. With 200 and reverse/forward, the result is -200.
        if(isForwardForward() || isForwardReverse()){
            return (Integer) expectedDistance.getValue();        
        }
        return -((Integer) expectedDistance.getValue());        
    }
    /**
     * returns the expected distance between the second sequence in each pair
     *
     * @return      int the expected distance between the second sequence in each pair
     *
     */
    public int getDistanceTwo(){
        // The second read's distance is positive for forward/reverse and inverted order. With 200
        // and forward/forward, the first read gets +200 and the second -200.
        if(isForwardReverse() || isReverseReverse()){
            return (Integer) expectedDistance.getValue();
        }
        return -((Integer) expectedDistance.getValue());
    }
    /**
     * returns the orientation of paired reads
     *
     * @return              Orientation - the orientation of the paired reads.
     *
     */
    public PairedReadManager.Orientation getOrientation(){     
        // Mixed direction matches none of the branches and throws, so callers must handle it
        // first.
        if(isForwardForward()){
            return PairedReadManager.Orientation.ForwardForward;
        }
        else if(isForwardReverse()){
            return PairedReadManager.Orientation.ForwardReverse;
        }
        else if(isReverseForward()){
            return PairedReadManager.Orientation.ReverseForward;            
        }
        else if(isReverseReverse()){
            return PairedReadManager.Orientation.ReverseReverse;
        }
        else{
            throw new IllegalStateException();
        }
    }

    private boolean isForwardForward(){
        return this.relativeOrientation.getValue().equals(forwardForward);
    }

    /**
     * The inverted-order radio value stands for the ReverseReverse orientation.
     */
    private boolean isReverseReverse(){
        return this.relativeOrientation.getValue().equals(forwardForwardInvertOrder);
    }

    private boolean isForwardReverse(){
        return this.relativeOrientation.getValue().equals(forwardReverse);
    }

    private boolean isReverseForward(){
        return this.relativeOrientation.getValue().equals(reverseForward);
    }

    public boolean isMixedDirection() {
        return this.relativeOrientation.getValue().equals(mixedDirection);
    }

    public boolean isVerifySequenceNames() {
        return (Boolean)verifySequenceNames.getValue();
    }

    public boolean isBySequenceListSelected() {
        return pairBy.getValue().equals(sequenceListPairing);
    }

    public boolean isInterlacedSelected() {
        return pairBy.getValue().equals(interlaced);
    }

    public boolean isLinkerSelected() {
        return pairBy.getValue().equals(linker);
    }

    public boolean isSplitInHalfSelected() {
        return pairBy.getValue().equals(splitInHalf);
    }

    public OptionValue getRelativeOrientationValue() {
        return relativeOrientation.getValue();
    }

    public LinkerValue getLinker() {
        // Valid only while linker pairing is selected.
        if(!isLinkerSelected()) {
            throw new IllegalStateException();
        }
        return linkerOption.getValue();
    }

    public String getLinkerSequence() {
        // The linker sequence is stored as the LinkerValue description, as setLinkerOption also
        // does.
        return getLinker().getDescription();
    }

    public int getLinkerMismatches() {
        return (Integer) linkerMismatches.getValue();
    }

    public int getSequenceListPairingPosition() throws DocumentOperationException {
        if(pairingPositions.isEmpty()) {
            throw new DocumentOperationException("Can't pair a single sequence list by pairs of sequence lists");
        }
        OptionValue position;
        // A single candidate is used without a combo. The stored name is the raw index and may be
        // negative, counting from the end of the name.
        if(pairingPositions.size() == 1) {
            position = pairingPositions.get(0);
        } else {
            position = sequenceListNamePosition.getValue();
        }
        return Integer.parseInt(position.getName());
    }

    public boolean isUnPairSelected() {
        return pairBy.getValue().equals(unPair);
    }

    public boolean isUseExistingPairsSelected() {
        return pairBy.getValue().equals(useExistingPairs);
    }

    public boolean isDontPairSelected() {
        return pairBy.getValue().equals(dontPair);
    }

    void selectUnPair() {
        pairBy.setValue(unPair);
    }

    void selectForwardReverse() {
        relativeOrientation.setValue(forwardReverse);
    }

    void selectReverseForward() {
        relativeOrientation.setValue(reverseForward);
    }

    void selectForwardForward() {
        relativeOrientation.setValue(forwardForward);
    }

    public void setVerifySequenceNames(boolean verifySequenceNames) {
        this.verifySequenceNames.setValue(verifySequenceNames);
    }

    public boolean isAppendSuffixToMakeUnique(){
        return (Boolean)appendSuffixToMakeUnique.getValue();
    }

    public void setPromptToVerifyNames(boolean promptToVerifyNames) {
        this.promptToVerifyNames.setValue(promptToVerifyNames);
    }
    public boolean isPromptToVerifyNames() {
        return (Boolean)promptToVerifyNames.getValue();
    }

    public void selectSplitInHalf() {
        pairBy.setValue(splitInHalf);
    }

    public void setExpectedDistance(int expectedDistance) {
        this.expectedDistance.setValue(expectedDistance);
    }

    /**
     * Selects pairing by linker with the given parameters
     * @param linkerSequence The sequence to use as the linker
     * @param mismatchesAllowed The number of mismatches to allow on the linker
     */
    public void setLinkerOption(String linkerSequence, int mismatchesAllowed) {
        // Each call adds another possible value that carries the sequence as its description.
        // Orientation index 0 makes forwardForward the orientation shown while disabled.
        LinkerValue linker = new LinkerValue("test", "Test", linkerSequence, 0, 4);
        linkerOption.addPossibleValue(linker);
        linkerOption.setValue(linker);
        // The qualified this reaches the linker field, which the local variable of the same name
        // hides.
        this.pairBy.setValue(SetPairedReadsOptions.this.linker);
        linkerMismatches.setValue(mismatchesAllowed);
    }

    public boolean isByNameSelected() {
        return pairBy.getValue().equals(byName);
    }

    public void selectByName() {
        pairBy.setValue(byName);
    }

    @Override
    public String verifyOptionsAreValid() {
        // Mixed direction is acceptable only when the existing pairs are kept or detached, because
        // any new pairing needs one concrete orientation.
        if( (isMixedDirection() && !isUseExistingPairsSelected() && !isUnPairSelected()) ) {
            return "Your existing reads have a mixture of relative orientations. You need to specify something" +
                    " other than '" + mixedDirection.getLabel() + "' if you want to change the pairs. Alternatively choose '"+ useExistingPairs.getLabel() +
                    "' if you want to keep the mixture of relative orientations.";
        }
        return null;
    }

    public PairedDataType getPairedDataType() {
        // Unpair reports Unpaired whatever the combo shows. Otherwise the combo text is matched
        // back to a nice name, and an unmatched value throws.
        if(isUnPairSelected()){
            return PairedDataType.Unpaired;
        } else {
            for(PairedDataType dataType : PairedDataType.values()) {
                if(dataType.getNiceName().equals(pairedType.getValueAsString())) {
                    return dataType;
                }
            }
            throw new IllegalStateException("invalid value: " + pairedType.getValueAsString());
        }
    }

    public boolean isDeleteUnpairedSource(){
        return (Boolean)deleteUnpairedSource.getValue();
    }

    public String getOptionsHelp(){
        return SetPairedReadOptionsDuringImport.getHelpText(false);
    }
}

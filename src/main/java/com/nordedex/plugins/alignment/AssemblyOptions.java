/*
 * Builds the settings dialog for assembling selected sequence documents and turns the chosen
 * values into inputs for the assembler. The constructor reads the selection once through
 * DocumentTypes, adds each option in display order, and picks a suggested reference sequence,
 * which createPanel applies before the panel is built. After the dialog, getGroupedDocuments
 * combines the separator, name part and reference choices to split the selection into groups by
 * name, and verifyOptionsAreValid rejects choices that leave every group with a single document.
 * Seperator pairs each label shown in the dialog with the regex used to split names.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JPanel;

/**
 * Options for sequence assembly.
 */
final class AssemblyOptions extends Options {

    private final IntegerOption minOverlap;
    private final IntegerOption overlapIdentity;
    private final DoubleOption mismatchPenalty;
    private final DoubleOption matchScore;
    private final DoubleOption gapPenalty;
    private final TrimOptionsForAssembly trimOptions;
    private final BooleanOption useReferenceSequence;
    private final ComboBoxOption<SequenceValue> referenceSequence;
    private final BooleanOption groupAssemblies;
    private final ComboBoxOption namePartOption;
    private final Options.EditableComboBoxOption nameSeperatorOption;
    private final BooleanOption resultsInSubFolderOption;
    private final StringOption subfolderNameOption;

    private static final String DEFAULT_RESULTS_FOLDER_NAME = "Assemblies";

    private final BooleanOption saveReportOption;

    /**
     * Worked out once in the constructor from the selection, but only copied into
     * referenceSequence when createPanel runs.
     */
    private SequenceValue MostLikelyReferenceSequence;
    /**
     * Kept so getGroupedDocuments can regroup the same selection whenever the name options change.
     */
    private AnnotatedPluginDocument[] selectedDocuments;

    /**
     * Options are added in the order they appear in the dialog, and each
     * beginAlignHorizontally/endAlignHorizontally pair puts the options between them on one row.
     * Moving a call changes the layout.
     */
    public AssemblyOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        super(AssemblyOptions.class);
        this.selectedDocuments = selectedDocuments;
        DocumentTypes documentTypes = new DocumentTypes(selectedDocuments);

        // Minimum overlap defaults to 25 bases and can be any value from 0 up; identity is a
        // percentage limited to 20–100.
        minOverlap = addIntegerOption("minOverlap", "Minimum Overlap:", 25, 0, Integer.MAX_VALUE);
        minOverlap.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        overlapIdentity = addIntegerOption("overlapIdentity", "Overlap Identity %:", 80, 20, 100);
        overlapIdentity.setDescription("Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled");

        beginAlignHorizontally(null, false);
        groupAssemblies = addBooleanOption("groupAssemblies", "Assemble by:", false);
        groupAssemblies.setDescription("Separate sequences in to groups according to their names and assemble each group individually");

        // Six choices, labelled "1st" to "6th", whose names are the zero-based indexes "0" to "5".
        List<OptionValue> namePartValues = getNamePartValues(6);
        namePartOption = addComboBoxOption("namePart", "", namePartValues, namePartValues.get(0));
        namePartOption.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
        addLabel("part of name, seperated by");
        nameSeperatorOption = addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getPossibleSeperators());
        nameSeperatorOption.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
        endAlignHorizontally();

        // The part and separator choices are enabled only while "Assemble by" is checked.
        groupAssemblies.addDependent(namePartOption, true);
        groupAssemblies.addDependent(nameSeperatorOption, true);

        beginAlignHorizontally(null, false);
        useReferenceSequence = addBooleanOption("useReferenceSequence", "Assemble to reference:", false);
        String referenceDescription = "Assemble all sequences to a reference sequence (instead of to each other)";
        useReferenceSequence.setDescription(referenceDescription);

        // This placeholder comes first in the list and is used as the default, as the value read
        // while the combo is disabled, and as the "no suggestion" result of
        // getMostLikelyReferenceSequence.
        SequenceValue noReferenceValue = new SequenceValue(null);
        LinkedList<SequenceValue> values = documentTypes.getValues();
        values.addFirst(noReferenceValue);
        referenceSequence = addComboBoxOption("referenceSequenceName", "", values, noReferenceValue);
        MostLikelyReferenceSequence = getMostLikelyReferenceSequence(values, noReferenceValue);
        referenceSequence.setDescription(referenceDescription);
        // A reference can only be picked when DocumentTypes reports that every selected document
        // is a sequence.
        referenceSequence.setEnabled(documentTypes.isAllSequences());
        referenceSequence.setDisabledValue(noReferenceValue);
        useReferenceSequence.addDependent(referenceSequence, true);
        endAlignHorizontally();

        // Holds null when every selected document is an alignment, so getTrimOptions can return
        // null.
        trimOptions = getAndAddTrimOptions(documentTypes);

        beginAlignHorizontally(null, false);
        // Saving the report and using a results subfolder are both on by default only when
        // PrivateApiUtilities.isMooreaProject() is true.
        saveReportOption = addBooleanOption("saveReport", "Save assembly report", PrivateApiUtilities.isMooreaProject());
        saveReportOption.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        resultsInSubFolderOption = addBooleanOption("resultsInSubfolder", "Save results in a new subfolder named:", PrivateApiUtilities.isMooreaProject());
        subfolderNameOption = addStringOption("subfolderName", "", DEFAULT_RESULTS_FOLDER_NAME);
        endAlignHorizontally();
        resultsInSubFolderOption.addDependent(subfolderNameOption, true);

        // The subfolder options and every scoring option below the divider are marked advanced.
        resultsInSubFolderOption.setAdvanced(true);
        subfolderNameOption.setAdvanced(true);
        Option div = addDivider("Alignment Options");
        div.setAdvanced(true);
        // The gap penalty and match score cannot be negative, and the mismatch score cannot be
        // positive. The defaults are 18, 5 and -9.
        gapPenalty = addDoubleOption("gapPenalty", "Gap Open/Extend Penalty:", 18.0, 0.0, Double.MAX_VALUE);
        gapPenalty.setAdvanced(true);
        mismatchPenalty = addDoubleOption("mismatchScore", "Mismatch Score:", -9.0, -Double.MAX_VALUE, 0.0);
        mismatchPenalty.setAdvanced(true);
        matchScore = addDoubleOption("matchScore", "Match Score:", 5.0, 0.0, Double.MAX_VALUE);
        matchScore.setAdvanced(true);
    }

    @Override
    protected JPanel createPanel() {
        // If the reference combo still holds a value named "none", reference assembly is switched
        // on and the suggestion is put in. When the suggestion is the placeholder itself, the
        // checkbox is set but the combo's value does not change.
        if(referenceSequence.getValue().getName().equals("none")) {
            useReferenceSequence.setValue(true);
            referenceSequence.setValue(MostLikelyReferenceSequence);
        }
        return super.createPanel();
    }

    private TrimOptionsForAssembly getAndAddTrimOptions(DocumentTypes documentTypes) throws DocumentOperationException {
        if(documentTypes.isAllAlignments()) {
            return null;
        }
        TrimOptionsForAssembly trimOptions = new TrimOptionsForAssembly(documentTypes.hasAtLeastOneSequenceWithQualities(), true, documentTypes.hasTrimAnnotations());
        addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", trimOptions);
        return trimOptions;
    }

    public int getMinOverlap() {
        return (Integer)minOverlap.getValue();
    }

    public int getMinIdentity() {
        return (Integer)overlapIdentity.getValue();
    }

    /**
     * The option stores a double and the assembler is given a float, so precision beyond float
     * range is lost.
     */
    public float getGapPenalty() {
        return ((Double)gapPenalty.getValue()).floatValue();
    }

    public float getMismatchScore() {
        return ((Double)mismatchPenalty.getValue()).floatValue();
    }

    public float getMatchScore() {
        return ((Double)matchScore.getValue()).floatValue();
    }

    public SequenceDocument getReferenceSequence() {
        return ((SequenceValue)referenceSequence.getValue()).getSequence();
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    /**
     * @return the String to use as the base for creating the folder to store results, or null if results should not
     *         be saved in a new subfolder.
     */
    public String getResultsFolderBaseName() {
        // The name is trimmed first, so a blank or all-space entry falls back to "Assemblies". The
        // result is null whenever the subfolder checkbox is off, whatever text was typed.
        String subfolderName = ((String)subfolderNameOption.getValue()).trim();
        return !(Boolean)resultsInSubFolderOption.getValue() ? null :
                subfolderName.length() > 0 ? subfolderName : DEFAULT_RESULTS_FOLDER_NAME;
    }

    public boolean saveReport() {
        return (Boolean)saveReportOption.getValue();
    }

    /**
     * Returns null when valid, otherwise a message. The split counts as valid as soon as one group
     * does not have exactly one document. For example, "A-1" and "B-1" grouped by the 1st hyphen
     * part give two single-document groups and fail. With a reference added to each group, each
     * group has two documents and passes. With grouping off, one group holds the whole selection,
     * so only a single-document selection fails. A DocumentOperationException from reading
     * documents is reported through its message.
     */
    public String verifyOptionsAreValid() {
        try {
            boolean validSplit = false;
            for(List<AnnotatedPluginDocument> group : getGroupedDocuments().values()) {
                if (group.size() != 1) {
                    validSplit = true;
                }
            }
            if (!validSplit) {
                return "The options you have chosen to \"Assemble by\" will only result in single sequence groups to assemble with";
            }
            return null;
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
    }

    /**
     * Tracing the suffix rules for 1 to 6 gives 1 → "1st", 2 → "2nd", 3 → "3rd" and 4–6 → "th".
     * Each OptionValue's name is i-1, so the stored value is the zero-based split index and the
     * label is the ordinal shown to the user.
     */
    private List<OptionValue> getNamePartValues(int numberOfParts) {
        List<OptionValue> values = new ArrayList<OptionValue>();
        for(int i = 1; i <= numberOfParts; i++) {
            String humanIndex = ""+i;
            if(humanIndex.length() == 1 || (i/10) % 10 == 1) {
                if(i % 10 == 1) {
                    humanIndex = humanIndex + "st";
                }
                else if(i % 10 == 2) {
                    humanIndex = humanIndex + "nd";
                }
                else if(i % 10 == 3) {
                    humanIndex = humanIndex + "rd";
                }
                else {
                    humanIndex = humanIndex + "th";
                }
            }
            else {
                humanIndex = humanIndex + "th";
            }
            values.add(new OptionValue(""+(i-1), humanIndex));
        }
        return values;
    }

    /**
     * The grouping is rebuilt from the current option values on every call, so it reflects any
     * later changes in the dialog.
     */
    Map<String, List<AnnotatedPluginDocument>> getGroupedDocuments() throws DocumentOperationException {
        return groupDocuments(selectedDocuments, getRegexToSplitNames(), getSplitIndexToGroupBy(), getReferenceSequence());
    }

    private int getSplitIndexToGroupBy() {
        // Parses the selected value's string form as an integer. This relies on that form being
        // the zero-based index set as the name in getNamePartValues. For example, "2nd" has the
        // name "1".
        String humanIndex = namePartOption.getValue().toString();
        return Integer.parseInt(humanIndex);
    }

    private String getRegexToSplitNames() {
        // Returns null when grouping is off, and groupDocuments then puts the whole selection in
        // one group.
        if(((Boolean)groupAssemblies.getValue())) {
            String seperatorLabel = (String)nameSeperatorOption.getValue();
            for (Seperator seperator : Seperator.values()) {
                // A known label is turned into its escaped regex; "(Space)", for example, becomes
                // \s+, so any run of whitespace splits the name once.
                if(seperator.label.equals(seperatorLabel)) {
                    return seperator.regex;
                }
            }
            // Text typed into the editable combo that matches no label is quoted, so it splits
            // only on that exact literal text.
            return Pattern.quote(seperatorLabel);
        }
        return null;
    }

    /**
     * Groups the documents for assembly.
     * If regexToSplitBy is not null then this method splits the documents by name using that regex. The splitPartToGroupBy
     * parameter selects which of those split parts is to be used for grouping. For documents named
     * "A.b.Cd", "A.b.Ef" and "A.gh.i" split by "\\.":
     *
     * splitPartToGroupBy 0 would result in the following grouping:
     * {
     *     A: [A.b.Cd, A.b.Ef, A.gh.i],
     * }
     *
     * splitPartToGroupBy 1 would result in the following grouping:
     * {
     *     b: [A.b.Cd, A.b.Ef],
     *     gh: [A.gh.i],
     * }
     *
     * splitPartToGroupBy 2 would result in the following grouping:
     * {
     *     Cd: [A.b.Cd],
     *     Ef: [A.b.Ef],
     *     i: [A.gh.i],
     * }
     * @param documents  Documents to split into groups
     * @param regexToSplitBy A regular expression that splits each document name into parts which can be used to group the documents
     * @param splitPartToGroupBy This indicates which of the parts split from the document names should be used to group them with
     * @param referenceSequence  A sequence to base the assembly on. If provided all the groupings will contain this sequence in them.
     * @return  A map where the key is the name segment used as the group and the value the documents in each group. If
     * regexToSplitBy is null then the only item in the map will have a null key.
     * @throws DocumentOperationException If any document could not be retrieved
     */
    static Map<String, List<AnnotatedPluginDocument>> groupDocuments(AnnotatedPluginDocument[] documents,
                                                                     String regexToSplitBy, int splitPartToGroupBy,
                                                                     SequenceDocument referenceSequence) throws DocumentOperationException {
        // The LinkedHashMap keeps groups in the order their identifiers first appear among the
        // names.
        if(regexToSplitBy != null) {
            Map<String, List<AnnotatedPluginDocument>> documentsMapped = new LinkedHashMap<String, List<AnnotatedPluginDocument>>();
            List<AnnotatedPluginDocument> fragments = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument reference = null;
            for(AnnotatedPluginDocument doc: documents) {
                // Documents equal to the reference are kept out of the name split so they don't
                // form a group of their own. Only the last such match is held as the reference.
                if(doc.getDocument().equals(referenceSequence)){
                    reference=doc;
                }
                else{
                   fragments.add(doc);
                }
            }
            for(AnnotatedPluginDocument document : fragments) {
                String[] parts = document.getName().split(regexToSplitBy);
                // An index past the end falls back to the last part. For "A-b" with the 6th part
                // selected, split gives ["A", "b"] and min(5, 1) = 1 picks "b". String.split drops
                // trailing empty strings, so "A-" yields just ["A"]. Trimming merges identifiers
                // that differ only by surrounding spaces.
                String identifier = parts[Math.min(splitPartToGroupBy, parts.length-1)].trim();
                List<AnnotatedPluginDocument> docsForIdentifier = documentsMapped.get(identifier);
                if(docsForIdentifier == null) {
                    docsForIdentifier = new ArrayList<AnnotatedPluginDocument>();
                    documentsMapped.put(identifier, docsForIdentifier);
                }
                docsForIdentifier.add(document);
            }
            // The reference is appended after the fragments, so it ends up last in every group.
            if(reference != null) {
                for(List<AnnotatedPluginDocument> grouping : documentsMapped.values()) {
                    grouping.add(reference);
                }
            }
            return documentsMapped;
        }
        else {
            // Without a split regex, the only key is null. The map is unmodifiable and the list is
            // a fixed-size view of the array, so callers cannot add or remove entries.
            return Collections.singletonMap(null, Arrays.asList(documents));
        }
    }

    /**
     * Labels are listed in the enum's declaration order and are the strings getRegexToSplitNames
     * matches against.
     */
    String[] getPossibleSeperators() {
        List<String> seperators = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            seperators.add(seperator.label);
        }
        return seperators.toArray(new String[seperators.size()]);
    }

    /**
     * The placeholder is excluded from the non-chromatogram count, but a value with a null
     * sequence is skipped only when measuring lengths.
     */
    public SequenceValue getMostLikelyReferenceSequence(List<SequenceValue> values, SequenceValue noReferenceValue){
        int maxLength = Integer.MIN_VALUE;
        SequenceValue maxValue = null;
        SequenceValue onlyNonChromatogram = null;
        boolean moreThanOneNonChromatogram = false;
        for(SequenceValue value : values) {
            SequenceDocument sequenceDocument = value.getSequence();
            if(!(sequenceDocument instanceof NucleotideGraphSequenceDocument) && value != noReferenceValue) {
                if(onlyNonChromatogram == null) {
                    onlyNonChromatogram = value;
                }
                else {
                    moreThanOneNonChromatogram = true;
                }
            }
            if(sequenceDocument == null) {
                continue;
            }
            int valueLength = sequenceDocument.getSequenceLength();
            if(valueLength > maxLength) {
                maxLength = valueLength;
                maxValue = value;
            }
        }
        // The second-largest length is found by skipping only the winning object, so an
        // equal-length copy of the longest counts as second. With one real sequence this stays
        // Integer.MIN_VALUE, and MIN_VALUE * 10 overflows to 0, so that sequence is chosen
        // whenever its length is positive.
        int secondLargestLength = Integer.MIN_VALUE;
        for(SequenceValue value : values) {
            SequenceDocument sequenceDocument = value.getSequence();
            if(value != maxValue && sequenceDocument != null) {
                secondLargestLength = Math.max(secondLargestLength, sequenceDocument.getSequenceLength());
            }
        }
        // Exactly one sequence that is not a NucleotideGraphSequenceDocument takes priority over
        // length. Otherwise the longest wins only if it is more than ten times the next one. With
        // chromatograms of 5000, 400 and 350 bases, 5000 > 4000 picks the longest. At 3000 the
        // placeholder is returned instead.
        if(onlyNonChromatogram != null && !moreThanOneNonChromatogram) {
            return onlyNonChromatogram;
        }
        if(maxValue != null && maxLength > secondLargestLength * 10) {
            return maxValue;
        }
        return noReferenceValue;
    }
    /**
     * Each constant pairs a regex, with any regex metacharacter escaped, and the label shown in
     * the separator combo. The labels must stay unique because lookup matches the first equal
     * label.
     */
    enum Seperator {


        underscore("_", "_ (Underscore)"),
        asterisk("\\*", "* (Asterisk)"),
        bar("\\|", "| (Vertical Bar)"),
        hyphen("-", "- (Hyphen)"),
        colon(":", ": (Colon)"),
        dollarSign("\\$", "$ (Dollar)"),
        equals("=", "= (Equals)"),
        fullstop("\\.", ". (Full Stop)"),
        comma(",", ", (Comma)"),
        plus("\\+", "+ (Plus)"),
        whitespace("\\s+", "(Space)");

        Seperator(String regex, String label) {
            this.regex = regex;
            this.label = label;
        }

        String regex;
        String label;

    }
}

/*
 * Builds the assembly options panel for the selected documents and turns the user's choices into a
 * reference sequence, groups of entries to assemble, and the child option set for the chosen
 * method. One selected alignment switches to contig re-assembly, where the reference comes from
 * the alignment itself; otherwise reference and name-grouping controls are shown. The method combo
 * box maps each choice to the slow or fast child options through three mode-specific maps, and its
 * listener keeps only the matching child visible and records it as currentMethodOptions.
 * verifyOptionsAreValid and getGroupedDocuments read these controls, and groupDocuments splits
 * entries by a name segment, adding the reference to every group.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.alignment.assembly.fast.FastReferenceSequenceAssemblyOptions;
import com.nordedex.plugins.alignment.assembly.slow.SlowAssemblyOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.virion.jam.util.SimpleListener;

public final class AssemblyOptions extends Options {
    /**
     * Stays null when every selected document is an alignment, so callers of getTrimOptions must
     * handle null.
     */
    private final TrimOptionsForAssembly trimOptions;
    /**
     * Null marks contig re-assembly mode; several methods branch on this null check instead of on
     * a separate flag.
     */
    private final Options.BooleanOption useReferenceSequence;
    private final ComboBoxOption<SequenceValue> referenceSequence;
    private final Options.BooleanOption groupAssemblies;
    private final Options.ComboBoxOption namePartOption;
    private final Options.EditableComboBoxOption nameSeperatorOption;
    private final Options.BooleanOption resultsInSubFolderOption;
    private final Options.StringOption subfolderNameOption;
    private static final String DEFAULT_RESULTS_FOLDER_NAME = "Assemblies";
    private final Options.BooleanOption saveReportOption;
    /**
     * Holds the sequence picked automatically by getMostLikelyReferenceSequence, set only outside
     * re-assembly mode and null when no candidate stood out.
     */
    private SequenceValue mostLikelyReferenceSequence;

    public static final String SLOW_OPTIONS = "slow";
    SlowAssemblyOptions slowAssemblyOptions = new SlowAssemblyOptions();
    public static final String FAST_OPTIONS = "fast";
    FastReferenceSequenceAssemblyOptions fastReferenceAssemblyOptions = new FastReferenceSequenceAssemblyOptions(0, false);
    /**
     * Shared key used in both the reference and de novo method maps, so the same combo value
     * resolves to the slow options in either mode.
     */
    private static final OptionValue thoroughMethod = new OptionValue("thorough", "Thorough / Slowest");
    private ComboBoxOption<OptionValue> assemblyMethodOption;
    /**
     * Linked maps keep insertion order, which becomes the order of entries in the method combo
     * box; several sensitivity keys can point to the same fast options instance.
     */
    private Map<OptionValue, Options> methodsAvailableForReferenceAssembly = new LinkedHashMap<OptionValue, Options>();
    private Map<OptionValue, Options> methodsAvailableForDeNovoAssembly;
    private Map<OptionValue, Options> methodsAvailableForReAssembly;
    /**
     * Set by the method-changed listener to the child options matching the selected method, and
     * read by verifyOptionsAreValid.
     */
    Options currentMethodOptions;
    /**
     * Caps the reference combo box so that a large selection does not produce an unmanageably long
     * list.
     */
    private static final int MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW = 20;
    private AnnotatedPluginDocument[] selectedDocuments;

    public AssemblyOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        super(AssemblyOptions.class);

        // Reference mode offers the thorough method first, followed by every fast sensitivity
        // level.
        methodsAvailableForReferenceAssembly.put(thoroughMethod, slowAssemblyOptions);
        for (OptionValue optionValue : fastReferenceAssemblyOptions.getReferenceSensitivityOptions()) {
            methodsAvailableForReferenceAssembly.put(optionValue, fastReferenceAssemblyOptions);
        }
        // De novo assembly offers only the thorough method.
        methodsAvailableForDeNovoAssembly = new LinkedHashMap<OptionValue, Options>();
        methodsAvailableForDeNovoAssembly.put(thoroughMethod, slowAssemblyOptions);

        // Re-assembly offers only the fast sensitivity levels, never the thorough method.
        methodsAvailableForReAssembly = new LinkedHashMap<OptionValue, Options>();
        for (OptionValue optionValue : fastReferenceAssemblyOptions.getReferenceSensitivityOptions()) {
            methodsAvailableForReAssembly.put(optionValue, fastReferenceAssemblyOptions);
        }

        // Must be assigned before getReferenceSequence runs below, because in re-assembly mode
        // that method reads the first selected document.
        this.selectedDocuments = selectedDocuments;
        DocumentTypes documentTypes = new DocumentTypes(selectedDocuments);

        // A single alignment is treated as a contig to re-assemble; its reference sequence must be
        // embedded in the alignment, otherwise construction fails.
        if (selectedDocuments.length == 1 && documentTypes.isAllAlignments()) {
            addLabel("Reassembling Contig");
            // Assigned before getReferenceSequence is called so that the call takes the
            // re-assembly branch.
            useReferenceSequence = null;
            if (getReferenceSequence() == null) {
                throw new DocumentOperationException(Program.name() + " only supports re-assembly of reference assemblies at this time");
            }
            referenceSequence = null;
            groupAssemblies = null;
            namePartOption = null;
            nameSeperatorOption = null;
        }
        else {
            LinkedList<SequenceValue> values = documentTypes.getValues();

            // Also sorts values by descending sequence length as a side effect, which fixes the
            // combo box order below.
            mostLikelyReferenceSequence = getMostLikelyReferenceSequence(values);
            if (mostLikelyReferenceSequence != null) {
                // Moving the detected reference to the front makes it the combo box default and
                // keeps it inside the first MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW entries.
                values.remove(mostLikelyReferenceSequence);
                values.addFirst(mostLikelyReferenceSequence);
            }
            else {
                if (values.size() == 0) {
                    values.add(new SequenceValue(null));  // the reference combo box needs at least one value
                }
            }

            beginAlignHorizontally(null, false);

            // Ticked by default only when a likely reference was detected.
            useReferenceSequence = addBooleanOption("useReferenceSequence", "Assemble to reference:", mostLikelyReferenceSequence != null);
            String referenceDescription = "Assemble all sequences to a reference sequence (instead of to each other)";
            useReferenceSequence.setDescription(referenceDescription);
            // Reference assembly is only possible when every selected document is a sequence; when
            // disabled, the option reports false.
            useReferenceSequence.setEnabled(documentTypes.isAllSequences());
            useReferenceSequence.setDisabledValue(false);
            // Keeps the initial tick state driven by the detection above rather than by a stored
            // preference.
            useReferenceSequence.setRestorePreferenceApplies(false);
            // Shows at most the first 20 candidates; for example, 35 candidate sequences yields a
            // 20-entry list whose first entry is the default.
            referenceSequence = addComboBoxOption("referenceSequenceName", "", values.subList(0,Math.min(values.size(), MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW)), values.get(0));
            if (mostLikelyReferenceSequence != null) {
                referenceSequence.setValue(mostLikelyReferenceSequence);
            }
            referenceSequence.setDescription(referenceDescription);
            referenceSequence.setEnabled(documentTypes.isAllSequences());

            // Ties the reference combo box to the checkbox, so choosing a reference only matters
            // while assembling to a reference.
            useReferenceSequence.addDependent(referenceSequence, true);
            
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            groupAssemblies = addBooleanOption("groupAssemblies", "Assemble by:", false);
            groupAssemblies.setDescription("Separate sequences in to groups according to their names and assemble each group individually");

            // Offers name parts 1st to 6th, whose values hold the zero-based indices "0" to "5".
            List<OptionValue> namePartValues = getNamePartValues(6);
            namePartOption = addComboBoxOption("namePart", "", namePartValues, namePartValues.get(0));
            namePartOption.setDescription("Each name is split into segments by the given separator, then the n-th segment is used to identify the sequence's group");
            addLabel("part of name, seperated by");
            // The combo box is editable, so besides the listed Seperator labels the user can type
            // any text; getRegexToSplitNames handles both cases.
            nameSeperatorOption = addEditableComboBoxOption("nameSeparator", "", Seperator.hyphen.label, getPossibleSeperators());
            nameSeperatorOption.setDescription("The character at which each name is split (there should be one of these on either side of the identifier in each name).");
            endAlignHorizontally();

            groupAssemblies.addDependent(namePartOption, true);
            groupAssemblies.addDependent(nameSeperatorOption, true);
        }

        // Chooses the method list for the current mode: re-assembly, reference assembly, or de
        // novo assembly.
        Set<OptionValue> methodsAvailable = useReferenceSequence == null ? methodsAvailableForReAssembly.keySet() : (Boolean)useReferenceSequence.getValue() ? methodsAvailableForReferenceAssembly.keySet() : methodsAvailableForDeNovoAssembly.keySet();
        // De novo assembly defaults to the thorough method; reference assembly and re-assembly
        // default to the fast default sensitivity.
        OptionValue defaultMethod = useReferenceSequence != null && !(Boolean)useReferenceSequence.getValue() ? thoroughMethod : fastReferenceAssemblyOptions.getDefaultSensitivity();
        assemblyMethodOption = addComboBoxOption("method", "Assembly Method:", new ArrayList<OptionValue>(methodsAvailable), defaultMethod);
        if (useReferenceSequence != null) {
            // Rebuilds the method list and its default whenever the user switches between
            // reference and de novo assembly.
            useReferenceSequence.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    Boolean referenceAssembly = (Boolean) useReferenceSequence.getValue();
                    ArrayList<OptionValue> methods = new ArrayList<OptionValue>(referenceAssembly ? methodsAvailableForReferenceAssembly.keySet() : methodsAvailableForDeNovoAssembly.keySet());
                    assemblyMethodOption.setDefaultValue(referenceAssembly ? fastReferenceAssemblyOptions.getDefaultSensitivity() : thoroughMethod);
                    assemblyMethodOption.setPossibleValues(methods);
                    // Sets the fast options' reference sequence length to 100 for reference
                    // assembly and to 0 for de novo assembly, matching the initial setting below.
                    fastReferenceAssemblyOptions.setReferenceSequenceLength(referenceAssembly ? 100 : 0);
                }
            });
            fastReferenceAssemblyOptions.setReferenceSequenceLength((Boolean)useReferenceSequence.getValue() ? 100 : 0);
        }
        // Both child option sets are always added; the method listener decides which one is
        // visible.
        addChildOptions(FAST_OPTIONS, null, "", fastReferenceAssemblyOptions);
        addChildOptions(SLOW_OPTIONS, null, "", slowAssemblyOptions);
        // The listener runs once immediately, so currentMethodOptions is set and the unused child
        // is hidden before the panel is first shown.
        assemblyMethodOption.addChangeListener(createAndFireMethodChangedListener());
        trimOptions = getAndAddTrimOptions(documentTypes);
        beginAlignHorizontally(null, false);
        saveReportOption = addBooleanOption("saveReport", "Save assembly report", PrivateApiUtilities.isMooreaProject());
        saveReportOption.setDescription("Save a separate document that records the fate of each sequence/contig with links to source data");
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        resultsInSubFolderOption = addBooleanOption("resultsInSubfolder", "Save results in a new subfolder named:", PrivateApiUtilities.isMooreaProject());
        subfolderNameOption = addStringOption("subfolderName", "", DEFAULT_RESULTS_FOLDER_NAME);
        endAlignHorizontally();
        resultsInSubFolderOption.addDependent(subfolderNameOption, true);
    }

    /**
     * Builds the listener that resolves the selected method to its child options, then invokes it
     * once before returning it.
     */
    private SimpleListener createAndFireMethodChangedListener() {
        SimpleListener methodChangedListener = new SimpleListener() {
            public void objectChanged() {
                // Uses the same mode selection as the constructor, so the lookup must use the map
                // that supplied the current combo values.
                Map<OptionValue, Options> methods = useReferenceSequence == null ? methodsAvailableForReAssembly : (Boolean)useReferenceSequence.getValue() ? methodsAvailableForReferenceAssembly : methodsAvailableForDeNovoAssembly;
                currentMethodOptions = methods.get(assemblyMethodOption.getValue());
                // Several sensitivity values share one fast options instance, so the chosen value
                // is passed into that instance to tell it which sensitivity to use.
                if (currentMethodOptions instanceof FastReferenceSequenceAssemblyOptions) {
                    ((FastReferenceSequenceAssemblyOptions)currentMethodOptions).setSensitivity((OptionValue)assemblyMethodOption.getValue());
                }
                currentMethodOptions.setVisible(true);
                // Collects every child options from all three maps; the set removes duplicates,
                // and removing the current one leaves exactly those to hide.
                Set<Options> optionsToHide = new HashSet<Options>();
                optionsToHide.addAll(methodsAvailableForDeNovoAssembly.values());
                optionsToHide.addAll(methodsAvailableForReferenceAssembly.values());
                optionsToHide.addAll(methodsAvailableForReAssembly.values());
                optionsToHide.remove(currentMethodOptions);
                for (Options options : optionsToHide) {
                    options.setVisible(false);
                }
            }
        };
        methodChangedListener.objectChanged();
        return methodChangedListener;
    }

    /**
     * Alignments are not trimmed, so no trim options are added when every selected document is an
     * alignment.
     */
    private TrimOptionsForAssembly getAndAddTrimOptions(DocumentTypes documentTypes) throws DocumentOperationException {
        if(documentTypes.isAllAlignments()) {
            return null;
        }

        // Quality-based trimming and annotation-based trimming are offered only when the selection
        // contains sequences with qualities or existing trim annotations.
        TrimOptionsForAssembly trimOptions = new TrimOptionsForAssembly(documentTypes.hasAtLeastOneSequenceWithQualities(), true, documentTypes.hasTrimAnnotations());
        addChildOptions("trimOptions", "Trim Sequences", "Trim the sequences before assembly", trimOptions);
        return trimOptions;
    }

    /**
     * These score and threshold getters always read from the slow options, whichever method is
     * selected.
     */
    public int getMinOverlap() {
        return slowAssemblyOptions.getMinOverlap();
    }

    public int getMinIdentity() {
        return slowAssemblyOptions.getMinIdentity();
    }

    public float getGapPenalty() {
        return slowAssemblyOptions.getGapPenalty();
    }

    public float getMismatchScore() {
        return slowAssemblyOptions.getMismatchScore();
    }

    public float getMatchScore() {
        return slowAssemblyOptions.getMatchScore();
    }

    /**
     * In re-assembly mode the reference comes from the alignment itself; otherwise it is the
     * selected combo entry, but only while "Assemble to reference" is ticked.
     */
    public SequenceDocument getReferenceSequence() {
        if (useReferenceSequence == null) {
            // Returns null if the document cannot be loaded or is not an alignment.
            PluginDocument alignment = selectedDocuments[0].getDocumentOrNull();
            if (alignment instanceof SequenceAlignmentDocument) {
                return extractReferenceSequence((SequenceAlignmentDocument)alignment);
            }
        }
        else if ((Boolean)useReferenceSequence.getValue()) {
            return referenceSequence.getValue().getSequence();
        }
        return null;
    }

    /**
     * A negative index means the alignment has no reference sequence; otherwise the reference row
     * is returned with its gaps stripped.
     */
    private static SequenceDocument extractReferenceSequence(SequenceAlignmentDocument assembly) {
        int index = assembly.getContigReferenceSequenceIndex();
        if (index < 0) {
            return null;
        }
        return SequenceExtractionUtilities.removeGaps(assembly.getSequence(index));
    }

    public TrimOptionsForAssembly getTrimOptions() {
        return trimOptions;
    }

    /**
     * Returns null when no subfolder is wanted; a blank or whitespace-only name such as "  " falls
     * back to "Assemblies".
     */
    public String getResultsFolderBaseName() {
        String subfolderName = ((String)subfolderNameOption.getValue()).trim();
        return !(Boolean)resultsInSubFolderOption.getValue() ? null : subfolderName.length() > 0 ? subfolderName : DEFAULT_RESULTS_FOLDER_NAME;
    }

    public boolean saveReport() {
        return (Boolean)saveReportOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // The fast methods need a reference, so they are rejected when none is available, with a
        // message that depends on the mode.
        if(currentMethodOptions instanceof FastReferenceSequenceAssemblyOptions && getReferenceSequence() == null) {
            if(useReferenceSequence == null) {
                return Program.name() + " only supports re-assembly of reference assemblies at this time";
            }
            return "You must select a reference sequence when using the current assembly method.\n\n" +
                    "At this time " + Program.name() + " only supports assembling to a reference when using a " +
                    "sensitivity based method.";
        }

        try {
            // Grouping is valid if at least one group has a size other than 1; for example, names
            // "A-1" and "B-2" split by hyphen on the 1st part give two single-entry groups and are
            // rejected, unless a reference is added to each group.
            boolean validSplit = false;
            for (List<DocumentBackedDocumentEntry> group : getGroupedDocuments().values()) {
                if(group.size() != 1 ) {
                    validSplit = true;
                }
            }
            if(!validSplit) {
                return "The options you have chosen to \"Assemble by\" will only result in single sequence groups to assemble with";
            }
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }

        // Once the shared checks pass, validation is delegated to the selected method's own
        // options.
        return currentMethodOptions.verifyOptionsAreValid();
    }

    /**
     * Builds ordinal labels for the name-part combo box; for the six parts requested here, the
     * labels are "1st", "2nd", "3rd", "4th", "5th" and "6th".
     */
    private static List<OptionValue> getNamePartValues(int numberOfParts) {
        List<OptionValue> values = new ArrayList<OptionValue>();
        for (int i = 1; i <= numberOfParts; i++) {
            String humanIndex = "" + i;
            if (humanIndex.length() != 1 && ((i / 10) % 10) != 1) {
                humanIndex += "th";
            }
            else if (i % 10 == 1) {
                humanIndex += "st";
            }
            else if (i % 10 == 2) {
                humanIndex += "nd";
            }
            else if (i % 10 == 3) {
                humanIndex += "rd";
            }
            else {
                humanIndex += "th";
            }
            // The value's key is the zero-based index that getSplitIndexToGroupBy later parses,
            // while the label is the one-based ordinal.
            values.add(new OptionValue("" + (i - 1), humanIndex));
        }
        return values;
    }

    /**
     * Uses the current control values, so the result changes whenever the user changes the
     * reference, separator or name part.
     */
    Map<String, List<DocumentBackedDocumentEntry>> getGroupedDocuments() throws DocumentOperationException {
        return groupDocuments(selectedDocuments, getRegexToSplitNames(), getSplitIndexToGroupBy(), getReferenceSequence());
    }

    private int getSplitIndexToGroupBy() {
        // In re-assembly mode there are no grouping controls, so the first segment is used.
        if (namePartOption == null) {
            return 0;
        }
        String humanIndex = namePartOption.getValue().toString();
        // Parses the selected value's string form as the segment index, which assumes it is the
        // zero-based number built in getNamePartValues.
        return Integer.parseInt(humanIndex);
    }

    /**
     * A null return means "do not group"; groupDocuments then returns a single group.
     */
    private String getRegexToSplitNames() {
        if (groupAssemblies == null || !(Boolean)groupAssemblies.getValue()) {
            return null;
        }
        String seperatorLabel = (String)nameSeperatorOption.getValue();
        for(Seperator seperator : Seperator.values()) {
            if(seperator.label.equals(seperatorLabel)) {
                return seperator.regex;
            }
        }
        // Text typed by the user that matches no known label is quoted so it splits literally; for
        // example, "#" splits only on "#".
        return Pattern.quote(seperatorLabel);
    }

    /**
     * Expands every document into its entries. Without a split regex, all entries, including the
     * reference, form one group keyed by null.
     */
    static Map<String, List<DocumentBackedDocumentEntry>> groupDocuments(AnnotatedPluginDocument[] documents, String regexToSplitBy, int splitPartToGroupBy, SequenceDocument referenceSequence) throws DocumentOperationException {
        List<DocumentBackedDocumentEntry> entries = new ArrayList<DocumentBackedDocumentEntry>();
        for (AnnotatedPluginDocument document : documents) {
            entries.addAll(AssemblyUtilities.getEntries(document));
        }

        if (regexToSplitBy != null) {
            Map<String, List<DocumentBackedDocumentEntry>> documentsMapped = new LinkedHashMap<String, List<DocumentBackedDocumentEntry>>();
            List<DocumentBackedDocumentEntry> fragments = new ArrayList<DocumentBackedDocumentEntry>();
            DocumentBackedDocumentEntry reference = null;
            for(DocumentBackedDocumentEntry entry : entries) {
                // An entry equal to the reference is held aside instead of being grouped; equals
                // with a null reference matches nothing, so every entry is then grouped.
                if(entry.getSequence().equals(referenceSequence)) {
                    reference = entry;
                }
                else {
                    fragments.add(entry);
                }
            }
            // Groups are kept in the order their identifiers first appear, because documentsMapped
            // is a linked map.
            for (DocumentBackedDocumentEntry document : fragments) {
                String identifier = getIdentifier(regexToSplitBy, splitPartToGroupBy, document.getName());
                List<DocumentBackedDocumentEntry> docsForIdentifier = documentsMapped.get(identifier);
                if (docsForIdentifier == null) {
                    docsForIdentifier = new ArrayList<DocumentBackedDocumentEntry>();
                    documentsMapped.put(identifier, docsForIdentifier);
                }
                docsForIdentifier.add(document);
            }
            if(reference != null) {
                // The reference is appended to the end of every group, so each group is assembled
                // against it.
                for (List<DocumentBackedDocumentEntry> grouping : documentsMapped.values()) {
                    grouping.add(reference);
                }
            }
            return documentsMapped;
        }
        else {
            return Collections.singletonMap(null, entries);
        }

    }

    /**
     * Splits a name and returns the requested segment, trimmed; for example, "S1-F-clone" split on
     * "-" gives "F" for index 1 and "clone" for index 5, since the index is clamped to the last
     * segment.
     */
    private static String getIdentifier(String regexToSplitBy, int splitPartToGroupBy, String name) {
        String identifier;
        String[] parts = name.split(regexToSplitBy);
        // String.split drops trailing empty strings, so a name made only of separators, such as
        // "--", yields no parts; the regex itself is then used as the identifier, putting all such
        // names in one group.
        if (parts.length == 0) {
            //ie. the only part of the name is the split chars
            identifier = regexToSplitBy;
        }
        else {
            identifier = parts[Math.min(splitPartToGroupBy, parts.length-1)].trim();
        }
        return identifier;
    }


    /**
     * Returns the Seperator labels in enum order for the editable combo box.
     */
    String[] getPossibleSeperators() {
        List<String> seperators = new ArrayList<String>();
        for (Seperator seperator : Seperator.values()) {
            seperators.add(seperator.label);
        }
        return seperators.toArray(new String[seperators.size()]);
    }

    /**
     * Picks a reference automatically: the only sequence that is not a chromatogram, if there is
     * exactly one, or else the longest sequence if it is more than ten times the length of the
     * next longest. Otherwise it returns null.
     */
    public SequenceValue getMostLikelyReferenceSequence(List<SequenceValue> values) {
        SequenceValue onlyNonChromatogram = null;
        boolean moreThanOneNonChromatogram = false;
        for (SequenceValue value : values) {
            SequenceDocument sequenceDocument = value.getSequence();
            if (!(sequenceDocument instanceof NucleotideGraphSequenceDocument)) {
                if (onlyNonChromatogram == null) {
                    onlyNonChromatogram = value;
                }
                else {
                    moreThanOneNonChromatogram = true;
                }
            }
        }
        // Sorts the caller's list in place by descending length, which the constructor relies on
        // for combo box order.
        Collections.sort(values, new Comparator<SequenceValue>() {
            public int compare(SequenceValue value1, SequenceValue value2) {
                return value2.getSequence().getSequenceLength() - value1.getSequence().getSequenceLength();
            }
        });
        SequenceValue maxValue = values.size() >= 1 ? values.get(0) : null;
        //if the ref sequence is >10 times that of the next longest
        int secondLargestLength = values.size() >= 2 ? values.get(1).getSequence().getSequenceLength() : 0;

        if (onlyNonChromatogram != null && !moreThanOneNonChromatogram) {
            return onlyNonChromatogram;
        }
        else if (maxValue != null && maxValue.getSequence().getSequenceLength() > secondLargestLength * 10) {
            return maxValue;
        }
        return null;
    }

    /**
     * Each separator pairs a split regex with its display label; regex metacharacters are escaped,
     * and whitespace matches a whole run of spaces.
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

        String regex;
        String label;

        Seperator(String regex, String label) {
            this.regex = regex;
            this.label = label;
        }
    }


}

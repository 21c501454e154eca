/*
 * Builds the options panel for searching saved oligo documents and annotating matches on the
 * selected sequences, and turns the user's choices into the values that the search reads through
 * PrimerSearchParameters. The constructor sets up the controls: a source chooser with a "current
 * folder" placeholder, the Annotate checkboxes, a Region radio with a binding combo and a ± bp
 * field, mismatch settings, optional alignment settings and collapsible constraints. Listeners
 * keep dependent controls consistent, and a deferred first run syncs them with the defaults. The
 * getters derive intervals and primer combinations from the stored SelectionSummary and the
 * current option values. Validation loads the primers and, when values are rejected, either shows
 * a dialog or, headless, throws.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.config.ConfigProperties;
import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.text.WordUtils;
import org.virion.jam.util.SimpleListener;

/**
 * Options for testing existing primers against a sequence selection; the same instance serves both
 * as the UI and as the parameter source for the search.
 */
public class SearchPrimersOptions extends OptionsWithCitation implements PrimerSearchParameters {
    public static final String bindInsideOption = "bindInside";
    public static final String bindAnywhereOption = "bindAnywhere";
    public static final String bindingRegionComboKey = "bindingRegionComboOption";
    public static final String expandedRegionKey = "expandedRegionOption";
    public static final String amplifyWithExtendedKey = "amplifyWithExtendedOption";
    public static final String regionRadioKey = "regionRadioOption";
    public static final String findInRegionKey = "findInRegionOption";
    /**
     * Shared between the radio label and the rows of the help table, so both show the same
     * wording.
     */
    public static final String amplifyTargetText = "Amplify/target selected region";


    /**
     * Kept as a field because listeners enable or disable this choice and several getters compare
     * the radio value against it to detect amplify/target mode.
     */
    private final OptionValue amplifyWithExtendedValue;
    /**
     * Compared against the combo value in getRegionIntervals to decide whether binding is limited
     * to the selection.
     */
    private final OptionValue bindInsideValue;
    private final Options.BooleanOption forwardOption;
    private final Options.BooleanOption reverseOption;
    private final Options.BooleanOption pairsOption;
    private final Options.BooleanOption probeOption;
    private final Options.RadioOption<OptionValue> regionRadioOption;
    private final IntegerOption expandedRegionOption;
    private final ComboBoxOption<OptionValue> bindingRegionCombo;
    private final SelectionSummary selectionInfo;
    private final DocumentSelectionOption sourceOption;
    /**
     * Pseudo-document offered in the source chooser; when it is the only selection, the source
     * resolves to the folders in databaseServices rather than to real documents.
     */
    private final AnnotatedPluginDocument currentFolderPlaceholder;
    /**
     * Writable databases that hold the input documents, computed once in the constructor; it must
     * be filled before the placeholder label is built, since getFolderSuffix reads it.
     */
    private final Set<WritableDatabaseService> databaseServices;
    private final ConstraintOptions constraintOptions;
    private final AlignmentOptions alignmentOptions;
    private final LabelOption statusLabel;
    private MismatchOptions mismatchOptions;

    public SearchPrimersOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], SelectionSummary.create(new AnnotatedPluginDocument[0], null));
    }

    public SearchPrimersOptions(final AnnotatedPluginDocument[] docs, final SelectionSummary selectionInformation) throws DocumentOperationException {
        // Rejects any zero-length input sequence before building any options.
        if(selectionInformation.minLength == 0) {
            throw new DocumentOperationException("Invalid input - one or more sequences was zero length!");
        }
        selectionInfo = selectionInformation;
        // Optional notice text from configuration, shown as an HTML label only when it is present
        // and non-empty.
        String feedback = ConfigProperties.getInstance().getString("BETA_FEEDBACK_TEST_PRIMERS");
        if(feedback != null && feedback.length() > 0) {
            addLabel("<html><body>"+feedback+"<br><br></body></html>");
        }
        // Has to run before the placeholder is created on the next line, whose label includes the
        // folder suffix derived from these databases.
        this.databaseServices = findWritableDatabases(docs);
        currentFolderPlaceholder = DocumentSelectionOption.getOptionPlaceholder("Use Current Folder"+getFolderSuffix(), "primerDesign");
        sourceOption = addPrimerSelectionOption("primerSourceOption", "Source:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.singletonList(currentFolderPlaceholder));
        sourceOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        // An empty selection stands for all documents; getPrimerNames and getPrimerDocuments both
        // treat an empty list as "every oligo".
        sourceOption.setAllDocumentsUsedWhenNothingSelected(true);
        // Starts empty; checkLabel fills it with the source summary and hides it when the summary
        // is empty.
        statusLabel = (LabelOption) addLabel("");
        SimpleListener checkLabel = () -> {
            String summary = getSourceSummary();
            statusLabel.setValue(summary);
            statusLabel.setVisible(!summary.isEmpty());
        };
        sourceOption.addChangeListener(checkLabel);

        beginAlignHorizontally("Annotate:", false);
        forwardOption = addBooleanOption("testLeft", "Forward", true);
        reverseOption = addBooleanOption("testRight", "Reverse", true);
        pairsOption = addBooleanOption("testAsPairs", "Pairs Only", false);
        endAlignHorizontally();
        probeOption = addBooleanOption("testProbe", "Probe", false);

        Interval primaryInterval = selectionInformation.primaryInterval;
        int numSelections = selectionInformation.selectionRange == null ? 0 : selectionInformation.selectionRange.getResidueIntervals().size();
        // Pluralises the region wording when there is a primary interval but getSingleValue is
        // null, or when more than one residue interval is selected; two selected intervals give
        // "inside the selected regions".
        String maybePlural = (primaryInterval != null && selectionInformation.getSingleValue() == null) || numSelections > 1 ? "s" : "";
        // Pluralises "sequence" by the number of input documents, so three documents give
        // "anywhere on the sequences".
        String optional = docs.length > 1 ? "s" : "";
        bindInsideValue = new OptionValue(bindInsideOption, "inside the selected region" + maybePlural);
        OptionValue bindAnywhereValue = new OptionValue(bindAnywhereOption, "anywhere on the sequence" + optional);

        OptionValue[] bindingOptions = new OptionValue[]{bindInsideValue, bindAnywhereValue};
        bindingRegionCombo = addComboBoxOption(bindingRegionComboKey, "", bindingOptions, bindingOptions[0]);

        OptionValue findInRegionValue = new OptionValue(findInRegionKey, "Find primers that bind");
        amplifyWithExtendedValue = new OptionValue(amplifyWithExtendedKey, amplifyTargetText + maybePlural);
        OptionValue[] regionOptions = new OptionValue[]{findInRegionValue, amplifyWithExtendedValue};
        regionRadioOption = addRadioOption(regionRadioKey, "Region:", regionOptions, regionOptions[0], Alignment.VERTICAL_ALIGN);
        regionRadioOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Pairs and amplify/target both need forward and reverse primers; when either box is
        // cleared, pairs is disabled and reset to false so a hidden true value cannot remain.
        SimpleListener checkPairs = () -> {
            boolean enabled = (Boolean) forwardOption.getValue() && (Boolean) reverseOption.getValue();
            pairsOption.setEnabled(enabled);
            if(!enabled) {
                pairsOption.setValue(false);
            }
            // targeting a region needs both forward and reverse primers
            amplifyWithExtendedValue.setEnabled(enabled);
        };
        forwardOption.addChangeListener(checkPairs);
        reverseOption.addChangeListener(checkPairs);

        // Largest ± expansion allowed, taken from the selection that leaves the most room; it
        // stays 0 when nothing is selected.
        int maxOffset = 0;
        if(primaryInterval != null) {
            maxOffset = intervalOffset(selectionInformation, primaryInterval);
        }else if(selectionInformation.selectionRange != null){
            SequenceAnnotationGenerator.SelectionRange selection = selectionInformation.selectionRange;
            // Walks the linked list of selection ranges through getNext; adding 1 to the last
            // residue turns the inclusive end into the exclusive end Interval uses.
            do {
                maxOffset = Math.max(maxOffset, intervalOffset(selectionInformation, new Interval(selection.getFirstSelectedResidue(), selection.getLastSelectedResidue()+1)));
                selection = selection.getNext();
            } while(selection != null);
        }else {
            // Without any selection, both region-based choices are disabled and only "anywhere on
            // the sequence" is meaningful.
            bindInsideValue.setEnabled(false);
            amplifyWithExtendedValue.setEnabled(false);
        }

        // Defaults to min(maxOffset, 100) within 0..maxOffset; with maxOffset 700 the default is
        // 100, and with maxOffset 40 it is 40.
        expandedRegionOption = addIntegerOption(expandedRegionKey, "\u00b1", Math.min(maxOffset, 100), 0, maxOffset);
        expandedRegionOption.setUnits("bp");

        // The binding combo is attached to the "Find primers that bind" choice, while the ± field
        // and help button are laid out beside the amplify choice.
        regionRadioOption.addDependent(findInRegionValue, bindingRegionCombo, true);
        Option description = createBindingRegionHelp();
        regionRadioOption.addLayoutDependent(amplifyWithExtendedValue, expandedRegionOption);
        regionRadioOption.addLayoutDependent(amplifyWithExtendedValue, description);
        regionRadioOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // The ± field only matters in amplify/target mode, so it is enabled only while that choice
        // is selected.
        SimpleListener checkTargeting = () -> expandedRegionOption.setEnabled(regionRadioOption.getValue() == amplifyWithExtendedValue);
        regionRadioOption.addChangeListener(checkTargeting);

        mismatchOptions = new MismatchOptions(this, "Mismatches:");
        addChildOptions("mismatchOptions", "", "", mismatchOptions);

        // Alignment options exist only for a single alignment input; otherwise the field is null
        // and getAlignmentOptions returns null.
        if (docs.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(docs[0].getDocumentClass())) {
            alignmentOptions = new AlignmentOptions(this, docs[0], false, selectionInformation.isSubselection());
        } else {
            alignmentOptions = null;
        }

        constraintOptions = new ConstraintOptions(selectionInfo);
        addCollapsibleChildOptions("constraintRegion", "Constraints", 
                "Limits which primers are annotated on the sequence", 
                constraintOptions,
                true,
                true);

        // Product-size constraints only apply to pairs, so they follow the Pairs Only checkbox.
        SimpleListener enableProductSizeOptions = () -> constraintOptions.setProductSizeEnabled((Boolean) pairsOption.getValue());
        pairsOption.addChangeListener(enableProductSizeOptions);

        // Runs these listeners once so the initial enabled and visible states match the defaults;
        // invokeNowOrLater runs them at once on the event thread and otherwise queues them there.
        ThreadUtilities.invokeNowOrLater(() -> {
            enableProductSizeOptions.objectChanged();
            checkLabel.objectChanged();
            checkTargeting.objectChanged();
        });
    }

    @Override
    protected JPanel createPanel() {
        // The status label's Swing component is restyled to italic and one point smaller before
        // the superclass lays out the panel.
        JLabel realStatusLabel = (JLabel) statusLabel.getComponent();
        realStatusLabel.setFont(realStatusLabel.getFont().deriveFont(Font.ITALIC, realStatusLabel.getFont().getSize()-1));
        return super.createPanel();
    }

    /**
     * Room for expanding an interval. Circular: sequence length minus interval length, e.g. 1000 −
     * 100 = 900. Linear: the larger of the space before the interval and the space after it, e.g.
     * [200,300) on 1000 bp gives max(200, 700) = 700.
     */
    private int intervalOffset(SelectionSummary selectionInformation, Interval selectionInterval) {
        if(selectionInformation.anyCircular) {
            return selectionInformation.maxLength - selectionInterval.getLength();
        }
        return Math.max(selectionInterval.getMin(), selectionInformation.maxLength - selectionInterval.getMaxExclusive());
    }

    /**
     * Collects the writable databases of the input documents; a document without a database falls
     * back to the service named by its "original_database_uid" field, and the set removes
     * duplicates when documents share a database.
     */
    private HashSet<WritableDatabaseService> findWritableDatabases(AnnotatedPluginDocument[] docs) {
        HashSet<WritableDatabaseService> writableDatabases = new HashSet<>();
        for(AnnotatedPluginDocument doc : docs) {
            DatabaseService db = doc.getDatabase();
            if(db == null) {
                Object sourceDb = doc.getFieldValue("original_database_uid");
                if(sourceDb != null) {
                    GeneiousService service = PluginUtilities.getGeneiousService((String) sourceDb);
                    if(service instanceof DatabaseService) {
                        db = (DatabaseService) service;
                    }
                }
            }
            if(db instanceof WritableDatabaseService) {
                writableDatabases.add((WritableDatabaseService)db);
            }
        }
        return writableDatabases;
    }

    /**
     * Label suffix: " (name)" for one database, " (multiple)" for more than one, and empty for
     * none.
     */
    private String getFolderSuffix() {
        String folderSuffix = "";
        if(this.databaseServices.size() == 1) {
            folderSuffix = " (" + this.databaseServices.iterator().next().getFolderName() + ")";
        }else if(this.databaseServices.size() > 1) {
            folderSuffix = " (multiple)";
        }
        return folderSuffix;
    }

    /**
     * Builds a gray HTML list of source names for the status label, joined with ", " and with "
     * and " before the last name, starting a new line once the current line would reach 60
     * characters. Names ["P1","P2","P3"] give "P1, P2 and P3"; an empty name list gives "" so the
     * label is hidden.
     */
    private String getSourceSummary() {
        // Copied because getPrimerNames can return an immutable singleton list, and the next step
        // removes from it.
        List<String> names = new ArrayList<>(getPrimerNames());
        if(names.isEmpty()) {
            return "";
        }
        StringBuilder listBuilder = new StringBuilder();
        listBuilder.append("<html><body><font color='gray'>");
        final String suffix = "  </font></body></html>";
        final int wrapSize = 60;
        String active = WordUtils.wrap(names.remove(0), wrapSize, "<br>", true);
        for(int i = 0; i < names.size(); ++i) {
            String name = names.get(i);
            // The length of active includes the separators and any "<br>" that wrapping has
            // already inserted, so the 60-character limit is approximate.
            if(active.length() + name.length() < wrapSize) {
                active += (i == names.size()-1 ? " and " : ", ") + name;
            }else {
                String separator = i == names.size()-1 ? "<br>and " : ",<br>";
                listBuilder.append(active).append(separator);
                active = WordUtils.wrap(name, wrapSize, "<br>", true);
            }
        }
        listBuilder.append(active).append(suffix);
        return listBuilder.toString();
    }

    @Override
    public List<Interval> getRegionIntervals(int sourceIndex) {
        if (!regionRadioOption.getValue().equals(amplifyWithExtendedValue) && !bindingRegionCombo.getValue().equals(bindInsideValue)) {
            return null;
        }
        if(selectionInfo.selectionRange == null) {
            return null;
        }
        return selectionInfo.selectionRange.getResidueIntervals(sourceIndex);
    }

    @Override
    public Interval getRegion() {
        return null;
    }

    @Override
    public List<Interval> getExcludedIntervals(int sourceIndex) {
        boolean useSelectedRegion = regionRadioOption.getValue().equals(amplifyWithExtendedValue);
        List<Interval> excludedArea = new ArrayList<>();
        if(useSelectedRegion) {
            int expansion = expandedRegionOption.getValue();
            SequenceAnnotationGenerator.SelectionRange selection = selectionInfo.selectionRange;
            if(selection != null) {
                for (Interval sourceInterval : selection.getResidueIntervals(sourceIndex)) {
                    int regionSize = selectionInfo.getLengthAt(sourceIndex);
                    int min = sourceInterval.getMin() - expansion;
                    int max = sourceInterval.getMaxExclusive() + expansion;
                    // on circular sequences, shift both ends past the origin
                    while(min < 0 && selectionInfo.isCircularAt(sourceIndex)) {
                        min += regionSize;
                        max += regionSize;
                    }
                    excludedArea.add(new Interval(min, max));
                }
            }
        }
        return excludedArea.isEmpty() ? null : excludedArea;
    }

    @Override
    public Interval getExcludedRegion() {
        return constraintOptions.getProductSizeInterval();
    }

    @Override
    public PrimerConstraint getTestResults() {
        return mismatchOptions.createMismatchSettings();
    }

    @Override
    public boolean shouldRunTests() {
        return true;
    }

    @Override
    public TmOptions getTmOptions() {
        return constraintOptions.getTmOptions();
    }

    @Override
    public AlignmentOptions getAlignmentOptions() {
        return alignmentOptions;
    }

    @Override
    public boolean usesAlignment() {
        return false;
    }

    @Override
    public PrimerCombinations getTestingInput() throws DocumentOperationException {
        List<AnnotatedPluginDocument> primerDocs = getPrimerDocuments();
        return new PrimerCombinations(
                toOligoOptionValues(primerDocs),
                (Boolean) forwardOption.getValue(),
                (Boolean) reverseOption.getValue(),
                (Boolean) probeOption.getValue(),
                (Boolean) pairsOption.getValue());
    }

    /**
     * Display names for the status label. Nothing selected means all oligos. A lone placeholder
     * with zero or several databases lists the folder names; with exactly one database, that
     * folder's oligo documents are queried without subfolders, and a failed query is logged and
     * reported in the label instead.
     */
    private List<String> getPrimerNames() {
        List<AnnotatedPluginDocument> documents = new ArrayList<>(sourceOption.getDocuments());
        if(documents.isEmpty()) {
            return Collections.singletonList("All Oligos in Geneious Prime");
        }

        if (documents.size() == 1 && documents.get(0).equals(currentFolderPlaceholder)) {
            if (databaseServices.size() != 1) {
                return Collections.singletonList("All Oligos in " + StringUtilities.join(", ", databaseServices.stream().map(WritableDatabaseService::getFolderName).collect(Collectors.toSet())));
            }
            Query query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new String[]{DocumentType.OLIGO_DOC_TYPE.humanReadableName}, Collections.singletonMap("includeSubfolders", false));
            try {
                documents = databaseServices.iterator().next().retrieve(query, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                Logs.warning(e.getMessage());
                e.printStackTrace();
                return Collections.singletonList("Couldn't get all primers in " + databaseServices.iterator().next().getFolderName());
            }
        }

        List<String> documentNames = documents.stream()
                .limit(6)
                .map(AnnotatedPluginDocument::getName)
                .collect(Collectors.toList());
        // More than six documents collapse to three names plus a count: with 10 documents, 10 − 3
        // gives "7 other oligos".
        if(documents.size() > documentNames.size()) {
            documentNames = documentNames.subList(0, 3);
            documentNames.add((documents.size() - documentNames.size()) + " other oligos");
        }

        return documentNames;
    }



    /**
     * The placeholder resolves to cached oligos from the input's databases, an empty selection
     * resolves to every cached oligo, and any other selection is used as chosen.
     */
    private List<AnnotatedPluginDocument> getPrimerDocuments() {
        List<AnnotatedPluginDocument> documents = new ArrayList<>(sourceOption.getDocuments());

        if (documents.size() == 1 && documents.get(0).equals(currentFolderPlaceholder)) {
            return loadPrimerDocuments(databaseServices);
        } else if (documents.isEmpty()) {
            return loadPrimerDocuments(Collections.emptySet());
        }
        return documents;
    }

    /**
     * Oligos whose binding sequence is empty are dropped; a conversion failure from create stops
     * the whole list and propagates to the caller.
     */
    private static List<ExistingOligoOptionValue> toOligoOptionValues(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<ExistingOligoOptionValue> primers = new ArrayList<>();
        for(AnnotatedPluginDocument doc: documents) {
            ExistingOligoOptionValue oligo = ExistingOligoOptionValue.create(doc.getName(), new AnnotatedSequenceSource(doc));
            if(oligo.getBindingSequence2().length() > 0) {
                primers.add(oligo);
            }
        }
        return primers;
    }

    /**
     * Starts from the shared oligo cache. An empty set keeps every cached oligo; otherwise it
     * keeps oligos stored in those databases plus any that aliases in those databases point to.
     * Finally it keeps only oligos with a non-empty binding sequence.
     */
    private static List<AnnotatedPluginDocument> loadPrimerDocuments(Set<WritableDatabaseService> writableDatabaseServices) {
        List<AnnotatedPluginDocument> allAvailableOligoDocuments = OligoDocumentCache.getCache().getDocuments();

        Set<AnnotatedPluginDocument> toCheck;
        if (writableDatabaseServices.isEmpty()) {
            long start = Logs.start();
            toCheck = new HashSet<AnnotatedPluginDocument>(allAvailableOligoDocuments);
            Logs.duration(start, 200, "get all primers");
        } else {
            long start = Logs.start();
            List<AnnotatedPluginDocument> allAliases = writableDatabaseServices.stream()
                    .flatMap(db -> {
                        try {
                            return db.retrieve(Query.Factory.createAliasQuery(false), ProgressListener.EMPTY).stream();
                        } catch (DatabaseServiceException e) {
                            // Stream lambdas cannot throw checked exceptions, so a failed alias
                            // query escapes wrapped in RuntimeException.
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
            if (allAliases.isEmpty()) {
                toCheck = allAvailableOligoDocuments.parallelStream()
                        .filter(doc -> writableDatabaseServices.contains(doc.getDatabase()))
                        .collect(Collectors.toSet());
            } else {
                List<AnnotatedPluginDocument> referencedDocuments = AliasDocument.followAliases(allAliases, true);
                toCheck = allAvailableOligoDocuments.parallelStream()
                        .filter(doc -> writableDatabaseServices.contains(doc.getDatabase()) || referencedDocuments.contains(doc))
                        .collect(Collectors.toSet());
            }
            Logs.duration(start, 200, "get primers in specified databases (" + writableDatabaseServices.size() + ")");
        }

        long start = Logs.start();
        // Atomic because the filter runs on a parallel stream; failures are counted and reported
        // together after collection, instead of aborting the stream midway.
        AtomicInteger failedCount = new AtomicInteger(0);
        ArrayList<AnnotatedPluginDocument> resultDocs = toCheck.parallelStream().filter(doc -> {
                    try {
                        // Assumes every cached document loads as an OligoSequenceDocument; a load
                        // failure counts as failed rather than as empty.
                        return ((OligoSequenceDocument) doc.getDocument()).getBindingSequence().length() > 0;
                    } catch (DocumentOperationException e) {
                        failedCount.incrementAndGet();
                        return false;
                    }
                })
                .collect(Collectors.toCollection(ArrayList::new));
        Logs.duration(start, 200, "checking all oligos");
        if (failedCount.get() > 0) {
            throw new IllegalStateException("Couldn't get " + failedCount.get() + " primers from cached documents");
        }

        return resultDocs;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        final boolean superResult = super.areValuesGoodEnoughToContinue();
        if (!superResult) {
            return false;
        }

        String validationError = getValidationError();
        if (validationError == null) {
            return true;
        } else if (!validationError.isEmpty()) {
            if (RuntimeState.isHeadless()) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(validationError));
            }
            Dialogs.showMessageDialog(validationError,
                    "Invalid Values", null, Dialogs.DialogIcon.INFORMATION);
        }
        return false;
    }

    /**
     * Returns null when the search may proceed, "" when the user cancelled a confirmation prompt,
     * and otherwise an HTML error message. Checks run in order: a primer type is chosen, primers
     * load, some primers exist, indexing state, invalid oligos, then large counts.
     */
    public String getValidationError() {
        if(!(Boolean) forwardOption.getValue() && !(Boolean) reverseOption.getValue() && !(Boolean) probeOption.getValue()) {
            return "<b>No primer types specified.</b><br><br>Please specify what type of primers you would like "+ProductInfo.getProductName()+" to look for and annotate - Forward, Reverse and/or Probe.";
        }
        PrimerCombinations testingInput;
        try {
            testingInput = getTestingInput();
        } catch (DocumentOperationException e1) {
            return "<b>There was an error loading one or more of your primers.</b><br><br>"+e1.getMessage();
        }
        // The parent dialog is looked up only on the event dispatch thread; elsewhere prompts get
        // a null parent.
        Dialog parent = SwingUtilities.isEventDispatchThread() ? getParentDialog(getPanel()) : null;
        SearchIndexWatcher indexWatcher = new SearchIndexWatcher();
        List<ExistingOligoOptionValue> oligos = testingInput.getOligos();
        if (oligos.isEmpty()) {
            // With no oligos, the result of waitForSearchIndexing decides whether the message
            // blames the absence of primers or unfinished indexing.
            if (indexWatcher.waitForSearchIndexing()) {
                // An EMPTY source means nothing was chosen, so the message speaks of the whole
                // database rather than the selected folders.
                if (sourceOption.getValue() == DocumentSelectionOption.FolderOrDocuments.EMPTY) {
                    return "<b>No primers in your database.</b><br><br>"+ProductInfo.getProductName()+" can only use sequences of document type <i>"+DocumentType.OLIGO_DOC_TYPE.humanReadableName+"</i>. If your primers are annotated on a sequence, you must extract them into a folder to test against a different sequence.";
                }
                return "<b>No primers in the selected folder" + ((databaseServices.size() > 1) ? "s" : "") + ".</b><br><br>Please select a folder or folders which contains at least one primer document. If your primers are annotated on a sequence, you must extract them into a folder to test against a different sequence.";
            } else {
                return "<b>Primer loading incomplete, please try again later.</b><br><br>Your primers are still being indexed, which might take some time after starting "+ProductInfo.getProductName()+" (depending on the size of your database). Please try again later.";
            }
        }
        // Checks indexing first; when headless it continues without prompting, and in the GUI a
        // cancel in the warning dialog returns "".
        if(!indexWatcher.waitForSearchIndexing() && !RuntimeState.isHeadless() && !Dialogs.showContinueCancelDialog("<b>Geneious is still indexing your primer documents.</b>" +
                "<br><br>Some primers in your database may not be tested. Do you want to continue anyway?",
                "Still Indexing", parent, Dialogs.DialogIcon.WARNING)) {
            return "";
        }
        List<Pair<Oligo, ExistingOligoOptionValue>> mismatch = SelectionValidator.getMismatchedOligos(oligos);
        boolean hasMismatches = !mismatch.isEmpty();
        if(hasMismatches) {
            return "<b>Some primers are invalid.</b><br><br>The following primers are in an invalid state (annotation length different from binding sequence length, or binding annotation has a multi-interval annotation). " +
                    "Please exclude them from your testing, or else rerun <i>Convert To Oligo</i> on those documents.<br><br>" +
                    StringUtilities.humanJoin(mismatch.stream().map(input -> "\""+input.getSecond().getDocumentName() +"\"").collect(Collectors.toList()));
        }
        int numTestedOligos = oligos.size();
        // Pairs grow quickly, so their limit is lower: 150 oligos with Pairs Only prompts, 150
        // without it does not, and 1001 prompts either way.
        if(numTestedOligos > 1000 || ((Boolean)pairsOption.getValue() && numTestedOligos > 100)) {
            if(!Dialogs.showContinueCancelDialog("<b>Testing many primers" + (((Boolean) pairsOption.getValue()) ? " as pairs" : "") + ".</b><br><br>"
                    + "Testing " + (((Boolean) pairsOption.getValue()) ? "primers as pairs for " : "") + numTestedOligos + " primers "
                    + "will take a long time and might cause " + ProductInfo.getProductName() + " to hang. Do you want to continue anyway?",
                    ProductInfo.getProductName() + " might hang",
                    parent,
                    Dialogs.DialogIcon.WARNING)) {
                return "";
            }
        }
        return null;
    }

    /**
     * Walks up the Swing hierarchy to the nearest enclosing Dialog, returning null when there is
     * none.
     */
    private static Dialog getParentDialog(Component component) {
        Component parent = component.getParent();
        while (parent != null && !(parent instanceof Dialog)) {
            parent = parent.getParent();
        }
        return (Dialog)parent;
    }

    protected AnnotatedPluginDocument getPlaceholderDocument() {
        return currentFolderPlaceholder;
    }

    /**
     * Replaces the source selection with the given documents, which then drive the summary label
     * and primer loading.
     */
    public void setSelectedDocuments(List<AnnotatedPluginDocument> docs) {
        sourceOption.setValue(new DocumentSelectionOption.FolderOrDocuments(docs));
    }

    /**
     * Help button laid out beside the amplify choice; its HTML explains both region modes and
     * includes an example image and a table of results, using amplifyTargetText for the row
     * labels.
     */
    private Option createBindingRegionHelp() {
        return addHelpButtonOption("Binding Region Help", "<html><body>If <b>Amplify/target the selected region</b> is selected, Geneious Prime will search for inward facing primers to amplify or target the " +
                "selected region of your selected sequence/s.<br><br>" +
                "Primers will be tested against the areas of sequence that border your selected region by the specified number of " +
                "nucleotides up and downstream of your selection.<br><br>" +
                "To only find primers which exactly amplify the selected region enter 0 bp in the \u00b1 field. This will " +
                "lock the position of the 5\u2019 end of forward and reverse primers to the appropriate edge of your " +
                "selection. Primers which exactly amplify the selected region will also be found when a larger " +
                "number of nucleotides is specified for the border region.<br><br>" +
                "If <b>Find primers that bind</b> is selected, Geneious Prime will search for any primers which bind either " +
                "<i>inside the selected region</i>, or <i>anywhere on your sequence</i>, as specified.<br><br>" +
                "For either option, primers which partially match the specified region will not be found.<br><br>" +
                "Note that <i>Test with Saved Primers</i> only searches stand alone primer documents in Geneious. If your " +
                "primers are annotated on a sequence, you must extract them into a folder to test " +
                "against a different sequence.<br><br>" +
                "<b>Example:</b><br>" +
                "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("searchPrimersExample.png").getOriginalIcon()) + "\"><br>" +
                "If primers are available in Geneious Prime which match a sequence as shown above, " +
                "then the settings shown below would give the following results:<br><br>" +
                "<table>" +
                "<tr><td><b>Setting</b></td><td><b>Primers found</b></td></tr>" +
                "<tr><td>"+amplifyTargetText+" \u00b1 <b>40</b> bp</td><td>A, B, E and F</td></tr>" +
                "<tr><td>"+amplifyTargetText+" \u00b1 <b>20</b> bp</td><td>B and E</td></tr>" +
                "<tr><td>"+amplifyTargetText+" \u00b1 <b> 0</b> bp</td><td>B and E</td></tr>" +
                "<tr><td>Find primers that bind <b>inside the selected region</b></td><td>B, C, D and E</td></tr>" +
                "<tr><td>Find primers that bind <b>anywhere on the sequence</b></td><td>A, B, C, D, E and F</td></tr>" +
                "</table></body></html>");
    }

}

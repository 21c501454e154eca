/*
 * Builds the settings panel for searching saved oligo documents that bind to the selected
 * sequences, and supplies those settings through PrimerDesignParameters. The constructor adds the
 * controls in display order and wires listeners that keep dependent controls consistent: pairs
 * needs both directions, the ± field needs amplify mode, and product size needs pairs. It then
 * runs those listeners once so the initial state matches the defaults. The source choice resolves
 * to explicit documents, all cached oligos, or the oligos held in the writable databases of the
 * selected documents, with a folder placeholder standing for the last case. getSearchInput, the
 * interval getters and getValidationError all read the live control values at call time.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerSearchInput;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.text.WordUtils;
import org.virion.jam.util.SimpleListener;

/**
 * Every PrimerDesignParameters getter reads the current option values when called, so the results
 * follow whatever the user has changed since construction.
 */
public class SearchPrimersOptions extends OptionsWithCitation implements PrimerDesignParameters {

    /**
     * Keys of the two choices in the binding-region combo box.
     */
    public static final String bindInsideOptionKey = "bindInside";
    public static final String bindAnywhereOptionKey = "bindAnywhere";

    /**
     * Keys of the option controls and of the two region radio choices.
     */
    public static final String bindingRegionComboOptionKey = "bindingRegionComboOption";
    public static final String expandedRegionOptionKey = "expandedRegionOption";
    public static final String amplifyWithExtendedOptionKey = "amplifyWithExtendedOption";
    public static final String regionRadioOptionKey = "regionRadioOption";
    public static final String findInRegionOptionKey = "findInRegionOption";

    public static final String amplifyTargetLabel = "Amplify/target selected region";

    /**
     * Kept as a field because getIntervals and getPartnerIntervals compare the radio value against
     * it, and the annotation listener enables or disables it.
     */
    private final Options.OptionValue amplifyExtendedValue;
    /**
     * Compared against the combo value in getIntervals, and disabled in the constructor when there
     * is no selection.
     */
    private final Options.OptionValue bindInsideValue;
    private final Options.BooleanOption forwardOption;
    private final Options.BooleanOption reverseOption;
    private final Options.BooleanOption pairsOption;
    private final Options.BooleanOption probeOption;
    private final Options.RadioOption<Options.OptionValue> regionRadioOption;
    private final Options.IntegerOption expandedRegionOption;
    private final Options.ComboBoxOption<Options.OptionValue> bindingRegionComboOption;
    private final SequenceSelectionInfo selectionInfo;
    private final DocumentSelectionOption sourceOption;
    /**
     * Offered as the folder choice in sourceOption. When it is the only selected document,
     * getSourceNames and getSourceDocuments replace it with the oligos in databaseServices.
     */
    private final AnnotatedPluginDocument folderPlaceholder;
    /**
     * The writable databases that hold the selected documents. Their count decides the folder
     * suffix, the summary wording and where oligos are retrieved from.
     */
    private final Set<WritableDatabaseService> databaseServices;
    private final ConstraintOptions constraintOptions;
    private final AlignmentOptions alignmentOptions;
    /**
     * Assigned only in the constructor, and read by getConstraint.
     */
    private MismatchOptions mismatchOptions;

    /**
     * Delegates with an empty document array and the selection info built from it, so it passes
     * through the same zero-length check as the main constructor.
     */
    public SearchPrimersOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], SequenceSelectionInfo.fromSelection(new AnnotatedPluginDocument[0], null));
    }

    public SearchPrimersOptions(AnnotatedPluginDocument[] selectedPluginDocuments, SequenceSelectionInfo selectionInfo) throws DocumentOperationException {
        // Fails before any control is added when selectionInfo reports a minimum length of zero.
        if(selectionInfo.minLength == 0) {
            throw new DocumentOperationException("Invalid input - one or more sequences was zero length!");
        }
        this.selectionInfo = selectionInfo;

        // The looked-up text is shown as an HTML label at the top only when it is non-null and
        // non-empty.
        String validationText = com.nordedex.geneious.common.e.c.i().d("BETA_FEEDBACK_TEST_PRIMERS");
        if (validationText != null && validationText.length() > 0) {
            addLabel("<html><body>" + validationText + "<br><br></body></html>");
        }

        // Must run before getFolderSuffix, which reads this field to build the placeholder label.
        databaseServices = findWritableDatabases(selectedPluginDocuments);

        String folderSuffix = getFolderSuffix();
        //The placeholder will be replaced at test time
        folderPlaceholder = DocumentSelectionOption.getOptionPlaceholder("Use Current Folder" + folderSuffix, "primerDesign");
        // The value starts as FolderOrDocuments.EMPTY, which the source resolvers treat as all
        // cached oligos. The placeholder is the single extra choice offered.
        sourceOption = addPrimerSelectionOption("primerSourceOption", "Source:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<AnnotatedPluginDocument>singletonList(folderPlaceholder));
        sourceOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        // Treats an empty selection as everything, matching how getSourceDocuments resolves an
        // empty list.
        sourceOption.setAllDocumentsUsedWhenNothingSelected(true);
        final Option sourceSummaryOption = addLabel("");
        JLabel sourceSummaryLabel = (JLabel) sourceSummaryOption.getComponent();
        // Makes the summary label italic and one point smaller than its default font.
        sourceSummaryLabel.setFont(sourceSummaryLabel.getFont().deriveFont(Font.ITALIC, sourceSummaryLabel.getFont().getSize() - 1));

        // Recomputes the summary on every source change and hides the label when the summary is
        // empty. With the placeholder selected this may run a database query each time.
        SimpleListener updateSourceSummaryListener = () -> {
            String source = getSourceSummary();
            sourceSummaryOption.setValue(source);
            sourceSummaryOption.setVisible(!source.isEmpty());
        };
        sourceOption.addChangeListener(updateSourceSummaryListener);

        // Forward, Reverse and Pairs Only share one row under the "Annotate:" caption, and Probe
        // sits on its own row.
        beginAlignHorizontally("Annotate:", false);
        forwardOption = addBooleanOption("testLeft", "Forward", true);
        reverseOption = addBooleanOption("testRight", "Reverse", true);
        pairsOption = addBooleanOption("testAsPairs", "Pairs Only", false);
        endAlignHorizontally();
        probeOption = addBooleanOption("testProbe", "Probe", false);

        final Interval singleInterval = selectionInfo.firstInterval;
        // The number of intervals in the selection, or 0 when there is no selection range.
        int selectionPartCount = selectionInfo.selectionRange == null ? 0 : selectionInfo.selectionRange.getResidueIntervals().size();

        //noinspection ConstantConditions
        boolean plural = (singleInterval != null && selectionInfo.getSingleIndex() == null) || selectionPartCount > 1;
        String plurality = plural? "s" : "";
        // The "anywhere" label's plural depends only on how many documents are selected, not on
        // the selection.
        String many = selectedPluginDocuments.length > 1 ? "s" : "";

        bindInsideValue = new Options.OptionValue(bindInsideOptionKey, "inside the selected region" + plurality);
        Options.OptionValue bindAnywhereValue = new Options.OptionValue(bindAnywhereOptionKey, "anywhere on the sequence" + many);

        Options.OptionValue[] bindValues = new Options.OptionValue[]{bindInsideValue, bindAnywhereValue};
        // Defaults to binding inside the selection.
        bindingRegionComboOption = addComboBoxOption(bindingRegionComboOptionKey, "", bindValues, bindValues[0]);

        Options.OptionValue findInRegionValue = new Options.OptionValue(findInRegionOptionKey, "Find primers that bind");
        amplifyExtendedValue = new Options.OptionValue(amplifyWithExtendedOptionKey, amplifyTargetLabel + plurality);
        Options.OptionValue[] regionValues = new Options.OptionValue[]{findInRegionValue, amplifyExtendedValue};
        // Defaults to finding primers that bind, not to amplifying.
        regionRadioOption = addRadioOption(regionRadioOptionKey, "Region:", regionValues, regionValues[0], Options.Alignment.VERTICAL_ALIGN);

        regionRadioOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        // Pairs and amplifying need both directions, so clearing either one unticks and disables
        // Pairs Only and disables the amplify choice. This runs only on change, which is
        // consistent here because both boxes start ticked.
        SimpleListener newAnnotationListener = () -> {
            boolean areBothDirectionsChosen = (Boolean)forwardOption.getValue() && (Boolean)reverseOption.getValue();
            pairsOption.setEnabled(areBothDirectionsChosen);
            if(!areBothDirectionsChosen) {
                pairsOption.setValue(false);
            }
            amplifyExtendedValue.setEnabled(areBothDirectionsChosen);
        };
        forwardOption.addChangeListener(newAnnotationListener);
        reverseOption.addChangeListener(newAnnotationListener);

        // The largest flank any selected interval allows. It stays 0 when nothing is selected,
        // which caps the ± field at 0.
        int maxExpandedValue = 0;
        {
            if(singleInterval != null) {
                maxExpandedValue = calculateExpansion(selectionInfo, singleInterval);
            }
            else if(selectionInfo.selectionRange != null) {
                SequenceAnnotationGenerator.SelectionRange selectionRange = selectionInfo.selectionRange;
                // Walks the linked chain of selection ranges through getNext. The +1 turns each
                // range's inclusive last residue into the exclusive end that Interval uses.
                while(selectionRange != null) {
                    maxExpandedValue = Math.max(maxExpandedValue, calculateExpansion(selectionInfo,
                            new Interval(selectionRange.getFirstSelectedResidue(), selectionRange.getLastSelectedResidue() + 1)));
                    selectionRange = selectionRange.getNext();
                }
            }
            else {
                // Without a selection both region-based choices are disabled, which leaves only
                // "anywhere on the sequence".
                bindInsideValue.setEnabled(false);
                amplifyExtendedValue.setEnabled(false);
            }
        }


        // The default is the smaller of the maximum and 100, and the range is 0 to the maximum.
        // For example, a maximum of 40 gives a default of 40, while a maximum of 5000 gives a
        // default of 100.
        expandedRegionOption = addIntegerOption(expandedRegionOptionKey, "±", Math.min(maxExpandedValue, 100), 0, maxExpandedValue);
        expandedRegionOption.setUnits("bp");

        // The combo box is shown only under the "Find primers that bind" choice.
        regionRadioOption.addDependent(findInRegionValue, bindingRegionComboOption, true);
        Option bindingHelpOption = createBindingHelpOption();

        // The ± field and the help button are laid out beside the amplify choice.
        regionRadioOption.addLayoutDependent(amplifyExtendedValue, expandedRegionOption);
        regionRadioOption.addLayoutDependent(amplifyExtendedValue, bindingHelpOption);
        regionRadioOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        // The ± field is editable only while the amplify choice is selected.
        SimpleListener rangeToTestListener = () -> expandedRegionOption.setEnabled(regionRadioOption.getValue() == amplifyExtendedValue);
        regionRadioOption.addChangeListener(rangeToTestListener);

        mismatchOptions = new MismatchOptions(this, "Mismatches:");
        addChildOptions("mismatchOptions", "", "", mismatchOptions);

        // Alignment options exist only when exactly one alignment document is selected. Otherwise
        // the field is null, and getAlignmentOptions returns null.
        if(selectedPluginDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(selectedPluginDocuments[0].getDocumentClass())) {
            alignmentOptions = new AlignmentOptions(this, selectedPluginDocuments[0], false, selectionInfo.isPartialSelection());
        } else {
            alignmentOptions = null;
        }

        // Built from the same selection info, and shown as a collapsible section.
        constraintOptions = new ConstraintOptions(this.selectionInfo);
        addCollapsibleChildOptions("constraintRegion", "Constraints", "Limits which primers are annotated on the sequence", constraintOptions, true, true);

        // Product size applies only when testing as pairs. The immediate call sets its initial
        // enabled state.
        SimpleListener pcrChangeListener = () -> constraintOptions.setProductSizeEnabled(pairsOption.getValue());
        pairsOption.addChangeListener(pcrChangeListener);
        pcrChangeListener.objectChanged();

        // These initial runs make the summary and the ± enabled state match the defaults without
        // waiting for a change event.
        updateSourceSummaryListener.objectChanged();
        rangeToTestListener.objectChanged();
    }

    /**
     * On circular sequences the flank can wrap, so it is the longest sequence length minus the
     * selection length: 1000 minus 200 gives 800. On linear sequences it is the larger of the
     * bases before and after the selection: [100,300) on a length of 1000 gives max(100, 700) =
     * 700.
     */
    private int calculateExpansion(SequenceSelectionInfo sequenceInfo, Interval selectionInterval) {
        if(sequenceInfo.anyCircular) {
            return sequenceInfo.maxLength - selectionInterval.getLength();
        }
        int selectionStart = selectionInterval.getMin();
        int selectionEnd = selectionInterval.getMaxExclusive();
        return Math.max(selectionStart, sequenceInfo.maxLength - selectionEnd);
    }

    /**
     * For each document, uses its own database or, if it has none, the service whose id is stored
     * in "original_database_uid". Only writable databases are kept, and the set removes
     * duplicates.
     */
    private HashSet<WritableDatabaseService> findWritableDatabases(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        HashSet<WritableDatabaseService> result = new HashSet<>();
        for (AnnotatedPluginDocument pluginDocument : annotatedPluginDocuments) {
            DatabaseService databaseService = pluginDocument.getDatabase();
            if(databaseService == null) {
                Object originalService = pluginDocument.getFieldValue("original_database_uid");
                if(originalService != null) {
                    // The stored field value is cast to String, so any other type would throw
                    // ClassCastException here.
                    GeneiousService service = PluginUtilities.getGeneiousService((String) originalService);
                    if(service instanceof DatabaseService) {
                        databaseService = (DatabaseService)service;
                    }
                }
            }
            if(databaseService instanceof WritableDatabaseService) {
                result.add((WritableDatabaseService)databaseService);
            }
        }
        return result;
    }

    /**
     * One database gives " (folder name)", several give " (multiple)", and none give an empty
     * suffix.
     */
    private String getFolderSuffix() {
        String folderSuffix = "";
        if(databaseServices.size() == 1) {
            folderSuffix = " (" + databaseServices.iterator().next().getFolderName() + ")";
        }
        else if(databaseServices.size() > 1) {
            folderSuffix = " (multiple)";
        }
        return folderSuffix;
    }

    /**
     * Joins the source names into gray HTML with lines of about 60 characters. For example,
     * ["Fwd1","Rev1","Probe"] becomes "Fwd1, Rev1 and Probe". The length check counts any "<br>"
     * tags that wrapping has already inserted.
     */
    private String getSourceSummary() {
        List<String> sourceNames = new ArrayList<String>(getSourceNames());

        if(sourceNames.isEmpty()) {
            return "";
        }

        StringBuilder toReturn = new StringBuilder();
        toReturn.append("<html><body><font color='gray'>");

        String closing = "  </font></body></html>";
        // This limit is fixed. firstPart holds only the current line, so each flush effectively
        // starts a fresh 60-character budget.
        int remaining = 60;
        // Breaks single names longer than 60 characters, including long words, with "<br>".
        String firstPart = WordUtils.wrap(sourceNames.remove(0), remaining, "<br>", true);

        for(int i = 0; i < sourceNames.size(); i++) {
            String toDocument = sourceNames.get(i);

            //if the summary plus the next name will fit.
            if(firstPart.length() + toDocument.length() < remaining) {
                String comma = i == sourceNames.size() - 1 ? " and " : ", ";
                firstPart += comma + toDocument;
            }
            else {  //chunk
                // When the name does not fit, the current line is flushed with a separator that
                // ends in a line break, and the name starts the next line. The last name is
                // preceded by "and".
                String comma = i == sourceNames.size() - 1 ? "<br>and " : ",<br>";
                toReturn.append(firstPart).append(comma);
                firstPart = WordUtils.wrap(toDocument, remaining, "<br>", true);
            }
        }
        toReturn.append(firstPart).append(closing);

        return toReturn.toString();
    }

    @Override
    public List<Interval> getIntervals(int ignored) {
        if(!regionRadioOption.getValue().equals(amplifyExtendedValue) && !bindingRegionComboOption.getValue().equals(bindInsideValue)) {
            return null;
        }
        if(selectionInfo.selectionRange == null) {
            return null;
        }

        return selectionInfo.selectionRange.getResidueIntervals(ignored);
    }

    @Override
    public Interval getInterval() {
        return null;
    }

    @Override
    public List<Interval> getPartnerIntervals(int ignored) {
        boolean amplifyWithExtendedSelected= regionRadioOption.getValue().equals(amplifyExtendedValue);

        List<Interval> toReturn = new ArrayList<Interval>();
        if(amplifyWithExtendedSelected) {
            int expansion = expandedRegionOption.getValue();
            SequenceAnnotationGenerator.SelectionRange selectionRange = selectionInfo.selectionRange;
            if(selectionRange != null) {
                List<Interval> intervals = selectionRange.getResidueIntervals(ignored);
                for(Interval primerBindingSites : intervals) {
                    int length = selectionInfo.getSequenceLength(ignored);
                    int start = primerBindingSites.getMin() - expansion;
                    int end = primerBindingSites.getMaxExclusive() + expansion;
                    while(start < 0 && selectionInfo.isSequenceCircular(ignored)) {
                        start += length;
                        end += length;
                    }
                    Interval expanded = new Interval(start, end);
                    toReturn.add(expanded);
                }
            }
        }
        return toReturn.isEmpty() ? null : toReturn;
    }

    @Override
    public Interval getPartnerInterval() {
        // The partner interval is the product size range from the constraints.
        return constraintOptions.getProductSizeInterval();
    }

    @Override
    public PrimerConstraint getConstraint() {
        return mismatchOptions.createMismatchConstraint();
    }

    @Override
    public boolean isCircular() {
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
    public boolean isStrandSpecific() {
        return false;
    }

    @Override
    public PrimerSearchInput getSearchInput() throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = getSourceDocuments();
        return new PrimerSearchInput(toExistingOligoOptions(documents), ((Boolean)forwardOption.getValue()).booleanValue(), ((Boolean)reverseOption.getValue()).booleanValue(), ((Boolean) (probeOption.getValue())).booleanValue(), pairsOption.getValue());
    }

    /**
     * Produces names for display only. An empty selection gives one "all oligos" line. With only
     * the placeholder and exactly one database, it queries that folder for oligo-type documents,
     * excluding subfolders. With any other database count it lists the folder names instead.
     */
    private List<String> getSourceNames() {
        List<AnnotatedPluginDocument> documents;
        documents = new ArrayList<AnnotatedPluginDocument>(sourceOption.getDocuments());
        if(documents.isEmpty()) {
            return Collections.singletonList("All Oligos in Geneious Prime");
        }
        if(documents.size() == 1 && documents.get(0).equals(folderPlaceholder)) {
            if(databaseServices.size() != 1) {
                String folderNames = StringUtilities.join(", ", databaseServices.stream().map(WritableDatabaseService::getFolderName).collect(Collectors.toSet()));
                return Collections.singletonList("All Oligos in " + folderNames);
            }
            Map<String, Object> params = Collections.singletonMap("includeSubfolders", (Object)Boolean.FALSE);
            Query query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new String[]{DocumentType.OLIGO_DOC_TYPE.humanReadableName}, params);
            try {
                documents = databaseServices.iterator().next().retrieve(query, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                // A failed query is logged and turned into a one-line message, so the summary
                // never throws.
                com.nordedex.geneious.common.b.b.e(e.getMessage());
                e.printStackTrace();
                return Collections.singletonList("Couldn't get all primers in " + databaseServices.iterator().next().getFolderName());
            }
        }
        // Takes at most six names. If there are more documents, it keeps three and adds a count:
        // ten documents give three names plus "7 other oligos". Exactly six documents are all
        // listed.
        List<String> names = documents.stream().limit(6).map(AnnotatedPluginDocument::getName).collect(Collectors.toList());
        if(documents.size() > names.size()) {
            names = names.subList(0, 3);
            names.add((documents.size() - names.size()) + " other oligos");
        }
        return names;
    }

    /**
     * Mirrors getSourceNames but reads the oligo cache. An empty set passed to
     * getPrimersFromDatabases means no database filter, so the placeholder with no writable
     * databases also yields every cached oligo.
     */
    private List<AnnotatedPluginDocument> getSourceDocuments() {
        List<AnnotatedPluginDocument> sourceDocuments = new ArrayList<AnnotatedPluginDocument>(sourceOption.getDocuments());
        if(sourceDocuments.isEmpty()) {
            sourceDocuments.addAll(getPrimersFromDatabases(Collections.emptySet()));
        } else if(sourceDocuments.size() == 1 && sourceDocuments.get(0).equals(folderPlaceholder)) {
            sourceDocuments.clear();
            sourceDocuments.addAll(getPrimersFromDatabases(databaseServices));
        }
        return sourceDocuments;
    }

    /**
     * Oligos whose sequence is empty are dropped.
     */
    private static List<ExistingOligoOptionValue> toExistingOligoOptions(List<AnnotatedPluginDocument> annotatedPluginDocuments) throws DocumentOperationException {
        List<ExistingOligoOptionValue> toReturn = new ArrayList<ExistingOligoOptionValue>();
        for (AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
            ExistingOligoOptionValue oligo = ExistingOligoOptionValue.create(annotatedPluginDocument.getName(), new OligoDocumentSource(annotatedPluginDocument));
            if(oligo.getSequence().length() > 0) {
                toReturn.add(oligo);
            }
        }
        return toReturn;
    }

    /**
     * Filters the cached oligos by database when any databases are given, then keeps those with a
     * non-empty binding sequence. The parallel filter counts load failures in an AtomicInteger,
     * and any failure aborts with an IllegalStateException. The cast assumes the cache holds only
     * oligo documents.
     */
    private static List<AnnotatedPluginDocument> getPrimersFromDatabases(Set<WritableDatabaseService> databases) {
        // Access documents from the cache
        List<AnnotatedPluginDocument> cachedDocuments = OligoDocumentCache.getInstance().getDocuments();
        Set<AnnotatedPluginDocument> annotatedDocuments;
        if(databases.isEmpty()) {
            long start = com.nordedex.geneious.common.b.b.a();
            // The HashSet removes duplicates, but it does not keep the cache order.
            annotatedDocuments = new HashSet<AnnotatedPluginDocument>(cachedDocuments);
            com.nordedex.geneious.common.b.b.a(start, 200, "get all primers");
        } else {
            long start = com.nordedex.geneious.common.b.b.a();
            annotatedDocuments = cachedDocuments.parallelStream().filter(doc -> databases.contains(doc.getDatabase())).collect(Collectors.toSet());
            com.nordedex.geneious.common.b.b.a(start, 200, "get primers in specified databases (" + databases.size() + ")");
        }

        long start = com.nordedex.geneious.common.b.b.a();
        final AtomicInteger errorCount = new AtomicInteger(0);
        ArrayList<AnnotatedPluginDocument> oligoDocs = annotatedDocuments.parallelStream().filter(annotatedDocument -> {
            try {
                return ((OligoSequenceDocument)annotatedDocument.getDocument()).getBindingSequence().length() > 0;
            } catch (DocumentOperationException e) {
                errorCount.incrementAndGet();
                return false;
            }
        }).collect(Collectors.toCollection(ArrayList::new));
        com.nordedex.geneious.common.b.b.a(start, 200, "checking all oligos");
        if(errorCount.get() > 0) {
            throw new IllegalStateException("Couldn't get " + errorCount.get() + " primers from cached documents");
        }
        return oligoDocs;
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }
        String errorMessage = getValidationError();
        if(errorMessage == null) {
            return true;
        } else if(!errorMessage.isEmpty()) {
            if(p.k()) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(errorMessage));
            }
            Dialogs.showMessageDialog(errorMessage, "Invalid Values", null, Dialogs.DialogIcon.INFORMATION);
        }

        return false;
    }

    /**
     * @return null if there are no validation errors, empty string if an error has already been presented to the user, or the error message
     */
    public String getValidationError() {
        // Pairs Only alone does not count as a primer type.
        if (!(Boolean)forwardOption.getValue() && !(Boolean)reverseOption.getValue() && !(Boolean)probeOption.getValue()) {
            return "<b>No primer types specified.</b><br><br>Please specify what type of primers you would like " + com.nordedex.geneious.common.G.d() + " to look for and annotate - Forward, Reverse and/or Probe.";
        }
        PrimerSearchInput searchInput;
        try {
            // Building the search input loads every source document, and a load failure becomes
            // the returned message.
            searchInput = getSearchInput();
        } catch (DocumentOperationException e) {
            return "<b>There was an error loading one or more of your primers.</b><br><br>" + e.getMessage();
        }
        // Owner for the confirmation dialogs below. It is null when the panel is not inside a
        // Dialog.
        Dialog parentDialog = findParentDialog(getPanel());

        SearchIndexMonitor indexMonitor = new SearchIndexMonitor();
        List<ExistingOligoOptionValue> oligos = searchInput.getOligos();

        // With no oligos, indexing is checked first. If indexing has finished, the message
        // distinguishes the whole-database source (EMPTY) from selected folders.
        if(oligos.isEmpty()) {
            if(!indexMonitor.waitForIndexing()) {
                return "<b>Primer loading incomplete, please try again later.</b><br><br>Your primers are still being indexed, which might take some time after starting " + com.nordedex.geneious.common.G.d() + " (depending on the size of your database). Please try again later.";
            }

            if(sourceOption.getValue() == DocumentSelectionOption.FolderOrDocuments.EMPTY) {
                return "<b>No primers in your database.</b><br><br>" + com.nordedex.geneious.common.G.d() + " can only use sequences of document type <i>" + DocumentType.OLIGO_DOC_TYPE.humanReadableName + "</i>. If your primers are annotated on a sequence, you must extract them into a folder to test against a different sequence.";
            }
            return "<b>No primers in the selected folder" + (databaseServices.size() > 1 ? "s" : "") + ".</b><br><br>Please select a folder or folders which contains at least one primer document. If your primers are annotated on a sequence, you must extract them into a folder to test against a different sequence.";
        }
        // With some oligos but indexing still running, the user may continue or cancel. Cancelling
        // returns "" so no second dialog follows. When p.k() is true, this step is skipped and
        // checking continues.
        if(!indexMonitor.waitForIndexing()) {
            if(!p.k() && !Dialogs.showContinueCancelDialog("<b>Geneious is still indexing your primer documents.</b><br><br>Some primers in your database may not be tested. Do you want to continue anyway?", "Still Indexing", parentDialog, Dialogs.DialogIcon.WARNING)) {
                return "";
            }
        }
        // Invalid oligos are listed by their quoted source names.
        List<ExistingOligoOptionValue> incorrectOligos = DocumentValidator.findInvalidOligos(oligos);
        if (!incorrectOligos.isEmpty()) {
            return "<b>Some primers are invalid.</b><br><br>The following primers are in an invalid state (annotation length different from binding sequence length, or binding annotation has a multi-interval annotation). Please exclude them from your testing, or else rerun <i>Convert To Oligo</i> on those documents.<br><br>" + StringUtilities.humanJoin(incorrectOligos.stream().map(input -> "\"" + input.getSource().getName() + "\"").collect(Collectors.toList()));
        }
        // Warns above 1000 oligos, or above 100 when testing pairs. For example, 150 oligos with
        // Pairs Only gives a warning, while 150 without it does not.
        if(oligos.size() > 1000 || (pairsOption.getValue() && oligos.size() > 100)) {
            if(!Dialogs.showContinueCancelDialog("<b>Testing many primers" + (pairsOption.getValue() ? " as pairs" : "") + ".</b><br><br>Testing " + (pairsOption.getValue() ? "primers as pairs for " : "") + oligos.size() + " primers will take a long time and might cause " + com.nordedex.geneious.common.G.d() + " to hang. Do you want to continue anyway?", com.nordedex.geneious.common.G.d() + " might hang", parentDialog, Dialogs.DialogIcon.WARNING)) {
                return "";
            }
        }
        return null;
    }

    /**
     * Walks up the ancestors from the panel's parent and returns the first Dialog found, or null
     * if there is none.
     */
    private static Dialog findParentDialog(Component panel) {
        Container parent = panel.getParent();
        while(parent != null && !(parent instanceof Dialog)) {
            parent = parent.getParent();
        }
        return (Dialog)parent;
    }

    /**
     * The given documents are used as-is by getSourceDocuments unless the list is empty or holds
     * only the placeholder.
     */
    public void setSourceDocuments(List<AnnotatedPluginDocument> documentsToTest) {
        sourceOption.setValue(new DocumentSelectionOption.FolderOrDocuments(documentsToTest));
    }

    /**
     * The example table in this help text relies on the bundled image loaded through
     * IconUtilities.
     */
    private Option createBindingHelpOption() {
        return addHelpButtonOption("Binding Region Help",
                "<html><body>" +
                "If <b>Amplify/target the selected region</b> is selected, Geneious Prime will search for inward facing primers to amplify or target the selected region of your selected sequence/s." +
                "<br><br>" +

                "Primers will be tested against the areas of sequence that border your selected region by the specified number of nucleotides up and downstream of your selection." +
                "<br><br>" +
                "To only find primers which exactly amplify the selected region enter 0 bp in the ± field. This will lock the position of the 5’ end of forward and reverse primers to the appropriate edge of your selection. Primers which exactly amplify the selected region will also be found when a larger number of nucleotides is specified for the border region." +
                "<br><br>" +
                "If <b>Find primers that bind</b> is selected, Geneious Prime will search for any primers which bind either <i>inside the selected region</i>, or <i>anywhere on your sequence</i>, as specified." +
                "<br><br>" +
                "For either option, primers which partially match the specified region will not be found." +
                "<br><br>" +
                "Note that <i>Test with Saved Primers</i> only searches stand alone primer documents in Geneious. If your primers are annotated on a sequence, you must extract them into a folder to test against a different sequence." +
                "<br><br>" +

                "<b>Example:</b>" +
                "<br>" +
                "<img src=\""+ IconUtilities.createIconUrl(IconUtilities.getIcons("searchPrimersExample.png").getOriginalIcon()) + "\">" +
                "<br>" +
                "If primers are available in Geneious Prime which match a sequence as shown above, then the settings shown below would give the following results:" +
                "<br><br>" +

                "<table>" +
                "<tr><td><b>Setting</b></td><td><b>Primers found</b></td></tr>" +
                "<tr><td>Amplify/target selected region ± <b>40</b> bp</td><td>A, B, E and F</td></tr>" +
                "<tr><td>Amplify/target selected region ± <b>20</b> bp</td><td>B and E</td></tr>" +
                "<tr><td>Amplify/target selected region ± <b> 0</b> bp</td><td>B and E</td></tr>" +
                "<tr><td>Find primers that bind <b>inside the selected region</b></td><td>B, C, D and E</td></tr>" +
                "<tr><td>Find primers that bind <b>anywhere on the sequence</b></td><td>A, B, C, D, E and F</td></tr>" +
                "</table>" +
                "</body></html>");
    }
}

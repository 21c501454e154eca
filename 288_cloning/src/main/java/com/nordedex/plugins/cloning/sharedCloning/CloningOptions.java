/*
 * Builds the options panel shared by cloning operations. It lets the user order insert tags, pick
 * an enzyme and circularity, and choose what extra documents to save. Each change to these options
 * runs updateOptions, which asks the helper to recompute products, rebuilds the tag menu,
 * refreshes the warning summary and redraws the ligation preview. The suppressChanges flag must be
 * true for an update to proceed, and it is held false while one runs. Subclasses supply the enzyme
 * list, the enzyme set, the first insert's enzymes and whether primers and backbone annotations
 * apply. In workflow mode a placeholder tag stands in for real inserts, and the warning dialogs
 * are skipped.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.options.TagPanel;
import com.nordedex.plugins.cloning.PlaceholderTag;
import com.nordedex.plugins.cloning.VectorAndInsertOptions;
import com.nordedex.plugins.primerDesign.TmOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.virion.jam.util.SimpleListener;

public abstract class CloningOptions extends VectorAndInsertOptions {

    /**
     * Computes the cloning products for the current tags and enzyme set, and supplies the
     * warnings, sequence wrappers and insert tags read back by this panel.
     */
    protected final AbstractCloningProduct<? extends CloningSequenceWrapper> helper;

    private final BooleanOption savePrimersOption;
    private final BooleanOption saveIntermediateProductsOption;
    private final BooleanOption saveInSubfolderOption;
    protected final StringOption subFolderNameOption;
    protected ComboBoxOption<OptionValue> enzymesOption;
    protected BooleanOption circularProductOption;

    private LabelOption warningsLabel;
    private ButtonOption warningsButtonOption;
    private TmOptions tmOptions;
    /**
     * Stays false until refreshTags has run once; until then getTagDocuments returns the raw
     * inserts rather than mapping tags to documents.
     */
    private boolean tagsInitialised = false;

    public CloningOptions(AnnotatedPluginDocument[] documents, AbstractCloningProduct<? extends CloningSequenceWrapper> helper, String savePreferenceKeySuffix) throws DocumentOperationException {
        this(documents, helper, savePreferenceKeySuffix, false);
    }

    public CloningOptions(AnnotatedPluginDocument[] documents, AbstractCloningProduct<? extends CloningSequenceWrapper> helper, String savePreferenceKeySuffix, boolean workflowMode) throws DocumentOperationException {
        super(documents, savePreferenceKeySuffix, workflowMode);
        this.helper = helper;

        // enzymesOption and circularProductOption are assigned only in initOptions, so they must
        // already exist when super(...) returns or these listener calls fail. Changing either one
        // recalculates the backbone.
        SimpleListener refreshListener = createRefreshListener();
        enzymesOption.addChangeListener(refreshListener);
        circularProductOption.addChangeListener(refreshListener);

        SimpleListener updateListener = createUpdateListener();
        // Runs only while suppressChanges is true, and clears it during the work so that setTags
        // and applyCircularDefault do not start a nested update. The flag is set back to true
        // before the non-backbone update listener fires.
        insertTagOption.addChangeListener(() -> {
            if (suppressChanges) {
                suppressChanges = false;
                // When the leftmost tag is selected, the tags are reordered around the backbone
                // tag.
                if(isLeftmostSelected()) {
                    setTags(orderTags(getBackboneTag()));
                }
                applyCircularDefault();
                suppressChanges = true;
                updateListener.objectChanged();
            }
        });

        beginAlignHorizontally("", false);
        // The warning label and its Details button stay hidden until updateWarnings finds at least
        // one warning. The button opens the full dialog without treating failures as blocking.
        warningsLabel = (LabelOption) addLabel("", false, false);
        warningsButtonOption = addButtonOption("warningsButton", "", "Details");
        warningsButtonOption.addActionListener(ev -> checkWarnings(false));
        warningsLabel.setVisible(false);
        warningsButtonOption.setVisible(false);
        endAlignHorizontally();

        savePrimersOption = addBooleanOption("savePrimers", "Save used primers", true);
        // The primer checkbox is shown only for subclasses whose getBackboneTagFromSelection is
        // true, which is the same condition under which initOptions builds the primer options.
        savePrimersOption.setVisible(getBackboneTagFromSelection());

        saveIntermediateProductsOption = addBooleanOption("saveIntermediateProducts", "Save intermediate products", false);

        beginAlignHorizontally(" ", false);
        saveInSubfolderOption = addBooleanOption("saveInSubfolder", "Save in sub-folder:", false);
        // The folder name defaults to the operation name and is attached to the sub-folder
        // checkbox as its dependent.
        subFolderNameOption = addStringOption("subFolderName", "", getOperationName(), "Folder Name");
        endAlignHorizontally();
        subFolderNameOption.setFillHorizontalSpace(false);
        saveInSubfolderOption.addDependent(subFolderNameOption, true, false);

        // Workflows have no sub-folder choice, so the checkbox is forced to false and both
        // controls, along with the warnings label, are hidden.
        if(workflowMode) {
            warningsLabel.setVisible(false);
            saveInSubfolderOption.setValue(false);
            saveInSubfolderOption.setVisible(false);
            subFolderNameOption.setVisible(false);
        }
    }

    /**
     * Populates the insert tag select menu's items.
     */
    protected void refreshTags() {
        // In workflow mode no real inserts exist yet, so a single PlaceholderTag fills the menu;
        // updateOptions swaps it for the helper's sequence wrappers once they are available.
        if(workflowMode) {
            List<CloningTag> tags1 = new ArrayList<>();
            tags1.add(new PlaceholderTag());
            setTags(tags1);
        } else {
            setTags(createTags(inserts));
            insertTagOption.setBackboneTag(getBackboneTag());
        }
        tagsInitialised = true;
    }

    protected SimpleListener createRefreshListener() {
        return () -> updateOptions(true, false);
    }

    protected SimpleListener createUpdateListener() {
        return () -> updateOptions(false, false);
    }

    @Override
    protected void updateTags() {
        // Clears suppressChanges so that the superclass and the setCircularProduct call below do
        // not trigger updateOptions, then restores it before the explicit update.
        suppressChanges = false;
        super.updateTags();

        CloningTag backboneTag = getBackboneTag();
        // Parsed as (backboneTag != null) != isCircular(). For example, a backbone is set while
        // the product is still linear: true != false gives true, so the update below recalculates
        // the backbone.
        boolean circularUpdated = backboneTag != null != isCircular();

        setCircularProduct(backboneTag != null);
        // With a backbone the product must be circular, so the checkbox is locked. The backbone
        // tag itself stays selectable only when it is leftmost or nothing is selected.
        if(backboneTag != null) {
            circularProductOption.setEnabled(false);
            getTags().forEach(t -> t.setEnabled(true));
            backboneTag.setEnabled(isLeftmostSelected() || isNoneSelected());
        } else {
            circularProductOption.setEnabled(true);
            getTags().forEach(t -> t.setEnabled(true));
        }

        suppressChanges = true;
        updateOptions(circularUpdated, false);

        // Reattaches fresh refresh and update listeners to the helper's listener target after each
        // tag update, when that target exists.
        if(helper.getListenerTarget() != null) {
            helper.getListenerTarget().setListeners(createRefreshListener(), createUpdateListener());
        }
    }

    @Override
    protected JPanel createPanel() {
        ((JComboBox)enzymesOption.getComponent()).setMaximumRowCount(10);
        ((JLabel)warningsLabel.getComponent()).setForeground(new Color(0x9F0000));
        // Caps the enzyme dropdown at ten visible rows and colours warning text dark red before
        // the superclass builds the panel.
        return super.createPanel();
    }

    public void updateOptions(boolean updateBackbone, boolean updateProductAnnotations) {
        // A placeholder left over from workflow mode is replaced by real wrappers once the helper
        // has produced them. If it has none yet, the whole update is skipped.
        if (getTags().size() > 0 && containsPlaceholder(getTags())) {
            // Replace the placeholder with the real tags once they are available.
            List<? extends CloningSequenceWrapper> docs = getSequenceWrappers();
            if (docs.isEmpty()) {
                return;
            }
            // The current suppressChanges value is saved and restored around setTags so that
            // replacing the placeholder cannot trigger a nested update.
            boolean tempSuppressChanges = suppressChanges;
            suppressChanges = false;
            setTags(new ArrayList<CloningTag>(docs));
            suppressChanges = tempSuppressChanges;
        }

        if (!suppressChanges) {
            return;
        }
        // Held false for the rest of the update so that change events fired by calculateProducts,
        // setTags and the preview do not reenter this method.
        suppressChanges = false;

        // Product annotations are recalculated only when the caller asks for them and the subclass
        // creates a backbone renderer. Circularity is required when the checkbox is ticked or a
        // backbone is present.
        helper.calculateProducts(getTags(), getFirstInsertTag(), getEnzymeSet(), updateBackbone, createBackboneRenderer() && updateProductAnnotations, isCircularRequired(), this);
        updateTagMenu();

        if(!this.workflowMode) {
            updateWarnings();
        }

        ligationPreview.refreshProduct();
        ligationPreview.refreshLayout();
        ligationPreview.refreshView();

        this.suppressChanges = true;
    }

    /**
     * Rebuilds the insert tag menu from the helper's current sequence wrappers. The Swing changes
     * run on the event thread through invokeNowOrWait.
     */
    private void updateTagMenu() {
        final List<CloningTag> tags = getTags();
        if(tags.isEmpty()) {
            setTags(Collections.<CloningTag>emptyList());
        } else {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    // A linear product without a backbone is shown with 5' and 3' end markers. A
                    // circular product has no ends, so it gets no markers.
                    if (getBackboneTag() == null && !isCircular()) {
                        insertTagOption.setPrefix("5'-");
                        insertTagOption.setSuffix("-3'");
                    } else {
                        insertTagOption.setPrefix("");
                        insertTagOption.setSuffix("");
                    }
                    setTags(new ArrayList<>(helper.getSequenceWrappers()));
                    ((TagPanel)(Object)insertTagOption.getComponent()).resetTagMenuItems();
                }
            });
        }
    }

    /**
     * Shows the compact summary and the Details button when there are any warnings, and hides both
     * otherwise.
     */
    private void updateWarnings() {
        List<CloningWarning> warnings = collectWarnings();
        if(!warnings.isEmpty()) {
            warningsLabel.setVisible(true);
            warningsButtonOption.setVisible(true);

            String countString = countAssemblableSequences(warnings);
            warningsLabel.setValue(countString);
        } else {
            warningsLabel.setVisible(false);
            warningsButtonOption.setVisible(false);
        }
    }

    /**
     * Builds a one-line summary of at most 60 characters, and it gives failures priority over
     * multiproduct warnings, which in turn come before the rest. Example: with three failures and
     * two other warnings, the result is "3 " plus the failure category text, followed by " (+ 2
     * warnings)".
     */
    private String countAssemblableSequences(List<CloningWarning> warnings) {
        List<CloningWarning> warnings1 = new ArrayList<CloningWarning>(warnings);
        Map<CloningWarning.Category, List<CloningWarning>> warningCategories = warnings1.stream().collect(Collectors.groupingBy(w -> w.category));
        String cropped = "";
        String suffix = "";

        // A single warning is shown with its own text, shortened with an ellipsis to 60
        // characters.
        if(warnings1.size() == 1) {
            cropped = warnings1.get(0).toString();
            if(cropped.length() > 60) {
                cropped = StringUtils.abbreviate(cropped, 60);
            }
            return cropped;
        }

        // Removing the failures from the category map leaves only the non-failure categories, and
        // the later branches count those.
        List<CloningWarning> failures = warningCategories.remove(CloningWarning.Category.FAILURE);
        if(failures != null && !failures.isEmpty()) {
            warnings1.removeAll(failures);
            if(failures.size() == 1) {
                cropped = failures.get(0).toString();
            } else {
                cropped = failures.size() + " " + CloningWarning.Category.FAILURE.getText();
            }
            switch(warnings1.size()) {
                case 0:
                    break;
                case 1:
                    suffix = " (+ 1 warning)";
                    break;
                default:
                    suffix = " (+ " + warnings1.size() + " warnings)";
                    break;
            }
        } else {
            List<CloningWarning> multiproducts = warningCategories.remove(CloningWarning.Category.MULTIPRODUCT);
            if(multiproducts != null && !multiproducts.isEmpty()) {
                cropped = CloningWarning.Category.MULTIPRODUCT.getText();
                warnings1.removeAll(multiproducts);
                if(warnings1.size() == 1) {
                    suffix = " (+ 1 other warning)";
                } else if(warnings1.size() > 1) {
                    String categoryCount;
                    // When the multiproduct text is already 26 characters or longer, the category
                    // count is dropped so that the suffix stays short.
                    if(cropped.length() >= 26) {
                        categoryCount = "";
                    } else {
                        if(warningCategories.size() == 1) {
                            categoryCount = " in 1 other category";
                        } else {
                            categoryCount = " in " + warningCategories.size() + " other categories";
                        }
                    }
                    suffix = " (+ " + warnings1.size() + " warnings" + categoryCount + ")";
                }
            } else {
                // With neither failures nor multiproducts, all the warnings are summed. Example:
                // five warnings in two categories gives "5 warnings in 2 categories".
                if(warningCategories.size() == 1) {
                    cropped = warningCategories.keySet().iterator().next().getText() + " (" + warnings1.size() + " warnings)";
                } else {
                    cropped = warnings1.size() + " warnings in " + warningCategories.size() + " categories";
                }
            }
        }
        // The suffix is always kept whole. Only the main text is shortened, to 60 minus the suffix
        // length, so the combined label does not exceed 60 characters.
        if(cropped.length() + suffix.length() > 60) {
            cropped = StringUtils.abbreviate(cropped, 60 - suffix.length());
        }
        return cropped + suffix;
    }

    /**
     * Takes the helper's warnings and puts any superclass validation message first, flagged with
     * true.
     */
    private List<CloningWarning> collectWarnings() {
        List<CloningWarning> wrappers = helper.getWarnings();

        // super is called here instead of this class's verifyOptionsAreValid. That override can
        // call checkWarnings, which calls this method again, so using it would loop.
        String invalidMessage = super.verifyOptionsAreValid();
        if(invalidMessage != null) {
            wrappers.add(0, new CloningWarning("Options not valid", invalidMessage, true));
        }

        return wrappers;
    }

    /**
     * @return A list of enzymes to show in the GUI
     */
    protected abstract List<OptionValue> refreshLigationPreview();

    @SuppressWarnings("unused")
    public abstract List<RestrictionEnzyme> getFirstInsertTag();

    protected abstract EnzymeSet getEnzymeSet();

    protected abstract boolean getBackboneTagFromSelection();

    protected abstract boolean createBackboneRenderer();

    @Override
    protected String getInvalidDocumentHelp() {
        return "Please select one or more individual nucleotide sequences.";
    }

    @Override
    protected String getBackboneDescription() {
        return "Backbone into which to insert the sequence(s). If a backbone is set the product will always be circular.";
    }

    @Override
    protected String getSelectionHint() {
        return "nucleotide sequences";
    }

    @Override
    protected List<DocumentField> getSearchFields() {
        return Arrays.asList(DocumentField.SEQUENCE_LENGTH, DocumentField.DESCRIPTION_FIELD, DocumentField.ORGANISM_FIELD, DocumentField.SEQUENCE_COUNT);
    }

    @Override
    protected Set<DocumentType> getDocumentTypes() {
        Set<DocumentType> docTypes = new HashSet<>();
        docTypes.add(DocumentType.NUCLEOTIDE_SEQUENCE_TYPE);
        return docTypes;
    }

    @Override
    protected DocumentFilter createDocumentFilter() {
        // Accepts only full nucleotide sequences. It rejects oligos, documents that fail to load,
        // summary documents, and sequences longer than the preference limit. Example: with the
        // default limit of 100000, a 150000 bp sequence is rejected.
        return new DocumentFilter() {
            @Override
            public boolean accepts(AnnotatedPluginDocument apd) {
                if(!DocumentType.NUCLEOTIDE_SEQUENCE_TYPE.matches(apd)) {
                    return false;
                }
                if(DocumentType.OLIGO_DOC_TYPE.matches(apd)) {
                    return false;
                }
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument)apd.getDocumentOrNull();
                if (sequence == null) {
                    return false;
                }
                if (SummaryDocument.class.isAssignableFrom(sequence.getClass())) {
                    return false;
                }
                if(sequence.getSequenceLength() > UserEditablePreferences.getIntSettingIfNotPresent("Cloning.maximumAcceptedSequenceLength", 100000)) {
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    protected String validateSequenceCount(int count) {
        // A count of 256 passes and 257 gives the error message; a null result means the count is
        // valid.
        return count <= 256 ? null : "Too many sequences selected. (Max: 256)";
    }

    @Override
    protected void initOptions() {
        // refreshLigationPreview must return at least one value, because get(0) supplies the
        // default selection.
        List<OptionValue> enzymeValues = refreshLigationPreview();
        enzymesOption = addComboBoxOption("enzymes", getEnzymeLabel(), enzymeValues, enzymeValues.get(0));

        if(getBackboneTagFromSelection()) {
            createPrimerOptions();
        }

        // Circular by default. The checkbox is locked as soon as any tag is selected, and
        // setCircularProduct also forces it to true in that case.
        circularProductOption = addBooleanOption("circularProduct", "Circular Product", true);
        if(!isNoneSelected()) {
            circularProductOption.setEnabled(false);
        }
    }

    protected String getEnzymeLabel() {
        return "Enzyme:";
    }

    public TmOptions getTmOptions() {
        // Created on first request, and only when primer options apply. Otherwise it returns null.
        if(tmOptions == null && getBackboneTagFromSelection()) {
            tmOptions = new TmOptions(getClass());
        }
        return tmOptions;
    }

    private Options createPrimerOptions() {
        // The options help comes from getPrimerHelp, which subclasses may override; the default
        // here returns null.
        Options primerOptions = new Options(getClass()) {
            @SuppressWarnings("unused")
            public String getOptionsHelp() {
                return getPrimerHelp();
            }
        };
        addChildOptions("primerOptions", "", "", primerOptions);

        Options extendedOptions = getExtendedPrimerOptions();
        String primerLabel = "Primer Options";
        if(extendedOptions != null) {
            primerOptions.addChildOptions("extendedOptions", "", "", extendedOptions);
        }

        beginAlignHorizontally("", false);
        ButtonOption primerOptionLink = addButtonOption("primerButtonOption", "", primerLabel);
        // The "(modified)" label is shown whenever the primer options differ from their defaults,
        // meaning canRestoreDefaults is true. The change listener below keeps it current.
        Option<?, ?> optionsModifiedLabel = addCustomComponent(() -> {
            return new JLabel("(modified)");
        });
        optionsModifiedLabel.setEnabled(false);
        optionsModifiedLabel.setVisible(primerOptions.canRestoreDefaults());

        endAlignHorizontally();
        // The Primer Options button is linked to these child options, so the settings are edited
        // through that button.
        primerOptionLink.addDependentChildOptions(primerOptions, primerLabel);

        primerOptions.addChildOptions("saltConcentrationOptions", "Tm Calculation", "", getTmOptions(), false);
        primerOptions.addChangeListener(() -> {
            optionsModifiedLabel.setVisible(primerOptions.canRestoreDefaults());
            // Any primer change recomputes the products without recalculating the backbone or the
            // annotations.
            updateOptions(false, false);
        });

        return primerOptions;
    }

    public String getPrimerHelp() {
        return null;
    }

    protected Options getExtendedPrimerOptions() {
        return null;
    }

    /**
     * Keeps the product circular when it is already circular or a backbone is set.
     */
    private void applyCircularDefault() {
        setCircularProduct(isCircularRequired());
    }


    public void setCircularProduct(boolean circular) {
        // Once any tag is selected and tags exist, the product is forced circular, whatever the
        // argument is. The argument is used only when no tag is selected or the list is empty.
        if(!isNoneSelected() && getTags().size() != 0) {
            circularProductOption.setValue(true);
        } else {
            circularProductOption.setValue(circular);
        }
    }

    private boolean isCircularRequired() {
        // A backbone makes circularity required even while the checkbox reads false.
        return (Boolean)circularProductOption.getValue() || getBackboneTag() != null;
    }

    public boolean isCircular() {
        return (Boolean)circularProductOption.getValue();
    }

    public BooleanOption getSaveIntermediateProductsOption() {
        return saveIntermediateProductsOption;
    }

    public List<? extends CloningSequenceWrapper> getSequenceWrappers() {
        //noinspection unchecked
        return helper.getSequenceWrappers();
    }

    /**
     * @return A list of all the documents in the insert menu.
     */
    @Override
    protected List<AnnotatedPluginDocument> getTagDocuments() {
        // Until refreshTags has run, the tags may not match the inserts yet, so the inserts are
        // returned unchanged.
        if(!tagsInitialised) {
            return inserts;
        }

        List<CloningTag> tags = getTags();
        // A lone placeholder has no document behind it, so the result is empty.
        if(tags.size() == 1 && tags.get(0) instanceof PlaceholderTag) {
            return Collections.emptyList();
        }

        // Tags with no matching document are dropped and are not returned as nulls.
        return tags.stream()
                .map(CloningOptions.this::getDocumentForTag)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CloningTag> getInsertTags() {
        // helper is assigned only after super(...) returns, so any call made before then falls
        // back to the superclass's insert tags.
        if(helper == null) {
            return super.getInsertTags();
        }
        return (List<CloningTag>)helper.getInsertTags();
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        // In workflow mode the checks are skipped, so running can always continue.
        if(this.workflowMode) {
            return true;
        }

        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        // checkWarnings(true) returns non-null only when failures exist. Warnings alone do not
        // block continuing.
        return this.checkWarnings(true) == null;
    }

    @Override
    public String verifyOptionsAreValid() {
        String superValid = super.verifyOptionsAreValid();
        if(superValid != null) {
            return superValid;
        }

        if(this.workflowMode) {
            return null;
        }

        // In a workflow run, the failure text from checkWarnings becomes the validation error.
        // Otherwise the tag order is saved and the options pass.
        if(isWorkflowRun()) {
            String workflowError = checkWarnings(true);
            return workflowError;
        }
        saveTagOrder();

        return null;
    }

    /**
     * Collects the warnings and reports them. With alertIfTooManyFailures true, only failures
     * matter: it returns null when there are none, and otherwise shows them and returns a blocking
     * message. With the flag false, the dialog also lists plain warnings and the method returns
     * null.
     */
    private String checkWarnings(final boolean alertIfTooManyFailures) {
        List<CloningWarning> warnings = collectWarnings();
        if(warnings.isEmpty()) {
            return null;
        }

        final Map<CloningWarning.Category, List<CloningWarning>> warningCategories = warnings.stream().collect(Collectors.groupingBy(w -> w.category));
        final List<CloningWarning> failures = warningCategories.remove(CloningWarning.Category.FAILURE);
        if(alertIfTooManyFailures && failures == null) {
            return null;
        }

        // Workflow runs cannot show dialogs, so failures are returned as text with one "label:
        // description" line each.
        if(isWorkflowRun() && failures != null) {
            StringBuilder warningMessage = new StringBuilder();
            warningMessage.append("\n\n");
            for(CloningWarning warning : failures) {
                warningMessage.append(warning.label).append(": ").append(warning.description).append("\n");
            }
            return warningMessage.toString();
        }

        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                Map<String, JComponent> sections = new LinkedHashMap<String, JComponent>();
                if(failures != null) {
                    Map<CloningWarning.Category, List<CloningWarning>> failuresGroup = new HashMap<CloningWarning.Category, List<CloningWarning>>();
                    failuresGroup.put(CloningWarning.Category.FAILURE, failures);
                    sections.put("Invalid Options", new TextPanel(failuresGroup));
                }
                // Plain warnings are listed only when they are being inspected, not when the check
                // is blocking on failures.
                if(!alertIfTooManyFailures && !warningCategories.isEmpty()) {
                    sections.put("Warnings", new TextPanel(warningCategories));
                }

                if(sections.isEmpty()) {
                    return;
                }
                JComponent topLevelComponent;
                // A single section is placed in a transparent scroll pane with top padding. Two
                // sections become tabs, with the failures first because the map keeps insertion
                // order.
                if(sections.size() == 1) {
                    topLevelComponent = new JScrollPane(sections.values().iterator().next());
                    topLevelComponent.setOpaque(false);
                    ((JScrollPane)topLevelComponent).getViewport().setOpaque(false);
                    ((JScrollPane)topLevelComponent).setBorder(new CompoundBorder(new EmptyBorder(30, 5, 5, 5), ((JScrollPane)topLevelComponent).getBorder()));
                } else {
                    topLevelComponent = new JTabbedPane();
                    for(Map.Entry<String, JComponent> entry : sections.entrySet()) {
                        ((JTabbedPane)topLevelComponent).add(new JScrollPane(entry.getValue()), entry.getKey());
                    }
                }

                JPanel p = new GPanel(new BorderLayout());
                p.add(topLevelComponent, BorderLayout.CENTER);

                String title;
                // A blocking check, or one with no plain warnings, is titled "Invalid Options".
                // The other cases are titled by whether failures are also present.
                if(alertIfTooManyFailures || warningCategories.isEmpty()) {
                    title = "Invalid Options";
                } else {
                    title = failures == null ? "Warnings" : "Failures and Warnings";
                }
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title);
                dialogOptions.setMaxWidth(800);
                dialogOptions.setMaxHeight(800);
                Dialogs.showDialog(dialogOptions, p);
            }
        });

        // This value is non-null only in blocking mode, which tells the callers that continuing
        // must stop.
        return alertIfTooManyFailures ? "Failures or warnings encountered" : null;
    }

    public boolean isSavePrimers() {
        return savePrimersOption.getValue();
    }

    public void setSavePrimers(boolean value) {
        savePrimersOption.setValue(value);
    }

    public boolean isSaveIntermediateProducts() {
        return (Boolean)saveIntermediateProductsOption.getValue();
    }

    public boolean isSaveIntermediateProductsInSubfolder() {
        return (Boolean)saveInSubfolderOption.getValue();
    }

    public String getSubFolderName() {
        return (String)subFolderNameOption.getValue();
    }


    public AbstractCloningProduct getHelper() {
        return helper;
    }

    public OptionValue getEnzyme() {
        return enzymesOption.getValue();
    }

    public ComboBoxOption<OptionValue> getEnzymesOption() {
        return enzymesOption;
    }

    public String getLigationProductName() {
        return getOperationName() + " ligation product";
    }

    public boolean isCustomProductNameAllowed() {
        return false;
    }

    /**
     * Renders grouped warnings as read-only HTML, using the platform label font so that it matches
     * the rest of the dialog.
     */
    private class TextPanel extends JTextPane {
            public TextPanel(Map<CloningWarning.Category, List<CloningWarning>> groupedWarnings) {
                setContentType("text/html");
                setEditable(false);
                Font labelFont = new JLabel().getFont();
                String htmlHead = "<head><style type=\"text/css\">" +
                        "body{font-family: " + labelFont.getFamily() + "; " +
                        "color:#000000; " +
                        "font-size: " + labelFont.getSize() + "pt; " +
                        "margin: 10px;}" +
                        ".failures { color:#9F0000; }" +
                        ".warnings { color:#C06900; }" +
                        "</style></head>";

                // A dark red header says the operation cannot run when failures are present.
                // Otherwise an amber header notes possible problems.
                String message = groupedWarnings.get(CloningWarning.Category.FAILURE) != null ?
                        "<div class=\"failures\">" + getOperationName() + " cannot run with the current settings. " +
                                "You need to resolve the following problems:</div>" :
                        "<div class=\"warnings\">There are some potential problems with your construct:</div>";

                StringBuilder builder = new StringBuilder("<html>" + htmlHead + "<body>\n");
                builder.append(message).append("<br>");

                // Categories follow enum declaration order, and absent ones are skipped. Each
                // category gets a heading with its 16-pixel icon and a bulleted list of "label:
                // description" lines.
                for(CloningWarning.Category category : CloningWarning.Category.values()) {
                    List<CloningWarning> categoryWarnings = groupedWarnings.get(category);
                    if(categoryWarnings != null) {
                        builder.append("<h3>").append(IconUtilities.createIconHtmlTag(category.getIcon(), 16)).append("&nbsp;&nbsp;").append(category.getText()).append("</h3>\n");
                        builder.append("<ul style=\"list-style-type: none;\">");
                        for(CloningWarning warning : categoryWarnings) {
                            builder.append("<li>").append("<font size=\"4\">&#8226;</font>").append(" ").append(warning.label).append(": ").append(warning.description).append("</li>");
                        }
                        builder.append("</ul>");
                        builder.append("<br>\n");
                    }
                }
                builder.append("</body></html>");
                this.setText(builder.toString());
            }
        }
    }

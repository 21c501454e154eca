/*
 * Builds an options dialog for cloning operations. The user picks one backbone document and a set
 * of insert documents, which are shown as a reorderable row of tags; the selected tag is the
 * backbone and is kept at the front. The constructor checks the input documents, then adds the
 * backbone chooser, the tag row, the "Add Inserts..." button and a sequence viewer in a fixed
 * order, calling overridable hooks between these steps. The backbone chooser and the tag row stay
 * in step: a change of backbone reorders the tags, and the backbone is read back either from the
 * chooser value or from the tags. The tag order and the keys of tags that served as backbone are
 * stored in user preferences and reapplied when tags are created again.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption.FolderOrDocuments;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.Tag;
import com.nordedex.options.TagOption;
import com.nordedex.options.TagPanel;
import com.nordedex.options.TagPanel.TagComponent;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceViewer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import jebl.util.ProgressListener;

/**
 * Several abstract and hook methods below are called from this class's constructor. They run
 * before any subclass field initialisers, so overrides must not depend on subclass fields being
 * set.
 */
public abstract class VectorAndInsertOptions extends Options {

    /**
     * createPanel and sizeDialog switch on this value, and their default branches throw
     * IllegalStateException. Any constant added here must also be handled in both methods.
     */
    public enum LayoutType {
        OLD_LAYOUT, MODERN_LAYOUT, 
    }

    /**
     * Mutable copy of the documents the dialog opened with; inserts added through the chooser are
     * prepended to it. arrangeTags and getLeftmostTag check membership here to decide whether a
     * tag counts as an input document.
     */
    protected List<AnnotatedPluginDocument> inputDocuments;
    /**
     * When true, the tag row, button and viewer are hidden, createPanel uses the parent panel and
     * verifyOptionsAreValid skips its checks.
     */
    protected boolean workflowMode;
    /**
     * The value is a FolderOrDocuments: LEFTMOST_PLACEHOLDER, FolderOrDocuments.EMPTY,
     * MULTIPLE_FRAGMENTS_PLACEHOLDER, or a chosen document. In the last case getSelectedDocument
     * asserts that it holds exactly one document.
     */
    protected DocumentSelectionOption backboneOption;
    /**
     * Ordered list of tags. The selected tag is the backbone and getInsertTags treats every other
     * tag as an insert. The field stays null until addTagOption runs, and until then getTags
     * returns an empty list and setInsertTags does nothing.
     */
    protected TagOption<CloningTag> insertTagOption;
    private Option insertPanelOption;
    protected final Option spacerLabel;
    protected ButtonOption insertButtonOption;
    /**
     * Viewer that updateInsertPanel feeds with the tag returned by insertTagOption.a().
     */
    protected CloningSequenceViewer insertPanel; 
    /**
     * Set from getInputFilter in the constructor. A null filter accepts every document in both the
     * constructor check and the folder loading in the insert chooser.
     */
    protected DocumentFilter documentFilter; 
    /**
     * Node chosen by the runtime class's package, so subclasses in different packages keep
     * separate tag-order and backbone lists.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(getClass());
    /**
     * Comma-joined tag keys (see getTagKey) in the order they were last saved.
     */
    private static final String TAG_ORDER_PREF_KEY = "tagOrder";
    /**
     * Comma-joined keys of tags that were selected as backbone when saved. saveTagPreferences only
     * ever adds to this list.
     */
    private static final String TAG_VECTORS_PREF_KEY = "tagVectors";
    /**
     * setInsertTags sets this to false while it clears the tag option, then restores the previous
     * value before setting the new tags.
     */
    protected boolean ignoreTagChanges = true;
    private LayoutType layout;

    private final int insertPanelWidth = 350; 
    /**
     * In MODERN_LAYOUT this width is also used as the viewer's preferred height in addInsertPanel,
     * and as the width of the insert component in createPanel.
     */
    private final int wideLayoutWidth = 700;
    private final int settingsPanelWidth = 400;
    private final int outputPanelWidth = g.d() ? 550 : 650;
    private final int tagPanelWidth = g.d() ? 1250 : 1300;


    /**
     * Written by restoreTagOrder. It is true only if no comparison during the sort met a key
     * missing from the saved order. A single tag means no comparisons, so it is true. If p.m()
     * makes restoreTagOrder return early, the field keeps its previous value.
     */
    protected boolean tagOrderKnown;

    /**
     * Hidden option that mirrors the workflow flag; isRunFromWorkflow reads it back from the
     * option value.
     */
    private final BooleanOption runFromWorkflowOption;


    /**
     * Chooser value meaning "take the backbone from the leftmost input tag". Its single
     * placeholder document is also put first in the chooser's list of quick picks.
     */
    private static final DocumentSelectionOption.FolderOrDocuments LEFTMOST_PLACEHOLDER = new DocumentSelectionOption.FolderOrDocuments(DocumentSelectionOption.getOptionPlaceholder("Use Leftmost", "cloning"));


    /**
     * Chooser value meaning no single backbone: getBackboneTag returns null for it, and
     * getBackboneDocument then yields null.
     */
    protected static final DocumentSelectionOption.FolderOrDocuments MULTIPLE_FRAGMENTS_PLACEHOLDER = new DocumentSelectionOption.FolderOrDocuments(DocumentSelectionOption.getOptionPlaceholder("Multiple backbone fragments", "multipleBackboneFragments"));
    
    /**
     * Same as the four-argument constructor with workflow set to false.
     */
    public VectorAndInsertOptions(AnnotatedPluginDocument[] documents, String preferenceSuffix, LayoutType layoutType) throws DocumentOperationException {
        this(documents, preferenceSuffix, false, layoutType);
    }

    /**
     * Throws DocumentOperationException in three cases: getTooManyDocumentsMessage returns a
     * message, validation is required and isValidInput fails, or documentFilter rejects any input
     * document. Hooks run in this order: beforeOptionsCreated, onBackboneOptionAdded,
     * configureOptions, beforeInsertButtonAdded, onLayoutWidthSet, onOptionsCreated.
     */
    public VectorAndInsertOptions(AnnotatedPluginDocument[] documents, String preferenceSuffix, boolean workflow, LayoutType layoutType) throws DocumentOperationException {
        super(VectorAndInsertOptions.class, preferenceSuffix);
        this.layout = layoutType;
        // Used as the width, not a height, of the tag row and the viewer in OLD_LAYOUT.
        int optionHeight = 200;

        // Runs before workflowMode, inputDocuments and documentFilter are assigned, so the hook
        // sees them unset.
        beforeOptionsCreated();
        setPlaceOptionsOnLeft(true);
        setLeftAlignLabels(true);

        this.workflowMode = workflow;
        
        // Copied into an ArrayList because inserts chosen later are added to it with addAll.
        inputDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));

        // The count limit is checked before validity and filtering, so its message takes
        // precedence.
        String tooManyMessage = getTooManyDocumentsMessage(documents.length);
        if(tooManyMessage != null) {
            throw new DocumentOperationException(tooManyMessage);
        }

        if(requiresInputValidation() && !isValidInput(documents)) {
            throw new DocumentOperationException("Invalid input documents selected.\n\n" + getInvalidInputHelp());
        }

        // A document rejected here aborts the whole dialog, and the message names the first
        // document that fails.
        this.documentFilter = getInputFilter();
        for(AnnotatedPluginDocument document : documents) {
            if(documentFilter != null && !documentFilter.accepts(document)) {
                throw new DocumentOperationException("'" + document.getName() + "' is not a valid input document.\n\n" + getInvalidInputHelp());
            }
        }

        runFromWorkflowOption = addBooleanOption("runFromWorkflowOption", "Run operation with all documents (as opposed to one-by-one)", false);
        runFromWorkflowOption.setVisible(false);
        runFromWorkflowOption.setValue(workflow);

        Set<DocumentType<?>> documentTypes = getDocumentTypes();
        String selectionHint = getSelectionHint();
        List<DocumentField> documentFields = getDocumentFields();
        
        // Starts the row that holds the backbone chooser and whatever onBackboneOptionAdded adds
        // beside it.
        beginAlignHorizontally("", false);

        List<AnnotatedPluginDocument> leftmostDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        // Quick-pick list: the "Use Leftmost" placeholder first, then each input document in
        // order.
        leftmostDocuments.add(0, LEFTMOST_PLACEHOLDER.getDocuments().get(0));
        FolderOrDocuments initialBackbone = null;
        // The circular search is skipped in workflow mode. With the base findCircularDocument, the
        // first input whose topology field equals "circular" becomes the initial backbone.
        if(supportsCircularBackbone() && !workflow) {
            AnnotatedPluginDocument circularDocument = findCircularDocument(documents);
            if (circularDocument != null) {
                initialBackbone = new FolderOrDocuments(circularDocument);
            }
        }
        // Fallback when no circular document was used: with any input documents, or in workflow
        // mode, the leftmost placeholder; otherwise EMPTY. For example, opening with no selection
        // outside a workflow gives EMPTY, so getBackboneTag returns null.
        if(initialBackbone == null) {
            initialBackbone = (documents.length > 0 || workflow ? LEFTMOST_PLACEHOLDER : FolderOrDocuments.EMPTY);
        }
        // insertTagOption is still null here, so the base getInsertDocuments returns an empty
        // list. This value becomes the initial selection of the insert chooser dialog.
        FolderOrDocuments insertDocuments = new FolderOrDocuments(getInsertDocuments());
        configureBackboneOption(initialBackbone, documentTypes, selectionHint, documentFields, leftmostDocuments, preferenceSuffix);

        onBackboneOptionAdded();

        endAlignHorizontally();

        configureOptions();

        // MODERN_LAYOUT passes tagPanelWidth, and OLD_LAYOUT passes optionHeight (200).
        addTagOption(layoutType == LayoutType.MODERN_LAYOUT ? tagPanelWidth : optionHeight);

        beginAlignHorizontally(null, false);

        beforeInsertButtonAdded();

        // Empty label that takes the spare width in this row, so that the button sits after it and
        // after anything beforeInsertButtonAdded added.
        spacerLabel = addLabel("", true, false);
        spacerLabel.setFillHorizontalSpace(true);

        addInsertButton(documentTypes, selectionHint, documentFields, insertDocuments);

        endAlignHorizontally();

        addLabel(" ");

        // Width 700 in MODERN_LAYOUT, 200 otherwise. fixedHeight is true, so a preferred height is
        // also set.
        addInsertPanel(layoutType == LayoutType.MODERN_LAYOUT ? wideLayoutWidth : optionHeight, true);
        // Passes 90 or 70 depending on g.d() in MODERN_LAYOUT, and 10000 in OLD_LAYOUT.
        onLayoutWidthSet(layoutType == LayoutType.MODERN_LAYOUT ? g.d() ? 90 : 70 : 10000);

        addLabel("");

        onOptionsCreated();

        // In workflow mode only the backbone chooser and the subclass options stay visible.
        if(workflow) {
            insertTagOption.setVisible(false);
            insertButtonOption.setVisible(false);
            insertPanelOption.setVisible(false);
        }
    }


    /**
     * The option is stored under the key "vectorOption". Restore-default and restore-preference
     * are turned off so that resetting the options does not change the backbone. Every change of
     * value runs refreshTags, which reorders the tag row.
     */
    private void configureBackboneOption(FolderOrDocuments initialBackbone, Set<DocumentType<?>> documentTypes, String selectionHint, List<DocumentField> documentFields, List<AnnotatedPluginDocument> leftmostDocuments, String preferenceSuffix) {
        backboneOption = addDocumentSelectionOption("vectorOption", "Backbone:",
                initialBackbone,
                documentTypes, documentFilter,
                selectionHint,
                documentFields,
                false,
                leftmostDocuments);
        backboneOption.setPreferenceKeyForChooserDialog(preferenceSuffix);
        backboneOption.setDescription(getBackboneDescription());
        backboneOption.setRestoreDefaultApplies(false);
        backboneOption.setRestorePreferenceApplies(false);
        backboneOption.addChangeListener(this::refreshTags);
    }

    /**
     * topPanelWidth becomes the preferred width. With no input documents, the preferred height is
     * 90 pixels plus the look-and-feel scroll bar width.
     */
    private void addTagOption(int topPanelWidth) {
        insertTagOption = new TagOption<CloningTag>("insertNames", CloningTag.class, "Click \"Add Inserts...\" below to add inserts and optionally select a backbone above", false);
        if (inputDocuments.isEmpty()) {
            insertTagOption.setPreferredHeight(90 + (Integer)UIManager.get("ScrollBar.width"));
        }
        // Passes the paint lambda from createTagPainter to the tag option.
        insertTagOption.a(createTagPainter());
        addCustomOption(insertTagOption);
        insertTagOption.setDescription("Preview of how the inserts are going to be ligated. Drag and drop to arrange the inserts.");
        insertTagOption.setPreferredWidth(topPanelWidth);
        // In MODERN_LAYOUT the tag panel's minimum height is 100 or 120 depending on g.d(), and
        // its maximum height is its current preferred height.
        if(layout == LayoutType.MODERN_LAYOUT) {
            ((TagPanel)insertTagOption.getComponent()).setMinimumSize(new Dimension(topPanelWidth, g.d() ? 100 : 120));
            ((TagPanel)insertTagOption.getComponent()).setMaximumSize(new Dimension(topPanelWidth, ((TagPanel)insertTagOption.getComponent()).getPreferredSize().height));
            
        }
        // Tag contents are excluded from restore-preference and restore-default. The tags are
        // rebuilt from documents, and their order is kept separately in preferences.
        insertTagOption.setRestorePreferenceApplies(false);
        insertTagOption.setRestoreDefaultApplies(false);
        // Zero vertical weight keeps the tag row from taking spare height.
        insertTagOption.setVerticalWeight(0.0);
    }

    /**
     * The listener captures insertDocuments as evaluated at construction, so the chooser always
     * opens with that initial selection.
     */
    private void addInsertButton(Set<DocumentType<?>> documentTypes, String selectionHint, List<DocumentField> documentFields, FolderOrDocuments insertDocuments) {
        insertButtonOption = addButtonOption("insertButton", "", "Add Inserts...", null, 2);
        insertButtonOption.setSpanningComponent(true);
        insertButtonOption.addActionListener(createInsertChooserListener(documentTypes, selectionHint, documentFields, insertButtonOption, insertDocuments));
    }

    /**
     * In MODERN_LAYOUT the viewer's preferred height is 700, and its minimum and maximum sizes are
     * width x 350. In OLD_LAYOUT the preferred height is 200 and the vertical weight of 1.0 lets
     * it take spare height.
     */
    private void addInsertPanel(int width, boolean fixedHeight) {
        // The viewer starts empty; updateInsertPanel gives it a sequence once the panel is built.
        insertPanel = new CloningSequenceViewer(null);
        insertPanelOption = addCustomComponent(insertPanel::getPanel);
        if(fixedHeight) {
            insertPanelOption.setPreferredHeight(layout == LayoutType.MODERN_LAYOUT ? wideLayoutWidth : 200);
        }
        insertPanelOption.setPreferredWidth(width);
        if(layout == LayoutType.MODERN_LAYOUT) {
            insertPanelOption.getComponent().setMinimumSize(new Dimension(width, 350));
            insertPanelOption.getComponent().setMaximumSize(new Dimension(width, 350));
        }
        insertPanelOption.setFillHorizontalSpace(true);
        insertPanelOption.setSpanningComponent(true);
        insertPanelOption.setVerticalWeight(layout == LayoutType.MODERN_LAYOUT ? 0.0 : 1.0);
    }

    /**
     * Paints only when any tag in the list is selected; child 1 of the panel is taken as that
     * tag's component. arrangeTags keeps the selected tag at list index 0. The dark band spans the
     * tag's width minus its right label, plus twice its x offset. For example, width 120, label 20
     * and x 5 give 110, or 113 when the label text contains "-". A bold "Backbone" is centred in
     * the band: text width 60 gives x (110-60)/2 = 25.
     */
    private TagPanel.a<CloningTag> createTagPainter() {
        return (graphics, tagPanel, list, component) -> {
            // This will break if the tag panel layout changes
            if(tagPanel.getComponentCount() < 2) {
                return;
            }
            Component component1 = tagPanel.getComponent(1);
            if(component1 instanceof TagComponent) {
                TagComponent cloningTagComponent = (TagComponent)component1;
                TagComponent firstSelectedTag = list.stream().anyMatch(CloningTag::isSelected) ? cloningTagComponent : null;
                if(firstSelectedTag != null) {
                    JComponent additionalRightComponent = ((TagComponent<?>)firstSelectedTag).additionalRightComponent;
                    int tagWidth = component1.getWidth();
                    int additionalWidth = 0;
                    int minusWidth = 0;
                    if (additionalRightComponent instanceof JLabel) {
                        additionalWidth = additionalRightComponent.getWidth();
                        if(((JLabel)additionalRightComponent).getText().contains("-")) {
                            minusWidth = 3;
                        }
                    }
                    int tagAndSpacingWidth = tagWidth - additionalWidth + 2 * component1.getX();
                    GuiUtilities.setAntialiasing(graphics, true);
                    graphics.setColor(UI.General.getPanelDarkColor());
                    graphics.fillRect(0, 0, tagAndSpacingWidth + minusWidth, tagPanel.getHeight());
                    graphics.setColor(UI.General.getTextColor());

                    graphics.setFont(graphics.getFont().deriveFont(Font.BOLD));
                    FontMetrics stringBounds = graphics.getFontMetrics();
                    String text = "Backbone";
                    int textWidth = stringBounds.stringWidth(text);
                    int indent = 1;
                    int textLeft = (tagAndSpacingWidth - textWidth) / 2;
                    int height = stringBounds.getAscent() + indent;
                    graphics.drawString(text, textLeft, height);
                    // With a non-null component, the result of firstSelectedTag.tag.g() picks what
                    // is drawn: a padlock icon 4 pixels inside the band's right edge, or a dashed
                    // rectangle around the band.
                    if(component != null) {
                        boolean dragging = !firstSelectedTag.tag.g();
                        if(dragging) {
                            Icon icon = IconUtilities.getIcons("padlock13.png").getIcon(13);
                            icon.paintIcon(insertTagOption.getComponent(), graphics, tagAndSpacingWidth - 4, height);
                        } else {
                            Graphics2D g2d = (Graphics2D)graphics;
                            g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, new float[] { 4.0f }, 0.0f));
                            g2d.setPaint(UI.General.getBorderDarkColor());
                            g2d.drawRect(0, 0, tagAndSpacingWidth + minusWidth, tagPanel.getHeight());
                        }
                    }
                    // Antialiasing is turned off again so that later painting on the same graphics
                    // is not affected.
                    GuiUtilities.setAntialiasing(graphics, false);
                }
            }
        };
    }


    /**
     * The chooser allows multiple selection and remembers its state under the subclass name plus
     * "InsertChooser". If usesCustomInsertFilter is true, the custom filter and text replace
     * documentFilter and selectionHint in the dialog.
     */
    private ActionListener createInsertChooserListener(Set<DocumentType<?>> documentTypes, String selectionHint, List<DocumentField> documentFields, ButtonOption insertButtonOption, FolderOrDocuments insertDocuments) {
        return e -> {
            FolderOrDocuments chosen;
            if (usesCustomInsertFilter()) {
                chosen = PluginUtilities.displayDocumentSearchDialog(
                        getClass().getName() + "InsertChooser", null, documentTypes, getCustomInsertFilter(), getCustomInsertFilterText(),
                        Collections.<AnnotatedPluginDocument>emptyList(), insertDocuments, documentFields, true, false, null
                );
            }else{
                chosen = PluginUtilities.displayDocumentSearchDialog(
                        getClass().getName() + "InsertChooser", null, documentTypes, documentFilter, selectionHint,
                        Collections.<AnnotatedPluginDocument>emptyList(), insertDocuments, documentFields, true, false, null
                );
            }

            // A null result means the dialog was cancelled, so the tags are left unchanged.
            if (chosen != null) {
                WritableDatabaseService folder = chosen.getFolder();
                List<AnnotatedPluginDocument> insertDocs = new ArrayList<AnnotatedPluginDocument>();
                // When a folder is chosen, its full contents are loaded with a browse query,
                // aliases are followed, and documents that documentFilter rejects are skipped. The
                // custom insert filter is not applied to these folder contents.
                if (folder != null) {
                    final List<AnnotatedPluginDocument> folderDocs = new ArrayList<AnnotatedPluginDocument>();
                    RunnableWithProgress progressRunner = new RunnableWithProgress() {
                        public Object run(ProgressListener progressListener) {
                            try {
                                folderDocs.addAll(AliasDocument.followAliases(folder.retrieve(Query.Factory.createBrowseQuery(), progressListener), true));
                            } catch (DatabaseServiceException e) {
                                // A load failure shows a message only when the user did not cancel
                                // the progress dialog, so a cancel is not reported as an error.
                                if (!progressListener.isCanceled()) {
                                    Dialogs.showMessageDialog("Couldn't load documents. Cause: " + e.getMessage(), "Couldn't load documents");
                                }
                            }
                            return null;
                        }
                    };
                    DelayDialog.executeTask(insertButtonOption.getComponent(), "Loading contents of folder", progressRunner, true);
                    for(AnnotatedPluginDocument document : folderDocs) {
                        if(documentFilter != null && !documentFilter.accepts(document)) {
                            continue;
                        }
                        insertDocs.add(document);
                    }
                } else {
                    insertDocs = chosen.getDocuments();
                }
                // Only the number of newly chosen documents is passed, not the total including
                // existing tags. If a message comes back, nothing is added.
                String tooManyMessage = getTooManyDocumentsMessage(insertDocs.size());
                if (tooManyMessage != null) {
                    Dialogs.showMessageDialog(tooManyMessage, "Too many sequences", null, Dialogs.DialogIcon.WARNING);
                    return;
                }
                // Each chosen document is checked on its own and gets its own message when
                // skipped. Identity with the backbone document, or a URN already among the tags
                // (the backbone tag included), causes a skip. Adding each URN as it is accepted
                // also rejects a document chosen twice in the same batch.
                AnnotatedPluginDocument backbone = getBackboneDocument();
                List<CloningTag> newTags = new ArrayList<CloningTag>(getTags());
                List<URN> urns = getTagURNs(newTags);
                List<AnnotatedPluginDocument> addedDocs = new ArrayList<>();
                for (AnnotatedPluginDocument insert : insertDocs) {
                    if (insert == backbone) {
                        Dialogs.showMessageDialog("The selected insert " + insert.getName() + " is already set as backbone. To set it as insert choose another backbone first.");
                        continue;
                    }
                    if (urns.contains(insert.getURN())) {
                        Dialogs.showMessageDialog("The selected insert " + insert.getName() + " is already set as insert and can't be added a second time.");
                        continue;
                    }
                    newTags.add(createTag(insert));
                    urns.add(insert.getURN());
                    addedDocs.add(insert);
                }
                // The whole list is replaced: existing tags keep their order, and the new tags
                // follow in chosen order.
                setInsertTags(newTags);
                // Prepending makes the new inserts count as input documents, so arrangeTags keeps
                // them and getLeftmostTag can return them.
                inputDocuments.addAll(0, addedDocs);
            }
        };
    }

    /**
     * Runs on every backbone chooser change. If the chosen document has no tag yet (for example, a
     * plasmid picked from outside the tag row), a new tag is created for it, and arrangeTags then
     * puts that tag first and selected. With EMPTY or the multiple-fragments placeholder, no tag
     * results and every tag is deselected.
     */
    protected void refreshTags() {
        CloningTag tag = getBackboneTag();
        if(tag == null) {
            AnnotatedPluginDocument backboneDocument = getBackboneDocument();
            if(backboneDocument != null) {
                tag = createTag(backboneDocument);
            }
        }
        setInsertTags(orderTagsWithBackbone(tag));
    }

    protected List<CloningTag> orderTagsWithBackbone(CloningTag backboneTag) {
        return arrangeTags(backboneTag, getTags());
    }

    /**
     * Changes and returns the given list. If any tag is a PlaceholderTag, the list is returned
     * untouched. A selected tag whose document is not an input document is dropped, because it
     * only entered as an earlier backbone. For example, tags [X*, A, B] with X from outside and
     * new backbone B become [B*, A].
     */
    private List<CloningTag> arrangeTags(CloningTag backboneTag, List<CloningTag> newTags) {
        if(hasPlaceholderTag(newTags)) {
            return newTags;
        }
        CloningTag previousBackbone = null;
        for(CloningTag tag : newTags) {
            if (tag.isSelected()) {
                if(!inputDocuments.contains(getDocumentForTag(tag))) {
                    previousBackbone = tag;
                }
                break;
            }
        }
        if(previousBackbone != null) {
            newTags.remove(previousBackbone);
        }
        newTags.forEach(tag -> tag.setSelected(false));
        if(backboneTag != null) {
            // Remove-then-insert keeps the tag from appearing twice if it is already in the list,
            // and still adds a newly created tag.
            newTags.remove(backboneTag);
            backboneTag.setSelected(true);
            newTags.add(0, backboneTag);
        }
        return newTags;
    }

    protected static boolean hasPlaceholderTag(List<CloningTag> tags) {
        return tags.stream().anyMatch(tag -> tag instanceof PlaceholderTag);
    }


    /**
     * A null result means no limit. The constructor calls this with the input count, and the
     * insert chooser calls it with the number of chosen documents.
     */
    protected String getTooManyDocumentsMessage(int count) {
        return null;
    }

    @Override
    protected JPanel createPanel() {
        JPanel headerPanel;
        if(!workflowMode) {
            switch (layout) {
                case OLD_LAYOUT:
                    headerPanel = super.createPanel();
                    break;
                case MODERN_LAYOUT: {
                    headerPanel = new JPanel();

                    // Without a header component, the grid is built directly in headerPanel;
                    // otherwise it is built in a separate panel that is wrapped at the end.
                    JPanel panel = getHeaderComponent() == null ? headerPanel : new JPanel();
                    panel.setLayout(new GridBagLayout());
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.gridy = 0;
                    constraints.gridx = 0;
                    constraints.gridwidth = 1;
                    constraints.insets = new Insets(5, 0, 5, 0);
                    constraints.fill = GridBagConstraints.NONE;
                    constraints.anchor = GridBagConstraints.WEST;
                    // Grid: row 0 holds the backbone chooser, an optional accessory in column 1
                    // and the button in column 6; row 1 holds the tag row across 7 columns.
                    // Columns 0-4 from row 2 hold the viewer stack; columns 5-6 hold Settings in
                    // rows 2-3 and Output in rows 4-5.
                    panel.add(backboneOption.getComponent(), constraints);

                    if (getBackboneAccessory() != null) {
                        constraints.insets = new Insets(5, 5, 5, 0);
                        constraints.gridx = 1;
                        panel.add(getBackboneAccessory(), constraints);
                    }

                    constraints.insets = new Insets(5, 0, 5, 0);
                    constraints.anchor = GridBagConstraints.EAST;
                    constraints.gridx = 6;
                    panel.add(insertButtonOption.getComponent(), constraints);

                    constraints.fill = GridBagConstraints.HORIZONTAL;
                    constraints.anchor = GridBagConstraints.WEST;
                    constraints.gridx = 0;
                    constraints.gridy = 1;
                    constraints.gridwidth = 7;
                    panel.add(insertTagOption.getComponent(), constraints);

                    constraints.gridy = 2;
                    constraints.fill = GridBagConstraints.BOTH;
                    constraints.gridwidth = 5;
                    constraints.gridheight = 4;
                    constraints.anchor = GridBagConstraints.WEST;
                    JPanel sequenceAndInsertPanel = new JPanel();
                    sequenceAndInsertPanel.setLayout(new GridBagLayout());
                    GridBagConstraints sequenceViewerConstraints = new GridBagConstraints();
                    sequenceViewerConstraints.insets = new Insets(5, 0, 5, 0);
                    sequenceViewerConstraints.gridx = 0;
                    sequenceViewerConstraints.gridy = 0;
                    sequenceViewerConstraints.gridheight = 2;
                    sequenceViewerConstraints.fill = GridBagConstraints.HORIZONTAL;
                    sequenceViewerConstraints.anchor = GridBagConstraints.WEST;
                    sequenceAndInsertPanel.add(insertPanelOption.getComponent(), sequenceViewerConstraints);

                    sequenceViewerConstraints.gridy = 2;
                    sequenceViewerConstraints.gridheight = 1;
                    // In MODERN_LAYOUT the insert component must be non-null, because its sizes
                    // are set here without a null check. Its width is fixed at wideLayoutWidth.
                    JComponent insertComponent = getInsertComponent();
                    insertComponent.setMaximumSize(new Dimension(wideLayoutWidth, insertComponent.getPreferredSize().height));
                    insertComponent.setMinimumSize(new Dimension(wideLayoutWidth, insertComponent.getPreferredSize().height));
                    sequenceAndInsertPanel.add(insertComponent, sequenceViewerConstraints);
                    sequenceViewerConstraints.gridy = 3;
                    sequenceAndInsertPanel.add(new JSeparator(JSeparator.HORIZONTAL), sequenceViewerConstraints);

                    panel.add(sequenceAndInsertPanel, constraints);

                    constraints.gridheight = 2;
                    constraints.gridwidth = 2;
                    constraints.fill = GridBagConstraints.VERTICAL;
                    constraints.gridx = 5;
                    constraints.anchor = GridBagConstraints.WEST;
                    // The subclass settings component is placed in a child Options named
                    // "Settings"; the panel of the outer Options is what gets added to the grid.
                    Options settings = new Options(getClass());
                    settings.setPlaceOptionsOnLeft(true);
                    settings.setLeftAlignLabels(true);
                    settings.setHorizontallyCompact(true);
                    settings.addCustomComponent(this::createSettingsComponent);
                    Options options1 = new Options(getClass());
                    options1.addChildOptions("Settings", "Settings", "", settings);
                    JPanel settingsWrapperPanel = options1.getPanel();
                    settingsWrapperPanel.setMinimumSize(new Dimension(settingsPanelWidth, settingsWrapperPanel.getPreferredSize().height));
                    panel.add(settingsWrapperPanel, constraints);

                    constraints.gridy = 4;
                    Options output = new Options(getClass());
                    output.setPlaceOptionsOnLeft(true);
                    output.setLeftAlignLabels(true);
                    output.setHorizontallyCompact(true);
                    output.addCustomComponent(this::getOutputComponent);
                    Options options = new Options(getClass());
                    options.addChildOptions("Output", "Output", "", output);
                    JPanel outputWrapperPanel = options.getPanel();
                    // The minimum width depends on g.d(): 550 or 650.
                    outputWrapperPanel.setMinimumSize(new Dimension(outputPanelWidth, outputWrapperPanel.getPreferredSize().height));
                    panel.add(outputWrapperPanel, constraints);


                    if (getHeaderComponent() != null) {
                        headerPanel = new JPanel();
                        headerPanel.setLayout(new BorderLayout());
                        headerPanel.add(getHeaderComponent(), BorderLayout.NORTH);
                        headerPanel.add(panel, BorderLayout.CENTER);
                    }

                    break;
                }
                default:
                    throw new IllegalStateException("Layout not specified for options");
            }
        }else{
            headerPanel = super.createPanel();
        }

        // This runs in every mode and layout. Each change to the tag panel's additional components
        // refreshes the viewer, and the call below synchronises it once before the dialog shows.
        TagPanel tagPanel1 = (TagPanel) insertTagOption.getComponent();
        tagPanel1.addAdditionalComponentChangeListener(this::updateInsertPanel);
        JScrollPane scrollPane = tagPanel1.getScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        updateInsertPanel();
        
        headerPanel.revalidate();
        // Layout is revalidated first so that the preferred sizes read in sizeDialog are current.
        sizeDialog(headerPanel, scrollPane, tagPanel1);

        return headerPanel;
    }

    /**
     * OLD_LAYOUT: width = min(screen - 100, max(850, 20 + tag scroll pane width)), height =
     * preferred height + 200. For example, a 1920 screen and a 1000 scroll pane give 1020.
     * MODERN_LAYOUT: width = min(screen - 30, preferred width + 60 when g.d() is false, or + 0),
     * height = preferred height - 300, plus 60 when g.d() is false. For example, 900x1100 gives
     * 960x860.
     */
    private void sizeDialog(JPanel headerPanel, JScrollPane scrollPane, TagPanel<CloningTag> tagPanel1) {
        int height1;
        int width;
        int width1 = Toolkit.getDefaultToolkit().getScreenSize().width;
        int verticalSpacing;
        switch (layout) {

            case OLD_LAYOUT:
                verticalSpacing = 200;
                width = Math.min(width1 - 100, Math.max(850, 20 + scrollPane.getPreferredSize().width));

                break;
            case MODERN_LAYOUT:
                verticalSpacing = 0;
                width = Math.min(width1 - 30, headerPanel.getPreferredSize().width + (g.d() ? 0 : 60));
                break;
            default:
                throw new IllegalStateException("No layout specified for this options");
        }
        height1 = (int) (headerPanel.getPreferredSize().getHeight() + verticalSpacing);
        switch (layout) {
            case OLD_LAYOUT:
                headerPanel.setPreferredSize(new Dimension(width, height1));
                break;
            case MODERN_LAYOUT:
                height1 -= 300;
                if (!g.d()) {
                    height1 += 60;
                }
                headerPanel.setMinimumSize(new Dimension(width, height1));
                headerPanel.setPreferredSize(new Dimension(width, height1));
                break;
        }
    }

    /**
     * The tag returned by insertTagOption.a() is cast to CloningSequenceWrapper, so any tag type
     * placed in the option must be compatible with that cast.
     */
    private void updateInsertPanel() {
        Tag tag = insertTagOption.a();
        CloningSequenceWrapper wrapper = (CloningSequenceWrapper) tag;
        insertPanel.setSequenceWrapper(wrapper);
    }

    /**
     * The OK action only closes the dialog. Only Cancel calls saveTagPreferences here. On any
     * close, the viewer is told that it is no longer shown.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        DialogAction okAction = new DialogAction("Generate Constructs") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;  
            }
        };
        DialogAction cancelAction = new DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                saveTagPreferences();
                return true;
            }
        };
        DialogOptions dialogOptions = new DialogOptions(new DialogAction[] {okAction, cancelAction}, getOperationName());
        
        dialogOptions.addDialogClosedListener(dialog -> {
            if(insertPanel != null) {
                insertPanel.notifyViewerClosed();
            }
        });
        return dialogOptions;
    }

    /**
     * Called from the constructor, which uses the filter both to reject inputs and to filter
     * choosers.
     */
    protected abstract DocumentFilter getInputFilter();
    protected abstract Set<DocumentType<?>> getDocumentTypes();
    protected abstract String getInvalidInputHelp();
    protected abstract String getSelectionHint();
    protected abstract List<DocumentField> getDocumentFields();
    protected abstract String getBackboneDescription();
    /**
     * Used as the dialog title and inside the many-sequences warning text.
     */
    public abstract String getOperationName();
    protected abstract void configureOptions();
    /**
     * Used only in MODERN_LAYOUT, where createPanel places it under "Settings".
     */
    protected abstract JComponent createSettingsComponent();

    protected JComponent getBackboneAccessory() {
        return null;
    }

    protected JComponent getHeaderComponent() {
        return null;
    }

    /**
     * Receives 90 or 70 in MODERN_LAYOUT, and 10000 otherwise.
     */
    protected void onLayoutWidthSet(int width) {

    }

    /**
     * Must be overridden to return a component when MODERN_LAYOUT is used, because createPanel
     * sets its sizes directly.
     */
    protected JComponent getInsertComponent() {

        return null;
    }

    protected void onOptionsCreated() {

    }

    protected JComponent getOutputComponent() {

        return null;
    }

    protected void beforeOptionsCreated() {

    }

    protected void onBackboneOptionAdded() {

    }

    protected boolean supportsCircularBackbone() {
        return false;
    }

    /**
     * Returns the first document whose topology field equals "circular", or null for a null array
     * or when none matches.
     */
    protected AnnotatedPluginDocument findCircularDocument(AnnotatedPluginDocument[] documents) {
        if(documents == null) {
            return null;
        }
        for(AnnotatedPluginDocument document : Arrays.asList(documents)) {
            if("circular".equals(document.getFieldValue(DocumentField.TOPOLOGY_FIELD))) {
                return document;
            }
        }
        return null;
    }

    protected void beforeInsertButtonAdded() {

    }

    /**
     * Factory for every tag this class creates: inserts, a backbone picked from outside the tag
     * row, and createTagsForDocuments.
     */
    protected CloningTag createTag(AnnotatedPluginDocument document) {
        return new CloningTag(document);
    }

    public boolean acceptsSequence(SequenceDocument sequence) {
        return true;
    }

    protected boolean requiresInputValidation() {
        return false;
    }

    protected boolean isValidInput(AnnotatedPluginDocument[] documents) {
        return true;
    }

    protected boolean usesCustomInsertFilter() {
        return false;
    }

    protected DocumentFilter getCustomInsertFilter() {
        return null;
    }

    protected String getCustomInsertFilterText() {
        return null;
    }

    /**
     * A selection that fails validation returns true here, and verifyOptionsAreValid reports that
     * message instead. Above 1000 sequences, the continue/cancel answer is returned directly and
     * the superclass check is skipped.
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        int count;
        try {
            count = getAssemblySequenceCount();
        } catch (DocumentOperationException e) {
            return true;
        }
        if(hasManySequences()) {
            return Dialogs.showContinueCancelDialog("<b>" + getOperationName() + " may run very slowly</b><br><br>You have selected " + count +
                    " sequences, which is likely to cause " + getOperationName() + " to run very slowly. Do you want to continue anyway?", "Many Sequences Selected", null, Dialogs.DialogIcon.WARNING);
        }
        return super.areValuesGoodEnoughToContinue();
    }

    /**
     * Any validation error counts as 0, so it never reports many sequences. For example, 1001
     * assemblable sequences give true and 1000 give false.
     */
    protected boolean hasManySequences() {
        int count = 0;
        try {
            count = getAssemblySequenceCount();
        } catch (DocumentOperationException e) {
        }
        return count > 1000;
    }

    /**
     * In workflow mode every check is skipped. Otherwise the first validation or counting error
     * message is shown as the reason the options are invalid.
     */
    @Override
    public String verifyOptionsAreValid() {
        if(workflowMode) {
            return null;
        }
        try {
            getAssemblySequenceCount();
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Validation runs first, so an incomplete selection throws before counting. A null backbone in
     * the singleton list is skipped by the counter. For example, a plasmid backbone plus a list
     * with 2 assemblable sequences gives 3.
     */
    public int getAssemblySequenceCount() throws DocumentOperationException {
        validateSelection();
        return countAssemblableSequences(Collections.singletonList(getBackboneDocument())) + countAssemblableSequences(getInsertDocuments());
    }

    /**
     * Rules: no inserts with a backbone asks for an insert; no inserts and no backbone asks for
     * two sequences; one insert and no backbone asks for a backbone or a second insert. Two or
     * more inserts, or one insert with a backbone, pass.
     */
    protected void validateSelection() throws DocumentOperationException {
        List<AnnotatedPluginDocument> inserts = getInsertDocuments();
        if(inserts.isEmpty()) {
            if(getBackboneDocument() != null) {
                throw new DocumentOperationException("Please choose at least one insert fragment");
            }
            throw new DocumentOperationException("Please select at least two sequences");
        } else {
            if(inserts.size() == 1 && getBackboneDocument() == null) {
                throw new DocumentOperationException("Please choose a backbone or a second insert fragment");
            }
        }
    }

    /**
     * List documents count their nucleotide and amino acid sequences that isAssemblable accepts
     * for that list. A single sequence document is tested with a null list argument, and other
     * document types add nothing. Any non-null document that adds nothing throws an exception
     * naming it.
     */
    private int countAssemblableSequences(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        int sequenceCount = 0;
        for(AnnotatedPluginDocument annotatedDocument : documents) {
            int previousCount = sequenceCount;
            if(annotatedDocument == null) {
                continue;
            }
            PluginDocument document = annotatedDocument.getDocument();
            if(document instanceof SequenceListDocument) {
                for(NucleotideSequenceDocument sequence : ((SequenceListDocument)document).getNucleotideSequences()) {
                    if(isAssemblable(sequence, annotatedDocument)) {
                        sequenceCount++;
                    }
                }
                for(AminoAcidSequenceDocument sequence : ((SequenceListDocument)document).getAminoAcidSequences()) {
                    if(isAssemblable(sequence, annotatedDocument)) {
                        sequenceCount++;
                    }
                }
            } else if(document instanceof SequenceDocument && isAssemblable(document, null)) {
                sequenceCount++;
            }
            if(sequenceCount == previousCount) {
                throw new DocumentOperationException(annotatedDocument.getName() + " doesn't have any sequence that can be assembled");
            }
        }
        return sequenceCount;
    }

    /**
     *
     * @param sequence the sequence document
     * @param sequence1 the sequence list document
     * @return true if the sequence is suitable for the current operation
     * @throws DocumentOperationException
     */
    protected boolean isAssemblable(PluginDocument sequence, AnnotatedPluginDocument sequence1) throws DocumentOperationException {
        // The base rule accepts every sequence; subclasses narrow it to what their operation can
        // join.
        return true;
    }

    /**
     * Documents of all tags in display order, backbone included; placeholders and tags whose
     * document cannot be found are dropped.
     */
    protected List<AnnotatedPluginDocument> getTagDocuments() {
        return getTags().stream().map(this::getDocumentForTag).filter(Objects::nonNull).collect(Collectors.toList());
    }
    
    /**
     * If the chooser holds a specific document and no tag matches it, that document is returned
     * directly. For example, leftmost selected with no input tags gives getDocumentForTag(null),
     * which is null.
     */
    public AnnotatedPluginDocument getBackboneDocument() {
        CloningTag backboneTag = getBackboneTag();
        if(backboneTag == null && !isLeftmostSelected() && !isEmptySelection() && !isMultipleFragmentsSelected()) {
            return getSelectedDocument();
        } else {
            return getDocumentForTag(backboneTag);
        }
    }

    /**
     * A tag's own document is preferred; otherwise the document is looked up by the tag's URN.
     */
    protected AnnotatedPluginDocument getDocumentForTag(CloningTag tag) {
        if(tag == null || tag.isPlaceholder()) {
            return null;
        }
        AnnotatedPluginDocument document = tag.getDocument();
        return document != null ? document : DocumentUtilities.getDocumentByURN(tag.getDocumentUrn());
    }
    
    
    /**
     * Leftmost takes its tag from getLeftmostTag; EMPTY and multiple fragments give no tag; a
     * chosen document gives the tag holding that same document instance, if any.
     */
    protected CloningTag getBackboneTag() {
        if(isLeftmostSelected()) {
            return getLeftmostTag();
        } else if(isEmptySelection()) {
            return null;
        } else if(isMultipleFragmentsSelected()) {
            return null;
        } else {
            return findSelectedTag();
        }
    }

    private CloningTag findSelectedTag() {
        return findTagForDocument(getSelectedDocument());
    }

    /**
     * Returns null for the leftmost placeholder, and for any value without documents, which
     * includes EMPTY.
     */
    private AnnotatedPluginDocument getSelectedDocument() {
        if(isLeftmostSelected()) {
            return null;
        }
        FolderOrDocuments value = (FolderOrDocuments)backboneOption.getValue();
        List<AnnotatedPluginDocument> chosenDocuments = value.getDocuments();
        if(chosenDocuments != null && !chosenDocuments.isEmpty()) {
            assert chosenDocuments.size() == 1;
            return chosenDocuments.get(0);
        } else {
            return null;
        }
    }

    /**
     * Matches by reference, not equals, and returns the first non-placeholder tag holding the
     * exact instance.
     */
    private CloningTag findTagForDocument(AnnotatedPluginDocument annotatedPluginDocument) {
        for(CloningTag tag : getTags()) {
            if(!tag.isPlaceholder() && tag.getDocument() == annotatedPluginDocument) {
                return tag;
            }
        }
        return null;
    }

    protected boolean isLeftmostSelected() {
        return LEFTMOST_PLACEHOLDER.equals(backboneOption.getValue());
    }

    protected boolean isEmptySelection() {
        return ((FolderOrDocuments)backboneOption.getValue()).equals(FolderOrDocuments.EMPTY);
    }

    protected boolean isMultipleFragmentsSelected() {
        return MULTIPLE_FRAGMENTS_PLACEHOLDER.equals(backboneOption.getValue());
    }

    /**
     * Only the first two tags are checked. For example, [X, A] with X from outside the input and A
     * an input document returns A; if neither is an input document, the result is null.
     */
    private CloningTag getLeftmostTag() {
        List<CloningTag> tags = getTags();

        if(tags.isEmpty()) {
            return null;
        }

        CloningTag firstTag = tags.get(0);
        if(inputDocuments.contains(firstTag.getDocument())) {
            return firstTag;
        } else if(tags.size() >= 2) {
            CloningTag secondTag = tags.get(1);
            if(inputDocuments.contains(secondTag.getDocument())) {
                return secondTag;
            }
        }

        return null;
    }
    
    /**
     * Documents of unselected, non-placeholder tags in display order, with duplicates (by equals)
     * removed.
     */
    public List<AnnotatedPluginDocument> getInsertDocuments() {
        List<AnnotatedPluginDocument> insertDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(CloningTag tag : getInsertTags()) {
            if(!tag.isPlaceholder()) {
                AnnotatedPluginDocument document = getDocumentForTag(tag);
                if(!insertDocuments.contains(document)) {
                    insertDocuments.add(document);
                }
            }
        }
        return insertDocuments;
    }

    /**
     * Returns a new mutable list without duplicates, so the insert chooser can add URNs to it
     * while it screens a batch.
     */
    public List<URN> getTagURNs(List<CloningTag> tags) {
        List<URN> urns = new ArrayList<URN>();
        for(CloningTag tag : tags) {
            if(!tag.isPlaceholder()) {
                URN urn = tag.getDocumentUrn();
                if(!urns.contains(urn)) {
                    urns.add(urn);
                }
            }
        }
        return urns;
    }

    /**
     * Works on the copy from getTags, so removing the selected tags does not change the option.
     */
    public List<CloningTag> getInsertTags() {
        List<CloningTag> tags = getTags();
        tags.removeIf((CloningTag tag) -> tag.isSelected());
        return tags;
    }

    public TagOption<CloningTag> getTagOption() {
        return insertTagOption;
    }

    /**
     * Under tests, reordering is skipped unless forceTagSorting is set. When a specific document
     * is chosen, findSelectedTag searches the tags currently in the option, not this new list.
     * When leftmost is chosen, the first new tag is selected, so documents must not be empty in
     * that case.
     */
    protected List<CloningTag> createTagsForDocuments(List<AnnotatedPluginDocument> documents) {
        List<CloningTag> tags = new ArrayList<CloningTag>();
        for(AnnotatedPluginDocument document : documents) {
            tags.add(createTag(document));
        }

        if(!TestGeneious.isRunningTest() || forceTagSorting) {
            restoreTagOrder(tags);
            promoteLargestTag(tags);
        }

        CloningTag tagToSelect;
        if(getSelectedDocument() != null) {
            tagToSelect = findSelectedTag();
        } else if(isLeftmostSelected()) {
            tagToSelect = tags.get(0); 
        } else {
            tagToSelect = null;
        }

        // arrangeTags changes tags in place; its return value is the same list.
        arrangeTags(tagToSelect, tags);

        return tags;
    }



    /**
     * Skips when there are fewer than 2 tags, when p.m() is true, or when the first tag's key is
     * already stored as a backbone. A tag without a document stops the search, and sequence lists
     * are ignored. For example, lengths [500 linear, 3000 circular, 5000 linear] move the 3000
     * circular tag to the front. Ties keep the earlier index.
     */
    private void promoteLargestTag(List<CloningTag> tags) {
        if(tags.size() < 2) {
            return;
        }
        if(p.m()) {
            return;
        }
        if(Arrays.asList(preferences.get(TAG_VECTORS_PREF_KEY, "").split(",")).contains(getTagKey(tags.get(0)))) {
            return;
        }
        int largestCircularIndex = -1;
        int largestLength = 0;
        int largestCircularLength = 0;
        int largestIndex = -1;
        for(int i = 0; i < tags.size(); i++) {
            AnnotatedPluginDocument document = tags.get(i).getDocument();
            if(document == null) {
                return;
            }
            PluginDocument document1 = document.getDocumentOrCrash();
            if(document1 instanceof SequenceListDocument) {
                continue;
            }
            SequenceDocument sequenceDocument = (SequenceDocument)document1;
            if(sequenceDocument.isCircular() && sequenceDocument.getSequenceLength() > largestCircularLength) {
                largestCircularIndex = i;
                largestCircularLength = sequenceDocument.getSequenceLength();
            }
            if(sequenceDocument.getSequenceLength() > largestLength) {
                largestIndex = i;
                largestLength = sequenceDocument.getSequenceLength();
            }
        }
        // The longest circular sequence wins over the longest linear one; nothing moves if every
        // length was 0.
        if(largestCircularIndex > -1 || largestIndex > -1) {
            tags.add(0, tags.remove(largestCircularIndex > -1 ? largestCircularIndex : largestIndex));
        }
    }

    /**
     * Static, so setting it affects every instance in the process.
     */
    public static boolean forceTagSorting = false;

    /**
     * The sort is stable, and tags missing from the saved order go after known ones. Among known
     * tags, those stored as backbones come first, and the rest follow their saved index. For
     * example, order "u1,u2,u3" with backbone "u3" sorts [u1,u2,u3,n] to [u3,u1,u2,n], and
     * tagOrderKnown becomes false because of n. tagNames is only used for the log line.
     */
    private void restoreTagOrder(List<CloningTag> tags) {
        if(p.m()) {
            return;
        }
        List<String> orderedKeys = Arrays.asList(preferences.get(TAG_ORDER_PREF_KEY, "").split(","));
        List<String> vectorKeys = Arrays.asList(preferences.get(TAG_VECTORS_PREF_KEY, "").split(","));
        List<String> tagNames = new ArrayList<>();
        for(CloningTag tag : tags) {
            if(!tag.isPlaceholder()) {
                tagNames.add(tag.getDocumentUrn().toString());
            } else {
                tagNames.add(tag.b().replace(",", ""));
            }
        }
        Logs.fine("restoring order for tags " + tagNames + " according to following order:\n" +  orderedKeys);
        // A mutable holder is needed because the lambda below can only capture effectively final
        // locals.
        AtomicBoolean ordered = new AtomicBoolean(true);
        tags.sort((t1, t2) -> {
            String key1 = getTagKey(t1);
            String key2 = getTagKey(t2);
            if(!orderedKeys.contains(key1) && !orderedKeys.contains(key2)) {
                ordered.set(false);
                return 0;
            } else if(!orderedKeys.contains(key1)) {
                ordered.set(false);
                return Integer.MAX_VALUE;
            } else if(!orderedKeys.contains(key2)) {
                ordered.set(false);
                return Integer.MIN_VALUE;
            }
            if(vectorKeys.contains(key1) != vectorKeys.contains(key2)) {
                return vectorKeys.contains(key1) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            return orderedKeys.indexOf(key1) - orderedKeys.indexOf(key2);
        });
        tagOrderKnown = ordered.get();
    }

    /**
     * Keys not stored yet are appended. The slots the current keys occupy are then refilled in
     * current display order, leaving other stored keys where they were. For example, stored
     * [a,b,c,d] with tags [c,a] gives slots [0,2] and the result [c,b,a,d]. Selected tag keys are
     * added to the backbone list.
     */
    protected void saveTagPreferences() {
        if(p.m()) {
            return;
        }
        // Empty entries are filtered out, because splitting an empty preference string yields one
        // empty item.
        List<String> order = Stream.of(preferences.get(TAG_ORDER_PREF_KEY, "").split(",")).filter(item -> !item.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
        List<String> vectors = Stream.of(preferences.get(TAG_VECTORS_PREF_KEY, "").split(",")).filter(item -> !item.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
        List<String> keys = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();

        for(CloningTag tag : getTags()) {
            String key = getTagKey(tag);
            keys.add(key);
            if(order.indexOf(key) == -1) {
                order.add(key);
            }
            indexes.add(order.indexOf(key));
            if(tag.isSelected() && !vectors.contains(key)) {
                vectors.add(key);
            }
        }
        Collections.sort(indexes);
        for(int i = 0; i < keys.size(); i++) {
            // Each step swaps the i-th current key into the i-th lowest slot; keys already placed
            // are not moved again.
            Collections.swap(order, indexes.get(i), order.indexOf(keys.get(i)));
        }
        preferences.put(TAG_ORDER_PREF_KEY, StringUtilities.join(",", order));
        preferences.put(TAG_VECTORS_PREF_KEY, StringUtilities.join(",", vectors));

    }

    /**
     * Keys are URN strings, or the placeholder's b() text with commas removed, because commas
     * separate entries in the stored lists.
     */
    private String getTagKey(CloningTag t1) {
        String key1;
        if(!t1.isPlaceholder()) {
            key1 = t1.getDocumentUrn().toString();
        } else {
            key1 = t1.b().replace(",", "");
        }
        return key1;
    }

    /**
     * Does nothing before the tag option exists. The value of insertTagOption.a() is read before
     * the option is cleared and the new list is set, and that saved value is then passed to
     * insertTagOption.c().
     */
    public void setInsertTags(List<CloningTag> tags) {
        if(insertTagOption != null) {
            boolean oldValue = ignoreTagChanges;
            ignoreTagChanges = false;
            Tag selectionState = insertTagOption.a();
            insertTagOption.setValue(new ArrayList<CloningTag>());
            ignoreTagChanges = oldValue;
            insertTagOption.setValue(tags);
            insertTagOption.c(selectionState);
        }
    }

    /**
     * Returns a fresh mutable copy, so callers may reorder it freely. Before addTagOption runs,
     * the result is an immutable empty list.
     */
    public List<CloningTag> getTags() {
        if(insertTagOption != null) {
            return new ArrayList<CloningTag>((List) insertTagOption.getValue());
        }
        return Collections.emptyList();
    }

    /**
     * A null document empties the chooser value; any other document becomes the single chosen
     * backbone.
     */
    public void setBackbone(AnnotatedPluginDocument backboneDocument) {
        if(backboneDocument == null) {
            backboneOption.setValue(FolderOrDocuments.EMPTY);
        } else {
            backboneOption.setValue(new FolderOrDocuments(backboneDocument));
        }
    }

    protected boolean isRunFromWorkflow() {
        return runFromWorkflowOption.getValue();
    }
}

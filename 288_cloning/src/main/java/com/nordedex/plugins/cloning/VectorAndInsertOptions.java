/*
 * Builds the options panel for an operation that joins one backbone with one or more insert
 * sequences, keeping a backbone chooser and a draggable list of CloningTag entries in step. The
 * constructor validates the input documents, adds the backbone chooser, runs the subclass hooks,
 * then adds the tag list, a ligation preview and an "Add Inserts..." button. The selected tag is
 * treated as the backbone and sits first, while every unselected tag is an insert; updateTags and
 * orderTagList reapply this whenever the backbone choice changes. Tag order and the keys of tags
 * used as backbone are kept in user preferences so createTags can restore an earlier arrangement.
 * countSequences backs both validation and the many-sequences warning.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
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
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFilter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.Tag;
import com.nordedex.options.TagOption;
import com.nordedex.options.TagPanel;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceViewer;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/** Common options for operations with a single backbone and one-to-many insert sequences
 */
public abstract class VectorAndInsertOptions extends Options {

    /**
     * The documents given at construction, plus the inserts added through the "Add Inserts..." button.
     */
    protected final List<AnnotatedPluginDocument> inserts;
    /**
     * True when built for a workflow run; in that mode the insert list, button and preview are
     * hidden and verifyOptionsAreValid skips its checks.
     */
    protected final boolean workflowMode;
    /**
     * Holds the shared "Use Leftmost" placeholder, EMPTY for no backbone, or one chosen document;
     * getBackboneTag branches on which of these it is.
     */
    protected final DocumentSelectionOption backboneOption;
    /**
     * Its selected tag, if any, is the backbone and is kept at index 0; all unselected tags are
     * inserts.
     */
    protected final TagOption<CloningTag> insertTagOption;
    protected final Options.Option previewOption;
    protected final CloningSequenceViewer ligationPreview;
    /**
     * The node comes from the runtime subclass's package, so each subclass package keeps its own
     * saved tag order.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(getClass());
    /**
     * Comma-joined tag keys (URN strings, or placeholder text with commas removed) in their last
     * saved order.
     */
    private static final String tagOrderKey = "tagOrder";
    /**
     * Comma-joined keys of tags that were the selected backbone when the order was saved;
     * restoreTagOrder sorts these ahead of other saved tags.
     */
    private static final String tagVectorsKey = "tagVectors";
    /**
     * Set by restoreTagOrder: false when any comparison met a tag missing from the saved order.
     */
    protected boolean allTagsOrdered;
    /**
     * May be null, in which case every document is accepted both at construction and when adding
     * inserts.
     */
    protected final DocumentFilter documentFilter;

    private BooleanOption workflowOption;

    // Set to false while setTags clears the tag list, restored afterwards
    protected boolean suppressChanges = true;

    /**
     * Shared by all instances; isLeftmostSelected compares the option value against it with
     * equals.
     */
    private static final DocumentSelectionOption.FolderOrDocuments useLeftmostPlaceholder = new DocumentSelectionOption.FolderOrDocuments(
        DocumentSelectionOption.getOptionPlaceholder("Use Leftmost", "cloning"));
    
    public VectorAndInsertOptions(AnnotatedPluginDocument[] documents, String preferencesKey) throws DocumentOperationException {
        this(documents, preferencesKey, false);
    }
    public VectorAndInsertOptions(AnnotatedPluginDocument[] documents, String preferencesKey, boolean workflowMode) throws DocumentOperationException {
        super(VectorAndInsertOptions.class, preferencesKey);
        this.workflowMode = workflowMode;

        // Mutable copy so the insert button can prepend newly added documents.
        this.inserts = new ArrayList<>(Arrays.asList(documents));

        // A non-null message from the subclass hook aborts construction; the default hook returns
        // null.
        String error = validateSequenceCount(documents.length);
        if(error != null) {
            throw new DocumentOperationException(error);
        }

        documentFilter = createDocumentFilter(); 
        // Every input document must pass the subclass filter, or construction fails with that
        // filter's help text.
        for (AnnotatedPluginDocument d : documents) {
            if(documentFilter != null && !documentFilter.accepts(d)) {
                throw new DocumentOperationException("'" + d.getName() + "' is not a valid input document.\n\n" + getInvalidDocumentHelp());
            }
        }
        // Hidden option that carries the workflow flag as an option value; isWorkflowRun reads it
        // back.
        workflowOption = addBooleanOption("runFromWorkflowOption", "Run operation with all documents (as opposed to one-by-one)", false);
        workflowOption.setVisible(false);
        workflowOption.setValue(workflowMode);

        // backbone selection
        Set<DocumentType> documentTypes = getDocumentTypes();
        String selectionHint = getSelectionHint();
        List<DocumentField> searchFields = getSearchFields();
        // The chooser's list starts with the "Use Leftmost" entry, followed by the input
        // documents.
        List<AnnotatedPluginDocument> optionPlaceholders = new ArrayList<>(Arrays.asList(documents));

        optionPlaceholders.add(0, useLeftmostPlaceholder.getDocuments().get(0));
        // Defaults to "Use Leftmost" when there are input documents or in workflow mode, otherwise
        // to no backbone.
        backboneOption = addDocumentSelectionOption("vectorOption", "Backbone:",
                documents.length > 0 || workflowMode ? useLeftmostPlaceholder : DocumentSelectionOption.FolderOrDocuments.EMPTY,
                documentTypes, documentFilter, selectionHint, searchFields, false, optionPlaceholders);
        backboneOption.setPreferenceKeyForChooserDialog(preferencesKey);
        backboneOption.setDescription(getBackboneDescription());
        // Restoring defaults or restoring preferences leaves the backbone choice unchanged.
        backboneOption.setRestoreDefaultApplies(false);
        backboneOption.setRestorePreferenceApplies(false);
        // Any backbone change reorders the tags so the new backbone leads; see updateTags.
        backboneOption.addChangeListener(this::updateTags);


        // Runs before insertTagOption is assigned, so within this hook setTags does nothing and
        // getTags returns an empty list.
        initOptions();
        insertTagOption = new TagOption<>("insertNames", CloningTag.class,
                "Click \"Add Inserts...\" below to add inserts and optionally select a backbone above",
                false);
        if (documents.length == 0) {
            // With no starting documents the empty list gets a fixed height: 90 pixels plus one
            // scroll bar width.
            insertTagOption.setPreferredHeight(90 + (Integer) UIManager.get("ScrollBar.width"));
        }
        // Installs the painter that draws the Backbone band behind the first tag.
        insertTagOption.a(createBackboneRenderer());

        addCustomOption(insertTagOption);
        insertTagOption.setDescription("Preview of how the inserts are going to be ligated. Drag and drop to arrange the inserts.");
        insertTagOption.setPreferredWidth(200);
        insertTagOption.setRestorePreferenceApplies(false);
        insertTagOption.setRestoreDefaultApplies(false);
        insertTagOption.setVerticalWeight(0);

        // Starts with no sequence; refreshLigationPreview feeds it whenever the tag panel's
        // additional components change.
        ligationPreview = new CloningSequenceViewer(null);
        previewOption = addCustomComponent(ligationPreview::getPanel);
        previewOption.setPreferredHeight(200);
        previewOption.setPreferredWidth(200);
        previewOption.setFillHorizontalSpace(true);
        previewOption.setSpanningComponent(true);
        previewOption.setVerticalWeight(1.0); // make sure it fills up the space

        // onOptionsCreated runs between the align calls, so any options it adds join the same
        // horizontal group as the label and the Add Inserts button.
        beginAlignHorizontally(null, false);
        onOptionsCreated();
        Options.LabelOption labelOption = addLabel("");
        labelOption.setFillHorizontalSpace(true);
        Options.ButtonOption insertButton = addButtonOption("insertButton", "", "Add Inserts...", null, 2);
        insertButton.setSpanningComponent(true);
        endAlignHorizontally();


        // The chooser's initial selection is the insert list as it stands at construction, not at
        // click time.
        insertButton.addActionListener(createInsertButtonListener(documentTypes, selectionHint, searchFields, insertButton, new DocumentSelectionOption.FolderOrDocuments(getInsertDocuments())));

        if(workflowMode) {
            // hide the insert list, insert button and preview when run from a workflow
            insertTagOption.setVisible(false);
            insertButton.setVisible(false);
            previewOption.setVisible(false);
        }
    }

    /**
     * Returns a painter that draws a shaded "Backbone" band behind the first tag. It draws nothing
     * unless the panel has a second component that is a TagComponent and some tag is selected. The
     * band width is the tag width minus any label to its right, plus twice the tag's x offset;
     * e.g. width 120, label 16 and x 4 give 112, and the word is centered within that. A
     * right-hand label whose text contains "-" widens the fill by 3 pixels.
     */
    private TagPanel.a<CloningTag> createBackboneRenderer() {
        return (g, tagPanel, tags, paintRolling) -> {
            if (tagPanel.getComponentCount() < 2) {
                return;
            }
            Component firstTag = tagPanel.getComponent(1);
            if (!(firstTag instanceof TagPanel.TagComponent)) {
                return;
            }
            TagPanel.TagComponent tagComponent = (TagPanel.TagComponent) firstTag;
            if (!tags.stream().anyMatch(CloningTag::isSelected)) {
                return;
            }

            Component rightOfTag = tagComponent.additionalRightComponent;
            int width = firstTag.getWidth();
            int padlockWidth = 0;
            int padding = 0;

            if (rightOfTag instanceof JLabel) {
                padlockWidth = rightOfTag.getWidth();
                if (((JLabel) rightOfTag).getText().contains("-")) {
                    padding = 3;
                }
            }

            int max = width - padlockWidth + firstTag.getX() * 2;
            g.setColor(new Color(237, 243, 254));
            g.fillRect(0, 0, max + padding, tagPanel.getHeight());

            g.setColor(new Color(122, 122, 122));
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            FontMetrics metrics = g.getFontMetrics();
            int x = (max - metrics.stringWidth("Backbone")) / 2;
            int y = metrics.getAscent() + 1;

            g.drawString("Backbone", x, y);

            // The padlock or the dashed outline is drawn only when paintRolling is non-null; which
            // one is drawn depends on tagComponent.tag.g().
            if(paintRolling != null) {
                if(!tagComponent.tag.g()) {
                    // padlock icon next to the backbone label
                    Icon icon = IconUtilities.getIcons("padlock13.png").getIcon(13);
                    icon.paintIcon(insertTagOption.getComponent(), g, max - 4, y);
                } else {
                    // dashed outline around the backbone area
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5, new float[]{4}, 0));
                    g2d.setPaint(Color.GRAY);
                    g2d.drawRect(0, 0, max + padding, tagPanel.getHeight());
                }
            }
        };
    }

    /**
     * Builds the Add Inserts handler. Choosing a folder loads all of its documents under a
     * cancellable delay dialog and keeps those that pass the filter; otherwise the chosen
     * documents are used as they are. Each candidate is skipped with a message if it is the
     * backbone object itself or if its URN matches any current tag, the backbone included. The
     * remaining candidates become new tags appended after the existing ones, and their documents
     * are prepended to inserts.
     */
    private ActionListener createInsertButtonListener(final Set<DocumentType> documentTypes, final String selectionHint, final List<DocumentField> searchFields, final ButtonOption insertButton, final DocumentSelectionOption.FolderOrDocuments initialInserts) {
        return e -> {
            DocumentSelectionOption.FolderOrDocuments doResult = PluginUtilities.displayDocumentSearchDialog(VectorAndInsertOptions.this.getClass().getName() + "InsertChooser",
                    null, documentTypes, documentFilter, selectionHint,
                    Collections.emptyList(), initialInserts, searchFields,
                    true, false, null);
            if (doResult == null)
                return;
            WritableDatabaseService folder = doResult.getFolder();
            List<AnnotatedPluginDocument> docList = new ArrayList<>();
            if (folder != null) {
                // user wants to add everything in a folder.
                final List<AnnotatedPluginDocument> documents = new ArrayList<>();
                RunnableWithProgress retrieve = progressListener -> {
                    try {
                        documents.addAll(AliasDocument.followAliases(folder.retrieve(Query.Factory.createBrowseQuery(), progressListener), true));
                    } catch (DatabaseServiceException ex) {
                        // A failure after the user cancels shows no message; because addAll never
                        // ran, nothing from the folder is added.
                        if (!progressListener.isCanceled()) {
                            Dialogs.showMessageDialog("Couldn't load documents. Cause: " + ex.getMessage(), "Couldn't load documents");
                        }
                    }
                    return null;
                };
                DelayDialog.executeTask(insertButton.getComponent(), "Loading contents of folder", retrieve, true);

                for (AnnotatedPluginDocument d : documents) {
                    if (documentFilter == null || documentFilter.accepts(d)) {
                        docList.add(d);
                    }
                }
            } else {
                docList = doResult.getDocuments();
            }

            // The check uses only the number of newly chosen documents, not the total including
            // existing tags.
            String error = validateSequenceCount(docList.size());
            if(error != null) {
                Dialogs.showMessageDialog(error, "Too many sequences", null, Dialogs.DialogIcon.WARNING);
                return;
            }

            AnnotatedPluginDocument backbone = getBackboneDocument();

            final List<CloningTag> tags = new ArrayList<>(getTags());
            // Seeded with the URNs of the current tags and extended as candidates are accepted, so
            // repeats within the same selection are also rejected.
            List<URN> addedURNs = getInsertUrns(tags);
            List<AnnotatedPluginDocument> added = new ArrayList<>();
            for (AnnotatedPluginDocument addedToOption : docList) {
                if (addedToOption == backbone) {
                    Dialogs.showMessageDialog("The selected insert " + addedToOption.getName() + " is already set as " +
                            "backbone. To set it as insert choose another backbone first.");
                    continue;
                }

                if(addedURNs.contains(addedToOption.getURN())) {
                    Dialogs.showMessageDialog("The selected insert " + addedToOption.getName() + " is already set as " +
                            "insert and can't be added a second time.");
                    continue;
                }
                tags.add(createTag(addedToOption));
                addedURNs.add(addedToOption.getURN());
                added.add(addedToOption);
            }
            setTags(tags);
            // Accepted documents go to the front of inserts, so getFirstInsertTag and orderTagList
            // treat them as inserts and not as backbone.
            inserts.addAll(0, added);
        };
    }

    /**
     * Used to ensure that the tags are consistent with the states of other options
     */
    protected void updateTags() {
        CloningTag tag = getBackboneTag();
        // Null means no tag matches the backbone choice, or there is none; a fresh tag is then
        // made for the chosen document so it can be placed first. With no backbone, orderTagList
        // only deselects the tags.
        if(tag == null) {
            AnnotatedPluginDocument backboneDocument = getBackboneDocument();
            if(backboneDocument != null) {
                tag = createTag(backboneDocument);
            }
        }
        setTags(orderTags(tag));
    }

    /**
     * Orders the current tags so that the given tag comes first as the backbone.
     * @param templateTag The backbone tag, or null for none
     * @return The List of ordered tags
     */
    protected List<CloningTag> orderTags(CloningTag templateTag) {
        return orderTagList(templateTag, getTags());
    }
    /**
     * Reorders the given list in place and returns it. A list containing any placeholder is
     * returned untouched. The first selected tag is dropped if its document is not in inserts, and
     * is kept if it is one. All tags are then deselected, and the template, if given, is moved to
     * index 0 and selected. E.g. [B*, I1, I2], where B is not an insert and the template is I2,
     * becomes [I2*, I1].
     */
    private List<CloningTag> orderTagList(CloningTag templateTag, List<CloningTag> tags) {

        if(containsPlaceholder(tags)) {
            return tags;
        }
        CloningTag backbone = null;
        for (CloningTag tag : tags) {
            if (!tag.isSelected()) {
                continue;
            }
            AnnotatedPluginDocument document = getDocumentForTag(tag);
            if (!inserts.contains(document)) {
                backbone = tag;
            }
            // Only the first selected tag is examined, whether or not it was dropped.
            break;
        }

        if(backbone != null) {
            tags.remove(backbone);
        }
        tags.forEach(t -> t.setSelected(false));
        if(templateTag != null) {
            tags.remove(templateTag);
            templateTag.setSelected(true);
            tags.add(0, templateTag);
        }
        return tags;
    }

    /**
     * True when any tag is a PlaceholderTag; orderTagList never reorders such lists.
     */
    protected static boolean containsPlaceholder(List<CloningTag> tags) {
        return tags.stream().anyMatch(t -> t instanceof PlaceholderTag);
    }

    @SuppressWarnings({"WeakerAccess"})
    protected String validateSequenceCount(int count) {
        return null;
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();

        Dimension size = panel.getPreferredSize();
        int preferredHeight = 250;
        // Adds 250 pixels to the default preferred height and fixes the preferred width at 850.
        panel.setPreferredSize(new Dimension(850, (int) size.getHeight() + preferredHeight));

        final TagPanel tagPanel = (TagPanel) insertTagOption.getComponent();
        // Keeps the preview in step with changes to the tag panel's additional components.
        tagPanel.addAdditionalComponentChangeListener(this::refreshLigationPreview);

        ((JScrollPane) tagPanel.getComponent(0)).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Fills the preview once now, before any change event has fired.
        refreshLigationPreview();
        return panel;
    }

    private void refreshLigationPreview() {
        // Shows the value returned by the tag option's a(), or clears the viewer when that value
        // is null.
        CloningSequenceWrapper value = (CloningSequenceWrapper) insertTagOption.a();
        if(value == null) {
            ligationPreview.setSequenceWrapper(null);
        } else {
            ligationPreview.setSequenceWrapper(value);
        }
    }

    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.OK, Dialogs.CANCEL}, getOperationName());
        // Releases the viewer when the dialog closes, whichever action closed it.
        options.addDialogClosedListener(source -> {
            if(ligationPreview != null) {
                ligationPreview.releaseViewer();
            }
        });
        return options;
    }


    protected abstract DocumentFilter createDocumentFilter();
    protected abstract Set<DocumentType> getDocumentTypes();
    protected abstract String getInvalidDocumentHelp();
    protected abstract String getSelectionHint();
    protected abstract List<DocumentField> getSearchFields();
    protected abstract String getBackboneDescription();
    public abstract String getOperationName();
    protected abstract void initOptions();

    /** Note: called during construction of parent class */
    protected void onOptionsCreated() {

    }
    /**
     * Subclasses may override to make specialised tags; all tag creation in this class goes
     * through this method.
     */
    protected CloningTag createTag(AnnotatedPluginDocument document) {
        return new CloningTag(document);
    }

    @Override
    public boolean areValuesGoodEnoughToContinue() {
        int numSequences;
        try {
            numSequences = countSequences();
        }
        catch (DocumentOperationException e) {
            // A count error is not reported here; returning true leaves it to
            // verifyOptionsAreValid, which returns the message.
            return true;
        }

        // From 1001 sequences the user must confirm; exactly 1000 goes straight to the parent
        // check.
        if (numSequences > 1000) {
            return Dialogs.showContinueCancelDialog("<b>" + getOperationName() + " may run very slowly</b><br><br>" +
                    "You have selected " + numSequences + " sequences, which is likely to cause " +
                    getOperationName() + " to run very slowly." +
                    " Do you want to continue anyway?", "Many Sequences Selected", null, Dialogs.DialogIcon.WARNING);
        }
        else {
            return super.areValuesGoodEnoughToContinue();
        }
    }
    
    @Override
    public String verifyOptionsAreValid() {
        // Workflow runs skip every check, including the parent's.
        if(workflowMode) {
            return null;
        }
        
        try {
            countSequences();
        } catch (DocumentOperationException e) {
            return e.getMessage();
        }
        return super.verifyOptionsAreValid();
    }
    
    /**
     * Counts assemblable sequences in the backbone and in the insert documents, throwing a
     * user-facing message when the selection is unusable. At least one insert is required, and a
     * single insert also needs a backbone. E.g. a single-sequence backbone plus a list of 3
     * sequences, 2 of them assemblable, gives 1 + 2 = 3.
     */
    public int countSequences() throws DocumentOperationException {

        List<AnnotatedPluginDocument> selectedSequences = getInsertDocuments();

        if(selectedSequences.isEmpty()) {
            if(getBackboneDocument()!=null) {
                throw new DocumentOperationException("Please choose at least one insert fragment");
            } else {
                throw new DocumentOperationException("Please select at least two sequences");
            }
        }

        if (selectedSequences.size() == 1 && getBackboneDocument() == null) {
            throw new DocumentOperationException("Please choose a backbone or a second insert fragment");
        }

        // The backbone may be null; countAssemblableSequences skips null entries.
        int numSequences = countAssemblableSequences(Collections.singletonList(getBackboneDocument()));
        numSequences += countAssemblableSequences(selectedSequences);

        return numSequences;
    }

    /**
     * Sums, per document, the nucleotide sequences that canAssemble accepts. A sequence list
     * contributes each of its nucleotide sequences, passed with the list's name; a single
     * nucleotide sequence contributes one, passed with a null name. Any non-null document that
     * contributes zero, including documents of other types, fails the whole count.
     */
    private int countAssemblableSequences(List<AnnotatedPluginDocument> selectedSequences)
            throws DocumentOperationException {
        int numSequences = 0;
        for (AnnotatedPluginDocument document : selectedSequences) {
            int countFromDoc = 0;
            if(document == null) {
                continue;
            }
            PluginDocument pluginDoc = document.getDocument();

            if (pluginDoc instanceof SequenceListDocument) {
                List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)pluginDoc).getNucleotideSequences();

                for (NucleotideSequenceDocument sequence : sequences) {
                    if(canAssemble(sequence, document.getName())) {
                        countFromDoc++;
                    }
                }
            } else if(pluginDoc instanceof NucleotideSequenceDocument) {
                if(canAssemble(pluginDoc, null)) {
                    countFromDoc++;
                }
            }
            if(countFromDoc == 0) {
                throw new DocumentOperationException(document.getName()+" doesn't have any sequence that can be assembled");
            } else {
                numSequences+=countFromDoc;
            }
        }
        return numSequences;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    protected boolean canAssemble(PluginDocument pluginDocument, String documentName) throws DocumentOperationException {
        return true;
    }

    /**
     * Resolves each tag to its document and drops tags that resolve to null, such as placeholders.
     */
    protected List<AnnotatedPluginDocument> getTagDocuments() {
        return getTags().stream().map(this::getDocumentForTag).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Use Leftmost yields the first insert's document and no backbone yields null. When a specific
     * document is chosen but no tag matches it, the document held by the chooser is returned
     * directly.
     */
    public AnnotatedPluginDocument getBackboneDocument() {
        final CloningTag tag = getBackboneTag();
        if(tag == null && !isLeftmostSelected() && !isNoneSelected()) {
            return getSelectedBackboneDocument();
        }
        return getDocumentForTag(tag);
    }

    /**
     * Prefers the document held by the tag and only looks it up by URN when that is null; a null
     * or placeholder tag gives null.
     */
    protected AnnotatedPluginDocument getDocumentForTag(final CloningTag tag) {
        if(tag == null || tag.isPlaceholder()) {
            return null;
        }
        AnnotatedPluginDocument annotatedPluginDocument = tag.getDocument();
        if(annotatedPluginDocument == null) {
            annotatedPluginDocument = DocumentUtilities.getDocumentByURN(tag.getUrn());
        }
        return annotatedPluginDocument;
    }

    /**
     * Use Leftmost picks the first insert tag; a specific choice is matched against the tags by
     * document identity.
     */
    protected CloningTag getBackboneTag() {
        if (isLeftmostSelected()) {
            return getFirstInsertTag();
        } else if (isNoneSelected()) {
            return null;
        } else {
            final CloningTag selectedBackboneTag = getBackboneTagFromSelection();
            return selectedBackboneTag;
        }
    }

    private CloningTag getBackboneTagFromSelection() {
        AnnotatedPluginDocument selectedBackboneDocument = getSelectedBackboneDocument();
        return findTagForDocument(selectedBackboneDocument);
    }


    private AnnotatedPluginDocument getSelectedBackboneDocument() {
        if(isLeftmostSelected()) return null;

        List<AnnotatedPluginDocument> documents = ((DocumentSelectionOption.FolderOrDocuments)backboneOption.getValue()).getDocuments();
        AnnotatedPluginDocument selectedDocument = null;
        // For EMPTY the list is empty and null is returned; the chooser holds at most one
        // document, which the assert checks.
        if (documents != null && !documents.isEmpty()) {
            assert documents.size() == 1;
            selectedDocument = documents.get(0);
        }
        return selectedDocument;
    }

    /**
     * Returns the tag for the specified document, or null if the document does not exist in the tags
     * @param selectedDocument The document corresponding to the tag
     * @return The tag, or null if the document has no tag
     */
    private CloningTag findTagForDocument(final AnnotatedPluginDocument selectedDocument) {
        // Compares by object identity, so an equal document obtained from a different lookup does
        // not match.
        for (CloningTag t : getTags()) {
            if(t.isPlaceholder()) continue;
            if(t.getDocument() == selectedDocument) {
                return t;
            }
        }
        return null;
    }

    protected boolean isLeftmostSelected() {
        return useLeftmostPlaceholder.equals(backboneOption.getValue());
    }

    protected boolean isNoneSelected() {
        // No backbone is represented by the EMPTY value.
        return backboneOption.getValue().equals(DocumentSelectionOption.FolderOrDocuments.EMPTY);
    }
    /**
     * Gets the first insert tag, ensuring that the tag is actually an insert and not the backbone.
     * @return The first insert tag
     */
    private CloningTag getFirstInsertTag()  {
        // Returns the first tag if it wraps an insert; otherwise the second tag, which must then
        // be an insert or an IllegalStateException is thrown. A single non-insert tag gives null.
        List<CloningTag> tags = getTags();
        if(tags.size() == 0) return null;

        CloningTag firstTag = tags.get(0);
        if (inserts.contains(firstTag.getDocument())) {
            return firstTag;
        }
        else {
            if(tags.size() >= 2) {
                CloningTag nextTag = tags.get(1);
                if(inserts.contains(nextTag.getDocument())) {
                    return nextTag;
                } else {
                    throw new IllegalStateException("The second tag should always be in the document list");
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Documents of all unselected, non-placeholder tags in tag order, with duplicates (by equals)
     * removed.
     */
    public List<AnnotatedPluginDocument> getInsertDocuments() {
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        for (CloningTag tag : getInsertTags()) {
            if(tag.isPlaceholder()) {
                continue;
            }
            AnnotatedPluginDocument document = getDocumentForTag(tag);
            if(!documents.contains(document)) {
                documents.add(document);
            }
        }
        return documents;
    }
    /**
     * URNs of the non-placeholder tags, each listed once, in tag order.
     */
    private List<URN> getInsertUrns(List<CloningTag> tags) {
        List<URN> documents = new ArrayList<>();
        for (CloningTag tag : tags) {
            if(tag.isPlaceholder()) {
                continue;
            }
            URN urn = tag.getUrn();
            if(!documents.contains(urn)) {
                documents.add(urn);
            }
        }
        return documents;
    }

    /**
     * Works on a copy from getTags, so removing the selected backbone tag leaves the option's
     * value untouched.
     */
    public List<CloningTag> getInsertTags() {
        List<CloningTag> tags = getTags();
        tags.removeIf(CloningTag::isSelected);
        return tags;
    }
    public TagOption<CloningTag> getInsertTagOptionField() {
        return insertTagOption;
    }

    /**
     * Makes one tag per document. Outside tests, or when forceTagRestore is set, it restores the
     * saved order and then moves a likely backbone to the front. The template is the tag for an
     * explicitly chosen backbone, the new first tag under Use Leftmost, or none; orderTagList then
     * puts it first and selects it.
     */
    protected List<CloningTag> createTags(List<AnnotatedPluginDocument> documents) {
        List<CloningTag> tags = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            tags.add(createTag(document));
        }
        if (!TestGeneious.isRunningTest() || forceTagRestore) {
            restoreTagOrder(tags);
            prioritizeBackbone(tags);
        }
        CloningTag selectedTemplate;
        final AnnotatedPluginDocument selectedBackboneDocument = getSelectedBackboneDocument();
        if(selectedBackboneDocument != null) {
            selectedTemplate = getBackboneTagFromSelection();
        }else {
            if(isLeftmostSelected()) {
                // Under Use Leftmost, the tag at index 0 after restoring and prioritizing becomes
                // the backbone; an empty list would throw here.
                selectedTemplate = tags.get(0);
            } else {
                selectedTemplate = null;
            }
        }
        return orderTagList(selectedTemplate, tags);
    }

    /**
     * Moves the most backbone-like tag to the front, unless there are fewer than two tags or the
     * current first tag was saved as a backbone. The longest circular sequence wins; without one,
     * the longest sequence wins. Sequence lists are ignored, and ties keep the earlier index. E.g.
     * lengths [5000 linear, 800, 3000 circular] move index 2 to the front. Any tag without a
     * document leaves the order unchanged.
     */
    private void prioritizeBackbone(List<CloningTag> tags) {
        if(tags.size() < 2) {
            return;
        }
        if(Arrays.asList(preferences.get(tagVectorsKey, "").split(",")).contains(getTagKey(tags.get(0)))) {
            return; // first tag was used as backbone before
        }

        int largestNonSequenceListIndex = -1;
        int longestSequence = 0;
        int largestCircularIndex = -1;
        int longestCircularSequence = 0;
        for (int i = 0; i < tags.size(); i++) {
            AnnotatedPluginDocument document = tags.get(i).getDocument();
            if(document == null) {
                return;
            }
            PluginDocument pluginDocument = document.getDocumentOrCrash();
            if(pluginDocument instanceof SequenceListDocument) {
                continue;
            }
            SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
            if(sequenceDocument.isCircular() && sequenceDocument.getSequenceLength() > longestCircularSequence) {
                largestCircularIndex = i;
                longestCircularSequence = sequenceDocument.getSequenceLength();
            }
            if(sequenceDocument.getSequenceLength() > longestSequence) {
                largestNonSequenceListIndex = i;
                longestSequence = sequenceDocument.getSequenceLength();
            }

        }
        if(largestCircularIndex > -1 || largestNonSequenceListIndex > -1) {
            // move the longest circular sequence, or else the longest sequence, to the front
            tags.add(0, tags.remove(largestCircularIndex > -1 ? largestCircularIndex : largestNonSequenceListIndex));
        }
    }

    public static boolean forceTagRestore = false;
    /**
     * Sorts tags by the saved order. Tags missing from it sort after saved tags; among saved tags,
     * former backbones come first, then the rest by saved position. E.g. saved order A,B,C with C
     * as a former backbone turns tags [B, X, C] into [C, B, X]. Nothing happens when p.m() is
     * true.
     */
    private void restoreTagOrder(List<CloningTag> tags) {
        if(p.m()) {
            return;
        }
        List<String> tagOrder = Arrays.asList(preferences.get(tagOrderKey, "").split(","));
        List<String> tagVectors = Arrays.asList(preferences.get(tagVectorsKey, "").split(","));
        // These keys are built only for the log message below.
        List<String> keys = new ArrayList<>();
        for (CloningTag tag : tags) {
            if(!tag.isPlaceholder()) {
                keys.add(tag.getUrn().toString());
            } else {
                keys.add(tag.b().replace(",", ""));
            }
        }
        com.nordedex.geneious.common.b.b.a("restoring order for tags "+keys+" according to following order:\n"+tagOrder);
        // Atomic holder so the comparator lambda can record the flag; with fewer than two tags no
        // comparison runs and it stays true.
        AtomicBoolean allTagsOrdered = new AtomicBoolean(true);
        tags.sort((tag1, tag2) -> {
            // Sort by the order in preferences
            // If both tags have no order keep them in their current order
            String key1 = getTagKey(tag1);
            String key2 = getTagKey(tag2);
            if (!tagOrder.contains(key1) && !tagOrder.contains(key2)) {
                allTagsOrdered.set(false);
                return 0;
            }
            if (!tagOrder.contains(key1)) {
                allTagsOrdered.set(false);
                return Integer.MAX_VALUE;
            }
            if (!tagOrder.contains(key2)) {
                allTagsOrdered.set(false);
                return Integer.MIN_VALUE;
            }
            if (tagVectors.contains(key1) != tagVectors.contains(key2)) {
                return tagVectors.contains(key1) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
            return tagOrder.indexOf(key1) - tagOrder.indexOf(key2);
        });
        this.allTagsOrdered = allTagsOrdered.get();
    }

    /**
     * Merges the current tag order into the saved one. Unknown keys are appended, and the saved
     * slots held by the current tags are refilled in display order, leaving other keys where they
     * were. E.g. saved A,B,C with tags shown as [C, A]: slots 0 and 2 become C and A, giving
     * C,B,A. Selected tags are added to the backbone list, which only grows.
     */
    protected void saveTagOrder() {
        if(p.m()) {
            return;
        }
        List<String> order = Stream.of(preferences.get(tagOrderKey, "").split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
        List<String> vectors = Stream.of(preferences.get(tagVectorsKey, "").split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
        List<String> keys = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        for (CloningTag tag : getTags()) {
            String key = getTagKey(tag);

            keys.add(key);
            if(order.indexOf(key) == -1) {
                // new tags are added to the end of the order list
                order.add(key);
            }
            positions.add(order.indexOf(key));
            if (tag.isSelected() && vectors.indexOf(key) == -1) {
                vectors.add(key);
            }
        }
        // place the current tags into their saved positions in their displayed order
        Collections.sort(positions);
        for (int i = 0; i < keys.size(); i++) {
            // Puts the i-th displayed key into the i-th smallest of the slots held by the current
            // tags.
            Collections.swap(order, positions.get(i), order.indexOf(keys.get(i)));
        }
        preferences.put(tagOrderKey, StringUtilities.join(",", order));
        preferences.put(tagVectorsKey, StringUtilities.join(",", vectors));
    }

    /**
     * Commas are stripped from placeholder keys because the saved lists are comma-separated.
     */
    private String getTagKey(CloningTag tag) {
        String key;
        if(!tag.isPlaceholder()) {
            key = tag.getUrn().toString();
        } else {
            key = tag.b().replace(",", "");
        }
        return key;
    }

    /**
     * Replaces the whole tag list. The option is first cleared with suppressChanges temporarily
     * false, then given the new list, and the value captured from a() before clearing is passed
     * back through c(). Does nothing before insertTagOption exists.
     */
    public void setTags(List<CloningTag> tag) {
        if(insertTagOption != null) {
            boolean oldValue = suppressChanges;
            suppressChanges = false;

            Tag templateTag = insertTagOption.a();
            insertTagOption.setValue(new ArrayList<>());
            suppressChanges = oldValue;

            insertTagOption.setValue(tag);
            insertTagOption.c(templateTag);
        }
    }
    public List<CloningTag> getTags() {
        // Always returns a fresh copy, so callers may reorder or remove without touching the
        // option; the list is empty before the tag option is created.
        return insertTagOption != null ? new ArrayList<>(insertTagOption.getValue()) : Collections.emptyList();
    }
    /**
     * Null selects no backbone; otherwise the chooser holds just that document, and the change
     * listener reorders the tags.
     */
    public void setBackbone(AnnotatedPluginDocument document) {
        if(document == null){
            backboneOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        } else {
            backboneOption.setValue(new DocumentSelectionOption.FolderOrDocuments(document));
        }
    }

    /**
     * Reads the hidden option rather than the workflowMode field.
     */
    protected boolean isWorkflowRun(){
        return workflowOption.getValue();
    }
}

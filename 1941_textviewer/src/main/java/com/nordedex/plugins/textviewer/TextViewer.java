/*
 * Shows content as text inside a scrollable panel in one of two modes. For a text document it is a
 * plain-text area that can be edited and saved back. For a sequence selection it is an HTML pane
 * showing GenBank flat format, a custom layout from PatentFormatExporter, or the caller's HTML
 * unchanged. Rendering is lazy: PaintRecordingPanel.paint calls refreshDisplay on the first paint
 * and again after resetDocumentReformatNeeded, which the format combo and incoming viewer messages
 * trigger. Export work runs on new threads and hands its HTML back through setHtmlText, which caps
 * the pane at 70000 characters.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.Logging;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Exposes paintPanel through getComponent, printing of whichever view the scroll pane holds, and
 * the save and wrap actions through getActionProvider.
 */
public class TextViewer extends DocumentViewer {

    /**
     * Root component; its paint override is what drives refreshDisplay for the sequence views.
     */
    private final PaintRecordingPanel paintPanel;
    /**
     * Its viewport holds htmlPane unless the text-document constructor swaps in textArea; the
     * vertical bar is always shown.
     */
    private final JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    /**
     * Receives every piece of HTML through setHtmlText.
     */
    private JTextPane htmlPane;
    /**
     * Shown only for text documents, and editable only when the text was not truncated and
     * License.isProVersion holds.
     */
    private JTextArea textArea;
    /**
     * Assigned only by the text-document constructor, so getActionProvider hands out null for the
     * sequence views.
     */
    private GeneiousAction saveAction;
    /**
     * Holds the wrap toggle and a divider for text documents; stays empty for the sequence views.
     */
    private final List<GeneiousAction> otherActions = new ArrayList<>();

    /**
     * Looked up by id and used for GenBank display, copy and save.
     */
    private final DocumentFileExporter genBankExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");

    /**
     * Stays null when the HTML constructor falls back to plain display; refreshDisplay checks it
     * to decide whether any formatting happens.
     */
    private AnnotatedPluginDocument[] documents;

    // If null, don't reformat
    private PatentFormatOptions formatOptions = null;

    // If null, means GenBank format isn't available
    private Options genBankOptions = null;

    /**
     * True when the selection holds from 1 to maxSequencesForGenbank nucleotide or protein
     * sequences; only then is GenBank offered as a format.
     */
    private boolean matchesSequenceSignatures = false;

    /**
     * These strings are both combo items and stored preference values, so saved choices are
     * matched against them with equals.
     */
    private static final String GENBANK_FORMAT = "GenBank";
    private static final String CUSTOM_FORMAT = "Custom";
    private static final String NO_REFORMAT_FORMAT = "Don't reformat";

    /**
     * Updated only through setFormatChoice, from the combo listener.
     */
    private String formatChoice = CUSTOM_FORMAT;
    /**
     * Filled from formatOptions.getDocumentKey in createDisplayOptionsButton, which has to run
     * before addFormatSelector builds its key from it.
     */
    private String preferenceKey = "";
    /**
     * Long HTML that setDisplayText holds back until refreshDisplay runs on the first paint.
     */
    private String pendingHtml;
    /**
     * Read in the private constructor with a default of 10; it is the upper bound of the sequence
     * signatures.
     */
    private final int maxSequencesForGenbank;

    /**
     * Caps annotationCount at 1000; times ten, it gives the 10000-residue limit above which
     * GenBank display drops features and sequence.
     */
    private final int largeSequenceThreshold = 1000;

    /**
     * Left-hand controls: label, combo and display-options button, in the order addFormatSelector
     * adds them.
     */
    private final List<JComponent> formatComponents = new ArrayList<>();
    /**
     * Right-hand copy and save buttons, laid out after the glue in createControlPanel.
     */
    private final List<JComponent> actionComponents = new ArrayList<>();

    /**
     * Sum of residues over all sequences, or, for an alignment, sequence count times the length of
     * the first sequence.
     */
    private long totalLength;
    /**
     * A lower bound, because counting in measureDocuments stops once it passes
     * largeSequenceThreshold.
     */
    private long annotationCount;
    /**
     * The caller's HTML, shown when "Don't reformat" is chosen.
     */
    private String fallbackHtml;

    /**
     * Must exist before addFormatSelector runs, because its listener fires at once and
     * setFormatChoice enables or disables these two buttons.
     */
    private JButton copyButton;
    private JButton saveButton;
    /**
     * Created before addFormatSelector, which adds it to formatComponents and enables or disables
     * it through updateDisplayOptionsEnabled.
     */
    private JComponent displayOptionsButton;

    /**
     * Shared setup for both public constructors: builds the text area, the HTML pane and the
     * panel, and reads maxSequencesForGenbank.
     */
    private TextViewer() {
        Preferences userPreferences = UserEditablePreferences.getUserEditablePreferences();
        String oldPreferenceKey = "TextView.useHtml5View";
        // A leftover true value of the retired preference triggers a one-time notice dialog.
        boolean usedHtmlView = userPreferences.getBoolean(oldPreferenceKey, false);
        if(usedHtmlView) {
            Dialogs.showMessageDialog("<html><b>The HTML 5 View is no longer available.</b><br><br>You previously set the \"" +
                    "TextView.useHTML5View" + "\" Advanced Preference. This was an experimental feature that has now been removed due" +
                    " to incompatibility with Java versions 11 and more recent.</html>", "HTML 5 View Removed", null, Dialogs.DialogIcon.INFORMATION);
        }
        // Removed whether or not it was set, so the notice appears at most once.
        userPreferences.remove(oldPreferenceKey);

        paintPanel = new PaintRecordingPanel();
        textArea = new GTextArea();
        // The font size of 12 is scaled for the display through GuiUtilities.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, GuiUtilities.getScaledValue(12)));
        textArea.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);

        htmlPane = new GTextPane();
        htmlPane.addHyperlinkListener(new DefaultHyperlinkListener());
        htmlPane.setContentType("text/html");
        // Tells Swing's HTML reader to ignore charset meta directives in the markup instead of
        // changing encoding mid-load.
        htmlPane.getDocument().putProperty("IgnoreCharsetDirective", true);
        htmlPane.setEditable(false);
        htmlPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        paintPanel.add(scrollPane, BorderLayout.CENTER);
        // Default view; the text-document constructor replaces it with textArea.
        scrollPane.setViewportView(htmlPane);
        maxSequencesForGenbank = UserEditablePreferences.getIntSettingIfNotPresent("TextView.maxSequencesForGenbank", 10);

    }

    /**
     * Viewer for a TextDocument: loads at most 70000 characters into an editable area, tracks
     * unsaved changes against the loaded text, and offers a persisted line-wrap toggle.
     */
    public TextViewer(final AnnotatedPluginDocument textDocument) {
        this();
        Preferences prefs = Preferences.userNodeForPackage(TextViewerFactory.class);
        final TextDocument textPluginDocument = (TextDocument)textDocument.getDocumentOrCrash();
        String text;

        boolean showValue = false;
        try {
            // Reading one character past the limit shows whether the text is longer without
            // loading all of it: 70001 characters back means the rest is cut.
            text = textPluginDocument.getText(70000 + 1);
        } catch (DocumentOperationException e) {
            ErrorUtilities.handleError("Failed to load text", e);
            text = "Failed to load text: " + e.getMessage();
        }
        // For example, with 70001 characters read the text becomes the first 70000 plus a notice,
        // and tooLong makes the area read-only with saving disabled.
        if(text.length() > 70000) {
            showValue = true;
            // The notice is written as HTML and passed through stripHtmlTags because textArea
            // shows plain text.
            text = text.substring(0, 70000) + "\n\n"
                    + StringUtilities.stripHtmlTags("<br><br><br>" +
                    "<b><font color=red>Text too long to display.</font></b>" +
                    " To see more, try using a different viewer or exporting the file.", false);
        }
        // Line endings are normalized to LF; content is the baseline for change detection, so the
        // text put in the area and the baseline have to match.
        final String content = text.replace("\r\n", "\n").replace("\r", "\n");

        // An empty document gets keyboard focus, deferred to the event queue so it runs after
        // construction.
        if(content.length() == 0) {
            ThreadUtilities.invokeLater(() -> textArea.requestFocusInWindow());
        }

        // Effectively final copy so the anonymous classes below can read it.
        final boolean tooLong = showValue;

        // When truncated, the label reads "Text Too Long" and the action never becomes enabled,
        // because no document listener is attached.
        saveAction = new GeneiousAction(tooLong ? "Text Too Long" : "Save", "Save text", StandardIcons.save.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Writes the whole area back, saves, then disables the action until the next
                    // edit changes the text again.
                    textPluginDocument.setText(textArea.getText());
                } catch (DocumentOperationException e1) {
                    ErrorUtilities.handleError("Failed to save text", e1);
                }
                textDocument.saveDocument();
                setEnabled(false);
            }
        };
        // Starts disabled because nothing has been edited yet.
        saveAction.setEnabled(false);
        if(!tooLong) {
            // Each edit compares the full text with content, so undoing every change back to the
            // original disables Save again.
            textArea.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(content));
                }
                public void removeUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(content));
                }
                public void changedUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(content));
                }
            });
        }

        // Toggles line wrapping and stores the choice under "wrap" in the package preferences.
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(
                "Wrap Lines", null, IconUtilities.getIcons("wrap24.png") )){
            public void actionToggled(ActionEvent e, boolean isSelected) {
                textArea.setLineWrap(isSelected);
                prefs.putBoolean("wrap", isSelected);
            }
        };
        otherActions.add(action);
        otherActions.add(new GeneiousAction.Divider());
        // Wrapping defaults to on when no preference has been stored.
        textArea.setLineWrap(prefs.getBoolean("wrap", true));
        // Syncs the toggle with the restored wrap state.
        action.setSelected(textArea.getLineWrap());

        // Truncated text stays read-only, since saving it through saveAction would replace the
        // document with the cut copy.
        textArea.setEditable(!tooLong && License.isProVersion());
        textArea.setText(content);

        // Moving the caret to 0 and scrolling to the origin opens the view at the top.
        textArea.setCaretPosition(0);
        textArea.scrollRectToVisible(new Rectangle(0,0));

        // Replaces htmlPane as the visible view.
        scrollPane.setViewportView(textArea);
    }

    /**
     * Viewer for arbitrary documents with their HTML: selections that PatentFormatExporter accepts
     * get a format selector and copy and save controls, and anything else shows the HTML as is.
     * The setup calls below depend on each other's fields, so their order matters.
     */
    public TextViewer(AnnotatedPluginDocument[] documents, String html) {
        this();

        DocumentSelectionSignature[] selectionSignatures = new PatentFormatExporter().getSelectionSignatures();
        List<AnnotatedPluginDocument> selectedDocuments = Arrays.asList(documents);
        DocumentSelectionSignature[] sequenceSignatures = new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, maxSequencesForGenbank),
                DocumentSelectionSignature.forProteinSequences(1, maxSequencesForGenbank)};
        // Phylogenies and mixed nucleotide and protein selections fall back to plain HTML even
        // when the exporter signatures match.
        if(!DocumentSelectionSignature.matches(selectionSignatures, selectedDocuments) || isPhylogenyOrMixedSequences(selectedDocuments)) {
            // Returning here leaves documents null, so refreshDisplay only applies pendingHtml.
            setDisplayText(html);
            return;
        }

        this.documents = documents;
        this.fallbackHtml = html;
        this.matchesSequenceSignatures = DocumentSelectionSignature.matches(sequenceSignatures, selectedDocuments);

        // Must come before createActionButtons, whose copy limit reads totalLength.
        measureDocuments(documents);
        // Must come before addFormatSelector, whose listener calls setFormatChoice on these
        // buttons.
        createActionButtons();
        // Creates formatOptions and sets preferenceKey, both needed by addFormatSelector.
        displayOptionsButton = createDisplayOptionsButton(documents);
        addFormatSelector(matchesSequenceSignatures);

        JPanel controlPanel = createControlPanel();
        paintPanel.add(controlPanel, BorderLayout.NORTH);
    }

    /**
     * Reacts to selections and consensus changes from other viewers by marking the display for a
     * reformat on the next paint.
     */
    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderame) {
                // Region highlighting applies only to a custom-formatted nucleotide sequence that
                // is not an alignment.
                if(formatOptions != null && !formatOptions.isAlignment() && formatOptions.isNucleotide()) {
                    // CDS annotations are sorted by the start of their first interval and then
                    // flattened, so the limit counts intervals, not annotations: with CDS at 500
                    // and 100, the intervals of the one at 100 come first.
                    List<SequenceAnnotationInterval> regions = newSelection.getAnnotations().stream()
                            .map(SequenceSelection.SelectedAnnotation::getAnnotation)
                            .filter(anno -> "CDS".equalsIgnoreCase(anno.getType()) && anno.getNumberOfIntervals() >= 1)
                            .sorted(Comparator.comparingInt(anno -> anno.getIntervals().get(0).getMinimumIndex()))
                            .map(SequenceAnnotation::getIntervals)
                            .flatMap(Collection::stream)
                            .limit(10)    // highlight at most 10 regions
                            .collect(Collectors.toList());
                    // An empty result returns false and leaves the earlier regions in place.
                    if(!regions.isEmpty()) {
                        formatOptions.setRegionsFromAnnotations(regions);
                        // Nothing repaints here; the new regions show when the panel next paints.
                        paintPanel.resetDocumentReformatNeeded();
                        return true;
                    }
                }

                return false;
            }

            public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                // A consensus change from the sequence viewer's consensus options marks the
                // display for reformatting.
                if (senderName.equals("SequenceViewerConsensusOptions") && message.getName().equals("consensusChange")) {
                    paintPanel.resetDocumentReformatNeeded();
                }
                // Always returns false.
                return false;
            }
        };
    }

    /**
     * Builds a title such as "Failed to format: a,b." from the document names, logs it with the
     * exception message, and returns it as the text to display.
     */
    private static String describeFormatFailure(AnnotatedPluginDocument[] documents, IOException ex) {
        String failureTitle = Stream.of(documents).map(AnnotatedPluginDocument::getName).collect(Collectors.joining(",", "Failed to format: ", "."));
        Logging.log(failureTitle);
        Logging.log(ex.getMessage());
        return failureTitle;
    }

    /**
     * Cuts formatter output to fit 70000 characters with its wrappers. Plain output is wrapped in
     * a monospaced span, pre and html tags, so its budget is 70000 - 37 - 13 - 13 = 69937. Rich
     * output is full HTML already, so it gets 70000 and is returned unchanged unless cut. A red
     * notice is appended only when cutting happens.
     */
    private static String truncateHtmlDocument(PatentFormatOptions options, String html) throws IOException {
        String richTextSpecific = String.format("<span%s>", " style=\"font-family:mono;\"") + "<pre>";
        String preText = options.isRichText() ? "" : richTextSpecific;
        String postText = options.isRichText() ? "" : "</pre></span>";

        // The wrapper lengths come off the budget here, so the wrapped result still fits 70000.
        int maxLength = 70000 - preText.length() - postText.length();
        if(!options.isRichText()) {
            maxLength -= "<html>".length() + "</html>".length();
        }
        boolean truncated = html.length() > maxLength;
        if(truncated) {
            html = html.substring(0, maxLength);
        }
        String footer = "";
        if(truncated) {
            footer = "<br><br><font color=#ff1a00>" +
                     "These sequences are too large to show in the text view." +
                     "</font>" + " To see more, try using a different viewer or exporting the document.";
            // Room is also reserved for the footer that will follow the cut text.
            maxLength -= footer.length();
            if(options.isRichText()) {
                // Rich text needs space for the closing tags appended below: 7 for html, 7 for
                // span and 6 for pre.
                int length = maxLength;
                length -= ("</html>").length();
                length -= ("</span>").length();
                length -= ("</pre>").length();

                boolean endsInSpan = false;

                // Finds whether the cut point falls inside an open span, so that span can be
                // closed or dropped.
                int beginSpan = html.lastIndexOf("<span", length);
                int endSpan = html.lastIndexOf("</span>", length);
                // The span counts as open when no closing tag follows it, or its closing tag would
                // itself extend past the cut.
                if(beginSpan >= 0 && (endSpan < 0 || beginSpan > endSpan || endSpan + "</span>".length() > length)) {
                    int closeTag = html.lastIndexOf('>', length);
                    // No '>' after the opening "<span" means the cut lands inside the tag itself,
                    // so the whole partial tag is dropped.
                    if(closeTag < beginSpan) {
                        length = beginSpan;
                    } else {
                        // The span's tag is complete but unclosed; room is reserved for a
                        // "</span>" appended after the cut.
                        endsInSpan = true;
                        length -= ("</span>").length();
                        int lastCloseTag = html.lastIndexOf('>', length);
                        endSpan = html.lastIndexOf('<');
                        if(endSpan >= 0 && lastCloseTag < endSpan) {
                            length = lastCloseTag;
                        }
                    }
                }

                // Closes what is still open and appends the footer before the final html tag.
                html = html.substring(0, length);

                html = html + (endsInSpan ? "</span>" : "") + "</pre>" + "</span>" + footer + "</html>";
            } else {
                // Cuts again so the plain text plus footer still fits the budget.
                html = html.substring(0, maxLength);
            }
        }
        // Plain output gets its monospaced wrapper here, whether or not it was cut.
        if(!options.isRichText()) {
            html = "<html>" + preText + html + postText + footer + "</html>";
        }
        return html;
    }

    /**
     * Builds the format label, combo and display-options button, restores the saved format, and
     * applies it at once. The key is per document kind, from formatOptions.getDocumentKey.
     */
    private void addFormatSelector(boolean matchesSequenceSignatures) {
        final Preferences preferences = Preferences.userNodeForPackage(TextViewerFactory.class);
        // A local that shadows the field: the stored key is "sequenceText_" plus the document key.
        String preferenceKey = "sequenceText_" + this.preferenceKey;
        // Defaults to GenBank when it is offered and to Custom otherwise; a stored GenBank falls
        // back to Custom when it is not offered.
        String savedFormat = preferences.get(preferenceKey, matchesSequenceSignatures ? GENBANK_FORMAT : CUSTOM_FORMAT);
        if(savedFormat.equals(GENBANK_FORMAT) && !matchesSequenceSignatures) {
            savedFormat = CUSTOM_FORMAT;
        }

        GLabel label = new GLabel("Format:");
        formatComponents.add(label);

        List<String> formats = new ArrayList<>();
        if(matchesSequenceSignatures) {
            formats.add(GENBANK_FORMAT);
        }
        formats.add(CUSTOM_FORMAT);
        formats.add(NO_REFORMAT_FORMAT);
        final JComboBox formatComboBox = new GComboBox(formats);
        final Dimension preferredSize = formatComboBox.getPreferredSize();
        // Caps the width so BoxLayout does not stretch the combo across the control panel.
        formatComboBox.setMaximumSize(new Dimension(GuiUtilities.getScaledValue(50), preferredSize.height));
        formatComboBox.setEditable(false);
        formatComboBox.setSelectedItem(savedFormat);
        formatComponents.add(formatComboBox);

        // Stores the choice, updates the buttons, and reformats at once only after the first
        // paint, since the first paint refreshes anyway.
        ActionListener actionListener = e -> {
            String newValue = (String) formatComboBox.getSelectedItem();
            if (newValue != null) {
                preferences.put(preferenceKey, newValue);
                setFormatChoice(newValue);
                updateDisplayOptionsEnabled();
                if (paintPanel.hasDoneFirstPaint) {
                    paintPanel.resetDocumentReformatNeeded();
                    paintPanel.repaint();
                }
            }
        };

        formatComponents.add(displayOptionsButton);
        formatComboBox.addActionListener(actionListener);
        // Runs the listener once with a null event, which it ignores, so the restored selection
        // takes effect immediately.
        actionListener.actionPerformed(null);
    }

    /**
     * Display options can be edited for Custom, and for GenBank only once refreshDisplay has
     * created genBankOptions on the first paint.
     */
    private void updateDisplayOptionsEnabled() {
        displayOptionsButton.setEnabled(formatChoice.equals(CUSTOM_FORMAT) || formatChoice.equals(GENBANK_FORMAT) && genBankOptions != null);
    }

    /**
     * Creates formatOptions with restored preferences and the button that edits whichever options
     * match the current format.
     */
    private JComponent createDisplayOptionsButton(final AnnotatedPluginDocument[] documents) {
        JButton formatOptionsButton = new GButton("Display options", IconUtilities.getIcons("monitor16.png").getIcon16());
        formatOptionsButton.setToolTipText("Specify custom formatting options");
        formatOptions = new PatentFormatOptions(documents);
        formatOptions.restorePreferences();

        final Runnable reformat = () -> {
            final String html = generateDisplayHtml();

            ThreadUtilities.invokeNowOrLater(() ->
                    setHtmlText(html)
            );
        };

        // Live option changes are coalesced through CallSoon; they are ignored before the first
        // paint or before the options panel exists.
        formatOptions.addChangeListener(() -> {
            if(paintPanel.hasDoneFirstPaint && formatOptions.isPanelCreated()) {
                CallSoon.add(reformat, 10, true);
            }
        });
        preferenceKey = formatOptions.getDocumentKey();

        // Snapshots the options as XML before the dialog and restores the snapshot on cancel,
        // undoing any changes made in the dialog.
        formatOptionsButton.addActionListener(e -> {
            String title = "Formatting Options";
            Options options;
            DocumentFileExporter fileExporter;
            if(isGenBankFormat()) {
                options = genBankOptions;
                fileExporter = genBankExporter;
            } else {
                options = formatOptions;
                fileExporter = new PatentFormatExporter();
            }
            if(options != null) {
                Element oldOptions = options.valuesToXML("x");
                boolean ok = Dialogs.showOptionsDialog(options, title, true);
                if(!ok) {
                    options.valuesFromXML(oldOptions);
                }
            }
        });
        return formatOptionsButton;
    }

    /**
     * True for a single phylogeny document, or when at least one nucleotide and one protein
     * sequence occur together.
     */
    private static boolean isPhylogenyOrMixedSequences(List<AnnotatedPluginDocument> selectedDocuments) {
        if(selectedDocuments.size() == 1 && PhylogenyDocument.class.isAssignableFrom(selectedDocuments.get(0).getDocumentClass())) {
            return true;
        }

        if(SequenceUtilities.getNumberOfSequences(selectedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE) >= 1 && SequenceUtilities.getNumberOfSequences(selectedDocuments, SequenceDocument.Alphabet.PROTEIN) >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Fills totalLength and annotationCount, which decide the copy limit, the size notice and
     * whether GenBank omits features.
     */
    private void measureDocuments(AnnotatedPluginDocument[] documents) {
        if(documents.length == 1 && DocumentType.isAlignment(documents[0])) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documents[0].getDocumentOrThrow(RuntimeException.class);
            long sequenceCount = alignment.getNumberOfSequences();
            // For example, 20 sequences whose first is 500 long give 10000; an alignment with no
            // sequences gives 0.
            totalLength = sequenceCount > 0 ? sequenceCount * alignment.getSequence(0).getSequenceLength() : 0;
            // alignments are always treated as having too many annotations
            annotationCount = largeSequenceThreshold;
        } else {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(documents);
            totalLength = countSequenceLength(documents, alphabet);
            annotationCount = 0;


            try {
                // Counts each sequence's own annotations plus those on its tracks; the breaks stop
                // scanning once the count passes 1000.
                for (SequenceDocument sequence : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                    annotationCount += sequence.getSequenceAnnotations().size();
                    SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence, true);
                    if (trackManager != null) {
                        for (SequenceTrack track : trackManager.getTracks()) {
                            annotationCount += track.getSequenceAnnotationCount();
                            if (annotationCount > largeSequenceThreshold) {
                                break;
                            }
                        }
                    }
                    if (annotationCount > largeSequenceThreshold) {
                        break;
                    }
                }
            }catch (DocumentOperationException e) {
                // Wrapped as unchecked because this runs inside a constructor.
                throw new RuntimeDocumentOperationException(e);
            }
        }
    }

    /**
     * Copy and save export through a formatter, so they are disabled for "Don't reformat" and
     * enabled for the other formats.
     */
    private void setFormatChoice(String choice) {
        formatChoice = choice;

        copyButton.setEnabled(!formatChoice.equals(NO_REFORMAT_FORMAT));
        saveButton.setEnabled(!formatChoice.equals(NO_REFORMAT_FORMAT));
    }

    private boolean isGenBankFormat() {
        return formatChoice.equals(GENBANK_FORMAT);
    }

    /**
     * Builds the copy and save buttons; each export runs on a new thread and reports through a
     * ProgressFrame that is completed at the end.
     */
    private void createActionButtons() {
        copyButton = new GButton("Copy full sequence");
        copyButton.addActionListener(e -> {
            final ProgressFrame progressFrame = new ProgressFrame("Copying " + (isGenBankFormat() ? "GenBank format" : "sequence text") + " to clipboard", "Copying", GuiUtilities.getMainFrame());
            new Thread("Copying full sequence...") {
                @Override
                public void run() {
                    try {
                        DocumentFileExporter exporter;
                        Options options;
                        File tempFile;
                        boolean tempRichTextSetting = false;
                        // GenBank copies use the exporter's own options, not the edited
                        // genBankOptions; custom copies use the live formatOptions with validation
                        // off during the export.
                        if(isGenBankFormat()) {
                            exporter = genBankExporter;
                            options = exporter.getOptions();
                            tempFile = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                        } else {
                            exporter = new PatentFormatExporter();
                            options = formatOptions;
                            tempFile = FileUtilities.createTempFile("textView", ".txt", true);
                            tempRichTextSetting = formatOptions.isRichText();
                            formatOptions.setValidationEnabled(false);
                        }

                        exporter.export(tempFile, documents, progressFrame, options);
                        formatOptions.setValidationEnabled(true);

                        // A cancelled export leaves the clipboard alone; the clipboard is set
                        // later on the event thread.
                        if(!progressFrame.isCanceled()) {
                            // Rich text goes to the clipboard as the temp file wrapped in a
                            // FileTransferable; otherwise the file's text is copied.
                            if(tempRichTextSetting) {
                                assert options == formatOptions;
                                final FileTransferable transferable = new FileTransferable(tempFile, formatOptions);
                                ThreadUtilities.invokeLater(() -> Utils.copyToClipboard(transferable, tempFile.length(), "rich text"));
                            } else {
                                final String toCopy = FileUtilities.getTextFromFile(tempFile);
                                ThreadUtilities.invokeLater(() -> Utils.copyTextToClipboard(toCopy));
                            }
                        }
                    } catch (final IOException e1) {
                        ErrorUtilities.handleException(e1);
                    }
                    progressFrame.setComplete();
                }
            }.start();
        });

        // The default limit is 10000000; copying starts disabled when totalLength is above it.
        int maximumSequenceLengthInBpForCopy = UserEditablePreferences.getIntSettingIfNotPresent("CopyToClipboard.maximumSequenceLengthToCopyAsText", 10000000);
        copyButton.setEnabled(totalLength <= maximumSequenceLengthInBpForCopy);
        actionComponents.add(copyButton);

        saveButton = new GButton("Save as *.txt", StandardIcons.save.getIcons().getIcon16());
        saveButton.addActionListener(e -> {
            // Returns null when the user cancels, in which case nothing is saved.
            final FileUtils.FileChoice selection = FileUtils.chooseFileToSave(null, isGenBankFormat() ? genBankExporter.getDefaultExtension() : ".txt", "Save", "Select Location", FileUtils.getDefaultFileName(documents), "");
            if(selection != null) {
                final ProgressFrame progressFrame = new ProgressFrame("Saving full sequence as " + (isGenBankFormat() ? "GenBank format" : "plain text"), "Saving", GuiUtilities.getMainFrame());
                new Thread("Copying full sequence...") {
                    @Override
                    public void run() {
                        File toFile = selection.getFiles()[0];

                        final DocumentFileExporter exporter;
                        Options options;

                        if(isGenBankFormat()) {
                            exporter = genBankExporter;
                            options = genBankExporter.getOptions(documents);
                        }
                        else {
                            // Copies the on-screen options through XML, so forcing plain text
                            // below does not change what the pane shows.
                            exporter = new PatentFormatExporter();
                            options = exporter.getOptions(documents);
                            options.valuesFromXML(formatOptions.valuesToXML("x"));
                            // Rich text cannot go into the .txt file, so the user is warned, with
                            // a don't-show-again option, that colored regions are lost.
                            if(formatOptions.isRichText()) {
                                boolean isAlignment = formatOptions.isAlignment();
                                Dialogs.showOkDialogWithDontShowAgain(GuiUtilities.getMainFrame(), "saveWithoutColouredRegions",
                                        String.format("<html><b>%s will be saved as plain text.</b><br><br>", isAlignment ? "Alignment" : "Sequence")
                                                + String.format("You have chosen to save your formatted %s as plain text. Regions that you have colored ", isAlignment ? "alignment" : "sequence")
                                                + "will appear as unformatted plain text in the resulting file.<br><br>" +
                                                "Shorter sequences and alignments can be copied to the clipboard as rich text (with all font and color formatting)" +
                                                " using \"Copy full sequence\", and pasted into a word processor or other application that supports formatted text.</html>",
                                        "Plain Text Sequence");
                            }
                            ((PatentFormatOptions)options).setRichText(false);
                        }
                        // The callback returns true on a successful export and false after
                        // reporting an IOException; slow exports over 1000 ms are logged.
                        FileUtils.saveToFile(file -> {
                            final long startTime = Logging.startTimer();
                            try {
                                exporter.export(file, documents, progressFrame, options);
                                Logging.logIfSlow(startTime, 1000, "Save text using " + exporter.getUniqueId());
                                return true;
                            } catch (IOException e1) {
                                ErrorUtilities.handleException(e1);
                            }
                            return false;
                        }, toFile, progressFrame, true);
                        progressFrame.setComplete();
                    }
                }.start();
            }
        });
        actionComponents.add(saveButton);
    }

    /**
     * Format controls on the left; the glue pushes the copy and save buttons to the right edge.
     */
    private JPanel createControlPanel() {
        GPanel controlPanel = new GPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.LINE_AXIS));
        for(JComponent component : formatComponents) {
            controlPanel.add(component);
        }
        controlPanel.add(Box.createHorizontalGlue());
        for(JComponent component : actionComponents) {
            controlPanel.add(component);
        }
        return controlPanel;
    }

    /**
     * Sums the lengths of every sequence of the given alphabet; load failures become unchecked
     * exceptions.
     */
    private long countSequenceLength(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) {
        List<SequenceDocument> sequences;
        try {
            sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        long total = 0;
        for (SequenceDocument sequence : sequences) {
            total += sequence.getSequenceLength();
        }
        return total;
    }

    /**
     * HTML under 1000 characters is shown at once; longer HTML leaves the pane empty and waits in
     * pendingHtml for refreshDisplay.
     */
    private void setDisplayText(String html) {
        if(html.length() < 1000) {
            setHtmlText(html);
            pendingHtml = null;
        }
        else {
            setHtmlText("");
            pendingHtml = html;
        }
    }

    /**
     * Called from paint. It shows "Loading..." and then fills the pane for the current format, or
     * applies pendingHtml when there are no documents to format.
     */
    private void refreshDisplay() {
        if(documents != null) {
            setHtmlText("Loading...");

            // genBankOptions is created only during the first paint, and only when GenBank is
            // offered; until then the options button stays disabled for GenBank.
            if(!paintPanel.hasDoneFirstPaint) {
                genBankOptions = matchesSequenceSignatures ? genBankExporter.getOptions(documents) : null;
                if(genBankOptions != null) {
                    genBankOptions.restorePreferences();
                }
                updateDisplayOptionsEnabled();
            }

            if(formatChoice.equals(GENBANK_FORMAT)) {
                new Thread("Export for Text View") {
                    @Override
                    public void run() {
                        String htmlContent;
                        // Large means over 10000 residues (1000 times 10) or at least 1000
                        // annotations; an alignment always counts as large through its forced
                        // annotation count.
                        final boolean localTooLarge = totalLength > largeSequenceThreshold * 10 || annotationCount >= largeSequenceThreshold;

                        try {
                            File tempFile = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                            Options options = genBankExporter.getOptions();
                            // Works on a copy of genBankOptions so dropping features for large
                            // input does not change the stored options.
                            if(genBankOptions != null) {
                                options.valuesFromXML(genBankOptions.valuesToXML("x"));
                            }

                            if(localTooLarge) {
                                options.setStringValue("includeFeaturesAndSequence", Boolean.FALSE.toString());
                            }
                            genBankExporter.export(tempFile, documents, ProgressListener.EMPTY, options);
                            htmlContent = FileUtilities.getTextFromFile(tempFile);
                        } catch (IOException e) {
                            ErrorUtilities.handleException(e);
                            htmlContent = "Export failed: " + e.getMessage();
                        }
                        // The size notice sits inside the pre block after the exported text.
                        final String html = "<pre>" + htmlContent + (localTooLarge ? "This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it.</pre>" : "</pre>");
                        ThreadUtilities.invokeNowOrLater(() -> setHtmlText("<html>" + html + "</html>"));
                    }
                }.start();
            } else if(formatChoice.equals(CUSTOM_FORMAT)) {
                new Thread("Export for Text View") {
                    @Override
                    public void run() {
                        final String html = generateDisplayHtml();
                        ThreadUtilities.invokeNowOrLater(() -> setHtmlText(html));
                    }
                }.start();
            }
            else {
                // "Don't reformat" shows the caller's HTML.
                ThreadUtilities.invokeNowOrLater(() -> setHtmlText(fallbackHtml));
            }
        }
        if(pendingHtml != null) {
            Utils.runLater( () ->
                            setHtmlText(pendingHtml)
            );
        }
    }

    /**
     * Renders the documents with PatentFormatExporter into a string, truncates it and wraps it as
     * an HTML document; runs off the event thread when called from refreshDisplay.
     */
    private String generateDisplayHtml() {
        boolean tooLarge = totalLength > 70000;

        String htmlContent;
        PatentFormatExporter formatExporter = new PatentFormatExporter();
        PatentFormatOptions options;
        // Above 70000 residues a copy of formatOptions gets setSelectedSequenceIndex(70000), which
        // leaves the live options untouched.
        if(tooLarge) {
            options =(PatentFormatOptions)formatExporter.getOptions(documents);
            options.valuesFromXML(formatOptions.valuesToXML("x"));
            options.setSelectedSequenceIndex(70000);
        } else {
            options = formatOptions;
        }
        try {
            StringWriter writer = new StringWriter();
            formatExporter.writeDocuments(writer, documents, ProgressListener.EMPTY, options);
            htmlContent = truncateHtmlDocument(options, writer.toString());
        } catch (IOException e) {
            // On failure the pane shows the failure title instead.
            htmlContent = describeFormatFailure(documents, e);
        }
        return wrapInHtmlDocument(htmlContent);
    }

    public JComponent getComponent() {
        return paintPanel;
    }

    /**
     * Prints whichever component the viewport currently holds: textArea for text documents,
     * htmlPane otherwise.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return ExtendedPrintable.Factory.createExtendedPrintable((JComponent)scrollPane.getViewport().getView());
    }

    /**
     * Null is shown as empty. Text over 70000 characters is cut with a red notice, wrapped, and
     * the time setText takes is logged when it exceeds 100 ms.
     */
    private void setHtmlText(String html) {
        if(html == null) {
            html = "";
        }
        if(html.length() > 70000) {
            Logging.warning("Truncating html text from " + html.length() + " to " + 70000 + " characters since Java html setting is very slow :-( " +
                    "However, truncating in the middle of html tags can cause some undesirable results. So ideally implementations of PluginDocument.toHTML() should not return data that exceeds MAXIMUM_HTML_LENGTH");
            html = html.substring(0, 70000) +
                    "<br><br><br>" +
                    "<b><font color=red>Text too long to display.</font></b>" +
                    " To see more, try using a different viewer or exporting the file.";
        }
        String htmlText = wrapInHtmlDocument(html);
        long currentTimeMillis = System.currentTimeMillis();
        {

            htmlPane.setText(htmlText);

            // Resetting the caret scrolls the pane back to the top after each new text.
            htmlPane.setCaretPosition(0);
        }

        long timeElapsed = System.currentTimeMillis() - currentTimeMillis;
        if (timeElapsed > 100) {
            Logging.log("took " + timeElapsed + " milliseconds to setText(" + htmlText.length() + " characters). Java text panes are very slow with moderate amounts of text.");
        }
    }

    /**
     * Empty strings and full HTML documents pass through; "abc" becomes html, the standard head,
     * and a body holding abc.
     */
    private static String wrapInHtmlDocument(String html) {
        if(html.length() == 0 || FileUtils.isHtmlDocument(html)) {
            return html;
        } else {
            return "<html>" + GuiUtilities.getHtmlHead() + "<body>" + html + "</body></html>";
        }
    }

    /**
     * Returns saveAction and otherActions as they currently are; both are set up only by the
     * text-document constructor.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                return otherActions;
            }
        };
    }

    /** Refreshes the displayed text on the first paint and whenever a reformat has been requested.
     */
    private class PaintRecordingPanel extends GPanel {

        /**
         * Read by the outer class to skip reformatting before the first paint.
         */
        private boolean hasDoneFirstPaint = false;
        /**
         * Starts true, but the first paint refreshes anyway because hasDoneFirstPaint is false.
         */
        private boolean documentReformatNeeded = true;

        public PaintRecordingPanel() {
            super(new BorderLayout());
        }

        /**
         * The flags change only after refreshDisplay returns, so refreshDisplay still sees
         * hasDoneFirstPaint as false during the first paint.
         */
        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if(!hasDoneFirstPaint || documentReformatNeeded) {
                refreshDisplay();
            }
            hasDoneFirstPaint = true;
            documentReformatNeeded = false;
        }

        /**
         * Only marks the flag; the reformat happens on the next paint.
         */
        public void resetDocumentReformatNeeded() {
            documentReformatNeeded = true;
        }
    }
}

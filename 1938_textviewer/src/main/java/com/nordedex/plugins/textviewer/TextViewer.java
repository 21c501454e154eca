/*
 * Displays either a plain text document in an editable monospaced area, or a selection of sequence
 * documents as HTML in a read-only text pane held by a panel whose painting starts the formatting.
 * For sequence selections, a combo box offers GenBank flat output, custom formatting through
 * PatentFormatOptions, or the HTML passed in unchanged, and it remembers the choice in preferences
 * under a key built from the options' preference suffix. GenBank and custom formatting run on
 * background threads that export to a temp file or a StringWriter and then pass HTML to
 * setViewerHtml on the UI thread, which caps its length at MAXIMUM_HTML_LENGTH. The copy and
 * export buttons rerun the same exporters on the whole selection, with option values copied across
 * through XML. Incoming consensus-change messages and CDS selections only mark the panel, so
 * reformatting waits for its next paint.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.laf.UI;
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

/** Shows a text document as editable text, or sequence documents as formatted text. */
public class TextViewer extends DocumentViewer {
    /**
     * Root component of the viewer. Its paint method calls refreshView on the first paint and
     * again after resetDocumentReformatNeeded, so formatting is lazy and tied to painting.
     */
    private final PaintRecordingPanel paintPanel;
    /**
     * Holds whichever of textPane or textArea is the current view, and getExtendedPrintable prints
     * that view.
     */
    private final JScrollPane scrollPane = new BorderlessScrollPane(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    private JTextPane textPane;
    private JTextArea textArea;
    private final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
    /**
     * Looked up by its unique id and used for GenBank display, copying and exporting.
     */
    private final DocumentFileExporter genBankExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
    /**
     * Set only by the multi-document constructor when the formatted view is used; refreshView
     * treats null as "no format controls" and only handles pendingHtml.
     */
    private AnnotatedPluginDocument[] documents;
    /**
     * Created in createDisplayOptionsButton and left null for text documents and for selections
     * shown as plain HTML; setSequenceSelection ignores selections while it is null.
     */
    private PatentFormatOptions patentOptions = null;
    /**
     * Created on the first paint, and only when isSequenceSelection holds; while it is null the
     * display options button stays disabled for the GenBank format.
     */
    private Options genBankOptions = null;

    /**
     * True when the selection holds 1 to maxSequencesForGenbank nucleotide or protein sequences;
     * decides whether the GenBank format is offered.
     */
    private boolean isSequenceSelection = false;
    private static final String GENBANK_FORMAT = "GenBank";
    private static final String CUSTOM_FORMAT = "Custom";
    private static final String NO_REFORMAT_FORMAT = "Don't reformat";
    /**
     * Changed only through setSelectedFormat, which the combo box listener calls.
     */
    private String selectedFormat = CUSTOM_FORMAT;
    /**
     * Taken from patentOptions before addFormatSelector builds its preference key, so each kind of
     * selection remembers its own format choice.
     */
    private String formatPreferenceSuffix = "";
    /**
     * Long HTML that showText defers until refreshView runs after a paint; null when nothing is
     * waiting.
     */
    private String pendingHtml;

    /**
     * Assigned only by the text document constructor; for formatted viewers getSaveAction returns
     * null.
     */
    private GeneiousAction saveAction;
    /**
     * Read from user editable preferences with a default of 10; it is the upper bound of both
     * GenBank selection signatures.
     */
    private final int maxSequencesForGenbank;

    /**
     * Above this total length the GenBank display drops features and sequence; it also decides
     * whether annotations are counted at all.
     */
    private static final int MAX_SEQUENCE_LENGTH_FOR_TEXT = 10000;
    /**
     * Annotation counting stops once the count passes this value. Alignments get it assigned
     * directly, which makes the >= test in refreshView treat them as too long.
     */
    private static final int MAX_ANNOTATION_COUNT = 1000;

    /**
     * Left part of the control panel: label, combo box and display options button, in the order
     * they are added.
     */
    private final List<JComponent> formatControls = new ArrayList<JComponent>();
    private final List<JComponent> actionButtons = new ArrayList<JComponent>();

    /**
     * Computed once by computeSequenceStats in the constructor and read by the GenBank length
     * test, the copy button limit and formatDocumentText.
     */
    private long sequenceLength;
    private long annotationCount;
    /**
     * HTML given to the constructor, shown as it is when "Don't reformat" is selected.
     */
    private String html;


    private JButton copyButton;
    private JButton exportButton;
    private JComponent displayOptionsButton;


    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        // A new handler is built on each call; both of its methods only flag the paint panel, so
        // no reformat happens until the panel paints again.
        return new DocumentViewerMessageHandler() {
            /** {@inheritDoc} */
            @Override
            public boolean handleMessage(final Element message, String senderName, boolean forReceiver) {
                // Reformat when the consensus options change
                if (senderName.equals("SequenceViewerConsensusOptions") && message.getName().equals("consensusChange")) {
                    // Sets the flag only and requests no repaint, so the new consensus appears on
                    // the next paint.
                    paintPanel.resetDocumentReformatNeeded();
                }
                return false;
            }

            /** {@inheritDoc} */
            @Override
            public boolean setSequenceSelection(SequenceSelection newSelection, String senderame) {
                // Coding region selections apply only to custom formatting of non-alignment
                // documents with coding region selection enabled.
                if (patentOptions == null || patentOptions.isAlignment() || !patentOptions.isCodingRegionSelectionEnabled()) {
                    return false;
                }
                // Keeps CDS annotations that have at least one interval, orders them by the
                // minimum index of their first interval, then flattens all their intervals and
                // keeps at most 10 intervals in total, not 10 annotations. Example: two CDS with 6
                // intervals each give all 6 of the first and the first 4 of the second.
                List<SequenceAnnotationInterval> codingRegions = newSelection.getAnnotations().stream()
                        .map(SequenceSelection.SelectedAnnotation::getAnnotation)
                        .filter(annotation -> "CDS".equalsIgnoreCase(annotation.getType())
                                && annotation.getNumberOfIntervals() >= 1)
                        .sorted(Comparator.comparingInt(annotation -> annotation.getIntervals().get(0).getMinimumIndex()))
                        .map(SequenceAnnotation::getIntervals)
                        .flatMap(Collection::stream)
                        .limit(10)
                        .collect(Collectors.toList());
                // A selection without any CDS leaves the earlier coding regions in patentOptions
                // untouched.
                if (codingRegions.isEmpty()) {
                    return false;
                }
                patentOptions.setCodingRegions(codingRegions);
                paintPanel.resetDocumentReformatNeeded();
                return true;
            }
        };
    }

    private static final int MAXIMUM_HTML_LENGTH = 70000;

    /**
     * Setup shared by both public constructors: builds the monospaced text area and the HTML text
     * pane, puts the text pane in the scroll pane, and clears an obsolete preference.
     */
    private TextViewer() {
        Preferences userEditablePreferences = UserEditablePreferences.getUserEditablePreferences();
        String useHtml5Key = "TextView.useHtml5View";
        // The message appears at most once, because the key is removed right after whether or not
        // it was set.
        if (userEditablePreferences.getBoolean(useHtml5Key, false)) {
            Dialogs.showMessageDialog("<html><b>The HTML 5 View is no longer available.</b>" +
                    "<br><br>You previously set the \"TextView.useHTML5View\" Advanced Preference. This was an " +
                    "experimental feature that has now been removed due to incompatibility with Java " +
                    "versions 11 and more recent.</html>", "HTML 5 View Removed", null, Dialogs.DialogIcon.INFORMATION);
        }
        userEditablePreferences.remove(useHtml5Key);

        paintPanel = new PaintRecordingPanel();
        textArea = new GTextArea();
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textPane = new GTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setContentType("text/html");
        // Tells the Swing HTML editor kit to ignore charset declarations inside the markup, so
        // setText does not react to a meta charset tag in the document HTML.
        textPane.getDocument().putProperty("IgnoreCharsetDirective", true);
        textPane.setEditable(false);
        textPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        // The scroll pane fills the center; the control panel, when one is built, goes in the
        // NORTH position.
        paintPanel.add(scrollPane, BorderLayout.CENTER);
        scrollPane.setViewportView(textPane);
        scrollPane.setBorder(BorderFactory.createMatteBorder(1,0,0,0, UI.General.getBorderLightColor()));
        // Defaults to 10 sequences when the preference is not present.
        maxSequencesForGenbank = UserEditablePreferences.getIntSettingIfNotPresent("TextView.maxSequencesForGenbank", 10);
    }

    /**
     * Create a viewer for plain text.
     *
     * @param textDocument - the text document to be viewed.
     */
    public TextViewer(final AnnotatedPluginDocument textDocument) {
        this();
        // Same preference node that addFormatSelector uses; here it stores only the wrap setting.
        final Preferences prefs = Preferences.userNodeForPackage(TextViewerFactory.class);

        final TextDocument textPluginDocument = (TextDocument) textDocument.getDocumentOrCrash();

        String text;
        boolean tooLong = false;
        try {
            // Asks for one character more than the limit so the length test below can detect
            // overflow: 70001 characters returned means the text was cut.
            text = textPluginDocument.getText(MAXIMUM_HTML_LENGTH + 1);
        } catch (DocumentOperationException e1) {
            // On a load failure the error message becomes the displayed text, and Save still
            // writes whatever the area then holds.
            ErrorUtilities.handleError("Failed to load text", e1);
            text = "Failed to load text: " + e1.getMessage();
        }
        if (text.length() > MAXIMUM_HTML_LENGTH) {
            // The notice is written as HTML and stripped to plain text, because the text area
            // shows raw characters and not markup.
            text = text.substring(0, MAXIMUM_HTML_LENGTH) + "\n\n"
                    + StringUtilities.stripHtmlTags("<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.", false);
            tooLong = true;
        }

        // Turns CRLF and lone CR into LF, matching the LF-only text that a Swing text area
        // document returns, so the comparison in the listener reacts only to real edits.
        final String normalizedText = text.replace("\r\n", "\n").replace("\r", "\n");

        boolean isEmpty = normalizedText.length() == 0;
        // An empty document gets focus later on the UI thread, so the user can start typing at
        // once.
        if (isEmpty) {
            ThreadUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    textArea.requestFocusInWindow();
                }
            });
        }

        // When the text was cut, the action is labelled "Text Too Long" and never becomes enabled,
        // because the listener below is not added.
        saveAction = new GeneiousAction(tooLong ? "Text Too Long" : "Save", "Save text", StandardIcons.save.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Writes the whole area text back into the document, saves it, then disables
                    // itself until the next edit.
                    textPluginDocument.setText(textArea.getText());
                } catch (DocumentOperationException e2) {
                    ErrorUtilities.handleError("Failed to save text", e2);
                }
                textDocument.saveDocument();
                setEnabled(false);
            }
        };
        saveAction.setEnabled(false);

        // Save is enabled only while the text differs from the loaded text; editing back to the
        // original disables it again.
        if (!tooLong) {
            textArea.getDocument().addDocumentListener(new DocumentListener(){
                public void insertUpdate(DocumentEvent e) {
                    // Compares the whole text on every change, so the cost grows with document
                    // length.
                    saveAction.setEnabled(!textArea.getText().equals(normalizedText));
                }

                public void removeUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(normalizedText));
                }

                public void changedUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(normalizedText));
                }
            });
        }

        // The toggle stores its state in preferences, so the next text viewer opens with the same
        // wrap setting.
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Wrap Lines", null, IconUtilities.getIcons("wrap24.png"))) {
            @Override
            public void actionToggled(ActionEvent e, boolean isSelected) {
                textArea.setLineWrap(isSelected);
                prefs.putBoolean("wrap", isSelected);
            }
        };
        actions.add(action);
        actions.add(new GeneiousAction.Divider());
        // Line wrap is on by default when no preference has been saved.
        textArea.setLineWrap(prefs.getBoolean("wrap", true));
        action.setSelected(textArea.getLineWrap());

        // Editable only when the whole text was loaded and License.isProVersion() returns true.
        textArea.setEditable(!tooLong && License.isProVersion());

        textArea.setText(normalizedText);
        // Caret and scroll position are reset so the view opens at the top instead of at the end
        // of the inserted text.
        textArea.setCaretPosition(0);
        textArea.scrollRectToVisible(new Rectangle(0, 0));

        // Replaces the HTML text pane set up by the shared constructor with the text area.
        scrollPane.setViewportView(textArea);
    }

    /**
     * Builds the formatted view only when the selection matches the PatentFormatExporter
     * signatures and canFormatDocuments returns false; otherwise it shows the given HTML with no
     * controls.
     */
    public TextViewer(AnnotatedPluginDocument[] documents, final String html) {
        this();
        DocumentSelectionSignature[] patentSignatures = new PatentFormatExporter().getSelectionSignatures();
        List<AnnotatedPluginDocument> selectedDocuments = Arrays.asList(documents);
        DocumentSelectionSignature[] genBankSignatures = new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, maxSequencesForGenbank),
                DocumentSelectionSignature.forProteinSequences(1, maxSequencesForGenbank),
        };

        if (DocumentSelectionSignature.matches(patentSignatures, selectedDocuments) && !canFormatDocuments(selectedDocuments)) {
            this.documents = documents;
            this.html = html;
            this.isSequenceSelection = DocumentSelectionSignature.matches(genBankSignatures, selectedDocuments);
            // Must run before createCopyAndExportButtons, which reads sequenceLength to enable the
            // copy button.
            computeSequenceStats(documents);
            createCopyAndExportButtons();
            // Must run before addFormatSelector, which adds this button to formatControls, builds
            // its preference key from the formatPreferenceSuffix set here, and calls
            // updateDisplayOptionsEnabled on it.
            displayOptionsButton = createDisplayOptionsButton(documents);
            addFormatSelector(isSequenceSelection);
            paintPanel.add(createControlPanel(), BorderLayout.NORTH);
        } else {
            showText(html);
        }
    }

    /**
     * Builds a message such as "Failed to format: a,b." from the document names, logs it with the
     * exception text and returns it for display.
     */
    private static String formatFailureMessage(AnnotatedPluginDocument[] documents, IOException e) {
        String message = Stream.of(documents).map(AnnotatedPluginDocument::getName).collect(Collectors.joining(",", "Failed to format: ", "."));
        DebugLog.log(message);
        DebugLog.log(e.getMessage());
        return message;
    }

    /**
     * Cuts exporter output so the final HTML, including wrapper tags and footer, fits
     * MAXIMUM_HTML_LENGTH. Plain output is wrapped here in html, a monospaced span and pre; rich
     * text output is expected to carry those tags already and is cut between span tags.
     */
    private static String truncateToFit(PatentFormatOptions options, String result) throws IOException {
        String openTag = "";
        String closeTag = "";
        if (!options.isRichText()) {
            openTag = String.format("<span%s>", " style=\"font-family:mono;\"") + "<pre>";
            closeTag = "</pre></span>";
        }

        // For plain output: 70000 minus the 37-character open tag, the 13-character close tag and
        // the 13 characters of html tags leaves 69937 characters.
        int maxLength = MAXIMUM_HTML_LENGTH - openTag.length() - closeTag.length();
        if (!options.isRichText()) {
            // Leave room for the <html> and </html> tags appended below
            maxLength -= "<html>".length() + "</html>".length();
        }

        boolean needToTruncate = result.length() > maxLength;
        if (needToTruncate) {
            // First cut to the budget; the truncated branches below cut again with the footer
            // length subtracted.
            result = result.substring(0, maxLength);
        }
        String truncationFooter = "";
        if (needToTruncate) {
            truncationFooter = "<br><br><font color=#ff1a00>These sequences are too large to show in the text view.</font> To see more, try using a different viewer or exporting the document.";
            // Subtracting the footer here lets the plain text cut below leave room for it.
            maxLength -= truncationFooter.length();
            if (options.isRichText()) {
                // Make sure the truncation falls between <span> tags and not in the middle of one

                int closeSpanLength = "</span>".length();
                // Reserves room for the closing pre, span and html tags appended after the cut.
                int requiredExtra = "</html>".length() + closeSpanLength + "</pre>".length();

                int position = maxLength - requiredExtra;
                int spanStart = result.lastIndexOf("<span", position);
                int spanEnd = result.lastIndexOf("</span>", position);
                boolean addExtraClosingSpan = false;
                // True when the last "<span" before the cut has no "</span>" that ends at or
                // before it: no closing tag at all, the closing tag comes earlier, or it straddles
                // the cut.
                if (spanStart >= 0 && (spanEnd < 0 || (spanStart > spanEnd || spanEnd + closeSpanLength > position))) {
                    // The opening span tag itself would be cut, so cut in front of it
                    if (result.lastIndexOf('>', position) < spanStart) {
                        // No '>' follows the last "<span" before the cut, so the opening tag is
                        // incomplete; cutting in front of it needs no extra closing span.
                        position = spanStart;
                    }
                    else {
                        // Leave room to close the open span, and avoid cutting inside a tag
                        position -= closeSpanLength;
                        // If a '<' in the string comes after the last '>' before the cut, the cut
                        // moves back to that '>'.
                        int lastClosingArrow = result.lastIndexOf('>', position);
                        int lastOpeningArrow = result.lastIndexOf('<');
                        if (lastOpeningArrow >= 0 && lastClosingArrow < lastOpeningArrow) {
                            position = lastClosingArrow;
                        }
                        addExtraClosingSpan = true;
                    }
                }
                // Rich result: kept prefix, an extra "</span>" when a span was left open, the
                // closing pre and span tags, the footer and "</html>".
                result = result.substring(0, position) +
                    (addExtraClosingSpan ? "</span>" : "") +
                    "</pre>" + "</span>" +
                    truncationFooter +
                    "</html>";
            }
            else {
                // Plain text needs only a length cut, since it is wrapped in its own tags below.
                result = result.substring(0, maxLength);
            }
        }

        // Wraps plain output whether or not it was cut; the footer is empty when it was not.
        if (!options.isRichText()) {
            result = "<html>" + openTag + result + closeTag + truncationFooter + "</html>";
        }
        return result;
    }

    /**
     * Builds the format combo box, restores the saved choice and wires the listener, then calls
     * the listener once so button states and the saved value match before the first paint.
     */
    private void addFormatSelector(final boolean canShowGenBank) {
        final Preferences preferences = Preferences.userNodeForPackage(TextViewerFactory.class);
        final String formatPreferenceKey = "sequenceText_" + formatPreferenceSuffix;
        // The default is GenBank when it is offered and Custom otherwise; a saved GenBank choice
        // for a selection that cannot show it falls back to Custom.
        String savedFormat = preferences.get(formatPreferenceKey, canShowGenBank ? GENBANK_FORMAT : CUSTOM_FORMAT);
        if(!canShowGenBank && savedFormat.equals(GENBANK_FORMAT)) {
            savedFormat = CUSTOM_FORMAT;
        }

        GLabel formatLabel = new GLabel("Format: ");
        formatControls.add(formatLabel);

        List<String> formatNames = new ArrayList<String>();
        if(canShowGenBank) {
            formatNames.add(GENBANK_FORMAT);
        }

        formatNames.add(CUSTOM_FORMAT);
        formatNames.add(NO_REFORMAT_FORMAT);
        final JComboBox stylePicker = new GComboBox(formatNames);
        Dimension preferredSize = stylePicker.getPreferredSize();
        // A 50-pixel maximum width keeps BoxLayout from stretching the combo box across the panel.
        stylePicker.setMaximumSize(new Dimension(50, preferredSize.height));
        stylePicker.setEditable(false);
        stylePicker.setSelectedItem(savedFormat);
        formatControls.add(stylePicker);

        ActionListener listener = new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                String format = (String) stylePicker.getSelectedItem();
                if(format != null) {
                    preferences.put(formatPreferenceKey, format);
                    setSelectedFormat(format);
                    updateDisplayOptionsEnabled();
                    // Before the first paint nothing is reformatted, because the first paint calls
                    // refreshView anyway.
                    if (paintPanel.hasDoneFirstPaint) {
                        paintPanel.resetDocumentReformatNeeded();
                        paintPanel.repaint();
                    }
                }
            }
        };

        // Added after the label and combo box, so it sits rightmost among the format controls.
        formatControls.add(displayOptionsButton);
        stylePicker.addActionListener(listener);
        // Direct call with a null event applies and stores the restored format.
        listener.actionPerformed(null);
    }

    private void updateDisplayOptionsEnabled() {
        // Enabled for Custom, or for GenBank once genBankOptions exists; disabled for "Don't
        // reformat". Because genBankOptions is created on the first paint, refreshView calls this
        // again then.
        displayOptionsButton.setEnabled(selectedFormat.equals(CUSTOM_FORMAT) || (selectedFormat.equals(GENBANK_FORMAT) && genBankOptions != null));
    }

    /**
     * Besides the button, it creates patentOptions, restores their saved values and sets
     * formatPreferenceSuffix.
     */
    private JComponent createDisplayOptionsButton(final AnnotatedPluginDocument[] documents) {
        JButton button = new GButton("Display options", IconUtilities.getIcons("monitor16.png").getIcon16());
        button.setToolTipText("Specify custom formatting options");
        patentOptions = new PatentFormatOptions(documents);
        patentOptions.restorePreferences();

        // Formats on whatever thread CallSoon runs it on, then hands the HTML to the UI thread.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String text = formatDocumentText();
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setViewerHtml(text);
                    }
                });
            }
        };
        // Option changes reformat after 10 ms, but only after the first paint and when the options
        // ask for a refresh on change.
        patentOptions.addChangeListener(() -> {
            if(paintPanel.hasDoneFirstPaint && patentOptions.shouldRefreshOnChange()) {
                CallSoon.add(runnable, 10, true);
            }
        });

        formatPreferenceSuffix = patentOptions.getPreferenceSuffix();
        
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Options options;
                DocumentFileExporter exporter;
                if(isGenBankSelected()) {
                    options = genBankOptions;
                    exporter = genBankExporter;
                }
                else {
                    options = patentOptions;
                    PatentFormatExporter patentExporter = new PatentFormatExporter();
                    exporter = patentExporter;
                }
                if(options != null) {
                    // Snapshot of the current values, put back if the dialog is cancelled.
                    Element previousValuesXML = options.valuesToXML("x");
                    if (PublicApiComponentsAccessor.showOptionsDialog(options, "Formatting Options", exporter, Arrays.asList(documents), null, true, null)) {
                        // GenBank option changes need an explicit reformat and repaint; patent
                        // option changes reach the change listener instead.
                        if (exporter == genBankExporter) {
                            paintPanel.resetDocumentReformatNeeded();
                            paintPanel.repaint();
                        }
                    } else {
                        options.valuesFromXML(previousValuesXML);
                    }
                }
            }
        });
        return button;
    }

    /**
     * Returns true for a single phylogeny, false for a single combined alignment document, and
     * otherwise true only when both nucleotide and protein sequences are present. The constructor
     * formats only when this returns false: one nucleotide sequence gives a protein count of 0, so
     * false, and it is formatted.
     */
    private static boolean canFormatDocuments(List<AnnotatedPluginDocument> selectedDocuments) {
        if (selectedDocuments.size() == 1 && PhylogenyDocument.class.isAssignableFrom(selectedDocuments.get(0).getDocumentClass())) {
            return true;
        }
        if (selectedDocuments.size() == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(selectedDocuments.get(0).getDocumentClass())) {
            return false;
        }
        if (SequenceUtilities.getNumberOfSequences(selectedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE) < 1 || SequenceUtilities.getNumberOfSequences(selectedDocuments, SequenceDocument.Alphabet.PROTEIN) < 1) {
            return false;
        }
        return true;
    }

    private void computeSequenceStats(AnnotatedPluginDocument[] documents) {
        // For one alignment, sequenceLength is the number of sequences times the first sequence's
        // length, e.g. 5 × 2000 = 10000, and the annotation count is set to the maximum.
        if(documents.length == 1 && DocumentType.isAlignmentAndNotSequence(documents[0])) {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)documents[0].getDocumentOrThrow(RuntimeException.class);
            long alignedLength = alignmentDocument.getNumberOfSequences();
            // An alignment with no sequences gives 0 without calling getSequence(0).
            sequenceLength = alignedLength > 0 ? alignedLength * alignmentDocument.getSequence(0).getSequenceLength() : 0;
            annotationCount = MAX_ANNOTATION_COUNT;
        }
        else {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(documents);
            sequenceLength = getTotalSequenceLength(documents, alphabet);
            annotationCount = 0;
            // Annotations are counted only for selections short enough for the GenBank display;
            // longer ones keep a count of 0, since their length alone makes them too long.
            if (sequenceLength <= MAX_SEQUENCE_LENGTH_FOR_TEXT) {
                try {
                    for (SequenceDocument sequenceDocument : SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY)) {
                        annotationCount += sequenceDocument.getSequenceAnnotations().size();
                        SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(sequenceDocument, true);
                        if (tracks != null) {
                            for (SequenceTrack track : tracks.getTracks()) {
                                annotationCount += track.getSequenceAnnotationCount();
                                if (annotationCount > MAX_ANNOTATION_COUNT) {
                                    // Leaves only the track loop; the check below then leaves the
                                    // sequence loop.
                                    break;
                                }
                            }
                        }
                        if (annotationCount > MAX_ANNOTATION_COUNT) {
                            break;
                        }
                    }
                } catch (DocumentOperationException e) {
                    // Rethrown unchecked, so the constructor declares no checked exception.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
        }
    }

    private void setSelectedFormat(String format) {
        selectedFormat = format;
        // Copy and export stay disabled only for "Don't reformat"; any other choice enables both.
        copyButton.setEnabled(!selectedFormat.equals(NO_REFORMAT_FORMAT));
        exportButton.setEnabled(!selectedFormat.equals(NO_REFORMAT_FORMAT));
    }

    private boolean isGenBankSelected() {
        return selectedFormat.equals(GENBANK_FORMAT);
    }

    private void createCopyAndExportButtons() {
        copyButton = new GButton("Copy full sequence");
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The copy runs on its own thread behind a progress frame: export to a temp file
                // with the viewer's option values, then put the result on the clipboard on the UI
                // thread.
                final ProgressFrame progressFrame = new ProgressFrame("Copying " + (isGenBankSelected() ? "GenBank format" : "sequence text" ) + " to clipboard", "Copying", GuiUtilities.getMainFrame());
                new Thread("Copying full sequence...") {
                    @Override
                    public void run() {
                        try {
                            DocumentFileExporter exporter;
                            Options originalOptions;
                            File file;
                            boolean richText = false;
                            if (isGenBankSelected()) {
                                exporter = genBankExporter;
                                originalOptions = genBankOptions;
                                file = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                            }
                            else {
                                exporter = new PatentFormatExporter();
                                originalOptions = patentOptions;
                                file = FileUtilities.createTempFile("textView", ".txt", true);
                                richText = patentOptions.isRichText();
                                // Passes information from the options to the export method; switched back on after the export
                                patentOptions.setForDisplay(false);
                            }
                            // The exporter gets its own options instance, loaded from the viewer's
                            // option values through XML.
                            Options options = exporter.getOptions(documents);
                            Element optionsXML = originalOptions.valuesToXML("x");
                            options.valuesFromXML(optionsXML);

                            exporter.export(file, documents, progressFrame, options);
                            // Turned back on after every export, whether GenBank or custom.
                            patentOptions.setForDisplay(true);
                            // A cancelled copy leaves the clipboard unchanged.
                            if (!progressFrame.isCanceled()) {
                                // Rich text goes to the clipboard as a file transferable with the
                                // file length; otherwise the file is read back and copied as plain
                                // text.
                                if (richText) {
                                    assert originalOptions == patentOptions;
                                    final FileTransferable fileTransferable = new FileTransferable(file, patentOptions);
                                    ThreadUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            Utils.copyToClipboard(fileTransferable, file.length(), "rich text");
                                        }
                                    });
                                }
                                else {
                                    final String text = FileUtilities.getTextFromFile(file);
                                    ThreadUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            Utils.copyTextToClipboard(text);
                                        }
                                    });
                                }
                            }
                        } catch (IOException ex) {
                            ErrorUtilities.handleException(ex);
                        }
                        // Runs after success, cancel and a reported IOException alike.
                        progressFrame.setComplete();
                    }
                }.start();
            }
        });

        // Defaults to 10,000,000 residues when the preference is not present.
        final int copyToClipboardLimit = UserEditablePreferences.getIntSettingIfNotPresent("CopyToClipboard.maximumSequenceLengthToCopyAsText", 10000000);
        copyButton.setEnabled(sequenceLength <= copyToClipboardLimit);
        actionButtons.add(copyButton);

        exportButton = new GButton("Export as *.txt", IconUtilities.getIconsFromPrefix("export").getIcon16());
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Uses the GenBank exporter's default extension or ".txt"; a null result means the
                // dialog was cancelled.
                final FileUtils.UserSelectedFiles result = FileUtils.chooseFileToSave(null, isGenBankSelected() ? genBankExporter.getDefaultExtension() : ".txt",
                        "Save", "Select Location", FileUtils.getDefaultFileName(documents), "");
                if(result != null) {
                    final ProgressFrame progressFrame = new ProgressFrame("Saving full sequence as " + (isGenBankSelected() ? "GenBank format" : "plain text" ), "Saving", GuiUtilities.getMainFrame());
                    new Thread("Copying full sequence...") {
                        @Override
                        public void run() {
                            final File file = result.getFiles()[0];
                            final DocumentFileExporter exporter;
                            final Options options;
                            if(isGenBankSelected()) {
                                exporter = genBankExporter;
                                // Fresh GenBank options, overwritten with the viewer's values when
                                // both exist.
                                options = genBankExporter.getOptions(documents);
                                if(options != null && genBankOptions != null) {
                                    options.valuesFromXML(genBankOptions.valuesToXML("x"));
                                }
                            }
                            else {
                                PatentFormatExporter patentExporter = new PatentFormatExporter();
                                exporter = patentExporter;
                                options = patentExporter.getOptions(documents);
                                options.valuesFromXML(patentOptions.valuesToXML("x"));
                                // Rich text cannot keep its colors in the saved file, so the user
                                // is warned, with a don't-show-again key.
                                if (patentOptions.isRichText()) {
                                    boolean isAlignment = patentOptions.isAlignment();
                                    Dialogs.showOkDialogWithDontShowAgain(GuiUtilities.getMainFrame(),
                                            "saveWithoutColouredRegions", String.format("<html><b>%s will be saved as plain text.</b><br><br>",
                                            isAlignment ? "Alignment" : "Sequence") + String.format("You have chosen to " +
                                            "save your formatted %s as plain text. Regions that you have colored ",
                                            isAlignment ? "alignment" : "sequence") + "will appear as unformatted plain text in the " +
                                            "resulting file.<br><br>Shorter sequences and alignments can be copied " +
                                            "to the clipboard as rich text (with all font and color formatting) using " +
                                            "\"Copy full sequence\", and pasted into a word processor or other " +
                                            "application that supports formatted text.</html>", "Plain Text Sequence");
                                }
                                ((PatentFormatOptions)options).setFormattedOutput(false);
                            }

                            // saveFile calls the lambda with the file to write; the lambda returns
                            // true on success and false after reporting an IOException.
                            FileUtils.saveFile(outputFile -> {
                                long tick = DebugLog.startTimer();
                                try {
                                    exporter.export(outputFile, documents, progressFrame, options);
                                    // Logs when the export takes longer than 1000 ms.
                                    DebugLog.logIfSlow(tick, 1000, "Save text using " + exporter.getUniqueId());
                                    return true;
                                }
                                catch (IOException ex) {
                                    ErrorUtilities.handleException(ex);
                                }
                                return false;
                            }, file, progressFrame, true);
                            progressFrame.setComplete();
                        }
                    }.start();
                }
            }
        });
        actionButtons.add(exportButton);
    }

    private JPanel createControlPanel() {
        GPanel panel = new GPanel();
        // Format controls on the left, glue in the middle, action buttons pushed to the right.
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        for (JComponent formatControl : formatControls) {
            panel.add(formatControl);
        }
        panel.add(Box.createHorizontalGlue());
        for (JComponent actionButton : actionButtons) {
            panel.add(actionButton);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return panel;
    }

    private long getTotalSequenceLength(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) {
        List<SequenceDocument> sequences;
        try {
            sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }

        long sum = 0;
        // When the list offers a summary, the total is the mean length excluding gaps times the
        // count, rounded: mean 250.4 over 3 sequences gives 751.2, so 751. Otherwise each sequence
        // length is added.
        if(sequences instanceof SequenceListSummary.Provider) {
            sum = Math.round(((SequenceListSummary.Provider) sequences).getSummary().getSequenceLengthsExcludingGaps().getMean() * sequences.size());
        }
        else {
            for(SequenceDocument sequence : sequences) {
                sum += sequence.getSequenceLength();
            }
        }
        return sum;
    }

    private void showText(String html) {
        // HTML under 1000 characters is set at once; longer HTML is shown empty first and set from
        // refreshView after a paint, so the viewer appears before the slow setText.
        if (html.length() < 1000) {
            setViewerHtml(html);
            pendingHtml = null;
        } else {
            setViewerHtml("");
            // Long text is shown later from refreshView()
            pendingHtml = html;
        }
    }

    /**
     * Runs from the paint of the panel on the first paint and after a reformat flag. For formatted
     * selections it shows "Loading..." and then fills the pane according to the selected format.
     */
    private void refreshView() {
        if(documents != null) {
            setViewerHtml("Loading...");
            if(!paintPanel.hasDoneFirstPaint) {
                // GenBank options are created only on the first paint and then restored from
                // preferences.
                genBankOptions = isSequenceSelection ? genBankExporter.getOptions(documents) : null;
                if(genBankOptions != null) {
                    genBankOptions.restorePreferences();
                }
                updateDisplayOptionsEnabled();
            }
            if (selectedFormat.equals(GENBANK_FORMAT)) {
                new Thread("Export for Text View") {
                    public void run() {
                        String output;
                        // Too long above 10000 residues or at 1000 or more annotations; alignments
                        // always meet the second test, since their count is set to the maximum.
                        boolean tooLong = sequenceLength > MAX_SEQUENCE_LENGTH_FOR_TEXT || annotationCount >= MAX_ANNOTATION_COUNT;
                        try {
                            File outputFile = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                            Options exportOptions = genBankExporter.getOptions();
                            if(genBankOptions != null) {
                                exportOptions.valuesFromXML(genBankOptions.valuesToXML("x"));
                            }
                            if(tooLong) {
                                // Exports without features and sequence, so only the remaining
                                // parts of the flat file are shown.
                                exportOptions.setStringValue("includeFeaturesAndSequence", Boolean.FALSE.toString());
                            }
                            genBankExporter.export(outputFile, documents, ProgressListener.EMPTY, exportOptions);
                            output = FileUtilities.getTextFromFile(outputFile);
                        } catch (IOException e) {
                            ErrorUtilities.handleException(e);
                            output = "Export failed: " + e.getMessage();
                        }
                        // Strips tags from the exported text and adds a notice when it was
                        // shortened, before wrapping it in pre tags.
                        final String html = StringUtilities.stripHtmlTags(output, false) + (tooLong ? "This sequence is too large to show in the text view.  To see the entire sequence in GenBank flat format, export it." : "");

                        // Run asynchronously on AWT thread
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                setViewerHtml("<html>" + "<pre>" + html + "</pre></html>");
                            }
                        });
                    }
                }.start();
            }
            else if (selectedFormat.equals(CUSTOM_FORMAT)) {
                // Custom formatting runs on a background thread, because exporting can be slow for
                // large selections.
                new Thread("Export for Text View") {
                    public void run() {
                        final String html = formatDocumentText();
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            public void run() {
                                setViewerHtml(html);
                            }
                        });
                    }
                }.start();
            }
            else {
                // "Don't reformat" shows the HTML passed to the constructor.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        setViewerHtml(html);
                    }
                });
            }


        }
        // pendingHtml is set only by showText, for long HTML shown without format controls.
        if (pendingHtml != null) {
            Utils.runLater(new Runnable() {
                public void run() {
                    setViewerHtml(pendingHtml);
                }
            });
        }
    }


    private String formatDocumentText() {
        // Compared with MAXIMUM_HTML_LENGTH (70000), not the 10000 GenBank limit.
        boolean tooLong = sequenceLength > MAXIMUM_HTML_LENGTH;

        PatentFormatExporter exporter = new PatentFormatExporter();

        PatentFormatOptions options;
        if (tooLong) {
            // A too-long selection uses a copy of the viewer's options with a maximum length, so
            // patentOptions itself is not changed.
            options = (PatentFormatOptions) exporter.getOptions(documents);
            options.valuesFromXML(patentOptions.valuesToXML("x"));
            options.setMaximumLength(MAXIMUM_HTML_LENGTH);
        }
        else {
            options = patentOptions;
        }
        String output;
        try {
            StringWriter stringWriter = new StringWriter();
            // Exports into memory and then cuts the HTML to fit; an IOException becomes a failure
            // message.
            exporter.exportToWriter(stringWriter, documents, ProgressListener.EMPTY, options);
            String htmlText = stringWriter.toString();
            output = truncateToFit(options, htmlText);
        } catch (IOException e) {
            output = formatFailureMessage(documents, e);
        }
        // Output that FileUtils.isHtml already recognises as HTML is returned unchanged.
        return wrapInHtml(output);
    }

    public JComponent getComponent() {
        return paintPanel;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // Prints whichever component the scroll pane currently shows.
        return ExtendedPrintable.Factory.createExtendedPrintable((JComponent)scrollPane.getViewport().getView());
    }

    /**
     * Callers on background threads reach it through ThreadUtilities.invokeNowOrLater.
     */
    private void setViewerHtml(String html) {
        if (html == null) {
            html = "";
        }
        // Over-limit HTML is cut and a notice appended, so the result can exceed 70000 by the
        // notice's length.
        if (html.length() > MAXIMUM_HTML_LENGTH) {
            DebugLog.warn("Truncating html text from " + html.length() + " to " + MAXIMUM_HTML_LENGTH + " characters " +
                            "since Java html setting is very slow :-(" +
                            " However, truncating in the middle of html tags can cause some undesirable results." +
                            " So ideally " +
                            "implementations of PluginDocument.toHTML() should not return data that exceeds MAXIMUM_HTML_LENGTH");
            html = html.substring(0, MAXIMUM_HTML_LENGTH) +
                    "<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";
        }
        html = wrapInHtml(html);

        long tim = System.currentTimeMillis();
        textPane.setText(html);
        // Moves the caret to the start so the pane scrolls to the top.
        textPane.setCaretPosition(0);
        tim = System.currentTimeMillis() - tim;
        // Logs only when setText takes more than 100 ms.
        if (tim > 100) {
            DebugLog.log("took " + tim + " milliseconds to setText(" + html.length() + " characters)." +
                            " Java text panes are very slow with moderate amounts of text.");
        }
    }

    private static String wrapInHtml(String html) {
        // Empty text is returned unchanged; other text not recognised as HTML gets the
        // application's HTML head and a body.
        if (html.length() != 0 && !FileUtils.isHtml(html)) {
            html = "<html>" + GuiUtilities.getHtmlHead() + "<body>" + html + "</body></html>";
        }
        return html;
    }
    
    public ActionProvider getActionProvider() {
        // A new provider on each call, sharing the actions list; the save action is null for
        // formatted viewers.
        return new ActionProvider() {
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            public List<GeneiousAction> getOtherActions() {
                return actions;
            }
        };
    }

    /** A panel that records calls to paint(...) so that the document is formatted on the first paint and
     *  reformatted on later paints only when needed.
     */
    private class PaintRecordingPanel extends GPanel {

        /**
         * Also read by the outer class, which uses it to skip reformatting before the viewer has
         * been shown.
         */
        private boolean hasDoneFirstPaint;
        private boolean documentReformatNeeded;

        public PaintRecordingPanel() {
            super(new BorderLayout());
            hasDoneFirstPaint = false;
            documentReformatNeeded = true;
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // Both flags are cleared after refreshView, so the repaint caused by its own
            // setViewerHtml call does not start another refresh.
            if (!hasDoneFirstPaint || documentReformatNeeded) {
                refreshView();
            }
            hasDoneFirstPaint = true;
            documentReformatNeeded = false;
        }

        public void resetDocumentReformatNeeded() {
            documentReformatNeeded = true;
        }
    }
}

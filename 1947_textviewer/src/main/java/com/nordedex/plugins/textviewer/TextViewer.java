/*
 * Shows a document in a Swing viewer in one of three ways. A text document goes into a monospaced
 * text area with Save and Wrap Lines actions. Sequence selections that match the
 * PatentFormatExporter signatures get a toolbar to pick GenBank, Custom or unformatted HTML, plus
 * copy and export buttons. Any other HTML is shown as it is. Loading is lazy:
 * PaintRecordingPanel.paint calls refreshContent on the first paint and after each
 * resetDocumentReformatNeeded. refreshContent builds the HTML, mostly on a worker thread, and
 * passes it through ThreadUtilities to setDisplayHtml. Several steps cap the displayed text at
 * 70000 characters.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.ErrorUtilities;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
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
 * A viewer that shows text documents in an editable text area, and sequence documents either as formatted
 * sequence text or as HTML.
 */
public class TextViewer extends DocumentViewer {
    /**
     * Root component returned by getComponent; its paint method is what starts content loading, so
     * nothing is formatted until the viewer is first drawn.
     */
    private final PaintRecordingPanel paintPanel;
    /**
     * Holds either htmlPane or textArea as its view; getExtendedPrintable prints whichever one is
     * current.
     */
    private final JScrollPane scrollPane = new BorderlessScrollPane(
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    private JTextPane htmlPane;
    private JTextArea textArea;
    /**
     * Returned as is by getActionProvider; only the text-document constructor fills it, with the
     * Wrap Lines toggle and a divider.
     */
    private final List<GeneiousAction> otherActions = new ArrayList<GeneiousAction>();
    /**
     * Looked up by id and may be null; genBankAvailable stays false in that case, which keeps the
     * GenBank choice out of the combo box.
     */
    private final DocumentFileExporter genBankExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
    /**
     * Set only when the formatting toolbar is built, so refreshContent uses a non-null value to
     * detect the formatted mode.
     */
    private AnnotatedPluginDocument[] documents;
    /**
     * Created in createDisplayOptionsButton; it stays null in the plain text and plain HTML modes,
     * which the sequence selection handler checks for.
     */
    private PatentFormatOptions formatOptions = null;
    /**
     * Loaded on the first refreshContent and null until then, or for good when GenBank is
     * unavailable; updateFormatOptionsEnabled disables the options button for GenBank while it is
     * null.
     */
    private Options genBankOptions = null;
    private boolean genBankAvailable = false;

    /**
     * The three values are both the combo box items and the values stored in preferences, and they
     * are always compared with equals.
     */
    private static final String GENBANK_FORMAT = "GenBank";
    private static final String CUSTOM_FORMAT = "Custom";
    private static final String DONT_REFORMAT = "Don't reformat";

    /**
     * Custom only until addFormatSelector runs its listener once, which replaces it with the
     * stored or default choice.
     */
    private String formatChoice = CUSTOM_FORMAT;
    /**
     * Empty until createDisplayOptionsButton copies it from formatOptions; addFormatSelector
     * appends it to "sequenceText_" to form the preference key for the last chosen format.
     */
    private String formatKey = "";

    /**
     * HTML of 1000 or more characters that setHtmlOrDeferred holds back; refreshContent shows it
     * later through Utils.runLater.
     */
    private String pendingHtml;
    private GeneiousAction saveAction;
    /**
     * Upper bound in the GenBank selection signatures; it must be read in the private constructor
     * because the HTML constructor builds those signatures right after this().
     */
    private final int maxSequencesForGenBank;
    /**
     * Above this total length computeSizes skips annotation counting and the GenBank view leaves
     * out features and sequence.
     */
    private static final int MAX_TEXT_SEQUENCE_LENGTH = 10000;
    /**
     * Counting stops once the total goes past this value. Alignments are given exactly 1000, which
     * satisfies the >= test in refreshContent and so always takes the reduced GenBank output.
     */
    private static final int MAX_ANNOTATION_COUNT = 1000;



    /**
     * Laid out to the left of the glue in createButtonPanel, in insertion order: label, combo box,
     * display options button.
     */
    private final List<JComponent> formatControls = new ArrayList<JComponent>();
    /**
     * Laid out to the right of the glue: copy button, then export button.
     */
    private final List<JComponent> copyExportControls = new ArrayList<JComponent>();
    /**
     * Total residues; for an alignment it is sequence count times the first sequence's length. It
     * gates the copy button, the reduced GenBank output and the 70000 limit in
     * generateFormattedText.
     */
    private long sequenceLength;
    private long annotationCount;
    /**
     * The HTML passed to the constructor; it is shown unchanged when "Don't reformat" is selected.
     */
    private String htmlSource;
    private JButton copyButton;
    private JButton exportButton;
    private JComponent displayOptionsButton;

    /**
     * Construct an empty TextViewer.
     */
    private TextViewer() {
        // The legacy preference key is read once; removing it afterwards means the notice appears
        // only on the first viewer created after it was set.
        String HTML5_KEY = "TextView.useHtml5View";
        Preferences userEditablePreferences = UserEditablePreferences.getUserEditablePreferences();
        if(userEditablePreferences.getBoolean(HTML5_KEY, false)) {
            Dialogs.showMessageDialog("<html><b>The HTML 5 View is no longer available.</b><br><br>You previously set the " +
                    "\"TextView.useHTML5View\" Advanced Preference. This was an experimental feature that has now been removed due " +
                    "to incompatibility with Java versions 11 and more recent.</html>", "HTML 5 View Removed", null,
                    Dialogs.DialogIcon.INFORMATION);
        }
        userEditablePreferences.remove(HTML5_KEY);

        paintPanel = new PaintRecordingPanel();

        textArea = new GTextArea();
        // The text area starts read-only; the text-document constructor decides later whether it
        // becomes editable.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textArea.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);

        htmlPane = new GTextPane();
        htmlPane.addHyperlinkListener(new DefaultHyperlinkListener());
        htmlPane.setContentType("text/html");
        // Makes the Swing HTML reader ignore a charset declared in a meta tag of the displayed
        // HTML.
        htmlPane.getDocument().putProperty("IgnoreCharsetDirective", true);
        htmlPane.setEditable(false);
        htmlPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        paintPanel.add(scrollPane, BorderLayout.CENTER);


        // htmlPane is the default view; the text-document constructor later replaces it with
        // textArea.
        scrollPane.setViewportView(htmlPane);
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UI.General.getBorderLightColor()));

        maxSequencesForGenBank = UserEditablePreferences.getIntSettingIfNotPresent("TextView.maxSequencesForGenbank", 10);
    }

    /**
     * Construct a TextViewer backed by the text in <code>textPluginDocument</code>
     *
     * @param textDocument the text document to display
     */
    public TextViewer(final AnnotatedPluginDocument textDocument) {
        this();

        // Same preference node that addFormatSelector uses; here it stores the "wrap" flag.
        final Preferences prefs = Preferences.userNodeForPackage(TextViewerFactory.class);
        // Loading as text
        final TextDocument textPluginDocument = (TextDocument)textDocument.getDocumentOrCrash();
        boolean tooMuchText = false;
        String text;
        try {
            // Asking for one character past the limit shows whether the text is longer than 70000
            // without loading all of it; a 70001-character result is cut to 70000 and the notice
            // is appended.
            text = textPluginDocument.getText(70000 + 1);
        } catch (DocumentOperationException loadException) {
            ErrorUtilities.handleError("Failed to load text", loadException);
            // On a load failure the error message itself becomes the displayed text.
            text = "Failed to load text: " + loadException.getMessage();
        }
        if (text.length() > 70000) {
            tooMuchText = true;
            // The notice is written as markup and stripped to plain text, because the text area
            // shows text, not HTML.
            text = text.substring(0, 70000) + "\n\n" +
                    StringUtilities.stripHtmlTags("<br><br><br><b><font color=red>Text too long to display.</font></b> " +
                            "To see more, try using a different viewer or exporting the file.", false);
        }
        // "\r\n" is replaced before lone "\r", so a Windows line end becomes one newline rather
        // than two.
        text = text.replace("\r\n", "\n").replace("\r", "\n");  // Fix Mac EOL Chars.

        // Baseline for the Save check; the listeners below compare the whole area against it after
        // every edit.
        final String normalized = text;
        final boolean tooLong = tooMuchText;

        // The focus request is deferred so that it runs after the viewer has been built and shown.
        if (text.length() == 0) {
            ThreadUtilities.invokeLater(() -> textArea.requestFocusInWindow());
        }
        // For truncated text no document listener is attached and the area stays read-only, so
        // this action, labelled "Text Too Long", stays disabled.
        saveAction = new GeneiousAction(tooLong ? "Text Too Long" : "Save", "Save text", StandardIcons.save.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The text area content is written back and then the document is saved.
                    // saveDocument still runs when setText fails, and the action is disabled until
                    // the next edit.
                    textPluginDocument.setText(textArea.getText());
                } catch (DocumentOperationException saveException) {
                    ErrorUtilities.handleError("Failed to save text", saveException);
                }
                textDocument.saveDocument();
                setEnabled(false);
            }
        };
        saveAction.setEnabled(false);
        if (!tooLong) {
            // Every edit compares the full text against normalized, so undoing all changes
            // disables Save again.
            textArea.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(normalized));
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(normalized));
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    saveAction.setEnabled(!textArea.getText().equals(normalized));
                }
            });
        }

        // The toggle stores its state under "wrap", so the choice carries over to later viewers.
        final GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(
                new GeneiousActionOptions("Wrap Lines", null, IconUtilities.getIconsFromPrefix("wrap"))) {
            @Override
            public void actionToggled(ActionEvent e, boolean isSelected) {
                textArea.setLineWrap(isSelected);
                prefs.putBoolean("wrap", isSelected);
            }
        };
        otherActions.add(action);
        otherActions.add(new GeneiousAction.Divider());

        // Lines wrap by default when no preference has been stored.
        textArea.setLineWrap(prefs.getBoolean("wrap", true));

        // Keeps the toggle's selected state in step with the state just restored.
        action.setSelected(textArea.getLineWrap());
        // Truncated text stays read-only so that saving cannot replace the document with the
        // shortened copy; editing also needs the pro license.
        textArea.setEditable(!tooLong && License.isProVersion());
        // The listener is already attached, so this fires insertUpdate; the text equals
        // normalized, so Save stays disabled.
        textArea.setText(normalized);
        // Caret and scroll position go to the top so a long text opens at its start.
        textArea.setCaretPosition(0);
        textArea.scrollRectToVisible(new Rectangle(0, 0));

        scrollPane.setViewportView(textArea);
    }

    public TextViewer(AnnotatedPluginDocument[] documents, String html) {
        this();
        // The PatentFormatExporter signatures decide whether the format toolbar is built.
        DocumentSelectionSignature[] signatures = new PatentFormatExporter().getSelectionSignatures();
        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);
        // GenBank is offered only for 1 to maxSequencesForGenBank sequences of one alphabet
        // (default 10).
        DocumentSelectionSignature[] genbankSignatures = new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, maxSequencesForGenBank),
                DocumentSelectionSignature.forProteinSequences(1, maxSequencesForGenBank)
        };
        // Selections that supportsSequenceFormatting accepts, a single tree or a mix of nucleotide
        // and protein sequences, are shown as plain HTML without the toolbar.
        if(DocumentSelectionSignature.matches(signatures, docList) && !supportsSequenceFormatting(docList)) {
            this.documents = documents;
            this.htmlSource = html;
            this.genBankAvailable = DocumentSelectionSignature.matches(genbankSignatures, docList) && genBankExporter != null;
            // The order matters. The copy and export buttons must exist before addFormatSelector
            // runs setFormat. createDisplayOptionsButton must come first to set formatKey and the
            // button that addFormatSelector adds to its controls.
            computeSizes(documents);
            createCopyAndExportButtons();
            this.displayOptionsButton = createDisplayOptionsButton(documents);
            addFormatSelector(genBankAvailable);
            paintPanel.add(createButtonPanel(), BorderLayout.NORTH);
        } else {
            // Without the toolbar the HTML is shown now if it is short, or after the first paint
            // if it is long.
            setHtmlOrDeferred(html);
        }
    }


    @Override
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return new DocumentViewerMessageHandler() {

            @Override
            public boolean handleMessage(Element message, String origin, boolean enablePostBack) {
                // A consensus change from the sequence viewer only marks the view for
                // reformatting; the next paint rebuilds it, and the message is not reported as
                // handled.
                if(origin.equals("SequenceViewerConsensusOptions") && message.getName().equals("consensusChange")) {
                    paintPanel.resetDocumentReformatNeeded();
                }
                return false;
            }

            @Override
            public boolean setSequenceSelection(SequenceSelection selection, String origin) {
                // Applies only to single-sequence formatting with CDS selection turned on.
                if(formatOptions != null && !formatOptions.isAlignment() && formatOptions.isCdsSelectionEnabled()) {
                    // CDS annotations with at least one interval are sorted by the start of their
                    // first interval and their intervals are flattened. The limit counts
                    // intervals, not annotations: three CDS with four intervals each give 12
                    // intervals, and only the first 10 are kept.
                    List<SequenceAnnotationInterval> cdsIntervals = selection.getAnnotations().stream()
                            .map(SequenceSelection.SelectedAnnotation::getAnnotation)
                            .filter(anno -> "CDS".equalsIgnoreCase(anno.getType()) && anno.getNumberOfIntervals() >= 1)
                            .sorted(Comparator.comparingInt(anno -> anno.getIntervals().get(0).getMinimumIndex()))
                            .map(SequenceAnnotation::getIntervals)
                            .flatMap(Collection::stream)
                            .limit(10)
                            .collect(Collectors.toList());

                    if(!cdsIntervals.isEmpty()) {
                        // The intervals are stored in the shared options and a reformat is
                        // requested; true is returned only when at least one interval was found.
                        formatOptions.setSelectedCdsIntervals(cdsIntervals);
                        paintPanel.resetDocumentReformatNeeded();
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Joins the document names with commas, such as "Failed to format: A,B.", and logs that
     * together with the exception message.
     */
    private static String formatFailureMessage(AnnotatedPluginDocument[] documents, IOException ex) {
        String failureMessage = Stream.of(documents)
                .map(AnnotatedPluginDocument::getName)
                .collect(Collectors.joining(",", "Failed to format: ", "."));
        Logs.info(failureMessage);
        Logs.info(ex.getMessage());
        return failureMessage;
    }

    /**
     * In plain mode the exporter output is cut to fit inside <html>, a monospaced span and <pre>
     * within 70000 characters. In rich mode the output is already HTML, so it is cut and its
     * closing tags are rebuilt. The plain wrappers take 37 + 13 + 13 characters, leaving room for
     * 69937.
     */
    private static String formatDocumentText(PatentFormatOptions options, String html) throws IOException {
        String initial = options.isRichFormatting() ? "" :
                String.format("<span%s>", " style=\"font-family:mono;\"") + "<pre>";
        String ending = options.isRichFormatting() ? "" : "</pre></span>";
        int maximumTextLengthAllowed = 70000 - initial.length() - ending.length();
        if (!options.isRichFormatting()) {
            maximumTextLengthAllowed -= "<html>".length() + "</html>".length();
        }
        boolean overMaxAllowedLength = html.length() > maximumTextLengthAllowed;
        // The first cut only enforces the overall limit; the room for the warning is taken off
        // below.
        html = overMaxAllowedLength ? html.substring(0, maximumTextLengthAllowed) : html;
        String warning = "";
        if (overMaxAllowedLength) {
            warning = "<br><br><font color=#ff1a00>These sequences are too large to show in the text view.</font> To see more, try using " +
                    "a different viewer or exporting the document.";
            // In plain mode this leaves exactly enough room: the cut text plus the warning plus
            // the wrappers adds up to 70000.
            int maxLengthMinusWarning = maximumTextLengthAllowed - warning.length();
            if (options.isRichFormatting()) {
                boolean deleteExtraSpanTag = false;
                // Rich mode also reserves 20 characters for the "</pre></span>" and "</html>" that
                // are appended after the warning.
                maxLengthMinusWarning = maxLengthMinusWarning - ("</html>".length() + "</span>".length() + "</pre>".length());
                int lastOpenSpan = html.lastIndexOf("<span", maxLengthMinusWarning);
                int lastCloseSpan = html.lastIndexOf("</span>", maxLengthMinusWarning);
                // This is the case where the last span opened before the cut is not closed before
                // it: there is no close, the close comes earlier, or the close runs past the cut.
                if (lastOpenSpan >= 0 && (lastCloseSpan < 0 || lastOpenSpan > lastCloseSpan ||
                                lastCloseSpan + "</span>".length() > maxLengthMinusWarning)) {
                    int lastOpenTag = html.lastIndexOf('>', maxLengthMinusWarning);
                    // The last '>' lies before that "<span", so the span tag itself would be
                    // split; the cut moves back to the start of the tag.
                    if (lastOpenTag < lastOpenSpan) { //Don't cut off a tag in the middle, just don't display the cut tag
                        maxLengthMinusWarning = lastOpenSpan;
                    } else {
                        // The span tag is complete, so seven more characters are reserved for the
                        // extra "</span>" that closes it.
                        maxLengthMinusWarning -= "</span>".length();
                        //now we make sure that we're not going to cut off a tag in the middle
                        int lastOpenTag2 = html.lastIndexOf('>', maxLengthMinusWarning);
                        int lastCloseTag = html.lastIndexOf('<');
                        if (lastCloseTag >= 0 && lastOpenTag2 < lastCloseTag) {
                            maxLengthMinusWarning = lastOpenTag2;
                        }

                        deleteExtraSpanTag = true;
                    }
                }
                // The extra "</span>" is added only in the unclosed-span case; the warning goes
                // inside </html> so that it is displayed.
                String end = (deleteExtraSpanTag ? "</span>" : "") + "</pre></span>" + warning + "</html>";
                html = html.substring(0, maxLengthMinusWarning) + end;
            } else {
                html = html.substring(0, maxLengthMinusWarning);
            }
        }

        // Rich output is returned as it was built above; plain output is wrapped here with the
        // warning after the closing pre and span.
        return (options.isRichFormatting() ? html : "<html>" + initial + html + ending + warning + "</html>");
    }

    private void addFormatSelector(boolean genbank) {
        final Preferences prefs = Preferences.userNodeForPackage(TextViewerFactory.class);
        final String prefsKey = "sequenceText_" + formatKey;
        // Defaults to GenBank when it is available, otherwise Custom; a stored GenBank choice
        // falls back to Custom when GenBank cannot be offered.
        String previousChoice = prefs.get(prefsKey, genbank ? GENBANK_FORMAT : CUSTOM_FORMAT);
        if(!genbank && previousChoice.equals(GENBANK_FORMAT)) {
            previousChoice = CUSTOM_FORMAT;
        }

        GLabel formatLabel = new GLabel("Format: ");
        formatControls.add(formatLabel);

        List<String> formatChoices = new ArrayList<>();
        if(genbank) {
            formatChoices.add(GENBANK_FORMAT);
        }
        formatChoices.add(CUSTOM_FORMAT);
        formatChoices.add(DONT_REFORMAT);

        final GComboBox formatSelector = new GComboBox(formatChoices);
        Dimension rigid = formatSelector.getPreferredSize();
        // The maximum size stops the horizontal BoxLayout in createButtonPanel from stretching the
        // combo box.
        formatSelector.setMaximumSize(new Dimension(50, rigid.height));
        formatSelector.setEditable(false);
        formatSelector.setSelectedItem(previousChoice);
        formatControls.add(formatSelector);
        // The listener saves the choice, updates the copy, export and options buttons, and forces
        // a reformat only after the first paint, since the first paint loads content anyway.
        ActionListener listener = e -> {
            String newFormat = (String)formatSelector.getSelectedItem();
            if(newFormat != null) {

                prefs.put(prefsKey, newFormat);
                setFormat(newFormat);
                updateFormatOptionsEnabled();

                if (paintPanel.hasDoneFirstPaint) {
                    paintPanel.resetDocumentReformatNeeded();
                    paintPanel.repaint();
                }
            }
        };
        formatControls.add(displayOptionsButton);
        formatSelector.addActionListener(listener);
        // Run once with a null event, which the listener ignores, to apply the restored choice
        // before the panel is shown.
        listener.actionPerformed(null);
    }

    /**
     * The button is enabled for Custom, and for GenBank only once genBankOptions has loaded; it is
     * always disabled for "Don't reformat".
     */
    private void updateFormatOptionsEnabled() {
        displayOptionsButton.setEnabled(formatChoice.equals(CUSTOM_FORMAT)
                || (formatChoice.equals(GENBANK_FORMAT) && genBankOptions != null));
    }

    /**
     * Creates the shared formatOptions from stored preferences and sets formatKey. The button
     * edits the options of the current format in a dialog.
     */
    private JComponent createDisplayOptionsButton(final AnnotatedPluginDocument[] documents) {
        JButton button = new GButton("Display options", IconUtilities.getIcons("monitor16.png").getIcon16());
        button.setToolTipText("Specify custom formatting options");
        formatOptions = new PatentFormatOptions(documents);
        formatOptions.restorePreferences();
        // Builds the HTML on the calling thread and hands the result to setDisplayHtml through
        // ThreadUtilities.
        final Runnable refreshRunnable = () -> {
            final String html = generateFormattedText();
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    setDisplayHtml(html);
                }
            });
        };
        // Option changes before the first paint are ignored, because the first paint formats with
        // the current values; later refreshes are queued through CallSoon.
        formatOptions.addChangeListener(() -> {
            if(paintPanel.hasDoneFirstPaint && formatOptions.shouldRefreshView()) {
                CallSoon.add(refreshRunnable, 10, true);
            }
        });
        formatKey = formatOptions.getFormatKey();
        button.addActionListener(e -> {
            Options options;
            DocumentFileExporter exporter;
            if(isGenBankFormat()) {
                options = genBankOptions;
                exporter = genBankExporter;
            }
            else {
                options = formatOptions;
                exporter = new PatentFormatExporter();
            }

            // genBankOptions is null before the first paint or when the exporter has no options;
            // the dialog is then skipped.
            if(options == null) {
                return;
            }
            // A snapshot of the values taken before the dialog is restored on Cancel. On OK only
            // the GenBank path forces a reformat; Custom changes reach the view through the change
            // listener.
            Element previousValues = options.valuesToXML("x");
            boolean okClicked = PublicApiComponentsAccessor.showOptionsDialog(options, "Formatting Options", exporter, Arrays.asList(documents), null, true, null);
            if(!okClicked) {
                options.valuesFromXML(previousValues);
            }
            else if(exporter == genBankExporter) {
                paintPanel.resetDocumentReformatNeeded();
                paintPanel.repaint();
            }
        });
        return button;
    }

    /**
     * Returns true for a single phylogeny, and for selections with at least one nucleotide and one
     * protein sequence, unless the selection is one combined alignment-and-sequence document.
     */
    private static boolean supportsSequenceFormatting(List<AnnotatedPluginDocument> docList) {
        if (docList.size() == 1 && PhylogenyDocument.class.isAssignableFrom(docList.get(0).getDocumentClass())) {
            return true;
        }
        return !(docList.size() == 1 && CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(docList.get(0).getDocumentClass())) &&
                (SequenceUtilities.getNumberOfSequences(docList, SequenceDocument.Alphabet.NUCLEOTIDE) >= 1
                        && SequenceUtilities.getNumberOfSequences(docList, SequenceDocument.Alphabet.PROTEIN) >= 1);

    }

    /**
     * For a lone alignment, 20 sequences of length 500 give 10000. Otherwise the sequence lengths
     * are summed, and annotations are counted only when that total is at most 10000.
     */
    private void computeSizes(AnnotatedPluginDocument[] docs) {
        if (docs.length == 1 && DocumentType.isAlignmentAndNotSequence(docs[0])) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) docs[0].getDocumentOrThrow(RuntimeException.class);
            long numSeqs = alignment.getNumberOfSequences();
            sequenceLength = numSeqs > 0 ? numSeqs * alignment.getSequence(0).getSequenceLength() : 0;
            annotationCount = 1000;
        } else {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(docs);
            sequenceLength = getSequenceLengthTotal(docs, alphabet);
            annotationCount = 0;
            if (sequenceLength <= MAX_TEXT_SEQUENCE_LENGTH) {
                try {
                    List<SequenceDocument> sequences = SequenceUtilities.getSequences(docs, alphabet, ProgressListener.EMPTY);
                    for (SequenceDocument sequence : sequences) {
                        annotationCount += sequence.getSequenceAnnotations().size();
                        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequence, true);
                        if (manager != null) {
                            for (SequenceTrack track : manager.getTracks()) {
                                annotationCount += track.getSequenceAnnotationCount();
                                // This break leaves only the track loop; the same test after it
                                // ends the sequence loop too, so counting stops soon after passing
                                // 1000.
                                if (annotationCount > MAX_ANNOTATION_COUNT) {
                                    break;
                                }
                            }
                        }
                        if (annotationCount > MAX_ANNOTATION_COUNT) {
                            break;
                        }
                    }
                } catch (DocumentOperationException e) {
                    // Load failures are rethrown unchecked, so they surface from the constructor.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
        }
    }

    /**
     * Copying and exporting are turned off for "Don't reformat" and on for the other choices.
     */
    private void setFormat(String newFormat) {
        formatChoice = newFormat;
        copyButton.setEnabled(!formatChoice.equals(DONT_REFORMAT));
        exportButton.setEnabled(!formatChoice.equals(DONT_REFORMAT));
    }

    private boolean isGenBankFormat() {
        return formatChoice.equals(GENBANK_FORMAT);
    }

    /**
     * Builds both buttons. Each runs its export on a new thread with a progress frame, copying the
     * current option values into a fresh options object from the exporter.
     */
    private void createCopyAndExportButtons() {
        copyButton = new GButton("Copy full sequence");
        copyButton.addActionListener(e -> {
            final ProgressFrame progressFrame = new ProgressFrame("Copying "+(isGenBankFormat() ? "GenBank format" : "sequence text")+" to clipboard", "Copying", GuiUtilities.getMainFrame());
            Thread copyThread = new Thread("Copying full sequence...") {
                @Override
                public void run() {
                    try {
                        boolean shouldPutRichTextOnClipboard = false;
                        DocumentFileExporter exporterToUse;
                        Options optionsToUse;
                        File tempFile;
                        if(isGenBankFormat()) {
                            exporterToUse = genBankExporter;
                            optionsToUse = genBankOptions;
                            // The export goes to a temporary file, which is read back or wrapped
                            // for the clipboard.
                            tempFile = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                        } else {
                            exporterToUse = new PatentFormatExporter();
                            optionsToUse = formatOptions;
                            tempFile = FileUtilities.createTempFile("textView", ".txt", true);
                            shouldPutRichTextOnClipboard = formatOptions.isRichFormatting();
                            // HTML output is switched off before the values are copied at the next
                            // step, so the copy carries the setting; it is switched back on once
                            // the export returns.
                            formatOptions.setHtmlOutput(false);
                        }
                        Options options = exporterToUse.getOptions(documents);
                        if(options != null && optionsToUse != null) {
                            options.valuesFromXML(optionsToUse.valuesToXML("x"));
                        }
                        exporterToUse.export(tempFile, documents, progressFrame, options);
                        formatOptions.setHtmlOutput(true);

                        // The clipboard is filled on the UI thread, and only if the progress frame
                        // was not cancelled.
                        if(!progressFrame.isCanceled()) {
                            if (shouldPutRichTextOnClipboard) {
                                assert optionsToUse == formatOptions;
                                // In rich mode the temporary file and the options go to a rich
                                // text transferable; otherwise the file's text is copied as plain
                                // text.
                                final RichTextTransferable textFileTransferable = new RichTextTransferable(tempFile, formatOptions);
                                ThreadUtilities.invokeLater(() -> Utils.copyToClipboard(textFileTransferable, tempFile.length(), "rich text"));
                            } else {
                                String output = FileUtilities.getTextFromFile(tempFile);
                                ThreadUtilities.invokeLater(() -> Utils.copyTextToClipboard(output));
                            }
                        }
                    } catch (IOException ex) {
                        ErrorUtilities.handleException(ex);
                    }
                    // Runs after success and after a handled IOException alike, so the progress
                    // frame always closes.
                    progressFrame.setComplete();
                }
            };
            copyThread.start();
        });
        // Selections longer than the preference value, 10,000,000 by default, start with the copy
        // button disabled.
        int maxLengthToCopyAsText = UserEditablePreferences.getIntSettingIfNotPresent("CopyToClipboard.maximumSequenceLengthToCopyAsText", 10*1000*1000);
        copyButton.setEnabled(sequenceLength <= maxLengthToCopyAsText);
        copyExportControls.add(copyButton);

        exportButton = new GButton("Export as *.txt", IconUtilities.getIconsFromPrefix("export").getIcon16());
        exportButton.addActionListener(e -> {
            // The default extension follows the current format; a null result means the user
            // cancelled the chooser.
            final FileUtils.FileChoice chosen = FileUtils.chooseFile(null, isGenBankFormat() ? genBankExporter.getDefaultExtension() : ".txt", "Save", "Select Location", FileUtils.getDefaultFileName(documents), "");
            if (chosen != null) {
                final ProgressFrame progressFrame = new ProgressFrame("Saving full sequence as "+(isGenBankFormat() ? "GenBank format" : "plain text"), "Saving", GuiUtilities.getMainFrame());
                Thread t = new Thread("Copying full sequence...") {
                    @Override
                    public void run() {
                        final File file = chosen.getFiles()[0];
                        final DocumentFileExporter exporter;
                        final Options options;
                        if (isGenBankFormat()) {
                            exporter = genBankExporter;
                            options = genBankExporter.getOptions(documents);
                            if (options != null) {
                                if (genBankOptions != null) {
                                    options.valuesFromXML(genBankOptions.valuesToXML("x"));
                                }
                            }
                        } else {
                            exporter = new PatentFormatExporter();
                            options = exporter.getOptions(documents);
                            if(options != null) {
                                if(formatOptions != null) {
                                    options.valuesFromXML(formatOptions.valuesToXML("x"));
                                }
                            }
                            // In rich mode a notice that can be suppressed explains that colours
                            // are lost in a plain text file.
                            if (formatOptions.isRichFormatting()) {
                                boolean alignment = formatOptions.isAlignment();
                                String type = alignment ? "Alignment" : "Sequence";
                                String message = String.format("<html><b>%s will be saved as plain text.</b><br><br>", type) +
                                        String.format("You have chosen to save your formatted %s as plain text. Regions that you have colored ", type.toLowerCase()) +
                                        "will appear as unformatted plain text in the resulting file.<br><br>Shorter sequences and alignments " +
                                        "can be copied to the clipboard as rich text (with all font and color formatting) using \"Copy full sequence\", and pasted " +
                                        "into a word processor or other application that supports formatted text.</html>";
                                Dialogs.showOkDialogWithDontShowAgain(GuiUtilities.getMainFrame(), "saveWithoutColouredRegions", message, "Plain Text Sequence");
                            }
                            PatentFormatOptions exportOptions = (PatentFormatOptions)options;
                            // Coloured output is turned off only in the copied export options,
                            // leaving the shared formatOptions unchanged.
                            exportOptions.setColoredOutput(false);
                        }
                        // FileUtils.writeToFile calls back with the target file; the callback
                        // returns true on success and false after reporting an IOException, and
                        // the export time is logged against a 1000 ms threshold.
                        FileUtils.writeToFile(file2 -> {
                            long beforeTime = Logs.start();
                            try {
                                exporter.export(file2, documents, progressFrame, options);
                                Logs.duration(beforeTime, 1000, "Save text using "+ exporter.getUniqueId());
                                return true;
                            } catch (IOException e1) {
                                ErrorUtilities.handleException(e1);
                                return false;
                            }
                        }, file, progressFrame, true);
                        progressFrame.setComplete();
                    }
                };
                t.start();
            }
        });

        copyExportControls.add(exportButton);
    }

    /**
     * Each format control is followed by a 5-pixel strut. The glue then pushes the copy and export
     * controls, each preceded by a strut, to the right edge.
     */
    private JPanel createButtonPanel() {
        GPanel panel = new GPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
        for(JComponent formatControl : formatControls) {
            panel.add(formatControl);
            panel.add(Box.createHorizontalStrut(5));
        }

        panel.add(Box.createHorizontalGlue());
        for(JComponent copyControl : copyExportControls) {
            panel.add(Box.createHorizontalStrut(5));
            panel.add(copyControl);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        return panel;
    }

    /**
     * When the list offers a summary, the mean ungapped length is multiplied by the count and
     * rounded: a mean of 250.4 over 3 sequences gives 751. Otherwise each sequence length is added
     * up.
     */
    private long getSequenceLengthTotal(AnnotatedPluginDocument[] docs, SequenceDocument.Alphabet alphabet) {
        List<SequenceDocument> sequences;
        try {
            sequences = SequenceUtilities.getSequences(docs, alphabet, ProgressListener.EMPTY);
        } catch (DocumentOperationException e1) {
            throw new RuntimeException(e1);
        }
        
        long length = 0;
        if(sequences instanceof SequenceListSummary.Provider) {
            length = Math.round(((SequenceListSummary.Provider)sequences).getSummary().getSequenceLengthsExcludingGaps().getMean() * sequences.size());
        }
        else {
            for (SequenceDocument next : sequences) {
                length += next.getSequenceLength();
            }
        }
        return length;
    }

    /**
     * HTML under 1000 characters is set at once. Longer HTML waits in pendingHtml until the first
     * paint, which keeps the slow text pane update out of construction.
     */
    private void setHtmlOrDeferred(String html) {
        if(html.length() < 1000) {
            setDisplayHtml(html);
            pendingHtml = null;
        } else {
            setDisplayHtml("");
            pendingHtml = html;
        }
    }

    /**
     * Called only from PaintRecordingPanel.paint. It shows "Loading..." first, then fills the pane
     * with the output for the current format choice.
     */
    private void refreshContent() {
        if(documents != null) {
            setDisplayHtml("Loading...");
            if(!paintPanel.hasDoneFirstPaint) {
                // The GenBank options are loaded only on the first paint, and the options button
                // is enabled once they exist.
                genBankOptions = genBankAvailable ? genBankExporter.getOptions(documents) : null;
                if(genBankOptions != null) {
                    genBankOptions.restorePreferences();
                }
                updateFormatOptionsEnabled();
            }
            if(formatChoice.equals(GENBANK_FORMAT)) {
                new Thread("Export for Text View") {

                    @Override
                    public void run() {
                        String content;
                        // Large selections and alignments are exported without features and
                        // sequence; the closing note tells the user to export for the full record.
                        boolean tooLong = sequenceLength > MAX_TEXT_SEQUENCE_LENGTH || annotationCount >= MAX_ANNOTATION_COUNT;
                        try {
                            File tempFile = FileUtilities.createTempFile("textView", genBankExporter.getDefaultExtension(), true);
                            Options options = genBankExporter.getOptions();
                            if(genBankOptions != null) {
                                options.valuesFromXML(genBankOptions.valuesToXML("x"));
                            }
                            if (tooLong) {
                                options.setStringValue("includeFeaturesAndSequence", Boolean.FALSE.toString());
                            }
                            genBankExporter.export(tempFile, documents, ProgressListener.EMPTY, options);
                            content = FileUtilities.getTextFromFile(tempFile);
                        } catch (IOException e) {
                            ErrorUtilities.handleException(e);
                            content = "Export failed: "+e.getMessage();
                        }
                        // The exporter text is stripped of tags and then escaped, so that inside
                        // <pre> it shows literally rather than as markup.
                        content = "<pre>" + escapeHtml(StringUtilities.stripHtmlTags(content, false)) +
                                (tooLong ? "This sequence is too large to show in the text view.  " +
                                        "To see the entire sequence in GenBank flat format, export it.</pre>" : "</pre>");
                        final String content2 = "<html>"+content+"</html>";
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayHtml(content2);
                            }
                        });
                    }
                }.start();
            }
            else if(formatChoice.equals(CUSTOM_FORMAT)) {
                new Thread("Export for Text View") {
                    @Override
                    public void run() {
                        final String generatedText = generateFormattedText();
                        ThreadUtilities.invokeNowOrLater(new Runnable() {
                            @Override
                            public void run() {
                                setDisplayHtml(generatedText);
                            }
                        });
                    }
                }.start();
            }
            else {
                // A local copy of the field is used for the Runnable; it shares the field's name.
                final String htmlSource = this.htmlSource;
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayHtml(htmlSource);
                    }
                });
            }

        }
        // The pending HTML is shown after the current paint in every mode.
        if(pendingHtml != null) {
            Utils.runLater(new Runnable() {
                @Override
                public void run() {
                    setDisplayHtml(pendingHtml);
                }
            });

        }
    }

    /**
     * "&" is replaced first; otherwise the ampersands in the entities added by the later
     * replacements would be escaped a second time.
     */
    private String escapeHtml(String text) {
        // Escape HTML special characters so the text is shown literally in the HTML pane
        return text.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Above 70000 residues a separate copy of the options with a maximum length of 70000 is used,
     * so the shared formatOptions keeps its own limit. The result passes through
     * formatDocumentText and wrapAsHtml, or becomes the failure message.
     */
    private String generateFormattedText() {
        PatentFormatOptions formatOptions;
        boolean cutOffOverTooMuchText = sequenceLength > 70000;
        PatentFormatExporter exporter = new PatentFormatExporter();
        if (cutOffOverTooMuchText) {
            formatOptions = (PatentFormatOptions) exporter.getOptions(documents);
            formatOptions.valuesFromXML(this.formatOptions.valuesToXML("x"));
            formatOptions.setMaximumLength(70000);
        } else {
            formatOptions = this.formatOptions;
        }
        String name;
        try {
            StringWriter stringWriter = new StringWriter();
            exporter.exportToWriter(stringWriter, documents, ProgressListener.EMPTY, formatOptions);
            name = formatDocumentText(formatOptions, stringWriter.toString());
        } catch (IOException e) {
            name = formatFailureMessage(documents, e);
        }
        return wrapAsHtml(name);
    }

    @Override
    public JComponent getComponent() {
        return paintPanel;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // Prints whichever component is in the viewport, the text area or the HTML pane.
        return ExtendedPrintable.Factory.createExtendedPrintable((JComponent)scrollPane.getViewport().getView());
    }

    /**
     * A null becomes empty text, and anything over 70000 characters is cut and followed by a red
     * notice. The text then passes through wrapAsHtml, and setText calls taking more than 100 ms
     * are logged.
     */
    private void setDisplayHtml(String html) {
        if(html == null) {
            html = "";
        }

        if(html.length() > 70000) {
            Logs.warning("Truncating html text from "+html.length()+" to 70000 characters since Java html setting is " +
                    "very slow :-( However, truncating in the middle of html tags can cause some undesirable results. " +
                    "So ideally implementations of PluginDocument.toHTML() should not return data that exceeds MAXIMUM_HTML_LENGTH");
            html = html.substring(0, 70000) + "" +
                    "<br>" +
                    "<br>" +
                    "<br>" +
                    "<b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";
        }

        html = wrapAsHtml(html);
        long beforeTime = System.currentTimeMillis();


        htmlPane.setText(html);
        // Moving the caret to 0 scrolls the pane back to the top for the new content.
        htmlPane.setCaretPosition(0);

        long afterTime = System.currentTimeMillis();
        long timeTaken = afterTime - beforeTime;
        if(timeTaken > 100) {
            Logs.info("took "+timeTaken+" milliseconds to setText("+html.length()+" characters). " +
            			"Java text panes are very slow with moderate amounts of text.");
        }
    }

    /**
     * Empty text and text that is already HTML come back unchanged, so output that
     * generateFormattedText has wrapped is not wrapped again by setDisplayHtml.
     */
    private static String wrapAsHtml(String html) {
        if(html.length() == 0 || FileUtils.isHtml(html)) {
            // Empty text and text that is already html are used as they are, without our own headers
            String firstBit = html.substring(0, Math.min(100, html.length()));
            Logs.fine("Loading text with existing html instead of adding our own headers. Length="+html.length()+" Prefix="+firstBit);
        }
        else {
            html = "<html>" + GuiUtilities.getHtmlHead() + "<body>" + html + "</body></html>";
        }
        return html;
    }

    @Override
    public ActionProvider getActionProvider() {
        // In both HTML modes saveAction is null and otherActions is empty; only the text-document
        // constructor fills them.
        return new ActionProvider() {
            @Override
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            @Override
            public List<GeneiousAction> getOtherActions() {
                return otherActions;
            }
        };
    }

    /**
     * Turns painting into the trigger for loading. The message handler, the format selector, and
     * the options dialog after a GenBank edit call resetDocumentReformatNeeded to get a fresh
     * load.
     */
    private class PaintRecordingPanel extends GPanel {
        private boolean hasDoneFirstPaint = false;
        private boolean documentReformatNeeded = true;

        public PaintRecordingPanel() {
            super(new BorderLayout());
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            // The panel is painted first. Content is refreshed on the first paint, or when a
            // reformat has been requested.
            if (!hasDoneFirstPaint || documentReformatNeeded) {
                refreshContent();
            }
            // Both flags are set after refreshContent, so a reformat request made during the
            // refresh itself is cleared.
            hasDoneFirstPaint = true;
            documentReformatNeeded = false;
        }
        
        public void resetDocumentReformatNeeded() {
            documentReformatNeeded = true;
        }
    }

}

/*
 * Shows one or more documents as text or HTML inside a panel, in one of two modes. A single
 * plain-text document gets an editable monospaced text area with a Save action and a line-wrap
 * toggle. Any other selection gets its HTML in a read-only text pane, or in a JavaFX web view when
 * the HTML5 preference is on. Heavy content is not built in the constructor: large HTML or a
 * GenBank export is parked in pendingHtml or pendingDocuments and loaded by loadContent on the
 * panel's first paint. showHtml is where HTML is truncated, wrapped and displayed.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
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
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jebl.util.ProgressListener;

public class TextViewer extends DocumentViewer {
    private final JPanel panel;
    /**
     * Holds htmlPane or textArea, and is added to the panel only in the non-HTML5 mode.
     */
    private final JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    private JTextPane htmlPane;
    private JTextArea textArea;
    private final List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
    /**
     * Looked up by class name; it decides whether a selection can be shown as GenBank text and
     * produces that text.
     */
    private final DocumentFileExporter genBankExporter = PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankFlatExporter");
    /**
     * Set by the multi-document constructor and consumed by loadContent on first paint; that
     * constructor sets at most one of pendingDocuments and pendingHtml.
     */
    private AnnotatedPluginDocument[] pendingDocuments;
    private String pendingHtml;
    /**
     * Enabled only while the edited text differs from what was loaded; only the plain-text
     * constructor assigns it.
     */
    private GeneiousAction saveAction;
    private SwingWebView webView;

    /**
     * Chooses the HTML5 web view or the Swing text pane from a user preference, defaulting to the
     * text pane.
     */
    private TextViewer() {
        this(UserEditablePreferences.getBooleanSettingIfNotPresent("TextView.useHtml5View", false));
    }

    private TextViewer(boolean html5) {
        panel = new JPanel(new BorderLayout()) {
            // Makes loadContent run once, after the first paint has drawn the empty panel, so
            // building large content waits until the viewer is actually shown.
            private boolean hasDoneFirstPaint = false;
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if(!hasDoneFirstPaint) {
                    loadContent();
                }
                hasDoneFirstPaint = true;
            }
        };
        // In HTML5 mode textArea, htmlPane and the scroll pane are never created or added, which
        // is why showHtml tests htmlPane for null.
        if(html5) {
            webView = new SwingWebView();
            panel.add(webView, BorderLayout.CENTER);
        }
        else {
            textArea = new GTextArea();
            textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, GuiUtilities.getScaledValue(12)));
            textArea.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            textArea.setWrapStyleWord(true);
            textArea.setEditable(false);
            htmlPane = new GTextPane();
            htmlPane.addHyperlinkListener(new DefaultHyperlinkListener());
            htmlPane.setContentType("text/html");
            // Makes the Swing HTML document ignore charset meta tags in the content, which arrives
            // as an already decoded string.
            htmlPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            htmlPane.setEditable(false);
            htmlPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            panel.add(scrollPane, BorderLayout.CENTER);
            scrollPane.setViewportView(htmlPane);
        }
    }

    /**
     * Editor for one plain-text document. It always builds the Swing text area, then swaps it into
     * the scroll pane's viewport in place of the HTML pane.
     */
    public TextViewer(AnnotatedPluginDocument plainText) {
        this(false);
        final Preferences preferences = Preferences.userNodeForPackage(TextViewerFactory.class);
        TextDocument textDocument;
        textDocument = (TextDocument) plainText.getDocumentOrCrash();
        String textTemp;
        boolean tooLong = false;
        try {
            // Requests up to 70001 characters; the check below treats anything over 70000 as too
            // long.
            textTemp = textDocument.getText(70000 + 1);
        } catch (DocumentOperationException e) {
            ErrorUtilities.a("Failed to load text", e);
            textTemp = "Failed to load text: " + e.getMessage();
        }
        if (textTemp.length() > 70000) {
            textTemp = textTemp.substring(0, 70000) + "\n\n" +
                    StringUtilities.stripHtmlTags("<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.", false);
            tooLong = true;
        }
        // Line endings become \n before display, and this same string is the baseline the change
        // listener compares the area's text against.
        final String originalText = textTemp.replace("\r\n", "\n").replace("\r", "\n");
        final boolean finalTooLong = tooLong;
        if(originalText.length() == 0) {
            // An empty document asks for keyboard focus later on the event thread, so typing can
            // start at once.
            ThreadUtilities.invokeLater(this.textArea::requestFocusInWindow);
        }

        // For truncated text the action is labelled "Text Too Long" and never becomes enabled,
        // since no change listener is attached and the area is read-only.
        saveAction = new GeneiousAction(tooLong ? "Text Too Long" : "Save", "Save text", StandardIcons.save.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    textDocument.setText(textArea.getText());
                } catch (DocumentOperationException e1) {
                    ErrorUtilities.a("Failed to save text", e1);
                }
                // Writes the area's text into the document, saves it, then disables itself until
                // the next edit that differs from the original.
                plainText.saveDocument();
                setEnabled(false);
            }
        };
        saveAction.setEnabled(false);
        if(!finalTooLong) {
            // Every insert, removal or attribute change recomputes the whole-text comparison, so
            // undoing edits back to the original disables Save again.
            textArea.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent documentEvent) {
                    saveAction.setEnabled(!textArea.getText().equals(originalText));
                }

                public void removeUpdate(DocumentEvent documentEvent) {
                    saveAction.setEnabled(!textArea.getText().equals(originalText));
                }

                public void changedUpdate(DocumentEvent documentEvent) {
                    saveAction.setEnabled(!textArea.getText().equals(originalText));
                }
            });
        }
        GeneiousAction.ToggleAction toggleAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Wrap Lines", null, IconUtilities.getIcons("wrap24.png"))) {
            public void actionToggled(ActionEvent e, boolean toggled) {
                textArea.setLineWrap(toggled);
                // The wrap choice is stored in the package preferences and restored below, with
                // wrapping on by default.
                preferences.putBoolean("wrap", toggled);
            }
        };
        actions.add(toggleAction);
        actions.add(new GeneiousAction.Divider());
        textArea.setLineWrap(preferences.getBoolean("wrap", true));
        toggleAction.setSelected(textArea.getLineWrap());

        // Editing is allowed only for text that was not truncated and only with the pro licence.
        textArea.setEditable(!tooLong && License.isProVersion());
        textArea.setText(originalText);
        textArea.setCaretPosition(0);
        textArea.scrollRectToVisible(new Rectangle());
        scrollPane.setViewportView(textArea);
    }

    /**
     * Viewer for any selection, given HTML from the factory. If the experimental preference is on
     * and the GenBank exporter accepts the selection, exported GenBank text is shown instead of
     * htmlContents.
     */
    public TextViewer(AnnotatedPluginDocument[] selectedDocs, final String htmlContents) {
        this();
        boolean onAllSequences = UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.showGenBankTextOnAllSequences", false);
        List<AnnotatedPluginDocument> docList = Arrays.asList(selectedDocs);
        if(onAllSequences && DocumentSelectionSignature.matches(genBankExporter.getSelectionSignatures(), docList)) {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(selectedDocs);
            // Alignments and selections of more than 10000 sequences return here without setting
            // any content.
            if(DocumentType.isAlignment(selectedDocs[0]) || SequenceUtilities.getNumberOfSequences(docList, alphabet) > 10000) {
                return;
            }
            List<SequenceDocument> seqDocs;
            try {
                seqDocs = SequenceUtilities.getSequences(selectedDocs, alphabet, ProgressListener.EMPTY);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
            // Total residue count over all sequences. For example, three sequences of 30000 give
            // 90000, which exceeds 70000, so the message is shown instead of exporting.
            long size = 0;
            for (SequenceDocument doc : seqDocs) {
                size += doc.getSequenceLength();
            }
            if(size > 70000) {
                showHtml((seqDocs.size() > 1 ? "These sequences are" : "This sequence is") + " too large to show in the text view.\nUse File -> Export -> Selected Documents instead.");
            } else {
                pendingDocuments = selectedDocs;
            }
        }
        else {
            // HTML under 1000 characters is shown at once; longer HTML starts empty and is loaded
            // on first paint.
            if (htmlContents.length() < 1000) {
                showHtml(htmlContents);
            } else {
                showHtml("");
                pendingHtml = htmlContents;
            }
        }
    }

    /**
     * Runs once, from the panel's first paint. The GenBank export writes a temporary file on a
     * background thread and hands its text back to the event thread; an IO failure shows the error
     * message as the text.
     */
    private void loadContent() {
        if(pendingDocuments != null) {
            showHtml("Loading...");

            new Thread("Export for Text View") {
                public void run() {
                    String text;
                    try {
                        File file = FileUtilities.createTempFile("textView", ".gb", true);
                        genBankExporter.export(file, pendingDocuments, ProgressListener.EMPTY, genBankExporter.getOptions(pendingDocuments));
                        text = FileUtilities.getTextFromFile(file);
                    } catch (IOException e) {
                        ErrorUtilities.b(e);
                        text = "Export failed: " + e.getMessage();
                    }
                    final String textF = text;
                    ThreadUtilities.invokeNowOrLater(() -> showHtml(textF));
                }
            }.start();
        }
        if(pendingHtml != null) {
            Utils.b(() -> showHtml(pendingHtml));
        }

    }
    public JComponent getComponent() {
        return panel;
    }

    public ExtendedPrintable getExtendedPrintable() {
        // Prints whichever component currently sits in the scroll pane's viewport.
        return ExtendedPrintable.Factory.createExtendedPrintable((JComponent)scrollPane.getViewport().getView());
    }

    /**
     * Null becomes empty, and text over 70000 characters is cut to 70000 followed by the red
     * warning before wrapHtml runs. In HTML5 mode empty text is not passed on, so the web view
     * keeps its previous page.
     */
    private void showHtml(String text) {
        if(text == null) {
            text = "";
        }
        if (text.length() > 70000) {
            b.e("Truncating html text from " + text.length() + " to " + 70000 + " characters since Java html setting is very slow :-( However, truncating in the middle of html tags can cause some undesirable results. " +
                    "So ideally implementations of PluginDocument.toHTML() should not return data that exceeds MAXIMUM_HTML_LENGTH");
            text = text.substring(0, 70000) + "<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";
        }
        text = wrapHtml(text);
        // Only the display call is timed; above 100 ms a message with the time and length is
        // passed to b.c.
        long startTime = System.currentTimeMillis();
        if (htmlPane != null) {
            htmlPane.setText(text);
            htmlPane.setCaretPosition(0);
        }
        else if(text.length() > 0) {
            webView.setText(text);
        }
        long timeTaken = System.currentTimeMillis() - startTime;
        if (timeTaken > 100) {
            b.c("took " + timeTaken + " milliseconds to setText(" + text.length() + " characters). Java text panes are very slow with moderate amounts of text.");
        }
    }

    /**
     * Only a non-transient end of viewing reaches the web view, which then deletes its temporary
     * file.
     */
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            @Override
            public void noLongerViewed(boolean transientFlag) {
                if(!transientFlag && webView != null) {
                    webView.noLongerViewed();
                }
            }
        };
    }

    /**
     * Empty text, and text for which FileUtils.a returns true, come back unchanged; anything else
     * gets an html element with the standard head and a body.
     */
    private static String wrapHtml(String text) {
        return (text.length() == 0 || FileUtils.a(text)) ? text :
                "<html>" + GuiUtilities.getHtmlHead() + "<body>" + text + "</body></html>";
    }

    /**
     * The other-actions list is filled only by the plain-text constructor and is empty for
     * array-based viewers.
     */
    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public GeneiousAction getSaveAction() {
                return saveAction;
            }

            @Override
            public List<GeneiousAction> getOtherActions() {
                return actions;
            }
        };
    }
}

/*
 * Shows the stored FastQC report for one sequence list document, or a way to create it.
 * getComponent reads the "fastQC" additional XML. If it is absent, the viewer shows either a
 * quality-problem message or a create button; if it is present, buildReportPanel renders it as
 * HTML and adds an update banner when the document's revision is newer than the report's VERSION.
 * Buttons start FastQCOperation on a background thread, and a listener registered in
 * DocumentListenerRegistry flips their enabled state whenever the operation fires listeners.
 * htmlReport, set while building the panel, is what getExtendedPrintable prints.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.privateApi.OperationPerformerConfig;
import com.nordedex.geneious.privateApi.OperationPerformerUtilities;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.xml.stream.XMLStreamException;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"UnusedDeclaration"})
public class FastQCDocumentViewer extends DocumentViewer {
    // Same string as FastQCOperation's runningFlagKey; the operation stores a Boolean under it and
    // this viewer reads it to start buttons disabled.
    private static final String OPERATION_RUNNING_KEY = "FASTQC_OPERATION_RUNNING";
    private final AnnotatedPluginDocument document;
    // Set by bindUpdateListener and kept so the no-longer-viewed listener can unregister it; stays
    // null when no button was built.
    private SimpleListener reportListener;
    private JScrollPane reportScrollPane;
    // Light-theme standalone HTML from the last buildReportPanel call; null until a report panel
    // has been built.
    private String htmlReport;

    public FastQCDocumentViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // Only the first document is used; the viewer is built for exactly one.
        assert annotatedDocuments.length == 1;
        this.document = annotatedDocuments[0];
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public List<GeneiousAction> getOtherActions() {
                // Throws at once when called off the event dispatch thread.
                if (!EventQueue.isDispatchThread()) {
                    throw new RuntimeException("ActionProvider methods must be called in the dispatch thread. \n" +
                            "To fix this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).)");
                }
                try {
                    Element root = document.getAdditionalXml("fastQC", false);
                    // With no stored report, only the default actions are offered.
                    if (root == null) return super.getOtherActions();

                    // The action keeps the root element read here, so it exports the report as it
                    // was when the actions were requested.
                    return List.of(new GeneiousAction("Export HTML Report", "Export QC Report", IconUtilities.getIcons("export16.png")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            File saveFile = FileUtilities.getUserSelectedSaveFile("Save", "Save as Comma Separated Values", document.getName() + " QC Report", ".html");
                            // A null file means the user closed the save dialog without choosing
                            // one.
                            if (saveFile == null) {
                                return;
                            }
                            try {
                                FastQcReportHtml.writeReportFile(root, saveFile);
                            } catch (Exception ex) {
                                // Checked failures are wrapped because actionPerformed cannot
                                // declare them.
                                throw new IllegalStateException("Failed to save", ex);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A failed XML read is logged and the default actions are still returned
                    // below.
                    Logs.warning("Couldn't load fastqc report " + StringUtilities.formatStackTrace(e));
                }
                return super.getOtherActions();
            }
        };
    }

    @Override
    public JComponent getComponent() {
        try {
            Element additionalXml = document.getAdditionalXml("fastQC", false);
            if (additionalXml == null) {
                // Without a report, the quality check decides the panel: for example, 100 reads
                // with 98 having quality gives a message about 2 reads instead of a create button.
                QualityInfoCheck qualityInfoCheck = QualityInfoCheck.forDocument(document);
                if(!qualityInfoCheck.allReadsHaveQuality()) {
                    return createMessagePanel(qualityInfoCheck.getProblemMessage());
                }
                return createCreateReportPanel();
            }
            return buildReportPanel(additionalXml);

        } catch (IOException e) {
            Logs.warning("Cannot create the QC Viewer." + StringUtilities.formatStackTrace(e));
        }
        // Reached only when the additional XML cannot be read, so the viewer has no component.
        return null;
    }

    private JComponent buildReportPanel(Element element) {
        OptionsPanel optionsPanel = new OptionsPanel(true, true);
        optionsPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
        optionsPanel.setVerticalSpacing(0, 0);
        optionsPanel.setHorizontallyCompact(true);


        Element versionElement = element.getChild("VERSION");
        // A report with no VERSION child counts as version 0. Text that is not an integer makes
        // parseInt throw NumberFormatException, which this method does not catch.
        int reportVersion = versionElement == null ? 0 : Integer.parseInt(versionElement.getText());
        // Example: revision 5 with VERSION 3 shows the banner; revision 5 with VERSION 5 does not.
        boolean isOutOfDate = document.getInternalPluginDocumentRevisionNumber() > reportVersion;
        if (isOutOfDate) {
            JPanel compactUpdateReportPanel = new GPanel(new GridBagLayout());

            JButton updateReportButton = new JButton("Update QC Report");
            updateReportButton.setVisible(true);
            // The banner panel becomes the owner of the operation's options dialog.
            updateReportButton.addActionListener(new RunOperationListener(compactUpdateReportPanel));
            // Registering the toggle listener lets the button disable itself when the operation
            // starts and re-enable on failure or cancel.
            bindUpdateListener(updateReportButton);
            // Covers a viewer built while an operation is already running on this document.
            disableIfOperationRunning(updateReportButton);

            GPanel summaryPanel = new GPanel(new BorderLayout(10, 5));
            summaryPanel.setBackground(UI.General.getInfoBackground());
            summaryPanel.setBorder(new AlertPanel.RoundedAlertBorder(UI.General.getInfoBorder()));
            summaryPanel.setOpaque(true);

            // CardLayout holding a single "SUMMARY" card with the description label.
            GPanel progressPanel = new GPanel(new CardLayout());

            JLabel descriptionLabel = new JLabel();
            descriptionLabel.setIconTextGap(8);
            descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            descriptionLabel.setIcon(StandardIcons.info.getIcons().getIcon(22));
            descriptionLabel.setText("Sequence data has been edited since this report was generated.");
            progressPanel.add(descriptionLabel, "SUMMARY");

            GPanel compactUpdateReportButtonPanel = new GPanel(new GridBagLayout());
            compactUpdateReportButtonPanel.add(updateReportButton);

            summaryPanel.add(compactUpdateReportButtonPanel, BorderLayout.EAST);
            summaryPanel.add(progressPanel, BorderLayout.CENTER);

            compactUpdateReportPanel.setOpaque(false);
            compactUpdateReportPanel.add(summaryPanel);
            compactUpdateReportPanel.setBorder(BorderFactory.createEmptyBorder());

            optionsPanel.add(compactUpdateReportPanel, BorderLayout.NORTH);
        }

        try {
            // htmlReport keeps the light version; the dark theme is applied only to the displayed
            // copy, so printing starts from light-theme HTML.
            htmlReport = new FastQcReportHtml().buildStandaloneHtml(element);
            String reportToDisplay = htmlReport;
            if(GuiUtilities.isDarkThemedUI()) {
                reportToDisplay = FastQcReportHtml.applyDarkTheme(reportToDisplay);
            }
            final GTextPane contents = new GTextPane();
            contents.setContentType("text/html");
            contents.setOpaque(false);
            contents.setEditable(false);
            // Anchor links inside the report scroll the pane instead of opening anything.
            contents.addHyperlinkListener(createHyperlinkListener());
            contents.setText(reportToDisplay);
            reportScrollPane = new JScrollPane(contents) {
                @Override
                public Dimension getPreferredSize() {
                    // Adds 30 pixels to the height the scroll pane would otherwise ask for.
                    return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 30);
                }
            };
            reportScrollPane.getViewport().setOpaque(false);
            reportScrollPane.setOpaque(false);
            reportScrollPane.setBorder(null);
            optionsPanel.add(reportScrollPane, BorderLayout.CENTER);

            // Queued on the event thread so it runs after the pending layout from setText, leaving
            // the view at the top.
            SwingUtilities.invokeLater(() -> {
                // Reset the scroll position to the top
                contents.scrollRectToVisible(new Rectangle(0, 0));
                reportScrollPane.getVerticalScrollBar().setValue(0);
            });
        }
        catch (IOException | XMLStreamException e) {
            Logs.warning("Cannot create the QC Viewer." + StringUtilities.formatStackTrace(e));
            // On a parse failure the whole component is null, including any update banner.
            return null;
        }
        return optionsPanel;
    }

    private void bindUpdateListener(final JButton updateButton) {
        reportListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Flips rather than sets the enabled state. The operation fires once when it
                // starts (button disabled) and once on failure or cancel (button enabled again);
                // on success it clears listeners instead of firing them, so no second flip
                // happens.
                ThreadUtilities.invokeNowOrLater(() -> updateButton.setEnabled(!updateButton.isEnabled()));
            }
        };
        // Registered per button; each call replaces the field, so only the latest listener can be
        // removed later.
        DocumentListenerRegistry.addListener(document, reportListener);
    }

    // Info-styled banner holding one centred label; used for the quality problem message.
    private JPanel createMessagePanel(String messageText) {
        GPanel outerPanel = new GPanel(new BorderLayout(10, 5));
        GPanel innerPanel = new GPanel(new FlowLayout(FlowLayout.CENTER));
        JLabel descriptionLabel = new JLabel();
        descriptionLabel.setIconTextGap(8);
        descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        descriptionLabel.setIcon(StandardIcons.info.getIcons().getIcon(22));
        descriptionLabel.setText(messageText);
        innerPanel.add(descriptionLabel);
        innerPanel.setBackground(UI.General.getInfoBackground());
        innerPanel.setBorder(new AlertPanel.RoundedAlertBorder(UI.General.getInfoBorder()));
        innerPanel.setOpaque(true);

        outerPanel.add(innerPanel, BorderLayout.NORTH);
        outerPanel.setOpaque(false);
        outerPanel.setBorder(BorderFactory.createEmptyBorder());
        return outerPanel;
    }

    // Panel with one button that runs the operation for a document that has no report yet.
    private JPanel createCreateReportPanel() {
        final JPanel runOperationPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton runOperationButton = new JButton("Create QC Report");
        runOperationButton.setVisible(true);
        runOperationButton.addActionListener(new RunOperationListener(runOperationPanel));
        bindUpdateListener(runOperationButton);
        disableIfOperationRunning(runOperationButton);
        runOperationPanel.add(runOperationButton);

        return runOperationPanel;
    }

    private void disableIfOperationRunning(JButton button) {
        // An absent flag, or a flag set to false, leaves the button enabled.
        if(document != null) {
            if (document.getTemporaryFieldValue(OPERATION_RUNNING_KEY) != null
                    && (Boolean)document.getTemporaryFieldValue(OPERATION_RUNNING_KEY)) {
                button.setEnabled(false);
            }
        }
    }

    @Nonnull
    private HyperlinkListener createHyperlinkListener() {
        // Handles in-page links: substring(1) drops the first character of the href (the '#' of an
        // anchor), and the rest is looked up as an element id. The caret then moves to the end of
        // that element's parent, which scrolls the pane to it.
        return e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                JTextPane pane = (JTextPane)e.getSource();
                HTMLDocument doc = (HTMLDocument)pane.getDocument();
                if(doc != null && e.getDescription() != null) {
                    javax.swing.text.Element element = doc.getElement(e.getDescription().substring(1));
                    if(element != null) pane.setCaretPosition(element.getParentElement().getEndOffset());
                }
            }
        };
    }

    // Runs FastQCOperation on this viewer's document, with the given component as dialog owner.
    public class RunOperationListener implements ActionListener {

        private final JComponent owner;

        public RunOperationListener(JComponent owner) {
            this.owner = owner;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // A new thread keeps the event thread free while the options dialog and the operation
            // run.
            new Thread(() -> {
                // Looked up by the id that FastQCOperation.getUniqueId returns.
                DocumentOperation operation = PluginUtilities.getDocumentOperation("FastQCOperation");
                OperationPerformerUtilities.showOptionsAndRunOperation(new OperationPerformerConfig(
                        operation,
                        Collections.singletonList(document)
                ).withDialogOwner(owner));
            }).start();
        }
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean isTemporary) {
                // Nothing to unregister when no button was built.
                if(reportListener == null) return;
                // A temporary loss of view keeps the listener so the button still tracks the
                // operation.
                if (!isTemporary) {
                    DocumentListenerRegistry.removeListener(document, reportListener);
                }
            }
        };
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        // Replaces htmlReport with its black-text form before printing, and the replaced text is
        // what later calls start from.
        htmlReport = FastQcReportHtml.applyBlackTextTheme(htmlReport);
        ExtendedPrintable replacement = ExtendedPrintable.Factory.createExtendedPrintable(new GEditorPane("text/html", htmlReport));

        return new ExtendedPrintable.Wrapper(replacement) {
            @Override
            public int getDefaultWidth(Options options) {
                // The default print width is fixed at 880.
                return 880;
            }
        };
    }
}

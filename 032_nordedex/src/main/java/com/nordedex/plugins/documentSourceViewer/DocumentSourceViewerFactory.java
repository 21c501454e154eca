/*
 * Provides a read-only viewer that renders one document's stored XML as formatted text, either the
 * full plugin-document XML or the summary XML, chosen by the flag given to the factory.
 * createViewer wraps the selected document in MyScrollPane. The first paint of that pane queues
 * populateText, which fetches the XML, adds the stored location in non-distribution builds and
 * fills the text area. Long text is shown as a 50,000-character preview with a button that swaps
 * in the whole text.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Document viewer that shows the document XML
 */
class DocumentSourceViewerFactory extends DocumentViewerFactory {

    private String name;
    /**
     * True selects getPluginDocumentXml and false selects getSummaryXml;
     * loadInternalPluginDocuments reports the same flag.
     */
    private boolean internalSource;

    public DocumentSourceViewerFactory(String name, boolean internalSource) {
        this.name = name;
        this.internalSource = internalSource;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    @Override
    public String getHelp() {
        return "This viewer displays the XML that is saved to disk for this document. It cannot be edited.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one document must be selected (minimum and maximum both 1), which is why
        // createViewer reads only index 0.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    /**
     * Scroll pane around a read-only text area, placed in the centre of a BorderLayout panel whose
     * north slot later receives the show-all button for long text.
     */
    private static class MyScrollPane extends JScrollPane {

        AnnotatedPluginDocument document;
        private GTextArea textArea;
        /**
         * Guards paint so the XML is loaded only on the first paint, not on every repaint.
         */
        private boolean paintedOnce = false;
        JPanel panel;
        private boolean internalSource;


        /**
         * The delegated constructor creates the text area with a placeholder, then this one builds
         * the wrapping panel; panel must exist before populateText runs, because long text adds
         * the button to it.
         */
        public MyScrollPane(AnnotatedPluginDocument document, boolean fullSource) {
            this(document, fullSource, new GTextArea("Loading ..."));
            panel = new JPanel(new BorderLayout());
            panel.add(this, BorderLayout.CENTER);
        }

        private MyScrollPane(AnnotatedPluginDocument document, final boolean internalSource, GTextArea textArea) {
            super(textArea);
            this.document = document;
            this.textArea = textArea;
            this.internalSource = internalSource;

            textArea.setEditable(false);
        }

        private void populateText() {
            // The cast requires the document to be an AnnotatedDocumentImplementation; any other
            // implementation throws ClassCastException here.
            AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) this.document;
            Element element;
            try {
                if (internalSource) {
                    element = document.getPluginDocumentXml(ProgressListener.EMPTY);
                } else {
                    element = document.getSummaryXml();
                }
            } catch (IOException e) {
                // A load failure becomes a single XML node holding the message, so the viewer
                // shows the error instead of staying on the placeholder.
                element = new Element("failed").setText("Failed to load document: " + e.getMessage());
            }

            String text = "";

            // Location lines are added only outside distribution builds, and only when the
            // document has the matching temporary field set.
            if (!AppBuild.isDistributionBuild()) {

                if (internalSource) {
                    Object locationValue = document.getTemporaryFieldValue("pluginDocumentLocation");
                    if(locationValue != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + locationValue + "\n";
                        text += "\n";
                    }
                } else {
                    Object locationValue = document.getTemporaryFieldValue("annotatedDocumentLocation");
                    if(locationValue != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + locationValue + "\n";
                        text += "\n";
                    }
                }
            }

            text += StringUtilities.formatElementPreserveText(element);

            final int PREVIEW_LENGTH = 50000;
            final int HUGE_DOC_LENGTH = 1000000;

            // Text longer than the preview is cut; for example, 120,000 characters shows the first
            // 50,000 plus an ellipsis line and a button labelled with the full count of
            // text.length(), and above 1,000,000 the label also warns that it may be slow.
            if(text.length() > PREVIEW_LENGTH) {

                final JPanel showAllPanel = new JPanel();

                String buttonLabel = "Show entire " + StringUtilities.commaFormat(text.length()) + " bytes";
                if(text.length() > HUGE_DOC_LENGTH) {
                    buttonLabel += " (may be very slow)";
                }

                JButton showAll = new JButton(buttonLabel);
                showAllPanel.add(showAll);

                panel.add(showAllPanel, BorderLayout.NORTH);

                // Kept before truncation so the button can restore the complete text.
                final String entireText = text;

                text = text.substring(0, PREVIEW_LENGTH);
                text += "\n...";

                showAll.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {

                        // The button is hidden once used, because the full text is then shown and
                        // a second click would add nothing.
                        showAllPanel.setVisible(false);
                        GuiUtils.beginBusy();

                        textArea.setText(entireText);
                        textArea.setCaretPosition(0);

                        GuiUtils.endBusy();

                    }
                });

                // Re-lays out the panel so the newly added north button appears.
                panel.validate();
            }

            // Caret at 0 keeps the view scrolled to the top rather than to the end of the inserted
            // text.
            textArea.setText(text);
            textArea.setCaretPosition(0);
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            if (paintedOnce) return;
            paintedOnce = true;

            // Loading is deferred through Utils.invokeLater so the placeholder can be painted
            // before the possibly slow XML formatting runs.
            Utils.invokeLater(new Runnable() {
                public void run() {
                    populateText();
                }
            });

        }

        public JComponent getPanel() {
            return panel;
        }
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        final MyScrollPane scrollPane = new MyScrollPane(annotatedDocuments[0], internalSource);
        final JComponent component = scrollPane.getPanel();

        return new DocumentViewer() {
            public JComponent getComponent() {
                return component;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Printing uses the text area, so it prints whatever is shown: the preview or,
                // after the button is used, the full text.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(scrollPane.textArea);
            }
        };
    }

    public boolean loadInternalPluginDocuments() {
        return internalSource;
    }
}

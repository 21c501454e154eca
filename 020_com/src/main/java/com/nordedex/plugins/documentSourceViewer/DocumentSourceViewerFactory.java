/*
 * Supplies a read-only viewer that pretty-prints one document's XML. The constructor flag chooses
 * between the full plugin-document XML and the stored summary XML. createViewer builds a
 * MyScrollPane, which wraps itself in a panel, and returns that panel as the viewer's component.
 * Loading is put off until the first paint and then queued on the event thread. Text longer than
 * 50,000 characters is cut short, with a button to show all of it.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.VersionInfo;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.EdtUtilities;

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
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A viewer that displays the complete xml of a document
 */
class DocumentSourceViewerFactory extends DocumentViewerFactory {

    private String viewerName;
    /**
     * Chooses which XML populateText loads, and is also reported by loadInternalPluginDocuments.
     */
    private boolean loadInternal;

    public DocumentSourceViewerFactory(String viewerName, boolean loadInternal) {
        this.viewerName = viewerName;
        this.loadInternal = loadInternal;
    }

    public String getName() {
        return viewerName;
    }

    public String getDescription() {
        return viewerName;
    }

    public String getHelp() {
        return "This viewer displays the XML that is saved to disk for this document. It cannot be edited.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one document is selected, which lets createViewer read only documents[0].
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }


    /**
     * Wraps a non-editable text area that shows a placeholder until the first paint triggers
     * loading.
     */
    private static class MyScrollPane extends JScrollPane {
        AnnotatedPluginDocument document;
        private GTextArea textArea;
        /**
         * Makes sure populateText is scheduled only on the first paint, not on every repaint.
         */
        private boolean paintedOnce = false;
        private boolean internalSource;

        /**
         * Holds this scroll pane in the centre, and for long text a button row at the top.
         */
        JPanel panel;

        public MyScrollPane(AnnotatedPluginDocument document, boolean internalSource) {
            // Delegating lets the text area be passed to super and also kept in a field; the panel
            // can only be built after that constructor returns.
            this(document, internalSource, new GTextArea("Loading ..."));
            panel = new JPanel(new BorderLayout());
            panel.add(this, BorderLayout.CENTER);
        }


        private MyScrollPane(AnnotatedPluginDocument document, boolean internalSource, GTextArea textArea) {
            super(textArea);
            this.document = document;
            this.textArea = textArea;
            this.internalSource = internalSource;
            textArea.setEditable(false);
        }

        private void populateText() {
            String text = "";
            // The cast requires the selected document to be an AnnotatedDocumentImplementation;
            // otherwise a ClassCastException is thrown here.
            AnnotatedDocumentImplementation document = (AnnotatedDocumentImplementation) this.document;
            Element xml;
            try {
                // A load failure becomes a "failed" element carrying the message, so the error is
                // shown as XML instead of an empty view.
                xml = internalSource ? document.getPluginDocumentXml(ProgressListener.EMPTY) : document.getStoredXml();
            } catch (IOException e) {
                xml = new Element("failed").setText("Failed to load document: "+e.getMessage());
            }
            XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
            // Only non-distribution builds prepend a location header, read from a temporary field
            // whose key depends on the XML source.
            if (!VersionInfo.isDistributionVersion()) {
                if (internalSource) {
                    Object location = document.getTemporaryFieldValue("pluginDocumentLocation");
                    if (location != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + location + "\n";
                        text += "\n";
                    }
                }
                else {
                    Object location = document.getTemporaryFieldValue("annotatedDocumentLocation");
                    if (location != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + location + "\n";
                        text += "\n";
                    }
                }
            }

            text += out.outputString(xml);

            // Above 50,000 characters only the first 50,000 plus "..." are shown; above 1,000,000
            // the button label also warns about speed. For example, 60,000 characters gives the
            // label "Show entire 60,000 bytes", using the character count.
            final int showCharactersLimit = 50000;
            final int warnCharactersLimit = 1000000;
            if (text.length() > showCharactersLimit) {
                final JPanel buttonPanel = new JPanel();
                String showAllText = "Show entire " + StringUtilities.commaFormat(text.length()) + " bytes";
                if (text.length() > warnCharactersLimit) {
                    showAllText += " (may be very slow)";
                }
                JButton showAll = new JButton(showAllText);
                buttonPanel.add(showAll);
                panel.add(buttonPanel, BorderLayout.NORTH);

                // The untruncated text is captured before truncation so the button can restore it.
                final String fullText = text;
                text = text.substring(0, showCharactersLimit) + "\n...";
                
                showAll.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        buttonPanel.setVisible(false);
                        // Repaint is suspended while the large text is set, so the component is
                        // not redrawn partway through.
                        ComponentUtilities.suspendRepaint();
                        textArea.setText(fullText);
                        textArea.setCaretPosition(0);
                        ComponentUtilities.resumeRepaint();
                    }
                });

                // The button row was added after layout, so the panel is validated to show it.
                panel.validate();
            }
            textArea.setText(text);
            // Moves the caret to the start so the view opens at the top of the XML.
            textArea.setCaretPosition(0);
        }

        public void paint(Graphics g) {
            // The first paint draws "Loading ..." and then queues the load, so the placeholder is
            // visible while the XML is built.
            super.paint(g);
            if (paintedOnce) {
                return;
            }
            paintedOnce = true;
            EdtUtilities.invokeLater(new Runnable() {
                public void run() {
                    populateText();
                }
            });
        }

        public JComponent getPanel() {
            return panel;
        }
        
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // Only the first document is used; the selection signature allows exactly one.
        final MyScrollPane scrollPane = new MyScrollPane(documents[0], loadInternal);
        final JComponent component = scrollPane.getPanel();
        return new DocumentViewer() {
            public JComponent getComponent() {
                return component;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Prints whatever the text area holds at that moment: the truncated text until
                // "Show entire" is pressed.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(scrollPane.textArea);
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return loadInternal;
    }
}

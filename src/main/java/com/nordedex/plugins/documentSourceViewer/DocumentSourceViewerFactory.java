/*
 * Builds a read-only viewer that shows one selected document as pretty-printed XML: either the
 * full plugin document XML or the stored summary XML, chosen by the loadInternal flag each plugin
 * passes in. createViewer wraps the document in MyScrollPane, whose first paint schedules
 * populateText for a later event. populateText serialises the chosen element, prefixes the storage
 * location outside distribution builds, and cuts long text short behind a button that reveals the
 * rest. The same flag reaches the host through loadInternalPluginDocuments, and the factory
 * declares the lowest view precedence.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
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
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

class DocumentSourceViewerFactory extends DocumentViewerFactory {

    private String name;
    /**
     * True selects getPluginDocumentXml and asks the host to load internal plugin documents; false
     * selects getStoredXml.
     */
    private boolean loadInternal;

    public DocumentSourceViewerFactory(String name, boolean loadInternal) {
        this.name = name;
        this.loadInternal = loadInternal;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public String getHelp() {
        return "This viewer displays the XML that is saved to disk for this document. It cannot be edited.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one PluginDocument must be selected, which is why createViewer reads only the
        // first array element.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    /**
     * The viewer shows the wrapping panel rather than this scroll pane itself, so that a
     * show-entire button can be placed above the text.
     */
    private static class MyScrollPane extends JScrollPane {
        AnnotatedPluginDocument document;
        private GTextArea textArea;
        private boolean paintedOnce = false;
        JPanel panel;
        private boolean internalSource;

        public MyScrollPane(AnnotatedPluginDocument document, boolean internalSource) {
            // Chaining to the private constructor creates the text area before super() receives
            // it; this pane then goes in the centre of a BorderLayout panel whose north slot
            // populateText may fill.
            this(document, internalSource, new GTextArea("Loading ..."));
            this.panel = new JPanel(new BorderLayout());
            this.panel.add(this, BorderLayout.CENTER);
        }

        private MyScrollPane(AnnotatedPluginDocument document, boolean internalSource, GTextArea textArea) {
            super(textArea);
            this.document = document;
            this.textArea = textArea;
            this.internalSource = internalSource;
            textArea.setEditable(false);
        }

        /**
         * The GTextArea component does not behave well with large amounts of text, especially since setting the caret
         * position. For that reason we only show 50,000 characters to the user at first. We also show a button
         * which allows the user to show the rest of the text.
         */
        private void populateText() {
            AnnotatedPluginDocument pluginDoc = document;
            Element element;
            // Precondition: the document must be an AnnotatedDocumentImplementation, because the
            // XML accessors and temporary location fields are reached only through that type.
            AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation)pluginDoc;
            try {
                element = internalSource ? doc.getPluginDocumentXml(ProgressListener.EMPTY) : doc.getStoredXml();
            } catch (IOException e) {
                // A load failure still yields an element to print, so the viewer shows the error
                // text instead of staying at "Loading ...".
                element = new Element("failed").setText("Failed to load document: " + e.getMessage());
            }

            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

            String text = "";
            // Outside distribution builds, the storage location held in the temporary field
            // matching the source being shown is put before the XML; nothing is added when that
            // field is null.
            if(!Program.isRunningFromADistribution()) {
                if(internalSource) {
                    Object value = doc.getTemporaryFieldValue("pluginDocumentLocation");
                    if(value != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + value +"\n";
                        text += "\n";

                    }
                } else {
                    Object value = doc.getTemporaryFieldValue("annotatedDocumentLocation");
                    if(value != null) {
                        text += "(location is not made available in distribution versions)\n";
                        text += "Location: " + value +"\n";
                        text += "\n";
                    }

                }
            }
            
            text += outputter.outputString(element);
            // Keeps the untruncated text for the button, because text is reassigned below.
            final String testEntireText = text;

            final int truncateLimit = 50000;
            final int showingEntireTextLimit = 1000000;
            // For an 80,000-character result, the area gets the first 50,000 characters plus a
            // "..." line and the button reads "Show entire 80,000 bytes"; past 1,000,000
            // characters it also warns that it may be very slow.
            if(text.length() > truncateLimit) {
                final JPanel buttonPanel = new JPanel();
                String buttonText = "Show entire " + String.format("%,d", text.length()) + " bytes";
                if(text.length() > showingEntireTextLimit) {
                    buttonText += " (may be very slow)";
                }
                final JButton button = new JButton(buttonText);
                buttonPanel.add(button);
                panel.add(buttonPanel, BorderLayout.NORTH);
                text = text.substring(0, truncateLimit) + "\n...";
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Hiding the button panel first lets the full text be loaded only once,
                        // and the busy state wraps the possibly slow setText.
                        buttonPanel.setVisible(false);
                        GuiUtils.setBusy();
                        textArea.setText(testEntireText);
                        textArea.setCaretPosition(0);
                        GuiUtils.clearBusy();
                    }
                });
                // Revalidates so the newly added north panel is laid out.
                panel.validate();
            }
            
            textArea.setText(text);
            // Moves the caret back to the start so the view opens at the top of the text.
            textArea.setCaretPosition(0);
        }

        /**
         * Loading waits for the first paint, so no XML is built for a viewer that is never shown;
         * paintedOnce stops later repaints from reloading, and populateText runs on a later event
         * rather than inside paint.
         */
        public void paint(Graphics g) {
            super.paint(g);

            if(paintedOnce) {
                return;
            }
            paintedOnce = true;

            Utils.invokeLaterReal(new Runnable () {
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
        // Only the first document is used, which the one-document selection signature allows.
        final MyScrollPane scrollPane = new MyScrollPane(annotatedDocuments[0], loadInternal);
        final JComponent component = scrollPane.getPanel();
        return new DocumentViewer() {
            public JComponent getComponent() {
                return component;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Printing goes through the text area, so it prints whatever is currently shown,
                // truncated or full.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(scrollPane.textArea);
            }
        };
    }

    /**
     * Reports the same flag, so the host loads internal plugin documents only for the full-source
     * viewer.
     */
    @Override
    public boolean loadInternalPluginDocuments() {
        return loadInternal;
    }

}

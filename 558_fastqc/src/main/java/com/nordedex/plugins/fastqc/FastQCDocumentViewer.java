/*
 * Shows a FastQC quality report for a single sequence-list document, using additional XML stored
 * under the name "fastQC". When there is no report, it shows either a notice about missing read
 * quality or a button that starts the report operation. getComponent picks one of these panels
 * from the stored XML and from the document's quality and sequence counts. The generate panel and
 * the outdated-report banner each register a listener with d, and the no-longer-viewed callback
 * removes it. createReportPanel keeps the report HTML in htmlReport, which getExtendedPrintable
 * then converts and prints; the action provider offers an HTML export only while the XML is
 * present.
 */
package com.nordedex.plugins.fastqc;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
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

public class FastQCDocumentViewer extends DocumentViewer {
    /**
     * The single document this viewer shows; the constructor takes the first array entry and
     * asserts that there is exactly one.
     */
    private final AnnotatedPluginDocument document;
    /**
     * Listener registered with d by registerButton; it stays null when no button was built, and
     * getNoLongerViewedListener checks that to skip unregistering.
     */
    private SimpleListener objectListener;
    private JScrollPane scrollPane;
    /**
     * HTML made from the report XML before any dark-theme conversion, so printing uses the
     * unconverted markup; it stays null until createReportPanel succeeds.
     */
    private String htmlReport;

    public FastQCDocumentViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        assert annotatedDocuments.length == 1;
        document = annotatedDocuments[0];
    }

    @Override
    public ActionProvider getActionProvider() {
        return new ActionProvider() {

            @Override
            public List<GeneiousAction> getOtherActions() {
                // Any caller off the Swing event thread gets a RuntimeException instead of an
                // action list.
                if (!EventQueue.isDispatchThread()) {
                    throw new RuntimeException("ActionProvider methods must be called in the dispatch thread. \n" + "To fix " + "this, surround code with SwingUtilities.invokeLater(new Runnable() {...}).)");
                }

                try {
                    // Read without creating it (second argument false); a null result means no
                    // report exists yet, so no export action is offered.
                    final Element root = document.getAdditionalXml("fastQC", false);
                    if (root != null) {
                        return List.of(new GeneiousAction(("Export HTML Report"), "Export QC Report", IconUtilities
                                .getIcons("export16.png")) {
                            @Override
                            public void actionPerformed(ActionEvent e) {

                                // A null return, when the dialog is dismissed, skips the save; the
                                // suggested name is the document name plus " QC Report" with an
                                // .html extension.
                                File userSelectedSaveFile = FileUtilities.getUserSelectedSaveFile("Save", "Save as Comma Separated Values", document.getName() + " QC Report", ".html");
                                if (userSelectedSaveFile != null) {
                                    try {
                                        c.a(root, userSelectedSaveFile);
                                    } catch (Exception e2) {
                                        // Save failures surface as an unchecked
                                        // IllegalStateException because actionPerformed cannot
                                        // throw checked exceptions.
                                        throw new IllegalStateException("Failed to save", e2);
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    Logs.warning("Couldn't load fastqc report " + StringUtilities.formatStackTrace(e));
                }

                // Reached when there is no report or it could not be loaded, so only the default
                // actions are returned.
                return super.getOtherActions();
            }
        };
    }

    /**
     * An existing report always wins, whatever the counts; without one, fewer quality-bearing
     * reads than sequences gives the notice, and equal counts give the Create button. Returns null
     * if the report XML cannot be read.
     */
    @Override
    public JComponent getComponent() {
        try {
            Element additionalXml = document.getAdditionalXml("fastQC", false);
            Integer readsWithQualityCount = (Integer) document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            Integer sequenceCount = (Integer) document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            // Both count fields are expected to be set for lists this viewer accepts, because the
            // comparison below unboxes them.
            assert readsWithQualityCount != null && sequenceCount != null;

            if (additionalXml == null) {
                if (readsWithQualityCount < sequenceCount) {
                    return createMessagePanel(buildNoQualityMessage(readsWithQualityCount, sequenceCount).toString());
                } else {
                    return createGeneratePanel();
                }
            } else {
                return createReportPanel(additionalXml);
            }
        } catch (IOException e) {
            Logs.warning("Cannot create the QC Viewer." + StringUtilities.formatStackTrace(e));
        }
        return null;
    }

   /**
    * Builds an HTML label message: zero quality reads gets a fixed sentence, otherwise the missing
    * count is shown. For example, 100 sequences with 97 quality reads yield "3 reads in this list
    * do not have quality information."
    */
   @Nonnull
   private static StringBuilder buildNoQualityMessage(Integer readsWithQualityCount, Integer sequenceCount) {
      StringBuilder message = new StringBuilder("<html><b>All reads must have quality information to create a QC report.</b> ");
      if(readsWithQualityCount == 0) {
            message.append("None of the reads in this list have quality information.");
      } else {
          message.append(sequenceCount - readsWithQualityCount);
          message.append(" reads in this list do not have quality information.");
      }
      message.append("</html>");
      return message;
   }

    /**
     * Lays out an optional outdated-report banner at the top and the report HTML in a scroll pane
     * in the centre; returns null if converting the XML to HTML fails.
     */
    private JComponent createReportPanel(Element additionalXml) {
        OptionsPanel optionsPanel = new OptionsPanel(true, true);
        optionsPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
        optionsPanel.setVerticalSpacing(0, 0);
        optionsPanel.setHorizontallyCompact(true);

        Element versionElement = additionalXml.getChild("VERSION");
        int version = document.getInternalPluginDocumentRevisionNumber();
        // A missing VERSION child counts as 0, so any document revision above 0 marks such a
        // report as outdated. For example, revision 5 against VERSION 3 shows the banner, while 5
        // against 5 does not.
        int reportVersion = versionElement == null? 0 : Integer.parseInt(versionElement.getText());

        if (version > reportVersion) {
            JPanel holder = new GPanel(new GridBagLayout());
            final JButton button = new JButton("Update QC Report");
            button.setVisible(true);
            // The update button reruns the same operation as the Create button, handing the banner
            // holder to the runner as its component.
            button.addActionListener(new RunOperationListener(holder));
            registerButton(button);
            GPanel holder2 = new GPanel(new BorderLayout(10, 5));
            holder2.setBackground(UI.General.getInfoBackground());
            holder2.setBorder(new AlertPanel.RoundedAlertBorder(UI.General.getInfoBorder()));
            holder2.setOpaque(true);
            // CardLayout holding a single card named SUMMARY, so the label fills the centre area.
            GPanel innerHolderPanel = new GPanel(new CardLayout());

            JLabel summaryLabel = new JLabel();
            summaryLabel.setIconTextGap(8);
            summaryLabel.setHorizontalAlignment(SwingConstants.CENTER);
            summaryLabel.setIcon(StandardIcons.info.getIcons().getIcon(22));
            summaryLabel.setText("Sequence data has been edited since this report was generated.");
            innerHolderPanel.add(summaryLabel, "SUMMARY");

            GPanel buttonHolder = new GPanel(new GridBagLayout());
            buttonHolder.add(button);
            holder2.add(buttonHolder, BorderLayout.EAST);
            holder2.add(innerHolderPanel, BorderLayout.CENTER);

            holder.setOpaque(false);
            holder.add(holder2);
            holder.setBorder(BorderFactory.createEmptyBorder());
            optionsPanel.add(holder, BorderLayout.NORTH);

            }
            try {
                // The undecorated HTML is stored for printing before the dark-theme pass below
                // alters only the displayed copy.
                String str = new c().a(additionalXml);
                htmlReport = str;
                if(GuiUtilities.isDarkThemedUI()) {
                    str = c.a(str);
                }
                // Read-only HTML pane; links inside the report jump to anchors through
                // createHyperlinkListener.
                final JTextPane textPane = new GTextPane();
                textPane.setContentType("text/html");
                textPane.setOpaque(false);
                textPane.setEditable(false);
                textPane.addHyperlinkListener(createHyperlinkListener());
                textPane.setText(str);

                scrollPane = new JScrollPane(textPane) {
                    @Override
                    public Dimension getPreferredSize() {
                        // Adds 30 pixels of height to the preferred size
                        return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 30);
                    }
                };
                scrollPane.getViewport().setOpaque(false);
                scrollPane.setOpaque(false);
                scrollPane.setBorder(null);

                optionsPanel.add(scrollPane, BorderLayout.CENTER);
                // Deferred to a later event-queue pass, after the panel has been added and laid
                // out, so the view opens at the top of the report rather than wherever setText
                // left it.
                SwingUtilities.invokeLater(()-> {
                    textPane.scrollRectToVisible(new Rectangle(0,0));
                    scrollPane.getVerticalScrollBar().setValue(0);
                });
                return optionsPanel;
            } catch (IOException | XMLStreamException e) {
                Logs.warning("Cannot create the QC Viewer." + StringUtilities.formatStackTrace(e));
            }
        return null;
    }


    /**
     * Registers a listener with d for this document that inverts the button's enabled state on
     * each change notification, so two notifications bring it back to where it began. Only the
     * latest listener is kept in objectListener, so only that one is removed later.
     */
    private void registerButton(final JButton button) {
        objectListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    @Override
                    public void run() {
                        button.setEnabled(!button.isEnabled());
                    }
                });
            }
        };
        d.a(document, objectListener);
    }

    /**
     * Centred, info-styled label pinned to the top of a transparent holder; the message is HTML,
     * so it may carry markup.
     */
    private JPanel createMessagePanel(String message) {
        GPanel holder = new GPanel(new BorderLayout(10, 5));
        GPanel innerHolder = new GPanel(new FlowLayout(FlowLayout.CENTER));
        JLabel label = new JLabel();
        label.setIconTextGap(8);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setIcon(StandardIcons.info.getIcons().getIcon(22));
        label.setText(message);
        innerHolder.add(label);
        innerHolder.setBackground(UI.General.getInfoBackground());
        innerHolder.setBorder(new AlertPanel.RoundedAlertBorder(UI.General.getInfoBorder()));
        innerHolder.setOpaque(true);
        holder.add(innerHolder, BorderLayout.NORTH);
        holder.setOpaque(false);
        holder.setBorder(BorderFactory.createEmptyBorder());
        return holder;
    }

    /**
     * A single centred button that starts the report operation; it also registers the
     * enabled-state listener.
     */
    private JPanel createGeneratePanel() {
        JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER));
        final JButton button = new JButton("Create QC Report");
        button.setVisible(true);
        button.addActionListener(new RunOperationListener(holder));

        registerButton(button);

        holder.add(button);
        return holder;
    }

    /**
     * Handles clicks on in-report links. A description such as "#top" loses its first character
     * and the rest is looked up as an element id; the caret then moves to the end of that
     * element's parent, which scrolls the pane there. Unknown ids and missing descriptions do
     * nothing.
     */
    @Nonnull
    private HyperlinkListener createHyperlinkListener() {
        return new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    JTextPane source = (JTextPane) evt.getSource();
                    HTMLDocument document = (HTMLDocument) source.getDocument();
                    if (document == null || evt.getDescription() == null) return;
                    javax.swing.text.Element element = document.getElement(evt.getDescription().substring(1));
                    if (element != null)
                        source.setCaretPosition(element.getParentElement().getEndOffset());
                }
            }
        };
    }

    /**
     * Starts the report operation for this viewer's document when a button is clicked.
     */
    public class RunOperationListener implements ActionListener {
        private final JComponent component;
        public RunOperationListener(JComponent component) {
            this.component = component;
        }
        public void actionPerformed(ActionEvent e) {
            // Runs on a new thread, so the click handler returns at once instead of holding the
            // event thread for the whole run.
            new Thread(() -> {
              com.nordedex.geneious.common.operations.b.a runner = com.nordedex.geneious.common.operations.b.d();
              
              // Looked up by the same id that FastQCOperation.getUniqueId returns. The document is
              // passed with an empty sequence selection, the operation's action-options name and
              // the component given to this listener.
              DocumentOperation documentOperation = PluginUtilities.getDocumentOperation("FastQCOperation");
              runner.a(documentOperation, Collections.singletonList(document), new SequenceSelection(new SequenceSelection.SelectionInterval[0]),
                  documentOperation.getActionOptions().getName(), component);
            }).start();
        }
    }

    /**
     * Unregisters the listener only when the viewer closes for good; while temporarily hidden it
     * stays registered, so the button keeps tracking changes if the view returns.
     */
    @Override
    public NoLongerViewedListener getNoLongerViewedListener() {
        return new NoLongerViewedListener() {
            public void noLongerViewed(boolean temporarilyHidden) {
                if(objectListener == null) {
                    return;
                }

                if(!temporarilyHidden) {
                    d.b(document, objectListener);
                }
            }
        };
    }

    /**
     * Passes htmlReport through c.b, stores the result back in the field and prints it; the
     * printable reports a fixed default width of 880 whatever the options say.
     */
    @Override
    public ExtendedPrintable getExtendedPrintable() {
        htmlReport = c.b(htmlReport);
        ExtendedPrintable base = ExtendedPrintable.Factory.createExtendedPrintable(new GEditorPane("text/html", htmlReport));
        return new ExtendedPrintable.Wrapper(base) {
            @Override
            public int getDefaultWidth(Options options) {
                return 880;
            }
        };

    }
}

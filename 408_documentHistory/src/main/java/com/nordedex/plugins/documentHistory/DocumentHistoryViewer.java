/*
 * Shows the history of a single document in a viewer component and supplies a printable for it.
 * The printable stacks one entry panel per history entry in an offscreen frame. It keeps one
 * cached stack with options shown inline and one without, and measures the stack by resizing the
 * frame to a width and a very tall height. Multi-page printing divides the stack height by the
 * page height and prints each page by shifting the graphics up. The Options passed to the
 * printable's methods must be the DisplayHistoryOptionsOptions returned by getOptions, because
 * getPanel and print cast to that class.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.ae;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PrinterException;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DocumentHistoryViewer extends DocumentViewer {

    private final DocumentHistoryViewerComponent component;

    /**
     * Only the first document is used; the assert records the single-document precondition, which
     * the factory's createViewer also checks before constructing.
     */
    public DocumentHistoryViewer(AnnotatedPluginDocument[] plugins) {
        assert plugins.length == 1;
        component = new DocumentHistoryViewerComponent(plugins[0]);
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * @return a printable that lays out the document's history entries, either on a single page or split
     *         across as many pages as the entries need.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            private JPanel withOptionsPanel;
            private JPanel withoutOptionsPanel;
            // Offscreen frame that hosts the most recently built panel; both measuring methods
            // resize and revalidate it so the layout fixes the panel's height.
            private JFrame frame = new JFrame("");

            //todo: we need to make this page breaking on DocumentHistoryEntries
            private JPanel buildPanel(boolean showOptions) {
                DocumentHistory documentHistory = component.getDocumentHistory();
                JPanel panel1 = new JPanel();
                panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
                panel1.setBackground(Color.white);
                for (DocumentHistoryEntry documentHistoryEntry : documentHistory.getHistoryEntries()) {
                    DocumentHistoryEntryPanel panel = new DocumentHistoryEntryPanel(documentHistoryEntry, showOptions, true);
                    panel.setBorder(new EmptyBorder(0,0,20,0));
                    panel1.add(panel);
                }
                JPanel container = new JPanel(new BorderLayout());
                container.add(panel1,BorderLayout.NORTH);
                JPanel panel2 = new JPanel();
                panel2.setBackground(Color.green);
                container.add(panel2, BorderLayout.CENTER);
                frame.setContentPane(container);
                frame.pack();
                return panel1;
            }

            // Builds each variant lazily and caches it, so repeated calls with the same
            // inline-options setting reuse one panel; the cast requires the options object from
            // getOptions.
            private JPanel getPanel(Options options) {
                if(((DisplayHistoryOptionsOptions)options).isDisplayHistoryOptions()) {
                    if(withOptionsPanel == null) {
                        withOptionsPanel = buildPanel(true);
                    }
                    return withOptionsPanel;
                }else {
                    if(withoutOptionsPanel == null) {
                        withoutOptionsPanel = buildPanel(false);
                    }
                    return withoutOptionsPanel;
                }
            }

            public Options getOptions(boolean singlePage) {
                return new DisplayHistoryOptionsOptions(singlePage);
            }

            public int getPagesRequired(Dimension pageSize, Options options) {
                JPanel panel = getPanel(options);
                // The 100000-pixel height lets the stack lay out at its full preferred height
                // without being squeezed.
                frame.setSize(pageSize.width, 100000);
                frame.validate();
                // Float division keeps the fraction for ceil; for example, a 2500-pixel stack on
                // 1000-pixel pages gives ceil(2.5) = 3 pages, where integer division would give 2.
                return (int) Math.ceil(panel.getSize().height / (float) pageSize.height);
            }

            public int getDefaultWidth(Options options) {
                return component.getWidth();
            }

            // requiredWidth is ignored; the width comes from the on-screen component, and 100
            // pixels are added to the measured stack height.
            public int getDefaultHeight(int requiredWidth, Options options) {
                int width = getDefaultWidth(options);
                JPanel panel = getPanel(options);
                frame.setSize(width, 100000);
                frame.validate();
                return panel.getSize().height + 100;
            }

            public int print(Graphics2D graphics, Dimension pageSize, int page, Options options) throws PrinterException {
                ae.a();
                JPanel panel = getPanel(options);
                // In single-page mode the panel is squeezed to the page size and painted once, so
                // only page 0 exists.
                if(((DisplayHistoryOptionsOptions)options).isSinglePage()) {
                    panel.setSize(pageSize);
                    panel.validate();
                    panel.printAll(graphics);
                    return page == 0 ? PAGE_EXISTS : NO_SUCH_PAGE;
                }else {
                    // This recomputes the page count on every call, relaying out the frame, so
                    // that requests past the last page stop printing.
                    if(page >= getPagesRequired(pageSize, options)) {
                        return NO_SUCH_PAGE;
                    }
                    // For example, page 2 of 1000-pixel pages translates by -2000, so stack rows
                    // 2000 to 2999 fall inside the clip.
                    graphics.setClip(0,0,pageSize.width, pageSize.height);
                    graphics.translate(0, -(pageSize.height * page));
                    panel.printAll(graphics);
                    return PAGE_EXISTS;
                }
            }
        };
    }

    /**
     * Holds a user-settable inline-options flag, on by default, plus the single-page flag, which
     * is fixed when getOptions creates the object.
     */
    private static class DisplayHistoryOptionsOptions extends Options {
        private BooleanOption displayHistoryOptions = addBooleanOption("displayHistoryOptionsOption", "Display History Options Inline",true);
        private final boolean singlePage;

        public DisplayHistoryOptionsOptions(boolean singlePage) {
            this.singlePage = singlePage;
        }

        boolean isDisplayHistoryOptions() {
            return displayHistoryOptions.getValue();
        }


        public boolean isSinglePage() {
            return singlePage;
        }
    }
}

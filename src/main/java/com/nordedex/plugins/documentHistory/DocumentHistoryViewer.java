/*
 * Shows the history of a single document through DocumentHistoryViewerComponent and supplies
 * printing and export for it. The printable lays history entries out in an offscreen frame,
 * caching one panel with the recorded options inline and one without, chosen by a boolean option.
 * Paged printing slices the tall panel into page-height strips, while saving to a file draws it
 * once as a single page. Entries exist only after the component's load thread has filled in the
 * history; before that the printed panel is empty.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.JeblFrame;

public class DocumentHistoryViewer extends DocumentViewer {

    private final DocumentHistoryViewerComponent component;


    /**
     * Only the first document is used; the assertion checks the count only when assertions are
     * enabled.
     */
    public DocumentHistoryViewer(AnnotatedPluginDocument[] docs) {
        assert docs.length == 1;
        this.component = new DocumentHistoryViewerComponent(docs[0]);
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public ExtendedPrintable getExtendedPrintable() {
        return new ExtendedPrintable() {
            private JPanel optionsPanel;
            private JPanel plainPanel;

            private JFrame frame = new JeblFrame(""); //offscreen frame the panels are laid out in

            // Entry panels are built with printing set to true, so links become plain names and
            // options panels are embedded; packing the offscreen frame gives every component a
            // real size, which the page counts and printAll rely on. The frame's content pane is
            // replaced on each build, so only the most recently built panel is in the frame.
            private JPanel buildPanel(boolean useOptions) {
                DocumentHistory history = component.getDocumentHistory();

                JPanel allPanelsPanel = new JPanel();
                allPanelsPanel.setLayout(new BoxLayout(allPanelsPanel, BoxLayout.Y_AXIS));
                allPanelsPanel.setBackground(Color.white);

                if(history != null){
                    for(DocumentHistoryEntry entry : history.getHistoryEntries()){
                        DocumentHistoryEntryPanel historyEntryPanel = new DocumentHistoryEntryPanel(entry, useOptions, true);
                        historyEntryPanel.setBorder(new EmptyBorder(0,0,20, 0));
                        allPanelsPanel.add(historyEntryPanel);
                    }
                }

                JPanel subPanel2 = new JPanel(new BorderLayout());
                subPanel2.add(allPanelsPanel, BorderLayout.NORTH);
                JPanel subPanel3 = new JPanel();
                subPanel3.setBackground(Color.green);
                subPanel2.add(subPanel3, BorderLayout.CENTER);
                frame.setContentPane(subPanel2);
                frame.pack();

                return allPanelsPanel;
            }

            // Each panel is built at most once and reused by every later call, so the history as
            // it was at the first build is what gets printed.
            private JPanel panelFor(Options options){
                if(((DisplayHistoryOptionsOptions) options).isDisplayInline()){
                    if(optionsPanel == null){
                        optionsPanel = buildPanel(true);
                    }
                    return optionsPanel;
                }
                else{
                    if(plainPanel == null){
                        plainPanel = buildPanel(false);
                    }
                    return plainPanel;
                }
            }

            @Override
            public Options getOptions(boolean pdf) {
                return new DisplayHistoryOptionsOptions(pdf);
            }

            // Lays the frame out at the page width and a height of 100000 so the panel takes its
            // full content height, then divides by the page height and rounds up; a 2500-pixel
            // panel on 1000-pixel pages needs 3 pages.
            public int getPagesRequired(Dimension page, Options options) {
                JPanel panel = panelFor(options);
                frame.setSize(page.width, 100000);
                frame.validate();
                return (int) Math.ceil(((float)panel.getSize().height) / page.height);
            }

            @Override
            public int getDefaultWidth(Options options) {
                // Uses the viewer component's current on-screen width.
                return component.getWidth();
            }

            @Override
            public int getDefaultHeight(int pageWidth, Options options) {
                int defaultWidth = getDefaultWidth(options);
                JPanel panel = panelFor(options);
                frame.setSize(defaultWidth, 100000);
                frame.validate();
                return panel.getSize().height + 100;
            }

            public int print(Graphics2D graphics, Dimension page, int pageIndex, Options options) throws PrinterException {

                Utils.i();
                JPanel panel = panelFor(options);
                // When saving to a file, the whole panel is drawn once at the page size and only
                // page 0 exists.
                if(((DisplayHistoryOptionsOptions) options).isSavingToFile()){
                    panel.setSize(page);
                    panel.validate();
                    panel.printAll(graphics);

                    return pageIndex == 0 ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
                }
                else{
                    if (pageIndex >= getPagesRequired(page, options)) {
                        return Printable.NO_SUCH_PAGE;
                    }
                    else{
                        // Each page shifts the drawing up by page.height times its index, so page
                        // 2 of 1000-pixel pages shows the strip from 2000 to 3000; the clip keeps
                        // neighbouring strips off the page.
                        graphics.setClip(0, 0, page.width, page.height);
                        graphics.translate(0, -page.height * pageIndex);

                        panel.printAll(graphics);

                        return Printable.PAGE_EXISTS;
                    }
                }
            }
        };
    }

    private static class DisplayHistoryOptionsOptions extends Options {
        /**
         * Defaults to true, so options are shown inline unless the user turns it off.
         */
        private BooleanOption displayInlineOption = addBooleanOption("displayHistoryOptionsOption", "Display History Options Inline", true);
        /**
         * Set from the pdf flag that getOptions passes in.
         */
        private final boolean savingToFile;

        public DisplayHistoryOptionsOptions(boolean savingToFile) {
            this.savingToFile = savingToFile;
        }

        boolean isDisplayInline(){
            return displayInlineOption.getValue();
        }

        public boolean isSavingToFile() {
            return savingToFile;
        }
    }
}

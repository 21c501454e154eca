/*
 * Panel that shows a document's history, loading it lazily: nothing is fetched until the first
 * paint, which adds a "Loading..." label and starts a DocumentHistoryLoadThread. That thread
 * writes documentHistory directly and later swaps in the scroll pane of entry panels. firstPaint
 * is checked both before and inside a lock, so at most one load thread is started.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.border.EmptyBorder;

public class DocumentHistoryViewerComponent extends JPanel{
    /**
     * A 10-pixel margin on every side, shared by the loading label and each on-screen entry panel.
     */
    static final EmptyBorder INDENT_BORDER = new EmptyBorder(10, 10, 10, 10);

    final AnnotatedPluginDocument annotatedPluginDocument;
    /**
     * Null until the load thread has fetched the history, and left unchanged if fetching fails.
     */
    DocumentHistory documentHistory;
    private boolean firstPaint = true;
    private final Object firstPaintLock = new Object();

    public DocumentHistoryViewerComponent(AnnotatedPluginDocument annotatedPluginDocument) {
        this.annotatedPluginDocument = annotatedPluginDocument;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(firstPaint){
            synchronized (firstPaintLock) {
                if(firstPaint){
                    // Layout, background and the loading label are set up here on first paint
                    // rather than in the constructor.
                    setLayout(new BorderLayout());
                    setBackground(Color.white);
                    JLabel label = new JLabel("Loading...");                    
                    label.setBorder(INDENT_BORDER);
                    add(label, BorderLayout.NORTH);
                    DocumentHistoryLoadThread thread = new DocumentHistoryLoadThread(this, "Load, parse and display document history", label);
					thread.start();
                    firstPaint = false;
                }
            }
        }
    }

    DocumentHistory getDocumentHistory() {
        return documentHistory;
    }

    /**
     * A scrollable panel whose width always follows the viewport, so content never scrolls
     * horizontally, while its height does not, so tall content scrolls vertically; a unit scroll
     * moves 5 pixels and a block scroll 20.
     */
    static class NoHorizontalScrollPanel extends JPanel implements Scrollable {

        NoHorizontalScrollPanel(LayoutManager layout) {
            super(layout);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 5;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}

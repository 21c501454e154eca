/*
 * Panel that hosts the annotation table and starts loading rows into it the first time it is
 * painted. On that paint it adds an inner panel and creates a progress bar sized to the row count.
 * It then starts two threads that share those objects: LoadingProgressBarThread, and
 * AnnotationLoadingThread, which moves annotationRows into filteredSortedRows. The loading thread
 * reads cancelLoading between batches, and annotationToSelectWhenTableLoaded holds a selection
 * that arrived before any rows were in the table.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.FilterList;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.virion.jam.panels.SearchPanel;

import unnamed.AnnotationRow;

class AnnotationTableComponent extends JPanel {
    final SearchPanel searchPanel;
    ArrayList<AnnotationRow> annotationRows;
    JTable table;
    JScrollPane scrollPane = new JScrollPane(new JPanel());
    FilterList<AnnotationRow> filteredSortedRows;

    private boolean firstPaint = true;
    private final Object firstPaintLock = new Object();
    /**
     * Set by cancelLoading(); once true, AnnotationLoadingThread stops after its current batch.
     */
    boolean cancelLoading = false;

    SequenceAnnotation annotationToSelectWhenTableLoaded;


    public AnnotationTableComponent(JTable table, ArrayList<AnnotationRow> annotationRows, FilterList<AnnotationRow> filteredSortedRows, SearchPanel searchPanel) {
        super(new GridBagLayout());
        this.annotationRows = annotationRows;
        this.filteredSortedRows = filteredSortedRows;
        this.table = table;
        this.searchPanel = searchPanel;
    }

    public void cancelLoading() {
        cancelLoading = true;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected void setAnnotationToSelectWhenTableLoaded(SequenceAnnotation annotationToSelectWhenTableLoaded) {
        this.annotationToSelectWhenTableLoaded = annotationToSelectWhenTableLoaded;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The flag is checked again inside the lock, so the threads are started only once even if
        // two paints race.
        if (firstPaint) {
            synchronized (firstPaintLock) {
                if (firstPaint) {
                    final JPanel panel = new JPanel(new BorderLayout());
                    add(panel);
                    // The range 0 to annotationRows.size() matches the end counts the loading
                    // thread reports, e.g. 1000, 2000, 2500 for 2500 rows.
                    final JProgressBar progressBar = new JProgressBar(0, annotationRows.size());
                    final AnnotationTableComponent component = this;
                    new LoadingProgressBarThread(this, "waitBeforeDisplayingAnnotationTableLoadingProgressBar", panel, progressBar, component).start();
                    Thread t = new AnnotationLoadingThread(this, "Load annotations into table", progressBar, component, panel);
                    // Lowest priority, so the bulk copy yields to other threads where the
                    // scheduler honours priorities.
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.start();
                    firstPaint = false;
                }
            }
        }
    }
}

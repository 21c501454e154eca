/*
 * Finishes the annotation table once AnnotationTableLoader has filled it: it initialises the type
 * and track filters, the text search, the sort restore and the show/hide-columns action, then
 * builds the panel layout. It runs as a Runnable queued by the loader and reads and writes the
 * viewer's shared fields through that loader. Each filter action is initialised only after the
 * previous filtering pass has finished. At the end it reselects an annotation the viewer
 * remembered from a selection request that arrived before the table was filled.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;

import java.awt.BorderLayout;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.SearchPanelListener;

/**
 * Extends Thread but is only run as a Runnable by the loader. The name passed to the constructor
 * just labels it.
 */
class AnnotationTableSetup extends Thread {
    final GButton button;
    final AnnotationTableLoader loader;

    AnnotationTableSetup(AnnotationTableLoader loader, String name, GButton button) {
        super(name);
        this.loader = loader;
        this.button = button;
    }

    /**
     * Order matters: the type filter, then the track filter, each followed by a wait for filtering
     * to settle. Sort restoring is switched on before the show/hide-columns action is initialised,
     * and a background thread switches it off once sorting finishes.
     */
    public void run() {
        loader.viewer.typesFilterAction.init(loader.viewer.columnNamesByType, loader.viewer.textFilterList, loader.viewer.showHideColumnsAction, loader.viewer.annotationTablePreferences);
        waitForFiltering(1);
        loader.viewer.tracksFilterAction.init(loader.viewer.columnNamesByTrack, loader.viewer.textFilterList, loader.viewer.showHideColumnsAction, loader.viewer.annotationTablePreferences);
        waitForFiltering(2);
        // Search text drives the text filter directly; stopping the search clears it to show all
        // rows again.
        loader.viewer.searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(String text) {
                loader.viewer.textFilterList.setFilterText(text);
            }
            public void searchStopped() {
                loader.viewer.textFilterList.setFilterText("");
            }
        });

        loader.viewer.sortedList.setRestoringSort(true);

        loader.viewer.showHideColumnsAction.init(loader.viewer.table, loader.viewer.columnModel, loader.viewer.comparatorChooser, loader.viewer.textFilterList, loader.viewer.annotationTablePreferences, loader.viewer.maxValueLengthByColumn);

        // Runs in its own thread so that waiting for the sorting thread does not block this setup;
        // the restoring flag stays true until sorting is done.
        new Thread("AnnotationTableViewerRestoreSortingValue") { public void run() {
            loader.viewer.sortedList.joinSortingThread();
            loader.viewer.sortedList.setRestoringSort(false);
        }}.start();

        // The annotations action, disabled in initTable, is enabled only here, after the table has
        // been loaded.
        loader.viewer.annotationsAction.setEnabled(true);
        loader.viewer.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        loader.viewer.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Replaces the placeholder panel the scroll pane was created with, so the table appears
        // only now.
        loader.viewer.scrollPane.setViewportView(loader.viewer.table);
        loader.viewer.contentPanel.add(loader.viewer.scrollPane, BorderLayout.CENTER);
        loader.viewer.searchPanel.setMaximumSize(loader.viewer.searchPanel.getPreferredSize());
        // Filter bar layout from left to right: optional trim-limit button, flexible space,
        // loading throbber, search panel.
        Box filterBox = Box.createHorizontalBox();
        if(button != null) {
            filterBox.add(Box.createHorizontalStrut(5));
            button.setMaximumSize(button.getPreferredSize());
            filterBox.add(button);
        }
        filterBox.add(Box.createHorizontalGlue());
        filterBox.add(loader.viewer.loadingThrobber);
        filterBox.add(Box.createHorizontalStrut(5));
        filterBox.add(loader.viewer.searchPanel);
        filterBox.setBorder(new EmptyBorder(4,0,4,4));
        loader.viewer.contentPanel.add(filterBox, BorderLayout.NORTH);
        loader.viewer.searchPanel.clearSearchText();
        loader.viewer.panel.preparePanelForTableViewing();
        // Holds the filtered list's read lock while scanning and selects only the first row whose
        // annotation equals the remembered one.
        if (loader.viewer.selectedAnnotation != null) {
            try {
                loader.viewer.filteredList.getReadWriteLock().readLock().lock();
                for (int i = 0; i < loader.viewer.filteredList.size(); i++) {
                    AnnotationRow annotationRow = loader.viewer.filteredList.get(i);
                    if (annotationRow.annotation.equals(loader.viewer.selectedAnnotation)) {
                        loader.viewer.table.getSelectionModel().setSelectionInterval(i,i);
                        break;
                    }
                }
            } finally {
                loader.viewer.filteredList.getReadWriteLock().readLock().unlock();
            }
        }
    }

    /**
     * Polls every 50 ms while the filtered list reports work in progress, and gives up if the
     * viewer stops being viewed. Interrupts are swallowed so the wait continues; the number only
     * labels the log line.
     */
    private void waitForFiltering(int i) {
        while(loader.viewer.filteredList.isThereAnOngoingOperation() && !loader.viewer.sortedList.isNoLongerViewed()) {
            Logs.info("waiting for filtering operation "+ i+" "+ loader.viewer.toString());
            try {
                sleep(50);
            } catch (InterruptedException e) {}
        }
    }
}

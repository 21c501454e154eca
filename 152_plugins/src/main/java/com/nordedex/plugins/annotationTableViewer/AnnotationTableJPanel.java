/*
 * Swaps a Swing panel between a loading view (label, cancel button and progress bar) and the
 * annotation table, and reports loading and sorting progress. The owning AnnotationTableViewer
 * must call initGUIComponents first, because every later method uses the components it stores.
 * After that, a preparePanelFor...Start call shows the loading view, setProgressFor... and the
 * progress-value methods drive the bar, and preparePanelForTableViewing restores the table.
 * Cancellation is a synchronized flag that the cancel button's listener sets and callers poll
 * through isSortingCanceled. Every screen change is wrapped in a ThreadUtilities runnable rather
 * than applied directly on the calling thread.
 */
package com.nordedex.plugins.annotationTableViewer;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.geneiousActions.DoSomethingWithAnnotationGeneiousAction;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class AnnotationTableJPanel extends JPanel {
    /**
     * setPotentiallyProgressValue passes a value to the bar only when it is an exact multiple of
     * this.
     */
    private static final int PROGRESS_CHUNK = 1000;
    /**
     * Cleared after the first paint, so the viewer's onFirstPaint hook runs once per panel.
     */
    private boolean firstPaint = true;

    private JLabel loadingPanelLabel;
    private JComponent loadingPanel;
    private JProgressBar progressBar;
    private AnnotationTableViewer annotationTableViewer;

    private JPanel tablePanel;
    public final static Icons CANCEL_ICON = IconUtilities.getIconsFromPrefix("closeCircle");
    private JButton cancelButton = new JButton(CANCEL_ICON.getIcon(11));
    /**
     * Read and written only through the synchronized getter and setter, since the cancel button's
     * listener writes it and callers read it through isSortingCanceled.
     */
    private boolean sortingCanceled = false;
    private JScrollPane tableScrollPane;
    private List<GeneiousAction> tableActions;
    private CancelActionListener macActionListener;

    /**
     * Turns a cancel-button click into setSortingCanceled(true), but only while the panel has a
     * viewer; it keeps its own outerPanel reference so that dispose can drop it.
     */
    private class CancelActionListener implements ActionListener {

            private AnnotationTableJPanel outerPanel;

            public CancelActionListener(AnnotationTableJPanel outerPanel) {
                this.outerPanel = outerPanel;
            }


            public void actionPerformed(ActionEvent e) {
                if (annotationTableViewer != null) {
                    outerPanel.setSortingCanceled(true);
                }
            }

        /**
         * Called from dispose, which also removes this listener from the button.
         */
        public void releaseOuterPanel() {
            outerPanel = null;
        }
        }

    public AnnotationTableJPanel(AnnotationTableViewer annotationTableViewer, List<GeneiousAction> tableActions) {
        this.annotationTableViewer = annotationTableViewer;
        this.tableActions = tableActions;
        macActionListener = new CancelActionListener(this);
    }

    /**
     * Must run before the prepare, progress, show and hide methods, which add, remove and toggle
     * the components stored here. The cancel button starts hidden and borderless, so only its icon
     * shows.
     */
    public void initGUIComponents(JPanel tablePanel, JScrollPane tableScrollPane) {
        this.tableScrollPane = tableScrollPane;
        this.tablePanel = tablePanel;

        loadingPanel = new JPanel(new BorderLayout());
        progressBar = new JProgressBar();

        loadingPanelLabel = new JLabel();
        progressBar.setSize(400, 20);
        progressBar.setMaximumSize(new Dimension(400, 20));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(loadingPanelLabel, BorderLayout.WEST);
        panel.add(cancelButton, BorderLayout.EAST);

        loadingPanel.add(panel, BorderLayout.NORTH);
        loadingPanel.add(progressBar, BorderLayout.CENTER);

        cancelButton.setVisible(false);
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(macActionListener);
    }

    public void dispose() {
        macActionListener.releaseOuterPanel();
        cancelButton.removeActionListener(macActionListener);
    }

    /**
     * Calls onFirstPaint on the first paint only; the flag is cleared after the callback, so every
     * later repaint returns early.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Utils.j();
        if(!firstPaint){
            return;
        }
        annotationTableViewer.onFirstPaint();
        firstPaint = false;
    }

    /**
     * Loading keeps the table in place and hides the cancel button.
     */
    public void preparePanelForLoadingStart() {
        prepareForOperationStart("Parsing Annotations", false, false);
    }

    /**
     * Resets the cancel flag before showing the loading view, so a cancel left over from an
     * earlier sort does not stop this one; sorting removes the table and offers the cancel button.
     */
    public void preparePanelForSortingStart(String message){
        setSortingCanceled(false);
        prepareForOperationStart(message, true, true);
    }

    /**
     * Uses the Now-or-Wait variant, whereas progress updates use Now-or-Later. When removeTable is
     * set, the table panel is removed, its view hidden and the table actions disabled.
     * GridBagLayout centres the single loadingPanel. The bar stays indeterminate until
     * setProgressBar gives it a maximum. The cancel button is re-enabled on each start, undoing
     * any earlier noCanceling.
     */
    private void prepareForOperationStart(final String label, final boolean removeTable, final boolean showCancelButton) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                if (removeTable) {
                    remove(tablePanel);
                    tableScrollPane.getViewport().getView().setVisible(false);
                    disableTableActions();
                }
                cancelButton.setEnabled(true);
                cancelButton.setVisible(showCancelButton);
                setLayout(new GridBagLayout());
                add(loadingPanel);
                progressBar.setIndeterminate(true);
                loadingPanelLabel.setText(label);
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Disabling turns every action off. Enabling calls the no-argument setEnabled on
     * DoSomethingWithAnnotationGeneiousAction instances and setEnabled(true) on all other actions.
     */
    private void setTableActionsEnabledStatus(boolean enable){
        for(GeneiousAction action : tableActions){
            if (enable && action instanceof DoSomethingWithAnnotationGeneiousAction) {
                ((DoSomethingWithAnnotationGeneiousAction) action).setEnabled();
            }
            else{
                action.setEnabled(enable);
            }
        }
    }

    private void disableTableActions(){
        setTableActionsEnabledStatus(false);
    }

    private void enableTableActions(){
        setTableActionsEnabledStatus(true);
    }

    public void setProgressForLoading(int iterationNum){
        setProgressBar(iterationNum, "Loading Table");
    }

    /**
     * Switches the bar to determinate with iterationNum as its maximum, against which later values
     * are drawn; for example, a maximum of 5000 and a value of 2000 shows 40%.
     */
    private void setProgressBar(final int iterationNum, final String label) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                loadingPanelLabel.setText(label);
                progressBar.setIndeterminate(false);
                progressBar.setMaximum(iterationNum);
                loadingPanel.revalidate();
            }
        });
    }

    public void setProgressForSorting(int iterationNum, String label){
        setProgressBar(iterationNum, label);
    }

    /**
     * With PROGRESS_CHUNK at 1000, the values 0, 1000 and 2000 reach the bar while 999 and 1500
     * are dropped, so a per-item loop posts one update per thousand items.
     */
    public void setPotentiallyProgressValue(int progressValue){
        if(progressValue % PROGRESS_CHUNK != 0) {
            return;
        }
        setProgressValue(progressValue);
    }

    public void setProgressValue(final int progressValue){
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                progressBar.setValue(progressValue);
            }
        });
    }

    /**
     * Synchronized together with isSortingCanceled, so a value written on one thread is seen by a
     * reader on another.
     */
    public synchronized void setSortingCanceled(boolean sortingCanceled){
        this.sortingCanceled = sortingCanceled;
    }

    public synchronized boolean isSortingCanceled(){
        return sortingCanceled;
    }



    /**
     * Reverses the loading layout: it removes loadingPanel, returns to BorderLayout with the table
     * panel in the centre, calls onTableShown, re-enables the actions and makes the table view
     * visible again.
     */
    public void preparePanelForTableViewing(){
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                remove(loadingPanel);
                setLayout(new BorderLayout());
                add(tablePanel, BorderLayout.CENTER);
                annotationTableViewer.onTableShown();
                enableTableActions();
                tableScrollPane.getViewport().getView().setVisible(true);
                revalidate();
                repaint();
            }
        });
    }

    /**
     * Hides the scroll pane and its view and disables the actions, without removing the table
     * panel or showing the loading view; showTablePanel undoes this.
     */
    public void hideTablePanel() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                disableTableActions();
                tableScrollPane.getViewport().getView().setVisible(false);
                tableScrollPane.setVisible(false);
            }
        });
    }

    /**
     * The view is revalidated before it is made visible so that its layout is recomputed; the cast
     * requires the scroll pane's view to be a JComponent.
     */
    public void showTablePanel() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                enableTableActions();
                annotationTableViewer.onTableShown();
                ((JComponent) tableScrollPane.getViewport().getView()).revalidate();
                tableScrollPane.getViewport().getView().setVisible(true);
                tableScrollPane.setVisible(true);
            }
        });
    }

    /**
     * Disables the cancel button without hiding it; the next prepareForOperationStart enables it
     * again.
     */
    public void noCanceling() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                cancelButton.setEnabled(false);
            }
        });
    }

    /**
     * Reads the maximum on the calling thread, then schedules setting the value to it so that the
     * bar fills completely.
     */
    public void setProgressComplete() {
        setProgressValue(progressBar.getMaximum());
    }
}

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

/**
 * The container onto which all components are put.
 * Also provides methods to change what is shown depending upon the state of the calculations
 *
 */
public class AnnotationTableJPanel extends JPanel{
    /**
     * Loading progress is pushed to the bar only every 1000 units, e.g. values 1000, 2000, 3000; a
     * value of 1500 is dropped, so the bar moves in steps rather than on every item.
     */
    private static final int PROGRESS_CHUNK = 1000;

    /**
     * Cleared after the first paint so that the one-time call in paintComponent runs exactly once
     * per panel.
     */
    private boolean firstPaint = true;

    private JLabel loadingPanelLabel;

    private JComponent loadingPanel;

    private JProgressBar progressBar;

    private AnnotationTableViewer annotationTableViewer;

    private JPanel tablePanel;

    public static final Icons CANCEL_ICON = IconUtilities.getIcons("cancel11_roll.png", "cancel11_roll.png");

    private JButton cancelButton = new JButton(CANCEL_ICON.getIcon(11));
    private boolean sortingCanceled = false;
    private JScrollPane tableScrollPane;

    /**
     * The table actions.  They are disabled while the table is hidden and enabled again when it is shown.
     */
    private List<GeneiousAction> tableActions;

    /**
     * Held in a field so dispose can both clear its back-reference and detach it from the button;
     * a fresh listener could not be removed.
     */
    private CancelActionListener macActionListener;

    /**
     * Used to set the sortingCanceled variable to true when the cancel button is pressed.
     */
    private class CancelActionListener implements ActionListener {
        private AnnotationTableJPanel panel;

        public CancelActionListener(AnnotationTableJPanel panel) {
            this.panel = panel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Checks the outer viewer rather than the listener's own panel field; after clear()
            // the panel field is null, so a click after dispose would throw here.
            if(annotationTableViewer != null) {
                panel.setSortingCanceled(true);
            }
        }

        public void clear() {
            panel = null;
        }
    }

    public AnnotationTableJPanel(AnnotationTableViewer annotationTableViewer, List<GeneiousAction> tableActions) {
        this.annotationTableViewer = annotationTableViewer;
        this.tableActions = tableActions;
        macActionListener = new CancelActionListener(this);
    }

    public void initGUIComponents(JPanel tablePanel, JScrollPane tableScrollPane) {
        this.tableScrollPane = tableScrollPane;
        this.tablePanel = tablePanel;

        loadingPanel = new JPanel(new BorderLayout());
        progressBar = new JProgressBar();
        loadingPanelLabel = new JLabel();

        // Caps the bar at 400 by 20 so it does not stretch across the whole panel.
        progressBar.setSize(400, 20);
        progressBar.setMaximumSize(new Dimension(400, 20));

        JPanel progressPanel = new JPanel(new BorderLayout());
        progressPanel.add(loadingPanelLabel, BorderLayout.WEST);
        progressPanel.add(cancelButton, BorderLayout.EAST);

        loadingPanel.add(progressPanel, BorderLayout.NORTH);
        loadingPanel.add(progressBar, BorderLayout.CENTER);

        // Hidden until an operation that can be cancelled starts; prepareForOperationStart decides
        // its visibility each time.
        cancelButton.setVisible(false);

        //Make the button look like an icon, not a button
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(macActionListener);

    }

    /**
     * Clears any listeners that might cause memory leaks
     */
    public void dispose() {
        // The listener's reference is dropped before it is detached; both steps are needed so
        // neither the button nor the listener keeps this panel reachable.
        macActionListener.clear();
        cancelButton.removeActionListener(macActionListener);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Utils.assertIsDispatchThread();
        // Everything below runs only on the first paint; later paints stop after the call above.
        if(!firstPaint) {
            return;
        }
        annotationTableViewer.a();

        firstPaint = false;
    }

    /**
     * Replaces the table with the "parsing annotations" information and progress bar
     */
    public void preparePanelForLoadingStart() {
        // Loading leaves the table in place and shows no cancel button, unlike sorting.
        prepareForOperationStart("Parsing Annotations", false, false);
    }

    /**
     * Replaces the table with the "{@literal <operation string>}" information and progress bar
     * @param operationString  the string that will be displayed top-left when the operation is under way
     */
    public void preparePanelForSortingStart(String operationString) {
        // Resets the flag before the cancel button appears, so a cancel left over from an earlier
        // sort does not stop this one at once.
        setSortingCanceled(false);
        prepareForOperationStart(operationString, true, true);
    }

    /**
     * Replaces the table with the "{@literal <operationString>}" information and progress bar
     * @param operationString  the string that will be displayed top-left when the operation is under way
     */
    private void prepareForOperationStart(final String operationString, final boolean hideTable, final boolean cancellable) {
        //done on the EDT, waiting for completion
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if(hideTable) {
                    // The table panel must be removed before the layout is swapped to
                    // GridBagLayout, or it would stay laid out beside the loading panel.
                    remove(tablePanel);
                    tableScrollPane.getViewport().getView().setVisible(false);
                    disableTableActions();
                }

                // Re-enabled on every start, since noCanceling may have disabled it during an
                // earlier operation.
                cancelButton.setEnabled(true);
                cancelButton.setVisible(cancellable);

                setLayout(new GridBagLayout());
                add(loadingPanel);

                // Indeterminate until setProgressBar supplies a maximum.
                progressBar.setIndeterminate(true);
                loadingPanelLabel.setText(operationString);

                revalidate();
                repaint();
            }
        });
    }

    private void setTableActionsEnabledStatus(boolean b) {
        for(GeneiousAction action : tableActions) {
            //annotation actions are enabled through their own setEnabled()
            if(b && action instanceof DoSomethingWithAnnotationGeneiousAction) {
                ((DoSomethingWithAnnotationGeneiousAction)action).setEnabled();
            }
            else {
                action.setEnabled(b);
            }
        }
    }

    /**
     * Disables table actions as when the progress bar is showing, the table is hidden
     */
    private void disableTableActions() {
        setTableActionsEnabledStatus(false);
    }

    /**
     * Used when the progress bar is removed and the table is showing
     */
    private void enableTableActions() {
        setTableActionsEnabledStatus(true);
    }

    /**
     * Sets maxValue as the maximum of the progress bar, i.e. the value at which the progress bar will show 100%
     * @param maxValue  the maximum value for the progress bar
     */
    public void setProgressForLoading(int maxValue) {
        setProgressBar(maxValue, "Loading Table");
    }

    /**
     * Sets the progress bar up with a maximum max value which will trigger a progress completed event
     * @param maxValue  the maximum value for the progress bar at which event progress will have been completed
     */
    private void setProgressBar(final int maxValue, final String displayLabel) {
        // Does not wait, so a worker thread reporting progress is not held up by the event thread.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                loadingPanelLabel.setText(displayLabel);
                progressBar.setIndeterminate(false);
                progressBar.setMaximum(maxValue);
                loadingPanel.revalidate();
            }
        });
    }

    /**
     * The progress bar will be set to be of maxValue length.  The desc string will be used as the top-left label.
     * @param maxValue  the maximum length
     * @param desc  the string which will be used in the top-left label
     */
    public void setProgressForSorting(int maxValue, String desc) {
        setProgressBar(maxValue, desc);
    }

    /**
     * Updates the progress for the loading.  Only values which are a multiple of {@literal <code>PROGRESS_CHUNK</code>}
     * will update the progress bar ie. values which have passed a PROGRESS_CHUNK boundary
     * @param value  the current progress value
     *
     * @see AnnotationTableJPanel#setProgressForLoading(int)
     */
    public void setPotentiallyProgressValue(int value) {
        // Zero passes the test, so a value of 0 also updates the bar.
        if(value % PROGRESS_CHUNK != 0) {
            return;
        }

        setProgressValue(value);
    }

    /**
     * Update the value of the progress bar to {@literal <code>value</code>}
     * @param value  the new progress value
     */
    public void setProgressValue(final int value) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                progressBar.setValue(value);
            }
        });
    }

    /**
     * Sets whether the current sorting operation has been cancelled
     * @param canceled  true if the operation has been cancelled
     */
    public synchronized void setSortingCanceled(boolean canceled) {
        // Synchronized because the cancel button sets the flag on the event thread while the
        // sorting thread reads it.
        this.sortingCanceled = canceled;
    }

	/**
	 * @return true if the user has cancelled the operation, false otherwise
	 */
    public synchronized boolean isSortingCanceled() {
        return sortingCanceled;
    }

    /**
     * Sets the container for the column loading information and the progress bar to the hidden state.  The table is
     * restored to its place
     */
    public void preparePanelForTableViewing() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                // Reverses prepareForOperationStart: the loading panel goes, BorderLayout returns
                // and the table panel is put back in the centre.
                remove(loadingPanel);
                setLayout(new BorderLayout());
                add(tablePanel, BorderLayout.CENTER);
                annotationTableViewer.b();
                // Actions are re-enabled before the table view is made visible again, the reverse
                // of the order used when hiding it.
                enableTableActions();
                tableScrollPane.getViewport().getView().setVisible(true);
                revalidate();
                repaint();
            }
        });
    }

    public void hideTablePanel() {
        // Waits until the table is hidden and its actions are disabled before the caller goes on.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                disableTableActions();
                tableScrollPane.getViewport().getView().setVisible(false);
                tableScrollPane.setVisible(false);
            }
        });
    }

    public void showTablePanel() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                enableTableActions();
                annotationTableViewer.b();
                ((JComponent)tableScrollPane.getViewport().getView()).revalidate();
                tableScrollPane.getViewport().getView().setVisible(true);
                tableScrollPane.setVisible(true);
            }
        });
    }

    /**
     * Waits so the cancel button is disabled before the caller starts the part of the work that
     * cannot be cancelled.
     */
    public void noCanceling() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                cancelButton.setEnabled(false);
            }
        });
    }

    /**
     * Sets the progress bar to be at the end
     */
    public void setProgressComplete() {
        // Reads the maximum on the calling thread, while setProgressBar changes the maximum later
        // on the event thread; a maximum set just before may not be seen yet.
        setProgressValue(progressBar.getMaximum());
    }
}

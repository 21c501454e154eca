/*
 * A Swing panel that swaps between a loading view (a label, an optional cancel button and a
 * progress bar) and the annotation table while annotations are parsed, loaded or sorted.
 * initGUIComponents must run after construction and before any prepare, show or hide call, because
 * those calls use the table panel, scroll pane and loading panel that it sets. A typical run is a
 * prepare call, then setProgressFor* to make the bar determinate, then value updates, then
 * preparePanelForTableViewing to put the table back. The cancel button only sets a synchronized
 * flag that a sorting thread must poll through isSortingCanceled. dispose detaches the button
 * listener.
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

public class AnnotationTableJPanel extends JPanel{

    /**
     * Makes the viewer's a() run on the first paint only; later paints return early after
     * super.paintComponent and Utils.i().
     */
    private boolean firstPaint = true;
    private JLabel loadingPanelLabel;
    private JComponent loadingPanel;
    private JProgressBar progressBar;
    private AnnotationTableViewer annotationTableViewer;
    /**
     * setPotentiallyProgressValue forwards only multiples of this value, e.g. 2000 is shown but
     * 2500 is dropped, so a long loop posts one UI update per 1000 steps.
     */
    private static final int PROGRESS_CHUNK = 1000;
    private JPanel tablePanel;

    public static final Icons CANCEL_ICON = IconUtilities.getIconsFromPrefix("closeCircle");
    private JButton cancelButton = new JButton(CANCEL_ICON.getIcon(11));
    /**
     * Accessed only through the synchronized setter and getter, so a write from the button
     * listener is seen by another thread that calls isSortingCanceled.
     */
    private boolean sortingCanceled = false;
    private JScrollPane tableScrollPane;
    private List<GeneiousAction> tableActions;
    /**
     * Kept as a field so dispose can remove the same listener instance that initGUIComponents
     * added.
     */
    private CancelActionListener macActionListener;

    /**
     * Holds its own panel reference so release() can drop it; a click only raises the cancel flag
     * and stops nothing itself.
     */
    private class CancelActionListener implements ActionListener {

        private AnnotationTableJPanel panel;

        public CancelActionListener(AnnotationTableJPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            if (annotationTableViewer != null){
                panel.setSortingCanceled(true);
                }
        }

        public void release(){
            this.panel = null;
        }
    }

    public AnnotationTableJPanel(AnnotationTableViewer annotationTableViewer, List<GeneiousAction> tableActions) {
        this.annotationTableViewer = annotationTableViewer;
        this.tableActions = tableActions;
        macActionListener = new CancelActionListener(this);
    }

    /**
     * The label sits to the west and the cancel button to the east above the bar; the button
     * starts hidden and shows only its icon, with no border, fill or background.
     */
    public void initGUIComponents(JPanel tablePanel, JScrollPane tableScrollPane){
        this.tableScrollPane = tableScrollPane;
        this.tablePanel = tablePanel;
        loadingPanel = new JPanel(new BorderLayout());
        progressBar = new JProgressBar();
        loadingPanelLabel = new JLabel();
        progressBar.setSize(400,20);
        progressBar.setMaximumSize(new Dimension( 400, 20));

        JPanel p = new JPanel(new BorderLayout());
        p.add(loadingPanelLabel, BorderLayout.WEST);
        p.add(cancelButton, BorderLayout.EAST);
        loadingPanel.add(p, BorderLayout.NORTH);
        loadingPanel.add(progressBar, BorderLayout.CENTER);
        cancelButton.setVisible(false);
        cancelButton.setBorderPainted(false);
        cancelButton.setContentAreaFilled(false);
        cancelButton.setOpaque(false);
        cancelButton.addActionListener(macActionListener);
    }

    /**
     * Releases the listener's panel reference before unregistering it from the button.
     */
    public void dispose(){
        macActionListener.release();
        cancelButton.removeActionListener(macActionListener);
    }

    protected void paintComponent(Graphics g){
        super.paintComponent(g);
        Utils.i();
        if (!firstPaint){
            return;
        }
        annotationTableViewer.a();
        firstPaint = false;
    }

    /**
     * Unlike sorting, loading leaves the table in place and keeps the cancel button hidden.
     */
    public void preparePanelForLoadingStart() {
        prepareForOperationStart("Parsing Annotations", false, false);
    }

    /**
     * The flag is cleared first so a cancel left over from an earlier sort does not stop this one
     * at once.
     */
    public void preparePanelForSortingStart(String sortTypeName) {
        setSortingCanceled(false);
        prepareForOperationStart(sortTypeName, true, true);
    }

    /**
     * Shared by loading and sorting: the flags decide whether the table is taken down and whether
     * cancelling is offered.
     */
    private void prepareForOperationStart(final String label, final boolean removeTable, final boolean showCancelButton) {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                if (removeTable) {
                    remove(tablePanel);
                    // The table view is hidden as well as its panel removed, and the actions are
                    // disabled so they cannot act on a table that is being rebuilt.
                    tableScrollPane.getViewport().getView().setVisible(false);
                    disableTableActions();
                }
                // Re-enabled on every start because noCanceling may have disabled it during a
                // previous operation.
                cancelButton.setEnabled(true);
                cancelButton.setVisible(showCancelButton);
                // GridBagLayout with one component added without constraints centres the loading
                // panel in this panel.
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
     * When disabling, every action is set false; when enabling,
     * DoSomethingWithAnnotationGeneiousAction instances call their own no-argument setEnabled,
     * which may leave them off, and all other actions are set true.
     */
    private void setTableActionsEnabledStatus(boolean status){
        for (GeneiousAction action : tableActions){
            if (status && action instanceof DoSomethingWithAnnotationGeneiousAction){
                ((DoSomethingWithAnnotationGeneiousAction) action).setEnabled();
            }else{
                action.setEnabled(status);
            }
        }
    }

    private void disableTableActions(){

        setTableActionsEnabledStatus(false);
    }

    private void enableTableActions(){
        setTableActionsEnabledStatus(true);
    }

    public void setProgressForLoading(final int iterationNum){
        setProgressBar(iterationNum, "Loading Table");
    }

    /**
     * Turns the indeterminate bar from a prepare call into a determinate one whose maximum is
     * iterationNum; the current value is not reset here.
     */
    private void setProgressBar(final int iterationNum, final String label){
        ThreadUtilities.invokeNowOrLater(
                new Runnable(){
                    public void run() {
                        loadingPanelLabel.setText(label);
                        progressBar.setIndeterminate(false);
                        progressBar.setMaximum(iterationNum);
                        loadingPanel.revalidate();
                    }
                }
        );
    }

    public void setProgressForSorting(final int iterationNum, final String label){
        setProgressBar(iterationNum, label);
    }

    /**
     * Example: with 5000 iterations, only the values 0, 1000, 2000, 3000, 4000 and 5000 reach the
     * bar.
     */
    public void setPotentiallyProgressValue(int progressValue) {
        if (progressValue % PROGRESS_CHUNK != 0){
            return;
        }
        setProgressValue(progressValue);
    }

    public void setProgressValue(final int progressValue) {
        ThreadUtilities.invokeNowOrLater(
                new Runnable(){
                    public void run() {
                        progressBar.setValue(progressValue);
                    }
                }
        );
    }

    public synchronized void setSortingCanceled(boolean sortingCanceled) {
        this.sortingCanceled = sortingCanceled;
    }

    public synchronized boolean isSortingCanceled(){
        return sortingCanceled;
    }

    /**
     * Reverses prepareForOperationStart: the loading panel is removed, BorderLayout is restored
     * and the table panel fills the centre before its view is made visible again.
     */
    public void preparePanelForTableViewing() {
        ThreadUtilities.invokeNowOrLater(
                new Runnable() {
                    public void run() {
                        remove(loadingPanel);
                        setLayout(new BorderLayout());
                        add(tablePanel, BorderLayout.CENTER);

                        // Now the table panel is going to be displayed, it's time to restore the correct actions.
                        annotationTableViewer.b();
                        enableTableActions();
                        tableScrollPane.getViewport().getView().setVisible(true);
                        revalidate();
                        repaint();
                    }
                }
        );
    }

    /**
     * Hides the scroll pane and its view in place without bringing in the loading panel, so the
     * layout is unchanged.
     */
    public void hideTablePanel() {
        ThreadUtilities.invokeNowOrWait(
                new Runnable() {
                    public void run() {
                        disableTableActions();
                        tableScrollPane.getViewport().getView().setVisible(false);
                        tableScrollPane.setVisible(false);
                    }
                }
        );
    }

    /**
     * Counterpart of hideTablePanel; the view is revalidated before it is made visible so it lays
     * out its current contents.
     */
    public void showTablePanel() {
        ThreadUtilities.invokeNowOrLater(
                new Runnable() {
                    public void run() {
                        enableTableActions();
                        annotationTableViewer.b();
                        ((JComponent)tableScrollPane.getViewport().getView()).revalidate();
                        tableScrollPane.getViewport().getView().setVisible(true);
                        tableScrollPane.setVisible(true);
                    }
                }
        );
    }

    /**
     * The button stays visible but disabled from here until the next prepare call re-enables it.
     */
    public void noCanceling() {
        ThreadUtilities.invokeNowOrWait(
                new Runnable() {
                    public void run() {
                        cancelButton.setEnabled(false);
                    }
                }
        );
    }

    /**
     * Reads the maximum set by the last setProgressFor* call and fills the bar to it.
     */
    public void setProgressComplete() {
        setProgressValue(progressBar.getMaximum());
    }
}

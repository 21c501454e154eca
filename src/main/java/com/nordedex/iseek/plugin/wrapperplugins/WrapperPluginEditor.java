/*
 * Runs a modal three-step wizard that creates or edits a wrapper plugin definition. It works on a
 * copy of the given data, or on fresh data, so the caller reads the result through getPluginData
 * only when showDialog returns true. showStep replaces the current page, moves the shared
 * pageListener onto it and rechecks the buttons. Each page's validate result controls Previous,
 * Next, OK and the warning text. Before the dialog is shown, every step is packed once and the
 * dialog takes the largest size found.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class WrapperPluginEditor {
    private WrapperPluginData pluginData;

    /**
     * 1-based index of the visible step, kept between 1 and maxStep by the button enabling in
     * checkButtons.
     */
    private int currentStep = 1;
    private int maxStep = 3;

    private ButtonsPanel buttonsPanel;
    private JPanel contentPanel;
    private StepPanel stepPanel;
    /**
     * Name at open time. Page 1 uses it so an edited plugin may keep its own name without counting
     * as taken.
     */
    private String originalName;
    private final WrapperPluginManager manager;

    public WrapperPluginEditor(WrapperPluginManager manager, WrapperPluginData pluginData) {
        this.manager = manager;
        try {
            // The copy is made by an XML round trip, so edits never touch the caller's object. A
            // DocumentOperationException becomes an unchecked exception.
            this.pluginData = pluginData == null ? new WrapperPluginData() : new WrapperPluginData(pluginData.getPluginDirectory(), pluginData.toXml());
            originalName = this.pluginData.getName();
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
    }

    //so when we reopen the origin dialog it is opened on the same step as last time
    private static int lastStep = 1;

    public boolean showDialog() {
        JPanel pluginEditorPanel = new JPanel(new BorderLayout());
        stepPanel = new StepPanel(maxStep);
        contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5,10,5,10)); 
        // An empty name marks a new plugin, and new plugins always open on step 1.
        boolean newPlugin = pluginData.getName().isEmpty();
        String title = newPlugin ? "Create New Wrapper Plugin" : "Edit " + pluginData.getName();
        final GDialog pluginEditorDialog = new GDialog(Dialogs.getCurrentModalDialog(), title, new Dimension(1000, 700));
        buttonsPanel = new ButtonsPanel(newPlugin, pluginEditorDialog);
        pluginEditorPanel.add(buttonsPanel, BorderLayout.SOUTH);
        pluginEditorPanel.add(stepPanel, BorderLayout.NORTH);
        pluginEditorPanel.add(contentPanel, BorderLayout.CENTER);

        int openPage = newPlugin ? 1 : lastStep;


        pluginEditorDialog.getContentPane().add(pluginEditorPanel, BorderLayout.CENTER);
        pluginEditorDialog.setModal(true);

        showStep(1);
        pluginEditorDialog.pack();
        int maxHeight = 0;
        int maxWidth = 0;
        // Packs each step in turn and keeps the largest width and height, so the dialog size
        // doesn't jump between steps. For example, steps packing to 700x500 and 900x400 give
        // 900x500.
        for (int i = 1; i <= maxStep; i++) {
            showStep(i);
            pluginEditorDialog.pack();
            maxHeight = Math.max(maxHeight, pluginEditorDialog.getHeight());
            maxWidth = Math.max(maxWidth, pluginEditorDialog.getWidth());
        }
        int addToWidth = newPlugin ? 60 : 0;  //nots sure why this is necessary
        pluginEditorDialog.setSize(new Dimension(maxWidth + addToWidth, maxHeight));
        // Shows the step to open after measuring. This also resets lastStep, which the measuring
        // loop had left at maxStep.
        showStep(openPage);
        pluginEditorDialog.getRootPane().putClientProperty("allowAsParent", "true");

        pluginEditorDialog.setLocationRelativeTo(pluginEditorDialog.getOwner());
        pluginEditorDialog.setResizable(true);
        // The dialog is modal, so this call blocks until OK, Done or Cancel hides it.
        pluginEditorDialog.setVisible(true);
        // Closing the window any other way leaves okPressed false, the same as Cancel.
        return buttonsPanel.isOkPressed();
    }


    public WrapperPluginData getPluginData() {
        return pluginData;
    }

    /**
     * Banner showing "Step n of maxSteps".
     */
    private static class StepPanel extends JPanel {
        int maxSteps;
        private GLabel label = new GLabel();
        

        private StepPanel(int maxSteps) {
            this.maxSteps = maxSteps;
            label.setFont(label.getFont().deriveFont(12f));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            this.setBackground(new Color(255, 255, 200));
            setLayout(new BorderLayout());
            add(label, BorderLayout.CENTER);
            setStep(1);
        }

        public void setStep(int step) {
            label.setText("Step " + step + " of " + maxSteps);
        }
    }

    private class ButtonsPanel extends JPanel {
        private GButton previous;
        private GButton next;
        private GButton ok;
        private GButton cancel;
        private GLabel warning;
        private final boolean isCreate;
        private boolean okPressed = false;

        /**
         * In create mode the OK button reads "Done" and is only shown on the last step.
         */
        private ButtonsPanel(boolean isCreate, final GDialog dialog) {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            this.isCreate = isCreate;
            previous = new GButton(new GeneiousAction("Previous") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Previous and Next do no bounds checks. They rely on checkButtons disabling
                    // them at the first and last steps.
                    showStep(currentStep - 1);
                }
            });
            next = new GButton(new GeneiousAction("Next") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    showStep(currentStep + 1);
                }
            });
            ok = new GButton(new GeneiousAction(isCreate ? "Done" : "OK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    okPressed = true;
                    dialog.setVisible(false);
                }
            });
            cancel = new GButton(new GeneiousAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            warning = new GLabel("");
            warning.setVisible(false);

            add(Box.createHorizontalGlue());
            add(warning);
            add(previous);
            add(next);
            add(ok);
            add(cancel);
        }
        /**
         * Requires currentPage to be set, so it is only called once showStep has installed a page.
         * A null message means valid. An empty message blocks Next and OK without showing a
         * warning.
         */
        public void checkButtons() {
            previous.setEnabled(currentStep > 1);
            String errorMessage = currentPage.validate();
            boolean valid = errorMessage == null;
            next.setEnabled(valid && currentStep < maxStep);
            ok.setEnabled(valid);
            if(errorMessage != null) {
                // The text is only replaced for a non-null message. Old text stays in the label,
                // but the label is hidden whenever the page is valid.
                warning.setText(errorMessage + "   ");
            }
            warning.setVisible(errorMessage != null && !errorMessage.isEmpty());
            // OK is visible on every step when editing, and only on the last step when creating.
            ok.setVisible(!isCreate || currentStep == maxStep);

        }

        public boolean isOkPressed() {
            return okPressed;
        }
    }

    private PluginEditorPage currentPage = null;


    /**
     * Every change on the current page rechecks which buttons are enabled.
     */
    SimpleListener pageListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            buttonsPanel.checkButtons();  //todo not very elegant
        }
    };

    /**
     * Detaches the listener and panel of the old page before building the new one, so old pages no
     * longer drive the buttons. Pages are rebuilt from pluginData on each visit, and any step
     * other than 1 or 2 shows page 3.
     */
    private void showStep(int step) {
        lastStep = step;
        currentStep = step;
        if(currentPage != null) {
            currentPage.removeChangeListener(pageListener);
            contentPanel.remove(currentPage.getComponent2());
        }
        currentPage = null;
        stepPanel.setStep(step);
        if(step == 1) {
            currentPage = new WrapperPluginEditorPage1(pluginData, originalName, manager);
        }
        else if(step == 2) {
            currentPage = new WrapperPluginEditorPage2(pluginData);
        }
        else {
            currentPage = new WrapperPluginEditorPage3(pluginData);
        }
        currentPage.addChangeListener(pageListener);
        contentPanel.add(currentPage.getComponent2());
        buttonsPanel.checkButtons();
        contentPanel.revalidate();
        contentPanel.repaint();
    }
}

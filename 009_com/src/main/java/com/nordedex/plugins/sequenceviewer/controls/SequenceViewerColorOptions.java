/*
 * Builds the color-scheme controls of a sequence viewer: a combo box of the schemes offered by the
 * shared SequenceViewerColors, two hyperlinks (Options and Edit) and a loading throbber. Picking a
 * scheme pushes it into the colors object, recalculates annotations when the scheme depends on
 * them, applies the change and updates mappings. A calculation listener on the colors object keeps
 * the throbber and the link visibility in step with the active scheme. A link click runs the
 * colors object's custom action if it has one; otherwise it opens a modal dialog on the current
 * scheme's options, and dialogOpen stops a second dialog from opening while one is showing.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.privateApi.CenteringLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.colors.ColorScheme;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeDNAClustalBackground;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeEditableOptions;
import com.nordedex.plugins.sequenceviewer.colors.ColorSchemeRenderer;
import com.nordedex.plugins.sequenceviewer.colors.SequenceViewerColors;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerColorOptions extends AbstractSequenceViewerOptions {

    /**
     * The selected value is the scheme the viewer draws with. Its change listener is the only
     * place here that writes a scheme back into colors.
     */
    public final ComboBoxOption<ColorScheme> colorOption;

    private final SequenceViewerColors colors;
    private final boolean proteinMode;
    /**
     * Set by the scheme-change listener on its first run. After that, refreshColors does nothing.
     */
    private boolean colorChanged = false;
    private final SimpleListener colorChangeListener;

    public SequenceViewerColorOptions(SequenceDocumentInfo info, SequenceViewerManager d, SequenceViewerColors colors, boolean proteinMode) {
        // The name passed up is the type name, with "Translation" appended only when protein mode
        // is asked for on a document that is not itself protein. This keeps a translated
        // nucleotide view apart from the plain nucleotide view.
        super(info.getTypeName() + ((proteinMode && !info.isProtein) ? "Translation" : ""), d);
        this.proteinMode = proteinMode;
        setHorizontallyCompact(false);
        this.colors = colors;

        // The combo box, and the links and throbber created inside setupColorListeners, are all
        // added before endAlignHorizontally, so they form one horizontal group.
        beginAlignHorizontally(null, false);
        ColorScheme[] colorSchemes = colors.getColorSchemes();

        //noinspection unchecked
        colorOption = addComboBoxOption("colors", "Colors:", (ColorScheme[]) colorSchemes, colors.getColorScheme());

        // The order matters. The scheme is set on colors first, so that the annotation
        // recalculation, applyChanges and updateMappings all see the new scheme. Annotations are
        // recalculated only for annotation-based schemes.
        colorChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                colorChanged = true;
                ColorScheme scheme = colorOption.getValue();
                SequenceViewerColorOptions.this.colors.setColorScheme(scheme);
                if(scheme.isAnnotationBased()) {
                    viewerManager.annotationsManager.recalculate();
                }
                applyChanges();
                viewerManager.updateMappings();
            }
        };
        colorOption.addChangeListener(colorChangeListener);
        // This must run after colors is assigned and before endAlignHorizontally, because it reads
        // colors and adds its components to the aligned group.
        setupColorListeners();
        endAlignHorizontally();

        // Each scheme that has its own options gets them added as child options under the scheme's
        // name. A button option is also added with the same options as dependent children under
        // the key "dummy", and that button is kept hidden. Schemes whose getSchemeOptions returns
        // null add nothing.
        for (ColorScheme colorScheme : colorSchemes) {
            final Options options = colorScheme.getSchemeOptions();
            if(options != null) {
                addChildOptions(colorScheme.getName(), colorScheme.getLabel(), null, options, false);
                ButtonOption dummy = addButtonOption(colorScheme.getName() + "DummyButton", colorScheme.getLabel(), colorScheme.getLabel());
                dummy.addDependentChildOptions(options, "dummy");
                dummy.setVisible(false);
                options.setHorizontallyCompact(false);
            }
        }


    }

    @Override
    protected JPanel createPanel() {
        // A dedicated annotations table shows no color controls, so it gets an empty panel.
        if(viewerManager.isDedicatedAnnotationsTable()) {
            return new JPanel();
        }
        JComboBox colorCombo = (JComboBox)colorOption.getComponent();
        colorCombo.putClientProperty("FilterableComboBox.FilterMode", "AlwaysOff");

        //Actually give colorCombo some space for once!
        colorCombo.setPrototypeDisplayValue(new ColorSchemeDNAClustalBackground());
        // The prototype value sizes the combo box to fit that scheme's rendering. Its width is
        // then capped at 210 px, at its own preferred height.
        colorCombo.setMaximumSize(new Dimension(210, colorCombo.getPreferredSize().height));
        colorCombo.setName("colorCombo");

        // Installs the scheme renderer on the combo box. Protein mode is passed to the renderer.
        ColorSchemeRenderer.setRendererForCombo(viewerManager, colorOption, proteinMode);

        // The row reads: label, 5 px gap, combo box, 3 px gap, the Options and Edit links, a 3 px
        // gap, then the throbber. It is wrapped in a CenteringLayout panel.
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JLabel colorLabel = new JLabel("Colors:");
        colorLabel.setOpaque(false);
        colorOption.setLabelComponent(colorLabel);
        panel.add(colorLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(colorOption.getComponent());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(optionsLinkOption.getComponent());
        panel.add(editLinkOption.getComponent());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(calculatingOption.getComponent());

        JPanel layoutPanel = new JPanel(new CenteringLayout(0));
        layoutPanel.setOpaque(false);
        layoutPanel.add(panel);
        return layoutPanel;
    }

    /**
     * Runs the scheme-change listener at most once, as if the current scheme had just been chosen.
     * It does nothing if a scheme change has already gone through that listener.
     */
    public void refreshColors() {
        if(!colorChanged) {
            colorChangeListener.objectChanged();
        }
    }

    /**
     * True while a color-options dialog opened from a link is showing. A link sets it just before
     * showing the dialog; the Close action clears it.
     */
    private final AtomicBoolean dialogOpen = new AtomicBoolean(false);

    private void setupColorListeners() {
        // This single Close action is shared by both links. It is also set as the dialog's cancel
        // button, so cancelling applies changes and clears dialogOpen the same way as Close.
        // Returning true lets the dialog close.
        Dialogs.DialogAction closeAction = new Dialogs.DialogAction("Close") {
            public boolean performed(GDialog dialog) {
                applyChanges();
                dialogOpen.set(false);
                return true;
            }
        };

        // The Options link is available to all users; the Edit link is marked pro-only.
        optionsLinkOption = createLinkOption(closeAction, "Options", false);
        editLinkOption = createLinkOption(closeAction, "Edit", true);

        calculatingOption = addCustomComponent(() -> {
            JComponent throbber = GuiUtilities.getAnimatedLoadingThrobber(16);
            throbber.setToolTipText("Calculating colors...");
            return throbber;
        });

        final Runnable showCalculating = new Runnable() {
            @Override
            public void run() {
                calculatingOption.setVisible(true);
            }
        };
        // While colors are being calculated, the throbber is scheduled to appear after 100 ms.
        // When calculation ends, the pending show is cancelled and the throbber is hidden, so a
        // calculation shorter than 100 ms never shows it.
        SimpleListener colorCalculationWatcher = new SimpleListener() {
            @Override
            public void objectChanged() {
                if(colors.isCalculating()) {
                    viewerManager.edtRunner.scheduleDelayed(showCalculating, 100L, false);
                } else {
                    viewerManager.edtRunner.cancel(showCalculating);
                    calculatingOption.setVisible(false);
                }

                // Both links are hidden first, and then at most one is shown. Edit is shown when
                // the current options are ColorSchemeEditableOptions. Options is shown when there
                // are other current options, or when there are none but a custom options action
                // exists.
                optionsLinkOption.setVisible(false);
                editLinkOption.setVisible(false);

                if(colors.getCurrentOptions() != null || colors.getCustomOptionsAction() != null) {
                    if(colors.getCurrentOptions() instanceof ColorSchemeEditableOptions) {
                        editLinkOption.setVisible(true);
                    } else {
                        optionsLinkOption.setVisible(true);
                    }
                }

                // Guarded because the watcher also runs once while this object is still being
                // constructed, and the controls or the legend may not be there then.
                if(viewerManager.controls != null && viewerManager.controls.colorLegend != null) {
                    viewerManager.controls.colorLegend.refresh();
                }
            }
        };
        colors.addCalculationListener(colorCalculationWatcher);
        // Runs the watcher once so that the throbber and the links start in the right state before
        // any calculation event arrives.
        colorCalculationWatcher.objectChanged();

        viewerManager.updateMappings();
    }

    /**
     * Creates one link that opens the active scheme's options. The pro flag marks both the button
     * and the option as pro-only. Both links share closeAction, and so share dialogOpen.
     */
    private Option createLinkOption(final Dialogs.DialogAction closeAction, final String name, final boolean pro) {
        Option editOption = addCustomComponent(() -> new HyperlinkButton(name, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A custom options action takes priority: it runs instead of the dialog, and the
                // dialogOpen check is skipped.
                Runnable webRunnable = colors.getCustomOptionsAction();
                if (webRunnable != null) {
                    webRunnable.run();
                    return;
                }
                if(dialogOpen.get()) {
                    return;
                }
                final Options colorOptions = colors.getCurrentOptions();
                colors.getActiveScheme().prepareOptions();
                // Restore Defaults resets the scheme's options and returns false, so the dialog
                // stays open. It is enabled only while canRestoreDefaults reports that there is
                // something to restore.
                final Dialogs.DialogAction restore = new Dialogs.DialogAction("Restore Defaults") {
                    public boolean performed(GDialog dialog) {
                        colorOptions.restoreDefaults();
                        return false;
                    }
                };
                colorOptions.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        restore.setEnabled(colorOptions.canRestoreDefaults());
                    }
                });

                restore.setEnabled(colorOptions.canRestoreDefaults());
                // The dialog is titled with the scheme name followed by " Color Options", and is
                // owned by the viewer's display component.
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{closeAction, restore}, colors.getSchemeName() + " Color Options", viewerManager.getDisplayComponent(), Dialogs.DialogIcon.NO_ICON);
                dialogOptions.setCancelButton(closeAction);
                dialogOptions.setModal(true);
                dialogOptions.setAllowAsOwnerOfOtherDialogs(true);
                // Set before the dialog is shown, so a second click on either link returns early.
                dialogOpen.set(true);
                // The options are made visible for the dialog and hidden again once the show call
                // returns.
                colorOptions.setVisible(true);
                String helpText = colors.getHelpText();
                if (helpText != null) {
                    // When help text exists, the dialog gets 50 px more height, and a Show Help /
                    // Hide Help button reveals the text below the options.
                    dialogOptions.setMaxHeight(dialogOptions.getMaxDimensions().height + 50);
                    dialogOptions.setMoreOptionsButtonText("Show Help", "Hide Help");
                    Dialogs.showMoreOptionsDialog(dialogOptions, colorOptions.getPanel(), Dialogs.createTextComponentForDialog(helpText, true, dialogOptions));
                } else {
                    Dialogs.showDialog(dialogOptions, colorOptions.getPanel());
                }
                colorOptions.setVisible(false);
            }
        }, pro, true));
        // Copies the option's enabled state onto the hyperlink button each time the option
        // changes.
        editOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                editOption.getComponent().setEnabled(editOption.isEnabled());
            }
        });
        editOption.setProOnly(pro);
        return editOption;
    }

    /**
     * These are assigned by setupColorListeners during construction, and are read by createPanel
     * and the calculation watcher.
     */
    private Option calculatingOption;
    private Option optionsLinkOption;
    private Option editLinkOption;

    public void repaintCombo() {
        JComboBox combo = (JComboBox)colorOption.getComponent();
        combo.repaint();
    }
}

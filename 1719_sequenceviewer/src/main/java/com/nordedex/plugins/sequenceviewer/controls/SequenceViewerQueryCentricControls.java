/*
 * Holds the "hide gaps in reference" option for alignments. A user change goes through
 * onHideGapsChanged, which refuses while editing or with unsaved changes by resetting the option
 * and showing a dialog after the update; otherwise it rebuilds columns while keeping the same
 * sequences selected. onSettingsChanged reapplies the enabled state and hide state, guarded
 * against re-entry. loadQueryCentricPreferences applies global preferences, then any per-document
 * ones.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerStateHelper;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerQueryCentricControls extends AbstractSequenceViewerOptions {
    private Options.BooleanOption hideGapsOption;


    public static final String queryCentricWarning = "Try turning that setting off under the " + SequenceViewerAdvancedOptions.sectionName + " Advanced settings.";
    private final boolean queryCentricAllowed; //whether the data is small enough to hide reference gaps

    public SequenceViewerQueryCentricControls(SequenceViewerConfig c, SequenceViewerManager context) {
        super(c, context);
        // Multiplies as long so large inputs cannot overflow int. 2,000 sequences × 10,000
        // residues = 20,000,000, which is not allowed; 100 × 50,000 = 5,000,000 is allowed.
        queryCentricAllowed = ((long)c.sequenceCount * c.maxSequenceLength) < 10000000L;

        // On by default only when the config asks for it and the view is not editable; shown only
        // for alignments.
        hideGapsOption = addBooleanOption("hideGapsInReference", "Hide gaps in reference sequence", c.hideGapsByDefault && !c.isEditable);
        hideGapsOption.setVisible(c.isAlignment);
        hideGapsOption.setDescription("You can set the reference sequence by right clicking on a sequence.");
        hideGapsOption.setDisabledValue(false);
        // The enabled state is set before the listener exists, so this first evaluation triggers
        // no rebuild.
        updateHideGapsEnabled();
        hideGapsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                onHideGapsChanged();
            }
        });
    }

    public void addToLayout(SequenceViewerLayoutOptions layoutOptions) {
        // Registers this panel with the layout options under the key "queryCentric".
        layoutOptions.addChildOptions("queryCentric", null, null, this, false);
    }

    /**
     * Used to prevent recursion.
     */
    private boolean updating = false;

    @Override
    public void onSettingsChanged(boolean fromInit) {
        if(updating) {
            return;
        }
        updating = true;

        // The value is read both before and after the enabled state is recomputed; if either read
        // is true, the columns are rebuilt once.
        boolean gapsHidden = isHidingGaps();
        updateHideGapsEnabled();
        if (isHidingGaps()) {
            gapsHidden = true;
        }
        hideReferenceGaps(gapsHidden);
        // The flag is cleared before the superclass handler runs, so only this method's own work
        // is shielded.
        updating = false;
        super.onSettingsChanged(fromInit);
    }

    /**
     * Set while this class resets the option itself, so the listener ignores that change.
     */
    private boolean ignoringChange = false;

    private void onHideGapsChanged() {
        if(!isUpdatingAllowed() || ignoringChange) {
            return;
        }

        if(context.editor.isEditing()) {
            // While editing, an off value here is treated as impossible and throws; an on value is
            // reverted and the dialog is deferred until after the current update.
            if(!hideGapsOption.getValue()) {
                throw new IllegalStateException("Should not have been able to set editing when hiding alignment reference gaps");
            }
            else {
                ignoringChange = true;
                hideGapsOption.setValue(false);
                ignoringChange = false;
                context.scheduler.runAfterUpdate(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you are in editing mode", "Can't Hide Reference Gaps");
                    }
                });
                return;
            }
        }
        if(context.editor.hasUnsavedChanges()) {
            if(!hideGapsOption.getValue()) {
                throw new IllegalStateException("Should not have been able to modify alignment when hiding alignment reference gaps");
            }
            else {
                ignoringChange = true;
                hideGapsOption.setValue(false);
                ignoringChange = false;
                context.scheduler.runAfterUpdate(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you have unsaved changes.", "Can't Hide Reference Gaps");
                    }
                });
                return;
            }
        }
        // Both turning the option on and turning it off reach here, so every accepted change
        // rebuilds the columns.
        hideReferenceGaps(true);
    }

    private void hideReferenceGaps(boolean hide) {
        if(hide) {
            // The state and the selected sequences, not row indices, are captured before the
            // rebuild, because rows are mapped back to the same sequences after it.
            SequenceViewerState stateToPreserve = new SequenceViewerState(context);
            List selectedRows = context.selection.getSelectedRows();
            List sequences = context.rowMapper.toSequences(selectedRows);
            // setAdjusting brackets only the column rebuild; state restore, reselection, layout
            // and repaint follow in that order.
            context.reference.setAdjusting(true);
            context.rebuildColumns();
            context.reference.setAdjusting(false);
            List rowInAlignment = context.rowMapper.toRows(sequences);
            SequenceViewerStateHelper.restoreState(stateToPreserve, context);
            context.selection.setSelectionState(new SequenceViewerSelectionState(rowInAlignment), true, false);
            context.sequenceData.recalculateLayout();
            context.canvas.refreshView();
        }
        fireOptionsChanged();
    }

    public void updateHideGapsEnabled() {
        boolean canCollapseColumns = context.reference.hasReference();
        // Requires a reference sequence, data under the size limit and a view that is not
        // read-only.
        hideGapsOption.setEnabled(canCollapseColumns && queryCentricAllowed && !context.isReadOnly());
    }

    public boolean isHidingGaps() {
        return hideGapsOption.getValue();
    }

    public void loadQueryCentricPreferences() {
        // Global preferences load first; a per-document "queryCentricOptions" element, when
        // enabled and present, overrides them.
        restorePreferences();
        if(GuiUtils.isUsePerDocumentSequenceViewPrefs()) {
            Element element = context.stateStore.getElement("");
            if(element != null)  {
                Element queryCentricOptions = element.getChild("queryCentricOptions");
                if(queryCentricOptions != null) {
                    valuesFromXML(queryCentricOptions);
                }
            }
        }
    }
}

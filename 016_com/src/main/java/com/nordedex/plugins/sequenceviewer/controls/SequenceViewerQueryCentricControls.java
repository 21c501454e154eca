/*
 * Provides the option to hide gaps in the alignment reference sequence, nested into the layout
 * options through addToLayoutOptions. Toggling it takes gaps out of the current selection,
 * re-parses the documents, restores the gaps in the saved selection and refreshes annotations.
 * While editing or with unsaved changes the option is turned back off and a message is shown. It
 * is enabled only when a contig reference is available and the document is below a size limit. One
 * flag blocks re-entry into referenceSequenceChanged, and another makes the listener ignore
 * programmatic resets.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerQueryCentricControls extends AbstractSequenceViewerOptions {

    private Options.BooleanOption hideGaps;
    public static final String TURN_OFF_HIDE_GAPS_SUGGESTION = "Try turning that setting off first under the \"Advanced/Layout\" settings.";

    /**
     * True when sequences times columns is under ten million: 1,000 sequences of 9,999 columns
     * pass, while 1,000 of 10,000 do not.
     */
    private final boolean isQueryCentricFeasible;
    public SequenceViewerQueryCentricControls(SequenceDescriptor descriptor, SequenceViewerController manager) {
        super(descriptor, manager);

        isQueryCentricFeasible = descriptor.sequenceCount * descriptor.columnCount < 10000000;

        // Starts from the descriptor's queryCentric flag and is shown only for alignments.
        hideGaps = (Options.BooleanOption) addBooleanOption("hideGapsInReference", "Hide gaps in reference sequence", descriptor.queryCentric);
        hideGaps.setProOnly(true);
        hideGaps.setVisible(descriptor.alignment);
        hideGaps.setDescription("You can set the reference sequence by right clicking on a sequence.");
        hideGaps.setDisabledValue(false);
        checkEnabled();
        hideGaps.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                hideGapsClicked();
            }
        });
    }

    public void addToLayoutOptions(SequenceViewerLayoutOptions options) {
        // Registers this object as a child group named "queryCentric"; the layout options
        // constructor calls this.
        options.addChildOptions("queryCentric", null, null, this, false);
    }

    /**
     * Blocks re-entry; a nested call returns at once without reaching the superclass handler.
     */
    private boolean handlingReferenceSequenceChanged = false;
    @Override
    public void referenceSequenceChanged(boolean sequenceChanged) {
        if(handlingReferenceSequenceChanged) {
            return;
        }
        handlingReferenceSequenceChanged = true;

        // removeGaps is true if hiding was on before checkEnabled or is still on after it, so the
        // documents are re-parsed in either case.
        boolean hideGaps = isHideGaps();
        checkEnabled();
        if(isHideGaps()) {
            hideGaps = true;
        }
        somethingChanged(hideGaps);


        handlingReferenceSequenceChanged = false;
        super.referenceSequenceChanged(sequenceChanged);
    }

    /**
     * Set around the programmatic setValue(false) so the listener triggered by that call returns
     * immediately.
     */
    private boolean uncheckingHideGapsBecauseNotAvailable = false;
    private void hideGapsClicked() {
        if(!isInitialized() || uncheckingHideGapsBecauseNotAvailable) {
            return;
        }

        // The reset happens synchronously, while the message is queued on the event thread so it
        // appears after the current listener finishes.
        if(manager.editingModel.isEditing()) {
            if(!(Boolean)hideGaps.getValue()) {
                throw new IllegalStateException("Should not have been able to set editing when hiding alignment reference gaps");
            }
            uncheckingHideGapsBecauseNotAvailable = true;
            hideGaps.setValue(false);
            uncheckingHideGapsBecauseNotAvailable = false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you are in editing mode", "Can't Hide Reference Gaps");
                }
            });
            return;
        }
        if(manager.editingModel.hasUnsavedChanges()) {
            if(!(Boolean)hideGaps.getValue()) {
                throw new IllegalStateException("Should not have been able to modify alignment when hiding alignment reference gaps");
            }
            uncheckingHideGapsBecauseNotAvailable = true;
            hideGaps.setValue(false);
            uncheckingHideGapsBecauseNotAvailable = false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you have unsaved changes.", "Can't Hide Reference Gaps");
                }
            });
            return;
        }

        somethingChanged(true);
    }

    /**
     * With removeGaps set, the selection loses its gaps through the gap filter, the documents are
     * re-parsed with the contig reference suppressed, and the gaps are restored before the
     * selection is set back. Annotations are then notified and refreshed.
     */
    private void somethingChanged(boolean removeGaps) {
        if(removeGaps) {
            List selection = manager.selectionModel.getSelection();
            List withoutGaps = manager.gapFilter.removeGapsFrom(selection);
            manager.contigReference.setSuppressed(true);
            manager.reparseOriginalDocuments();
            manager.contigReference.setSuppressed(false);
            List restored = manager.gapFilter.restoreGapsIn(withoutGaps);
            manager.selectionModel.setSelection(new SequenceViewerSelectionState(restored), true, false);
            manager.annotationManager.notifyChanged();
            manager.annotationModel.refresh();
        }
        settingsChanged();
    }

    public void checkEnabled() {
        hideGaps.setEnabled(manager.contigReference.isAvailable() && isQueryCentricFeasible);
    }

    public boolean isHideGaps() {
        return hideGaps.getValue();
    }

    /**
     * Restores the usual preferences first. When per-document viewer preferences are on, a stored
     * queryCentricOptions element, if present, then overrides them.
     */
    public void restorePreferences2() {
        restorePreferences();
        if(GuiUtils.isUsePerDocPrefsInViewers()) {
            Element element = manager.documentPreferences.load("");
            if(element != null) {
                Element child = element.getChild("queryCentricOptions");
                if(child != null) {
                    valuesFromXML(child);
                }
            }
        }
    }
}

/*
 * Provides the "hide gaps in reference sequence" toggle for query-centric alignments. The option
 * is created only when the descriptor is query-centric and not lastz; otherwise hideGapsOption
 * stays null and the accessors report false. onHideGapsToggled turns a toggle back off while
 * editing or with unsaved changes. Otherwise it calls applyHideGaps, which reparses the original
 * documents and carries selections and annotation state across the reparse. The isUpdating and
 * isSettingValue flags stop re-entry when these methods set values that fire listeners again.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerQueryCentricControls extends AbstractSequenceViewerOptions {

    private BooleanOption hideGapsOption;
    private final boolean isSmallAlignment;

    /**
     * The returned text embeds the cog icon HTML, so it is meant for an HTML-capable label.
     */
    public static String getAdvancedSettingsHint() {
        return "Try turning that setting off under the " + SequenceViewerAdvancedOptions.getCogIconHtml() + " " + "Advanced" + " settings.";
    }

    public SequenceViewerQueryCentricControls(SequenceViewerDescriptor info, SequenceViewerManager manager) {
        super(info, manager);
        // The product is computed in long so large inputs cannot overflow int. For example, 5000
        // sequences of length 3000 give 15,000,000, which is not small, so the option stays
        // disabled.
        isSmallAlignment = info.sequenceCount * (long)info.maxLength < 10000000;
        if(info.queryCentric && !info.lastz) {
            // The default repeats the branch condition, so inside this branch the option starts
            // on.
            hideGapsOption = addBooleanOption("hideGapsInReference", "Hide gaps in reference sequence", info.queryCentric && !info.lastz);
            hideGapsOption.setVisible(info.alignment);
            hideGapsOption.setDescription("You can set the reference sequence by right clicking on a sequence.");
            hideGapsOption.setDisabledValue(false);
            updateHideGapsEnabled();
            hideGapsOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    onHideGapsToggled();
                }
            });
        }
    }

    public void addToLayout(SequenceViewerLayoutOptions options) {
        // Registers this panel as child options of the layout under the key "queryCentric".
        options.addChildOptions("queryCentric", null, null, this, false);
    }

    private boolean isUpdating = false;
    @Override
    public void setChildrenEnabled(boolean enabled) {
        // isUpdating blocks re-entry while the enable and apply steps below run.
        if(isUpdating) {
            return;
        }
        isUpdating = true;
        // The hiding state is read before and after the enabled update, and gaps are applied as
        // hidden if either reading was true.
        boolean isHiding = isHidingGaps();
        updateHideGapsEnabled();
        if(isHidingGaps()) {
            isHiding = true;
        }
        applyHideGaps(isHiding);
        isUpdating = false;
        super.setChildrenEnabled(enabled);
    }

    private boolean isSettingValue = false;
    private void onHideGapsToggled() {
        // Changes that arrive before initialization are ignored.
        if(!isInitialized()) {
            return;
        }
        // Ignores the listener call caused by this class's own setValue below.
        if(isSettingValue) {
            return;
        }
        if(manager.editing.isEditing()) {
            // This branch expects the option to have just been turned on; a false value here
            // throws IllegalStateException.
            if(!(Boolean)hideGapsOption.getValue()) {
                throw new IllegalStateException("Should not have been able to set editing when hiding alignment reference gaps");
            }
            isSettingValue = true;
            // The reset is flagged so the listener does not recurse, and the dialog is deferred to
            // the Swing thread.
            hideGapsOption.setValue(false);
            isSettingValue = false;
            manager.backgroundRunner.runLaterOnSwingThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you are in editing mode", "Can't Hide Reference Gaps");
                }
            });
            return;
        }
        if(manager.editing.hasUnsavedChanges()) {
            if(!(Boolean)hideGapsOption.getValue()) {
                throw new IllegalStateException("Should not have been able to modify alignment when hiding alignment reference gaps");
            }
            isSettingValue = true;
            hideGapsOption.setValue(false);
            isSettingValue = false;
            manager.backgroundRunner.runLaterOnSwingThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showMessageDialog("Sorry, but you can't hide alignment reference gaps when you have unsaved changes.", "Can't Hide Reference Gaps");
                }
            });
            return;
        }

        // applyHideGaps is called with true whichever way the option was toggled, so the documents
        // are reparsed in both directions.
        applyHideGaps(true);
        manager.controls.viewOptions.refresh();
    }

    private void applyHideGaps(boolean implement) {
        if(implement) {
            // State and selections are captured before the reparse. Selections are mapped to
            // original coordinates first and mapped back afterwards, and annotation state,
            // selection, annotations and tree selection are then restored.
            SequenceViewerState state = new SequenceViewerState(manager);
            List selections = manager.selectionManager.getSelections();
            List mappedSelections = manager.consensusAligner.mapToOriginal(selections);
            manager.referenceSequence.setReparsing(true);
            manager.reparseOriginalDocuments();
            manager.referenceSequence.setReparsing(false);
            List unmappedSelections = manager.consensusAligner.mapFromOriginal(mappedSelections);
            AnnotationTrackList.restoreState(state, manager);
            manager.selectionManager.setSelectionState(new SequenceViewerSelectionState(unmappedSelections), true, false);
            manager.annotations.reload();
            manager.treeSelection.refresh();
        }
        onOptionsChanged();
    }

    public void updateHideGapsEnabled() {
        if(hideGapsOption != null) {
            // Enabled only when a reference exists, the alignment is small and the viewer is not
            // the dedicated annotations viewer.
            hideGapsOption.setEnabled(manager.referenceSequence.hasReference() && isSmallAlignment && !manager.isDedicatedAnnotationsViewer());
        }
    }

    public boolean isHidingGaps() {
        return hideGapsOption != null && (Boolean)hideGapsOption.getValue();
    }

    public boolean hasHideGapsOption() {
        return hideGapsOption != null;
    }

    /**
     * Stored preferences load first; when legacy reading applies, a saved "queryCentricOptions"
     * child element then overrides them.
     */
    public void loadSavedValues() {
        restorePreferences();
        if (GuiUtils.shouldReadLegacyPreferences() ) {
            Element oldPrefs = manager.documentCollection.getSavedOptionsElement("");
            if(oldPrefs != null) {
                Element child = oldPrefs.getChild("queryCentricOptions");
                if(child != null) {
                    valuesFromXML(child);
                }
            }
        }
    }
}

/*
 * Builds the Layout panel of options for a sequence viewer and keeps those options in step with
 * the viewer manager. The constructor adds option groups in a fixed order, because later groups
 * read options made by earlier ones: wrap needs the linear view option, hide gaps needs wrap, and
 * spaces needs hide gaps and the masked-site controls. Most change listeners save preferences,
 * push the new state to the manager (tooltips, extensions, contig ordering) and then repaint or
 * apply changes. The manager calls refreshOptions and refreshChildren to re-derive enabled states
 * from editing, wrapping and circular topology, and renderers read the result through the is…
 * query methods.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.sorting.util.StringComparators;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.TreeLimits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class SequenceViewerLayoutOptions extends AbstractSequenceViewerOptions {

    /**
     * Public label prefix for the vertical compress checkbox; the unit word ("contig" or
     * "alignment") is appended in addVerticalCompressOptions.
     */
    public static final String verticalCompressPrefix = "Vertically compress ";

    /**
     * Stays false until updateCompressionControls first runs, so isLinkPairedReads and
     * isVerticallyCompressed can sync the enabled states on first use even when no wrap or
     * compress change has happened yet.
     */
    private boolean statesUpdated = false;

    /**
     * Listeners added through addLayoutChangeListener; in this class only a change to the linear
     * view option fires them.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    public DependentOption<Boolean, BooleanOption> wrapOption;
    public BooleanOption showTreeOption;
    public BooleanOption treeColorsOption;
    public BooleanOption fancyTreeOption;
    public BooleanOption verticalCompressOption;
    public BooleanOption linkPairedReadsOption;
    public BooleanOption linkDistantReadsOption;

    public BooleanOption showAminoAcidsOption;
    public BooleanOption threeLetterOption;

    public BooleanOption showSpacesOption;
    public IntegerOption spaceFrequencyOption;
    public BooleanOption linearViewOption;
    public BooleanOption circularOverviewOption;
    public BooleanOption hideGapsOption;
    public ComboBoxOption<HideGapsOptionValue> hideGapsThresholdOption;
    public BooleanOption hideFadeMaskedOption;
    private ComboBoxOption<OptionValue> hideOrFadeOption;
    /**
     * hideValue and fadeValue are compared with equals in isMaskedHidden and isMaskedFaded, so the
     * combo box must be given these same two values.
     */
    private OptionValue hideValue = new OptionValue("Hide", "Hide");
    private OptionValue fadeValue = new OptionValue("Fade", "Fade");
    private ComboBoxOption<OptionValue> maskedTrackOption;
    private Option maskedLabel;

    public SequenceViewerLayoutOptions(SequenceDocumentInfo docInfo, SequenceViewerManager manager) {
        super(docInfo, manager);
        addCircularOptions(docInfo);
        addWrapOption(docInfo);
        addTreeOptions(docInfo);
        addVerticalCompressOptions(docInfo);

        // Both linearViewOption and wrapOption must already exist here, which is why the circular
        // and wrap options are added before this line.
        linearViewOption.addDependent(wrapOption.option, true);
        manager.queryCentricControls.setLayoutOptions(this);

        // Hide gaps goes after queryCentricControls gets these options, and spaces goes after both
        // hide gaps and hide/fade, because addSpacesOptions reads hideGapsOption and
        // isMaskedHidden.
        addHideGapsOptions(docInfo);
        addHideOrFadeOptions(docInfo);
        addSpacesOptions(docInfo);
        addAminoAcidOptions(docInfo);
    }

    private void addHideGapsOptions(SequenceDocumentInfo docInfo) {
        // Gap hiding is offered only for alignments, so hideGapsOption stays null for other
        // documents and every later use checks for null.
        if(!docInfo.isAlignment) {
            return;
        }
        beginAlignHorizontally(null, false);
        hideGapsOption = addBooleanOption("hideColumnsOfGaps", "Hide sites over", docInfo.isContig);
        // The threshold is stored in hundredths of a percent, so 9000 is shown as "90%".
        hideGapsThresholdOption = addComboBoxOption("hideColumnsOfGapsThreshold", "", getHideGapsValues(), new HideGapsOptionValue(9000));
        addLabel("gaps").setFillHorizontalSpace(true);
        hideGapsOption.addDependent(hideGapsThresholdOption, true);
        String description = "<html>Hides sites that have over this percentage of gaps, but never hides sites<br>where the reference sequence is a non-gap and " +
                "never hides scaffolding gaps in<br>de novo contigs. This setting is only enabled when:<br>" +
                "* Wrapping is off<br>* Editing mode is off<br>";
        // The help text grows by one line only when the query-centric controls offer hiding gaps
        // in the reference.
        if(manager.queryCentricControls.hasHideGapsInReferenceOption()) {
            description = description + "* When hide gaps in reference is off<br>";
        }
        description = description + "</html>";
        hideGapsOption.setDescription(description);
        hideGapsThresholdOption.setDescription(description);
        endAlignHorizontally();
        // Saves preferences and passes the checkbox and the threshold to the tooltip helper, so
        // tooltips match the sites that are actually hidden.
        SimpleListener updateVisibilityListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferencesIfNeeded();
                manager.toolTipsHelper.setHideGaps(hideGapsOption.getValue(), hideGapsThresholdOption.getValue().getPercentageTimes100());
            }
        };
        hideGapsOption.addChangeListener(updateVisibilityListener);
        hideGapsThresholdOption.addChangeListener(updateVisibilityListener);
        // Hide gaps is tied to wrap with the value false, which matches the rule in the help text
        // that it is only enabled when wrapping is off.
        wrapOption.option.addDependent(hideGapsOption, false);
        hideGapsOption.setDisabledValue(false);
        updateHideGapsEnabled();
        // Called once by hand so the tooltip helper starts with the stored values, not only after
        // the user's first change.
        updateVisibilityListener.objectChanged();
    }

    /**
     * Called from outside when editing or the hide-gaps-in-reference state changes, since neither
     * change reaches these options through a listener.
     */
    public void refreshOptions() {
        updateHideGapsEnabled();
        updateMaskedControls();
    }

    private void updateHideGapsEnabled() {
        if(hideGapsOption != null) {
            // Enabled only when not editing and not hiding gaps in the reference; wrapping is
            // handled separately by the dependency on wrapOption.
            hideGapsOption.setEnabled(!manager.editing.isEditing() && !manager.queryCentricControls.isHidingGapsInReference());
        }
    }

    /**
     * Builds fresh value objects on each call, one per entry of
     * SequenceViewerModel.hideGapThresholds, in that array's order.
     */
    private static List<HideGapsOptionValue> getHideGapsValues() {
        List<HideGapsOptionValue> result = new ArrayList<HideGapsOptionValue>();
        for (int i : SequenceViewerModel.hideGapThresholds) {
            result.add(new HideGapsOptionValue(i));
        }
        return result;
    }

    /**
     * Returns false and leaves the combo unchanged when the value is not one of the model
     * thresholds; for example 9000 selects the "90%" entry only if the thresholds contain 9000.
     */
    public boolean selectHideGapsThreshold(int percentageTimes100) {
        for (HideGapsOptionValue hideGapsOptionValue : getHideGapsValues()) {
            if(hideGapsOptionValue.getPercentageTimes100() == percentageTimes100) {
                hideGapsThresholdOption.setValue(hideGapsOptionValue);
                return true;
            }
        }
        return false;
    }

    public static class HideGapsOptionValue extends OptionValue {

        private final int percentageTimes100;

        private HideGapsOptionValue(int percentageTimes100) {
            // The string key is the raw number (for example "9950"), and the label is the
            // formatted percent ("99.5%").
            super("" + percentageTimes100, formatPercent(percentageTimes100) + "%");
            this.percentageTimes100 = percentageTimes100;
        }

        private static String formatPercent(int percentageTimes100) {
            // Up to 99% shows whole percents (9000 gives "90"); up to 99.9% shows one decimal
            // (9950 gives "99.5"); above that shows the two hundredths digits (9995 gives
            // "99.95"). The middle branch drops the last digit, so 9905 gives "99.0".
            if(percentageTimes100 <= 9900) {
                return "" + (percentageTimes100 / 100);
            }
            else if(percentageTimes100 <= 9990) {
                return (percentageTimes100 / 100) + "." + (percentageTimes100 % 100) / 10;
            }
            else {
                return (percentageTimes100 / 100) + "." + percentageTimes100 % 100;
            }
        }

        public int getPercentageTimes100() {
            return percentageTimes100;
        }
    }

    private void addHideOrFadeOptions(SequenceDocumentInfo docInfo) {
        // Like hide gaps, the masked-site controls exist only for alignments; the is… queries
        // below check hideOrFadeOption for null for this reason.
        if(!docInfo.isAlignment) {
            return;
        }
        beginAlignHorizontally(null, false);
        hideFadeMaskedOption = addBooleanOption("hideFadeMaskedCheckboxOption", "", true);
        hideFadeMaskedOption.setDisabledValue(false);

        hideOrFadeOption = addComboBoxOption("hideOrFadeOption", "", Arrays.asList(fadeValue, hideValue), fadeValue);
        hideOrFadeOption.setDisabledValue(fadeValue);

        maskedLabel = addLabel("masked sites:");

        // Passing true means the list always has at least "No Track", so get(0) on the next line
        // cannot fail even with no masked annotations.
        List<OptionValue> optionValues = buildMaskedTrackValues(true);
        maskedTrackOption = addComboBoxOption("maskedTrackOption", "", optionValues, optionValues.get(0));
        // The list of masked tracks depends on the document, so restoring defaults does not reset
        // this choice.
        maskedTrackOption.setRestoreDefaultApplies(false);

        hideFadeMaskedOption.addDependent(maskedTrackOption, true);
        if(SystemUtilities.isWindows()) {
            addLabel(" ");  // padding label on Windows
        }
        endAlignHorizontally();

        // Shared by all three masked controls: it saves preferences, updates extensions and
        // tooltips, turns the spaces option off while masked sites are hidden (the null check
        // covers the first call, made before the spaces option exists), and repaints.
        SimpleListener changeListener = () -> {
            savePreferencesIfNeeded();
            manager.extensionsHelper.update();
            manager.toolTipsHelper.setHideMasked(isMaskedHidden());
            if (showSpacesOption != null) {
                showSpacesOption.setEnabled(!isMaskedHidden());
            }
            manager.repaintAll();
        };
        hideFadeMaskedOption.addChangeListener(changeListener);
        hideOrFadeOption.addChangeListener(changeListener);
        // Picking Hide or Fade also ticks the checkbox, but not while the manager is initializing,
        // so restored preferences do not force the checkbox on.
        hideOrFadeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(!manager.isInitializing()) {
                    hideFadeMaskedOption.setValue(true);
                }
            }
        });
        maskedTrackOption.addChangeListener(changeListener);

        SimpleListener updateMaskedMenuOptionsListener = this::updateMaskedControls;
        // Wrap affects whether Hide can be chosen, so the masked controls are recomputed whenever
        // wrap changes.
        wrapOption.option.addChangeListener(updateMaskedMenuOptionsListener);

        String description = "<html>Hide or fade masked sites. This setting is only enabled when:<br>" +
                "* There are <i>Masked</i> annotations on the consensus sequence.<br><br>" +
                "The option to fade (rather than hide) is only functional when:<br>" +
                "* Zoomed in far enough such that there are under approximately " + manager.painterController.consensusBuilder.maxVisibleSequences + " visible sequences.<br><br>" +
                "The option to hide (rather than fade) masked sites is only enabled when:<br>" +
                "* Wrapping is off<br>* Editing mode is off<br>";
        if(manager.queryCentricControls.hasHideGapsInReferenceOption()) {
            description = description + "* When hide gaps in reference is off<br>";
        }
        description = description + "</html>";
        hideFadeMaskedOption.setDescription(description);
        hideOrFadeOption.setDescription(description);
        maskedTrackOption.setDescription(description);
        maskedTrackOption.setFillHorizontalSpace(true);
        maskedTrackOption.setPreferredWidth(50);
        maskedLabel.setDescription(description);

        updateMaskedControls();
        // Run once by hand so tooltips, extensions and the spaces option start in line with the
        // stored values.
        changeListener.objectChanged();
        // When the visible annotations change, the track list is rebuilt and the enabled states
        // are recomputed, because tracks with Masked annotations may have appeared or gone.
        manager.propertyRetriever.addVisibleAnnotationsChangedListener(() -> {
            maskedTrackOption.setPossibleValues(buildMaskedTrackValues(true));
            updateMaskedControls();
        });
    }

    public Set<String> getMaskedTrackNames() {
        // A LinkedHashSet drops duplicate track names and keeps the order the track set gives.
        Set<String> result = new LinkedHashSet<>();
        AnnotationTrackSet annotationTrackSet = manager.annotationsManager.getTrackSet(-1);
        if(annotationTrackSet == null) {
            return result;
        }
        for (SequenceViewerAnnotationTrack track : annotationTrackSet.getTracks()) {
            // Counts Masked annotations without applying type visibility, so a track counts even
            // when its Masked type is turned off in the view.
            if(track.getTypeSummary("Masked", SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).count > 0) {
                result.add(track.getName());
            }
        }
        return result;
    }

    /**
     * The sorted names of tracks that contain Masked annotations, with "No Track" put first when
     * there are Masked annotations outside any track, or when includeMaskedUnderCursor is true and
     * no track qualifies. For example, tracks "B" and "A" with untracked masks give No Track, A, B
     * (the sort uses the shared string comparator).
     */
    private List<OptionValue> buildMaskedTrackValues(boolean includeMaskedUnderCursor) {
        Set<String> maskedTrackNameSet = getMaskedTrackNames();
        List<String> maskedTrackNames = new ArrayList<>(maskedTrackNameSet);
        maskedTrackNames.sort(StringComparators.getComparator());
        if((includeMaskedUnderCursor && maskedTrackNames.isEmpty()) ||
                manager.annotationsManager.countAnnotations("Masked", -1, "No Track", true) > 0) {
            maskedTrackNames.add(0, "No Track");
        }
        List<OptionValue> maskedTracks = new ArrayList<>();
        for (String maskedTrackName : maskedTrackNames) {
            maskedTracks.add(new OptionValue(maskedTrackName, maskedTrackName));
        }
        return maskedTracks;
    }

    private void updateMaskedControls() {
        if(hideFadeMaskedOption == null) {
            return;
        }
        boolean uneditableVisualization = !manager.editing.isEditing() && !manager.queryCentricControls.isHidingGapsInReference() && !wrapOption.option.getValue();  // Hiding masked sites needs editing, hiding gaps in reference and wrapping off
        // The track picker is only enabled when there is more than one track to choose from.
        maskedTrackOption.setEnabled(maskedTrackOption.getPossibleOptionValues().size() > 1);
        // Passing false here means an empty list really means no masked annotations at all, which
        // disables the checkbox and the label.
        boolean maskedOptionEnabled = buildMaskedTrackValues(false).size() > 0;
        hideFadeMaskedOption.setEnabled(maskedOptionEnabled);
        // Hide/Fade needs masked annotations and also the layout conditions computed above.
        hideOrFadeOption.setEnabled(maskedOptionEnabled && uneditableVisualization);
        maskedLabel.setEnabled(maskedOptionEnabled);
    }

    public String getMaskedTrackName() {
        return maskedTrackOption.getValueAsString();
    }

    public boolean isFadingMasked(String trackName) {
        maskedTrackOption.setValueFromString(trackName);
        return getMaskedTrackName().equals(trackName);
    }

    public boolean isMaskedHidden() {
        // True only for an alignment whose checkbox is ticked and whose combo is set to Hide.
        return hideOrFadeOption != null && hideOrFadeOption.getValue().equals(hideValue) && hideFadeMaskedOption.getValue();
    }

    public boolean isMaskedFaded() {
        return hideOrFadeOption != null && hideOrFadeOption.getValue().equals(fadeValue) && hideFadeMaskedOption.getValue();
    }

    public boolean isHidingMasked(String trackName) {
        return isMaskedFaded() && getMaskedTrackName().equals(trackName);
    }

    public boolean isFadingMaskedTrack(String trackName) {
        return isMaskedHidden() && getMaskedTrackName().equals(trackName);
    }

    public void enableHideMasked() {
        // The checkbox is set first and then the mode; the hide/fade listener would also tick the
        // checkbox when the mode changes.
        hideFadeMaskedOption.setValue(true);
        hideOrFadeOption.setValue(hideValue);
    }

    public void enableFadeMasked() {
        hideFadeMaskedOption.setValue(true);
        hideOrFadeOption.setValue(fadeValue);
    }

    public void disableMaskedOption() {
        hideFadeMaskedOption.setValue(false);
    }

    @Override
    public void refreshChildren() {
        // Wrap is allowed only when the layout state does not forbid it and the linear view option
        // is on.
        wrapOption.option.setEnabled(!manager.layoutState.wrapDisabled && linearViewOption.getValue());
        // Linear view and circular overview are enabled only when one sequence is shown and it is
        // circular.
        linearViewOption.setEnabled(manager.isSingleSequence() && manager.sequenceVisibility.hasCircularSequence());
        circularOverviewOption.setEnabled(manager.isSingleSequence() && manager.sequenceVisibility.hasCircularSequence());
        super.refreshChildren();
    }


    @Override
    public String getIconName() {
        return "layout";
    }

    @Override
    public String getTooltip() {
        return "Layout";
    }

    private void addAminoAcidOptions(final SequenceDocumentInfo docInfo) {

        if (!docInfo.isProtein) {
            return;
        }

        // Only shown for protein documents; three-letter names depend on showing amino acids, and
        // both changes re-apply the layout.
        showAminoAcidsOption = addBooleanOption("showAminoAcids", "Show Amino Acids", true);
        showAminoAcidsOption.setDisabledValue(true);
        showAminoAcidsOption.addChangeListener(this::applyChanges);

        beginAlignHorizontally();
        // An empty label that indents the three-letter checkbox under its parent option.
        addLabel("     ");
        threeLetterOption = addBooleanOption("threeLetterAminoAcidsWhenZoomedIn", "Use three letters when zoomed in", true);
        threeLetterOption.setDescription("When zoomed in past 200%, use three letter amino acid names instead of single letter codes.");
        threeLetterOption.addChangeListener(this::applyChanges);
        threeLetterOption.setDisabledValue(false);
        endAlignHorizontally();

        showAminoAcidsOption.addDependent(threeLetterOption, true);
}

    private void addWrapOption(SequenceDocumentInfo docInfo) {
        final String sequenceNoun;
        // The noun follows the document kind: a contig gives "Wrap contig", an alignment "Wrap
        // alignment", and three plain sequences "Wrap sequences".
        if(docInfo.isContig) {
            sequenceNoun = "contig";
        }
        else if (docInfo.isAlignment){
            sequenceNoun = "alignment";
        }
        else {
            sequenceNoun = docInfo.sequenceCount > 1 ? "sequences" : "sequence";
        }
        // Wrapping is on by default only for a single sequence that is neither an alignment nor a
        // genome.
        wrapOption = new DependentOption<Boolean, BooleanOption>(addBooleanOption("wrap", "Wrap " + sequenceNoun, docInfo.sequenceCount == 1 && !docInfo.isAlignment && !docInfo.isGenome));
        wrapOption.option.setDisabledValue(false);
        wrapOption.option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(isVerticalCompressActive() != isVerticalCompressActive()) {
                    manager.initializeContigOrdering();
                }
                applyChanges();
                // Wrapping changes whether vertical compression is available, so the compression
                // controls are re-enabled after the change is applied.
                updateCompressionControls();
            }
        });
    }

    private void updateCompressionControls() {
        statesUpdated = true;
        verticalCompressOption.setEnabled(isVerticalCompressAvailable());
        linkPairedReadsOption.setEnabled(isVerticalCompressActive());
    }

    public boolean isVerticalCompressAvailable() {
        // Needs wrapping off and one of three cases: the contig ordering already holds fewer rows
        // than there are sequences, a contig has paired reads, or a contig or query-centric
        // alignment has no ordering yet.
        return !wrapOption.getValue() && (
                ((manager.contigOrdering != null && manager.contigOrdering.getRowCount() < manager.getSequenceCount())
                        || (manager.isContig() && manager.pairedReads.hasAnyPairedReads())
                        || (manager.isContig() || manager.isQueryCentricAlignment()) && manager.contigOrdering == null)
        );
    }

    public boolean isVerticalCompressActive() {
        // Also needs paired reads, so a compressed document without pairs counts as not active,
        // and the link options stay disabled.
        return verticalCompressOption.getValue() && isVerticalCompressAvailable() && manager.pairedReads.hasAnyPairedReads();
    }

    private boolean linkRefreshPending = false;

    private void addVerticalCompressOptions(final SequenceDocumentInfo docInfo) {

        final String unit = docInfo.isContig ? "contig" : "alignment";
        final String plural = docInfo.isContig ? "reads" : "sequences";

        boolean defaultCompress = false;
        // Compression is on by default for contigs with more than 30 reads (31 reads turns it on),
        // and for query-centric documents with more than 110 sequences or a Lastz result.
        if(docInfo.isContig && docInfo.sequenceCount > 30) {
            defaultCompress = true;
        }
        if(docInfo.isQueryCentric && (docInfo.sequenceCount > 110 || docInfo.isLastz)) {
            defaultCompress = true;
        }
        verticalCompressOption = addBooleanOption("verticallyCompressContig", verticalCompressPrefix + unit, defaultCompress);
        verticalCompressOption.setDescription("Vertically compresses the " + unit + " so that multiple " + plural
                + " can appear in the same horizontal row.");
        verticalCompressOption.setDisabledValue(false);
        // Visible only for contigs and query-centric documents; for other documents it stays
        // hidden.
        verticalCompressOption.setVisible(docInfo.isContig || docInfo.isQueryCentric);
        verticalCompressOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                linkRefreshPending = false;
                updateCompressionControls();
                if (isInitialized() && !linkRefreshPending) {
                    // The contig ordering is rebuilt only after initialization, since rows are
                    // laid out differently when compressed.
                    manager.initializeContigOrdering();
                }
                applyChanges();
            }
        });

        // The two link options share a row, and are visible, only for contigs that have paired
        // reads.
        final boolean hasPairedReads = docInfo.isContig && manager.pairedReads.hasAnyPairedReads();
        if(hasPairedReads) {
            beginAlignHorizontally(null, false);
        }
        linkPairedReadsOption = addBooleanOption("linkPairedReads", "Link paired reads", false);
        linkDistantReadsOption = addBooleanOption("linkDistantPairedReads", "Link distant reads", false);
        if(hasPairedReads) {
            endAlignHorizontally();
        }
        linkPairedReadsOption.setDisabledValue(false);
        linkDistantReadsOption.setDisabledValue(false);
        linkDistantReadsOption.setVisible(hasPairedReads);
        linkPairedReadsOption.setVisible(hasPairedReads);
        linkPairedReadsOption.setDescription("<html>Lays out nearby paired reads in the same row with a line drawn between them.<br>" +
                "If 'link distant reads' is off, then only reads under 3 times the expected distance will be linked.<br>" +
                "This setting requires 'Vertically compress contig' to be on.</html>");
        linkDistantReadsOption.setDescription("<html>Lays out all paired reads in the same row with a line drawn between them,<br>" +
                "including distant reads (those over 3 times the expected distance)</html>");
        // Shared by both link options: it enables "link distant" only while "link paired" is on,
        // rebuilds the contig ordering once initialized, and applies the change; it does nothing
        // once the manager is disposed.
        SimpleListener refreshListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                if (manager.isDisposed()) {
                    return;
                }
                linkRefreshPending = false;
                linkDistantReadsOption.setEnabled(linkPairedReadsOption.getValue());
                if (isInitialized() && !linkRefreshPending) {
                    linkRefreshPending = true;
                    manager.initializeContigOrdering();
                }
                applyChanges();
            }
        };
        linkPairedReadsOption.addChangeListener(refreshListener);
        linkDistantReadsOption.addChangeListener(refreshListener);
        // Sets the starting enabled state from the stored value, before any change event.
        linkDistantReadsOption.setEnabled(linkPairedReadsOption.getValue());
    }

    private boolean zoomedForCircular = false; // if user had to be zoomed in to use a circular view
    private boolean linearOverridden = false; // if user has overridden the forced linear view from using overview

    private void addCircularOptions(final SequenceDocumentInfo docInfo) {
        circularOverviewOption = addBooleanOption("circularOverview", "Circular Overview", false);
        circularOverviewOption.setEnabled(docInfo.isCircular && docInfo.isCircularAllowed);
        circularOverviewOption.setDisabledValue(false);
        circularOverviewOption.setVisible(!docInfo.isAlignment);
        circularOverviewOption.setDescription("Show a zoomed out overview to the left of circular sequences. " +
                "Use \"Circular Sequence\" in the \"Sequence\" menu to change the sequence topology.");
        // Ignored while the manager initializes or sets documents, so loading stored preferences
        // does not change zoom or the linear view.
        circularOverviewOption.addChangeListener(() -> {
            if (manager.isInitializing() || manager.isSettingDocuments()) {
                return;
            }

            manager.subViewer.reset();

            if (circularOverviewOption.getValue()) {
                // Turning the overview on while fully zoomed out zooms to 1.0 and remembers doing
                // so; turning it off zooms back to 0.0 only if the zoom is still exactly 1.0 and
                // this code made that zoom.
                if (manager.zoom.isFullyZoomedOut()) {
                    zoomedForCircular = true;
                    manager.zoom.setZoomLevel(1.0);
                } else {
                    zoomedForCircular = false;
                }
                // Turning the overview on also turns on linear view, unless the user turned linear
                // view off while the overview was on.
                if (!linearOverridden) {
                    linearViewOption.setValue(true);
                }
            } else {
                if (manager.zoom.zoomLevel == 1.0 && zoomedForCircular) {
                    manager.zoom.setZoomLevel(0.0);
                }
                linearViewOption.setValue(false);
            }
            savePreferencesIfNeeded();
        });

        linearViewOption  = addBooleanOption("linearViewOnCircular", "Linear view on circular sequences", false);
        linearViewOption.setEnabled(docInfo.isCircular && docInfo.isCircularAllowed);
        linearViewOption.setDisabledValue(true);
        linearViewOption.setVisible(docInfo.isCircular);
        linearViewOption.setDescription("View circular sequence as linear. Use \"Circular Sequence\" in the \"Sequence\" menu to change the sequence topology.");
        linearViewOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (circularOverviewOption.getValue()) {
                    // The override is tracked only while the overview is on; turning linear view
                    // off there sets it, and turning it back on clears it.
                    linearOverridden = !linearViewOption.getValue();
                }
                listeners.fire();
                applyChanges();
            }
        });
    }

    private void addTreeOptions(SequenceDocumentInfo docInfo) {
        // Tree options share one row only for documents with several sequences; otherwise they are
        // hidden.
        if(docInfo.isMultiple) {
            beginAlignHorizontally(null, false);
        }
        showTreeOption = addBooleanOption("showTree", "Show tree", true);
        showTreeOption.setDisabledValue(false);
        // Offered only when the sequence count is within the tree node limit; tree colors use
        // their own, separate limit below.
        showTreeOption.setEnabled(docInfo.isMultiple && docInfo.sequenceCount <= TreeLimits.getMaxNodesForTree());
        showTreeOption.setVisible(docInfo.isMultiple);
        showTreeOption.addChangeListener(changeListener);
        showTreeOption.setDescription("Shows the tree structure to the left of the sequence names. " +
                "Not available on trees over " + StringUtilities.commaFormat(TreeLimits.getMaxNodesForTree()) +" nodes.");

        fancyTreeOption = addBooleanOption("showFancyTree", "Show fancy tree", false);
        fancyTreeOption.setDisabledValue(false);
        // Fancy tree is always hidden and disabled here, but it still depends on show tree and
        // uses the shared change listener.
        fancyTreeOption.setVisible(false);
        fancyTreeOption.setEnabled(false);
        fancyTreeOption.addChangeListener(changeListener);
        showTreeOption.addDependent(fancyTreeOption, true);

        treeColorsOption = addBooleanOption("showTreeColors", "Use tree colors", true);
        treeColorsOption.setDescription("Colors the background of sequences according to the color assigned to nodes " +
                "in the tree viewer. Not available on trees over " + StringUtilities.commaFormat(TreeLimits.getMaxNodesForTreeColors()) + " nodes.");
        treeColorsOption.setVisible(docInfo.isMultiple);
        treeColorsOption.setEnabled(docInfo.isMultiple && docInfo.sequenceCount <= TreeLimits.getMaxNodesForTreeColors());
        treeColorsOption.setDisabledValue(false);
        treeColorsOption.addChangeListener(changeListener);

        if(docInfo.isMultiple) {
            endAlignHorizontally();
        }
    }

    private void addSpacesOptions(SequenceDocumentInfo docInfo) {
        beginAlignHorizontally(null, false);
        showSpacesOption = addBooleanOption("showSpaces", "Spaces every", false);
        // Group size defaults to 10 and is limited to 1 through 100.
        spaceFrequencyOption = addIntegerOption("frequencyOfSpaces", "", 10, 1, 100);
        spaceFrequencyOption.setPreferredWidth(50);
        showSpacesOption.addDependent(spaceFrequencyOption, true);
        addLabel(docInfo.getUnitName() + "s");
        endAlignHorizontally();
        showSpacesOption.addChangeListener(changeListener);
        spaceFrequencyOption.addChangeListener(changeListener);
        String description = "Groups " + docInfo.getUnitName() + "s together with spaces between groups.";
        // Spaces are tied to hide gaps with the value false, so they can only be used while gappy
        // sites are shown; the help text says so only when hide gaps exists.
        if(hideGapsOption != null) {
            hideGapsOption.addDependent(showSpacesOption, false);
            showSpacesOption.setDisabledValue(false);
            description = description + " This setting is only enabled when the setting to hide gappy sites is off";
        }
        // Spaces start disabled while masked sites are hidden; after that the masked change
        // listener keeps this state up to date.
        showSpacesOption.setEnabled(!isMaskedHidden());
        showSpacesOption.setDescription(description);
    }
    
    public boolean isLinkPairedReads() {
        // Without paired reads this returns false, whatever value is stored.
        if (!manager.pairedReads.hasAnyPairedReads()) {
            return false;
        }
        if (!statesUpdated) {
            updateCompressionControls();
        }

        // The lazy update first makes sure the enabled state has been synced with compression
        // availability.
        return (boolean)linkPairedReadsOption.getValue();
    }

    public boolean isVerticallyCompressed() {
        if (!statesUpdated) {
            updateCompressionControls();
        }
        return verticalCompressOption.getValue();
    }

    public boolean isLinearView() {
        return !linearViewOption.getValue();
    }

    /**
     * Listeners are fired after a linear view change, before the change is applied.
     */
    public void addLayoutChangeListener(SimpleListener listener) {
        listeners.add(listener);
    }
}

/*
 * Builds the "Layout" panel of the sequence viewer's options: circular and linear view, wrapping,
 * tree display, vertical compression with paired-read linking, hiding of gappy sites, hiding or
 * fading of masked sites, residue spacing and amino acids. The constructor adds the groups in a
 * fixed order, because later groups attach dependents and listeners to fields that earlier groups
 * create. Change listeners push the chosen values into the shared manager (gap hiding, annotation
 * timer, contig ordering, zoom) and save preferences. Enabled states are recomputed from the
 * editing, lock and wrap state by refreshOptions, updateChildren and the update helpers.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.common.text.StringComparators;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.GapHidingController;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.SequenceTreeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class SequenceViewerLayoutOptions extends AbstractSequenceViewerOptions {

    /**
     * Public label prefix; the compression checkbox label is this text followed by "contig" or
     * "alignment".
     */
    public static final String verticallyCompressLabel = "Vertically compress ";
    /**
     * Stays false until updatePairedReadOptions first runs; isLinkingPairedReads and
     * isVerticallyCompressed use it to compute the paired-read enabled states once before reading
     * values.
     */
    private boolean pairedReadsUpdated = false;

    /**
     * Holds listeners registered through addListener; they are fired only when the linear view
     * option changes.
     */
    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    /**
     * Other groups attach dependents and listeners to wrapOption.option, so it must exist before
     * addHideGapsOptions and addMaskedSitesOptions run.
     */
    public OptionWrapper<Boolean, BooleanOption> wrapOption;
    public BooleanOption showTreeOption;
    public BooleanOption showTreeColorsOption;
    public BooleanOption showFancyTreeOption;
    public BooleanOption verticallyCompressOption;
    public BooleanOption linkPairedReadsOption;
    public BooleanOption linkDistantReadsOption;
    public BooleanOption showAminoAcidsOption;
    public BooleanOption showSpacesOption;
    public IntegerOption spacesFrequencyOption;
    public BooleanOption linearViewOption;
    public BooleanOption circularOverviewOption;
    /**
     * These two gap options stay null for non-alignment documents, and the code that uses them
     * checks for that.
     */
    public BooleanOption hideGappyColumnsOption;
    public ComboBoxOption<HideGapsOptionValue> hideGapsThresholdOption;

    /**
     * Null for non-alignment documents; updateMaskedOptionsEnabled returns early in that case and
     * isHidingMaskedSites and isFadingMaskedSites check the combo for null.
     */
    public BooleanOption hideFadeMaskedOption;

    /**
     * The combo is built from the two instances below, and isHidingMaskedSites and
     * isFadingMaskedSites compare its value against them with equals.
     */
    private ComboBoxOption<Options.OptionValue> hideOrFadeOption;
    private Options.OptionValue hideOptionValue = new Options.OptionValue("Hide", "Hide");
    private Options.OptionValue fadeOptionValue = new Options.OptionValue("Fade", "Fade");;

    /**
     * Its choices are rebuilt whenever the visible annotations change.
     */
    private ComboBoxOption<Options.OptionValue> maskedTrackOption;
    private Options.Option maskedLabel;


    public SequenceViewerLayoutOptions(SequenceViewerDescriptor info, SequenceViewerManager manager) {
        super(info, manager);

        // Circular options come first because the wrap option is made dependent on
        // linearViewOption a few steps later.
        addCircularOptions(info);
        addWrapOption(info);
        addTreeOptions(info);
        addContigOptions(info);
        // The wrap option is made dependent on linear view being on; updateChildren applies the
        // same rule to wrap's enabled state.
        linearViewOption.addDependent(wrapOption.option, true);

        // Registers this panel with the query-centric controls, whose lock state feeds
        // updateHideGapsEnabled and updateMaskedOptionsEnabled.
        manager.queryCentricControls.addListener(this);

        // Gap hiding must be added before the spaces group, because addSpacesOptions makes the
        // spaces checkbox depend on hideGappyColumnsOption when it exists.
        addHideGapsOptions(info);
        addMaskedSitesOptions(info);
        addSpacesOptions(info);

        addAminoAcidsOption(info);
    }

    /**
     * Only alignments get this row, "Hide sites over [threshold] gaps". The checkbox defaults to
     * on for contigs, and the threshold defaults to 9000, shown as "90%".
     */
    private void addHideGapsOptions(SequenceViewerDescriptor info) {
        if(!info.alignment) {
            return;
        } else {
            beginAlignHorizontally(null, false);
            hideGappyColumnsOption = addBooleanOption("hideColumnsOfGaps",
                    "Hide sites over", info.contig);
            hideGapsThresholdOption = addComboBoxOption("hideColumnsOfGapsThreshold",
                    "", getHideGapsValues(), new HideGapsOptionValue(9000));
            addLabel("gaps").setFillHorizontalSpace(true);
            hideGappyColumnsOption.addDependent(hideGapsThresholdOption, true);
            String description =
                    "<html>" +
                    "Hides sites that have over this percentage of gaps, but never hides sites<br>" +
                    "where the reference sequence is a non-gap and never hides scaffolding gaps in<br>" +
                    "de novo contigs. This setting is only enabled when:<br>" +
                    "* Wrapping is off<br>" +
                    "* Editing mode is off<br>";
            if(manager.queryCentricControls.isHidingGapsInReference()) {
                description += "* When hide gaps in reference is off<br>";
            }
            description += "</html>";
            hideGappyColumnsOption.setDescription(description);
            hideGapsThresholdOption.setDescription(description);
            endAlignHorizontally();

            // Both controls share this listener, so changing either one resends the checkbox value
            // and the threshold to manager.gapHiding together.
            SimpleListener gapListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    savePreferencesIfNeeded();
                    manager.gapHiding.setGapHiding((Boolean)hideGappyColumnsOption.getValue(),
                            ((HideGapsOptionValue)hideGapsThresholdOption.getValue()).getPercentageTimes100());
                }
            };
            hideGappyColumnsOption.addChangeListener(gapListener);
            hideGapsThresholdOption.addChangeListener(gapListener);
            // Turning wrapping on disables the gap-hiding checkbox, since the description lists
            // wrapping off as a condition.
            wrapOption.option.addDependent(hideGappyColumnsOption, false);
            hideGappyColumnsOption.setDisabledValue(false);
            // Enablement is set first, then the listener runs once so the gap controller receives
            // the initial or restored values without waiting for a change.
            updateHideGapsEnabled();
            gapListener.objectChanged();
        }
    }

    /**
     * Call after editing mode or the query-centric lock changes; each helper does nothing when its
     * group was not built.
     */
    public void refreshOptions() {
        updateHideGapsEnabled();
        updateMaskedOptionsEnabled();
    }

    private void updateHideGapsEnabled() {
        if(hideGappyColumnsOption != null) {
            // Enabled only when the viewer is not in editing mode and the query-centric controls
            // are not locked.
            hideGappyColumnsOption.setEnabled(!manager.editing.isEditing() && !manager.queryCentricControls.isLocked());
        }
    }

    /**
     * Creates new value objects on each call, one for each entry of
     * GapHidingController.thresholdSteps, kept in step order.
     */
    private static List<HideGapsOptionValue> getHideGapsValues() {
        List<HideGapsOptionValue> values = new ArrayList<HideGapsOptionValue>();
        for(int threshold : GapHidingController.thresholdSteps) {
            values.add(new HideGapsOptionValue(threshold));
        }
        return values;
    }

    /**
     * Searches the threshold steps linearly; returns false and leaves the combo untouched when
     * percentageTimes100 is not one of the steps.
     */
    public boolean selectHideGapsValue(int percentageTimes100) {
        for(HideGapsOptionValue value : getHideGapsValues()) {
            if(value.getPercentageTimes100() == percentageTimes100) {
                hideGapsThresholdOption.setValue(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a gap threshold in hundredths of a percent; the option name is the raw integer as
     * text and the label is the formatted percentage.
     */
    public static class HideGapsOptionValue extends OptionValue {
        private final int percentageTimes100;

        private HideGapsOptionValue(int percentageTimes100) {
            super("" + percentageTimes100, formatPercentage(percentageTimes100) + "%");
            this.percentageTimes100 = percentageTimes100;
        }

        /**
         * Shows whole percent up to 99%, one decimal up to 99.9% and two decimals above: 9000
         * gives "90", 9950 gives "99.5" (50 / 10 = 5), 9995 gives "99.95".
         */
        private static String formatPercentage(int percentageTimes100) {
            if(percentageTimes100 <= 100 * 99) {
                return(percentageTimes100 / 100) + "";
            }
            // 9990 is 99.9%, the largest value a single decimal can show.
            if(percentageTimes100 <= 100*100 - 10) {
                return (percentageTimes100 / 100) + "." + (percentageTimes100 % 100 / 10);
            }
            return (percentageTimes100 / 100) + "." + (percentageTimes100 % 100);
        }

        public int getPercentageTimes100() {
            return percentageTimes100;
        }
    }

    /**
     * Only alignments get this row: a checkbox, a Fade/Hide combo, a "masked sites:" label and a
     * masked-track combo. The defaults are checkbox on and Fade.
     */
    private void addMaskedSitesOptions(SequenceViewerDescriptor info) {
        if(!info.alignment) {
            return;
        }

        beginAlignHorizontally(null, false);
        hideFadeMaskedOption = addBooleanOption("hideFadeMaskedCheckboxOption", "", true);
        hideFadeMaskedOption.setDisabledValue(false);
        hideOrFadeOption = addComboBoxOption("hideOrFadeOption", "", Arrays.asList(fadeOptionValue,
                hideOptionValue), fadeOptionValue);
        hideOrFadeOption.setDisabledValue(fadeOptionValue);
        maskedLabel = addLabel("masked sites:");
        List<Options.OptionValue> maskedTrackValues = getMaskedTrackValues(true);
        // getMaskedTrackValues(true) adds "No Track" when there are no named tracks, so the list
        // always has an entry for get(0).
        maskedTrackOption = addComboBoxOption("maskedTrackOption", "", maskedTrackValues, maskedTrackValues.get(0));
        // Restoring defaults does not reset the chosen track.
        maskedTrackOption.setRestoreDefaultApplies(false);
        hideFadeMaskedOption.addDependent(maskedTrackOption, true);
        if(SystemUtilities.isWindows()) {
            addLabel(" ");
        }
        endAlignHorizontally();

        // Saves preferences, restarts the annotation timer, forces gap hiding while masked sites
        // are hidden, disables residue spaces while hiding, then repaints.
        SimpleListener maskedListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                savePreferencesIfNeeded();
                manager.annotationTimer.restart();
                manager.gapHiding.setForceHide(isHidingMaskedSites());
                // During construction showSpacesOption is still null because the spaces group is
                // added later; addSpacesOptions applies the same hiding rule itself.
                if(showSpacesOption != null) {
                    showSpacesOption.setEnabled(!isHidingMaskedSites());
                }
                manager.repaintCanvas();
            }
        };
        hideFadeMaskedOption.addChangeListener(maskedListener);
        hideOrFadeOption.addChangeListener(maskedListener);
        // Picking Hide or Fade in the combo also ticks the checkbox, except in sequence-list mode.
        hideOrFadeOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(manager.isSequenceListMode()) {
                    return;
                }
                hideFadeMaskedOption.setValue(true);
            }
        });
        maskedTrackOption.addChangeListener(maskedListener);
        // Wrap changes recompute enablement, because the Hide/Fade combo requires wrapping off.
        wrapOption.option.addChangeListener(this::updateMaskedOptionsEnabled);
        String maskedOptionDescription =
                "<html>" +
                "Hide or fade masked sites. This setting is only enabled when:<br>"+
                "* There are <i>Masked</i> annotations on the consensus sequence.<br><br>" +
                "The option to fade (rather than hide) is only functional when:<br>"+
                "* Zoomed in far enough such that there are under approximately " +
                manager.painterState.actions.maxVisibleSequences + " visible sequences.<br><br>"+
                "The option to hide (rather than fade) masked sites is only enabled when:<br>"+
                "* Wrapping is off<br>" +
                "* Editing mode is off<br>";
        if(manager.queryCentricControls.isHidingGapsInReference()) {
            maskedOptionDescription += "* When hide gaps in reference is off<br>";
        }
        maskedOptionDescription+= "</html>";

        hideFadeMaskedOption.setDescription(maskedOptionDescription);
        hideOrFadeOption.setDescription(maskedOptionDescription);
        maskedTrackOption.setDescription(maskedOptionDescription);
        maskedTrackOption.setFillHorizontalSpace(true);
        maskedTrackOption.setPreferredWidth(50);
        maskedLabel.setDescription(maskedOptionDescription);
        updateMaskedOptionsEnabled();
        // Run once so gap forcing, the spaces state and the repaint reflect the initial values.
        maskedListener.objectChanged();
        
        // Rebuilds the track choices when the visible annotations change, then recomputes which
        // masked controls are enabled.
        manager.propertyRetriever.addVisibleAnnotationsChangedListener(() -> {
            maskedTrackOption.setPossibleValues(getMaskedTrackValues(true));
            updateMaskedOptionsEnabled();
        });
    }

    /**
     * Looks at the consensus track list (index -1) and collects each track with at least one
     * "Masked" annotation, counted without regard to type visibility. The LinkedHashSet keeps
     * first-seen order and drops repeated names; the result is empty when there is no consensus
     * list.
     */
    public Set<String> getMaskedTrackNames() {
        Set<String> trackNames = new LinkedHashSet<String>();
        AnnotationTrackList consensus = manager.annotations.getTrackList(-1);
        if(consensus != null) {
            for(SequenceViewerAnnotationTrack track : consensus.getTracks()) {
                if(track.countVisible("Masked",
                        SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).count > 0) {
                    trackNames.add(track.getName());
                }
            }
        }
        return trackNames;
    }

    /**
     * Sorts the track names and prepends "No Track" when addIfNone is set and there are no names,
     * or when "Masked" annotations on the consensus match "No Track". For example, tracks "B" and
     * "A" plus such annotations give ["No Track", "A", "B"]. With addIfNone false and nothing
     * masked, the list is empty.
     */
    private List<Options.OptionValue> getMaskedTrackValues(boolean addIfNone) {
        Set<String> trackNames = getMaskedTrackNames();
        List<String> sortedNames = new ArrayList<String>(trackNames);
        sortedNames.sort(StringComparators.comparator());
        if((addIfNone && sortedNames.isEmpty()) ||
                manager.annotations.countMatching("Masked",
                        -1, "No Track", true) > 0) {
            sortedNames.add(0, "No Track");
        }
        List<Options.OptionValue> options = new ArrayList<Options.OptionValue>();
        for(String name : sortedNames) {
            options.add(new Options.OptionValue(name, name));
        }
        return options;
    }

    private void updateMaskedOptionsEnabled() {
        if(hideFadeMaskedOption == null) {
            return;
        }
        boolean enableMask = !manager.editing.isEditing() && !manager.queryCentricControls.isLocked() &&
                !wrapOption.option.getValue();
        // The track combo is enabled only when there is a real choice, meaning more than one
        // entry.
        maskedTrackOption.setEnabled(maskedTrackOption.getPossibleOptionValues().size() > 1);

        // Passing false keeps the placeholder "No Track" from counting. The checkbox and label
        // need only masked annotations, while Hide/Fade also needs editing off, no lock and
        // wrapping off.
        boolean maskedTracksAvailable = getMaskedTrackValues(false).size() > 0;
        hideFadeMaskedOption.setEnabled(maskedTracksAvailable);
        hideOrFadeOption.setEnabled(maskedTracksAvailable && enableMask);
        maskedLabel.setEnabled(maskedTracksAvailable);
    }

    public String getSelectedMaskedTrack() {
        return maskedTrackOption.getValueAsString();
    }

    /**
     * Returns true only if the combo now holds exactly trackName.
     */
    public boolean selectMaskedTrack(String trackName) {
        maskedTrackOption.setValueFromString(trackName);
        return getSelectedMaskedTrack().equals(trackName);
    }

    /**
     * Hiding needs both the Hide value and the checkbox ticked; the null check covers
     * non-alignment documents.
     */
    public boolean isHidingMaskedSites() {
        return hideOrFadeOption != null && hideOrFadeOption.getValue().equals(hideOptionValue) &&
                hideFadeMaskedOption.getValue();
    }

    public boolean isFadingMaskedSites() {
        return hideOrFadeOption != null && hideOrFadeOption.getValue().equals(fadeOptionValue) &&
                hideFadeMaskedOption.getValue();
    }

    /**
     * Compares trackName with the selected track's string value.
     */
    public boolean isFadingMaskedTrack(String trackName) {
        return isFadingMaskedSites() && getSelectedMaskedTrack().equals(trackName);
    }

    public boolean isHidingMaskedTrack(String trackName) {
        return isHidingMaskedSites() && getSelectedMaskedTrack().equals(trackName);
    }

    /**
     * Ticks the checkbox before choosing Hide.
     */
    public void setHideMaskedSites() {
        hideFadeMaskedOption.setValue(true);
        hideOrFadeOption.setValue(hideOptionValue);
    }

    public void setFadeMaskedSites() {
        hideFadeMaskedOption.setValue(true);
        hideOrFadeOption.setValue(fadeOptionValue);
    }

    public void disableMaskedSites() {
        hideFadeMaskedOption.setValue(false);
    }

    /**
     * Wrap is enabled only when the viewer is not read-only and linear view is on. Linear view and
     * circular overview are enabled only when circular display is supported and the sequence
     * filter has a filter. The superclass update runs last.
     */
    @Override
    public void updateChildren() {
        wrapOption.option.setEnabled(!manager.viewerStatistics.readOnly &&
                linearViewOption.getValue());
        linearViewOption.setEnabled(manager.isCircularSupported() && manager.sequenceFilter.hasFilter());
        circularOverviewOption.setEnabled(manager.isCircularSupported() && manager.sequenceFilter.hasFilter());
        super.updateChildren();
    }

    @Override
    public String getLabel() {
        return "layout";
    }

    @Override
    public String getSubtitle() {
        return "Layout";
    }

    /**
     * Only protein documents get this checkbox, which defaults to on.
     */
    private void addAminoAcidsOption(SequenceViewerDescriptor info) {
        if(!info.protein) {
            return;
        }
        showAminoAcidsOption = addBooleanOption("showAminoAcids", "Show Amino Acids", true);
        showAminoAcidsOption.setDisabledValue(true);
        showAminoAcidsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                SequenceViewerLayoutOptions.this.onOptionsChanged();
            }
        });
    }

    /**
     * The label noun is chosen in order contig, alignment, several sequences, one sequence.
     * Wrapping defaults to on only for a single sequence that is neither an alignment nor a
     * genome.
     */
    private void addWrapOption(final SequenceViewerDescriptor info) {
        String type;
        if(info.contig) {
            type = "contig";
        } else if(info.alignment) {
            type = "alignment";
        } else if(info.sequenceCount > 1) {
            type = "sequences";
        } else {
            type = "sequence";
        }
        wrapOption = new OptionWrapper<Boolean, BooleanOption>(addBooleanOption("wrap", "Wrap " + type,
                info.sequenceCount == 1 && !info.alignment && !info.genome));
        wrapOption.option.setDisabledValue(false);
        // Wrapping affects whether compression is possible, so the paired-read controls are
        // refreshed after each change.
        wrapOption.option.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(canLinkPairedReads() != canLinkPairedReads()) {
                    manager.initializeContigOrdering();
                }
                onOptionsChanged();
                updatePairedReadOptions();
            }
        });
    }

    /**
     * Marks the paired-read state as computed, then enables compression and linking by the current
     * rules.
     */
    private void updatePairedReadOptions() {
        pairedReadsUpdated = true;
        verticallyCompressOption.setEnabled(canVerticallyCompress());
        linkPairedReadsOption.setEnabled(canLinkPairedReads());
    }

    /**
     * Requires wrapping off plus one of three cases: the contig ordering has fewer rows than
     * sequences, a contig has paired reads, or a contig or query-centric view has no ordering yet.
     * Since && binds tighter than ||, the last case reads (contig or query-centric) and no
     * ordering. Example: wrap off with 40 ordered rows for 100 sequences gives true.
     */
    public boolean canVerticallyCompress() {
        return !wrapOption.getValue() &&
                ((manager.contigOrdering != null && manager.contigOrdering.getCount() < manager.getSequenceCount()) ||
                        (manager.isContig() && manager.pairedReads.hasAnyPairedReads()) ||
                        (manager.isContig() || manager.isQueryCentric()) && manager.contigOrdering == null);
    }

    /**
     * Needs the compression checkbox ticked, compression possible and at least one paired read.
     */
    public boolean canLinkPairedReads() {
        return verticallyCompressOption.getValue() && canVerticallyCompress() &&
                manager.pairedReads.hasAnyPairedReads();
    }

    /**
     * Cleared at the start of each compression or read-pair change; the read-pair listener sets it
     * just before rebuilding the contig ordering.
     */
    private boolean layoutPending = false;

    /**
     * Compression defaults to on for contigs over 30 reads, and for query-centric views over 110
     * sequences or with lastz. For example, a 31-read contig gives true, and a 50-sequence
     * query-centric view without lastz gives false.
     */
    private void addContigOptions(final SequenceViewerDescriptor info) {
        String type = info.contig ? "contig" : "alignment";
        String objects = info.contig ? "reads" : "sequences";

        boolean verticallyCompress = false;
        if(info.contig && info.sequenceCount > 30) {
            verticallyCompress = true;
        }
        if(info.queryCentric && (info.sequenceCount > 110 || info.lastz)) {
            verticallyCompress = true;
        }
        verticallyCompressOption = addBooleanOption("verticallyCompressContig",
                verticallyCompressLabel + type, verticallyCompress);
        verticallyCompressOption.setDescription("Vertically compresses the " + type + " so that multiple " + objects +
                " can appear in the same horizontal row.");
        verticallyCompressOption.setDisabledValue(false);
        // The checkbox is always created because other methods read it, but it is shown only for
        // contigs and query-centric views.
        verticallyCompressOption.setVisible(info.contig || info.queryCentric);
        
        verticallyCompressOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                layoutPending = false;
                updatePairedReadOptions();
                // The ordering is rebuilt only once the panel is initialized, so changes during
                // construction do not trigger a layout.
                if (SequenceViewerLayoutOptions.this.isInitialized() && !layoutPending) {
                    manager.initializeContigOrdering();
                }
                onOptionsChanged();
            }
        });

        // Both link checkboxes are always created because other methods read them; they are shown,
        // in one row, only for contigs that have paired reads.
        boolean linkReads = info.contig && manager.pairedReads.hasAnyPairedReads();
        if(linkReads) {
            beginAlignHorizontally(null, false);
        }
        linkPairedReadsOption = addBooleanOption("linkPairedReads", "Link paired reads", false);
        linkDistantReadsOption = addBooleanOption("linkDistantPairedReads", "Link distant reads", false);
        if(linkReads) {
            endAlignHorizontally();
        }
        linkPairedReadsOption.setDisabledValue(false);
        linkDistantReadsOption.setDisabledValue(false);

        linkDistantReadsOption.setVisible(linkReads);
        linkPairedReadsOption.setVisible(linkReads);

        linkPairedReadsOption.setDescription("<html>" +
                "Lays out nearby paired reads in the same row with a line drawn between them.<br>" +
                "If 'link distant reads' is off, then only reads under 3 times the expected distance will be linked.<br>" +
                "This setting requires 'Vertically compress contig' to be on.</html>");
        linkDistantReadsOption.setDescription("<html>" +
                "Lays out all paired reads in the same row with a line drawn between them,<br>" +
                "including distant reads (those over 3 times the expected distance)</html>");
        SimpleListener readPairListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Changes that arrive after the manager is disposed are ignored.
                if (manager.isDisposed()) {
                    return;
                }
                layoutPending = false;
                // Distant linking can be chosen only while paired-read linking is on; the last
                // line of this method applies the same rule at start-up.
                linkDistantReadsOption.setEnabled(linkPairedReadsOption.getValue());
                if (SequenceViewerLayoutOptions.this.isInitialized() && !layoutPending) {
                    layoutPending = true;
                    manager.initializeContigOrdering();
                }
                onOptionsChanged();
            }
        };
        linkPairedReadsOption.addChangeListener(readPairListener);
        linkDistantReadsOption.addChangeListener(readPairListener);
        linkDistantReadsOption.setEnabled(linkPairedReadsOption.getValue());
    }

    /**
     * Records whether turning the overview on changed the zoom to 1.0, so that turning it off
     * returns to 0.0 only in that case.
     */
    private boolean zoomedForOverview = false;

    private void addCircularOptions(final SequenceViewerDescriptor info) {
        circularOverviewOption = addBooleanOption("circularOverview",
                "Circular Overview", false);
        circularOverviewOption.setEnabled(info.circularSupported && info.circular);
        circularOverviewOption.setDisabledValue(false);
        circularOverviewOption.setVisible(!info.alignment);
        circularOverviewOption.setDescription("Show a zoomed out overview to the left of circular sequences." +
                        " Use \"Circular Sequence\" in the \"Sequence\" menu to change the sequence topology.");
        circularOverviewOption.addChangeListener(() -> {
            // Ignored in sequence-list mode and while reparsing.
            if(manager.isSequenceListMode() || manager.isReparsing()) {
                return;
            }
            manager.subViewer.updateViewer();
            // Example: with the overview turned on while zoom.isCircularOverview() holds, the zoom
            // becomes 1.0 and the flag is set. Turning it off while still at 1.0 goes back to 0.0.
            // If the user zoomed in between, the level is not 1.0 and stays as it is.
            if(circularOverviewOption.getValue()) {
                if(manager.zoom.isCircularOverview()) {
                    zoomedForOverview = true;
                    manager.zoom.setLevel(1.0);
                }
                else {
                    zoomedForOverview = false;
                }
            } else {
                if(manager.zoom.level == 1.0 && zoomedForOverview) {
                    manager.zoom.setLevel(0.0);
                }
            }
            savePreferencesIfNeeded();
        });

        // Shown only when circular display is supported, and enabled only for circular sequences.
        linearViewOption = addBooleanOption("linearViewOnCircular",
                "Linear view on circular sequences", false);
        linearViewOption.setEnabled(info.circularSupported && info.circular);
        linearViewOption.setDisabledValue(true);
        linearViewOption.setVisible(info.circularSupported);
        linearViewOption.setDescription("View circular sequence as linear. Use \"Circular Sequence\" in the \"Sequence\" menu to change the sequence topology.");
        linearViewOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Listeners registered through addListener are told before the general
                // options-changed handling runs.
                listenerManager.fire();
                onOptionsChanged();
            }
        });
    }

    /**
     * The tree and tree-color checkboxes share one row when the document has a tree. Each is
     * enabled only up to its own sequence limit from SequenceTreeLayout.
     */
    private void addTreeOptions(final SequenceViewerDescriptor info) {
        if (info.hasTree) {
            beginAlignHorizontally(null, false);
        }
        showTreeOption = addBooleanOption("showTree", "Show tree", true);
        showTreeOption.setDisabledValue(false);
        showTreeOption.setEnabled(info.hasTree && info.sequenceCount <= SequenceTreeLayout.getMaxTreeSequences());
        showTreeOption.setVisible(info.hasTree);
        showTreeOption.addChangeListener(optionsChangedListener);
        showTreeOption.setDescription("Shows the tree structure to the left of the sequence names. Not available on trees over " + StringUtilities.commaFormat(SequenceTreeLayout.getMaxTreeSequences()) + " nodes.");

        showFancyTreeOption = addBooleanOption("showFancyTree", "Show fancy tree", false);
        showFancyTreeOption.setDisabledValue(false);
        // Always hidden and disabled here, and made dependent on "Show tree".
        showFancyTreeOption.setVisible(false);
        showFancyTreeOption.setEnabled(false);
        showFancyTreeOption.addChangeListener(optionsChangedListener);
        showTreeOption.addDependent(showFancyTreeOption, true);

        showTreeColorsOption = addBooleanOption("showTreeColors", "Use tree colors", true);
        showTreeColorsOption.setDescription("Colors the background of sequences according to the color assigned to nodes in the tree viewer. Not available on trees over " + StringUtilities.commaFormat(SequenceTreeLayout.getMaxColoredSequences()) + " nodes.");
        showTreeColorsOption.setVisible(info.hasTree);
        showTreeColorsOption.setEnabled(info.hasTree && info.sequenceCount <= SequenceTreeLayout.getMaxColoredSequences());
        showTreeColorsOption.setDisabledValue(false);
        showTreeColorsOption.addChangeListener(optionsChangedListener);
        if (info.hasTree) {
            endAlignHorizontally();
        }
    }

    /**
     * Builds the row "Spaces every [n] residues", where n defaults to 10 and ranges from 1 to 100.
     */
    private void addSpacesOptions(SequenceViewerDescriptor info) {
        beginAlignHorizontally(null, false);
        showSpacesOption = addBooleanOption("showSpaces", "Spaces every", false);
        spacesFrequencyOption = addIntegerOption("frequencyOfSpaces", "", 10, 1, 100);
        spacesFrequencyOption.setPreferredWidth(50);
        showSpacesOption.addDependent(spacesFrequencyOption, true);
        addLabel(info.getResidueName() + "s");
        endAlignHorizontally();
        showSpacesOption.addChangeListener(optionsChangedListener);
        spacesFrequencyOption.addChangeListener(optionsChangedListener);
        String description = "Groups " + info.getResidueName() + "s together with spaces between groups.";
        // When gap hiding exists, spaces depend on it being off, and the description says so.
        if(hideGappyColumnsOption != null) {
            hideGappyColumnsOption.addDependent(showSpacesOption, false);
            showSpacesOption.setDisabledValue(false);
            description += " This setting is only enabled when the setting to hide gappy sites is off";
        }
        // Same rule as the masked listener: no spaces while masked sites are hidden.
        showSpacesOption.setEnabled(!isHidingMaskedSites());
        showSpacesOption.setDescription(description);
    }

    /**
     * Returns false when there are no paired reads; otherwise computes the enabled states once if
     * needed, then returns the checkbox value.
     */
    public boolean isLinkingPairedReads() {
        if(!manager.pairedReads.hasAnyPairedReads()) {
            return false;
        }
        if(!pairedReadsUpdated) {
            updatePairedReadOptions();
        }
        return linkPairedReadsOption.getValue();
    }

    public boolean isVerticallyCompressed() {
        if(!pairedReadsUpdated) {
            updatePairedReadOptions();
        }
        return verticallyCompressOption.getValue();
    }

    /**
     * The layout is circular exactly when the linear view option is off.
     */
    public boolean isCircularLayout() {
        return !linearViewOption.getValue();
    }

    /**
     * Listeners added here are fired on each linear view change.
     */
    public void addListener(SimpleListener listener) {
        listenerManager.add(listener);
    }
}

/*
 * Builds the layout settings for the sequence viewer: wrapping, tree display, vertical contig
 * compression with paired-read linking, linear view of circular sequences, hiding bases, and
 * spaces every n residues. The constructor adds the options in a fixed order and inserts the
 * query-centric controls between the linear-view and spacing options. Each option's change
 * listener reports through settingsChanged, and some also ask the controller to rebuild the contig
 * ordering. Compression and read linking depend on wrap being off and on the controller's contig
 * ordering and paired-read state, so their enabled flags are recomputed on first read and after
 * each wrap or compression change. Changes to the linear-view option are broadcast to registered
 * circularity listeners.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class SequenceViewerLayoutOptions extends AbstractSequenceViewerOptions {

    /**
     * Whether to wrap sequences from the beginning of the row after they go off the very right hand end.
     */
    public OverridableOptionValue<Boolean, Options.BooleanOption> wrap;

    public Options.BooleanOption showTree;
    public Options.BooleanOption showFancyTree;


    public Options.BooleanOption compressContig;
    public Options.BooleanOption linkPairedReads;
    public Options.BooleanOption linkDistantPairedReads;
    public Options.BooleanOption hideBases;
    public Options.BooleanOption showSpaces;
    public Options.BooleanOption linearView;
    public Options.IntegerOption frequencyOfSpaces;

    /**
     * Set once checkCompressContigOptionEnabled has run. The isLinkPairedReads and
     * isCompressContig getters use it to work out enablement on first read, before any wrap or
     * compression change has done so.
     */
    private boolean isCompressContigInitialized = false;

    /**
     * Listeners added through addCircularityListener; they fire on every linear-view change,
     * before settingsChanged.
     */
    private final SimpleListenerManager circularityListeners = new SimpleListenerManager();
    /**
     * Set through setComplementAndTranslationOptions. The hide-bases listener dereferences it, so
     * it must be set before that option changes.
     */
    private SequenceViewDisplayOptions complementAndTranslation;

    /**
     * Order matters here. Wrap is created before the linear-view option because
     * addLinearViewOnCircularSequencesOption makes wrap.option one of its dependents. The
     * query-centric controls are added at this point so they sit between the linear-view and
     * spacing options.
     */
    public SequenceViewerLayoutOptions(SequenceDescriptor descriptor, SequenceViewerController manager) {
        super(descriptor, manager);
        addWrappingOption(descriptor);
        addShowTreeOption(descriptor);
        addCompressContigOption(descriptor);
        addLinearViewOnCircularSequencesOption(descriptor);
        manager.queryControls.addToLayoutOptions(this);
        addShowSpacesOptions(descriptor);
        addHideBasesAndResiduesOption(descriptor);
    }

    @Override
    public void circularityChanged() {
        // Wrap is enabled only when the controller's stats report a non-circular sequence and
        // linear view is on. Linear view itself is enabled only for a single sequence whose
        // circular view is available.
        wrap.option.setEnabled(!manager.stats.circular && (Boolean) linearView.getValue());
        linearView.setEnabled(manager.isSingleSequence() && manager.visibilityModel.isCircularViewAvailable());
        super.circularityChanged();
    }

    @Override
    public String getName() {
        return "layout";
    }

    @Override
    public String getLabel() {
        return "Layout";
    }

    private void addHideBasesAndResiduesOption(SequenceDescriptor descriptor) {
        // The label drops "bases" for protein documents. The option is given false as its disabled
        // value.
        hideBases = (Options.BooleanOption) addBooleanOption("hideBases", descriptor.protein ? "Hide residues" : "Hide bases and residues", false);
        hideBases.setProOnly(true);
        hideBases.setDisabledValue(false);
        hideBases.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                // Pushes the new state to the complement and translation options, which must
                // already have been supplied.
                complementAndTranslation.setHidingBases((Boolean) hideBases.getValue());
            }
        });
    }

    private void addWrappingOption(SequenceDescriptor descriptor) {
        // Label examples: a contig gives "Wrap contig", a non-contig alignment gives "Wrap
        // alignment", three plain sequences give "Wrap sequences" and one gives "Wrap sequence".
        String wrapLabel = descriptor.contig ?
                "contig" : descriptor.alignment ?
                    "alignment" : descriptor.sequenceCount > 1 ?
                        "sequences" : "sequence";
        // Wrap starts on only for a single sequence that is not an alignment. Alignments and
        // multi-sequence documents start unwrapped.
        wrap = new OverridableOptionValue<Boolean, Options.BooleanOption>(addBooleanOption("wrap", "Wrap " + wrapLabel, descriptor.sequenceCount == 1 && !descriptor.alignment));
        wrap.option.setDisabledValue(false);
        wrap.option.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if (allowLinkPairedReads() != allowLinkPairedReads()) {
                    manager.initContigOrdering();
                }
                settingsChanged();
                // Wrapping feeds allowVerticallyCompressingContig, so the compress and link
                // options' enabled states are recomputed after each wrap change.
                checkCompressContigOptionEnabled();
            }
        });
    }

    /**
     * Marks the lazy setup as done and recomputes enablement. It needs compressContig and
     * linkPairedReads to exist, which holds once addCompressContigOption has run in the
     * constructor.
     */
    private void checkCompressContigOptionEnabled() {
        isCompressContigInitialized = true;
        compressContig.setEnabled(allowVerticallyCompressingContig());
        linkPairedReads.setEnabled(allowLinkPairedReads());
    }

    /**
     * True when wrap is off and one of three cases holds. Either a contig ordering exists with
     * fewer entries than there are sequences (for example 12 entries for 40 sequences), or the
     * document is a contig with any paired reads, or it is a contig whose ordering is still null.
     */
    public boolean allowVerticallyCompressingContig() {
        return !wrap.getValue() &&
                (
                (
                        manager.contigOrdering != null && manager.contigOrdering.size() < manager.getSequenceCount()
                ) ||
                (
                        manager.isContig() && manager.pairedReads.hasAnyPairedReads()
                ) ||
                (
                        manager.isContig() && manager.contigOrdering == null
                )
                );
    }
    /**
     * Linking needs compression switched on, compression allowed, and at least one paired read
     * present.
     */
    public boolean allowLinkPairedReads() {
        return (Boolean) compressContig.getValue() && allowVerticallyCompressingContig() && manager.pairedReads.hasAnyPairedReads();
    }

    /**
     * Cleared at the start of the compression and paired-read listeners; the paired-read listener
     * sets it just before asking the controller to rebuild the contig ordering.
     */
    private boolean initializeContigOrderingCalled = false;

    private void addCompressContigOption(SequenceDescriptor descriptor) {
        // Compression starts on only for contigs with more than 30 sequences, so it is on for 31
        // reads and off for 30. The option is shown only for contigs.
        compressContig = (Options.BooleanOption) addBooleanOption("verticallyCompressContig", "Vertically compress contig", descriptor.contig && descriptor.sequenceCount > 30);
        compressContig.setProOnly(true);
        compressContig.setDescription("Vertically compresses the contig so that multiple reads can appear in the same horizontal row.");
        compressContig.setDisabledValue(false);
        compressContig.setVisible(descriptor.contig);
        compressContig.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                initializeContigOrderingCalled = false;
                checkCompressContigOptionEnabled();
                // Skipped until isInitialized() reports true, so changes made before then do not
                // rebuild the contig ordering.
                if(isInitialized() && !initializeContigOrderingCalled) {
                    manager.initContigOrdering();
                }
                settingsChanged();
            }
        });

        // When a contig has paired reads, the two link options are laid out on one row; otherwise
        // they are hidden.
        boolean hasPairedReads = descriptor.contig && manager.pairedReads.hasAnyPairedReads();
        if(hasPairedReads) {
            beginAlignHorizontally(null, false);
        }
        linkPairedReads = (Options.BooleanOption) addBooleanOption("linkPairedReads", "Link paired reads", true);
        linkDistantPairedReads = (Options.BooleanOption) addBooleanOption("linkDistantPairedReads", "Link distant reads", false);
        if(hasPairedReads) {
            endAlignHorizontally();
        }
        linkPairedReads.setProOnly(true);
        linkDistantPairedReads.setProOnly(true);
        linkPairedReads.setDisabledValue(false);
        linkDistantPairedReads.setDisabledValue(false);
        linkDistantPairedReads.setVisible(hasPairedReads);
        linkPairedReads.setVisible(hasPairedReads);
        linkPairedReads.setDescription("Lays out paired reads in the same row with a line drawn between them. This setting requires that the contig be vertically compressed.");
        linkDistantPairedReads.setDescription("Lays out paired reads greater than 3 times the expected distance in the same row with a line drawn between them.");
        // Shared by both link options. It returns early once the controller is disposed, and keeps
        // the distant option enabled only while linking is on.
        SimpleListener pairedReadsListener = new SimpleListener() {
            public void objectChanged() {
                if(manager.isDisposed()) {
                    return;
                }
                initializeContigOrderingCalled = false;
                linkDistantPairedReads.setEnabled(linkPairedReads.getValue());
                if(isInitialized() && !initializeContigOrderingCalled) {
                    initializeContigOrderingCalled = true;
                    manager.initContigOrdering();
                }
                settingsChanged();
            }
        };
        linkPairedReads.addChangeListener(pairedReadsListener);
        linkDistantPairedReads.addChangeListener(pairedReadsListener);
        // Aligns the distant option's enabled state with the link option's starting value, since
        // the listener has not fired yet.
        linkDistantPairedReads.setEnabled(linkPairedReads.getValue());
    }

    private void addLinearViewOnCircularSequencesOption(SequenceDescriptor descriptor) {
        linearView = (Options.BooleanOption) addBooleanOption("linearViewOnCircular", "Linear view on circular sequences", false);
        // Enabled only for circular sequences whose descriptor allows circular display, and shown
        // for any circular sequence. Its disabled value is true, which isShowCircular reads as not
        // circular.
        linearView.setEnabled(descriptor.circular && descriptor.circularAllowed);
        linearView.setDisabledValue(true);
        linearView.setVisible(descriptor.circular);
        linearView.setProOnly(true);
        linearView.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                circularityListeners.fire();
                settingsChanged();
            }
        });
        // Makes wrap a dependent of linear view, which is why wrap has to be created before this
        // method runs.
        linearView.addDependent(wrap.option, true);
    }

    private void addShowTreeOption(SequenceDescriptor descriptor) {
        showTree = (Options.BooleanOption) addBooleanOption("showTree", "Show tree", true);
        showTree.setProOnly(true);
        showTree.setDisabledValue(false);
        // Show tree starts on, but it is shown and enabled only when the descriptor's
        // unalignedFlag is set. The fancy-tree option is hidden, disabled and tied to it as a
        // dependent.
        showTree.setEnabled(descriptor.unalignedFlag);
        showTree.setVisible(descriptor.unalignedFlag);
        showTree.addChangeListener(basicChangeListener);
        showFancyTree = (Options.BooleanOption) addBooleanOption("showFancyTree", "Show fancy tree", false);
        showFancyTree.setProOnly(true);
        showFancyTree.setDisabledValue(false);
        showFancyTree.setVisible(false);
        showFancyTree.setEnabled(false);
        showFancyTree.addChangeListener(basicChangeListener);
        showTree.addDependent(showFancyTree, true);
    }

    private void addShowSpacesOptions(SequenceDescriptor descriptor) {
        // Lays out one row reading "Spaces every [n] <residue word>s". Here n ranges from 1 to
        // 100, defaults to 10, and depends on showSpaces.
        beginAlignHorizontally(null, false);
        showSpaces = (Options.BooleanOption) addBooleanOption("showSpaces", "Spaces every", false);
        frequencyOfSpaces = addIntegerOption("frequencyOfSpaces", "", 10, 1, 100);
        setPreferredWidth(frequencyOfSpaces.getComponent(), 50);
        showSpaces.addDependent(frequencyOfSpaces, true);
        addLabel(descriptor.getResidueWord()+"s");
        endAlignHorizontally();
        showSpaces.addChangeListener(basicChangeListener);
        frequencyOfSpaces.addChangeListener(basicChangeListener);
    }

    /**
     * Both getters work out the options' enabled state on first call, in case no wrap or
     * compression change has done so, before returning the value.
     */
    public boolean isLinkPairedReads() {
        if(!isCompressContigInitialized) {
            checkCompressContigOptionEnabled();
        }
        return (Boolean) linkPairedReads.getValue();
    }

    public boolean isCompressContig() {
        if(!isCompressContigInitialized) {
            checkCompressContigOptionEnabled();
        }
        return (Boolean) compressContig.getValue();
    }

    /**
     * Circular display is the inverse of the linear-view option.
     */
    public boolean isShowCircular() {
        return !(Boolean) linearView.getValue();
    }

    /**
     * Sends the current hide-bases value at once so the two option sets start in step.
     */
    public void setComplementAndTranslationOptions(SequenceViewDisplayOptions complementAndTranslation) {
        this.complementAndTranslation = complementAndTranslation;
        complementAndTranslation.setHidingBases((Boolean) hideBases.getValue());
    }

    public void addCircularityListener(SimpleListener listener) {
        circularityListeners.add(listener);
    }
}

/*
 * Wraps the sequences of one document as a homology-based (Gibson) cloning fragment list. It holds
 * the exonuclease, minimum overlap, minimum Tm and synthesis flag, and passes them to every
 * per-sequence wrapper it builds. Reactions are GibsonReaction objects with a GibsonOverhang, and
 * the restriction-related hooks return empty lists or null, do nothing, or throw. Optional
 * upstream and downstream spacer sequences live in base-class fields. They are added through menu
 * items, shown and edited through side components, copied onto each new sequence wrapper, and
 * saved to and restored from XML along with the exonuclease. Both constructors set their own state
 * before calling initialize.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloning.newgibson.swing.SpacerComponent;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionInformationFilter;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class GibsonSequenceListWrapper extends CloningSequenceListWrapper {

    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesizeSequences;
    private int minimumOverlap;
    private int minimumTm;
    /**
     * Name prefix handed to the base class through getNamePrefix.
     */
    private static final String prefix = "gab-";

    public GibsonSequenceListWrapper(final AnnotatedPluginDocument doc, int minimumOverlap, int minimumTm, TmOptions tmOptions,
                                      final GibsonOptions.Exonuclease exonucleaseToUse,
                                      final boolean synthesizeSequences) {
        // The base class gets an empty enzyme list because homology cloning uses none; initialize
        // runs last, once every field the overridden hooks read has been set.
        super(doc, Collections.emptyList());
        this.minimumOverlap = minimumOverlap;
        this.minimumTm = minimumTm;

        setTmOptions(tmOptions);

        this.exonuclease = exonucleaseToUse;
        this.synthesizeSequences = synthesizeSequences;

        initialize();
    }

    public GibsonOptions.Exonuclease getExonuclease() {
        return exonuclease;
    }

    public boolean getSynthesizeSequences() {
        return synthesizeSequences;
    }

    public int getMinimumOverlap() {
        return minimumOverlap;
    }

    public int getMinimumTm() {
        return minimumTm;
    }

    @Override
    protected CloningReaction createReaction(boolean updateLeft, Pair range, Pair rangeRevComp, @Nullable CloningReaction.Type reactionType) {
        // Each call builds a fresh GibsonOverhang tied to this list and the current exonuclease,
        // and ignores range, rangeRevComp and reactionType. When the ends are not fixed, the
        // current overhang of the chosen side is carried into the new reaction.
        CloningReaction reaction = new GibsonReaction(new GibsonOverhang(this, updateLeft, exonuclease), null);
        if(!hasFixedEnds()) {
            reaction.setCurrentOverhang(updateLeft ? getCurrentLeftOverhang() : getCurrentRightOverhang());
        }
        return reaction;
    }

    @Override
    protected RestrictionInformationFilter createRestrictionFilter(SequenceAnnotation annotation) {
        return null;//no filter
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected String getOperationName() {
        return GibsonOperation.getHomologyCloningLabel();
    }

    @Override
    public List<CloningOverhang> getAvailableLeftOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public List<CloningOverhang> getAvailableRightOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        List<JMenuItem> menuItems = new ArrayList<JMenuItem>();
        menuItems.add(createDefaultMenuItem());
        if(!hasFixedEnds()) {
            // An add-spacer item is offered only for a side that has no spacer yet, and only when
            // the ends are free, matching the side components that can show and edit spacers.
            if(upstreamSpacer == null) {
                menuItems.add(createAddSpacerMenuItem(true));
            }
            if(downstreamSpacer == null) {
                menuItems.add(createAddSpacerMenuItem(false));
            }
        }
        return menuItems.toArray(new JMenuItem[0]);
    }

    @Override
    protected String getNamePrefix() {
        return prefix;
    }

    @Override
    protected boolean isHomologyBased() {
        return true;
    }

    @Override
    protected boolean usesRestrictionEnzymes() {
        return false;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        // If a TOO_SHORT warning already exists, nothing is returned, so the same warning is not
        // added twice.
        if(getExistingWarnings().stream().anyMatch(w -> w.label == GroupLabels.TOO_SHORT)) {
            return Collections.emptyList();
        }
        for(int i = 0; i < getSequenceCount(); i++) {
            // The first sequence shorter than twice the minimum overlap stops the scan. For
            // example, with minimumOverlap 20 a 35-base sequence fails because 35 < 40. The
            // wording switches to "Sequence List ... contains sequences that are" when the list
            // has more than one sequence, and to "Sequence ... is" otherwise.
            if(getSequenceLength(i) < minimumOverlap * 2) {
                boolean multipleSequences = getSequenceCount() > 1;
                String message = String.format("Sequence%s \"%s\" %s too short for the specified Min Overhang Length. Sequences must be at least twice the Min Overhang Length.",
                        multipleSequences ? " List" : "",
                        getListName(),
                        multipleSequences ? "contains sequences that are" : "is");
                return Collections.singletonList(new CloningWarning(GroupLabels.TOO_SHORT, message, true));
            }
        }

        return Collections.emptyList();
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation frag) {
        // No restriction information exists for homology cloning, so reaching this path is treated
        // as a usage error.
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    protected JLabel createNameLabel() {
        JLabel label = super.createNameLabel();
        label.setBorder(new EmptyBorder(0,0,0,4));
        return label;
    }

    protected GibsonSequenceWrapper createSequenceWrapper(SequenceDocument sequence) {
        // Each wrapper receives the list's current settings and left-end state, so later setter
        // calls affect only wrappers created afterwards. The spacer fields are then assigned to
        // the wrapper as they are.
        GibsonSequenceWrapper gibsonWrapper = new GibsonSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(sequence), exonuclease, minimumOverlap, minimumTm, this.tmOptions, isLeftEndHidden(), isLeftEndPadded(), synthesizeSequences);
        gibsonWrapper.setUpstreamSpacer(upstreamSpacer);
        gibsonWrapper.setDownstreamSpacer(downstreamSpacer);
        return gibsonWrapper;
    }

    @Override
    protected void setEnzymes(List enzymes) {
        // A null or empty list is accepted silently; only a real enzyme list is rejected.
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException(GibsonOperation.getHomologyCloningLabel() + " doesn't use enzymes.");
        }
    }

    public void setMinimumTm(int tm) {
        minimumTm = tm;
    }

    public void setMinimumOverlap(int minimumOverlap) {
        this.minimumOverlap = minimumOverlap;
    }

    public void setSynthesizeSequences(boolean synthesizeSequences) {
        this.synthesizeSequences = synthesizeSequences;
    }

    public void setExonuclease(GibsonOptions.Exonuclease exonuclease) {
        this.exonuclease = exonuclease;
    }

    @Override
    public boolean isSynthesized() {
        return synthesizeSequences;
    }

    @Override
    public void setRestriction(@Nullable SequenceAnnotation seq, CloningReaction r) {
        //gibson doesn't use restriction info so do nothing
    }

    @Override
    protected CloningReaction.Type readReactionType(Element root, boolean updateLeft) {
        // Reads the "type" attribute of the reactionLeft or reactionRight child written by
        // writeReactionType. If that child is absent, JDOM's getChild returns null and the chained
        // call fails.
        return CloningReaction.Type.valueOf(root.getChild("reaction" + (updateLeft ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element writeReactionType(boolean updateLeft) {
        Element element = new Element("reaction" + (updateLeft ? "Left" : "Right"));
        element.setAttribute("type", (updateLeft ? leftReaction : rightReaction).getType().name());
        return element;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        // The exonuclease is written through string concatenation and parsed back with valueOf, so
        // its text must match a constant name. Spacers are renamed so the XML constructor can find
        // them by these element names.
        root.setAttribute("exonuclease", exonuclease + "");
        if(upstreamSpacer != null) {
            Element upSpacer = upstreamSpacer.toXML();
            upSpacer.setName("upstreamBasesSpacer");
            root.addContent(upSpacer);
        }
        if(downstreamSpacer != null) {
            Element downSpacer = downstreamSpacer.toXML();
            downSpacer.setName("downstreamBasesSpacer");
            root.addContent(downSpacer);
        }
        return root;
    }

    public GibsonSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        // valueOf throws if the attribute is missing or does not name an Exonuclease constant.
        exonuclease = GibsonOptions.Exonuclease.valueOf(element.getAttributeValue("exonuclease"));
        Element upSpacer = element.getChild("upstreamBasesSpacer");
        if(upSpacer != null) {
            upstreamSpacer = new DefaultNucleotideSequence();
            upstreamSpacer.fromXML(upSpacer);
        }
        Element downSpacer = element.getChild("downstreamBasesSpacer");
        if(downSpacer != null) {
            downstreamSpacer = new DefaultNucleotideSequence();
            downstreamSpacer.fromXML(downSpacer);
        }

        // initialize runs only after the spacers are restored, so anything it builds sees them.
        initialize();
    }

    @Override
    public JComponent createLeftComponent() {
        // Three cases: a hidden left end gets no component, a padded one gets a plain 8-pixel gap,
        // and otherwise the upstream spacer view is shown.
        if(isLeftEndHidden()) return null;
        if(isLeftEndPadded()) return createSpacer();
        return createSpacerComponent(true);
    }

    @Override
    public JComponent createRightComponent() {
        // With fixed ends the right side is only a gap, with no spacer controls, consistent with
        // getMenuItems offering no spacer items then.
        if(hasFixedEnds()) return createSpacer();
        return createSpacerComponent(false);
    }

    private JComponent createSpacer() {
        JPanel component = new JPanel();
        component.setOpaque(false);
        // The 8-pixel width matches the horizontal padding used in createSpacerComponent, so both
        // kinds of end line up.
        component.setPreferredSize(new Dimension(8, 0));
        return component;
    }

    private JMenuItem createAddSpacerMenuItem(final boolean isUpstream) {
        String name = isUpstream ? "Add Upstream Bases / Spacer" : "Add Downstream Bases / Spacer";
        return (new GMenuItem(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                editSpacer(isUpstream, createSpacerOptions(isUpstream));
            }
        }));
    }

    private JComponent createSpacerComponent(final boolean isUpstream) {
        // Spacer editing applies only to free ends; callers check hasFixedEnds first.
        assert !hasFixedEnds();

        // The spacer is captured now, so the edit action below preloads the spacer that existed
        // when this component was built.
        final DefaultNucleotideSequence spacer = isUpstream ? this.upstreamSpacer : this.downstreamSpacer;
        JPanel component = new JPanel(new BorderLayout());
        component.setOpaque(false);

        int horizontalPadding = 8;
        component.setBorder(isUpstream ? new EmptyBorder(0,horizontalPadding,0,0) : new EmptyBorder(0,0,0,horizontalPadding));

        // With no spacer the padded panel stays empty; adding one goes through the menu items
        // instead.
        if(spacer == null) {
            return component;
        }
        AbstractAction removeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Removing clears only this side and notifies the change listener if one is
                // registered.
                setSpacer(isUpstream, null);
                if(changeListener != null)
                    changeListener.objectChanged();
            }
        };

        AbstractAction editAction = new AbstractAction("Edit") {
            public void actionPerformed(ActionEvent e) {
                ExtensionOptions spacerOptions = createSpacerOptions(isUpstream);
                // Edit mode with the current sequence preloaded, unlike the add path, which opens
                // fresh options.
                spacerOptions.setEditMode(true);
                spacerOptions.setSequence(spacer);
                editSpacer(isUpstream, spacerOptions);
            }
        };

        SpacerComponent spacerComponent = new SpacerComponent(isUpstream, spacer.getSequenceLength(), removeAction, editAction);
        component.add(spacerComponent);

        return component;
    }

    private ExtensionOptions createSpacerOptions(boolean isUpstream) {
        String colorHtml = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
        // Labels around the DNA field show the strand context in the UI text colour. Upstream
        // shows "5'-" before and " - name " after; downstream shows " 5'- name -" before and
        // nothing after.
        String beforeDna = isUpstream ? String.format("<html><font color='%s'>5'-</font></html>", colorHtml) :
                String.format("<html><font color='%s'> 5'- %s -</font></html>", colorHtml, sourceDocument.getName());
        String afterDna = isUpstream ? String.format("<html><font color='%s'> - %s </font></html>", colorHtml, sourceDocument.getName()) : "";

        return ExtensionOptions.createOptions(SpacerComponent.class, 10000, beforeDna, afterDna);
    }

    private void setSpacer(boolean isUpstream, DefaultNucleotideSequence sequence) {
        if(isUpstream) {
            // Replaces the spacer for one side only; passing null removes it.
            upstreamSpacer = sequence;
        }
        else {
            downstreamSpacer = sequence;
        }
    }

    private void editSpacer(boolean isUpstream, ExtensionOptions spacerOptions) {
        License.GatedFeature feature = License.GatedFeature.Spacers;
        // The upgrade dialog appears only when the Spacers feature is disabled, the application is
        // not headless, and p.m() is false. In every other case the options dialog opens, and the
        // spacer is replaced and the listener notified only when that dialog returns true.
        if(!feature.isEnabled() && !Geneious.isHeadless() && !p.m()) {
            feature.showLicenseUpgradeRequiredDialog();
        }
        else {
            if(Dialogs.showOptionsDialog(spacerOptions, isUpstream ? "Upstream bases" : "Downstream bases", false)) {
                setSpacer(isUpstream, spacerOptions.getSequence());
                if(changeListener != null)
                    changeListener.objectChanged();
            }
        }
    }

    @Override
    protected CloningSequenceWrapper wrapSequence(SequenceDocument doc) {
        // The base class gets Gibson-specific wrappers that carry this list's settings and
        // spacers.
        return createSequenceWrapper(doc);
    }
}

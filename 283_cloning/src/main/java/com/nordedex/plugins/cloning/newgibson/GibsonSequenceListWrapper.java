/*
 * Wraps a sequence list for overlap-based Gibson assembly by filling in the hooks of the shared
 * cloning list wrapper. Reactions are GibsonReaction objects built around a GibsonOverhang.
 * Restriction enzymes, annotation sites and overhang lists are refused or left empty. Each new
 * sequence is wrapped with the list's current exonuclease, overlap, Tm and end settings. The list
 * also manages optional upstream and downstream spacers: menu items and per-end panels open an
 * ExtensionOptions dialog, store the chosen sequence in the inherited spacer fields and notify
 * changeListener. toXML writes the exonuclease, the spacers and the fragment indices, and the
 * Element constructor reads them back before calling finishInitialization.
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
import com.nordedex.plugins.cloning.sharedCloning.AnnotationSite;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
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

    /**
     * Gibson settings that createSequenceWrapper hands to every sequence wrapper it builds; the
     * setters below only replace these values.
     */
    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesizeSequences;
    private int minimumOverlap;
    private int minimumTm;

    /**
     * Position of a fragment on its original sequence; used only when isFragment is true, in toXML
     * and getLocationIndices, and left at 0 if never set.
     */
    private int fragmentStartIndex;
    private int fragmentEndIndex;
    private static final String namePrefix = "gab-";

    public GibsonSequenceListWrapper(AnnotatedPluginDocument sequenceAPD, int minimumOverlap, int minimumTm,
                                     TmOptions tmOptions, GibsonOptions.Exonuclease exonuclease, boolean synthesizeSequences) {
        // An empty enzyme list is passed because Gibson assembly uses none; setEnzymes rejects any
        // non-empty list.
        super(sequenceAPD, Collections.emptyList());
        this.minimumOverlap = minimumOverlap;
        this.minimumTm = minimumTm;
        this.setTmOptions(tmOptions);
        this.exonuclease = exonuclease;
        this.synthesizeSequences = synthesizeSequences;
        // Called only after the overlap, Tm, Tm options, exonuclease and synthesis flag are all
        // assigned.
        finishInitialization();
    }

    public GibsonOptions.Exonuclease getExonuclease() {
        return exonuclease;
    }

    public boolean isSynthesizeSequences() {
        return synthesizeSequences;
    }

    public int getMinimumOverlap() {
        return minimumOverlap;
    }

    public int getMinimumTm() {
        return minimumTm;
    }

    @Override
    protected CloningReaction createReaction(boolean upstream, Pair reverseRe, Pair forwardRe, @Nullable CloningReaction.Type expectedType) {
        // The restriction pairs and expected type are ignored; every reaction gets a fresh
        // overhang tied to this list, the given end and the current exonuclease.
        CloningReaction reaction = new GibsonReaction(new GibsonOverhang(this, upstream, exonuclease), null);

        // The adjacent end is linked only while spacers are enabled; otherwise the reaction has no
        // neighbouring end set.
        if (!areSpacersDisabled()) {
            reaction.setAdjacentEnd(upstream ? getUpstreamEnd() : getDownstreamEnd());
        }

        return reaction;
    }

    @Override
    protected AnnotationSite createSite(SequenceAnnotation annotation) {
        // Returning null means annotations never become cloning sites for Gibson.
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getDefaultOverhangs() {
        // Both default overhangs are null because Gibson ends are computed from overlaps, not
        // taken from enzyme cuts.
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected String getReactionName() {
        return GibsonOperation.getOperationName();
    }

    @Override
    public JMenuItem[] getExtraMenuItems() {
        List<JMenuItem> extraMenuItems = new ArrayList<JMenuItem>();
        // The default item always comes first. An add-spacer item is offered only for an end that
        // has no spacer, and only while spacers are enabled. For example, with an upstream spacer
        // already set, the menu holds the default item and the downstream item only.
        extraMenuItems.add(createDefaultMenuItem());
        if(!areSpacersDisabled()) {
            if(upstreamSpacer == null) {
                extraMenuItems.add(createAddSpacerMenuItem(true));
            }
            if(downstreamSpacer == null) {
                extraMenuItems.add(createAddSpacerMenuItem(false));
            }
        }
        return extraMenuItems.toArray(new JMenuItem[0]);
    }

    @Override
    protected String getNamePrefix() {
        return namePrefix;
    }

    @Override
    protected boolean isOverlapBased() {
        return true;
    }

    @Override
    protected boolean usesRestrictionEnzymes() {
        return false;
    }

    @Override
    protected List<CloningWarning> createWarnings() {
        // Only report the length problem once
        if(getCurrentWarnings().stream().anyMatch(w -> w.label == GroupLabels.TOO_SHORT)) {
            return Collections.emptyList();
        }
        for (int i = 0; i < getSequenceCount(); i++) {
            // Each sequence must be at least twice the minimum overlap. With minimumOverlap 20, a
            // 39 bp sequence fails. The first failing sequence ends the scan with one warning, and
            // the message uses the list wording when the list holds more than one sequence.
            if(getSequenceLength(i) < minimumOverlap * 2) {
                boolean plural = getSequenceCount() > 1;
                String message = String.format(
                        "Sequence%s \"%s\" %s too short for the specified Min Overhang Length. Sequences must be " +
                                "at least twice the Min Overhang Length.",
                        plural ? " List" : "",
                        getDisplayName(),
                        plural ? "contains sequences that are" : "is"
                );
                return Collections.singletonList(new CloningWarning(GroupLabels.TOO_SHORT, message, true));
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation reInfo) {
        // Always throws, since no overhang here comes from restriction information.
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    protected JLabel createNameLabel() {
        JLabel label = super.createNameLabel();
        // Adds a 4 px gap to the right of the name.
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    protected GibsonSequenceWrapper createSequenceWrapper(SequenceDocument sequence) {
        // Settings and spacers are read at the moment of wrapping; later changes to this list's
        // fields are not pushed into wrappers already made.
        GibsonSequenceWrapper sequenceWrapper = new GibsonSequenceWrapper(
                DocumentUtilities.createAnnotatedPluginDocument(sequence),
                exonuclease,
                minimumOverlap,
                minimumTm,
                tmOptions,
                isUpstreamEndHidden(),
                isUpstreamEndFixed(),
                synthesizeSequences);
        sequenceWrapper.setUpstreamSpacer(upstreamSpacer);
        sequenceWrapper.setDownstreamSpacer(downstreamSpacer);
        return sequenceWrapper;
    }

    @Override
    protected void setEnzymes(List enzymes) {
        // Null or an empty list is accepted silently; any enzyme at all raises
        // IllegalStateException.
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException(GibsonOperation.getOperationName() + " doesn't use enzymes.");
        }
    }

    public void setMinimumTm(int minimumTm) {
        this.minimumTm = minimumTm;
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

    public void setFragmentIndices(int start, int end) {
        this.fragmentStartIndex = start;
        this.fragmentEndIndex = end;
    }

    @Override
    public boolean isSynthesizedSequence() {
        return synthesizeSequences;
    }

    @Override
    public void setReactionAnnotation(@Nullable SequenceAnnotation restrictionAnnotation, CloningReaction reaction) { }

    @Override
    public List<CloningOverhang> getUpstreamOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public List<CloningOverhang> getDownstreamOverhangs() {
        return Collections.emptyList();
    }

    @Override
    protected CloningReaction.Type readReactionType(Element reactionElement, boolean upstream) {
        // Reads the type attribute of the reactionLeft or reactionRight child. A missing child
        // leads to a NullPointerException, and an unknown type name makes valueOf throw
        // IllegalArgumentException.
        return CloningReaction.Type.valueOf(reactionElement.getChild("reaction" + (upstream ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element writeReactionType(boolean upstream) {
        Element reactionElement = new Element("reaction" + (upstream ? "Left" : "Right"));
        // Writes the name of the upstream or downstream reaction's type, which readReactionType
        // later parses with valueOf.
        reactionElement.setAttribute("type", (upstream ? upstreamReaction : downstreamReaction).getType().name());
        return reactionElement;
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        // Stored as a string and parsed back with Exonuclease.valueOf in the XML constructor, so
        // the text must match a constant name.
        root.setAttribute("exonuclease", exonuclease + "");
        if(upstreamSpacer != null) {
            Element upstreamBasesSpacer = upstreamSpacer.toXML();
            // Renaming each spacer element gives the two ends distinct child names, which the XML
            // constructor looks up.
            upstreamBasesSpacer.setName("upstreamBasesSpacer");
            root.addContent(upstreamBasesSpacer);
        }

        if(downstreamSpacer != null) {
            Element downstreamBasesSpacer = downstreamSpacer.toXML();
            downstreamBasesSpacer.setName("downstreamBasesSpacer");
            root.addContent(downstreamBasesSpacer);
        }

        // Fragment indices are written only for fragments, matching the guarded read in the XML
        // constructor.
        if(isFragment){
            root.setAttribute("fragmentStartIndexOnOriginalSequence", String.valueOf(fragmentStartIndex));
            root.setAttribute("fragmentEndIndexOnOriginalSequence", String.valueOf(fragmentEndIndex));
        }

        return root;
    }

    public GibsonSequenceListWrapper(Element root) throws XMLSerializationException {
        super(root);
        // The exonuclease attribute is required here; if it is absent, valueOf receives null and
        // throws.
        exonuclease = GibsonOptions.Exonuclease.valueOf(root.getAttributeValue("exonuclease"));
        // Indices are read only for a fragment that has the start attribute; otherwise they stay
        // 0.
        if (isFragment && root.getAttribute("fragmentStartIndexOnOriginalSequence") != null) {
            fragmentStartIndex = Integer.parseInt(root.getAttributeValue("fragmentStartIndexOnOriginalSequence"));
            fragmentEndIndex = Integer.parseInt(root.getAttributeValue("fragmentEndIndexOnOriginalSequence"));
        }

        Element upstreamBasesSpacerElement = root.getChild("upstreamBasesSpacer");
        if(upstreamBasesSpacerElement != null) {
            // Each stored spacer is rebuilt as an empty nucleotide sequence and then filled from
            // its element.
            upstreamSpacer = new DefaultNucleotideSequence();
            upstreamSpacer.fromXML(upstreamBasesSpacerElement);
        }

        Element downstreamBasesSpacerElement = root.getChild("downstreamBasesSpacer");
        if(downstreamBasesSpacerElement != null) {
            downstreamSpacer = new DefaultNucleotideSequence();
            downstreamSpacer.fromXML(downstreamBasesSpacerElement);
        }

        // Runs last, after the exonuclease, fragment indices and spacers have been restored.
        finishInitialization();
    }

    @Override
    public int[] getLocationIndices() {
        // Slots 3 and 4 of the inherited index array are overwritten with the fragment's start and
        // end on the original sequence. The other slots keep the superclass values.
        int[] indices = super.getLocationIndices();
        // Fragments report their position on the original sequence
        if (isFragment) {
            indices[3] = fragmentStartIndex;
            indices[4] = fragmentEndIndex;
        }
        return indices;
    }

    @Override
    public int[] getLocationIndices(SequenceDocument sequenceDocument) {
        int[] indices = super.getLocationIndices(sequenceDocument);
        // Same substitution as the no-argument overload, so both report fragment positions
        // consistently.
        if (isFragment) {
            indices[3] = fragmentStartIndex;
            indices[4] = fragmentEndIndex;
        }
        return indices;
    }

    @Override
    protected String getSummaryHtml() {
        // A list of three sequences yields "<br>3 sequences"; a single sequence is described by
        // getSequenceSummary.
        if(getSequenceCount() > 1) {
            return "<br>" + getSequenceCount() + " sequences";
        }
        return getSequenceSummary(getSequence(0));
    }

    @Override
    protected String getSequenceSummary(SequenceDocument sequence) {
        // Fragments are described by the sequence they were taken from, if it is still available
        if (isFragment) {
            // Looks up the original document by URN. If it cannot be found or yields no document,
            // the summary falls back to the first sequence of this list.
            AnnotatedPluginDocument originalPluginDoc = DocumentUtilities.getDocumentByURN(getOriginalDocumentUrn());
            if (originalPluginDoc != null) {
                // A document that exists but fails to load raises IllegalStateException instead of
                // falling back.
                SequenceDocument originalDocument = (SequenceDocument) originalPluginDoc.getDocumentOrThrow(IllegalStateException.class);
                if (originalDocument != null) {
                    return super.getSequenceSummary(originalDocument);
                }
            }
        }
        return super.getSequenceSummary(getSequence(0));
    }

    @Override
    public JComponent getUpstreamComponent() {
        // The upstream end shows nothing when hidden, a fixed-width placeholder when fixed, and
        // the spacer panel otherwise.
        if(isUpstreamEndHidden()) {
            return null;
        } else if(isUpstreamEndFixed()) {
            return createSpacerPlaceholder();
        } else {
            return createSpacerPanel(true);
        }
    }

    @Override
    public JComponent getDownstreamComponent() {
        // The downstream end shows a placeholder only when spacers are disabled.
        if(areSpacersDisabled()) {
            return createSpacerPlaceholder();
        } else {
            return createSpacerPanel(false);
        }
    }

    private JComponent createSpacerPlaceholder() {
        JPanel placeholder = new JPanel();
        placeholder.setOpaque(false);
        // A transparent, zero-height strip 8 px wide that keeps the row aligned where no spacer
        // panel is shown.
        placeholder.setPreferredSize(new Dimension(8, 0));
        return placeholder;
    }

    private JMenuItem createAddSpacerMenuItem(final boolean isUpstream) {
        final String menuItemString = isUpstream ? "Add Upstream Bases / Spacer" : "Add Downstream Bases / Spacer";
        return new GMenuItem(new AbstractAction(menuItemString) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fresh options are built on each click, so the dialog starts empty for a new
                // spacer.
                showSpacerOptions(isUpstream, createSpacerOptions(isUpstream));
            }
        });
    }

    private JComponent createSpacerPanel(boolean isUpstream) {
        assert !areSpacersDisabled();

        DefaultNucleotideSequence spacer = isUpstream ? upstreamSpacer : downstreamSpacer;

        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        // The 8 px padding sits on the outer side: left for upstream, right for downstream.
        panel.setBorder(isUpstream ? new EmptyBorder(0, 8, 0, 0) : new EmptyBorder(0, 0, 0, 8));

        // With no spacer, the padded but empty panel is returned and no controls are shown.
        if(spacer == null) {
            return panel;
        }

        AbstractAction removeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removing clears the spacer for this end and notifies the listener so the display
                // refreshes.
                setSpacer(isUpstream, null);
                if(changeListener != null) {
                    changeListener.objectChanged();
                }
            }
        };

        AbstractAction editAction = new AbstractAction("Edit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Edit mode opens the dialog pre-filled with the current spacer, which is replaced
                // only if the dialog is confirmed.
                ExtensionOptions options = createSpacerOptions(isUpstream);
                options.setEditMode(true);
                options.setSequence(spacer);
                showSpacerOptions(isUpstream, options);
            }
        };

        SpacerComponent component = new SpacerComponent(isUpstream, spacer.getSequenceLength(), removeAction, editAction);
        panel.add(component);

        return panel;
    }

    private ExtensionOptions createSpacerOptions(boolean isUpstream) {
        String fontColor = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
        String fiveEndLabel;
        String threeEndLabel;
        if(isUpstream) {
            // The labels frame the entry box around the source name in the theme's text colour:
            // upstream reads 5'- [spacer] - name, downstream reads 5'- name - [spacer].
            fiveEndLabel = String.format("<html><font color='%s'>5'-</font></html>", fontColor);
            threeEndLabel = String.format("<html><font color='%s'> - %s </font></html>", fontColor, sourceDocument.getName());
        } else {
            fiveEndLabel = String.format("<html><font color='%s'> 5'- %s -</font></html>", fontColor, sourceDocument.getName());
            threeEndLabel = "";
        }

        return ExtensionOptions.create(
                SpacerComponent.class,
                10000,
                fiveEndLabel,
                threeEndLabel
        );
    }

    /**
     * Only assigns the field; callers decide whether to notify changeListener.
     */
    private void setSpacer(boolean isUpstream, DefaultNucleotideSequence spacer) {
        if(isUpstream) {
            upstreamSpacer = spacer;
        }
        else {
            downstreamSpacer = spacer;
        }
    }

    private void showSpacerOptions(boolean isUpstream, ExtensionOptions options) {

        License.GatedFeature gatedFeature = License.GatedFeature.Spacers;

        // The license dialog replaces the spacer dialog only when the Spacers feature is not
        // enabled, Geneious is not headless and p.m() returns false.
        if(!gatedFeature.isEnabled() && !Geneious.isHeadless() && !p.m()) {
            gatedFeature.showLicenseUpgradeRequiredDialog();
            return;
        }

        String title = isUpstream ? "Upstream bases" : "Downstream bases";
        boolean buttonClicked = Dialogs.showOptionsDialog(options, title, false);
        // The spacer is replaced and the listener notified only when the dialog returns true; a
        // false result leaves the spacer unchanged.
        if(buttonClicked) {
            setSpacer(isUpstream, options.getSequence());
            if(changeListener != null) {
                changeListener.objectChanged();
            }
        }
    }

    @Override
    protected CloningSequenceWrapper wrapSequence(SequenceDocument sequence) {
        // Every wrapped sequence goes through createSequenceWrapper, so it gets the Gibson
        // settings and the current spacers.
        return createSequenceWrapper(sequence);
    }
}

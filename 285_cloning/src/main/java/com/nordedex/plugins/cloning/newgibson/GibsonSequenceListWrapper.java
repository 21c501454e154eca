/*
 * Wraps a nucleotide sequence or sequence list as one Gibson assembly input. It holds the
 * exonuclease, overlap and Tm settings, the synthesis flag and, for linearized backbone fragments,
 * the fragment's position on the original sequence. Those settings flow into each per-sequence
 * GibsonSequenceWrapper built by getCoordinate and into the GibsonOverhang of each reaction. toXML
 * and the Element constructor write and read the exonuclease and fragment bounds. The context menu
 * offers fragment swapping, reverse complement and spacer insertion, depending on whether this is
 * a backbone fragment and whether a LinearizedBackboneListener is set.
 */
package com.nordedex.plugins.cloning.newgibson;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.options.AbstractTagComponent;
import com.nordedex.options.TagComponentOptions;
import com.nordedex.plugins.cloning.newgibson.swing.SpacerComponent;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.AnnotationWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.TagWithSpacersComponent;
import com.nordedex.plugins.primerDesign.TmOptions;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class GibsonSequenceListWrapper extends CloningSequenceListWrapper {
    /**
     * Passed into every GibsonOverhang and GibsonSequenceWrapper this list creates, and saved to
     * XML as the enum name.
     */
    private GibsonOptions.Exonuclease exonuclease;
    private boolean synthesizeSequences;
    /**
     * Settings read by getWarnings and copied into each sequence wrapper; a sequence shorter than
     * twice minimumOverlap raises the too-short warning.
     */
    private int minimumOverlap, minimumTm;
    @Nullable
    private SequenceAnnotationInterval fragmentInterval;
    /**
     * When set, it supplies the alternative fragments for the menu and handles reverse complement
     * in place of the superclass action.
     */
    private LinearizedBackboneListener complementHandler;
    private boolean complementDisabled;
    private static final String ID_PREFIX = "gab-";

    public GibsonSequenceListWrapper(AnnotatedPluginDocument document, int minimumOverlap, int minimumTm, TmOptions tmOptions, GibsonOptions.Exonuclease exonucleaseToUse, boolean synthesizeSequences) {
        super(document, Collections.emptyList());
        this.minimumOverlap = minimumOverlap;
        this.minimumTm = minimumTm;
        setTmOptions(tmOptions);
        this.exonuclease = exonucleaseToUse;
        this.synthesizeSequences = synthesizeSequences;
        // Runs after the constructor has stored the Gibson settings.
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
    protected CloningReaction createReaction(boolean left, Pair colour, Pair textColor, @Nullable CloningReaction.Type reactionType) {
        // The reaction carries no type argument; its overhang is built from this list, the side
        // and the current exonuclease.
        CloningReaction toReturn = new GibsonReaction(new GibsonOverhang(this, left, exonuclease), null);
        // Backbones and backbone fragments get no primer; other inputs take the left or right
        // primer to match the side.
        if (!isBackboneOrFragment()) toReturn.setPrimerToUse(left ? getLeftPrimer() : getRightPrimer());
        return toReturn;
    }

    @Override
    protected AnnotationWrapper createAnnotationWrapper(SequenceAnnotation act) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        // Both overhangs are null; overhangs are created per reaction in createReaction.
        return new Pair<>(null, null);
    }

    @Override
    protected String getOperationName() {
        return GibsonOperation.getOperationName();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        // Items are added in a fixed order: other backbone fragments, then reverse complement,
        // then any spacer items still missing.
        List<JMenuItem> menuItems = new ArrayList<>();
        if(isBackboneFragment() && complementHandler != null) {
            menuItems.addAll(createSequenceMenuItems());
        }
        if(!isComplementDisabled()) {
            menuItems.add(createComplementItem());
        }
        // Spacer items are offered only for inserts, and only for a side that has no spacer yet,
        // so each side can hold at most one.
        if(!isBackboneOrFragment()) {
            if(upstreamSpacer == null) {
                menuItems.add(createAddSpacerItem(true));
            }
            if(downstreamSpacer == null) {
                menuItems.add(createAddSpacerItem(false));
            }
        }
        return menuItems.toArray(new JMenuItem[0]);
    }

    @Override
    protected String getIdPrefix() {
        return ID_PREFIX;
    }

    @Override
    protected boolean isSpacerSupported() {
        return true;
    }

    @Override
    protected boolean usesRestrictionEnzymes() {
        return false;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        //If there are any short sequences we should display only that warning
        if(getSequenceWarnings().stream().anyMatch(warning -> warning.groupLabel == GroupLabels.TOO_SHORT)) return Collections.emptyList();

        // Stops at the first sequence that is too short and returns one warning; e.g. with
        // minimumOverlap 20, a 35 bp sequence fails because 35 < 40.
        for (int i = 0; i < getSequenceCount(); i++) {
            if(getSequenceLength(i) < minimumOverlap*2) {
                // The wording switches between a single sequence and a sequence list.
                boolean multiSequence = getSequenceCount() > 1;
                String message = String.format("Sequence%s \"%s\" %s too short for the specified Min Overhang Length. Sequences must be at least twice the Min Overhang Length.",
                        multiSequence ? " List" : "",
                        getSequenceName(),
                        multiSequence ? "contains sequences that are" : "is");
                return Collections.singletonList(
                        new CloningWarning(GroupLabels.TOO_SHORT, message, true)
                );
            }
        }

        return Collections.emptyList();
    }

    @Override
    protected CloningOverhang createOverhang(RestrictionInformation enzymes) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Gibson doesn't use Restriction info!");
    }

    @Override
    protected JLabel createLabel() {
        JLabel label = super.createLabel();
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    protected GibsonSequenceWrapper getCoordinate(SequenceDocument document) {
        // Each sequence gets its own wrapper, which takes the current settings plus the list's
        // indices and backbone flags, so later changes through the setters reach only wrappers
        // created afterwards.
        GibsonSequenceWrapper coordinate = new GibsonSequenceWrapper(
                DocumentUtilities.createAnnotatedPluginDocument(document), exonuclease, minimumOverlap, minimumTm,
                documentIndices, isBackbone(), isBackboneFragment(), synthesizeSequences);
        coordinate.setUpstreamSpacer(upstreamSpacer);
        coordinate.setDownstreamSpacer(downstreamSpacer);
        return coordinate;
    }

    @Override
    protected void validateEnzymes(List enzymes) {
        // A null or empty list is accepted; any enzyme at all is rejected, because this operation
        // has no restriction step.
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException(GibsonOperation.getOperationName() + " doesn't use enzymes.");
        }
    }

    public void isSequenceCircular(int minimumTm) {
        // Stores the value that getMinimumTm returns.
        this.minimumTm = minimumTm;
    }

    public void setMinimumOverlap(int overlap) {
        this.minimumOverlap = overlap;
    }

    public void setSynthesizeSequences(boolean synthesizeSequences) {
        this.synthesizeSequences = synthesizeSequences;
    }

    public void setExonuclease(GibsonOptions.Exonuclease exo) {
        this.exonuclease = exo;
    }

    void setFragmentInterval(@Nullable SequenceAnnotationInterval interval) {
        this.fragmentInterval = interval;
    }

    void setComplementHandler(LinearizedBackboneListener complementHandler) {
        this.complementHandler = complementHandler;
    }

    @Override
    protected JMenuItem createComplementItem() {
        if(this.complementHandler != null) {
            // With a handler present, reverse complement is handed to the handler's complete()
            // rather than applied by the superclass.
            return new GMenuItem(new AbstractAction("Reverse Complement") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    GibsonSequenceListWrapper.this.complementHandler.complete();
                }
            });
        } else {
            return super.createComplementItem();
        }
    }

    private boolean isComplementDisabled() {
        return this.complementDisabled;
    }

    void setComplementDisabled(boolean complementDisabled) {
        this.complementDisabled = complementDisabled;
    }

    @Override
    public boolean isSynthesizing() {
        return synthesizeSequences;
    }

    @Override
    public void attachReaction(@Nullable SequenceAnnotation activeAnnotation, CloningReaction reaction) { }

    @Override
    public List<CloningOverhang> getLeftOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public List<CloningOverhang> getRightOverhangs() {
        return Collections.emptyList();
    }

    @Override
    protected CloningReaction.Type parseReactionType(Element unparsedDoc, boolean left) {
        // Reads the type attribute from the reactionLeft or reactionRight child written by
        // createReactionElement; a missing child makes getChild return null, and an unknown name
        // makes valueOf throw.
        return CloningReaction.Type.valueOf(unparsedDoc.getChild("reaction" + (left ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element createReactionElement(boolean left) {
        Element element = new Element("reaction" + (left ? "Left" : "Right"));
        // Needs leftReaction or rightReaction to be non-null for the side being written.
        element.setAttribute("type", (left ? leftReaction : rightReaction).getType().name());
        return element;
    }

    @Override
    public Element toXML() {
        Element unparsedDoc = super.toXML();
        // Stored as the enum name, so the Element constructor can turn it back with valueOf.
        unparsedDoc.setAttribute("exonuclease", "" + exonuclease);
        addReactionElements(unparsedDoc);
        // Fragment bounds are written only for backbones that have an interval.
        if(backbone && fragmentInterval != null) {
            unparsedDoc.setAttribute("fragmentStartIndexOnOriginalSequence", String.valueOf(fragmentInterval.getFrom()));
            unparsedDoc.setAttribute("fragmentEndIndexOnOriginalSequence", String.valueOf(fragmentInterval.getTo()));
        }
        return unparsedDoc;
    }

    public GibsonSequenceListWrapper(Element unparsedDoc) throws XMLSerializationException {
        super(unparsedDoc);
        exonuclease = GibsonOptions.Exonuclease.valueOf(unparsedDoc.getAttributeValue("exonuclease"));
        // The start attribute alone marks the list as a backbone fragment, even if the bounds are
        // not then kept.
        if(unparsedDoc.getAttribute("fragmentStartIndexOnOriginalSequence") != null) {
            setBackboneFragment(true);
            int fragmentStart = Integer.parseInt(unparsedDoc.getAttributeValue("fragmentStartIndexOnOriginalSequence"));
            int fragmentEnd = Integer.parseInt(unparsedDoc.getAttributeValue("fragmentEndIndexOnOriginalSequence"));
            // Bounds below 1 leave fragmentInterval null, so isFragmentDefined reports false for
            // such a backbone.
            if(fragmentStart >= 1 && fragmentEnd >= 1) {
                this.fragmentInterval = new SequenceAnnotationInterval(fragmentStart, fragmentEnd);
            }
        }
        // Spacers are restored from these child elements only when present; otherwise the spacer
        // fields keep their inherited state.
        Element upstreamSpacerElement = unparsedDoc.getChild("upstreamBasesSpacer");
        if(upstreamSpacerElement != null) {
            this.upstreamSpacer = new DefaultNucleotideSequence();
            upstreamSpacer.fromXML(upstreamSpacerElement);
        }
        Element downstreamSpacerElement = unparsedDoc.getChild("downstreamBasesSpacer");
        if(downstreamSpacerElement != null) {
            this.downstreamSpacer = new DefaultNucleotideSequence();
            downstreamSpacer.fromXML(downstreamSpacerElement);
        }
        // Initialization runs last, after the exonuclease, fragment bounds and spacers have been
        // restored.
        initialize();
    }

    @Override
    public int[] getRangeAndLength() {
        // The superclass result gets this backbone fragment's original-sequence bounds put in
        // entries 3 and 4.
        return applyFragmentBounds(super.getRangeAndLength());
    }

    @Override
    public int[] getDocumentIndices(SequenceDocument currentDoc) {
        return applyFragmentBounds(super.getDocumentIndices(currentDoc));
    }

    @Override
    public boolean isFragmentDefined() {
        // Inputs that are not backbones always count as defined; a backbone needs a fragment
        // interval.
        return !backbone || fragmentInterval != null;
    }

    // For backbone fragments, entries 3 and 4 hold the fragment's position on the original sequence
    private int[] applyFragmentBounds(int[] inputDocumentIndices) {
        // The array is changed in place and also returned; e.g. an interval of 120 to 480 sets
        // entry 3 to 120 and entry 4 to 480.
        if(backbone && this.fragmentInterval != null) {
            inputDocumentIndices[3] = this.fragmentInterval.getFrom();
            inputDocumentIndices[4] = this.fragmentInterval.getTo();
        }
        return inputDocumentIndices;
    }

    @Override
    protected String describe() {
        // Lists of more than one sequence are described by count, e.g. "3 sequences"; a single one
        // by its display name.
        return getSequenceCount() > 1 ? getSequenceCount() + " sequences" : getDisplayName(getSequence(0));
    }

    @Override
    protected String getDisplayName(SequenceDocument currentDoc) {
        // A backbone shows the name of its parent document when that document can be found by URN.
        if(backbone) {
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(getParentDocumentUrn());
            if(apd != null) {
                SequenceDocument sd = (SequenceDocument) apd.getDocumentOrThrow(IllegalStateException.class);
                if (sd != null) {
                    return super.getDisplayName(sd);
                }
            }
        }
        // Otherwise the name comes from the first sequence in the list, whatever document was
        // passed in.
        return super.getDisplayName(getSequence(0));
    }

    @Override
    public AbstractTagComponent<? extends CloningTag> createTagComponent(TagComponentOptions cloningOptions) {
        return new TagWithSpacersComponent<GibsonSequenceListWrapper>(this, cloningOptions);
    }

    private Collection<JMenuItem> createSequenceMenuItems() {
        Collection<JMenuItem> toReturn = new ArrayList<>();
        // Only called from getMenuItems when both conditions hold.
        assert isBackboneFragment() && complementHandler != null;
        Integer fragmentNumber = getFragmentNumber();
        // Sorting a copy leaves the handler's own collection order untouched.
        List<DigestedBackbone.Fragment> fragments = new ArrayList<DigestedBackbone.Fragment>(complementHandler.getFragments());
        // Negating the length sorts longest first; e.g. lengths 800, 3000 and 1200 end up as 3000,
        // 1200, 800.
        fragments.sort(Comparator.comparingInt(f -> -1*f.getSequence().getSequenceLength()));
        for (final DigestedBackbone.Fragment fragment : fragments) {
            // The fragment this list already holds is left out, so only alternatives are offered.
            if (fragmentNumber != null && fragmentNumber.equals(fragment.getFragmentNumber())) continue;
            final NucleotideSequenceDocument doc = fragment.getSequence();
            // The label is truncated together with the length, so long fragment names still fit in
            // the menu.
            String name = SequenceNameTruncator.truncateWithLength(doc.getName(), doc.getSequenceLength());
            toReturn.add(new GMenuItem(new AbstractAction(name) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Selecting an item passes that fragment's sequence to the handler.
                    complementHandler.handleDocument(doc);
                }
            }));
        }

        return toReturn;
    }

    private JMenuItem createAddSpacerItem(boolean upstream) {
        String name;
        if (upstream) {
            name = "Add Upstream Bases / Spacer";
        } else {
            name = "Add Downstream Bases / Spacer";
        }

        return new GMenuItem(new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The options are built when the item is chosen, so they use the document name and
                // text colour at that moment.
                addSpacer(upstream, createExtensionOptions(upstream));
            }
        });
    }

    @Override
    protected ExtensionOptions createExtensionOptions(boolean upstream) {
        String leadingText;
        String trailingText;
        // The same order value is used for both upstream and downstream options.
        int order = 10000;

        String htmlColour = GuiUtilities.getColorAsHtml(UI.General.getTextColor());
        // The texts place the spacer on the correct side of the sequence name in 5' to 3' order:
        // "5'-" spacer " - name" upstream, and "5'- name -" spacer downstream.
        if(upstream) {
            leadingText = String.format("<html><font color='%s'>5'-</font></html>", htmlColour);
            trailingText = String.format("<html><font color='%s'> - %s </font></html>", htmlColour, document.getName());
        } else {
            leadingText = String.format("<html><font color='%s'> 5'- %s -</font></html>", htmlColour, document.getName());
            trailingText = "";
        }

        return new ExtensionOptions.Builder()
                .setComponentClass(SpacerComponent.class)
                .enableSpacer()
                .setOrder(order)
                .setLeadingText(leadingText)
                .setTrailingText(trailingText)
                .build();
    }

    @Override
    protected CloningSequenceWrapper createWrapper(SequenceDocument doc) {
        // Each document added to this list is wrapped through getCoordinate, so it gets the list's
        // Gibson settings and spacers.
        return getCoordinate(doc);
    }
}

/*
 * Wraps one nucleotide sequence document as a part in a Golden Gate assembly. It finds the
 * enzyme's cut sites and decides how each end of the part is prepared: by restriction, by an
 * overhang already in the sequence, or by primer extension. It also renders the part's labels and
 * tooltip, and builds the PCR, primer and digestion documents on export. The working sequence, the
 * overhang list and the two reactions are shared state. They must be rebuilt in order: sequence,
 * then cut sites (updateCutSites), then reactions (createReaction). toXML and the Element
 * constructor round-trip the uuid, enzyme, reaction types and flags, so a reloaded part rebuilds
 * the same reactions.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.gibson.AnnotatedPluginDocumentTag;
import com.nordedex.plugins.primerDesign.extractpcrproduct.d;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Keeps its own working sequence, which may be reverse complemented or replaced by a PCR product,
 * apart from the stored document held in the inherited a_3; a_3 is what gets re-resolved on load
 * and saved when primers are tagged.
 */
public class GoldenGateSequenceWrapper extends AnnotatedPluginDocumentTag {
    protected static final int LABEL_WIDTH = 18;

    /**
     * Background applied through a(...) for a document that cannot be resolved and for any error
     * status found by findStatus.
     */
    static final Color DELETED_COLOR = new Color(255, 150, 150);
    /**
     * Prefix of the ".hidden_Parent" qualifier value written by tagAndSavePrimers; non-strict
     * matching in isPrimerForThis accepts any value starting with it.
     */
    static final String GG_PREFIX = "gg-";
    /**
     * Used as the status title, which getReactionDescription shows in place of the reaction text
     * while the status is an error.
     */
    static final String DELETED = "Deleted";

    /**
     * Ties primer annotations and the XML element to this wrapper; a fresh random value is made
     * for new wrappers and the stored one is restored on load.
     */
    private final UUID uuid;
    /**
     * When true, the enzyme may not change, primers are matched only by this wrapper's uuid, and
     * primers are not re-tagged in linkPartners.
     */
    private final boolean loadedFromXml;
    /**
     * Set only while reading XML; updateReactions throws CantRerunException if the primer that was
     * recorded for this end can no longer be found.
     */
    private boolean leftHasExistingPrimer = false;
    private boolean rightHasExistingPrimer = false;
    /**
     * Working copy that is replaced on reverse complement, in applyPrimerAnnotations and by the
     * PCR product in linkPartners; every replacement needs updateCutSites before overhangs are
     * valid again.
     */
    private NucleotideSequenceDocument sequenceDocument;
    private m enzyme;
    private final boolean isBackbone;
    /**
     * Toggled on each reverse complement and written to XML, so loading re-applies the flip to the
     * stored document.
     */
    private boolean reversed = false;
    /**
     * Filled through setPrimerAnnotations; applyPrimerAnnotations only acts when both sides are
     * set, and linkPartners passes both to the PCR settings.
     */
    private SequenceAnnotation savedLeftAnnotation;
    private SequenceAnnotation savedRightAnnotation;
    /**
     * One Overhang per enzyme cut site on the current sequence; the list object is final and is
     * cleared and refilled in place, so getOverhangs hands out this live list.
     */
    private final List<Overhang> overhangs = new ArrayList<Overhang>();
    /**
     * Built by createReaction in updateReactions; null while the document is unresolved, so most
     * display and export methods need the document to be present.
     */
    private GoldenGateReaction leftReaction;
    private GoldenGateReaction rightReaction;
    /**
     * Created lazily by getLeftComponent, getRightComponent or updateDisplay, and reused after
     * that so the component handed out stays the one that gets updated.
     */
    private JLabel leftLabel;
    private JLabel rightLabel;

    //if not null, describes an error or warning condition
    private Status status;
    /**
     * Notified after a reverse complement; selectionListener is notified after a primer choice or
     * a reset.
     */
    private SimpleListener changeListener;
    private SimpleListener selectionListener;
    /**
     * Cleared on every setEnzyme call; otherwise only read and written through the accessors
     * below.
     */
    private Overhang pendingLeftOverhang;
    private Overhang pendingRightOverhang;

    /**
     * Rejects any document that is not a nucleotide sequence before unwrapping it. Because
     * loadedFromXml is false, the setEnzyme call then builds both reactions with automatically
     * chosen types.
     */
    public GoldenGateSequenceWrapper(AnnotatedPluginDocument apd, m enzyme, boolean isBackbone) {
        super(apd);
        this.uuid = UUID.randomUUID();
        this.loadedFromXml = false;
        this.isBackbone = isBackbone;

        if(!NucleotideSequenceDocument.class.isAssignableFrom(apd.getDocumentClass())) {
            throw new IllegalStateException("Can only handle nucleotide sequences, but " + apd.getDocumentClass().getSimpleName() + " provided.\n");
        }

        sequenceDocument = (NucleotideSequenceDocument)apd.getDocumentOrCrash();

        setEnzyme(enzyme);
    }

    /**
     * Restores a wrapper from XML. A missing uuid is an error, while missing boolean attributes
     * read as false. The enzyme is rebuilt from its stored name and text, and any
     * DocumentOperationException is rethrown as XMLSerializationException.
     */
    @SuppressWarnings({"unchecked"})
    public GoldenGateSequenceWrapper(Element element) throws XMLSerializationException {
        super(element);
        String uuidString = element.getAttributeValue("uuid");
        if(uuidString == null) {
            throw new XMLSerializationException("uuid cannot be null");
        }
        this.uuid = UUID.fromString(uuidString);
        this.loadedFromXml = true;

        this.isBackbone = "true".equals(element.getAttributeValue("isBackbone"));

        Element enzymeElement = element.getChild("enzyme");
        m readEnzyme;
        try {
            readEnzyme = m.a(enzymeElement.getAttributeValue("name"), enzymeElement.getText());
        } catch (DocumentOperationException e) {
            throw new XMLSerializationException(e);
        }

        // The document is looked up again by the URN kept by the superclass; a null result leaves
        // both reactions unset and marks the part with DELETED_COLOR and an error status.
        a_3 = DocumentUtilities.getDocumentByURN(super.a());
        if (a_3 != null) {
            if(!NucleotideSequenceDocument.class.isAssignableFrom(a_3.getDocumentClass())) {
                throw new IllegalStateException("Can only handle nucleotide sequences, but " + a_3.getDocumentClass().getSimpleName() + " provided.\n");
            }
            sequenceDocument = (NucleotideSequenceDocument)a_3.getDocumentOrCrash();

            // The stored document is kept unreversed, so the saved flip is applied here before
            // reactions and primers are worked out on the flipped copy.
            if("true".equals(element.getAttributeValue("isReversed"))) {
                sequenceDocument = (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(sequenceDocument);
                reversed = true;
            }
            // Reading the types also sets the existing-primer flags, which updateReactions checks,
            // so these two calls must come before it.
            final GoldenGateReaction.Type leftType = readReactionType(element, true);
            final GoldenGateReaction.Type rightType = readReactionType(element, false);
            updateReactions(readEnzyme, leftType, rightType);
        } else {
            a(DELETED_COLOR);
            status = new Status(DELETED, "The document seems to be missing from the database: " + b(), true, false);
        }
    }

    /**
     * Own attributes are only added when the document resolved; absent isReversed and isBackbone
     * attributes read back as false, so only true values are written.
     */
    @Override
    public Element toXML() {
        Element element = super.toXML();
        if (a_3 != null) {
            element.setAttribute("uuid", uuid.toString());

            Element enzymeElement = new Element("enzyme");
            enzymeElement.setAttribute("name", enzyme.a());
            enzymeElement.setText(enzyme.a().a());
            element.addContent(enzymeElement);

            element.addContent(writeReaction(true));
            element.addContent(writeReaction(false));

            if(reversed) {
                element.setAttribute("isReversed", "true");
            }
            if(isBackbone) {
                element.setAttribute("isBackbone", "true");
            }
        }
        return element;
    }

    /**
     * Besides returning the type, records whether this end used an existing primer. The type is
     * stored by enum constant name, so renaming a GoldenGateReaction.Type constant makes valueOf
     * throw IllegalArgumentException on older XML.
     */
    private GoldenGateReaction.Type readReactionType(Element element, boolean left) {
        Element reactionElement = element.getChild("reaction" + (left ? "Left" : "Right"));
        if("true".equals(reactionElement.getAttributeValue("existingPrimer"))) {
            if(left) {
                leftHasExistingPrimer = true;
            } else {
                rightHasExistingPrimer = true;
            }
        }
        return GoldenGateReaction.Type.valueOf(reactionElement.getAttributeValue("type"));
    }

    /**
     * Stores the type by name and only a flag for the primer; on reload the primer itself is found
     * again by the uuid qualifier in findPrimers.
     */
    private Element writeReaction(boolean left) {
        Element reactionElement = new Element("reaction" + (left ? "Left" : "Right"));
        final GoldenGateReaction reaction = left ? leftReaction : rightReaction;
        reactionElement.setAttribute("type", reaction.a_5().name());
        if(reaction.a_4() != null) {
            //we will need to find the primer when we're restoring
            reactionElement.setAttribute("existingPrimer", "true");
        }
        return reactionElement;
    }

    /**
     * For a fresh wrapper, rebuilds cut sites and both reactions with null types, discarding
     * manual choices; the reset menu item relies on this. For a wrapper loaded from XML, only an
     * equal enzyme is accepted and nothing is rebuilt.
     */
    public void setEnzyme(m newEnzyme) {
        pendingRightOverhang = null;
        pendingLeftOverhang = null;
        if (!loadedFromXml) {
            updateReactions(newEnzyme, null, null);
        } else if (!newEnzyme.equals(enzyme)) {
            throw new IllegalStateException("If allowModification is false, then enzyme can't change. oldEnzyme=" + enzyme + " newEnzyme=" + newEnzyme);
        }
    }

    /**
     * Order matters: the enzyme must be stored before updateCutSites uses it, and cut sites must
     * exist before createReaction looks for overhang pairs. Null types let createReaction pick
     * each end's type.
     */
    private void updateReactions(m enzyme, GoldenGateReaction.Type typeLeft, GoldenGateReaction.Type typeRight) {
        if(a_3 == null) {
            return; // not ready yet
        }
        this.enzyme = enzyme;
        updateCutSites();
        Pair<Overhang, Overhang> annotatedOverhangs = findAnnotatedOverhangs();
        Pair<SequenceAnnotation, SequenceAnnotation> primers = findPrimers(sequenceDocument);

        // Item A of the pair is the rightward primer, used for the left end, and item B the
        // leftward one, so a missing item on a side that recorded a primer means that annotation
        // was removed.
        if ((primers.getItemA() == null && leftHasExistingPrimer) || (primers.getItemB() == null && rightHasExistingPrimer)) {
            throw new CantRerunException("One of the primer annotations used in this Golden Gate construct has been deleted");
        }
        leftReaction = createReaction(true, annotatedOverhangs, primers, typeLeft);
        rightReaction = createReaction(false, annotatedOverhangs, primers, typeRight);
    }

    /**
     * Recomputes the status and then repaints colour, end labels, the centre text and the tooltip.
     * An end label is blank unless that side is linked; a null status counts as having cuts when
     * the label text is built.
     */
    public void updateDisplay(boolean linkedLeft, boolean linkedRight, boolean showLeftDetails, boolean showRightDetails) {
        status = findStatus();
        if(status != null && status.isError) {
            a(DELETED_COLOR);
        } else {
            a(getColor());
        }
        if(leftLabel == null) {
            leftLabel = createLabel();
        }
        if(rightLabel == null) {
            rightLabel = createLabel();
        }
        int enzymeLength = Math.abs(enzyme.a().a());
        if(linkedLeft) {
            leftLabel.setText(leftReaction.a(status == null || status.hasCuts, false, showLeftDetails, enzymeLength));
        } else {
            leftLabel.setText("");
        }
        if(linkedRight) {
            rightLabel.setText(rightReaction.a(status == null || status.hasCuts, true, showRightDetails, enzymeLength));
        } else {
            rightLabel.setText("");
        }

        // A backbone always shows the italic word instead of its name, which also puts the real
        // name into the tooltip below.
        String displayName = sequenceDocument.getName();
        if(isBackbone) {
            displayName = "<i>Backbone</i>";
        }
        // The name is trimmed to 15 characters and drawn blue when the part is reversed; below it
        // go the reaction text and the size text.
        b("<html><center><font size=\"-1\"" + (reversed ? " color=\"blue\"" : "") + "><b>" +
                          StringUtilities.trimToLength(displayName, 15, true) + "</b></font><br>" +
                      "<font size=\"-2\">" +
                          getReactionDescription() + "<br>" +
                          getSizeDescription() +
                      "</font>" +
                      "</center></html>");

        List<String> tooltipLines = new ArrayList<String>();
        if(!displayName.equals(sequenceDocument.getName()) || displayName.length() > 15) { // Displayed name is trimmed - put the full one in the tooltip
            tooltipLines.add(sequenceDocument.getName());
        }
        if(status != null) {
            if(status.isError) {
                tooltipLines.add("<font color=\"red\"><b>Error</b></font>: " + status.message);
            } else {
                tooltipLines.add("<b>Warning</b>: " + status.message);
            }
        }
        if(leftReaction.a_4() != null) {
            String primerName = leftReaction.a_4().getName();
            // An empty primer name is shown as "unnamed primer" rather than leaving the line
            // blank.
            tooltipLines.add("Fwd Primer: " + (primerName.length() == 0 ? "unnamed primer" : primerName));
        }
        if(rightReaction.a_4()!= null) {
            String primerName = rightReaction.a_4().getName();
            tooltipLines.add("Rev Primer: " + (primerName.length() == 0 ? "unnamed primer" : primerName));
        }
        // With nothing to say, the tooltip is cleared with null rather than set to an empty HTML
        // string.
        if(!tooltipLines.isEmpty()) {
            a("<html>" + StringUtilities.join("<br>",tooltipLines) + "</html>");
        } else {
            a((String)null);
        }
    }

    /**
     * An error status shows its title instead. When both ends share a type, one phrase describes
     * the part; otherwise, for example a Restriction left end and a PrimerExtension right end, the
     * two type labels are joined with " & ".
     */
    private String getReactionDescription() {
        String description = null;
        if(status != null && status.isError) {
            return status.title;
        }
        //If both ends use the same reaction type
        if(leftReaction.a_5() == rightReaction.a_5()) {
            if(leftReaction.a_5() == GoldenGateReaction.Type.ExistingOverhang) {
                description = "Pre-digested";
            } else if(leftReaction.a_5() == GoldenGateReaction.Type.Restriction) {
                description = "Cut by " + enzyme.a();
            } else if(leftReaction.a_5() == GoldenGateReaction.Type.PrimerExtension) {
                // Primer extension with no primer annotation on either end is described as
                // full-length PCR, and as a PCR product as soon as either end has one.
                if(leftReaction.a_4() == null && rightReaction.a_4() == null) {
                    description = "Full length PCR";
                } else {
                    description = "PCR Product";
                }
            }
        }
        if(description == null) {
            description = leftReaction.a_5().getLabel() + " & " + rightReaction.a_5().getLabel();
        }
        return description;
    }

    /**
     * Works in 1-based inclusive positions, defaulting to the whole sequence. When
     * leftReaction.a() is true, the start comes from the primer annotation if one is set.
     * Otherwise it comes from the reaction overhang's range, where min + 1 moves a 0-based start
     * to 1-based and the exclusive max serves as the inclusive end.
     */
    private String getSizeDescription() {
        int start = 1;
        int end = sequenceDocument.getSequenceLength();
        if(leftReaction.a()) {
            if(leftReaction.a_4() != null) {
                start = leftReaction.a_4().getInterval().getMinimumIndex();
            }
        } else if(leftReaction.a_3() != null) {
            start = leftReaction.a_3().a_5().getMin() + 1;
        }
        if(rightReaction.a()) {
            if(rightReaction.a_4() != null) {
                end = rightReaction.a_4().getInterval().getMaximumIndex();
            }
        } else if(rightReaction.a_3() != null) {
            end = rightReaction.a_3().a_5().getMaxExclusive();
        }
        // For example start 11 and end 40 give 40 - 10 = 30 bp.
        int size = end - (start - 1);
        if (sequenceDocument.isCircular() && start > end) {
            // If the sequence is circular and the start index is later than the end index
            // it means that the resulting construct is wrapping around the origin,
            // thus we need to calculate the size in a different way:
            size = sequenceDocument.getSequenceLength() - start + end + 1;
        }
        // Positions are mapped to original indexes only after the size is computed, so the size
        // stays in the current sequence's coordinates.
        start = SequenceUtilities.getOriginalIndex(sequenceDocument, start);
        end = SequenceUtilities.getOriginalIndex(sequenceDocument, end);
        String sizeDescription;
        // A product covering the whole sequence shows only its length; otherwise spaces become
        // &nbsp; so the HTML label does not wrap the range.
        if (size == sequenceDocument.getSequenceLength()) {
            sizeDescription = String.format("%,d bp", size);
        } else {
            sizeDescription = String.format("%,d - %,d (%,dbp)", start, end, size).replace(" ", "&nbsp;");
        }
        return sizeDescription;
    }


    /**
     * Backbones get a fixed green; other parts take the colour the superclass derives from the
     * stored document.
     */
    private Color getColor() {
        if(isBackbone) {
            return new Color(162, 209, 154);
        } else {
            return a(a_3);
        }
    }

    /**
     * The 36 bp limit is repeated in the message built by findStatus, so both places must change
     * together.
     */
    public boolean isTooShort() {
        return leftReaction.a() && rightReaction.a()
            && (leftReaction.a_4() == null || rightReaction.a_4() != null)
            && sequenceDocument.getSequenceLength() < 36;
    }

    /**
     * Returns the first problem found, checked in this order: too short, more than two cut sites,
     * a mismatched overhang, then an overhang with no partner. Only the last is a warning. The
     * first two report no cuts, which changes how updateDisplay renders the end labels. Null means
     * no problem.
     */
    private Status findStatus() {
        if(isTooShort()) {
            return new Status("Too short", sequenceDocument.getName() + " is too short for primer design, must be at least " + 36 + " bp", true, false);
        }
        
        if (overhangs.size() > 2) {
            return new Status("Too many cuts", sequenceDocument.getName() + " has more than 2 " + enzyme.a() + " cut sites", true, false);
        }

        // The right reaction is checked before the left, so when both are mismatched the same
        // single status is returned either way.
        for(GoldenGateReaction reaction : Arrays.asList(getRightReaction(), getLeftReaction())) {
           if(reaction.a_6() == Overhang.Matchedness.NO_MATCH || reaction.a_6() == Overhang.Matchedness.MATCHES_REVERSE) {
               return new Status("Mismatched", sequenceDocument.getName() + " has overhangs which do not match with its neighbour", true, true);
            }
        }
        for(GoldenGateReaction reaction : Arrays.asList(getRightReaction(), getLeftReaction())) {
           if(reaction.a_6() == Overhang.Matchedness.NO_PARTNER) {
               return new Status("Unused cuts", sequenceDocument.getName() + " has an overhang which does not ligate with anything", false, true);
            }
        }
        return null;
    }

    


    public GoldenGateReaction getLeftReaction() {
        return leftReaction;
    }

    public GoldenGateReaction getRightReaction() {
        return rightReaction;
    }

    public m getEnzyme() {
        return enzyme;
    }

    /**
     * Hands out a new SequenceAnnotation built from the reaction's annotation rather than that
     * instance itself; a null annotation is returned as null.
     */
    public SequenceAnnotation getRightPrimerAnnotation() {
        SequenceAnnotation annotation = rightReaction.a_4();
        if(annotation == null){
            return annotation;
        }
        return new SequenceAnnotation(annotation);
    }

    public SequenceAnnotation getLeftPrimerAnnotation() {
        SequenceAnnotation annotation = leftReaction.a_4();
        if (annotation == null){
            return annotation;
        }
        return new SequenceAnnotation(annotation);
    }

    /**
     *
     * @return The status associated with this sequence. Possibly null.
     */
    public Status getStatus() {
        return status;
    }

    public boolean isBackbone() {
        return isBackbone;
    }




    /**
     * With a null requested type, the end uses restriction if an enzyme overhang exists for that
     * side, else an overhang annotation at the sequence end, else primer extension. A requested
     * type is honoured even when its overhang is null. Paired overhangs are preferred, and the two
     * outermost-by-direction overhangs are the fallback.
     */
    private GoldenGateReaction createReaction(boolean toLeft, Pair<Overhang, Overhang> annotatedOverhangs, Pair<SequenceAnnotation, SequenceAnnotation> primers, GoldenGateReaction.Type requestedType) {
        //Try and find a pair of overhangs pointing at each other
        Pair<Overhang, Overhang> overhangPair = findDirectedOverhangPair();
        // No pair facing each other exists, so the last overhang found in each direction is used,
        // and either side may be null.
        if(overhangPair == null) {
            overhangPair = findEndOverhangs();
        }

        Overhang overhang = toLeft ? overhangPair.getItemA() : overhangPair.getItemB();
        SequenceAnnotation primer = toLeft ? primers.getItemA() : primers.getItemB();
        Overhang annotatedOverhang = toLeft ? annotatedOverhangs.getItemA() : annotatedOverhangs.getItemB();

        GoldenGateReaction reaction;
        if (requestedType == GoldenGateReaction.Type.Restriction ||
           (requestedType == null && overhang != null)) {
            reaction = new GoldenGateReaction(GoldenGateReaction.Type.Restriction, overhang);
        } else if (requestedType == GoldenGateReaction.Type.ExistingOverhang ||
                  (requestedType == null && annotatedOverhang != null)) {
            Overhang preDigestedOverhang = toLeft ? annotatedOverhangs.getItemA() : annotatedOverhangs.getItemB();
            reaction = new GoldenGateReaction(GoldenGateReaction.Type.ExistingOverhang, preDigestedOverhang);
        } else if (requestedType == null || requestedType == GoldenGateReaction.Type.PrimerExtension) {
            if (primer != null) {
                reaction = new GoldenGateReaction(GoldenGateReaction.Type.PrimerExtension, null);
                // A primer found by findPrimers is attached to the new reaction; without one the
                // reaction has no primer annotation.
                reaction.a(primer, this);
            } else {
                reaction = new GoldenGateReaction(GoldenGateReaction.Type.PrimerExtension, null);
            }
        } else {
            // Only an enum constant not handled above can reach this branch.
            throw new IllegalStateException("Unrecognized reaction type: " + requestedType);
        }
        return reaction;
    }

    /**
     * An "overhang" annotation starting at position 1 becomes the left one and one ending at the
     * last base the right one. One spanning the whole sequence counts only as left, and a later
     * annotation at the same end replaces an earlier one.
     */
    private Pair<Overhang, Overhang> findAnnotatedOverhangs() {
        List<SequenceAnnotation> overhangAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument.getSequenceAnnotations(), "overhang");
        Overhang left = null;
        Overhang right = null;
        for(SequenceAnnotation annotation : overhangAnnotations) {
            if(annotation.getInterval().getMinimumIndex() == 1) {
                left = new Overhang(this, annotation);
            } else if(annotation.getInterval().getMaximumIndex() == sequenceDocument.getSequenceLength()){
                right = new Overhang(this, annotation);
            }
        }
        return new Pair<Overhang, Overhang>(left, right);
    }

    /**
     * Returns the rightward primer as item A and the leftward one as item B. Annotations with no
     * direction are ignored.
     */
    private Pair<SequenceAnnotation, SequenceAnnotation> findPrimers(NucleotideSequenceDocument document) {
        List<SequenceAnnotation> primers = getPrimerBindAnnotations(document);
        SequenceAnnotation rightPrimer = null;
        SequenceAnnotation leftPrimer = null;
        // A reloaded wrapper accepts only primers tagged with its own uuid; if several match in
        // one direction, the last one in the list wins.
        if (loadedFromXml) {
            for(SequenceAnnotation primer : primers) {
                if (isPrimerForThis(primer, true)) {
                    if (primer.getInterval().getDirection().isDirectedRight()) {
                        rightPrimer = primer;
                    } else if(primer.getInterval().getDirection().isDirectedLeft())  {
                        leftPrimer = primer;
                    }
                }
            }
        } else {
            // A fresh wrapper first takes primers tagged by its uuid or any Golden Gate tag. Two
            // tagged primers in one direction clear the whole result, so both ends go back to
            // automatic design.
            boolean haveTaggedRightPrimer = false;
            boolean haveTaggedLeftPrimer = false;
            for (SequenceAnnotation primer : primers) {
                if (isPrimerForThis(primer, false)) {
                    if (primer.getInterval().getDirection().isDirectedRight()) {
                        if (rightPrimer != null) {
                            //Found two tagged primers, redo from scratch
                            return new Pair<SequenceAnnotation, SequenceAnnotation>(null, null);
                        }
                        rightPrimer = primer;
                        haveTaggedRightPrimer = true;
                    } else if(primer.getInterval().getDirection().isDirectedLeft())  {
                        if (leftPrimer != null) {
                            //Found two tagged primers, redo from scratch
                            return new Pair<SequenceAnnotation, SequenceAnnotation>(null, null);
                        }
                        leftPrimer = primer;
                        haveTaggedLeftPrimer = true;
                    }
                }
            }
            // Untagged primers fill only a direction with no tagged primer, and only when exactly
            // one candidate exists. For example one rightward and two leftward primers return null
            // for both ends, not just the left side.
            if (rightPrimer == null || leftPrimer == null) {
                for(SequenceAnnotation primer : primers) {
                    if(!haveTaggedRightPrimer && primer.getInterval().getDirection().isDirectedRight()) {
                        if (rightPrimer != null) {
                            //Found two primers, so we won't arbitrarily pick one
                            return new Pair<SequenceAnnotation, SequenceAnnotation>(null, null);
                        }
                        rightPrimer = primer;
                    } else if(!haveTaggedLeftPrimer && primer.getInterval().getDirection().isDirectedLeft())  {
                        if (leftPrimer != null) {
                            //Found two primers, so we won't arbitrarily pick one
                            return new Pair<SequenceAnnotation, SequenceAnnotation>(null, null);
                        }
                        leftPrimer = primer;
                    }
                }
            }
        }
        return new Pair<SequenceAnnotation, SequenceAnnotation>(rightPrimer, leftPrimer);
    }

    /**
     * Forward and reverse primer-binding annotations are searched together; their direction is
     * told apart later from the interval.
     */
    private List<SequenceAnnotation> getPrimerBindAnnotations(NucleotideSequenceDocument document) {
        List<SequenceAnnotation> primers = SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "primer_bind");
        primers.addAll(SequenceUtilities.getAnnotationsOfType(document.getSequenceAnnotations(), "primer_bind_reverse"));
        return primers;
    }

    /**
     * Looks only at ".hidden_Parent" qualifiers. Matching the uuid with contains works because the
     * tag value is the prefix followed by the uuid. The non-strict mode also accepts a tag that
     * belongs to another wrapper.
     */
    private boolean isPrimerForThis(SequenceAnnotation primer, boolean strict) {
        for(SequenceAnnotationQualifier qualifier : primer.getQualifiers()) {
            if(qualifier.getName().equals(".hidden_Parent")) {
                if(qualifier.getValue().contains(uuid.toString()) || (qualifier.getValue().startsWith(GG_PREFIX) && !strict)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run after any change to the working sequence or the enzyme. The current sequence is
     * wrapped in a new document for the cut-site search, and the result replaces the overhang list
     * in place.
     */
    private void updateCutSites() {
        List<com.nordedex.plugins.cloning.restrictionanalysis.c> cutSites =  c.a(DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument), enzyme);
        overhangs.clear();
        for(com.nordedex.plugins.cloning.restrictionanalysis.c cutSite : cutSites) {
            overhangs.add(createOverhang(cutSite));
        }
    }

    /**
     * Note: this changes the sequence document and recalculates the cut sites
     */
    public void reverseComplement() {
        // For a fresh wrapper, setEnzyme rebuilds cut sites and reactions on the flipped copy. For
        // a wrapper loaded from XML, the same enzyme only clears the pending overhangs, and cut
        // sites and reactions stay as they were.
        sequenceDocument = (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(getSequenceDocument());
        reversed = !reversed;
        setEnzyme(enzyme);
    }

    /**
     * Progress is split into two halves, PCR output and then digestion. The PCR half runs only
     * when some end has reaction.a() true and linkPartners succeeds, and linking replaces the
     * working sequence with the PCR product. The returned sequence is the one the assembly goes on
     * with.
     */
    public NucleotideSequenceDocument exportDocuments(GoldenGateSequenceWrapper leftReactionPartner, GoldenGateSequenceWrapper rightReactionPartner, DocumentOperation.OperationCallback callback, boolean exportPrimers, boolean exportPcrProduct, ProgressListener progressListener) throws DocumentOperationException {
        NucleotideSequenceDocument targetSequence;
        // The name is captured before linkPartners renames the working sequence to "... - PCR
        // Product", so both exported names are based on the original name.
        final String documentName = sequenceDocument.getName();
        int tasks = 2;

        CompositeProgressListener mainProgress = new CompositeProgressListener(progressListener, tasks);
        mainProgress.beginSubtask();

        if((leftReaction.a() || rightReaction.a()) && linkPartners(leftReactionPartner, rightReactionPartner)) {
            CompositeProgressListener pcrProgress = new CompositeProgressListener(mainProgress,
                    (exportPrimers ? 2 : 0) + (exportPcrProduct ? 1 : 0));
            if(exportPrimers) {
                List<SequenceAnnotation> primers = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "primer_bind", false);
                primers.addAll(SequenceUtilities.getAnnotationsOfType(sequenceDocument, "primer_bind_reverse", false));
                SequenceAnnotation rightPrimer = null;
                SequenceAnnotation leftPrimer = null;
                // The last leftToRight annotation becomes the forward primer and the last
                // annotation of any other direction the reverse primer.
                for(SequenceAnnotation primerAnnotation : primers) {
                    if(primerAnnotation.getInterval().getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        leftPrimer = primerAnnotation;
                    } else {
                        rightPrimer = primerAnnotation;
                    }
                }
                pcrProgress.beginSubtask();
                if(leftPrimer != null) {
                    callback.addDocument(createPrimerDocument(leftPrimer, documentName), true, pcrProgress);
                }
                pcrProgress.beginSubtask();
                if(rightPrimer != null) {
                    callback.addDocument(createPrimerDocument(rightPrimer, documentName), true, pcrProgress);
                }
            }
            if(exportPcrProduct) {
                pcrProgress.beginSubtask();
                callback.addDocument(sequenceDocument, true, pcrProgress);
            }
        }
        mainProgress.beginSubtask();
        // Both ends already carry overhangs, so no digestion is needed and the current sequence is
        // returned as it is.
        if(leftReaction.a_5() == GoldenGateReaction.Type.ExistingOverhang &&
           rightReaction.a_5() == GoldenGateReaction.Type.ExistingOverhang) {
            targetSequence =  sequenceDocument;
        } else {
            DefaultSequenceDocument defaultCopy = SequenceUtilities.createSequenceCopyEditable(createDigestedDocument());
            if(exportPcrProduct) {
                // The digestion is added under a temporary suffixed name and then given the plain
                // name as the returned target.
                defaultCopy.setName(documentName + " - Digestion");
                callback.addDocument(defaultCopy, true, mainProgress);
            }
            defaultCopy.setName(documentName);
            targetSequence = (DefaultNucleotideSequence)defaultCopy;
        }
        return targetSequence;
    }

    /**
     * Cuts out the residues under the primer's interval from the working sequence, names them
     * after the part and the primer, and casts the converted result to an oligo document.
     */
    private OligoSequenceDocument createPrimerDocument(SequenceAnnotation annotation, String documentName) throws DocumentOperationException {
        DefaultSequenceDocument sequenceDocument = SequenceExtractionUtilities.extractIntervals(this.sequenceDocument, new SequenceAnnotationInterval[]{annotation.getInterval()});
        sequenceDocument.setName(documentName + " - " + annotation.getName());
        return (OligoSequenceDocument) new com.nordedex.geneious.plugins.e().a(sequenceDocument, annotation, null);
    }

    //Adds the saved primer annotations to the sequence if they are missing
    private void applyPrimerAnnotations() {
        // Both saved annotations must be present. The additions go onto an editable copy that then
        // replaces the working sequence; contains relies on annotation equality to avoid
        // duplicates.
        if(savedLeftAnnotation != null && savedRightAnnotation != null) {
            DefaultSequenceDocument resultDoc = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
            if(!resultDoc.getSequenceAnnotations().contains(savedLeftAnnotation)) {
                resultDoc.addSequenceAnnotation(savedLeftAnnotation);
            }
            if(!resultDoc.getSequenceAnnotations().contains(savedRightAnnotation)) {
                resultDoc.addSequenceAnnotation(savedRightAnnotation);
            }
            this.sequenceDocument = (NucleotideSequenceDocument) resultDoc;
        }
    }

    private void tagAndSavePrimers(SequenceAnnotation leftPrimer, SequenceAnnotation rightPrimer) {
        //When reversed, tag the matching annotations of the underlying document instead
        if(reversed) {
            leftPrimer = findEquivalentAnnotation(leftPrimer);
            rightPrimer = findEquivalentAnnotation(rightPrimer);
        }
        // The qualifier value is the prefix plus the uuid, so both the strict (uuid) and
        // non-strict (prefix) checks in isPrimerForThis will accept these primers later.
        SequenceAnnotationQualifier parentRef = new SequenceAnnotationQualifier(".hidden_Parent", GG_PREFIX + uuid.toString());
        //tag and save the primer
        if(leftPrimer != null) {
            leftPrimer.addQualifier(parentRef);
        }
        if(rightPrimer != null) {
            rightPrimer.addQualifier(parentRef);
        }
        // The stored document is saved even when both primers are null.
        a_3.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive, false, ProgressListener.EMPTY);
    }

    /**
     * Finds the primer on the stored, unreversed document that has the same residues, the same
     * "extension" qualifier and the same name as the given one on the reversed copy. If the stored
     * document cannot be loaded or nothing matches, the given annotation is returned unchanged.
     */
    private SequenceAnnotation findEquivalentAnnotation(SequenceAnnotation sourceAnnotation) {
        if(sourceAnnotation == null) {
            return null;
        }
        SequenceDocument annotatedDocument;
        try {
            annotatedDocument = (SequenceDocument)a_3.getDocument();
        } catch (DocumentOperationException e) {
            return sourceAnnotation;
        }
        List<SequenceAnnotation> primers = SequenceUtilities.getAnnotationsOfType(annotatedDocument, "primer_bind", false);
        primers.addAll(SequenceUtilities.getAnnotationsOfType(annotatedDocument, "primer_bind_reverse", false));

        // Residues are read from the working (reversed) sequence for the source and from the
        // stored document for each candidate, so equal text means the same primer on both.
        String sequenceText = sourceAnnotation.getInterval().getResidues(sequenceDocument.getCharSequence(), Integer.MAX_VALUE, true).toString();
        String extension = sourceAnnotation.getQualifierValue("extension");
        for(SequenceAnnotation potentialAnnotation : primers) {
            String potentialSequenceText = potentialAnnotation.getInterval().getResidues(annotatedDocument.getCharSequence(), Integer.MAX_VALUE, true).toString();
            String potentialExtension = potentialAnnotation.getQualifierValue("extension");
            if(sequenceText.equals(potentialSequenceText) && extension.equals(potentialExtension) && sourceAnnotation.getName().equals(potentialAnnotation.getName())) {
                return potentialAnnotation;
            }
        }
        return sourceAnnotation;
    }

    /**
     *
     * @param leftReactionPartner wrapper where this wrapper is the rightReaction pair
     * @param rightReactionPartner wrapper where this wrapper is the leftReaction pair
     * @throws DocumentOperationException
     */
    public boolean linkPartners(GoldenGateSequenceWrapper leftReactionPartner, GoldenGateSequenceWrapper rightReactionPartner) throws DocumentOperationException {
        if (!((leftReaction.a() && leftReactionPartner != null) || (rightReaction.a() && rightReactionPartner != null))) {
            return false;
        }

        updatePartnerSequences(leftReactionPartner, rightReactionPartner);
        if (!loadedFromXml && (leftReaction.a_4() != null || rightReaction.a_4() != null)) {
            tagAndSavePrimers(leftReaction.a_4(), rightReaction.a_4());
        }
        applyPrimerAnnotations();

        // The PCR settings take the saved annotations, so setPrimerAnnotations must have filled
        // them before linking.
        d pcrSettings = new d(savedLeftAnnotation,
                savedRightAnnotation, sequenceDocument);
        DefaultNucleotideSequence pcrProduct = new com.nordedex.plugins.primerDesign.extractpcrproduct.a(sequenceDocument, a_3).a(pcrSettings);
        pcrProduct.setName(sequenceDocument.getName() + " - PCR Product");

        sequenceDocument = pcrProduct;
        updateCutSites();
        for (Overhang overhang : overhangs) {
            // A new overhang only replaces the left reaction's when its direction is
            // LEFT_TO_RIGHT, and the right reaction's only when it is RIGHT_TO_LEFT, so a reused
            // overhang sequence is not attached to the wrong end.
            if (getLeftReactionOverhang() != null && overhang.a().equals(getLeftReactionOverhang().a()) && overhang.a_4() == Overhang.Direction.LEFT_TO_RIGHT) {
                leftReaction.a(overhang);
                leftReaction.a(true);
            } else if (getRightReactionOverhang() != null && overhang.a().equals(getRightReactionOverhang().a()) && overhang.a_4() == Overhang.Direction.RIGHT_TO_LEFT) {
                rightReaction.a(overhang);
                rightReaction.a(true);
            }
        }
        return true;
    }

    /**
     * Each call passes the left-hand wrapper of the pair first, so this wrapper is second when
     * linking to its left partner and first when linking to its right; the leading boolean differs
     * between the two.
     */
    private void updatePartnerSequences(GoldenGateSequenceWrapper leftReactionPartner, GoldenGateSequenceWrapper rightReactionPartner) throws DocumentOperationException {
        if(leftReaction.a() && leftReactionPartner != null) {
            e pcrUpdater = new e(false, leftReactionPartner, this);
            pcrUpdater.a();
        }
        if(rightReaction.a() && rightReactionPartner != null) {
            e pcrUpdater = new e(true, this, rightReactionPartner);
            pcrUpdater.a();
        }
    }

    /**
     * Digests at the reaction overhangs' intervals and returns the first resulting piece whose two
     * ends fit the plan. Throws DocumentOperationException when no piece fits.
     */
    public NucleotideSequenceDocument createDigestedDocument() throws DocumentOperationException {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        Overhang leftOverhang = leftReaction.a_3();
        Overhang rightOverhang = rightReaction.a_3();
        if(leftOverhang != null && leftOverhang.a_3() != null) {
            intervals.add(leftOverhang.a_3());
        }
        if(rightOverhang != null && rightOverhang.a_3() != null) {
            intervals.add(rightOverhang.a_3());
        }
        // Checked only when assertions are enabled.
        assert leftOverhang != rightOverhang : "Overhangs are both the same (" + (leftOverhang == null ? "null" : leftOverhang.a()) + ") on " + sequenceDocument.getName();
        List<NucleotideSequenceDocument> candidates = com.nordedex.plugins.cloning.insertoperation.c.a(sequenceDocument, intervals);
        for(NucleotideSequenceDocument candidate : candidates) {
            boolean leftMatches;
            // A left overhang must start the piece, compared case-insensitively. Without one, a
            // circle is accepted only when there is a single piece, and a linear piece must equal
            // the sequence up to the right overhang's exclusive end.
            if(leftOverhang != null) {
                String overhang = leftOverhang.a();
                String substring = candidate.getCharSequence().subSequence(0, overhang.length()).toString();
                leftMatches = substring.equalsIgnoreCase(overhang);
            } else if(sequenceDocument.isCircular()) {
                //if there is only one candidate it must be correct
                leftMatches = candidates.size() == 1;
            } else {
                leftMatches = candidate.getCharSequence().equalsIgnoreCase(sequenceDocument.getCharSequence().subSequence(0, rightOverhang.a_5().getMaxExclusive()));
            }
            boolean rightMatches;
            // A right overhang must end the piece. Without one, any piece of a circle passes here,
            // and a linear piece must equal the sequence from the left overhang's start to the
            // end.
            if(rightOverhang != null) {
                String overhang = rightOverhang.a();
                String substring = candidate.getCharSequence().subSequence(candidate.getSequenceLength() - overhang.length(), candidate.getSequenceLength()).toString();
                rightMatches = substring.equalsIgnoreCase(overhang);
            } else if(sequenceDocument.isCircular()) {
                rightMatches = true;
            } else {
                rightMatches = candidate.getCharSequence().equals(sequenceDocument.getCharSequence().subSequence(leftOverhang.a_5().getMin(), sequenceDocument.getSequenceLength()));
            }
            if(leftMatches && rightMatches) {
                return candidate;
            }
        }
        throw new DocumentOperationException("Couldn't identify which sequences to use after the digestion for " + sequenceDocument.getName());
    }

    /**
     * Rightward primers are offered for the forward (left) end and all others for the reverse end.
     * Each end has its own button group, so one choice per end stays selected. A menu item is
     * preselected when its primer is the reaction's primer by identity, and null entries sit
     * between groups.
     */
    public JMenuItem[] createMenuItems() {
        List<SequenceAnnotation> primers = getPrimerBindAnnotations(sequenceDocument);

        //Primers on the forward strand
        ArrayList<JMenuItem> items1 = new ArrayList<JMenuItem>();
        ArrayList<JMenuItem> items2 = new ArrayList<JMenuItem>();
        ButtonGroup buttonGroupLeft = new ButtonGroup();
        ButtonGroup buttonGroupRight = new ButtonGroup();

        for(SequenceAnnotation primer : primers) {

            if(primer.getInterval().getDirection().isDirectedRight()) {
                //primer points to the right
                JMenuItem item = createPrimerMenuItem(primer.getName(), leftReaction, primer);
                buttonGroupLeft.add(item);
                items1.add(item);
                item.setSelected(leftReaction.a_4() == primer);
            } else {
                //primer points to the left
                JMenuItem item = createPrimerMenuItem(primer.getName(), rightReaction, primer);
                buttonGroupRight.add(item);
                items2.add(item);
                item.setSelected(rightReaction.a_4() == primer);
            }
        }
        JMenuItem designForwardNew = createPrimerMenuItem("Design at 5' end",
                leftReaction, null);
        buttonGroupLeft.add(designForwardNew);
        // The design entry is preselected when leftReaction.a() is true but no primer annotation
        // is attached.
        designForwardNew.setSelected(leftReaction.a() && leftReaction.a_4() == null);

        JMenuItem designReverseNew = createPrimerMenuItem("Design at 3' end", rightReaction, null);
        buttonGroupRight.add(designReverseNew);
        designReverseNew.setSelected(rightReaction.a() && rightReaction.a_4() == null);

        ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
        items.add(createReverseComplementItem());
        items.add(null);
        JMenuItem forwardLabel = new JMenuItem("Forward Primer:");
        forwardLabel.setEnabled(false);
        items.add(forwardLabel);
        items.addAll(items1);
        items.add(designForwardNew);
        items.add(null);
        JMenuItem reverseLabel = new JMenuItem("Reverse Primer:");
        reverseLabel.setEnabled(false);
        items.add(reverseLabel);
        items.addAll(items2);
        items.add(designReverseNew);
        items.add(null);
        items.add(createResetMenuItem());
        JMenuItem[] menuItems = new JMenuItem[items.size()];
        return items.toArray(menuItems);
    }

    /**
     * The flip changes the sequence, so the change listener is told rather than the selection
     * listener.
     */
    protected JMenuItem createReverseComplementItem() {
        return new JMenuItem(new AbstractAction("Reverse Complement") {
            public void actionPerformed(ActionEvent e) {
                reverseComplement();
                if(changeListener != null) {
                    changeListener.objectChanged();
                }

            }
        });
    }

    /**
     * A null primer stands for "design a new one". After attaching it, if reaction.a() is false
     * the reaction type is switched to PrimerExtension, and then the selection listener is
     * notified.
     */
    private JMenuItem createPrimerMenuItem(String name, final GoldenGateReaction reaction, @Nullable final SequenceAnnotation primer) {
        return new JRadioButtonMenuItem(new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                reaction.a(primer, GoldenGateSequenceWrapper.this);
                if(!reaction.a()) {
                    reaction.a(GoldenGateReaction.Type.PrimerExtension);
                }
                if(selectionListener != null) {
                    selectionListener.objectChanged();
                }
            }
        });
    }

    /**
     * Re-running setEnzyme with the current enzyme rebuilds a fresh wrapper's reactions with
     * automatic types and clears the pending overhangs.
     */
    private JMenuItem createResetMenuItem() {
        return new JRadioButtonMenuItem(new AbstractAction("Reset reaction") {
            public void actionPerformed(ActionEvent e) {
                setEnzyme(enzyme);
                if(selectionListener != null) {
                    selectionListener.objectChanged();
                }
            }
        });

    }

    public void setListeners(SimpleListener changeListener, SimpleListener selectionListener) {
        this.changeListener = changeListener;
        this.selectionListener = selectionListener;
    }


    public List<Overhang> getOverhangs() {
        return overhangs;
    }

    /**
     * Returns a new list holding the cut-site overhangs, plus either reaction overhang not already
     * in it, such as an annotated overhang or one re-pointed by linkPartners.
     */
    public List<Overhang> getAllReactionOverhangs() {
        List<Overhang> overhangs = new ArrayList<Overhang>(this.overhangs);
        for (GoldenGateReaction reaction : Arrays.asList(leftReaction, rightReaction)) {
            Overhang overhang = reaction.a_3();
            if (overhang != null && !overhangs.contains(overhang)) {
                overhangs.add(overhang);
            }
        }
        return overhangs;
    }

    /**
     * Returns the first pair, in list order, whose directions differ, with the LEFT_TO_RIGHT one
     * as item A. On a linear sequence the earlier overhang of the pair must be LEFT_TO_RIGHT. For
     * example [RIGHT_TO_LEFT, LEFT_TO_RIGHT, RIGHT_TO_LEFT] skips index 0 and pairs indexes 1 and
     * 2. Returns null when fewer than two overhangs differ.
     */
    protected Pair<Overhang, Overhang> findDirectedOverhangPair() {
        final List<Overhang> overhangs = this.overhangs;
        for(int i = 0; i < overhangs.size(); i++) {
            Overhang.Direction direction = overhangs.get(i).a_4();
            if(sequenceDocument.isCircular() || direction == Overhang.Direction.LEFT_TO_RIGHT) {
                for(int j = i + 1; j < overhangs.size(); j++) {
                    if(direction != overhangs.get(j).a_4()) {
                        if(overhangs.get(i).a_4().equals(Overhang.Direction.LEFT_TO_RIGHT)) {
                            return new Pair<Overhang, Overhang>(overhangs.get(i), overhangs.get(j));
                        } else {
                            return new Pair<Overhang, Overhang>(overhangs.get(j), overhangs.get(i));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Any direction other than LEFT_TO_RIGHT counts as right, and the last overhang of each kind
     * wins; with no cut sites both items are null.
     */
    private Pair<Overhang, Overhang> findEndOverhangs() {
        Overhang left = null;
        Overhang right = null;
        for(Overhang overhang : overhangs) {
            if(overhang.a_4() == Overhang.Direction.LEFT_TO_RIGHT) {
                left = overhang;
            } else {
                right = overhang;
            }
        }
        return new Pair<Overhang, Overhang>(left, right);
    }

    /**
     * Contains zero, one or two entries, left first, leaving out any end with no overhang.
     */
    public List<Overhang> getReactionOverhangs() {
        List<Overhang> overhangs = new ArrayList<Overhang>();
        Overhang left = leftReaction.a_3();
        if (left != null) overhangs.add(left);
        Overhang right = rightReaction.a_3();
        if (right != null) overhangs.add(right);
        return overhangs;
    }

    private Overhang createOverhang(com.nordedex.plugins.cloning.restrictionanalysis.c cutSite) {
        return new Overhang(this, cutSite);
    }

    /**
     * Searches the cut-site overhangs and the reaction overhangs, and returns the first one for
     * which either a_9 or b holds against the given overhang, or null.
     */
    public Overhang findMatchingOverhang(Overhang overhang) {
        for (Overhang match : getAllReactionOverhangs()) {
            if (match.a_9(overhang) || match.b(overhang)) {
                return match;
            }
        }
        return null;
    }

    public boolean isReversed() {
        return reversed;
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    /**
     * Falls back to a fixed label when the stored document could not be resolved.
     */
    public String getDocumentName() {
        return a_3 != null ? a_3.getName() : "Deleted Document";
    }

    public Overhang getLeftReactionOverhang() {
        return leftReaction.a_3();
    }

    public Overhang getPendingLeftOverhang() {
        return pendingLeftOverhang;
    }

    public Overhang getRightReactionOverhang() {
        return rightReaction.a_3();
    }

    public Overhang getPendingRightOverhang() {
        return pendingRightOverhang;
    }

    public void setPendingLeftOverhang(Overhang pendingLeftOverhang) {
        this.pendingLeftOverhang = pendingLeftOverhang;
    }

    public void setPendingRightOverhang(Overhang pendingRightOverhang) {
        this.pendingRightOverhang = pendingRightOverhang;
    }

    public SequenceAnnotation getSavedLeftAnnotation() {
        return savedLeftAnnotation;
    }

    public SequenceAnnotation getSavedRightAnnotation() {
        return savedRightAnnotation;
    }

    /**
     * Replaces only the reaction's overhang; the cut-site list and the displayed status stay
     * unchanged until updateDisplay runs.
     */
    public void setRightOverhang(Overhang newOverhang) {
        rightReaction.a(newOverhang);
    }

    public void setLeftOverhang(Overhang newOverhang) {
        leftReaction.a(newOverhang);
    }

    /**
     * An addition always sets the left annotation and fills the right only if unset; otherwise the
     * right is always set and the left only filled if unset. For example after (A, B, true) then
     * (C, D, false) the saved pair is A and D.
     */
    public void setPrimerAnnotations(SequenceAnnotation left, SequenceAnnotation right, boolean isAddition) {
        if (isAddition) {
            savedLeftAnnotation = left;
            if(savedRightAnnotation == null) {
                savedRightAnnotation = right;
            }
        } else {
            savedRightAnnotation = right;
            if(savedLeftAnnotation == null) {
                savedLeftAnnotation = left;
            }
        }
    }

    /**
     * Returns the same label that updateDisplay fills, creating it first if needed.
     */
    public JComponent getLeftComponent() {
        if(leftLabel == null) {
            leftLabel = createLabel();
        }
        return leftLabel;
    }

    public JComponent getRightComponent() {
        if(rightLabel == null) {
            rightLabel = createLabel();
        }
        return rightLabel;
    }

    /**
     * Builds a gray, monospaced, initially empty label.
     */
    private JLabel createLabel() {
        Color textColor = Color.gray;
        JLabel label = new JLabel("");
        label.setFont(Font.decode("monospaced"));
        label.setBorder(new EmptyBorder(0, 2, 0, 2));
        label.setForeground(textColor);
        label.setBorder(null);
        return label;
    }

    /**
     * Gives the same answer as isRemovable: false only for the backbone.
     */
    @Override
    public boolean a_4() {
        return !isBackbone();
    }

    public boolean isRemovable() {
        return !isBackbone;
    }

    /**
     * Holds one problem with a part. The title replaces the reaction text for errors, and the
     * message goes into the tooltip. isError selects the red error line and DELETED_COLOR, and
     * hasCuts is passed on to the end-label text.
     */
    public static final class Status {
        public final String title;
        public final String message;
        public final boolean isError;
        public final boolean hasCuts;

        public Status(String title, String message, boolean isError, boolean hasCuts) {
            this.title = title;
            this.message = message;
            this.isError = isError;
            this.hasCuts = hasCuts;
        }
    }

    /**
     * Unchecked, so when updateReactions throws it, it can escape from the XML constructor,
     * setEnzyme, reverseComplement and the reset menu action.
     */
    public static final class CantRerunException extends RuntimeException {
        public CantRerunException(String message) {
            super(message);
        }
    }
}

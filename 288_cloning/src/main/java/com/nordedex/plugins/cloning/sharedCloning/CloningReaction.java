package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

/**
 * Represents a process within a given reaction chain, such as a restriction digest, a primer extension
 * or a blunt join.  Overhangs are the glue to hold these strands together, if they match their partner.
 */
public class CloningReaction implements XMLSerializable {

    protected CloningOverhang currentOverhang = null;
    private CloningOverhang partnerOverhang = null;
    private SequenceAnnotation primerToUse = null;
    private Type type;
    private boolean primerHasExistingOverhang = false;
    private boolean pcrHasBeenPerformed = false;
    private CloningOverhang.Matchedness matchedness;
    private boolean reactsWithPartner;
    private boolean reactionIsUsed;
    private RestrictionEnzyme enzyme;
    private CloningWarning warning = null;

    public CloningReaction(Type type, CloningOverhang overhang, @Nullable RestrictionEnzyme enzyme) {
        this.type = type;
        this.currentOverhang = overhang;
        this.enzyme = enzyme;

        // A missing type, or a restriction reaction given an overhang but no enzyme, is logged
        // with the full stack trace; with assertions off construction still goes ahead.
        if (this.type == null || overhang != null && this.type == Type.Restriction && enzyme == null) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            b.e((this.type == null ? "Created reaction without type." :
                    "Created restriction reaction with 'null' enzyme.") + " Stacktrace:\n" +
                    StringUtilities.join("\n", Arrays.asList(stackTrace)) + "\n");
            assert false;
        }
    }

    public CloningReaction(Element source, @Nullable CloningOverhang overhangFromAnnotation) throws XMLSerializationException {
        type = Type.valueOf(source.getAttributeValue("type"));
        if (source.getChild("primerToUse") != null) {
            primerToUse = new SequenceAnnotation((Element) source.getChild("primerToUse").getChildren().get(0));
        }
        if (source.getChild("currentOverhang") != null) {
            // The overhang from the annotation is shared rather than rebuilt from XML, so both
            // refer to the same object.
            if (overhangFromAnnotation != null) {
                // Use the overhang from the primer annotation rather than a new object from here
                currentOverhang = overhangFromAnnotation;
            } else {
                currentOverhang = new CloningOverhang(source.getChild("currentOverhang").getChild("overhang"));
            }
        }
        if (source.getChild("partnerOverhang") != null) {
            partnerOverhang = new CloningOverhang(source.getChild("partnerOverhang").getChild("overhang"));
        }
        // When matchedness was not saved it is recomputed from both overhangs, and with either one
        // missing it falls back to MATCHES_FORWARD rather than NO_PARTNER.
        if (source.getAttributeValue("matchedness") != null) {
            matchedness = CloningOverhang.Matchedness.valueOf(source.getAttributeValue("matchedness"));
        } else {
            if (currentOverhang != null && partnerOverhang != null) {
                matchedness = currentOverhang.checkMatchedness(partnerOverhang);
            } else {
                matchedness = CloningOverhang.Matchedness.MATCHES_FORWARD;
            }
        }
        primerHasExistingOverhang = Boolean.valueOf(source.getAttributeValue("primerHasExistingOverhang"));
        pcrHasBeenPerformed = Boolean.valueOf(source.getAttributeValue("pcrHasBeenPerformed"));
        reactionIsUsed = Boolean.valueOf(source.getAttributeValue("reactionIsUsed"));
        // Older XML may lack reactsWithPartner; then it defaults to true only when the reaction
        // was used and a partner overhang was stored, so reloaded documents keep their linking
        // state.
        reactsWithPartner = Boolean.valueOf(source.getAttributeValue("reactsWithPartner", (reactionIsUsed && partnerOverhang != null) ? "true" : "false"));

        Element enzymeElement = source.getChild("enzyme");
        if (enzymeElement != null) {
            try {
                enzyme = new RestrictionEnzyme(enzymeElement);
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        }
    }

    /**
     * @return true if the reaction is of a type in which the output annotation is a primer
     */
    public boolean isPrimerBased() {
        return this.type == Type.PrimerExtension || this.type == Type.Gibson;
    }

    public boolean isGibson() {
        return this.type == Type.Gibson;
    }

    /**
     * @return true if we are a primer based reaction and we don't have an existing overhang.
     */
    public boolean requiresNewPrimerOverhang() {
        return isPrimerBased() && !primerHasExistingOverhang;
    }

    /**
     * Mark this reaction as PCR'd.
     *
     * @param pcrHasBeenPerformed new pcr status
     * @return False if the reaction was already PCR'd (no changes made), otherwise True.
     */
    public boolean markPcrPerformed(boolean pcrHasBeenPerformed) throws DocumentOperationException {
        // Once PCR is marked as performed the flag can no longer be changed, including back to
        // false.
        if (this.pcrHasBeenPerformed) {
            return false;
        }

        this.pcrHasBeenPerformed = pcrHasBeenPerformed;
        return true;
    }

    public boolean isPcrHasBeenPerformed() {
        return pcrHasBeenPerformed;
    }

    public void setCurrentOverhang(CloningOverhang passedOverhang) {
        this.currentOverhang = passedOverhang;
        if (this.currentOverhang != null) {
            // checkMatchedness is called even when partnerOverhang is null; the result for that
            // case comes from CloningOverhang.
            this.matchedness = currentOverhang.checkMatchedness(partnerOverhang);
        } else {
            this.matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
        // Clearing the current overhang also stops the reaction from reacting with its partner,
        // while a non-null overhang leaves that flag as it was.
        if (passedOverhang == null) {
            reactsWithPartner = false;
        }
    }

    @Override
    public Element toXML() {
        Element root = new Element("reaction");
        root.setAttribute("type", type.name());
        if (primerToUse != null) {
            root.addContent(new Element("primerToUse").addContent(primerToUse.toXML()));
        }
        if (currentOverhang != null) {
            root.addContent(new Element("currentOverhang").addContent(currentOverhang.toXML()));
        }
        if (partnerOverhang != null) {
            root.addContent(new Element("partnerOverhang").addContent(partnerOverhang.toXML()));
        }
        if (matchedness != null) {
            root.setAttribute("matchedness", matchedness.name());
        }
        root.setAttribute("primerHasExistingOverhang", "" + primerHasExistingOverhang);
        root.setAttribute("pcrHasBeenPerformed", "" + pcrHasBeenPerformed);
        root.setAttribute("reactsWithPartner", "" + reactsWithPartner);
        root.setAttribute("reactionIsUsed", "" + reactionIsUsed);
        if (enzyme != null) {
            root.addContent(enzyme.toXML());
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Instances are read back only through the Element constructor, which also takes the
        // annotation overhang.
        throw new UnsupportedOperationException();
    }

    /**
     * Set the partner overhang associated with this object
     *
     * @param partnerOverhang The overhang
     * @param removed         If true the set is considered as a removal of the overhang, and thus there is no sort of matching.
     */
    public void setPartnerOverhang(CloningOverhang partnerOverhang, boolean removed) {
        this.partnerOverhang = partnerOverhang;
        // Without a current overhang both reactsWithPartner and matchedness keep their old values;
        // only the partner reference changes.
        if (currentOverhang != null) {
            this.reactsWithPartner = partnerOverhang != null && !removed;
            this.matchedness = currentOverhang.checkMatchedness(partnerOverhang);
        }
        // A removal reads as having no partner rather than a mismatch, but only when the
        // recomputed result was NO_MATCH.
        if (this.matchedness == CloningOverhang.Matchedness.NO_MATCH && removed) {
            this.matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
    }

    public CloningOverhang getCurrentOverhang() {
        return currentOverhang;
    }

    public CloningWarning getWarning() {
        if (warning != null) {
            return warning;
        } else if (isReactsWithPartner() && currentOverhang != null) {
            return currentOverhang.getWarning();
        }
        return null;
    }

    public void setWarning(CloningWarning warning) {
        this.warning = warning;
    }

    /**
     * Set the primer annotation the reaction will use to amplify the target.
     *
     * @param primerToUse, the primer AKA oligo
     */
    public void setPrimerToUse(SequenceAnnotation primerToUse) {
        this.primerToUse = primerToUse;
    }

    /**
     * Set the overhang associated with this reaction, and mark that the primer we are going to PCR with has an existing
     * overhang that will be used.
     *
     * @param overhang The overhang to set.
     */
    public void setOverhangWithExisting(@Nullable CloningOverhang overhang) {
        setCurrentOverhang(overhang);
        // The flag follows whether an overhang was actually set, so passing null marks the primer
        // as needing a new overhang.
        primerHasExistingOverhang = this.currentOverhang != null;
    }

    public SequenceAnnotation getPrimerToUse() {
        return primerToUse;
    }

    public Type getType() {
        return type;
    }

    private enum State {
        OK(new Color(0, 128, 0)),          // dull green
        IGNORE(new Color(115, 123, 130)),  // grey blue
        WARN(new Color(255, 165, 0)),      // orange
        FAIL(new Color(255, 0, 0));        // red

        private final Color color;

        State(Color colorCode) {
            color = colorCode;
        }

        private String getColor() {
            // Gives an HTML hex colour, e.g. orange (255,165,0) becomes "#ffa500".
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }
    }

    /**
     * Generate some HTML text using font colours to visually indicate regions that cannot anneal.
     *
     * @param forward does the text read 5' to 3' from left to right?
     * @return HTML source
     */
    String getHtmlLabel(boolean forward) {
        // Inactive primer, blunt and Gibson reactions show no label at all, while an active Gibson
        // reaction shows a single space so that it still takes up room.
        if (!isActive() && (isPrimerBased() || type == Type.Blunt || type == Type.Gibson)) {
            return "";
        }

        if (type == Type.Gibson) {
            return " ";
        }

        State state;
        if (currentOverhang != null) {
            // The overhangs may have changed since matchedness was last stored, so it is
            // recomputed here before the state is chosen; this also updates the stored field.
            matchedness = currentOverhang.checkMatchedness(partnerOverhang); // force update of matchedness, just to be sure
        }

        // A current overhang that does not react is shown as IGNORE; one that reacts needs a
        // partner matching forward, otherwise the state is FAIL.
        if ((currentOverhang != null) && (!isReactsWithPartner() || (partnerOverhang != null && matchedness == CloningOverhang.Matchedness.MATCHES_FORWARD))) {
            if (!isReactsWithPartner()) {
                state = State.IGNORE;
            } else if (currentOverhang.getWarning() != null) {
                state = State.WARN;
            } else if (matchedness == CloningOverhang.Matchedness.MATCHES_FORWARD || type == Type.Blunt) {
                state = State.OK;
            } else {
                // Reached only by a blunt-free, reacting pair whose matchedness is not
                // MATCHES_FORWARD, which the enclosing condition excludes, hence the assertion.
                state = State.FAIL;
                assert false : String.format("Unexpected Reaction state:\ttype: %s\tcurrentOverhang: %s\tpartnerOverhang: %s\tmatchedness: %s", type.toString(), currentOverhang.getDisplaySequence(), partnerOverhang.getDisplaySequence(), matchedness.toString());
            }
        } else {
            state = State.FAIL;
        }

        int width = 1;
        if (enzyme != null) {
            // Overhang-limited width: the placeholder is as wide as the widest of the enzyme
            // value, the current overhang and the partner overhang, so a missing side still takes
            // up the same room. Example: with no enzyme, a 4-base current overhang and no partner,
            // width is 4 and the right side shows "????".
            width = Math.abs(enzyme.e().b());
        }

        if (currentOverhang != null) {
            width = Math.max(width, currentOverhang.getSequence().length());
        }
        if (partnerOverhang != null) {
            width = Math.max(width, partnerOverhang.getSequence().length());
        }
        String leftBase = CharSequenceUtilities.repeatedCharSequence("?", width).toString();
        String rightBase = leftBase;
        Boolean leftFirst = null;
        Boolean rightFirst = null;

        if (currentOverhang != null) {
            // the current overhang is read on the strand opposite to the partner overhang
            leftBase = currentOverhang.getSequenceForStrand(!forward);
            leftFirst = currentOverhang.isTopStrand(!forward);
        }

        if (partnerOverhang != null) {
            rightBase = partnerOverhang.getSequenceForStrand(forward);
            rightFirst = partnerOverhang.isTopStrand(forward);
        }

        // if only one side's strand is known, the other side takes the opposite strand
        if (leftFirst == null && rightFirst != null) {
            leftFirst = !rightFirst;
        } else if (leftFirst != null && rightFirst == null) {
            rightFirst = !leftFirst;
        } else if (leftFirst == null) {
            // neither is known, so accept that the left overhang is the forward one
            leftFirst = true;
            rightFirst = false;
        }

        // both overhangs on the same strand means they cannot anneal
        boolean neitherReadsForward = (leftFirst == rightFirst);

        // Same-strand overhangs override any earlier state with FAIL and are drawn on one line
        // separated by "|".
        if (neitherReadsForward) {
            state = State.FAIL;
        }

        // generate the headers and tails, so the overhang labels line up correctly.
        // just to make it look nice, we need at least 3 nbsp to allow us to align the correct symbols
        int leftPad = neitherReadsForward ? 0                                      // don't need padding if we don't display
                :
                Math.max(3, rightBase.length() - leftBase.length() + 1);   // 1 slot of possible bulge
        int rightPad = neitherReadsForward ? 0                                     // don't need padding if we don't display
                :
                Math.max(3, leftBase.length() - rightBase.length() + 1);   // 1 slot of possible bulge

        String labelLeft;
        String labelRight;
        String nbsp = "&nbsp;";
        String xspace = "&nbsp;-&nbsp;";

        // the padding goes on opposite ends of the two labels, depending on the reading direction
        if (forward) {
            labelLeft = xspace + leftBase + StringUtils.repeat(nbsp, leftPad);
            labelRight = StringUtils.repeat(nbsp, rightPad) + rightBase + xspace;
        } else {
            labelLeft = StringUtils.repeat(nbsp, leftPad) + leftBase + xspace;
            labelRight = xspace + rightBase + StringUtils.repeat(nbsp, rightPad);
        }

        // An active primer extension without a partner overhang always fails; other reacting types
        // without a partner replace the second line with a single space.
        if ((type == Type.PrimerExtension && partnerOverhang == null) && isActive()) {
            state = State.FAIL; // primer extension requires a partner overhang
        } else if (type != Type.NoReaction && partnerOverhang == null && !isReactsWithPartner()) {
            // With no partner, show just the current overhang sequence and no second overhang representation
            labelRight = "&nbsp;";
        }

        if (!neitherReadsForward) {
            if (leftFirst) {
                return "<html><font color=\"" + state.getColor() + "\">" + labelLeft + "<br>" + labelRight + "</font></html>";
            } else {
                return "<html><font color=\"" + state.getColor() + "\">" + labelRight + "<br>" + labelLeft + "</font></html>";
            }
        } else {
            return "<html><font color=\"" + state.getColor() + "\">" + (leftFirst ? "" : "<br>") + labelLeft + "|" + labelRight + "</font></html>";
        }
    }

    public CloningOverhang.Matchedness getMatchedness() {
        return matchedness;
    }

    public CloningOverhang getPartnerOverhang() {
        return partnerOverhang;
    }

    /**
     * @return true if this reaction reacts with its partner or is set to be used.
     */
    public boolean isActive() {
        return isReactsWithPartner() || reactionIsUsed;
    }

    /**
     * @return Whether this reaction makes a strand, that links to a strand on the next reaction.
     */
    public boolean isReactsWithPartner() {
        return reactsWithPartner;
    }

    public void setReactionIsUsed(boolean reactionIsUsed) {
        // A NoReaction reaction can never be marked as used, whatever value is passed.
        if (type == Type.NoReaction) {
            this.reactionIsUsed = false;
        } else {
            this.reactionIsUsed = reactionIsUsed;
        }
    }

    /**
     * Change the type of the reaction.
     *
     * @param type replaces the former type.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return If this reaction represents a restriction digest, return the enzyme it represents.
     */
    public RestrictionEnzyme getEnzyme() {
        return enzyme;
    }

    public enum Type {
        ExistingOverhang("Pre-digested"),
        Restriction("Enzyme"),
        PrimerExtension("Primer"),
        Blunt("Blunt"),
        NoExtension("No Extension"),
        Modified("User-modified"),
        Gibson("Gibson"),
        NoReaction("No Reaction");

        private final String label;

        Type(String label) {
            this.label = label;
        }

        String getLabel() {
            return this.label;
        }
    }

    @Override
    public String toString() {
        return type.getLabel() + (enzyme != null ? " (" + enzyme.f() + ")" : "");
    }

}

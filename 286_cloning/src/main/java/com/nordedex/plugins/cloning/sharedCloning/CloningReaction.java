/*
 * Holds the state of one cloning reaction at a sequence end: its type, the overhang it produces,
 * the partner overhang it should join, how the two match, and the primer, enzyme, use and PCR
 * flags. The overhang setters recompute matchedness through CloningOverhang.getMatchedness and
 * adjust reactsWithPartner, so overhangs should be changed through them and not by writing the
 * fields. toHtmlLabel turns this state into a coloured two-line HTML label of both overhangs.
 * toXML and the Element constructor round-trip the state; fromXML is unsupported, so reading back
 * must go through that constructor.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class CloningReaction implements XMLSerializable {
    private Type type; // Currently allowed to be changed from the outside
    protected CloningOverhang currentOverhang = null;

    private CloningOverhang partnerOverhang = null;
    private SequenceAnnotation primerToUse = null;
    private CloningOverhang.Matchedness matchedness;
    private boolean primerHasExistingOverhang = false;
    private boolean pcrHasBeenPerformed = false;
    private boolean reactsWithPartner;

    // marks the reaction as used independently of a specific partner; see isActive()
    private boolean reactionIsUsed;

    private RestrictionEnzyme enzyme;
    private CloningWarning warning = null;

    /**
     * When type is null, or a Restriction reaction has an overhang but no enzyme, this logs a
     * warning with the current stack trace and fails the assert; with assertions off the object is
     * still built. A Restriction reaction with neither overhang nor enzyme passes without a
     * warning.
     */
    public CloningReaction(Type reactionType, CloningOverhang overhang, @Nullable RestrictionEnzyme enzyme) {
        type = reactionType;
        this.currentOverhang = overhang;
        this.enzyme = enzyme;
        if(type == null || (overhang != null && type.equals(Type.Restriction) && enzyme == null)) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Logs.warning((type == null ? "Created reaction without type." : "Created restriction reaction with 'null' enzyme.")
                    + " Stacktrace:\n" + StringUtilities.join("\n", Arrays.asList(stackTrace)) + "\n");
            assert false;
        }
    }

    /**
     * Rebuilds a reaction from an element written by toXML. Type.valueOf throws if the type
     * attribute is missing or unknown. Missing boolean attributes read as false, because
     * Boolean.valueOf(null) is false. The explicit warning is not stored, so it is lost on reload.
     */
    public CloningReaction(Element root, @Nullable CloningOverhang overhangFromAnnotation) throws XMLSerializationException { //todo currentOverhang and partnerOverhang have similar elements in the xml, we should fix this
        type = Type.valueOf(root.getAttributeValue("type"));
        if(root.getChild("primerToUse") != null) {
            // toXML wraps exactly one annotation element in primerToUse, so the first child is
            // that annotation.
            primerToUse = new SequenceAnnotation((Element)root.getChild("primerToUse").getChildren().get(0));
        }
        if(root.getChild("currentOverhang") != null) {
            // The overhang from the annotation replaces the stored one, but only when the element
            // has a currentOverhang child at all.
            if(overhangFromAnnotation != null) {
                currentOverhang = overhangFromAnnotation;
            } else {
                currentOverhang = new CloningOverhang(root.getChild("currentOverhang").getChild("overhang"));
            }
        }
        if(root.getChild("partnerOverhang") != null) {
            partnerOverhang = new CloningOverhang(root.getChild("partnerOverhang").getChild("overhang"));
        }
        // Matchedness falls back in order: the stored attribute, then a value computed from both
        // overhangs, then MATCHES_FORWARD when either overhang is missing.
        if(root.getAttributeValue("matchedness") != null) {
            matchedness = CloningOverhang.Matchedness.valueOf(root.getAttributeValue("matchedness"));
        } else if(currentOverhang != null && partnerOverhang != null) {
            matchedness = currentOverhang.getMatchedness(partnerOverhang);
        } else {
            matchedness = CloningOverhang.Matchedness.MATCHES_FORWARD;
        }

        primerHasExistingOverhang = Boolean.valueOf(root.getAttributeValue("primerHasExistingOverhang"));
        pcrHasBeenPerformed = Boolean.valueOf(root.getAttributeValue("pcrHasBeenPerformed"));
        reactionIsUsed = Boolean.valueOf(root.getAttributeValue("reactionIsUsed"));
        // For elements without a reactsWithPartner attribute, the default is true only when the
        // reaction was used and a partner overhang was read.
        reactsWithPartner = Boolean.valueOf(root.getAttributeValue("reactsWithPartner", (reactionIsUsed && partnerOverhang != null) ? "true" : "false"));

        Element enzymeElement = root.getChild("enzyme");
        if(enzymeElement != null) {
            try {
                enzyme = new RestrictionEnzyme(enzymeElement);
            } catch (DocumentOperationException e) {
                // A failure to parse the enzyme is rethrown as a serialization error, so a bad
                // enzyme aborts the whole reaction.
                throw new XMLSerializationException(e);
            }
        }
    }

    public boolean isExtensionReaction() {
        return isExtension();
    }

    public boolean isExtension() {return type == Type.Extension; }
    public boolean isGibson() {return type == Type.Gibson; }
    public boolean isParts() {return type == Type.Parts; }
    public boolean isBlunt() { return type == Type.Blunt; }

    /**
     * Returns whether the reaction is a primer extension with no existing overhang.
     *
     * @return true, if the reaction is a primer extension without an existing overhang.
     */
    public boolean isExtensionWithoutExistingOverhang() {
        return isExtensionReaction() && !primerHasExistingOverhang;
    }

    public boolean isPrimerExtensionNeeded() {return isExtensionWithoutExistingOverhang(); }

    /**
     * Only the first call that finds the flag unset takes effect. Once it is true it stays true,
     * and later calls return false. Passing false while unset stores false and still returns true,
     * so the result reports an accepted call, not a change.
     */
    public boolean markPcrPerformed(boolean pcrHasBeenPerformed) throws DocumentOperationException {
        if (this.pcrHasBeenPerformed)
            return false;
        this.pcrHasBeenPerformed = pcrHasBeenPerformed;
        return true;
    }

    public boolean isPcrHasBeenPerformed() {
        return pcrHasBeenPerformed;
    }

    /**
     * Matchedness is recomputed against whatever partner is stored now. A null overhang sets
     * NO_PARTNER and clears reactsWithPartner, while a non-null one leaves reactsWithPartner
     * unchanged.
     */
    public void setCurrentOverhang(CloningOverhang overhang) {
        this.currentOverhang = overhang;
        if(this.currentOverhang != null) {
            matchedness = currentOverhang.getMatchedness(partnerOverhang);
        }
        else {
            matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
        if(overhang==null){
            reactsWithPartner = false;
        }
    }

    /**
     * set the new partner overhang, update the matchedness and reacts with partner if applicable
     *
     * @param partnerOverhang the new partner overhang
     * @param partnerRemoved whether the partner was removed; a non-matching result is then reported as no partner
     */
    public void setPartnerOverhang(CloningOverhang partnerOverhang, boolean partnerRemoved) {
        // With no current overhang, reactsWithPartner and matchedness keep their old values. The
        // NO_MATCH to NO_PARTNER rewrite below still applies to that old matchedness.
        this.partnerOverhang = partnerOverhang;
        if (currentOverhang != null) {
            reactsWithPartner = partnerOverhang != null && !partnerRemoved;
            matchedness = currentOverhang.getMatchedness(partnerOverhang);
        }
        if(matchedness == CloningOverhang.Matchedness.NO_MATCH && partnerRemoved) {
            matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
    }

    public CloningOverhang getCurrentOverhang() {
        return currentOverhang;
    }

    /**
     * An explicitly set warning wins; the overhang's own warning is reported only while the
     * reaction reacts with its partner.
     */
    public CloningWarning getWarning() {
        if (warning != null) return warning;

        if (isReactsWithPartner()) {
            return (currentOverhang != null) ? currentOverhang.getWarning() : null;
        }
        return null;
    }

    public void setWarning(CloningWarning warning) {
        this.warning = warning;
    }

    public void setPrimerToUse(SequenceAnnotation primerToUse) {
        this.primerToUse = primerToUse;
    }

    public void setPrimerOverhang(@Nullable CloningOverhang newOverhang){
        setCurrentOverhang(newOverhang);
        // Derived after setCurrentOverhang, so a null overhang clears the flag and makes
        // isExtensionWithoutExistingOverhang true again for Extension reactions.
        primerHasExistingOverhang = currentOverhang != null;
    }

    public SequenceAnnotation getPrimerToUse() {
        return primerToUse;
    }

    public Type getType() {
        return type;
    }

    private enum State {
        OK(new Color(0, 128, 0)),
        IGNORE(new Color(115, 123, 130)),
        WARN(new Color(255, 165, 0)),
        FAIL(new Color(255, 0, 0));

        private final Color color;

        State(Color colorCode) {
            this.color = colorCode;
        }

        private String getColor() {
            // Formats the colour as lowercase #rrggbb for the HTML font tag; for example, WARN
            // gives #ffa500 and OK gives #008000.
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }
    }

    /**
     * Inactive Extension, Blunt, Gibson and Parts reactions get an empty label, and active Gibson
     * and Parts reactions get a single space. Every other case builds a full label.
     */
    String toHtmlLabel(boolean forward) {
        if (! isActive() && (isExtensionReaction() || isBlunt() || isGibson() || isParts()))
            return "";

        if (this.type == Type.Gibson || this.type == Type.Parts)
            return " ";


        if (currentOverhang != null) {
            // Calling this also refreshes the stored matchedness, so getMatchedness can change
            // after a label is drawn.
            matchedness = currentOverhang.getMatchedness(partnerOverhang);
        }

        State state;
        // Tests run in order. FAIL comes first: no current overhang, or reacting with a missing or
        // not forward-matching partner. Then IGNORE when not reacting, then WARN when the overhang
        // has a warning. Only a forward match reaches OK.
        if (currentOverhang == null || (isReactsWithPartner() && (partnerOverhang == null || matchedness != CloningOverhang.Matchedness.MATCHES_FORWARD))) {
            state = State.FAIL;
        } else if (!isReactsWithPartner()) {
            state = State.IGNORE;
        } else if (currentOverhang.getWarning() != null) {
            state = State.WARN;
        } else {
            if (matchedness == CloningOverhang.Matchedness.MATCHES_FORWARD || type == Type.Blunt) {
                state = State.OK;
            } else {
                state = State.FAIL;
                assert false : String.format("Unexpected Reaction state:\ttype: %s\tcurrentOverhang: %s\tpartnerOverhang: %s\tmatchedness: %s",
                        type.toString(), currentOverhang.getDescription(), partnerOverhang.getDescription(), matchedness.toString());
            }
        }

        // The width of the question-mark placeholder is the largest of 1, the absolute enzyme
        // value and both overhang lengths. For example, with no enzyme, a 4-base current and a
        // 2-base partner, a missing side shows "????".
        int overhangLength = 1;
        if (enzyme != null) {
            overhangLength = Math.abs(enzyme.e().b());
        }
        if (currentOverhang != null) {
            overhangLength = Math.max(overhangLength, currentOverhang.getSequence().length());
        }
        if (partnerOverhang != null) {
            overhangLength = Math.max(overhangLength, partnerOverhang.getSequence().length());
        }

        String unknownOverhang = CharSequenceUtilities.repeatedCharSequence("?", overhangLength).toString();
        String currentSequence = unknownOverhang;
        String partnerSequence = unknownOverhang;

        Boolean currentStrand = null;
        Boolean partnerStrand = null;
        if (currentOverhang != null) {
            // The current overhang is read for the opposite orientation to the one used for the
            // partner.
            currentSequence = currentOverhang.getSequenceString(!forward);
            currentStrand = currentOverhang.getStrand(!forward);
        }
        if (partnerOverhang != null) {
            partnerSequence = partnerOverhang.getSequenceString(forward);
            partnerStrand = partnerOverhang.getStrand(forward);
        }

        // A missing strand is taken as the opposite of the known one; if both are missing, the
        // current goes on top (true) and the partner below.
        if (currentStrand == null && partnerStrand != null) {
            currentStrand = !partnerStrand;
        } else if (currentStrand != null && partnerStrand == null) {
            partnerStrand = !currentStrand;
        } else if (currentStrand == null) {
            currentStrand = true;
            partnerStrand = false;
        }

        // Both overhangs on the same strand means they cannot pair, so the label is forced to FAIL
        // and drawn on one line.
        boolean overlapping = currentStrand == partnerStrand;
        if (overlapping) {
            state = State.FAIL;
        }

        // Padding staggers the two lines by at least three spaces. For example, current "A" and
        // partner "AATT" give current padding max(3, 4-1+1) = 4 and partner padding max(3, 1-4+1)
        // = 3; overlapping labels get none.
        int currentExtraPadding = overlapping ? 0 : Math.max(3, partnerSequence.length() - currentSequence.length() + 1);
        int partnerExtraPadding = overlapping ? 0 : Math.max(3, currentSequence.length() - partnerSequence.length() + 1);

        String arrow = "&nbsp;-&nbsp;";
        String currentInfo;
        String partnerInfo;
        if (forward) {
            currentInfo = arrow + currentSequence + StringUtils.repeat("&nbsp;", currentExtraPadding);
            partnerInfo = StringUtils.repeat("&nbsp;", partnerExtraPadding) + partnerSequence + arrow;
        } else {
            currentInfo = StringUtils.repeat("&nbsp;", currentExtraPadding) + currentSequence + arrow;
            partnerInfo = arrow + partnerSequence + StringUtils.repeat("&nbsp;", partnerExtraPadding);
        }

        // An active Extension with no partner always fails. Otherwise a reaction other than
        // NoReaction with no partner and no reaction replaces the partner half with a single
        // space, so only the current overhang shows.
        if (type == Type.Extension && partnerOverhang == null && isActive()) {
            state = State.FAIL;
        } else if (type != Type.NoReaction && partnerOverhang == null && !isReactsWithPartner()) {
            partnerInfo = "&nbsp;";
        }

        String htmlLabel;
        if(overlapping) {
            // On one line, a leading break pushes the pair onto the lower line when the current
            // strand is false.
            htmlLabel = "<html><font color=\"" + state.getColor() + "\">" + (currentStrand ? "" : "<br>") + currentInfo + "|" + partnerInfo + "</font></html>";
        } else {
            // A true current strand puts the current overhang on the upper line, and false puts
            // the partner on top.
            if(currentStrand) {
                htmlLabel = "<html><font color=\"" + state.getColor() + "\">" + currentInfo + "<br>" + partnerInfo + "</font></html>";
            }
            else {
                htmlLabel = "<html><font color=\"" + state.getColor() + "\">" + partnerInfo + "<br>" + currentInfo + "</font></html>";
            }
        }

        return htmlLabel;
    }

    public CloningOverhang.Matchedness getMatchedness() {
        return matchedness;
    }

    public CloningOverhang getPartnerOverhang() {
        return partnerOverhang;
    }

    /**
     * Active if reacting with a partner or marked as used, either one enough.
     */
    public boolean isActive() {
        return isReactsWithPartner()
                || reactionIsUsed;
    }

    public boolean isReactsWithPartner() {
        return reactsWithPartner;
    }

    /**
     * A later setType to NoReaction does not clear a flag that was already set.
     */
    public void setReactionIsUsed(boolean reactionIsUsed) {
        // a NoReaction reaction is never marked as used
        if(type == Type.NoReaction) {
            this.reactionIsUsed = false;
            return;
        }
        this.reactionIsUsed = reactionIsUsed;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * toString returns the display label, while toXML stores name() for Type.valueOf. Changing
     * labels leaves saved data readable, but renaming constants does not.
     */
    public enum Type {
        ExistingOverhang("Pre-digested"),
        Restriction("Enzyme"),
        Extension("Extension by Primer or Synthesis"),
        Blunt("Blunt"),
        NoExtension("No Extension"),
        Modified("User-modified"),
        Gibson("Gibson"),
        Parts("Parts"),
        NoReaction("No Reaction");

        private final String label;

        Type(String text) {
            this.label = text;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * matchedness is written only when set, so a null value is recomputed or defaulted on reload.
     * The enzyme element is added without a wrapper, and the constructor reads it back as the
     * child named enzyme.
     */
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

        if(enzyme != null) {
            root.addContent(enzyme.toXML());
        }

        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException();
    }

    public RestrictionEnzyme getEnzyme() {
        return enzyme;
    }

    @Override
    public String toString() {
        // Shows the type label, followed by the value of enzyme.f() in parentheses when an enzyme
        // is set.
        return type.toString() + (enzyme != null ?  " (" + enzyme.f() + ")" : "");
    }
}

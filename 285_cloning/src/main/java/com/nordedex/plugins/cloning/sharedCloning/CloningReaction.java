package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class CloningReaction implements XMLSerializable{
    private Type type;
    protected CloningOverhang currentOverhang= null;
    protected CloningOverhang partnerOverhang = null;
    private SequenceAnnotation primerToUse=null;
    private CloningOverhang.Matchedness matchedness;
    private boolean primerHasExistingOverhang=false;
    private boolean pcrHasBeenPerformed =false;
    private boolean reactsWithPartner;
    private boolean reactionIsUsed;
    private RestrictionEnzyme enzyme;
    private CloningWarning warning = null;


    public enum Type{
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
        Type(String s) {
            label = s;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public CloningReaction(Type type, CloningOverhang currentOverhang, @Nullable RestrictionEnzyme enzyme) {
        this.type = type;
        this.currentOverhang = currentOverhang;
        this.enzyme = enzyme;
        // Only logs and asserts, and the reaction is still constructed; with assertions disabled a
        // typeless reaction or an enzyme-less restriction survives.
        if (this.type == null || (currentOverhang != null && this.type == Type.Restriction && enzyme == null)) {
            // A restriction reaction with an overhang is expected to have an enzyme
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            Logs.warning((this.type == null ? "Created reaction without type." : "Created restriction reaction with 'null' enzyme.")
                    + " Stacktrace:\n" + StringUtilities.join("\n", Arrays.asList(stackTrace)) + "\n");
            assert false;
        }
    }

    /**
     * @param root The Xml element from which to load a CloningReaction.
     * @param overhang The CloningOverhang from which this reaction is derived. If this is not null, it will be used
     * instead of the one stored as a child element of root.
     * @throws XMLSerializationException
     */
    public CloningReaction(Element root, @Nullable CloningOverhang overhang) throws XMLSerializationException {
        // Type.valueOf throws if the attribute is missing or is not an enum constant name; toXML
        // writes name(), not the display label.
        type = Type.valueOf(root.getAttributeValue("type"));

        Element primerToUseEl = root.getChild("primerToUse");
        if(primerToUseEl !=null){
            primerToUse = new SequenceAnnotation((Element) primerToUseEl.getChildren().get(0));
        }
        // A caller-supplied overhang replaces the stored copy, but only when the XML recorded a
        // current overhang at all; otherwise the argument is ignored and the field stays null.
        if(root.getChild("currentOverhang")!=null){
            if(overhang != null) {
                currentOverhang = overhang;
            } else {
                currentOverhang = new CloningOverhang(root.getChild("currentOverhang").getChild("overhang"));
            }
        }
        if(root.getChild("partnerOverhang")!=null){
            partnerOverhang = new CloningOverhang(root.getChild("partnerOverhang").getChild("overhang"));
        }
        // A stored matchedness wins. Otherwise it is derived from both overhangs, or defaults to
        // MATCHES_FORWARD when either is missing.
        if(root.getAttributeValue("matchedness")!=null){
                matchedness = CloningOverhang.Matchedness.valueOf(root.getAttributeValue("matchedness"));
        }
        else{
            if(currentOverhang !=null && partnerOverhang !=null){
                matchedness = currentOverhang.getMatchednessWith(partnerOverhang);
            }
            else{
                matchedness = CloningOverhang.Matchedness.MATCHES_FORWARD;
            }
        }
        primerHasExistingOverhang = Boolean.parseBoolean(root.getAttributeValue("primerHasExistingOverhang"));
        pcrHasBeenPerformed = Boolean.parseBoolean(root.getAttributeValue("pcrHasBeenPerformed"));
        reactionIsUsed = Boolean.parseBoolean(root.getAttributeValue("reactionIsUsed"));
        String reactsWithPartnerAttribute = root.getAttributeValue("reactsWithPartner");
        // Older XML without this attribute falls back to the reaction being used and having a
        // partner overhang.
        reactsWithPartner = reactsWithPartnerAttribute == null ? reactionIsUsed && partnerOverhang != null : Boolean.parseBoolean(reactsWithPartnerAttribute);

        Element  enzymeElement = root.getChild("enzyme");
        if(enzymeElement!=null){
            try {
                enzyme = new RestrictionEnzyme(enzymeElement);
            } catch (DocumentOperationException e) {
                throw new XMLSerializationException(e);
            }
        }
    }

    public boolean isExtensionType() {
        return isExtension();
    }

    public boolean isExtension() {
        return type == Type.Extension;
    }

    public boolean isGibson(){
        return type == Type.Gibson;
    }

    public boolean isParts(){
        return type == Type.Parts;
    }

    public boolean isBlunt(){
        return type==Type.Blunt;
    }

    public boolean isExtensionWithoutPrimerOverhang() {
        return isExtensionType() && !primerHasExistingOverhang;
    }

    public boolean isPrimerOverhangNeeded() {
        return isExtensionWithoutPrimerOverhang();
    }

    /** Marks whether a PCR has been performed, unless it has already been marked as performed.
     *  Returns false if already marked, true otherwise
     */
    public boolean markPcrPerformed(boolean pcrPerformed){
        // Once true the flag is latched: later calls, including false, change nothing and return
        // false.
        if(pcrHasBeenPerformed){
            return false;
        }
        pcrHasBeenPerformed = pcrPerformed;
        return true;
    }

    public boolean isPcrHasBeenPerformed() {
        return pcrHasBeenPerformed;
    }

    public void setCurrentOverhang(CloningOverhang currentOverhang) {
        this.currentOverhang = currentOverhang;
        // Clearing the current overhang marks the matchedness as NO_PARTNER, whatever partner is
        // set.
        if(this.currentOverhang != null) {
            matchedness = this.currentOverhang.getMatchednessWith(partnerOverhang);
        } else {
            matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
        if(currentOverhang == null) {
            // If we have no overhang then we can't possibly react with a partner
            reactsWithPartner = false;
        }
    }

    /**
     * Sets the partner overhang. Whether this reacts with the partner and the matchedness are only updated if the
     * {@link #getCurrentOverhang() current overhang} is not null.
     * @param partner The new partner overhang
     * @param partnerMissing Whether a partner is missing
     */
    public void setPartnerOverhang(CloningOverhang partner, boolean partnerMissing) {
        partnerOverhang = partner;
        // Without a current overhang, reactsWithPartner and the recomputed matchedness are left as
        // they were.
        if(currentOverhang != null) {
            reactsWithPartner = partner != null && !partnerMissing;
            matchedness = currentOverhang.getMatchednessWith(partner);
        }
        // A mismatch caused by a missing partner is reported as NO_PARTNER rather than NO_MATCH,
        // and this applies even when the current overhang is null.
        if (matchedness == CloningOverhang.Matchedness.NO_MATCH && partnerMissing) {
            matchedness = CloningOverhang.Matchedness.NO_PARTNER;
        }
    }

    public CloningOverhang getCurrentOverhang() {
        return currentOverhang;
    }

    /**
     * An explicitly set warning takes precedence over the overhang's own warning.
     */
    public CloningWarning getWarning() {
        if(warning != null) {
            return warning;
        }
        // Fall back to the current overhang's warning only when reacting with a partner
        return isReactsWithPartner() && currentOverhang != null ? currentOverhang.getWarning() : null;
    }

    public void setWarning(CloningWarning warning) {
        this.warning = warning;
    }

    public void setPrimerToUse(SequenceAnnotation primerToUse) {
        this.primerToUse = primerToUse;
    }

    public void setCurrentOverhangWithPrimer(@Nullable CloningOverhang overhang) {
        setCurrentOverhang(overhang);
        // The primer-overhang flag follows whether an overhang was actually given, so passing null
        // clears it.
        primerHasExistingOverhang = currentOverhang != null;
    }

    public SequenceAnnotation getPrimerToUse() {
        return primerToUse;
    }

    public Type getType() {
        return type;
    }

    public enum State{
        OK(new Color(0, 128, 0)),
        IGNORE(new Color(115, 123, 130)),
        WARN(new Color(255, 165, 0)),
        FAIL(new Color(255, 0, 0));

        private final Color color;
        State(Color c){
            color = c;
        }
        /**
         * Builds a lowercase "#rrggbb" string from the RGB components; e.g. OK's (0, 128, 0) gives
         * "#008000".
         */
        private String getColor() {
            return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        }

        public String getColorAsHtml() {
            return ColorUtilities.getColorHexString(color);
        }
    }

    /**
     *
     * @param isFirst Does this reaction come first?
     * @return a string, with html, that represents the reaction for display in tables
     */
    protected String getHtmlSummary(boolean isFirst) {
        // Unused extension, blunt, Gibson and parts reactions show nothing at all. The single
        // space returned below for Gibson and parts keeps the cell non-empty when they are in use.
        if(!isInUse() && (isExtensionType() || isBlunt() || isGibson() || isParts())){
            return "";
        }

        // Parts and Gibson reactions get a blank summary
        if(type == Type.Gibson || type == Type.Parts){
            return " ";
        }

        // check forward and reverse matches
        if(currentOverhang != null) {
            matchedness = currentOverhang.getMatchednessWith(partnerOverhang);
        }

        State state;
        // Reacting with a partner needs both a partner and a forward match, and no current
        // overhang at all is always FAIL.
        if(currentOverhang == null || (isReactsWithPartner() && (partnerOverhang == null || matchedness != CloningOverhang.Matchedness.MATCHES_FORWARD))) {
            state = State.FAIL;
        } else if(!isReactsWithPartner()) {
            // This should not be a red X, just grey it out
            state = State.IGNORE;
        } else if (currentOverhang.getWarning() != null) {
            state = State.WARN;
        } else {
            if (matchedness != CloningOverhang.Matchedness.MATCHES_FORWARD && type != Type.Blunt) {
                // This will show a red X since we expected a problem
                state = State.FAIL;
                // But, we'll also warn the developer that something has gone awry:
                assert false: String.format("Unexpected Reaction state:\ttype: %s\tcurrentOverhang: %s\tpartnerOverhang: %s\tmatchedness: %s",
                                type.toString(), currentOverhang.getDescription(), partnerOverhang.getDescription(), matchedness.toString());
            } else {
                state = State.OK;
            }
        }

        // The placeholder width is never below 1. The absolute value keeps it non-negative, and it
        // then grows to the longest known overhang so the "?" placeholders line up with real
        // sequences.
        int overhangLength = 1;
        if(enzyme != null) {
            overhangLength = Math.abs(enzyme.e().b());
        }
        if(currentOverhang != null) {
            overhangLength = Math.max(overhangLength, currentOverhang.getSequence().length());
        }
        if(partnerOverhang != null) {
            overhangLength = Math.max(overhangLength, partnerOverhang.getSequence().length());
        }
        // The partner placeholder starts the same as the current one and is only replaced when
        // that side has an overhang.
        String currentOverhangString = CharSequenceUtilities.repeatedCharSequence("?", overhangLength).toString();
        String partnerOverhangString = currentOverhangString;
        // Note: current/partnerIsGooseEgg == nothing displayed on that side, == null is for overhang UnSpecified
        Boolean currentIsGooseEgg = null;
        Boolean partnerIsGooseEgg = null;
        if(currentOverhang != null) {
            currentOverhangString = currentOverhang.getDisplayString(!isFirst);
            currentIsGooseEgg = currentOverhang.isGooseEgg(!isFirst);
        }

        if(partnerOverhang != null){
            partnerOverhangString = partnerOverhang.getDisplayString(isFirst);
            partnerIsGooseEgg = partnerOverhang.isGooseEgg(isFirst);
        }

        // A side with no overhang takes the opposite state of the other side, so a single known
        // side never looks like a goose-egg pair on its own.
        if (currentIsGooseEgg == null && partnerIsGooseEgg != null) {
            currentIsGooseEgg = !partnerIsGooseEgg; // set to the opposite of the partner state
        } else if(currentIsGooseEgg != null && partnerIsGooseEgg == null) {
            partnerIsGooseEgg = !currentIsGooseEgg; // again set to the opposite
        } else if(currentIsGooseEgg == null) {
            // both are null; they don't appear inverse of each other but this must ultimately not look like a match
            currentIsGooseEgg = true;
            partnerIsGooseEgg = false;
        }

        // Both sides resolving to the same goose-egg state is treated as a mismatch, so the state
        // is forced to FAIL even if the overhangs matched above.
        boolean isGooseEgg = currentIsGooseEgg == partnerIsGooseEgg;
        if (isGooseEgg) {
            state = State.FAIL;
        }
        // pad the minimum spacing between overhangs closely in case we're looking at GooseEggs
        int partnerPadAmount = isGooseEgg ? 0 : Math.max(3, (partnerOverhangString.length() - currentOverhangString.length()) + 1);
        int currentPadAmount = isGooseEgg ? 0 : Math.max(3, (currentOverhangString.length() - partnerOverhangString.length()) + 1);
        String connector = "&nbsp;-&nbsp;";
        String currentLine;
        String partnerLine;
        // The first reaction puts the connector on the outer left and later reactions put it on
        // the right, so adjacent fragments draw their connectors towards each other.
        if(isFirst){
            currentLine = connector + currentOverhangString + StringUtils.repeat("&nbsp;", partnerPadAmount);
            partnerLine = StringUtils.repeat("&nbsp;", currentPadAmount) + partnerOverhangString + connector;
        } else {
            currentLine = StringUtils.repeat("&nbsp;", partnerPadAmount) + currentOverhangString + connector;
            partnerLine = connector + partnerOverhangString + StringUtils.repeat("&nbsp;", currentPadAmount);
        }

        // We don't want a partner overhang in certain situations, so let's remove it for display:
        if (type == Type.Extension && partnerOverhang == null && isInUse()) {
            // we're expecting an overhang
            state = State.FAIL;
        } else if (type != Type.NoReaction && partnerOverhang == null && !isReactsWithPartner()) {
            // we would need to keep this spot, but currently there's no partner
            partnerLine = "&nbsp;";
        }

        final String result;
        // The side flagged as goose egg goes on the top line, so the overhang strand sits above or
        // below according to its orientation.
        if(!isGooseEgg){
            if (currentIsGooseEgg) {
                result = "<html><font color=\"" + state.getColor() + "\">" + currentLine + "<br>" + partnerLine + "</font></html>";
            } else {
                result = "<html><font color=\"" + state.getColor() + "\">" + partnerLine + "<br>" + currentLine + "</font></html>";
            }
        } else {
            // the Goose Egg case
            result = "<html><font color=\"" + state.getColor() + "\">" +
                        (currentIsGooseEgg ? "" : "<br>") +
                        currentLine + "|" + partnerLine +
                     "</font></html>";
        }

        return result;
    }

    public CloningOverhang.Matchedness getMatchedness() {
        return matchedness;
    }

    public CloningOverhang getPartnerOverhang() {
        return partnerOverhang;
    }

    /**
     * @return Whether this reaction reacts with its partner or is otherwise marked as used
     */
    public boolean isInUse() {
        // True if either flag is set; reactsWithPartner is cleared whenever the current overhang
        // is set to null.
        return isReactsWithPartner() || reactionIsUsed;
    }

    public boolean isReactsWithPartner() {
        return reactsWithPartner;
    }

    public void setReactionIsUsed(boolean reactionIsUsed) {
        // A NoReaction reaction can never be marked as used, so isInUse depends only on
        // reactsWithPartner for it.
        if(type == Type.NoReaction) {
            this.reactionIsUsed = false;
            return;
        }
        this.reactionIsUsed = reactionIsUsed;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public RestrictionEnzyme getEnzyme() {
        return enzyme;
    }

    @Override
    public Element toXML() {
        Element rootElement = new Element("reaction");
        rootElement.setAttribute("type", type.name());
        if(primerToUse !=null){
            rootElement.addContent(new Element("primerToUse").addContent(primerToUse.toXML()));
        }
        if(currentOverhang != null){
            rootElement.addContent(new Element("currentOverhang").addContent(currentOverhang.toXML()));
        }
        if(partnerOverhang != null){
            rootElement.addContent(new Element("partnerOverhang").addContent(partnerOverhang.toXML()));
        }
        if(matchedness !=null){
            rootElement.setAttribute("matchedness", matchedness.name());
        }
        // Booleans are written as "true"/"false" so Boolean.parseBoolean in the XML constructor
        // reads them back; a missing attribute reads as false.
        rootElement.setAttribute("primerHasExistingOverhang", "" + primerHasExistingOverhang);
        rootElement.setAttribute("pcrHasBeenPerformed", "" + pcrHasBeenPerformed);
        rootElement.setAttribute("reactsWithPartner", "" + reactsWithPartner);
        rootElement.setAttribute("reactionIsUsed", "" + reactionIsUsed);
        if(enzyme !=null){
            rootElement.addContent(enzyme.toXML());
        }
        return rootElement;
    }

    @Override
    public void fromXML(Element rootElement) throws XMLSerializationException {
        // Instances are only rebuilt through the Element constructor.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // The enzyme's f() value is appended in brackets only when an enzyme is present.
        return type.toString() + (enzyme != null ? " (" + enzyme.f() + ")" : "");
    }
}

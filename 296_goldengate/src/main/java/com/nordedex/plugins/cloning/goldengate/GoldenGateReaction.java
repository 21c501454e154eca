/*
 * Holds one end offered for a Golden Gate join. It records where the end came from, the overhang
 * it exposes, an optional partner overhang, their match state and an enabled flag. Callers set the
 * overhang, either directly or through setAnnotation, and then call setPartner, which asks
 * Overhang.matchedness how the two ends pair. The result is stored and is not recomputed, so a
 * later overhang change needs another setPartner call. render turns this state into a two-line
 * HTML snippet whose colour shows the match.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

class GoldenGateReaction {
    private Type type;
    private Overhang overhang = null;
    private Overhang partner = null;
    private SequenceAnnotation annotation = null;
    /**
     * Stays null until setPartner runs with a non-null overhang; render treats null as gray.
     */
    private Overhang.Matchedness matchedness;
    /**
     * True only when setAnnotation obtained a non-null overhang, and false by default, so
     * isPrimerOnly also holds before any annotation is set.
     */
    private boolean annotationHasOverhang = false;
    private boolean enabled = false;

    public enum Type {
        ExistingOverhang("Overhang"),
        Restriction("Enzyme"),
        PrimerExtension("Primer"),
        NoReaction("Error");

        private final String label;

        Type(String label) {
            this.label = label;
        }

        String getLabel() {
            return this.label;
        }
    }

    GoldenGateReaction(Type type, Overhang overhang) {
        this.type = type;
        this.overhang = overhang;
    }

    public boolean isPrimerExtension() {
        return this.type == Type.PrimerExtension;
    }

    public boolean isPrimerOnly() {
       return this.isPrimerExtension() && !this.annotationHasOverhang;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
    void setOverhang(Overhang overhang) {
        this.overhang = overhang;
    }

    /**
     * With both ends present the match is computed. With only the overhang it becomes NO_PARTNER.
     * With no overhang the previous value is kept. canStillBeInvalid turns NO_MATCH into
     * NO_PARTNER, which render draws gray instead of red.
     */
    void setPartner(Overhang partner, boolean canStillBeInvalid) {
        this.partner = partner;
        if(overhang != null && partner != null) {
            this.matchedness = overhang.matchedness(partner);
        } else if (overhang != null) {
            this.matchedness = Overhang.Matchedness.NO_PARTNER;
        }
        if(this.matchedness == Overhang.Matchedness.NO_MATCH && canStillBeInvalid) {
            matchedness = Overhang.Matchedness.NO_PARTNER;
        }
    }

    public Overhang getOverhang() {
        return this.overhang;
    }

    /**
     * Replaces any overhang set earlier with the result of e.a, which may be null.
     */
    void setAnnotation(SequenceAnnotation annotation, GoldenGateSequenceWrapper wrapper) {
        this.annotation = annotation;
        this.overhang = e.a(annotation, wrapper);
        annotationHasOverhang = overhang != null;
    }

    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    public Type getType() {
        return this.type;
    }

    String render(boolean overhangPresent, boolean flipped, boolean showPartner, int length) {
        // Without an overhang nothing can be drawn for the positive strand, whatever the caller
        // asked for.
        if(this.overhang == null) {
            overhangPresent = false;
        }

        if (!overhangPresent && !showPartner) {
            return "";
        }

        // Green for MATCHES_FORWARD. Red for MATCHES_REVERSE or NO_MATCH, but only when an
        // overhang is drawn. Gray otherwise.
        String colour = "gray";
        if (this.matchedness != null && this.matchedness != Overhang.Matchedness.NO_PARTNER && overhangPresent) {
             colour = this.matchedness == Overhang.Matchedness.MATCHES_FORWARD ? "green" : "red";
        }
        // A strand with no known bases shows one question mark per position; for example, length 4
        // gives "????".
        String unknown = CharSequenceUtilities.repeatedCharSequence("?" , length).toString();
        String positiveStrand = unknown;
        String negativeStrand = unknown;
        if(overhangPresent) {
            // A non-forward end is complemented base by base without being reversed.
            positiveStrand = overhang.isForward() ? overhang.bases() : complement(overhang.bases());
            if(partner != null) {
                negativeStrand = partner.isForward() ? partner.bases() : complement(partner.bases());
            }
        }


        String refString1;
        String refString2;
        // For example, unflipped "ACGT" with no partner gives a top line "&nbsp;ACGT-" and a
        // bottom line "-????&nbsp;"; flipped moves the dashes to the other ends.
        if(flipped) {
            refString1 = "-" + positiveStrand + "&nbsp;";
            refString2 = "&nbsp;" + negativeStrand + "-";
        } else {
            refString1 = "&nbsp;" + positiveStrand + "-";
            refString2 = "-" + negativeStrand + "&nbsp;";
        }
        if(!showPartner) {
            refString2 = "&nbsp;";
        }
        String html = "<html><font color=\"" + colour + "\">"+refString2 + "<br>" + refString1 + "</font></html>";
        // A forward overhang puts its own strand on the first line; otherwise the partner line is
        // drawn on top.
        if(overhang != null && overhang.isForward()) {
            html = "<html><font color=\"" + colour + "\">" + refString1 +"<br>" +  refString2 + "</font></html>";

        }
        return html;
    }

    /**
     * Maps A/T/G/C/U to their pairing base. Anything else becomes N, including lowercase letters,
     * so "blunt" from bases() becomes "NNNNN".
     */
    private String complement(String s) {
        String res = "";
        for(int i = 0; i < s.length(); i++) {
            switch(s.charAt(i)) {
                case 'A': res+= 'T'; break;
                case 'T': res+= 'A'; break;
                case 'G': res+= 'C'; break;
                case 'C': res+= 'G'; break;
                case 'U': res+= 'A'; break;
                case 'N': res+= 'N'; break;
                default: res+= 'N';
            }
        }
        return res;
    }

    public Overhang.Matchedness getMatchedness() {
        return this.matchedness;
    }


    public void setType(Type type) {
        this.type = type;
    }
}

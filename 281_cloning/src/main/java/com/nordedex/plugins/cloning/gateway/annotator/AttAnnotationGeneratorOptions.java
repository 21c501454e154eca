/*
 * Options dialog for att annotation: a vertical radio choice among four sites and a horizontal
 * AttB length choice tied to the first site, AttB. getSite maps the selected value's name back
 * through Site.valueOf, so each site option value name must match a Site constant name.
 * getAttBLength turns the length choice into a base count, and the standard choice defers to
 * Site.AttB per offset and orientation. useStandardLength and setSite let code set both choices
 * without the dialog, as the generator does when it is given null options.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.plugin.Options;

public class AttAnnotationGeneratorOptions extends Options {

    private final RadioOption<OptionValue> siteOption;
    private final RadioOption<OptionValue> lengthOption;
    /**
     * Kept as a field so useStandardLength can select exactly this value later.
     */
    private final OptionValue standardLengthValue;

    public AttAnnotationGeneratorOptions() {
        addLabel("This operation will search for a 21bp core gateway sequence and annotate it as either B, P, L or R sites.");
        OptionValue[] siteOptionValues = {Site.AttB.getOptionValue(), Site.AttP.getOptionValue(), Site.AttL.getOptionValue(), Site.AttR.getOptionValue()};
        siteOption = addRadioOption("attSitesToAnnotate", "Site To Annotate", siteOptionValues, siteOptionValues[0], Alignment.VERTICAL_ALIGN);

        this.standardLengthValue = new OptionValue("standard", "Geneious Standard");
        OptionValue[] lengthOptionValues = {standardLengthValue, new OptionValue("22", "22bp"), new OptionValue("25", "25bp")};
        lengthOption = addRadioOption("attBSiteLengths", "Variant Length:", lengthOptionValues, lengthOptionValues[0], Alignment.HORIZONTAL_ALIGN);
        lengthOption.setHelp("<html>" +
                "<strong>Variant Length</strong>" +
                "<br><br>" +
                "<ul>" +
                "<li>AttB sites which are 22bp long will have 1 leading bases added before the core 21bp sequence.</li>" +
                "<li>AttB sites which are 25bp long will have 1 leading base added before the core 21bp sequence and 3 trailing bases added after the core </li>" +
                "<li>\"Geneious Standard\" will use the most common variant for each AttB site, some sites have no information and so will be left as 21bp</li>" +
                "</ul>" +
                "</html>");
        // Makes the length option a dependent of the AttB value, the first site value.
        siteOption.addDependent(siteOptionValues[0], lengthOption, true);
    }

    public Site getSite() {
        // Throws IllegalArgumentException if the selected value's name is not a Site constant
        // name.
        return Site.valueOf(siteOption.getValue().getName());
    }

    /**
     * Returns 22 or 25 literally, or the standard length for this offset and orientation.
     * shiftIntervals only adds bases for 22 and 25.
     */
    public int getAttBLength(int offset, boolean isDisplayR) {
        String optionValue = lengthOption.getValue().getName();
        switch (optionValue) {
            case "standard":
                return Site.AttB.getStandardAttBLength(offset, isDisplayR);
            case "22":
                return 22;
            case "25":
                //1 base added to base before the nucleus and 3 bases added to the bases after the nucleus
                return 25;
            default:
                // Reached only if the selected value's name is not one of the three names defined
                // in the constructor.
                throw new IllegalStateException("Unrecognised siteLengthoption value name: " + optionValue);
        }
    }

    /**
     * Annotates using the standard length for {@link Site#AttB}s
     */
    public void useStandardLength() {
        lengthOption.setValue(standardLengthValue);
    }

    /**
     * Annotate only the site specified
     * @param site The site to annotate
     */
    public void setSite(Site site) {
        siteOption.setValue(site.getOptionValue());
    }
}

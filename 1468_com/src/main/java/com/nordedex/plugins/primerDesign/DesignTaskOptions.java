/*
 * Holds the three primer-design subtask pages (design new, design with existing, design for
 * sequencing) as child options, plus a button chooser that switches between them. Most public
 * methods first read the chooser's current value and compare it with the three page keys, then
 * delegate to the matching page or read options from it. Callers use it to get the active page,
 * the Primer3 pick settings, and which oligo kinds (forward, reverse, probe) are enabled.
 * getOligoType must only be called when isPair2 is false.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class DesignTaskOptions extends Options {
    private final DesignNewOptions designNewPage = new DesignNewOptions();
    private final DesignWithExistingOptions designWithExistingPage;
    private final DesignForSequencingOptions designForSequencingPage;
    private final Option subtaskChooser;

    /**
     * These keys name the child pages and are the values the chooser reports, so
     * isDesignNewSelected and its siblings compare against them.
     */
    public static final String DESIGN_NEW_KEY = "designNewOptions";
    public static final String DESIGN_WITH_EXISTING_KEY = "designWithExisting";
    public static final String DESIGN_FOR_SEQUENCING_KEY = "designForSequencing";

    public DesignTaskOptions(int minSequenceLength, boolean atLeastOneSelectionMade) {
        designNewPage.setIcons(StandardIcons.primers.getIcons());
        addChildOptions(DESIGN_NEW_KEY, "Design New", "", designNewPage);
        designWithExistingPage = new DesignWithExistingOptions();
        designWithExistingPage.setIcons(StandardIcons.primer.getIcons());
        addChildOptions(DESIGN_WITH_EXISTING_KEY, "Design with Existing", "", designWithExistingPage);

        designForSequencingPage = new DesignForSequencingOptions(minSequenceLength, atLeastOneSelectionMade);
        designForSequencingPage.setIcons(StandardIcons.primer.getIcons());
        addChildOptions(DESIGN_FOR_SEQUENCING_KEY, "Design for Sequencing", "", designForSequencingPage);

        // Added after all three child pages. Its string value is later compared against the three
        // page keys.
        subtaskChooser = addChildOptionsPageChooser("chooser", "Select Task:", Collections.<String>emptyList(), PageChooserType.BUTTONS, false);
    }

    /**
     * Falls back to the with-existing page whenever neither Design New nor Design for Sequencing
     * is chosen.
     */
    public Options getActiveOptions() {
        return isDesignNewSelected() ? designNewPage : isDesignForSequencingSelected() ? designForSequencingPage : designWithExistingPage;
    }

    /**
     * Design New converts its oligo checkboxes into Primer3 settings, and with-existing takes
     * fixed settings from its designing-for choice. The sequencing subtask has no Primer3 input
     * here and throws.
     */
    public Primer3Settings getPrimer3Tags() {
        if(isDesignNewSelected()){
            return designNewPage.getOligosToPickOptions().toPrimer3Settings();
        } else if(isDesignWithExistingSelected()) {
            return designWithExistingPage.getPrimer3Tags();
        } else {
            throw new IllegalStateException("Ooops. Shouldn't get input for sequencing primers from here.");
        }
    }

    /**
     * Rejects any string other than the three page keys before touching the chooser, so an unknown
     * key fails with IllegalArgumentException and leaves the selection unchanged.
     */
    public void selectSubtask(String subtask) {
        if(!Arrays.asList(DESIGN_NEW_KEY, DESIGN_WITH_EXISTING_KEY, DESIGN_FOR_SEQUENCING_KEY).contains(subtask)) {
            throw new IllegalArgumentException("Unexpected design subtask: " + subtask);
        }
        getChildOptionsPageChooser().setValueFromString(subtask);
    }

    /**
     * Under Design New this is true only when both forward and reverse are ticked, whatever the
     * probe setting. Every other subtask counts as a pair.
     */
    public boolean isPair2() {
        if (isDesignNewSelected()) {
            return (Boolean) designNewPage.getOligosToPickOptions().forwardOption.getValue() && (Boolean) designNewPage.getOligosToPickOptions().reverseOption.getValue();
        }
        else {
            return true;
        }
    }
    
    protected boolean isDesignNewSelected(){
        return DESIGN_NEW_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }

    protected boolean isDesignWithExistingSelected() {
        return DESIGN_WITH_EXISTING_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }
    
    protected boolean isDesignForSequencingSelected() {
        return DESIGN_FOR_SEQUENCING_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }

    /**
     * Outside Design New both primer directions count as enabled; only Design New lets its
     * checkbox turn one off.
     */
    public boolean isForwardEnabled() {
        return !isDesignNewSelected() || (Boolean) designNewPage.getOligosToPickOptions().forwardOption.getValue();
    }

    public boolean isReverseEnabled() {
        return !isDesignNewSelected() || (Boolean) designNewPage.getOligosToPickOptions().reverseOption.getValue();
    }

    /**
     * When Design New is not selected, including under Design for Sequencing, the answer comes
     * from the with-existing page's designing-for radio.
     */
    public boolean isProbeEnabled() {
        return isDesignNewSelected() ? (Boolean) designNewPage.getOligosToPickOptions().probeOption.getValue() : designWithExistingPage.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PROBE_FOR_PAIR;
    }

    public List<Option> getVisibleOptions() {
        return Arrays.asList(designNewPage.getOligosToPickOptions().probeOption, designWithExistingPage.designingForOption, subtaskChooser);
    }

    /**
     * Precondition: isPair2 must be false. Forward wins over reverse, and probe is returned only
     * when neither primer is ticked; e.g. forward off and reverse on gives Reverse.
     */
    public OligoType getOligoType() {
        if(isPair2()) {
            throw new IllegalStateException("isPair() is true. Not valid to call this method.");
        }
        if(isDesignNewSelected()) {
            DesignOptions.OligosToPickOptions options = designNewPage.getOligosToPickOptions();
            return options.isForwardSelected() ? OligoType.Forward : (options.isReverseSelected() ? OligoType.Reverse : OligoType.Probe);
        }
        throw new IllegalStateException("Expected the Design New page to be selected!");
    }

    public boolean isDesignNewPageSelected() {
        return isDesignNewSelected();
    }

    /**
     * The listener is attached to the chooser, so it fires when the selected subtask changes.
     */
    public void addSubtaskListener(SimpleListener listener) {
        getChildOptionsPageChooser().addChangeListener(listener);
    }
}

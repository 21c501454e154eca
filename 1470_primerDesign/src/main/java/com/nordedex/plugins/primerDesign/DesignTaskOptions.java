/*
 * Wraps three primer-design task pages (Design New, Design with Existing, Design for Sequencing)
 * as child options under string keys, and adds a button-style page chooser for them. Nearly every
 * query reads the chooser's current value as a string and compares it with those keys, then
 * answers from the matching page, so the chooser's value is the shared state all methods depend
 * on. getPrimer3Settings and getOligoType throw unless a compatible page is chosen, so callers
 * must check the selection first.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.primer3io.Primer3Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * Options which are used as a wrapper for the primer design task options,
 * each of which appears as a separate page.
 */
public class DesignTaskOptions extends Options {

    /**
     * These keys name the child pages and are also the chooser values that the isDesign...Selected
     * methods compare against; setSubtask accepts no other strings.
     */
    public static final String DESIGN_NEW_KEY = "designNewOptions";
    public static final String DESIGN_EXISTING_KEY = "designWithExisting";
    public static final String DESIGN_SEQUENCING_KEY = "designForSequencing";
    private final DesignNewOptions newOptions;
    private final DesignWithExistingOptions existingOptions;
    private final DesignForSequencingOptions sequencingOptions;
    private final Option pageChooser;

    public DesignTaskOptions(final int minSequenceLength, boolean atLeastOneSelectionMade) {
        newOptions = new DesignNewOptions();
        newOptions.setIcons(IconUtilities.getIcons("primers16.png", "primers24.png", "primers32.png", "primers48.png", "primers64.png"));
        addChildOptions(DESIGN_NEW_KEY, "Design New", "", newOptions);
        
        existingOptions = new DesignWithExistingOptions();
        existingOptions.setIcons(IconUtilities.getIcons("primer16.png", "primers24.png", "primers32.png", "primers48.png", "primers64.png"));

        addChildOptions(DESIGN_EXISTING_KEY, "Design with Existing", "", existingOptions);

        sequencingOptions = new DesignForSequencingOptions(minSequenceLength, atLeastOneSelectionMade);
        sequencingOptions.setIcons(IconUtilities.getIcons("primer16.png", "primers24.png", "primers32.png", "primers48.png", "primers64.png"));
        addChildOptions(DESIGN_SEQUENCING_KEY, "Design for Sequencing", "", sequencingOptions);

        // The chooser is added after all three child pages are registered.
        pageChooser = addChildOptionsPageChooser("chooser", "Select Task:", Collections.<Options>emptyList(), PageChooserType.BUTTONS, false);
    }

    public Options getSelectedOptions() {
        // Any chooser value other than the new or sequencing key falls through to the
        // existing-oligo page.
        return isDesignNewSelected() ? newOptions : (isDesignForSequencingSelected() ? sequencingOptions : existingOptions);
    }

    /**
     * Only the Design New and Design with Existing pages can supply Primer3 settings; with the
     * sequencing page selected this throws IllegalStateException.
     */
    public Primer3Settings getPrimer3Settings() {
        if(isDesignNewSelected()) {
            return newOptions.getOligosToPickOptions().getPrimer3Settings();
        }
        else if(isDesignWithExistingSelected()) {
            return existingOptions.getPrimer3Settings();
        }
        else {
            throw new IllegalStateException("Ooops. Shouldn't get input for sequencing primers from here.");
        }
    }

    public void setSubtask(String subtask) {
        // Rejects unknown keys before they reach the chooser, so the selection stays one of the
        // three pages.
        if(!Arrays.asList(DESIGN_NEW_KEY, DESIGN_EXISTING_KEY, DESIGN_SEQUENCING_KEY).contains(subtask)) {
            throw new IllegalArgumentException("Unexpected design subtask: " + subtask);
        }
        getChildOptionsPageChooser().setValueFromString(subtask);
    }

    /**
     * On Design New this is true only when both forward and reverse are ticked; on every other
     * page it reports a pair, so the sequencing page also returns true.
     */
    public boolean isPair2() {
        if(isDesignNewSelected()) {
            return ((Boolean)newOptions.getOligosToPickOptions().forwardOption.getValue() && (Boolean)newOptions.getOligosToPickOptions().reverseOption.getValue());
        }
        return true;
    }

    protected boolean isDesignNewSelected() {
        return DESIGN_NEW_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }

    protected boolean isDesignWithExistingSelected() {
        return DESIGN_EXISTING_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }

    protected boolean isDesignForSequencingSelected() {
        return DESIGN_SEQUENCING_KEY.equals(getChildOptionsPageChooser().getValue().toString());
    }

    public boolean isForwardEnabled() {
        // Outside Design New, forward counts as enabled whatever the checkbox holds.
        return !isDesignNewSelected() || (Boolean)newOptions.getOligosToPickOptions().forwardOption.getValue();
    }

    public boolean isReverseEnabled() {
        return !isDesignNewSelected() || (Boolean)newOptions.getOligosToPickOptions().reverseOption.getValue();
    }

    public boolean isProbeSelected() {
        // Design New reads the probe checkbox; any other page, including sequencing, is a probe
        // only when the existing page is set to PROBE_FOR_PAIR.
        return isDesignNewSelected() ? (Boolean)newOptions.getOligosToPickOptions().probeOption.getValue() :
                existingOptions.getDesigningFor() == DesignWithExistingOptions.DesigningFor.PROBE_FOR_PAIR;
    }

    public List<Option> getPrimaryOptions() {
        // Returns options from two different pages plus the chooser, whichever page is currently
        // selected.
        return Arrays.asList(newOptions.getOligosToPickOptions().probeOption, existingOptions.designingForOption, pageChooser);
    }

    public OligoType getOligoType() {
        // Valid only when isPair2 is false, which requires Design New with forward and reverse not
        // both ticked. Forward wins over reverse, and probe is the remaining case; for example,
        // forward off and reverse on gives Reverse.
        if(isPair2()) {
            throw new IllegalStateException("isPair() is true. Not valid to call this method.");
        }
        if(!isDesignNewSelected()) {
            throw new IllegalStateException("Expected the Design New page to be selected!");
        }
        DesignOptions.OligosToPickOptions designOptions = newOptions.getOligosToPickOptions();


        return designOptions.isForwardSelected() ? OligoType.Forward : (designOptions.isReverseSelected() ? OligoType.Reverse : OligoType.Probe);

    }

    public boolean isNewTaskSelected() {
        return isDesignNewSelected();
    }

    public void addTaskChangeListener(SimpleListener listener) {
        // The listener is attached to the chooser, so it is notified when the selected task page
        // changes.
        getChildOptionsPageChooser().addChangeListener(listener);
    }
}

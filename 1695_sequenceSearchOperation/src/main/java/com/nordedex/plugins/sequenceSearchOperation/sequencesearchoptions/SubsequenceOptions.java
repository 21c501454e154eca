/*
 * Holds a one-row choice of a query sub-range: a checkbox that enables 1-based start and end
 * spinners, each at least 1. Listeners keep start no greater than end, and end no greater than the
 * length given to setQueryLength. While autoEnd is set, end follows that length until end is seen
 * below it. getInterval and isRestricted turn the choice into a range.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Dimension;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

class SubsequenceOptions extends Options {
    final Options.IntegerOption startOption;
    final Options.IntegerOption endOption;
    private final Options.BooleanOption enabledOption;
    /**
     * Zero until setQueryLength is called, and while it is zero the checkbox is disabled.
     */
    int queryLength = 0;
    boolean autoEnd = true;

    SubsequenceOptions() {
        beginAlignHorizontally(null, false);
        addLabel("       ");
        enabledOption = addBooleanOption("useSubsequence", "Subsequence:", true);
        enabledOption.setDescription(
                "Use only a sub-region of the query sequence (selected region in the Sequence View will be used by default)");
        enabledOption.setDisabledValue(false);
        startOption = addIntegerOption("subsequenceFrom", "", 1, 1, Integer.MAX_VALUE);
        startOption.setDescription("Subsequence start index");

        //noinspection CastToConcreteClass
        enabledOption.addDependent((Option) startOption, true);
        addLabel("-");
        endOption = addIntegerOption("subsequenceTo", "", 1, 1, Integer.MAX_VALUE);
        endOption.setDescription("Subsequence end index");
        //noinspection CastToConcreteClass
        enabledOption.addDependent((Option) endOption, true);
        // Starts unchecked even though the option above was added with true.
        enabledOption.setValue(false);
        endAlignHorizontally();
        endOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (endOption.getValue() < startOption.getValue())
                    startOption.setValue(endOption.getValue());
                // The clamp is deferred with invokeLater and checked again when it runs, because
                // end may change again before then.
                if (endOption.getValue() > queryLength) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (endOption.getValue() > queryLength)
                                endOption.setValue(queryLength);
                        }
                    });
                }
                if (endOption.getValue() < queryLength)
                    //user has changed the value themselves so decouple it from the sequence length
                    autoEnd = false;
            }
        });
        startOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (endOption.getValue() < startOption.getValue())
                    endOption.setValue(startOption.getValue());
            }
        });
    }

    void updateSpinnerSizes() {
        setSpinnerWidth(startOption);
        setSpinnerWidth(endOption);
    }

    private static void setSpinnerWidth(Options.IntegerOption option) {
        // Keeps the spinner's preferred height and fixes its preferred width at 80.
        JSpinner component = (JSpinner) option.getComponent();
        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(80, preferredSize.height));
    }

    /**
     * E.g. length 500 with autoEnd set moves end to 500; if the user then picks end 200, a new
     * length of 150 still lowers end to 150, because 200 exceeds it.
     */
    void setQueryLength(int queryLength) {
        this.queryLength = queryLength;
        enabledOption.setEnabled(this.queryLength > 0);
        if (autoEnd || endOption.getValue() > this.queryLength) {
            endOption.setValue(this.queryLength);
        }
    }

    Interval getInterval() {
        // Start is shifted down by one and end is passed unchanged: spinners 5 and 10 give
        // Interval(4, 10).
        return new Interval(startOption.getValue() - 1, this.endOption.getValue());
    }

    /**
     * True only when the checkbox is on and the range differs from 1..queryLength; e.g. 1..500
     * with length 500 is not restricted.
     */
    boolean isRestricted() {
        //noinspection UnnecessaryUnboxing
        return enabledOption.getValue() && (startOption.getValue() != 1 || endOption.getValue() != queryLength);
    }

    int getSpinnerHeight() {
        return ((JSpinner) startOption.getComponent()).getPreferredSize().height;
    }
}

/*
 * Option value for a translation frame whose magnitude is 1 to 3; negative values carry a "
 * reverse" label, so labels read "2" or "2 reverse". addComboBoxOptionTo offers the same six
 * shared instances every time, with frame 1 as the default.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.Options;

public class TranslationFrameOption extends Options.OptionValue {
    private final int value;

    public TranslationFrameOption(int value, String description) {
        super("translationFrameOption" + value, "" + Math.abs(value) + (value < 0 ? " reverse" : ""), description);
        this.value = value;
    }

    /**
     * Drops the sign and shifts to a zero-based value, so both 3 and -3 give 2.
     */
    public int getFrameValue() {
        return Math.abs(value) - 1;
    }
    
    private static final TranslationFrameOption[] frameOptions = new TranslationFrameOption[] {
            new TranslationFrameOption(1, null),
            new TranslationFrameOption(2, "(Discard one base from left end)"),
            new TranslationFrameOption(3, "(Discard two bases from left end)"),
            new TranslationFrameOption(-1, null),
            new TranslationFrameOption(-2, "(Discard one base from right end)"),
            new TranslationFrameOption(-3, "(Discard two bases from right end)")
    };

    public static Options.ComboBoxOption<TranslationFrameOption> addComboBoxOptionTo(Options options, String id) {
        return options.addComboBoxOption(id, "Translation frame:", frameOptions, frameOptions[0]);
    }
}

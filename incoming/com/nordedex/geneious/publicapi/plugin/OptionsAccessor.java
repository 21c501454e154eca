package com.nordedex.geneious.publicapi.plugin;

/**
 * Gives code outside the public API access to parts of {@link Options} that plugins do not use.
 */
public final class OptionsAccessor {
    private OptionsAccessor() {
    }

    /**
     * Removes the child options added to the options under the name, so that others can be added under it
     * again. Does nothing if there are none.
     */
    public static void removeChildOptions(Options options, String name) {
        options.removeChildOptions(name);
    }
}

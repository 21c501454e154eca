package com.nordedex.geneious.publicapi.plugin;

import java.util.concurrent.Callable;

/**
 * A {@link Findable} object can have a find box implemented in its GUI that searches the
 * content of the object
 *
 */
public abstract class Findable {

    /**
     * Perform a find operation.  This could be used inconjunction with the
     * {@link com.nordedex.geneious.publicapi.components.Find} object to implement a basic find mechanism
     * <b>java code example</b>
     * <pre>
     *  public boolean find(FindOptions findOptions){
     *       return find.findBasic(findOptions.getText(), findOptions.isForwards(), findOptions.isCaseSensitive(),
     *         findOptions.isFromStart(), findOptions.getAdditionalOptions());
     *   }
     * </pre>
     *
     * @param findOptions the parameters for the search
     * @return if the object was able to be selected/found
     */
    public abstract boolean find(FindOptions findOptions);

    /**
     *
     * @param currentSearchTextGetter a callable that will return the current search text when called
     * @return an instance of {@link Options} that wil be used to customise the search.
     * <b>java code example</b>
     * <pre>
     *       SequenceViewAdditionalOptions options = new SequenceViewAdditionalOptions();
     *       return options;
     * </pre>
     */
    public Options getAdditionalOptions(Callable<String> currentSearchTextGetter){
        // The default supplies no extra options, so FindOptions built from it carry null, and find
        // implementations must accept a null getAdditionalOptions().
        return null;
    }

    /**
     * Holds one search request; all fields are set once in the constructor and only exposed
     * through getters, so a FindOptions never changes after it is built.
     */
    public static final class FindOptions{

        private String text;
        private boolean caseSensitive;
        private boolean fromStart;
        private boolean forwards;
        private Options additionalOptions;

        /**
         *
         * @param text the text to search for
         * @param caseSensitive whether to be case sensitive
         * @param isFromStart whether to search from the start or selected object
         * @param isForwards direction to search in
         * @param additionalOptions any additional options from getAdditionalOptions() method
         */
        public FindOptions(String text, boolean caseSensitive, boolean isFromStart, boolean isForwards,  Options additionalOptions){
            this.text = text;
            this.caseSensitive = caseSensitive;
            // The constructor takes isFromStart before isForwards, so callers must pass the two
            // booleans in that order even though they are stored the other way round here.
            this.forwards = isForwards;
            this.fromStart = isFromStart;
            this.additionalOptions = additionalOptions;
        }

        /**
         *
         * @return the text to search for
         */
        public String getText() {
            // The text is returned exactly as passed in; no null, empty or trimming check is made.
            return text;
        }

        /**
         *
         * @return whether to be case sensitive
         */
        public boolean isCaseSensitive() {
            if (additionalOptions != null) {
            }
            // The result is always the constructor flag, whatever additionalOptions holds.
            return caseSensitive;
        }

        /**
         *
         * @return the direction to search in
         */
        public boolean isForwards() {
            // True is read as searching forwards.
            return forwards;
        }

        /**
         * @return whether to search from the start of the data ot currently selected object
         */
        public boolean isFromStart() {
            return fromStart;
        }
        
        /**
         * Any additional options that have been specified by getAdditionalOptions(Callable<String> currentSearchTextGetter)
         * @return any additional options that have been specified by getAdditionalOptions(Callable<String> currentSearchTextGetter)
         */
        public Options getAdditionalOptions() {
            // Null when the Findable did not override getAdditionalOptions or the caller passed
            // none.
            return additionalOptions;
        }
    }
}

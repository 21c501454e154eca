package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.ProgressListener;

/**
 * Implement this interface to allow your component to be searched within Geneious.
 *
 */
public abstract class Findable {
    /**
     * This method will be called by Geneious when it performs a search expecting your document to perform
     * the search and update the state of your component. Any results should be scrolled to if possible. Your component
     * should indicate that it is the source of a successful search by returning <i>true</i>. This indicates to
     * Geneious that your component should stop receiving further calls for subsequent searches.
     *
     * @param findOptions describes the details of the search
     * @return true if the component is the source of a successful search and would like to stop being
     * called. False if a find action was used on it but nothing was found or if it wasn't used at all.
     * You should return <i>false</i> if you have no conditions from which you want to opt out from
     * receiving future calls.
     */
    public abstract boolean find(FindOptions findOptions);



    /**
     * All values are fixed at construction except findAll, which can be set afterwards.
     */
    public static final class FindOptions {
        
        private String text;
        private boolean caseSensitive;
        private boolean fromStart;
        private boolean forwards;
        private Options additionalOptions;
        private boolean findAll;

        /**
         * findAll is not a constructor argument, so it stays false until setFindAll is called.
         */
        public FindOptions(String text, boolean caseSensitive, boolean fromStart, boolean forwards, Options additionalOptions) {
            this.text = text;
            this.caseSensitive = caseSensitive;
            this.forwards = forwards;
            this.fromStart = fromStart;
            this.additionalOptions = additionalOptions;
        }

        public void setFindAll(boolean findAll) {
            this.findAll = findAll;
        }

        public String getText() {
            return text;
        }

        public boolean isCaseSensitive() {
            if(additionalOptions != null) {
            }
            return caseSensitive;
        }

        public boolean isForwards() {
            return forwards;
        }

        public boolean isFromStart() {
            return fromStart;
        }

        public boolean isFindAll() {
            return findAll;
        }

        /**
         * @return all options other than case sensitivity, forwards, from start and actual search term. Will be null if there are no options beyond these.
         */
        public Options getAdditionalOptions() {
            // Null when there are no options beyond text, case sensitivity, direction and
            // from-start.
            return additionalOptions;
        }
    }

    /**
     * Determines whether the component should allow find all.
     * Find all will result in a call to {@link #find(com.nordedex.geneious.publicapi.plugin.Findable.FindOptions, jebl.util.ProgressListener)} whenever user uses find all.
     * @return true if it should ask the component to highlight all found instances.
     *
     */
    public boolean canFindAll() {
        // With the default false, find all is not offered for this component.
        return false;
    }

    /**
     * Implementations will need to store state between showing the options and actually finding.
     * @param tabNameChanged A callable which can be invoked if the behaviour of the options has changed enough to justify a different name for the tab it is in (eg. only one out of a set of options).
     * @return A Options object which represents the additional options for Find, or null if there are none.
     */
    public Options getAdditionalOptions(final Callable<String> tabNameChanged) {
        // Null means Find shows no additional options.
        return null;
    }

    /**
     * Find all instances of the specified options. The progress of this search should be
     * reported via the progress listener.
     * The default implementation calls {@link #find(FindOptions)} through {@link ThreadUtilities#invokeNowOrWait}
     * and ignores the progress listener.
     * @param findOptions options encapsulated in a FindOptions object
     * @param progressListener a variation on progress that allows cancelling of the process
     * @return false if no additional match are found and this component should not receive
     *         any more requests to find.
     */
    public boolean find(final FindOptions findOptions, ProgressListener progressListener) {
        // A final holder is needed because the anonymous Runnable cannot assign a local variable,
        // and it may run on another thread.
        final AtomicBoolean result = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                result.set(find(findOptions));
            }
        });
        // The value is read only after invokeNowOrWait returns, which relies on the runnable
        // having run by then. The progress listener is never used here.
        return result.get();
    }

    /**
     * Finds all matches for the options (find all is set on them) and hands them to the listener in
     * batches as they are found. The default runs {@link #find(FindOptions, ProgressListener)},
     * which highlights the matches in the component, and lists none; components that can list
     * their matches override this.
     */
    public void findAllResults(FindOptions findOptions, com.nordedex.iseek.application.globalSearch.FindableListener listener, ProgressListener progressListener) {
        findOptions.setFindAll(true);
        find(findOptions, progressListener);
    }
}

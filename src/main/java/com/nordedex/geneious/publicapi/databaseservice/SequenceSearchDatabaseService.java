package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

/**
 * A {@link DatabaseService} searched with query sequences (for example BLAST) rather than text. Search
 * results are usually summary documents; {@link #retrieve(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument[], RetrieveCallback, com.nordedex.geneious.publicapi.documents.URN[])}
 * downloads the full documents for them.
 */
public abstract class SequenceSearchDatabaseService extends DatabaseService {

    /**
     * @param programName the search program (or preset) to run
     * @return the options for running that program, with their default values
     */
    public abstract Options getSequenceSearchOptions(String programName);

    /**
     * Runs a sequence search and passes the hits to the input's callback.
     *
     * @param input the query sequences, program, options and callback
     * @throws DatabaseServiceException if the search fails
     */
    public abstract void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException;

    /**
     * Everything needed to run one sequence search.
     */
    public static class SequenceSearchInput {
        private final SequenceSelectionWithDocuments queries;
        private final String program;
        private final Options options;
        private final RetrieveCallback callback;

        /**
         * @param queries  the query sequences (documents and the selected parts of them)
         * @param program  the search program (or preset) to run
         * @param options  the options for the program, as returned by {@link #getSequenceSearchOptions(String)}
         * @param callback receives the search results
         */
        public SequenceSearchInput(SequenceSelectionWithDocuments queries, String program, Options options, RetrieveCallback callback) {
            this.queries = queries;
            this.program = program;
            this.options = options;
            this.callback = callback;
        }

        public SequenceSelectionWithDocuments getQueries() {
            return queries;
        }

        public String getProgram() {
            return program;
        }

        public Options getOptions() {
            return options;
        }

        public RetrieveCallback getCallback() {
            return callback;
        }
    }
}

package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A remote service that runs {@link GeneiousGridDocumentOperation}s on a compute grid.
 */
public abstract class GeneiousGridService extends GeneiousRemoteService {

    /**
     * @param programName the name of the program to run, from {@link GeneiousGridDocumentOperation#getProgramName()}
     * @param jobInfo describes the job
     * @return options for running the job on this grid (e.g. resources to request), or null if there are none
     */
    public abstract Options getOptions(String programName, JobInfo jobInfo);

    /**
     * @param operation the operation to run on the grid
     * @param documents its input documents
     * @return a description of the job
     */
    public static JobInfo createJobInfo(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents) {
        return new JobInfo(operation.getProgramName(), operation.getExecutableName(), Arrays.asList(documents));
    }

    /**
     * What a grid needs to know about a job to offer options for it.
     */
    public static final class JobInfo {
        private final String programName;
        private final String executableName;
        private final List<AnnotatedPluginDocument> documents;

        public JobInfo(String programName, String executableName, List<AnnotatedPluginDocument> documents) {
            this.programName = programName;
            this.executableName = executableName;
            this.documents = Collections.unmodifiableList(documents);
        }

        public String getProgramName() {
            return programName;
        }

        /**
         * @return the program's executable name, or null if it can't run locally
         */
        public String getExecutableName() {
            return executableName;
        }

        /**
         * @return the job's input documents
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }
    }
}

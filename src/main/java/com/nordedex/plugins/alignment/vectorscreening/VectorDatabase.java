/*
 * Names the two bundled vector databases and handles adding each one to the local BLAST service
 * and searching it. runLocalBlastn first checks that the service is set up. Then ensureIsSetUp
 * adds the database from a resource file if its data file is absent and waits for that to finish.
 * Finally runBlast runs blastn with fixed options and collects the best score for each query
 * interval. The enum name serves as resource file name, data file stem and display name, with
 * underscores turned into spaces for the database name passed to the search.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public enum VectorDatabase {
    /**
     * The second argument is the use label shown in the options; the first is its tooltip.
     */
    UniVec("Recommended when the result will be inspected manually", "UniVec (High sensitivity)"),
    UniVec_core("Recommended for automated pipelines", "UniVec_Core (Few false positives)");

    private final String tooltip;
    private final String use;

    VectorDatabase(String tooltip, String use) {
        this.tooltip = tooltip;
        this.use = use;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getUse() {
        return use;
    }

    String fileName() {
        return name();
    }

    String databaseNameForCustomBlast() {
        // For example, UniVec_core becomes "UniVec core".
        return name().replace("_", " ");
    }

    String displayName() {
        return name();
    }

    @Override
    public String toString() {
        return displayName();
    }

    /**
     * Blocks the calling thread while the database is added, so it must not run on the dispatch
     * thread; the assertion before the wait checks this.
     */
    DatabaseService ensureIsSetUp() throws DatabaseServiceException {
        if (isSetUp()) {
            return LocalBlastAccess.getInstance().getLocalBlastnService();
        }
        GeneiousService topLevelService = (GeneiousService) LocalBlastAccess.getInstance().getLocalBlastTopLevelService();
        if (topLevelService == null) {
            throw new DatabaseServiceException(LocalBlastAccess.getInstance().getLocalBlastName() + " service not found", false);
        }
        HasDatabases localBlastTopLevelService = LocalBlastAccess.getInstance().getLocalBlastTopLevelService();
        // The resource named after the enum is looked up relative to VectorAnnotationGenerator's
        // class. URL file paths keep percent-encoding, so encoded spaces are turned back into real
        // ones before the path is handed on.
        String path = VectorAnnotationGenerator.class.getResource(fileName()).getFile().replace("%20", " ");

        final AtomicBoolean isComplete = new AtomicBoolean();
        ProgressListener listener = new ProgressListener() {
            @Override
            protected void _setIndeterminateProgress() {

            }

            @Override
            protected void _setMessage(String string) {
            }

            public boolean isCanceled() {
                return false;
            }

            @Override
            protected void _setProgress(double v) {
                // Only an exact value of 1.0 counts as completion, and this listener never reports
                // cancellation.
                if (v == 1.0) {
                    isComplete.set(true);
                }
            }
        };
        localBlastTopLevelService.addDatabase(fileName(), path, SequenceType.NUCLEOTIDE, listener);

        DatabaseService localBlastnService = LocalBlastAccess.getInstance().getLocalBlastnService();
        Utils.assertIsNotDispatchThread();
        long startTime = System.currentTimeMillis();
        // Polls every 250 ms for up to 20 seconds (about 80 checks) until the listener has seen
        // full progress.
        while (!isComplete.get() && System.currentTimeMillis() - startTime < 20000) {
            ThreadUtilities.sleep(250);
        }
        if (!isComplete.get()) {
            throw new DatabaseServiceException(fileName() + " has taken more than 20 seconds to set up", false);
        }
        // The blastn service is looked up again after the wait and isSetUp is checked again, so an
        // add that finished but left no data file or no blastn service is reported as a failure.
        localBlastnService = LocalBlastAccess.getInstance().getLocalBlastnService();
        if (localBlastnService == null) {
            throw new DatabaseServiceException(LocalBlastAccess.getInstance().getLocalBlastName() + " blastn service not found", false);
        }
        if (!isSetUp()) {
            throw new DatabaseServiceException("Failed to set up database " + displayName(), false);
        }
        return localBlastnService;
    }

    boolean isSetUp() {
        DatabaseService localBlastnService = LocalBlastAccess.getInstance().getLocalBlastnService();
        if (localBlastnService == null) {
            return false;
        }
        // Setup is judged only by whether <service path>/data/<name>.nt exists, for example
        // data/UniVec.nt.
        File rootFile = new File(LocalBlastAccess.getInstance().getLocalBlastTopLevelService().getPath(), "data");
        File databaseFile = new File(rootFile, fileName() + ".nt");
        return databaseFile.exists();
    }

    public Map<SequenceAnnotationInterval, Integer> runLocalBlastn(final String sequenceString)
            throws DocumentOperationException, DatabaseServiceException {
        // The service check comes first, so an installation without local BLAST set up gets the
        // user-facing instructions rather than an attempt to add the database.
        LocalBlastAccess.getInstance().throwExceptionIfLocalBlastNotSetUp();
        DatabaseService localBlastnService = ensureIsSetUp();
        return runBlast(localBlastnService, sequenceString);
    }

    private Map<SequenceAnnotationInterval, Integer> runBlast(final DatabaseService localBlastnService, final String sequenceString) throws DatabaseServiceException {
        // Options for the extended query, passed as key/value strings; the advanced argument
        // string is passed through unchanged.
        Map<String, Object> options = new HashMap<String, Object>() {
            {
                put("blastDatabase", databaseNameForCustomBlast());
                put("maxHits", "500");
                put("OTHER_ADVANCED", "-q-5 -G3 -E3 -FmD -e700 -Y1.75e12");
            }
        };
        Query query = Query.Factory.createExtendedQuery(sequenceString, options);
        final Map<SequenceAnnotationInterval, Integer> intervalScores = new HashMap<SequenceAnnotationInterval, Integer>();
        RetrieveCallback retrieveCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                Integer queryBegin = (Integer) document.getFieldValue("queryStart");
                if (queryBegin == null) {
                    throw new IllegalStateException("Document doesn't have a queryStart field: " + document);
                }
                Integer queryEnd = (Integer) document.getFieldValue("queryEnd");
                if (queryEnd == null) {
                    throw new IllegalStateException("Document doesn't have a queryEnd field: " + document);
                }
                // Hits are keyed by query interval alone, so different subjects hitting the same
                // stretch share one entry.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(queryBegin, queryEnd);
                Integer score = (Integer) document.getFieldValue("score");
                if (score == null) {
                    throw new IllegalStateException("Document doesn't have a score field: " + document);
                }
                // Keep the best score seen for each interval
                if (intervalScores.containsKey(interval)) {
                    // For example, scores of 20 and then 27 on the same interval leave 27.
                    score = Math.max(intervalScores.get(interval), score);
                }
                intervalScores.put(interval, score);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // Only plain documents are expected as results, and the annotated form is
                // rejected.
                throw new UnsupportedOperationException();
            }
        };
        localBlastnService.retrieve(query, retrieveCallback, new URN[0]);
        return intervalScores;
    }
}

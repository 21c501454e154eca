/*
 * Makes each of the two bundled vector databases usable as a local BLAST nucleotide database on
 * demand. If the database file already exists, ensureIsSetUp returns the registered local blastn
 * service at once. Otherwise it passes the bundled resource to the service from f.a().a_2(), waits
 * up to 20 seconds for the progress callback to report completion, and then checks that both the
 * service and the file exist. runLocalBlastn performs setup first and then a batch blastn search
 * with VectorTrim and unlimited hits. The file name and service id are both derived from name(),
 * so setup and lookup meet only while these stay consistent.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.g;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.i;
import com.nordedex.utilities.ae;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Vector databases bundled with the plugin, which are added to the local blast databases when first needed.
 */
public enum VectorDatabase {
    /**
     * Each constant holds a tooltip, the label shown in the options, and the resource name in the
     * case of the bundled file; name() alone drives the file name and the service id.
     */
    UniVec("Recommended when the result will be inspected manually", "UniVec (High sensitivity)", "UniVec"),
    UniVec_core("Recommended for automated pipelines", "UniVec_Core (Few false positives)", "UniVec_Core");

    private final String tooltip;
    private final String use;
    private final String caseCorrectName;

    VectorDatabase(String tooltip, String use, String caseCorrectName) {
        this.tooltip = tooltip;
        this.use = use;
        this.caseCorrectName = caseCorrectName;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getUse() {
        return use;
    }

    /**
     * filename has '.nt' added to it to make final filename for databases on disk.
     * @return filename for vector databases
     */
    String fileName() {
        return name();
    }

    String databaseNameForCustomBlast() {
        // The service lookup prefixes this with "localblast_", e.g. UniVec_core becomes
        // "localblast_UniVec core".
        return name().replace("_", " ");
    }

    String displayName() {
        return name();
    }

    @Override
    public String toString() {
        return displayName();
    }

    DatabaseService ensureIsSetUp() throws DatabaseServiceException {
        // If the file exists but no service is registered under the expected id, the
        // IllegalStateException message lists the local blast services that are present.
        if (isSetUp()) {
            DatabaseService rnaProteinBlastService = getLocalBlastnService();
            if (rnaProteinBlastService == null) {
                throw new IllegalStateException(describeLocalBlastDatabases());
            }
            return rnaProteinBlastService;
        }
        GeneiousService service = (GeneiousService) f.a().a_2();
        if (service == null) {
            throw new DatabaseServiceException(f.a().a_4() + " service not found.  Perhaps the NCBI plugin is disabled?", false);
        }
        // The bundled resource is found next to VectorAnnotationGenerator by its case-correct
        // name, and encoded spaces are turned back into real spaces so the string works as a file
        // path.
        String fileLoc = VectorAnnotationGenerator.class.getResource(caseCorrectName).getFile().replace("%20", " ");
        // The flag is set from the listener callback, so it is atomic. Only a progress of exactly
        // 1.0 sets it; the listener never cancels and ignores messages.
        final AtomicBoolean done = new AtomicBoolean();
        ProgressListener progressListener = new ProgressListener(){
            @Override
            protected void _setIndeterminateProgress() {

            }

            @Override
            protected void _setMessage(String message) {
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            protected void _setProgress(double fractionComplete) {
                if(fractionComplete == 1.0) {
                    done.set(true);
                }
            }
        };
        ((g)service).a(fileName(), fileLoc, SequenceType.NUCLEOTIDE, progressListener);
        ae.b();
        long startTime = System.currentTimeMillis();
        // Polls every 250 ms and stops as soon as done is set; if 20 seconds pass first, setup is
        // reported as timed out.
        while(!done.get() && System.currentTimeMillis() - startTime < 20*1000) {
            ThreadUtilities.sleep(250);
        }
        if(!done.get()) {
            throw new DatabaseServiceException(fileName() + " has taken more than 20 seconds to set up", false);
        }
        DatabaseService localBlastnService = getLocalBlastnService();
        if(localBlastnService == null) {
            throw new DatabaseServiceException(f.a().a_4() + " blastn service not found", false);
        }
        // Rechecks that the .nt file now exists, since reaching full progress does not by itself
        // show that the database is on disk.
        if(!isSetUp()) {
            throw new DatabaseServiceException("Failed to set up database " + displayName(), false);
        }
        return localBlastnService;
    }

    private String describeLocalBlastDatabases() {
        List<GeneiousService> allServices = PluginUtilities.getGeneiousServices();
        List<String> serviceNames = new ArrayList<String>();
        for (GeneiousService service : allServices) {
            String id = service.getUniqueID();
            // Counts only services whose id has the local blast prefix. Fewer than 10 are listed
            // by name; 10 or more are only counted.
            if(id.startsWith("localblast_")) {
                serviceNames.add(id);
            }
        }
        if(serviceNames.isEmpty()) {
            return "There are no local blast database services set up";
        } else if(serviceNames.size() < 10) {
            return "The following local blast database services are set up, but not " + fileName() + ": " + StringUtilities.humanJoin(serviceNames);
        } else {
            return "There are " + serviceNames.size() + " local blast database services set up, but not " + fileName();
        }
    }

    boolean isSetUp() {
        // The database counts as set up only when i.a().a() is true, f.a().a_2() is not null, and
        // a .nt file named after the constant exists in the "data" folder under that service's a()
        // directory; for UniVec this is data/UniVec.nt.
        if(!i.a().a()) {
            return false;
        }
        g ncbiService = f.a().a_2();
        if (ncbiService == null) {
            return false;
        }
        File dataDirectory = new File(ncbiService.a(), "data");
        File file = new File(dataDirectory, fileName() + ".nt");
        return file.exists();
    }

    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queries, final List<SequenceDocument> sequences, final VectorScreeningOptions options, final ProgressListener progressListener) throws DocumentOperationException, DatabaseServiceException {
        // f.a().a_5() runs before setup, the same call the VectorScreeningOptions constructor
        // makes.
        f.a().a_5();
        DatabaseService service = ensureIsSetUp();
        return runBlast(service, queries, sequences, options, progressListener);
    }

    private static List<List<SequenceAnnotation>> runBlast(final DatabaseService database, List<AnnotatedPluginDocument> queries, List<SequenceDocument> sequences, final VectorScreeningOptions options, ProgressListener progressListener) throws DatabaseServiceException {
        // The e instance is built from the listener, sequences and options, passed as the result
        // callback of batchSequenceSearch, and its a() gives the returned annotation lists.
        e adder = new e(progressListener, sequences, options);
        String blastService = "blastn";
        Options blastOptions = getBlastOptions(database, blastService);
        database.batchSequenceSearch(queries, blastService, blastOptions, adder);
        return adder.a();
    }

    private static Options getBlastOptions(DatabaseService database, String blastService) {
        Options options = database.getSequenceSearchOptions(blastService);
        // setValue returns false when the key or value is refused. For VectorTrim that aborts with
        // a RuntimeException, while the maxHits result is checked only when assertions are
        // enabled.
        boolean setToTrim = options.setValue("OTHER_ADVANCED", "VectorTrim");
        if (!setToTrim) {
            throw new RuntimeException("Couldn't set OTHER_ADVANCED to VectorTrim");
        }
        boolean maxed = options.setValue("maxHits", Integer.MAX_VALUE);
        assert maxed;
        return options;
    }

    private DatabaseService getLocalBlastnService() {
        return (DatabaseService) PluginUtilities.getGeneiousService("localblast_" + databaseNameForCustomBlast());
    }
}

/*
 * Adds a new sequence database to a sequence-database super service from the command line. The
 * input is either documents that were already imported, or a raw input file plus an explicit query
 * type. The constructor resolves the service by id, checks that one of those two inputs is
 * complete, and settles the query type, inferring it from the first imported document when no type
 * string is given. getOptions asks the service for add-database options for that type, and
 * exportOptions fills them from an XML file. runWithOptions performs the add and writes any
 * failure to the task's exception file when one is set.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN;
import static com.nordedex.geneious.publicapi.databaseservice.DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;

/**
 * Task which is run via the CLI to add a database to a SequenceDatabaseSuperService
 */
public class AddDatabaseTask implements OptionsTask {

    private final SequenceDatabaseSuperService databaseService;
    private final String databaseName;
    /**
     * Never null once the constructor returns: it is either parsed from the type string or
     * detected from inputDocs, and construction fails otherwise.
     */
    @Nullable
    private final DatabaseService.SequenceSearchQueryType queryType;
    @Nullable
    private final File inputFile;
    @Nullable
    private final List<AnnotatedPluginDocument> inputDocs;
    private final TaskFiles output;

    public AddDatabaseTask(String databaseSuperServiceId, String databaseName, @Nullable String queryTypeString,
                           @Nullable File inputFile, @Nullable List<AnnotatedPluginDocument> inputDocs, TaskFiles output)
            throws DatabaseServiceException
    {
        // The id must name a registered service that is a SequenceDatabaseSuperService; either
        // failure throws a DatabaseServiceException before any field is set.
        GeneiousService service = PluginUtilities.getGeneiousService(databaseSuperServiceId);
        if(service == null) {
            throw new DatabaseServiceException("Service for " + databaseSuperServiceId + " does not exist", false);
        }
        if(!(service instanceof SequenceDatabaseSuperService)) {
            throw new DatabaseServiceException("Service for " + databaseSuperServiceId + " does not support adding of " +
                    "databases", false);
        }
        this.databaseName = databaseName;
        this.databaseService = (SequenceDatabaseSuperService)service;
        this.inputFile = inputFile;
        this.inputDocs = inputDocs;
        // Valid combinations are non-null inputDocs (type optional), or null inputDocs with both a
        // type string and an input file; e.g. inputDocs null, type "PROTEIN" and a file set
        // passes, while inputDocs null and file null throws.
        if(inputDocs == null && (queryTypeString == null || inputFile == null)) {
            throw new IllegalArgumentException("Either pass in non-null inputDocs, or a non null database type and a non null input file");
        }
        if(queryTypeString != null) {
            // Enum valueOf needs the exact constant name, such as NUCLEOTIDE_ALIGNMENT, and throws
            // IllegalArgumentException for anything else.
            this.queryType = DatabaseService.SequenceSearchQueryType.valueOf(queryTypeString);
        } else {
            // Reaching here means inputDocs is non-null, as the check above guarantees; an empty
            // list leaves nothing to detect a type from.
            if(inputDocs.isEmpty()) {
                throw new DatabaseServiceException("Input file contained no documents", false);
            }
            this.queryType = detectQueryType(inputDocs);
            if(queryType == null) {
                throw new DatabaseServiceException("Unsupported document types contained in input file", false);
            }
        }

        this.output = output;
    }

    /**
     * The type is decided from the first document only, so a mixed list is typed by whichever
     * document comes first; null is returned for anything other than a sequence, sequence list or
     * alignment.
     */
    private static DatabaseService.SequenceSearchQueryType detectQueryType(List<AnnotatedPluginDocument> importedDocs)
            throws DatabaseServiceException
    {
        PluginDocument doc = importedDocs.get(0).getDocumentOrThrow(DatabaseServiceException.class);
        if(doc instanceof SequenceDocument) {
            return SequenceUtilities.getAlphabet((SequenceDocument)doc) == SequenceDocument.Alphabet.NUCLEOTIDE ?
                    NUCLEOTIDE : PROTEIN;
        } else if(doc instanceof SequenceListDocument) {
            // A list with at least one nucleotide sequence counts as NUCLEOTIDE; only a list with
            // no nucleotide sequences becomes PROTEIN.
            return ((SequenceListDocument)doc).getNucleotideSequences().isEmpty() ? PROTEIN : NUCLEOTIDE;
        } else if(doc instanceof SequenceAlignmentDocument) {
            // An alignment is typed by the alphabet of its first sequence.
            return SequenceUtilities.getAlphabet(((SequenceAlignmentDocument)doc)
                    .getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE ? NUCLEOTIDE_ALIGNMENT : PROTEIN_ALIGNMENT;
        } else {
            return null;
        }
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        return databaseService.getAddDatabaseOptions(queryType);
    }

    @Override
    public void exportOptions(Options options, File xmlFile) throws DocumentOperationException, JDOMException, IOException {
        // Values are read from the XML file into the given Options, labelled with the service name
        // and the application build version.
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(xmlFile, options,
                "adding database to " + databaseService.getName(), AppBuild.getVersion());
    }

    @Override
    public void runWithOptions(Options options, ProgressListener progress) {
        try {
            // Imported documents take precedence: the file path is used only when inputDocs is
            // null, and only that path passes queryType to the service.
            if(inputDocs != null) {
                databaseService.addDatabase(inputDocs.toArray(new AnnotatedPluginDocument[inputDocs.size()]), databaseName,
                        options, progress);
            } else {
                //noinspection ConstantConditions
                databaseService.addDatabase(inputFile, databaseName, options, progress, queryType);
            }
            // Progress is marked complete only after a successful add; the catch below skips it.
            progress.setProgress(1.0);
        } catch (Exception e) {
            // Any exception, runtime ones included, is written to the exception file when one was
            // configured.
            File exceptionFile = output.exceptionFile;
            if (exceptionFile != null) {
                GeneiousCli.writeFatalException(exceptionFile, e);
            }
        }
    }
}

/*
 * Gathers sequences of one alphabet from a database service and decides which annotation types and
 * tracks are allowed. collect queries the service with a subfolder option and follows aliases. It
 * then loads each sequence or sequence-list document and joins the sequences of the configured
 * alphabet, splitting progress 90/10 between retrieval and loading. isAllowedType applies either
 * an exclusion list or an inclusion list, matching types by prefix or exactly, and isAllowedTrack
 * requires every type of a track to pass.
 */
package com.nordedex.plugins.featureFinder;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SequenceCollector {
    private final SequenceDocument.Alphabet alphabet;
    private final GeneiousService service;
    private final boolean includeSubfolders;
    private boolean enabled;
    private final List<String> excludedTypes;
    private final List<String> includedTypes;

    SequenceCollector(SequenceDocument.Alphabet alphabet, GeneiousService service, boolean includeSubfolders, boolean enabled, List<String> excludedTypes, List<String> includedTypes) {
        this.alphabet = alphabet;
        this.service = service;
        this.includeSubfolders = includeSubfolders;
        this.enabled = enabled;
        this.excludedTypes = excludedTypes;
        this.includedTypes = includedTypes;
    }
    
    List<? extends SequenceDocument> collect(ProgressListener progress) throws DocumentOperationException {
        // Any service that is not a DatabaseService yields an empty list without querying.
        if(!(service instanceof DatabaseService)) {
            return Collections.emptyList();
        }
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, .9, .1);
        mainProgress.beginSubtask();
        List<AnnotatedPluginDocument> dbDocuments = retrieveFromDatabase((DatabaseService) service, includeSubfolders, mainProgress);
        mainProgress.beginSubtask();
        return collectSequences(dbDocuments.toArray(new AnnotatedPluginDocument[dbDocuments.size()]), alphabet, mainProgress);
    }

    private List<AnnotatedPluginDocument> retrieveFromDatabase(DatabaseService service, boolean includeSubfolders, ProgressListener progress) throws DocumentOperationException {
        try {
            // Aliases are followed, so the documents returned are the alias targets.
            return AliasDocument.followAliases(service.retrieve(createQuery(includeSubfolders), progress), true);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    protected Query createQuery(Object value) {
        // The query has empty text and a single extended option, includeSubfolders, set to the
        // given value.
        return Query.Factory.createExtendedQuery("", Collections.singletonMap("includeSubfolders", value));
    }

    private static List<? extends SequenceDocument> collectSequences(AnnotatedPluginDocument[] dbDocuments, SequenceDocument.Alphabet alphabet, ProgressListener mainProgress) throws DocumentOperationException {
        List<List<? extends SequenceDocument>> sequences = new ArrayList<List<? extends SequenceDocument>>();
        // Returning early avoids building a progress listener with zero subtasks.
        if(dbDocuments.length == 0) return Collections.emptyList();
        CompositeProgressListener collectProgress = new CompositeProgressListener(mainProgress, dbDocuments.length);
        for(AnnotatedPluginDocument annotatedSequence : dbDocuments) {
            collectProgress.beginSubtask();
            if(DocumentType.isSequence(annotatedSequence) || DocumentType.isSequenceList(annotatedSequence)) {
                // Cancellation is checked both before and after the possibly slow document load.
                if(collectProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                PluginDocument document = annotatedSequence.getDocumentOrThrow(true, collectProgress, DocumentOperationException.class);
                if(collectProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                if(DocumentType.isSequence(document)) {
                    SequenceDocument sequence = (SequenceDocument)document;
                    // A single sequence is kept only if its alphabet matches, wrapped as a
                    // one-element list so that every document contributes a list.
                    if(SequenceUtilities.getAlphabet(sequence) == alphabet) sequences.add(Collections.singletonList(sequence));
                }
                else if(DocumentType.isSequenceList(document)) {
                    sequences.add(selectSequences((SequenceListDocument)document, alphabet));
                }
            }
        }
        // The per-document lists are joined into one list in document order.
        return ConcatenatedList.create(sequences);
    }

    private static List<? extends SequenceDocument> selectSequences(SequenceListDocument sequenceList, SequenceDocument.Alphabet alphabet) {
        // Any alphabet other than nucleotide takes the amino acid sequences.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();
    }

    boolean isEnabled() {
        return enabled;
    }

    public boolean isAllowedType(String type) {
        // Extracted regions are always allowed, whatever the lists hold.
        if("extracted region".equals(type)) return true;
        // A non-null exclusion list is used alone: types pass unless one matches. Otherwise the
        // inclusion list is used, and types fail unless one matches.
        if (excludedTypes != null) {
            for (String value : excludedTypes) {
                if(matchesType(type, value)) {
                    return false;
                }
            }
        }
        else {
            for(String value : includedTypes) {
                if(matchesType(type, value)) {
                    return true;
                }
            }
        }
        return excludedTypes != null;
    }

    private static boolean matchesType(String type, String value) {
        // A trailing dot asks for an exact, case-insensitive match, so "gene." matches only
        // "gene". Without it the value is a case-insensitive prefix, so "gene" also matches
        // "genes". A lone "." is treated as a prefix.
        if (value.length() > 1 && value.endsWith(".")) {
            return type.equalsIgnoreCase(value.substring(0, value.length() - 1));
        } else {
            return type.toLowerCase().startsWith(value.toLowerCase());
        }
    }

    public boolean isAllowedTrack(SequenceTrack track) {
        // A track passes only if all its types pass, so a track with no types passes.
        for (String trackType : track.getSequenceAnnotationTypes()) {
            if (!isAllowedType(trackType)) {
                return false;
            }
        }
        return true;
    }
}

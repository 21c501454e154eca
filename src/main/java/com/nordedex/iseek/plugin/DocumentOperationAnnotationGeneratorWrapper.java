/*
 * Wraps a sequence annotation generator so it can run as a document operation. The action options,
 * help and selection signatures come straight from the generator, and its ID is prefixed. When the
 * operation runs, the generator's results are paired with the selected documents by position. For
 * each sequence, the annotation list is rebuilt and fields and notes are set. Documents edited in
 * place are saved but not returned, so only the edited copies make up the operation's output.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.EditableDocuments;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Offers a sequence annotation generator as a document operation: it runs the generator on the
 * selected sequences and applies what it generates (annotations to add and remove, fields and
 * notes to set) to them. Sequences that can't be changed in place are copied, and the annotated
 * copies are returned as new documents.
 */
class DocumentOperationAnnotationGeneratorWrapper extends DocumentOperation {
    private final SequenceAnnotationGenerator generator;

    DocumentOperationAnnotationGeneratorWrapper(SequenceAnnotationGenerator generator) {
        this.generator = generator;
    }

    SequenceAnnotationGenerator getGenerator() {
        return generator;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return generator.getActionOptions();
    }

    @Override
    public String getHelp() {
        return generator.getHelp();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return generator.getSelectionSignatures();
    }

    @Override
    public String getUniqueId() {
        // The prefix keeps this operation's ID apart from the generator's own ID: generator ID X
        // gives AnnotationGenerator_X.
        return "AnnotationGenerator_" + generator.getUniqueId();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return generator.getOptions(documents, null);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(documents, null, progressListener, options);
        // A null result list and a cancel request both end the operation as canceled, before any
        // document is touched.
        if (results == null || progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // Results are matched to documents by index, so the counts must agree; for example, 2
        // results for 3 documents throws here, with the generator's ID in the message.
        if (results.size() != documents.length) {
            throw new DocumentOperationException(generator.getUniqueId() + " gave " + results.size() + " results for " + documents.length + " documents");
        }
        List<AnnotatedPluginDocument> copies = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < documents.length; i++) {
            AnnotatedPluginDocument document = documents[i];
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);
            PluginDocument pluginDocument = document.getDocument();
            // This is checked inside the loop, so earlier documents have already been changed, and
            // in-place ones saved, when a later non-sequence document throws.
            if (!(pluginDocument instanceof SequenceDocument)) {
                throw new DocumentOperationException("The results of " + getActionOptions().getName() + " can only be applied to sequences, not to " + document.getName());
            }
            // Edit in place only when the document's own sequence has editable annotations;
            // otherwise make an editable copy and edit the copy's sequence.
            boolean inPlace = pluginDocument instanceof SequenceDocumentWithEditableAnnotations;
            AnnotatedPluginDocument target = inPlace ? document : EditableDocuments.makeEditableDocument(document);
            // For a copy, this cast requires the editable document's content to have editable
            // annotations; if it does not, a ClassCastException is thrown.
            SequenceDocumentWithEditableAnnotations sequence = (SequenceDocumentWithEditableAnnotations) (inPlace ? pluginDocument : target.getDocument());
            // The annotations are copied into a new list before the edits. Removals run before
            // additions, so an annotation that is both removed and added ends up present, and
            // removeAll drops every equal occurrence.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(((SequenceDocument) sequence).getSequenceAnnotations());
            annotations.removeAll(result.getAnnotationsToRemove());
            annotations.addAll(result.getAnnotationsToAdd());
            sequence.setAnnotations(annotations);
            // Fields and notes go on the target, which is the copy when the sequence is not edited
            // in place.
            for (DocumentFieldAndValue field : result.getDocumentFieldsToSet()) {
                target.setFieldValue(field.getField(), field.getValue());
            }
            // The notes object is only fetched and saved when there is at least one note to set.
            if (!result.getDocumentNotesToSet().isEmpty()) {
                AnnotatedPluginDocument.DocumentNotes notes = target.getDocumentNotes(true);
                for (DocumentNote note : result.getDocumentNotesToSet()) {
                    notes.setNote(note);
                }
                notes.saveNotes();
            }
            // With every selected sequence editable in place, the returned list is empty.
            if (inPlace) {
                target.saveDocument();
            } else {
                copies.add(target);
            }
        }
        return copies;
    }
}

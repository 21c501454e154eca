package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulates information about how to run a {@link DocumentOperation}: the input documents, the sequence
 * selection, the location options and where results will be saved.
 */
public class DocumentOperationInput {
    /**
     * These three flags make each setter usable once. For resultsLocation and locationOptions they
     * are needed because null is a legal value, so the field alone cannot show whether the setter
     * was called.
     */
    private boolean locationOptionsSet;
    private boolean sequenceSelectionSet;
    private boolean resultsLocationSet;

    private List<AnnotatedPluginDocument> inputDocuments;
    /**
     * Starts as an empty selection, so the getter never returns null.
     */
    private SequenceSelection sequenceSelection = new SequenceSelection();
    private WritableDatabaseService resultsLocation;
    private OperationLocationOptions locationOptions;

    /**
     * Creates a {@link DocumentOperationInput} for running an operation on multiple selected documents
     * @param inputDocuments The {@link AnnotatedPluginDocument}s that will be operated on.  See {@link #getInputDocumentsList()}.
     * @throws NullPointerException If {@code inputDocuments} is {@code null}
     */
    public DocumentOperationInput(List<AnnotatedPluginDocument> inputDocuments) {
        // A null list is rejected straight away rather than failing later.
        if(inputDocuments == null) {
            throw new NullPointerException();
        }
        // A defensive copy, so later changes to the caller's list do not change the input.
        this.inputDocuments = new ArrayList<AnnotatedPluginDocument>(inputDocuments);
    }

    /**
     * Creates a {@link DocumentOperationInput} for running an operation on multiple selected documents
     * @param inputDocuments The {@link AnnotatedPluginDocument}s that will be operated on.  See {@link #getInputDocumentsList()}.
     * @throws NullPointerException If {@code inputDocuments} is {@code null}
     */
    public DocumentOperationInput(AnnotatedPluginDocument ... inputDocuments) {
        // An explicit null array is rejected, whereas calling with no arguments gives an empty
        // list.
        if(inputDocuments == null) {
            throw new NullPointerException();
        }
        // The array is copied into a new list, so later changes to the caller's array are not seen
        // here.
        this.inputDocuments = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(inputDocuments));
    }

    /**
     * May be set to null, but only once; a second call throws even if the first value was null.
     */
    public DocumentOperationInput setLocationOptions(OperationLocationOptions locationOptions) {
        if (locationOptionsSet) {
            throw new IllegalStateException("setLocationOptions has already been called");
        }
        locationOptionsSet = true;
        this.locationOptions = locationOptions;
        return this;
    }

    /**
     * Set the {@link SequenceSelection} that the user has selected.
     * @param sequenceSelection The {@link SequenceSelection} that the user has selected.  Cannot be {@code null}.
     * @throws NullPointerException If {@code sequenceSelection} is {@code null}.
     * @throws IllegalStateException If this method has already been called
     * @return this {@link DocumentOperationInput} for chaining
     */
    public DocumentOperationInput setSequenceSelection(SequenceSelection sequenceSelection) {
        // The null check comes first, so a null argument throws NullPointerException even after an
        // earlier call.
        if(sequenceSelection == null) {
            throw new NullPointerException("sequenceSelection can't be null");
        }
        if(sequenceSelectionSet) {
            throw new IllegalStateException("setSequenceSelection has already been called");
        }
        sequenceSelectionSet = true;
        this.sequenceSelection = sequenceSelection;
        return this;
    }

    /**
     * Sets the {@link WritableDatabaseService} that documents will be added to after running this operation.
     * @param resultsLocation The {@link WritableDatabaseService} that documents will be added to after running
     * this operation.  May be <code>null</code>.
     * @return this {@link DocumentOperationInput} for chaining.
     * @throws IllegalStateException If this method has already been called.
     */
    public DocumentOperationInput setResultsLocation(WritableDatabaseService resultsLocation) {
        // Null is accepted and still counts as set.
        if(resultsLocationSet) {
            throw new IllegalStateException("setResultsLocation has already been called");
        }
        this.resultsLocationSet = true;
        this.resultsLocation = resultsLocation;
        return this;
    }

    /**
     * @return The {@link AnnotatedPluginDocument}s that will be operated on.
     */
    public List<AnnotatedPluginDocument> getInputDocumentsList() {
        // Returns the internal list itself, so callers that change it change this input.
        return inputDocuments;
    }

    public AnnotatedPluginDocument[] getInputDocumentsArray() {
        // Returns a fresh array on each call, so changing it does not affect this input.
        return inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]);
    }

    public OperationLocationOptions getLocationOptions() {
        // Null until setLocationOptions is called, or if it was called with null.
        return locationOptions;
    }

    /**
     * @return the {@link SequenceSelection} that the user has selected.  Never {@code null}; an empty
     * {@link SequenceSelection} unless {@link #setSequenceSelection(SequenceSelection)} has been called.
     */
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * @return the {@link WritableDatabaseService} that the documents will be added to after running this operation.
     */
    public WritableDatabaseService getResultsLocation() {
        // Null until setResultsLocation is called, or if it was called with null.
        return resultsLocation;
    }
    
}

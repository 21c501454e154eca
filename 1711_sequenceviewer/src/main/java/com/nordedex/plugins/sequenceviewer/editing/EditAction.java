package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

/**
 * The base class for any action that we would like to perform in a SequenceComponent that is
 * "undo-able". An instance of the subclass should represent something like "renaming CA to Cart" or "replacing TCCG
 * with ATTC".
 *
 */
public abstract class EditAction {

    /**
     * Set once at construction and only changed by takeCreationTime, so a merged action keeps the
     * time of the older edit.
     */
    private long creationTime = System.currentTimeMillis();

    /**
     * The time when this EditAction was instantiated
     * @return The time when this action was created as a Unix time (i.e. using System.currentTimeMillis())
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Attempts to merge this action with the other. Only actions created less than two seconds apart
     * and acting at the same position are merged.
     *
     * @param other - The other edit action
     * @return An action representing both edits, or null if they can't be merged
     */
    public EditAction mergeWith(EditAction other) {

        // selections are easy to merge
        if (this instanceof SetSelectionAction && other instanceof SetSelectionAction) {
            // Two selection changes collapse into this newer one, regardless of age or position.
            return this;
        }

        // other must have been created within 2000 ms before this one; with this created at 10000,
        // other at 8001 merges but 8000 does not. A null other always yields null.
        boolean isRecent = other != null && other.getCreationTime() > getCreationTime() - 2000;

        if (isRecent) {
            if (this instanceof InsertTextAction && other instanceof InsertTextAction) {
                InsertTextAction a = (InsertTextAction) other;
                InsertTextAction b = (InsertTextAction) this;

                // same position
                if (a.position == b.position) {
                    // other goes first and this second, so the merged action keeps the earlier
                    // edit's order and this action's creation time.
                    return new InsertTextAction(a, b).takeCreationTime(this);
                }
            }

            if (this instanceof RemoveTextAction && other instanceof RemoveTextAction) {
                RemoveTextAction a = (RemoveTextAction) other;
                RemoveTextAction b = (RemoveTextAction) this;

                // same position
                if (a.position == b.position) {
                    return new RemoveTextAction(a, b).takeCreationTime(this);

                }
            }

            if (this instanceof DeleteText && other instanceof DeleteText) {
                DeleteText a = (DeleteText) other;
                DeleteText b = (DeleteText) this;

                // same position
                if (a.position == b.position) {
                    return new DeleteText(a, b).takeCreationTime(this);

                }
            }
        }

        return null;
    }

    /**
     * When merging two EditActions the product of the merge should have the creation date of the foremost or earlier
     * edit
     *
     * @param other - The edit to take the creation time from
     * @return The action this method was invoked on, for a handy oneliner to create a potentially merged EditAction
     * whose creation time is exactly that of the oldest action.
     */
    EditAction takeCreationTime(EditAction other) {
        // Copies the raw field, so chained merges keep pushing the oldest time forward into each
        // new product.
        this.creationTime = other.creationTime;
        return this;
    }


    @Override
    public abstract String toString();

    /**
     * Applies this edit.
     *
     * @param context      - The context to apply the edit to
     * @param backward     - Whether this edit should be applied backwards relative to how it was originally planned
     * @param showWarnings Whether warnings should be shown
     * @return Another EditAction that rewinds this EditAction, or null
     */
    public abstract EditAction apply2(SequenceViewerManager context, boolean backward, boolean showWarnings);

    public boolean isMergeable() {
        // by default every EditAction is mergeable
        return true;
    }

    public boolean isApplicableTo(SequenceViewerManager context) {
        // by default applicable whenever mergeable
        return isMergeable();
    }

    /**
     * By default coalescing follows applicability, which in turn follows isMergeable; subclasses
     * override whichever level they need.
     */
    public boolean canCoalesceWith(SequenceViewerManager context) {
        return isApplicableTo(context);
    }
}

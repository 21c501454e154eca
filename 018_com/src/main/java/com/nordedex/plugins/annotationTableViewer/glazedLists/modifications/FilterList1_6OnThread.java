/*
 * Keeps a filtered view of a source event list, using a Barcode with one flag per source element
 * whose black entries are the rows this list shows. Source edits arrive through listChanged and
 * become insert, delete, update or reorder events on the calling thread. Matcher changes from
 * setMatcherEditor or the editor listener are queued on a FilteringThread, which later calls
 * changeMatcher back on its own thread. Each rematch pass polls the shared FilteringState and
 * drops its half-built event once cancellation is reported. While a change waits, the table panel
 * is hidden and a busy icon is shown.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists.modifications;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventAssembler;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.impl.adt.Barcode;
import ca.odell.glazedlists.impl.adt.BarcodeIterator;
import ca.odell.glazedlists.impl.swing.SwingThreadProxyEventList;
import ca.odell.glazedlists.matchers.Matcher;
import ca.odell.glazedlists.matchers.MatcherEditor;
import ca.odell.glazedlists.matchers.Matchers;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableJPanel;

import java.util.List;

import javax.swing.JComponent;

import com.nordedex.geneious.common.logging.ActivityLog;
import unnamed.FilteringState;
import unnamed.FilteringThread;
import unnamed.MatcherChange;
import unnamed.TableLock;

public class FilterList1_6OnThread<E> extends TransformedList<E,E> {

    /**
     * Flags are kept in source order: BLACK means the element passes the current matcher and is
     * visible here, WHITE means it is filtered out, so blackSize is this list's size.
     */
    private Barcode flagList = new Barcode();
    /**
     * Starts as a match-everything matcher, which fits the constructor flagging every source
     * element black.
     */
    private Matcher<? super E> currentMatcher = Matchers.<E>trueMatcher();
    /**
     * Null while no editor is attached; changeMatcher rejects any change whose editor is not this
     * exact object.
     */
    private MatcherEditor<? super E> currentEditor = null;

    /** Our listener to matcher editor events. */
    private final MatcherEditor.Listener listener = new PrivateMatcherEditorListener();

    private AnnotationTableJPanel annotationTableJPanel;
    /**
     * Shared with the FilteringThread: requestChange marks it cancelled when a new change arrives
     * during a pass, and every rematch loop polls it between elements.
     */
    private final FilteringState filteringOperationState = new FilteringState();
    /**
     * Created on the first requested matcher change, so isThereAnOngoingOperation and
     * getFilteringOperation need a change to have been requested first.
     */
    private FilteringThread filteringThread;

    // shown while a filtering operation is in progress
    JComponent filteringBusyIcon;

    /**
     * Handed to the FilteringThread, which holds it for the whole time it applies queued changes.
     */
    private TableLock tableOperationLock;

    /**
     * Every source element starts flagged black, so the list first mirrors the source; registering
     * as listener afterwards routes later source edits into listChanged.
     */
    public FilterList1_6OnThread(EventList<E> source, AnnotationTableJPanel annotationTableJPanel, TableLock tableLock) {
        super(source);
        this.annotationTableJPanel = annotationTableJPanel;
        this.tableOperationLock = tableLock;
        flagList.addBlack(0, source.size());
        source.addListEventListener(this);
    }

    /**
     * Adopts the editor's current matcher and rematches synchronously on the constructing thread;
     * with a null editor the list stays match-all and no listener is attached.
     */
    public FilterList1_6OnThread(EventList<E> source, MatcherEditor<? super E> matcherEditor, AnnotationTableJPanel annotationTableJPanel, TableLock tableLock) {
        this(source, annotationTableJPanel, tableLock);
        if(matcherEditor == null) return;
        this.currentEditor = matcherEditor;
        this.currentEditor.addMatcherEditorListener(listener);
        this.currentMatcher = currentEditor.getMatcher();

        // An empty source has no flags to recheck, so the rematch is skipped.
        if(!source.isEmpty()) {
            changed();
        }
    }

    public void setFilteringIcon(JComponent filteringBusyIcon) {
        this.filteringBusyIcon = filteringBusyIcon;
    }

    @Override
    public void addListEventListener(ListEventListener<E> listChangeListener) {
        // Listeners of the SwingThreadProxyEventList type are only logged and never registered;
        // every other listener is added normally.
        if(listChangeListener instanceof SwingThreadProxyEventList) {
            ActivityLog.log("tried to add a swingthreadproxyeventlist as a listener");
        } else {
            super.addListEventListener(listChangeListener);
        }
    }

    /**
     * Detaches the old editor first so its events stop reaching this list, then queues a CHANGED
     * change with the new editor's matcher, or MATCH_ALL when the editor is cleared; it returns
     * before any filtering is done.
     */
    public void setMatcherEditor(MatcherEditor<? super E> newEditor) {
        // the change itself is applied on the filtering thread
        if(this.currentEditor != null) {
            this.currentEditor.removeMatcherEditorListener(this.listener);
        }
        this.currentEditor = newEditor;
        if(this.currentEditor != null) {
            this.currentEditor.addMatcherEditorListener(listener);
            changeMatcherWithLocks(currentEditor, currentEditor.getMatcher(), MatcherEditor.Event.CHANGED);
        } else {
            changeMatcherWithLocks(currentEditor, null, MatcherEditor.Event.MATCH_ALL);
        }
    }

    /**
     * Reports the FilteringThread's view: a change is still queued or one is being applied.
     */
    public boolean isThereAnOngoingOperation() {
        return filteringThread.isBusy();
    }

    @Override
    /** The number of source elements that pass the current matcher. */
    public final int size() {
        return flagList.blackSize();
    }

    @Override
    /* convert an index of this list to the index of the source list */
    protected final int getSourceIndex(int mutationIndex) {
        // Returns the source index of the given black entry; for flags B W B, filtered index 1
        // maps to source index 2.
        return flagList.getIndex(mutationIndex, Barcode.BLACK);
    }

    @Override
    protected boolean isWritable() {
        // Returning true lets TransformedList pass writes through to the source list.
        return true;
    }

    /**
     * When our parent list changes, update the filtered list to remain
     * consistent.
     */
    public final synchronized void listChanged(ListEvent<E> listChanges) {
        // clear the update list for the current set of changes
        updates.beginEvent();
        // handle reordering
        if (listChanges.isReordering()) {
            // sourceReorderMap[i] is the old source index now at position i; flags move with their
            // elements into a fresh barcode, and each black entry records which old filtered index
            // lands at its new filtered index. For flags B W B and map [2,0,1] the new flags are B
            // B W and the local map is [1,0].
            int[] sourceReorderMap = listChanges.getReorderMap();
            // Sized by the black count, because a reorder neither adds nor removes visible rows.
            int[] localReorderMap = new int[flagList.blackSize()];

            Barcode oldFlagList = flagList;
            flagList = new Barcode();
            for(int i = 0; i < sourceReorderMap.length; i++) {
                Object flag = oldFlagList.get(sourceReorderMap[i]);
                flagList.add(i, flag, 1);
                // White elements are absent from this list, so they get no slot in the local map.
                if(flag != Barcode.WHITE)
                    localReorderMap[flagList.getBlackIndex(i)] = oldFlagList.getBlackIndex(sourceReorderMap[i]);
            }
            updates.reorder(localReorderMap);

        // handle non-reordering case
        } else {
            // apply each change
            while(listChanges.next()) {
                int sourceIndex = listChanges.getIndex();
                int changeType = listChanges.getType();

                // handle deletes
                if(changeType == ListEvent.DELETE) {
                    // The filtered index must be read before the flag is removed; -1 means the
                    // element was already hidden, so listeners see no delete.
                    int filterIndex = flagList.getBlackIndex(sourceIndex);
                    if(filterIndex != -1) {
                        updates.addDelete(filterIndex);
                    }
                    flagList.remove(sourceIndex, 1);

                // handle inserts
                } else if(changeType == ListEvent.INSERT) {
                    // An inserted element is tested at once, and its flag is added at the same
                    // source index so later flags shift exactly as the source did.
                    boolean matches = currentMatcher.matches(source.get(sourceIndex));
                    if(matches) {
                        flagList.addBlack(sourceIndex, 1);
                        // Computed after adding the flag, as the count of black flags before it;
                        // with flags B W B, a matching insert at source 1 gives B B W B and
                        // filtered index 1.
                        int filterIndex = flagList.getBlackIndex(sourceIndex);
                        updates.addInsert(filterIndex);
                    } else {
                        flagList.addWhite(sourceIndex, 1);
                    }

                // all changes that are neither inserts nor deletes
                } else if(changeType == ListEvent.UPDATE) {
                    // Membership before and after is compared under the current matcher: leaving
                    // becomes a delete, entering an insert, staying an update, and staying hidden
                    // produces nothing.
                    int filterIndex = flagList.getBlackIndex(sourceIndex);
                    boolean oldlyIncluded = filterIndex != -1;
                    boolean nowIncluded = currentMatcher.matches(source.get(sourceIndex));

                    // changing from included to not included
                    if(oldlyIncluded && !nowIncluded) {
                        flagList.setWhite(sourceIndex, 1);
                        // filterIndex was read before setWhite, so it is still the position
                        // listeners currently see.
                        updates.addDelete(filterIndex);

                    // changing from not included to included
                    } else if(!oldlyIncluded && nowIncluded) {
                        flagList.setBlack(sourceIndex, 1);
                        // Recomputed after setBlack, since the element had no filtered index
                        // before.
                        filterIndex = flagList.getBlackIndex(sourceIndex);
                        updates.addInsert(filterIndex);

                    // still included
                    } else if(oldlyIncluded && nowIncluded) {
                        updates.addUpdate(filterIndex);
                    }
                }
            }
        }

        // publish all the changes
        updates.commitEvent();
    }

    /**
     * Returns the thread's live pendingChange object, which the thread clears and refills under
     * its own lock.
     */
    public MatcherChange getFilteringOperation() {
        return filteringThread.getPendingChange();
    }

    public FilteringState getFilteringOperationState() {
        return filteringOperationState;
    }

    /**
     * Called by FilteringThread.requestChange when no change is running; needs setFilteringIcon to
     * have been called first.
     */
    public void hideTablePanel() {
        annotationTableJPanel.hideTablePanel();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                filteringBusyIcon.setVisible(true);
            }
        });
    }
    /**
     * Called by the FilteringThread once no further change is queued after applying one.
     */
    public void showTablePanel() {
        annotationTableJPanel.showTablePanel();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                filteringBusyIcon.setVisible(false);
            }
        });
    }

    /**
     *  Hands the matcher change off to the filtering thread, starting that thread
     *  the first time, so that the caller returns quickly.
     */
    private synchronized void changeMatcherWithLocks(MatcherEditor<? super E> editor, Matcher<? super E> matcher, int changeType) {
        // The method is synchronized, so concurrent requests create only one thread; the source
        // must be a SortedList1_6OnThread, whose isNoLongerViewed ends the thread's loop.
        if (this.filteringThread == null) {
            this.filteringThread = new FilteringThread(this, (SortedList1_6OnThread)source, this.tableOperationLock);
            filteringThread.start();
        }
        // requestChange overwrites any earlier queued change, so rapid edits collapse into the
        // newest, and it cancels a pass already in progress.
        filteringThread.requestChange(new MatcherChange(editor, matcher, changeType));
    }



    /**
     * Entry point the FilteringThread uses on its own thread while it holds the table lock.
     */
    public void changeMatcher(MatcherChange matcherOperation) {
        changeMatcher(matcherOperation.getEditor(), matcherOperation.getMatcher(), matcherOperation.getType());
    }
    /**
     * This is run on the filtering thread.
     */
    private void changeMatcher(MatcherEditor<? super E> editor, Matcher<? super E> matcher, int changeType) {
        long start = ActivityLog.currentTime();

        // A change carrying any editor other than the currently attached one throws
        // IllegalStateException.
        if (this.currentEditor != editor) {
            throw new IllegalStateException();
        }

        // Each event type picks the cheapest pass: CONSTRAINED rechecks only visible elements,
        // RELAXED only hidden ones, CHANGED all of them, and MATCH_ALL or MATCH_NONE reset flags
        // without calling the matcher; any other type changes nothing.
        switch(changeType) {
            case MatcherEditor.Event.MATCH_ALL:
                this.currentMatcher = Matchers.trueMatcher();
                matchAll();
                break;
            case MatcherEditor.Event.MATCH_NONE:
                this.currentMatcher = Matchers.falseMatcher();
                matchNone();
                break;
            case MatcherEditor.Event.CONSTRAINED:
                this.currentMatcher = matcher;
                constrained();
                break;
            case MatcherEditor.Event.RELAXED:
                this.currentMatcher = matcher;
                relaxed();
                break;
            case MatcherEditor.Event.CHANGED:
                this.currentMatcher = matcher;
                changed();
                break;
        }

        // Duration is reported through ActivityLog.logIfSlow with a 500 ms threshold.
        ActivityLog.logIfSlow(start, 500, "to change matching filter of annotation table");

    }


    /**
     * Set all items absent from the list.
     */
    private void matchNone() {
        updates.beginEvent();

        // remove all elements from the list of matching indices in one delete event
        int size = size();
        // All visible rows go in one range delete rather than one event each; three visible rows
        // give addDelete(0, 2).
        if(size > 0) updates.addDelete(0, size-1);

        // remove all elements directly
        flagList.clear();
        flagList.addWhite(0, source.size());
        if (filteringOperationState.isCancelled()) return;
        updates.commitEvent();

        smoothEndingOfMatchChange();


    }

    private void smoothEndingOfMatchChange() {
        filteringOperationState.reset();
    }

    /**
     * Set all items present in the source in this list.
     */
    private void matchAll() {
        updates.beginEvent();

        // insert every element that is not currently matched
        BarcodeIterator iter = flagList.iterator();
        for(;iter.hasNextWhite();) {
            if (this.filteringOperationState.isCancelled())  {
                filterOperationCanceled();
                return;
            }
            iter.nextWhite();
            updates.addInsert(iter.getIndex());
        }

        // Flags are rebuilt only after the loop, so the loop still sees the original white
        // entries.
        flagList.clear();
        flagList.addBlack(0, source.size());

        if (filteringOperationState.isCancelled()) return;
        updates.commitEvent();

        smoothEndingOfMatchChange();
    }

    private void filterOperationCanceled() {
        // replace the assembler with a fresh one, dropping the partially built event
        ListEventAssembler assembler = new ListEventAssembler(this, publisher);

        // Existing listeners are copied onto the fresh assembler, along with the same publisher,
        // so downstream lists keep receiving later events.
        List<ListEventListener> existingListeners = (List) updates.getListEventListeners();
        for(ListEventListener listener : existingListeners) {
            assembler.addListEventListener(listener);
        }
        updates = assembler;

        this.filteringOperationState.reset();
    }

    /**
     * Set some items from the source present in this list.
     */
    private void relaxed() {
        updates.beginEvent();

        // iterate to add elements that match the given filter
        BarcodeIterator iter = flagList.iterator();
        // Only hidden elements are checked, since a relaxed matcher by contract keeps everything
        // that already matched; setBlack returns the element's new filtered index, which is used
        // as the insert position.
        for(;iter.hasNextWhite();) {
            if (this.filteringOperationState.isCancelled()) {
                filterOperationCanceled();
                return;
            }
            iter.nextWhite();
            if(currentMatcher.matches(source.get(iter.getIndex()))) {
                int filterIndex = iter.setBlack();
                updates.addInsert(filterIndex);
            }
        }

        if (this.filteringOperationState.isCancelled()) return;
        updates.commitEvent();
        
        smoothEndingOfMatchChange();
    }

    /**
     * Remove some items from the source not present in this list.
     */
    private void constrained() {
        updates.beginEvent();

        // iterate to remove elements that do not match the given filter
        BarcodeIterator iter = flagList.iterator();
        // Only visible elements are checked, since a constrained matcher by contract cannot add
        // any. The black index is read before setWhite, so deletes match the listeners' view after
        // earlier deletes: with a, b, c visible and a and b failing, the deletes are at 0 and then
        // 0 again.
        for(;iter.hasNextBlack();) {
            if (this.filteringOperationState.isCancelled()) {
                filterOperationCanceled();
                return;
            }
            iter.nextBlack();
            if(!currentMatcher.matches(source.get(iter.getIndex()))) {
                int filterIndex = iter.getBlackIndex();
                iter.setWhite();
                updates.addDelete(filterIndex);
            }
        }

        if (this.filteringOperationState.isCancelled()) return;
        updates.commitEvent();

        smoothEndingOfMatchChange();
    }

    /**
     * Totally rematch this list against the current matcher.
     */
    private void changed() {
        updates.beginEvent();

        BarcodeIterator iter = flagList.iterator();
        // The cancellation check comes after next(), once per element, so a new request stops the
        // pass within one matcher call.
        for(;iter.hasNext();) {
            iter.next();
            if (this.filteringOperationState.isCancelled()) {
                filterOperationCanceled();
                return;
            }
            // -1 means the element is currently hidden.
            int filterIndex = iter.getBlackIndex();
            boolean oldlyIncluded = filterIndex != -1;
            boolean nowIncluded = currentMatcher.matches(source.get(iter.getIndex()));

            // changing from included to not included
            if(oldlyIncluded && !nowIncluded) {
                iter.setWhite();
                updates.addDelete(filterIndex);

            // changing from not included to included
            } else if(!oldlyIncluded && nowIncluded) {
                filterIndex = iter.setBlack();
                updates.addInsert(filterIndex);
            }

            // if still included or still excluded, do nothing
        }

        // A final check before committing, so a request that arrives after the last element still
        // discards this event.
        if(this.filteringOperationState.isCancelled()) {
            filterOperationCanceled();
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e1) {
        }

        updates.commitEvent();

        smoothEndingOfMatchChange();
    }

    /**
     * Manages connections between this FilterList and its Matcher.
	 *
	 */
	private class PrivateMatcherEditorListener implements MatcherEditor.Listener<E> {

		/** {@inheritDoc} */
		public void changedMatcher(MatcherEditor.Event<E> matcherEvent) {
            // Editor events are not applied on the firing thread; they are queued on the filtering
            // thread, with the type being the MatcherEditor.Event constant that changeMatcher
            // switches on.
            MatcherEditor<E> newEditor = matcherEvent.getMatcherEditor();
			Matcher<E> newMatcher = matcherEvent.getMatcher();
			int newStyle = matcherEvent.getType();

			changeMatcherWithLocks(newEditor, newMatcher, newStyle);
		}
	}


}

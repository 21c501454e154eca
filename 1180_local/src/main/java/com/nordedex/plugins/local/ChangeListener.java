/*
 * Callback that receives the node that changed and the kind of change.
 */
package com.nordedex.plugins.local;

interface ChangeListener
{
    static enum ChangeType {CHILD_CREATED, CHILD_DELETED, CONTENT_CHANGED, RENAMED};

    public void onChange(SearchRequest source, ChangeType changeType);
}

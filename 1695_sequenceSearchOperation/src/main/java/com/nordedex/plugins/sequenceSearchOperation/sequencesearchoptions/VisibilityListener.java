/*
 * Property change listener that makes owner.this$0's dependentComponent visible exactly when its
 * sourceComponent is, rechecked on every event whatever property changed.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class VisibilityListener implements PropertyChangeListener {
    final SequenceSearchOptions$7 owner;

    VisibilityListener(SequenceSearchOptions$7 owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        //make one component's visibility track that of the other
        owner.this$0.dependentComponent.setVisible(owner.this$0.sourceComponent.isVisible());
    }
}

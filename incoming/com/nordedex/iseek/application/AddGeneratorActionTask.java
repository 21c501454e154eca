package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Adds the menu action of a newly registered annotation generator, then lets viewer action
 * refreshes (held off while this was pending) go ahead.
 */
class AddGeneratorActionTask implements Runnable {
    private final MenuHookListener listener;
    private final SequenceAnnotationGenerator generator;
    private final Object lock;

    /**
     * @param lock the reader registered with {@link ISeekMenuManager#viewerLock} until this has run
     */
    AddGeneratorActionTask(MenuHookListener listener, SequenceAnnotationGenerator generator, Object lock) {
        this.listener = listener;
        this.generator = generator;
        this.lock = lock;
    }

    public void run() {
        try {
            AnnotationGeneratorAction generatorAction = new AnnotationGeneratorAction(generator);
            InternalActionTarget wrapper = InternalActionTarget.ActionWrappers.wrap(generatorAction.getAction());
            listener.menuManager.annotationActions.put(generator, wrapper);
            listener.menuManager.addAction((GeneiousAction) wrapper);
        } finally {
            ISeekMenuManager.viewerLock.removeReader(lock);
        }
    }
}

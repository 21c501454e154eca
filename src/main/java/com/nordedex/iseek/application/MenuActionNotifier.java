/*
 * Passes registry events on to menu listeners. addListener wraps a Listener in a
 * ListenerRegistry.Listener adapter and registers that adapter; each of the six registry callbacks
 * forwards its argument unchanged to the matching on... method. The class holds no state of its
 * own and registers a new adapter on every call.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Tells the menus when actions, document viewer factories and annotation generators are added or
 * removed. The events come from {@link ListenerRegistry}.
 */
class MenuActionNotifier {
    /**
     * Private, so the class is used only through the static addListener.
     */
    private MenuActionNotifier() {
    }

    /**
     * Told about each action, viewer factory and annotation generator added or removed.
     */
    interface Listener {
        void onActionAdded(GeneiousAction action);

        void onActionRemoved(GeneiousAction action);

        void onViewerFactoryAdded(DocumentViewerFactory factory);

        void onViewerFactoryRemoved(DocumentViewerFactory factory);

        void onGeneratorAdded(SequenceAnnotationGenerator generator);

        void onGeneratorRemoved(SequenceAnnotationGenerator generator);
    }

    /**
     * Registers the listener with {@link ListenerRegistry}.
     */
    static void addListener(final Listener listener) {
        // No reference to the adapter is kept here, so nothing in this class can unregister it
        // later.
        ListenerRegistry.addListener(new ListenerRegistry.Listener() {
            @Override
            public void actionAdded(GeneiousAction action) {
                listener.onActionAdded(action);
            }

            @Override
            public void actionRemoved(GeneiousAction action) {
                listener.onActionRemoved(action);
            }

            // The registry's viewer events carry factories, and they go to the methods named for
            // viewer factories.
            @Override
            public void viewerAdded(DocumentViewerFactory viewerFactory) {
                listener.onViewerFactoryAdded(viewerFactory);
            }

            @Override
            public void viewerRemoved(DocumentViewerFactory viewerFactory) {
                listener.onViewerFactoryRemoved(viewerFactory);
            }

            @Override
            public void generatorAdded(SequenceAnnotationGenerator generator) {
                listener.onGeneratorAdded(generator);
            }

            @Override
            public void generatorRemoved(SequenceAnnotationGenerator generator) {
                listener.onGeneratorRemoved(generator);
            }
        });
    }
}

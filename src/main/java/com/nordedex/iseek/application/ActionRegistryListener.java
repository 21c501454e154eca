/*
 * Relays registry notifications about actions, viewer factories and annotation generators into
 * MenuManager, running the menu work in deferred Runnables instead of directly in the callback.
 * Plain actions go through this listener's own EventThreadQueue, while viewer changes use
 * Utils.invokeNowOrLater and generator changes use SwingUtilities.invokeLater. Each added viewer
 * or generator item is wrapped in a GeneiousActionWrapper and recorded in a MenuManager map keyed
 * by its factory or generator. The matching removal looks up those stored wrappers, so it works on
 * exactly what the add registered.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.plugin.DocumentOperationManager;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

class ActionRegistryListener implements ListenerRegistry.Listener {
    EventThreadQueue actionQueue;
    final MenuManager menuManager;

    ActionRegistryListener(MenuManager menuManager) {
        this.menuManager = menuManager;
        actionQueue = new EventThreadQueue();
    }

    @Override
    public void actionAdded(final GeneiousAction action) {
        // Unplaced actions are filtered out both here and on removal, so they never reach the
        // queue or the menus.
        if (MenuManager.isUnplaced(action.getOptions())) {
            return;
        }
        actionQueue.enqueue(new Runnable() { public void run() {
            menuManager.addActionInternal(action, true, true, null);
        }});
    }

    @Override
    public void actionRemoved(final GeneiousAction action) {
        if (MenuManager.isUnplaced(action.getOptions())) {
            return;
        }
        actionQueue.enqueue(new java.lang.Runnable() {public void run() {
            menuManager.removeActionInternal(action);
        }});
    }

    @Override
    public void viewerAdded(final DocumentViewerFactory factory) {
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                Map<String, List<GeneiousActionWrapper>> actionMap = menuManager.getExternalActionMap(); //have to merge this logic with MenuManager.refreshExternalActions()
                List<GeneiousActionWrapper> wrappers = new ArrayList<GeneiousActionWrapper>();
                for (GeneiousAction action : factory.getPossibleExternalActions()) {
                    GeneiousActionWrapper wrapper = GeneiousActionWrapper.Factory.create(action, false);
                    wrappers.add(wrapper);
                    // The third argument is true only when the action's identifier is not yet a
                    // key in the external action map; an identifier already present is added with
                    // false.
                    menuManager.addActionInternal((GeneiousAction) wrapper, true, !actionMap.containsKey(action.getIdentifier()), null);
                }
                // Keeping the wrapper list per factory lets viewerRemoved remove exactly these
                // wrappers later.
                menuManager.viewerActionWrappers.put(factory, wrappers);
            }
        });
    }

    @Override
    public void viewerRemoved(final DocumentViewerFactory factory) {
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                for (GeneiousActionWrapper wrapper : menuManager.viewerActionWrappers.get(factory)) {
                    menuManager.removeActionInternal((GeneiousAction) wrapper);
                }
                menuManager.viewerActionWrappers.remove(factory);
            }
        });
    }

    @Override
    public void generatorAdded(final SequenceAnnotationGenerator generator) {
        final Object annotationData = new Object();
        // A fresh Object token is registered as a reader before the deferred work and removed once
        // the wrapper has been added. Each call has its own token, so overlapping generator
        // additions each hold a separate entry.
        menuManager.annotationLock.addReader(annotationData);
        SwingUtilities.invokeLater(new Runnable() {public void run() {
            AnnotationGeneratorAction generatorAction = new AnnotationGeneratorAction(generator);
            menuManager.annotationOperations.put(generator, generatorAction);

            GeneiousActionWrapper wrapper = GeneiousActionWrapper.Factory.create(generatorAction.getAction(), true);
            menuManager.annotationActionWrappers.put(generator, wrapper);
            menuManager.disabledActionIds.add(((GeneiousAction) wrapper).getIdentifier());
            // A generator whose unique id ends in "-hidden" gets isPublic false, which is passed
            // as the second argument when its action is added.
            boolean isPublic = !generator.getUniqueId().endsWith("-hidden");
            menuManager.addActionInternal((GeneiousAction) wrapper, isPublic, true, null);

            menuManager.annotationLock.removeReader(annotationData);

            // The selection listener is registered only after the reader token has been released.
            DocumentOperationManager.addSelectionListener(generatorAction);
        }});
    }

    @Override
    public void generatorRemoved(final SequenceAnnotationGenerator generator) {
        SwingUtilities.invokeLater(new Runnable() {public void run() {
            GeneiousActionWrapper wrapper = menuManager.annotationActionWrappers.get(generator);
            menuManager.removeActionInternal((GeneiousAction) wrapper);
            menuManager.annotationActionWrappers.remove(generator);

            // Map.remove returns the stored AnnotationGeneratorAction, so it is dropped from the
            // map and unregistered as a selection listener in one step.
            DocumentOperationManager.removeSelectionListener(menuManager.annotationOperations.remove(generator));
        }});
    }

}

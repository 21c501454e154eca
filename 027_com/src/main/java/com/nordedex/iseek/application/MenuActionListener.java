/*
 * Turns MenuActionNotifier events into calls on MainMenuManager: added or removed actions, viewer
 * factories and annotation generators each become addActionInternal or removeAction calls. Action
 * events go through an EventThreadQueue, factory events through Utils.invokeNowOrLater, and
 * generator events through SwingUtilities.invokeLater. Generator additions also hold the manager's
 * annotationLock as a reader so refreshes wait until the wrapper is registered.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.plugin.operations.OperationRegistry;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
* Updates the menu when actions, document viewer factories and annotation
* generators are added or removed.
*/
class MenuActionListener implements MenuActionNotifier.Listener {
    EventThreadQueue runner;

    final MainMenuManager manager;

    MenuActionListener(MainMenuManager manager) {
        this.manager = manager;
        this.runner = new EventThreadQueue();
    }

    @Override
    public void onActionAdded(final GeneiousAction action) {
        // Actions that isUnplaced says appear nowhere are ignored.
        if(MainMenuManager.isUnplaced(action.getOptions())) {
            return;
        }
        Runnable addRunnable = new Runnable() {
            public void run() {
                manager.addActionInternal(action, true, true, null);
            }
        };
        runner.enqueue(addRunnable);
    }

    @Override
    public void onActionRemoved(final GeneiousAction action) {
        // Removal uses the same test, so it skips exactly the actions that were never added.
        if(MainMenuManager.isUnplaced(action.getOptions())) {
            return;
        }
        Runnable removeRunnable = new Runnable() {
            public void run() {
                manager.removeAction(action);
            }
        };
        runner.enqueue(removeRunnable);
    }

    @Override
    public void onViewerFactoryAdded(final DocumentViewerFactory factory) {
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                // Built before this factory's wrappers exist, so the popup check below only sees
                // other sources. It also unbinds every existing wrapper until the next refresh.
                Map<String, List<GeneiousActionWrapper>> factoryActions = manager.getExternalActionsByIdentifier();

                List<GeneiousActionWrapper> wrapperList = new ArrayList<GeneiousActionWrapper>();
                List<GeneiousAction> externalActions = factory.getPossibleExternalActions();
                for (GeneiousAction action : externalActions) {
                    GeneiousActionWrapper wrapper = GeneiousActionWrapper.Factory.create(action, false);
                    wrapperList.add(wrapper);
                    // Only add it to the popup actions if no wrapper with this identifier exists yet
                    manager.addActionInternal((GeneiousAction)wrapper, true, !factoryActions.containsKey(action.getIdentifier()), null);
                }
                // Stored only after every wrapper is added, so onViewerFactoryRemoved finds the
                // full list.
                manager.documentViewerActions.put(factory, wrapperList);
            }
        });

    }

    @Override
    public void onViewerFactoryRemoved(final DocumentViewerFactory factory) {
        Utils.invokeNowOrLater(new Runnable() {
            public void run() {
                for (GeneiousActionWrapper wrapper : manager.documentViewerActions.get(factory)) {
                    manager.removeAction((GeneiousAction) wrapper);
                }
                manager.documentViewerActions.remove(factory);
            }
        });

    }

    @Override
    public void onGeneratorAdded(final SequenceAnnotationGenerator generator) {
        // hold the annotation lock as a reader until the generator's action has been added
        final Object locker = new Object();
        // The reader is registered on the calling thread before posting, so any refresh that runs
        // before the runnable defers itself.
        MainMenuManager.annotationLock.addReader(locker);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GeneratorAction actionListener = new GeneratorAction(generator);
                manager.annotationGeneratorHandlers.put(generator, actionListener);
                GeneiousActionWrapper wrappedAction = GeneiousActionWrapper.Factory.create(actionListener.getAction(), true);
                manager.annotationGeneratorActions.put(generator, wrappedAction);
                // The identifier is added so updateMenuActions warns instead of throwing when a
                // viewer offers it without a wrapper.
                manager.ignoredActionIds.add(((GeneiousAction)wrappedAction).getIdentifier());
                // For ids ending in "-hidden", keepOverrides is false, so the shortcut goes back
                // to its default and the action is not offered for user shortcuts.
                boolean keepOverrides = !generator.getUniqueId().endsWith("-hidden");
                manager.addActionInternal((GeneiousAction)wrappedAction, keepOverrides, true, null);
                // The reader is released only after the action has been placed.
                MainMenuManager.annotationLock.removeReader(locker);
                OperationRegistry.addSelectionListener(actionListener);
            }
        });

    }

    @Override
    public void onGeneratorRemoved(final SequenceAnnotationGenerator generator) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                GeneiousActionWrapper wrapper = manager.annotationGeneratorActions.get(generator);
                manager.removeAction((GeneiousAction) wrapper);
                manager.annotationGeneratorActions.remove(generator);
                // The handler is taken out of the map and unregistered from selection updates in
                // the same step.
                OperationRegistry.removeSelectionListener(manager.annotationGeneratorHandlers.remove(generator));
            }
        });
    }

}

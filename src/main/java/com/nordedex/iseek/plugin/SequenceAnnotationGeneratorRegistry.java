/*
 * Keeps the known annotation generators by unique ID. Registering one also wraps it in an
 * operation, registers that operation and tells listeners, and unregistering reverses these steps.
 * The list and the two ID-keyed maps are updated together and are concurrent collections.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ListenerRegistry;
import com.nordedex.iseek.plugin.operations.OperationRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides a registry of known SequenceAnnotationGenerators
 */
public class SequenceAnnotationGeneratorRegistry {

    private static final List<SequenceAnnotationGenerator> generators = new CopyOnWriteArrayList<SequenceAnnotationGenerator>();
    private static final Map<String, SequenceAnnotationGenerator> generatorsById = new ConcurrentHashMap<String, SequenceAnnotationGenerator>();
    private static final Map<String, DocumentOperationAnnotationGeneratorWrapper> wrappersById = new ConcurrentHashMap<String, DocumentOperationAnnotationGeneratorWrapper>();

    public static void register(SequenceAnnotationGenerator toRegister) {
        // A second generator with an ID already present is refused with a dialog, and nothing
        // about it is registered.
        String id = toRegister.getUniqueId();
        if(generatorsById.containsKey(id)) {
            Dialogs.showMessageDialog("There are multiple SequenceAnnotationGenerator's with ID =" + id);
            return;
        }
        // The generator is stored before its wrapping operation is registered, and listeners are
        // told last.
        generators.add(toRegister);
        generatorsById.put(id, toRegister);
        final DocumentOperationAnnotationGeneratorWrapper wrapper = new DocumentOperationAnnotationGeneratorWrapper(toRegister);
        OperationRegistry.registerOperation(wrapper);
        wrappersById.put(id, wrapper);
        ListenerRegistry.fireGeneratorAdded(toRegister);
    }

    public static void unregister(SequenceAnnotationGenerator toUnregister) {
        // Acts only when this exact instance is the one registered under its ID, compared by
        // identity, so another object with the same ID is ignored.
        if(toUnregister == generatorsById.get(toUnregister.getUniqueId())) {
            generatorsById.remove(toUnregister.getUniqueId());
            OperationRegistry.unregisterOperation(wrappersById.get(toUnregister.getUniqueId()), true);
            generators.remove(toUnregister);
            ListenerRegistry.fireGeneratorRemoved(toUnregister);
        }
    }

    /**
     * Returns the live list rather than a copy; iterating it works on a snapshot taken when
     * iteration begins.
     */
    public static List<SequenceAnnotationGenerator> getGenerators() {
        return generators;
    }

    /**
     * Returns null for an ID that has not been registered.
     */
    public static SequenceAnnotationGenerator getGenerator(String id) {
        return generatorsById.get(id);
    }
}

/*
 * Registers sequence annotation generators by unique ID, keeping an ordered list and an ID lookup
 * in step. It also adds or removes each generator's action through ActionsManager.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.ActionsManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SequenceAnnotationGeneratorManager {
    
    private static final List<SequenceAnnotationGenerator> generators = new CopyOnWriteArrayList<SequenceAnnotationGenerator>();
    private static final Map<String, SequenceAnnotationGenerator> generatorsById = new ConcurrentHashMap<String, SequenceAnnotationGenerator>();

    public static void registerGenerator(SequenceAnnotationGenerator generator) {
        String pluginId = generator.getUniqueId();
        // A second generator with an already registered ID is reported and ignored; the first one
        // stays registered.
        if(generatorsById.containsKey(pluginId)) {
            Dialogs.showMessageDialog("There are multiple SequenceAnnotationGenerator's with ID =" + pluginId);
            return;
        }
        generators.add(generator);
        generatorsById.put(pluginId, generator);
        ActionsManager.addAnnotationGenerator(generator);
    }

    public static void unregisterGenerator(SequenceAnnotationGenerator generator) {
        // Only the exact registered instance is removed; a different object with the same ID
        // leaves the registration unchanged.
        if(generator != generatorsById.get(generator.getUniqueId())) {
            return;
        }
        generatorsById.remove(generator.getUniqueId());
        generators.remove(generator);
        ActionsManager.removeAnnotationGenerator(generator);
    }

    public static List<SequenceAnnotationGenerator> getGenerators() {
        // Returns the live copy-on-write list itself, so any iteration sees a snapshot taken when
        // it starts.
        return generators;
    }

    public static SequenceAnnotationGenerator getGeneratorById(String id) {
        return generatorsById.get(id);
    }
}

/*
 * Keeps registered sequence annotation generators in a list, in registration order, plus a map
 * keyed by unique id, both safe for concurrent use. Registering a duplicate id shows a dialog and
 * keeps the first generator. Unregistering only removes the exact instance stored under its id.
 * Each change fires a HookRegistry event after both collections are updated.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.iseek.application.HookRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SequenceAnnotationGeneratorRegistry {
    private static final List<SequenceAnnotationGenerator> m_Generator = new CopyOnWriteArrayList<SequenceAnnotationGenerator>();
    private static final Map<String, SequenceAnnotationGenerator> m_GeneratorById = new ConcurrentHashMap<String, SequenceAnnotationGenerator>();

    public static void register(SequenceAnnotationGenerator generator) {
        String id =generator.getUniqueId();
        // The check and the add are separate steps, so two threads registering the same id at once
        // can both pass.
        if(m_GeneratorById.containsKey(id)) {
            Dialogs.showMessageDialog("There are multiple SequenceAnnotationGenerator's with ID ="+id);
             return;
        }
        m_Generator.add(generator);
        m_GeneratorById.put(id,generator);
        HookRegistry.fireGeneratorAdded(generator);
    }

    public static void unregister(SequenceAnnotationGenerator generator) {
        // Identity comparison: a different instance with the same id, such as a rejected
        // duplicate, is ignored here.
        if(generator != m_GeneratorById.get(generator.getUniqueId())) {
            //not the generator registered under this id
            return;
        }
        m_GeneratorById.remove(generator.getUniqueId());
        m_Generator.remove(generator);
        HookRegistry.fireGeneratorRemoved(generator);
    }

    public static List<SequenceAnnotationGenerator> getGenerators() {
        // Returns the live backing list; iterating it sees a snapshot, as with any
        // CopyOnWriteArrayList.
        return m_Generator;
    }

    public static SequenceAnnotationGenerator getGenerator(String uniqueDatabaseId) {
        return m_GeneratorById.get(uniqueDatabaseId);
    }
}

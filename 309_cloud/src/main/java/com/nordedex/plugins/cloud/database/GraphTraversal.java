/*
 * Static helpers over graphs stored as maps from a parent key to a collection of child values,
 * where toKey turns each child value into the key of its own entry. diff walks two such graphs
 * together from a root with an explicit stack, descending only into children present on both sides
 * and recording, per parent, the child keys found on one side only; compare and partitionByMatch
 * make that per-node split. reachableFrom and collectDescendants walk one graph the same way. No
 * visited set is kept, so a node reachable along two paths is processed once per path.
 */
package com.nordedex.plugins.cloud.database;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GraphTraversal {

    public static <Key, Value> GraphDiff<Key> diff(Map<Key, ? extends Collection<Value>> childrenByA, Map<Key, ? extends Collection<Value>> childrenByB, Key rootKey, Function<Value, Key> toKey) {
        // Children are matched by their keys, not by Value.equals, so two values mapping to the
        // same key count as the same child.
        BiFunction<Value, Value, Boolean> equalByKey = (a, b) -> toKey.apply(a).equals(toKey.apply(b));
        Map<Key, Collection<Key>> onlyInA = new LinkedHashMap<>();
        Map<Key, Collection<Key>> onlyInB = new LinkedHashMap<>();
        boolean hasA = childrenByA.containsKey(rootKey);
        boolean hasB = childrenByB.containsKey(rootKey);
        // Example: root has A children [x, y] and B children [y, z]; x is recorded under root in
        // onlyInA, z in onlyInB, and only y is pushed for further comparison.
        if (hasA && hasB) {
            Stack<Key> toCheck = new Stack<>();
            toCheck.push(rootKey);
            while (!toCheck.isEmpty()) {
                Key id = toCheck.pop();
                // A key missing from one map is treated as having no children, so all children on
                // the other side are reported as one-sided.
                Collection<Value> aChildren = Optional.ofNullable((Collection<Value>) childrenByA.get(id)).orElse(List.of());
                Collection<Value> bChildren = Optional.ofNullable((Collection<Value>) childrenByB.get(id)).orElse(List.of());
                Comparison<Value> comparison = compare(aChildren, bChildren, equalByKey);
                if (!comparison.onlyInFirst.isEmpty()) {
                    onlyInA.put(id, comparison.onlyInFirst.stream().map(toKey).collect(Collectors.toList()));
                }
                if (!comparison.onlyInSecond.isEmpty()) {
                    onlyInB.put(id, comparison.onlyInSecond.stream().map(toKey).collect(Collectors.toList()));
                }
                toCheck.addAll(comparison.common.stream().map(toKey).collect(Collectors.toList()));
            }
        } else if (hasA) {
            // A null parent key marks the root itself as present in only one graph, and
            // LinkedHashMap accepts that null key; when neither graph has the root, both maps stay
            // empty.
            onlyInA.put(null, List.of(rootKey));
        } else if (hasB) {
            onlyInB.put(null, List.of(rootKey));
        }
        return new GraphDiff<>(onlyInA, onlyInB);
    }

    public static <K, V> Map<K, Collection<V>> reachableFrom(Map<K, Collection<V>> graph, K rootNodeId, Function<V, K> toKey) {
        Map<K, Collection<V>> result = new LinkedHashMap<>();
        Stack<K> toVisit = new Stack<>();

        toVisit.push(rootNodeId);
        while (!toVisit.isEmpty()) {
            K nodeId = toVisit.pop();
            // Nodes with no entry or with an empty collection are left out of the result, and the
            // stored collections are the graph's own instances.
            Collection<V> children = graph.getOrDefault(nodeId, List.of());
            if (!children.isEmpty()) {
                result.put(nodeId, children);
            }
            for (V child : children) {
                toVisit.push(toKey.apply(child));
            }
        }
        return result;
    }

    /**
     * Returns the keys below the root, excluding the root itself, e.g. root -> [a, b] and a -> [c]
     * gives [a, b, c], because both children are added before the stack pops b and then a.
     */
    public static <K, V> List<K> collectDescendants(Map<K, ? extends Collection<V>> graph, K rootNodeId, Function<V, K> toKey) {
        List<K> result = new LinkedList<>();
        Stack<K> toVisit = new Stack<>();

        toVisit.push(rootNodeId);
        while (!toVisit.isEmpty()) {
            K nodeId = toVisit.pop();
            Collection<V> children = Optional.ofNullable((Collection<V>) graph.get(nodeId)).orElse(List.of());
            for (V child : children) {
                K key = toKey.apply(child);
                result.add(key);
                toVisit.push(key);
            }
        }
        return result;
    }

    private static <T> Comparison<T> compare(Iterable<T> a, Iterable<T> b, BiFunction<T, T, Boolean> equal) {
        List<LinkedList<T>> diff = partitionByMatch(a, b, equal);

        LinkedList<T> common = diff.get(0);
        LinkedList<T> onlyInA = diff.get(1);
        // common holds only a's values; the second pass with the arguments swapped gives b's
        // unmatched values.
        LinkedList<T> onlyInB = partitionByMatch(b, a, equal).get(1);
        return new Comparison<>(onlyInA, onlyInB, common);
    }

    /**
     * Each base element goes to index 0 if any element of other matches it, otherwise to index 1;
     * duplicates are judged one by one, and the cost grows with the product of the two sizes.
     */
    private static <T> List<LinkedList<T>> partitionByMatch(Iterable<T> base, Iterable<T> other, BiFunction<T, T, Boolean> equal) {
        LinkedList<T> common = new LinkedList<>();
        LinkedList<T> only = new LinkedList<>();
        outer:
        for (T what : base) {
            for (T id : other) {
                if (equal.apply(what, id)) {
                    common.add(what);
                    continue outer;
                }
            }
            only.add(what);

        }
        return List.of(common, only);
    }

    private static class Comparison<E> {
        public final LinkedList<E> onlyInFirst;
        public final LinkedList<E> onlyInSecond;
        public final LinkedList<E> common;

        public Comparison(LinkedList<E> onlyInFirst, LinkedList<E> onlyInSecond, LinkedList<E> common) {
            this.onlyInFirst = onlyInFirst;
            this.onlyInSecond = onlyInSecond;
            this.common = common;
        }
    }

    public static class GraphDiff<Key> {
        private final Map<Key, Collection<Key>> onlyInFirst;
        private final Map<Key, Collection<Key>> onlyInSecond;

        public GraphDiff(Map<Key, Collection<Key>> onlyInFirst, Map<Key, Collection<Key>> onlyInSecond) {
            this.onlyInSecond = onlyInSecond;
            this.onlyInFirst = onlyInFirst;
        }

        public Map<Key, Collection<Key>> getOnlyInFirst() {
            return onlyInFirst;
        }

        public Map<Key, Collection<Key>> getOnlyInSecond() {
            return onlyInSecond;
        }

        /**
         * Flattens child keys across all parents, including the root itself when it was recorded
         * under the null parent.
         */
        public List<Key> getFirstKeys() {
            return valuesToList(getOnlyInFirst());
        }

        public List<Key> getSecondKeys() {
            return valuesToList(getOnlyInSecond());
        }

        private static <K> List<K> valuesToList(Map<K, Collection<K>> value) {
            return value.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }
    }
}

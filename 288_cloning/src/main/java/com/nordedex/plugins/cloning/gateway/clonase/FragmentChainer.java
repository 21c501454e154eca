/*
 * Assembles reactant fragments into ordered chains by joining fragments whose site ends are
 * compatible. Each add compares the new fragment with every chain built so far. The fragment may
 * extend a chain at either end, fuse two chains it bridges, or pair with a lone fragment that
 * matches both of its ends; otherwise it starts a new chain. Callers add all fragments first, then
 * read the chains, pairs and conflict flag.
 */
package com.nordedex.plugins.cloning.gateway.clonase;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteEnd;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteVariant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FragmentChainer<T extends GatewayReactant> {

    /**
     * Within each chain, a fragment's siteFor(false) end is compatible with the siteFor(true) end
     * of the fragment after it.
     */
    private List<LinkedList<T>> conflict = new ArrayList<LinkedList<T>>();
    private List<List<T>> pairs = new ArrayList<List<T>>();
    /**
     * Set only when a fragment joined nothing and some comparison made for it saw unequal variants
     * of the same type.
     */
    private boolean conflict2 = false;

    private boolean circular;

    public FragmentChainer(boolean circular) {
        this.circular = circular;
    }

    public boolean hasConflict() {
        return conflict2;
    }

    public List<List<T>> getPairs() {
        return pairs;
    }

    public List<LinkedList<T>> getChains() {
        return conflict;
    }

    public void addAll(Collection<T> components) {
        for (GatewayReactant component : components) {
            add((T)component);
        }
    }

    public void add(T fragment) {
        LinkedList<T> matchingStart = null;
        LinkedList<T> matchingEnd = null;
        AtomicBoolean conflictFlag = new AtomicBoolean();
        for (LinkedList<T> chain : conflict) {
            if(endsCompatible(chain.getFirst().siteFor(true), fragment.siteFor(false), conflictFlag)) {
                // The fragment already ends matchingEnd, so it bridges both chains: copying
                // matchingEnd backwards onto this chain's head turns [A,F] and [B,C] into
                // [A,F,B,C].
                if(matchingEnd != null) {
                    for(int i = matchingEnd.size() - 1; i >= 0; i--) {
                        chain.addFirst(matchingEnd.get(i));
                    }
                    // Returning at once stops the for-each from continuing over the list just
                    // changed.
                    conflict.remove(matchingEnd);
                    return;
                }
                chain.addFirst(fragment);
                matchingStart = chain;
                continue;
            }

            if(endsCompatible(chain.getLast().siteFor(false), fragment.siteFor(true), conflictFlag)) {
                // This mirrors the case above: the fragment heads matchingStart, so [B,C] and
                // [F,D] fuse into [B,C,F,D].
                if(matchingStart != null) {
                    for (T t : matchingStart) {
                        chain.addLast(t);
                    }
                    conflict.remove(matchingStart);
                    return;
                }
                chain.addLast(fragment);
                matchingEnd = chain;
                continue;
            }


            // This is reached only when neither end joined; a lone fragment matching both
            // same-side ends moves out of the chains into pairs.
            if(chain.size() == 1) {
                T pairedFragment = chain.getFirst();
                if(endsCompatible(pairedFragment.siteFor(true), fragment.siteFor(true), conflictFlag) &&
                        endsCompatible(pairedFragment.siteFor(false), fragment.siteFor(false), conflictFlag)) {
                    pairs.add(Arrays.asList(pairedFragment, fragment));
                    conflict.remove(chain);
                    return;
                }
            }
        }
        if(matchingStart == null && matchingEnd == null) {
            if(conflictFlag.get()) {
                conflict2 = true;
            }
            LinkedList<T> singleton = new LinkedList<T>();
            singleton.add(fragment);
            conflict.add(singleton);
            return;
        }
    }

    public boolean isLinear() {
        if(!pairs.isEmpty()) return false;
        for (List<T> linkedList : conflict) {
            if(linkedList.size() > 1) {
                return false;
            }
        }
        return true;
    }
    public List<T> drainSingletons() {
        List<T> linear = new ArrayList<T>();
        // Iterates over a copy because singletons are removed from the chain list inside the loop.
        for(LinkedList<T> chain : new ArrayList<LinkedList<T>>(conflict)) {
            if(chain.size() == 1) {
                linear.addAll(chain);
                conflict.remove(chain);
            }
        }

        return linear;
    }

    private boolean endsCompatible(SiteEnd c1, SiteEnd c2, AtomicBoolean conflictFlag) {
        if((c1.orientation == c2.orientation) != circular) {
            return false; // orientations must match when circular is set and differ otherwise
        }
        SiteVariant s1 = c1.variant;
        SiteVariant s2 = c2.variant;
        final boolean equal = s1.equals(s2);
        // Unequal variants of the same type flag a conflict even though the ends are rejected;
        // unequal variants of different types do not.
        if(!equal && s1.type == s2.type) {
            conflictFlag.set(true);
        }
        return equal;
    }
}

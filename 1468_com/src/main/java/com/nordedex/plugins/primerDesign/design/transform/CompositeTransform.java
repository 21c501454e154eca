/*
 * Chains transforms into one. mapInterval, mapSequence and unmapSequence apply them in list order,
 * while unmapInterval applies them in reverse order. of() flattens a composite given as the first
 * argument so the chain stays one level deep on that side; a composite given second is kept as a
 * single element. mapIntervals and inverse single out any CircularTransform in the chain.
 */
package com.nordedex.plugins.primerDesign.design.transform;

import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeTransform implements Transform {
    private List<Transform> transforms;

    private CompositeTransform(List<Transform> transforms) {
        this.transforms = new ArrayList<>(transforms);
    }

    public static CompositeTransform of(Transform first, Transform second) {
        List<Transform> transforms = new ArrayList<>();
        if(first instanceof CompositeTransform) {
            CompositeTransform ct = (CompositeTransform)first;
            transforms.addAll(ct.transforms);
            transforms.add(second);
        }
        else  {
            // Arrays.asList gives a fixed-size list, and the constructor copies it into an
            // ArrayList.
            transforms = Arrays.asList(first,second);
        }

        return new CompositeTransform(transforms);
    }

    @Override
    public Interval mapInterval(Interval interval) {
        Interval r = interval;
        for(Transform t : transforms) {
            r = t.mapInterval(r);
        }
        return r;
    }

    @Override
    public CharSequence unmapSequence(CharSequence s) {
        CharSequence result = s;
        for(Transform t : transforms) {
            result = t.unmapSequence(result);
        }

        return result;
    }

    @Override
    public List<Interval> mapIntervals(Interval interval) {
        // Each non-circular transform is applied to the original interval, not to the previous
        // result, and the asserts require it to return exactly one interval; only a GapTransform
        // may change that interval. When a circular transform is present, its expansion of the
        // original interval replaces the result. Otherwise the result of the last non-circular
        // transform is returned.
        List<Interval> r = Collections.singletonList(interval);
        Transform circular = null;


        for(Transform t : transforms) {
            if(t instanceof CircularTransform) {
                circular= t;
                continue;
            }
            r = t.mapIntervals(interval);
            assert(r.size() == 1);
            assert( t instanceof GapTransform || r.get(0).equals(interval));
        }

        if(circular != null) {
            r = circular.mapIntervals(interval);
        }

        return r;
    }

    @Override
    public CharSequence mapSequence(CharSequence s) {
        CharSequence result = s;
        for(Transform t : transforms) {
            result = t.mapSequence(result);
        }

        return result;
    }

    @Override
    public Transform inverse() {
        // Returns the first CircularTransform in the chain, or identity if there is none.
        for(Transform t : transforms) {
            if(t instanceof CircularTransform) {
                return t;
            }
        }

        return identity;
    }

    @Override
    public Interval unmapInterval(Interval interval) {
        Interval result = interval;
        // Reverse order undoes the mapping applied last first.
        for(int i = transforms.size()-1; i >=0; --i) {
            result = transforms.get(i).unmapInterval(result);
        }

        return result;
    }


}

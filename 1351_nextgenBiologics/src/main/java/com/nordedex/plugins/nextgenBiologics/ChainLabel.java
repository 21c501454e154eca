/*
 * Holds a biologics chain plus an optional instance id and renders them as "instance: chain".
 * Static helpers parse that form back, strip or test instance prefixes on plain strings, and map
 * free-text chain names to a chain value. Equality and hashing use both the chain and the instance
 * id, so two labels with the same chain but different instances are different keys.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * A biologics chain with an optional instance id, written as "instance: chain". Also has methods that work with
 * such strings directly without parsing out ChainLabel objects.
 */
public class ChainLabel 
{
    final BiologicsChain chain;
    /**
     * Null means the label has no instance, and toString then gives just the chain text.
     */
    @Nullable final String instanceId;

    public ChainLabel(BiologicsChain chain)
    {
        this.chain = chain;
        this.instanceId = null;
    }

    public ChainLabel(BiologicsChain chain, int instance)
    {
        this.chain = chain;
        // Only Heavy or Light chains with instance 1 or more are accepted; for instance 2 the id
        // becomes "<chain>-2".
        this.instanceId = formatChainInstance(chain, instance);
    }

    public ChainLabel(BiologicsChain chain, String id)
    {
        this.chain = chain;
        this.instanceId = id;
    }

    @Override
    public String toString()
    {
        return getInstancePrefix() + chain.toString();
    }

    /**
     * Same text as toString with one trailing space, ready to prepend to another name.
     */
    public String getLabelPrefix()
    {
        return getInstancePrefix() + chain.toString() + " ";
    }
    
    public String getInstancePrefix()
    {
        return instanceId != null ? instanceId + INSTANCE_SEPARATOR : "";
    }

    /**
     * Splits at the first ": " and passes the chain part to BiologicsChain.valueOf, so the chain
     * text must match exactly; unlike parseLabel, the chain is not matched leniently.
     */
    public static ChainLabel parse(String description)
    {
        int i = description.indexOf(INSTANCE_SEPARATOR);
        if(i < 0)
        {
            return new ChainLabel(BiologicsChain.valueOf(description));
        }
        return new ChainLabel(BiologicsChain.valueOf(description.substring(i + INSTANCE_SEPARATOR.length())), description.substring(0, i));
    }
    
    private static final String INSTANCE_SEPARATOR = ": ";
    private static String formatChainInstance(BiologicsChain chain, int instance)
    {
        if(instance < 1) throw new IllegalArgumentException("instanceNumber=" + instance);
        if(chain != BiologicsChain.Heavy && chain != BiologicsChain.Light) throw new IllegalArgumentException("chain=" + chain);
        return chain + "-" + instance;
    }

    /**
     * Removes a leading "id: " only when the id ends in a dash followed solely by digits. "X-2:
     * rest" becomes "rest", but "abc: rest" is returned unchanged. If nothing follows the dash,
     * the loop does not run, so "X-: rest" is also stripped.
     */
    public static String stripInstancePrefix(String original)
    {
        int i = original.indexOf(INSTANCE_SEPARATOR);
        if(i < 0) return original;
        String instanceName = original.substring(0, i);
        int h = instanceName.lastIndexOf('-');
        if(h < 0) return original;
        for(int j = h + 1; j < instanceName.length(); j++)
        {
            if(!Character.isDigit(instanceName.charAt(j))) return original;
        }
        return original.substring(i + INSTANCE_SEPARATOR.length());
    }

    /**
     * Like parse, but the chain part goes through the annotator's heavy and light name tests, so
     * an unrecognised name yields Unknown instead of failing.
     */
    public static ChainLabel parseLabel(String achainlabel)
    {
        int i = achainlabel.indexOf(INSTANCE_SEPARATOR);
        if(i < 0)
        {
            return new ChainLabel(parseChain(achainlabel));
        } 
        BiologicsChain chain = parseChain(achainlabel.substring(i + INSTANCE_SEPARATOR.length()));
        String label = achainlabel.substring(0, i); 
        return new ChainLabel(chain, label);
    }

    /**
     * True only for text of the form "<Heavy or Light>-<integer>" split at the first dash. This
     * matches what formatChainInstance produces.
     */
    public static boolean isInstanceName(String value)
    {
        int dash = value.indexOf("-");
        if(dash < 0) return false;
        String chainName = value.substring(0, dash);
        if(!chainName.equals(BiologicsChain.Heavy.toString()) && !chainName.equals(BiologicsChain.Light.toString())) return false;
        try
        {
            Integer.parseInt(value.substring(dash + 1));
        }
        catch(NumberFormatException e)
        {
            return false;
        }
        return true;
    }
    
    /**
     * The heavy-name test runs first, so a name matching both tests counts as Heavy.
     */
    private static BiologicsChain parseChain(String value)
    {
        if(NextgenBiologicsAnnotator.isHeavyChainName(value)) return BiologicsChain.Heavy;
        if(NextgenBiologicsAnnotator.isLightChainName(value)) return BiologicsChain.Light;
        return BiologicsChain.Unknown;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChainLabel that = (ChainLabel) o;
        return chain == that.chain &&
                Objects.equal(instanceId, that.instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(chain, instanceId);
    }
}

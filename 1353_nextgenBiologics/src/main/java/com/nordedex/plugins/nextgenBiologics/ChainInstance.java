package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.ColumnMetaData;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.DataType;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

public class ChainInstance {
    final BiologicsChain chain;
    @Nullable final String label;

    public ColumnMetaData getColumnMetaData(DataType dataType) {
        if (chain == null)
            return new ColumnMetaData(dataType);
        else
            return new ColumnMetaData(dataType, chain.getMetaDataChain(true), label);
    }

    public static ColumnMetaData columnMetaDataFor(ChainInstance chain, DataType dataType) {
        return chain != null ? chain.getColumnMetaData(dataType) : new ColumnMetaData(dataType);
    }

    public ChainInstance(BiologicsChain chain) {
        this.chain = chain;
        label = null;
    }

    public ChainInstance(BiologicsChain chain, int instanceNumber) {
        this.chain = chain;
        label = formatChainName(chain, instanceNumber);
    }

    public ChainInstance(BiologicsChain chain, String label) {
        this.chain = chain;
        this.label = label;
    }

    @Override
    public String toString() {
        // Fails with a NullPointerException when chain is null.
        return getLabelPrefix() + chain.toString();
    }

    // Return the label prefix and chain name followed by a space, such as
    // "Heavy-1: Heavy ". Without a label this is just the chain name and a space.
    public String getPrefix() {
        return getLabelPrefix() + chain.toString() + " ";
    }

    public String getLabelPrefix() {
        return label != null ? label + ": " : "";
    }

    // Return the chain instance for the given settings value. The value may be just a chain name,
    // or the label followed by a colon and space, and then a chain name.
    public static ChainInstance parse(String text) {
        int labelEnd = text.indexOf(": ");
        if (labelEnd < 0) {
            // valueOf throws IllegalArgumentException if the name matches no BiologicsChain
            // constant.
            return new ChainInstance(BiologicsChain.valueOf(text));
        } else {
            // For example, "Heavy-1: Heavy" gives label "Heavy-1" and chain Heavy.
            return new ChainInstance(BiologicsChain.valueOf(text.substring(labelEnd + ": ".length())), text.substring(0, labelEnd));
        }
    }

    // Return the name of the chain instance. The instanceNumber must be at least 1. For instance 1
    // of the heavy chain, the result is "Heavy-1".
    private static String formatChainName(BiologicsChain chain, int instanceNumber) {
        if (instanceNumber < 1)
            throw new IllegalArgumentException("instanceNumber=" + instanceNumber);
        // Only heavy and light chains may be numbered.
        if (chain != BiologicsChain.Heavy && chain != BiologicsChain.Light)
            throw new IllegalArgumentException("chain=" + chain);
        // For example, Heavy with 2 gives "Heavy-2".
        return chain + "-" + instanceNumber;
    }

    // Return an instance descriptor with any label removed. If the descriptor has
    // no label, or the label's part after the last hyphen is not numeric, the
    // input descriptor is returned unchanged.
    public static String stripLabel(String descriptor) {
        int labelEnd = descriptor.indexOf(": ");
        if (labelEnd < 0)
            return descriptor;

        String name = descriptor.substring(0, labelEnd);
        int hyphen = name.lastIndexOf('-');
        // Labels without a hyphen are kept, so "Custom: Heavy" is returned whole.
        if (hyphen < 0)
            return descriptor;

        for (int i = hyphen + 1; i < name.length(); i++) {
            // An empty part after the hyphen passes this loop, so "Heavy-: Heavy" is stripped to
            // "Heavy".
            if (! Character.isDigit(name.charAt(i)))
                return descriptor;
        }

        // For example, "Light-3: Light" becomes "Light".
        return descriptor.substring(labelEnd + ": ".length());
    }
    
    // Return a text value as a chain instance. If the text contains ': ', then
    // everything before that is the label. The rest is matched against the heavy
    // and light field names; if neither matches, the chain is Unknown.
    public static ChainInstance parseLabelled(String text) {
        int labelEnd = text.indexOf(": ");
        if (labelEnd < 0) {
            // Unlike parse, unrecognised names give Unknown instead of throwing.
            return new ChainInstance(chainOf(text));
        } else {
            BiologicsChain chain = chainOf(text.substring(labelEnd + ": ".length()));
            String label = text.substring(0, labelEnd);
            return new ChainInstance(chain, label);
        }
    }

    /**
     * Return whether the label is a heavy or light chain name followed by
     * a hyphen and a number.
     */
    public static boolean isChainInstance(String chainLabel) {
        // Splits at the first hyphen, so the chain name itself cannot contain one.
        int dash = chainLabel.indexOf("-");
        if (dash < 0)
            return false;
        String chainName = chainLabel.substring(0, dash);
        if (!chainName.equals(BiologicsChain.Heavy.toString()) &&
                !chainName.equals(BiologicsChain.Light.toString()))
            return false;
        try {
            // parseInt accepts a sign, so "Heavy--1" and "Heavy-+1" also count.
            Integer.parseInt(chainLabel.substring(dash + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private static BiologicsChain chainOf(String text) {
        if (NextgenBiologicsAnnotator.isHeavyField(text))
            return BiologicsChain.Heavy;
        else if (NextgenBiologicsAnnotator.isLightField(text))
            return BiologicsChain.Light;
        else
            return BiologicsChain.Unknown;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChainInstance that = (ChainInstance) o;
        // Equal only when both chain and label match; an unlabelled instance differs from a
        // labelled one.
        return chain == that.chain && Objects.equal(label, that.label);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(chain, label);
    }
}

/*
 * Identifies a VCF meta-information entry by its name together with its MetaInfo.Type; equals and
 * hashCode use both parts. Keys sort by type first, in the enum's declaration order, then by name
 * with case-sensitive comparison.
 */
package com.nordedex.plugins.fileimportexport.vcf;

public class MetaInfoKey implements Comparable {
    private final String name;
    private final MetaInfo.Type type;

    public MetaInfoKey(String name, MetaInfo.Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public MetaInfo.Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaInfoKey metaInfoKey = (MetaInfoKey) o;
        if(!name.equals(metaInfoKey.name)) return false;
        return type.equals(metaInfoKey.type);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    public int compareKeys(MetaInfoKey key2) {
        if(type.compareTo(key2.getType()) == 0) {
            return name.compareTo(key2.getName());
        }
        return type.compareTo(key2.getType());
    }

    @Override
    public int compareTo(Object o) {
        // The unchecked cast means that comparing with anything other than a MetaInfoKey throws
        // ClassCastException.
        MetaInfoKey metaInfoKey = (MetaInfoKey) o;
        return compareKeys(metaInfoKey);
    }
}

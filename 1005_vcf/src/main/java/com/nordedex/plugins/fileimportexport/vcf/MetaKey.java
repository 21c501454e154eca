/*
 * Pairs a string key with a MetaInfo.Type as an immutable value usable in hash-based and sorted
 * collections. Equality and hash code use both parts, and ordering compares the type first and the
 * key only on a tie.
 */
package com.nordedex.plugins.fileimportexport.vcf;

public class MetaKey implements Comparable {

    private final String key;
    private final MetaInfo.Type type;

    public MetaKey(String key, MetaInfo.Type type) {
        this.key=key;
        this.type=type;
    }

    public String getKey() {
        return key;
    }

    public MetaInfo.Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MetaKey metaKey = (MetaKey) o;
        if (!key.equals(metaKey.key)) return false;
        if (type != metaKey.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    @Override
    public int compareTo(Object o) {
        return compareWith((MetaKey)o);
    }

    /**
     * When the types compare equal, the result is the key's case-sensitive String order, so keys
     * of one type sort alphabetically; otherwise the type's own compareTo decides.
     */
    public int compareWith(MetaKey that) {
        if (this.type.compareTo(that.getType()) == 0) {
            return this.key.compareTo( that.getKey());
        } else return this.type.compareTo(that.getType());
    }
}

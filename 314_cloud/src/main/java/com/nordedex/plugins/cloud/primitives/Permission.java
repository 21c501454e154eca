/*
 * Immutable set of read, write and full-control flags plus a partially-unknown marker; NONE has
 * all four false.
 */
package com.nordedex.plugins.cloud.primitives;

public final class Permission {

    public static final Permission NONE = new Permission(false, false, false, false);

    private final boolean read;
    private final boolean write;
    private final boolean fullControl;
    /** True when part of the permission is unknown. */
    private final boolean partiallyUnknown;

    public Permission(
            boolean read,
            boolean write,
            boolean fullControl,
            boolean partiallyUnknown
    ) {
        this.read = read;
        this.write = write;
        this.fullControl = fullControl;
        this.partiallyUnknown = partiallyUnknown;
    }

    public boolean canRead() { return read; }
    public boolean canWrite() { return write; }
    public boolean hasFullControl() { return fullControl; }
    public boolean isPartiallyUnknown() { return partiallyUnknown; }
    /**
     * True only when all four flags are false, so a permission with just the partially-unknown
     * flag set is not none.
     */
    public boolean isNone() { return !(read || write || fullControl || partiallyUnknown); }

    @Override
    public String toString() {
        // Read access alone prints as "[read no write no full]".
        return "["
                + (canRead() ? "read" : "no read")
                + (canWrite() ? " write" : " no write")
                + (hasFullControl() ? " full" : " no full")
                + (isPartiallyUnknown() ? " + partially unknown" : "")
                + "]";
    }

}

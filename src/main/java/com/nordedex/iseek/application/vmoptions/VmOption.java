package com.nordedex.iseek.application.vmoptions;

/**
 * One setting of the VM options file, e.g. the maximum heap size, and how it is written there.
 *
 * @param <E> the type of the setting's value
 */
public interface VmOption<E> {
    /**
     * @param formattedOption a line of the VM options file
     * @return the value, or null if the line is not this option
     * @throws VmOptionsUtils.VmOptionWasMalformedException if the line is this option but its value cannot be read
     */
    E parse(String formattedOption) throws VmOptionsUtils.VmOptionWasMalformedException;

    /**
     * @return the option as written in the VM options file
     */
    String format(E value);
}

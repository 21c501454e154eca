/*
 * Common read-only view over the set-level and per-item fields of a sequence set result, whatever
 * kind of item it holds.
 */
package com.nordedex.plugins.luma.models;

public interface SequenceSetResults {

    public String getSequenceJSON();

    public String getMaterialID();

    public String getRegistrationID();

    public String getSetID();

    public String getSetName();

    public String getName();
}

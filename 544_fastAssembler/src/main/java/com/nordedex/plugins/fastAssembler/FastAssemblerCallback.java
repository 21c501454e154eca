/*
 * Extends the assembler callback with a single mutable AssemblyStatistics slot, written and read
 * through its setter and getter, leaving the callback behaviour itself to subclasses.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.plugin.Assembler;

public abstract class FastAssemblerCallback extends Assembler.Callback {
    private AssemblyStatistics assemblyData;

    public void setAssemblyData(AssemblyStatistics assemblyData) {
        this.assemblyData = assemblyData;
    }

    public AssemblyStatistics getAssemblyData() {
        return assemblyData;
    }
}

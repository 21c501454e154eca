/*
 * Registers a single document operation, ExportConsensusOperation, with the host application and
 * supplies its name, description, help text, version and supported API range.
 */
package com.nordedex.plugins.exportConsensus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExportConsensusPlugin extends NordedexGeneiousPlugin
{
	@Override
	public String getName()
	{
		return "Export Consensus";
	}

	@Override
	public String getDescription()
	{
		return "Provides a single operation that extracts consensus sequences and exports them.";
	}

	@Override
	public String getHelp()
	{
		return "Provides a single operation that extracts consensus sequences and exports them.";
	}

	@Override
	public String getVersion()
	{
		return "2026.1.5";
	}

	@Override
	public String getMinimumApiVersion()
	{
		return "4.202615";
	}

	/**
	 * The minimum API version is a dotted string, while this maximum gives only the major number.
	 */
	@Override
	public int getMaximumApiVersion()
	{
		return 4;
	}

	@Override
	public DocumentOperation[] getDocumentOperations()
	{
		// Builds a new operation instance on every call.
		return new DocumentOperation[]{new ExportConsensusOperation()};
	}
}

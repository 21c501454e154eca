/*
 * Registers the UniProt search service with the host application, giving the plugin's name,
 * description and the API version range it declares; getServices builds a new UniProtService on
 * each call.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

public class UniProtPlugin extends NordedexGeneiousPlugin{


    @Override
    public String getName() {
        return "UniProt database";
    }

    @Override
    public String getDescription() {
        return "Provides access to UniProt's database at EBI";
    }

    @Override
    public String getVersion() {

        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

	@Override
	public GeneiousService[] getServices() {
		return new GeneiousService[] { new UniProtService() };
	}

}

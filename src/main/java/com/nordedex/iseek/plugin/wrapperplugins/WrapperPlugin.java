package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

/**
 * The plugin made from a wrapper plugin's data: it offers one operation that runs the wrapped
 * program.
 */
public class WrapperPlugin extends GeneiousPlugin {
    private final WrapperPluginData pluginData;
    private final DocumentOperation[] operations;

    private WrapperPlugin(WrapperPluginData pluginData) {
        this.pluginData = pluginData;
        this.operations = createOperations(pluginData);
    }

    /**
     * @return a plugin offering what pluginData defines
     */
    public static WrapperPlugin create(WrapperPluginData pluginData) {
        return new WrapperPlugin(pluginData);
    }

    /**
     * Assemblers (read mappers and de novo assemblers) are not run as document operations, so
     * they give none.
     */
    private static DocumentOperation[] createOperations(WrapperPluginData pluginData) {
        switch (pluginData.getPluginType()) {
            case ReadMapper:
            case DeNovoAssembler:
                return new DocumentOperation[0];
            default:
                return new DocumentOperation[]{new WrapperOperation(pluginData)};
        }
    }

    public WrapperPluginData getPluginData() {
        return pluginData;
    }

    /**
     * @return the data this plugin was made from
     */
    public WrapperPluginData getSource() {
        return pluginData;
    }

    @Override
    public String getName() {
        return pluginData.getName();
    }

    @Override
    public String getDescription() {
        return pluginData.getDescription();
    }

    @Override
    public String getHelp() {
        return pluginData.getDescription();
    }

    @Override
    public String getAuthors() {
        return pluginData.getAuthors();
    }

    @Override
    public String getVersion() {
        return pluginData.getVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return pluginData.getMinimumApiVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return operations;
    }
}

package com.nordedex.iseek.application;

/**
 * The root of the service tree: the node of the application's services, whose children are the
 * top level services.
 */
class RootServiceNode extends ServiceTreeNode {
    RootServiceNode(ISeekServices services) {
        super(services);
    }
}

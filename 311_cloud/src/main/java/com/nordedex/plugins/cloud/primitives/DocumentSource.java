package com.nordedex.plugins.cloud.primitives;

import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.NucleusServer;

import javax.annotation.Nullable;

/**
 * Represents a document's "source": either a connected Nucleus server, or a named source without a login.
 */
public class DocumentSource {

    /**
     * Whether this source is connected to a Nucleus server.
     */
    public final boolean isConnected;

    /**
     * The "source name"; null for a source connected to a Nucleus server.
     */
    @Nullable
    public final String name;

    /**
     * The Nucleus server; present only for a connected source.
     */
    @Nullable
    public final NucleusServer server;
    @Nullable
    public final NucleusClient2 client;
    @Nullable
    public final UserDetails userDetails;
    @Nullable
    public final LoginEndpoint endpoint;

    private DocumentSource(boolean isPreexisting,
            @Nullable String serverName,
            @Nullable NucleusServer server,
            @Nullable NucleusClient2 client,
            @Nullable UserDetails userDetails,
            @Nullable LoginEndpoint endpoint) {
        // isPreexisting becomes isConnected; only forServer passes true.
        this.isConnected = isPreexisting;
        this.name = serverName;
        this.server = server;
        this.client = client;
        this.userDetails = userDetails;
        this.endpoint = endpoint;
    }

    public static DocumentSource forServer(NucleusServer server,
            NucleusClient2 client,
            UserDetails userDetails,
            LoginEndpoint endpoint) {
        // A connected source has no name; the server, client, user details and endpoint are all
        // supplied.
        return new DocumentSource(true, null, server, client, userDetails, endpoint);
    }

    /**
     * Creates a DocumentSource without any client or reference to a Nucleus server.
     */
    public static DocumentSource fromName(String name) {
        return new DocumentSource(false, name, null, null, null, null);
    }


    @Override
    public String toString() {
        // Shows only the connection flag and name; connected sources print "true null".
        return this.isConnected + " " + this.name;
    }
}

package com.nordedex.plugins.p2p.peerService.rpc;

import com.nordedex.geneious.common.Program;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.peerService.PeerService;
import com.nordedex.plugins.p2p.peerService.QueryMessage;
import com.nordedex.plugins.p2p.peerService.XmlPullParserUtilities;
import com.nordedex.plugins.p2p.peerService.rpc.methods.MethodName;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class is the PeerService that will handle RPC requests.
 *
 */
public final class RpcPeerService extends PeerService
{
    private static RpcPeerService instance = null;

    private Map methods = new HashMap();

    private RpcPeerService()
    {
        super("query",
              "jabber:iq:nordedex:rpc",
              Program.getVersion(),
              iqProvider2,
              rpcFilter);
    }

    public static RpcPeerService getInstance()
    {
        if(instance == null) instance = new RpcPeerService();
        return instance;
    }

    /**
     * the filter for the RpcPeerService
     */
    public static final PacketFilter rpcFilter = new PacketFilter()
    {
        public boolean accept(Packet packet)
        {
            return packet instanceof RpcMethodCall && ((IQ) packet).getType().equals(RpcConstants.requestType);
        }
    };

    /**
     * iqProvider for this peer service.
     * The iqproviders get registered by Smack for parsing the xml automatically.
     * @see com.nordedex.plugins.p2p.peerService.QueryMessage
     */
    private static final IQProvider iqProvider2 = new IQProvider()
    {
        public IQ parseIQ(XmlPullParser par) throws Exception
        {
            String methodName = null;

            // todo: clean this up
            int startTag = par.getEventType();
            String elementName = par.getName();
            String clientVersion = par.getAttributeValue(null, "version");

            if(
                    startTag == XmlPullParser.START_TAG &&
                            elementName.equals("query")
                    )
            {
                par.next();
                if(par.getEventType() != par.START_TAG) throw new Exception();
                String capName = par.getName();
                boolean isMethodCall = capName.equals("methodCall");
                capName = isMethodCall ? "methodCall" : "methodResponse";
                XmlPullParserUtilities.expectNamedEvent(par, par.START_TAG, capName);

                if(isMethodCall)
                {
                    XmlPullParserUtilities.expectNamedEvent(par, par.START_TAG, "methodName");
                    methodName = par.getText();
                    XmlPullParserUtilities.expectEvent(par, par.TEXT);
                    XmlPullParserUtilities.expectNamedEvent(par, par.END_TAG, "methodName");
                }

                RpcMethodArguments args =  RpcMethodArguments.parse(par);

                XmlPullParserUtilities.expectNamedEvent(par, par.END_TAG, capName);

                getLogger().fine(Boolean.toString(isMethodCall));

                return isMethodCall ? (IQ) new RpcMethodCall(new MethodName(methodName), args) : (IQ) new RpcMethodResponse(args, clientVersion);
            }

            throw new Exception("expected (" + XmlPullParser.START_TAG + ", query), got (" + startTag + ", " + elementName + ")");
        }
    };

    /**
     * This method will be called by the framework when an RpcPacket comes in.
     * It will find the correct method and execute it.
     * @param account the account the packet came in from
     * @param source the peer that sent the packet
     * @param request the packet to handle
     * @return the response that will be sent back to the peer, or null if the account is not connected or the method is not registered.
     */
    public RpcMethodResponse handleCall(JabberAccount account, String source, RpcMethodCall request)
    {
        String methodName = request.getMethodName();
        RpcCallableMethod method = (RpcCallableMethod) methods.get(methodName);

        if(account.isConnected() && method != null)
        {
            RpcMethodArguments ret = method.invoke(account, source, request.getArguments());
            return new RpcMethodResponse(ret);
        }
        else
        {
            return null;
        }
    }

    /**
     * register an RpcCallableMethod with this PeerService
     * When a method is registered, it will be invoked when a peer calls that method.
     * @param method the method to register
     * @return if the registration was successful
     */
    public boolean registerMethod(RpcCallableMethod method)
    {
        if(method == null) throw new IllegalArgumentException();
        String s = method.getName();
        if(methods.containsKey(s)) return false;
        else methods.put(s, method);
        return true;
    }

    public static Logger getLogger()
    {
        return logger;
    }

    private static final Logger logger = Logger.getLogger(RpcPeerService.class.getName());

    @Override
    public IQ buildResponse(JabberAccount account, String source, QueryMessage request)
    {
        return handleCall(account, source, (RpcMethodCall) request);
    }
}

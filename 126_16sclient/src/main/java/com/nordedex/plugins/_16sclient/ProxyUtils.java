/*
 * Configures an Apache HttpClient builder to use the JVM's proxy settings. detectSystemProxy picks
 * one proxy, either from the default ProxySelector when java.net.useSystemProxies is true or from
 * the http and socks proxy system properties. configureProxy then applies it: an HTTP proxy goes
 * straight onto the builder, while a SOCKS proxy gets a pooling connection manager whose https
 * socket factory reads the proxy address from a context handed back through socksContext.
 * Credentials, if any, are read reflectively from the installed Authenticator and offered for any
 * auth scope.
 */
package com.nordedex.plugins._16sclient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class ProxyUtils {

    public static void configureProxy(HttpClientBuilder builder, AtomicReference<HttpClientContext> socksContext) {
        // A null result means no usable proxy, so the builder is left untouched and socksContext
        // is never set.
        ProxyValue proxyValue = ProxyValue.detectSystemProxy();
        if(proxyValue == null) {
            return;
        }
        // Credentials are attached before the type branch, so both the HTTP and SOCKS paths get
        // them, scoped to AuthScope.ANY.
        PasswordAuthentication systemAuthentication = getSystemAuthentication();
        if(systemAuthentication != null) {
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new org.apache.http.auth.UsernamePasswordCredentials(
                    systemAuthentication.getUserName(), new String(systemAuthentication.getPassword())));
            builder.setDefaultCredentialsProvider(credentialsProvider);
        }
        // A SOCKS proxy is handled by our own socket factory and connection manager; the factory reads the
        // proxy address from an attribute on the context, which is set on a per-execution basis.

        if(proxyValue.type == ProxyValue.Type.HTTP) {
            HttpHost proxy = new HttpHost(proxyValue.host, proxyValue.port);
            builder.setProxy(proxy);
        }
        else {
            // Only the "https" scheme is routed through SocksSocketFactory; "http" connections use
            // the plain factory.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SocksSocketFactory(SSLContexts.createSystemDefault())).build();

            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);

            builder.setConnectionManager(connectionManager);

            InetSocketAddress address = new InetSocketAddress(proxyValue.host, proxyValue.port);
            // The caller must pass this context when executing requests, or createSocket will find
            // no "socks.address" attribute; the key must match the one read in SocksSocketFactory.
            HttpClientContext context = HttpClientContext.create();
            context.setAttribute("socks.address", address);
            socksContext.set(context);
        }
    }

    @Nullable
    private static PasswordAuthentication getSystemAuthentication() {
        //need to get at the private "theAuthenticator" field
        try {
            //"theAuthenticator" is a private static field of Authenticator
            Field field = Authenticator.class.getDeclaredField("theAuthenticator");
            //we have to force Java not to check access modifiers
            field.setAccessible(true);
            //static field so no instance needed
            Authenticator authenticator = (Authenticator) field.get(null);
            // No default Authenticator is installed, so there are no system credentials to offer.
            if(authenticator == null) {
                return null;
            }
            //we need to call getPasswordAuthentication() on it and access it so we need to force java not to check access modifiers
            Method method = Authenticator.class.getDeclaredMethod("getPasswordAuthentication");
            method.setAccessible(true);
            PasswordAuthentication passwordAuthentication = (PasswordAuthentication) method.invoke(authenticator);
            // Credentials are kept when at least one of user name or password has content. For
            // example, user "" with an empty password gives null, while user "u" with no password
            // is returned.
            return passwordAuthentication != null && (!(passwordAuthentication.getUserName() == null || passwordAuthentication.getUserName().isEmpty())
                    || !(passwordAuthentication.getPassword() == null || passwordAuthentication.getPassword().length == 0)) ? passwordAuthentication : null;
        }
        catch(NoSuchFieldException e) {
            // Reflection failures become unchecked exceptions, so configureProxy declares no
            // checked exceptions; only the invocation case keeps its cause.
            throw new RuntimeException("Field wasn't available?");
        }
        catch(IllegalAccessException e) {
            throw new RuntimeException("Access was illegal, setAccessible(true) wasn't called?");
        }
        catch(NoSuchMethodException e) {
            throw new RuntimeException("Method wasn't available?");
        }
        catch(InvocationTargetException e) {
            throw new RuntimeException("Method access threw exception", e);
        }
    }

    /**
     * Immutable holder for the single proxy chosen by detectSystemProxy.
     */
    private static class ProxyValue {
        public enum Type {HTTP, SOCKS}
        public final Type type;
        public final String host;
        public final int port;

        private ProxyValue(Type type, String host, int port) {
            this.type = type;
            this.host = host;
            this.port = port;
        }

        @Nullable
        private static ProxyValue detectSystemProxy() {
            String systemProperty = System.getProperty("java.net.useSystemProxies");
            String httpProxyHost = null;
            String httpProxyPort = null;
            String socksProxyHost = null;
            String socksProxyPort = null;
            // Boolean.valueOf is true only for "true", in any letter case, so any other value
            // falls back to the explicit proxy properties.
            if(systemProperty != null && Boolean.valueOf(systemProperty)) {
                ProxySelector selector = ProxySelector.getDefault();
                List<java.net.Proxy> proxies;
                try {
                    // The URI only serves as a probe so the selector returns its choice for the
                    // http scheme.
                    proxies = selector.select(new URI("http://google.com"));
                } catch (URISyntaxException e) {
                    throw new RuntimeException("should never happen");
                }
                if(proxies != null && proxies.size() > 0) {
                    // Only the first proxy is considered. A DIRECT entry matches neither type,
                    // leaving all four strings null, so the method returns null.
                    java.net.Proxy proxy = proxies.get(0);
                    InetSocketAddress address = (InetSocketAddress) proxy.address();
                    if(proxy.type() == java.net.Proxy.Type.HTTP) {
                        httpProxyHost = address.getHostName();
                        httpProxyPort = address.getPort() + "";
                    }
                    else if(proxy.type() == java.net.Proxy.Type.SOCKS) {
                        socksProxyHost = address.getHostName();
                        socksProxyPort = address.getPort() + "";
                    }
                }
            }
            else {
                httpProxyHost = System.getProperty("http.proxyHost");
                httpProxyPort = System.getProperty("http.proxyPort");
                socksProxyHost = System.getProperty("socksProxyHost");
                socksProxyPort = System.getProperty("socksProxyPort");
            }
            //check strings have content
            boolean containsHttp = httpProxyHost != null && !httpProxyHost.isEmpty() && httpProxyPort != null && !httpProxyPort.isEmpty();
            boolean containsSOCKS = socksProxyHost != null && !socksProxyHost.isEmpty() && socksProxyPort != null && !socksProxyPort.isEmpty();
            // A host without a port, or a port without a host, counts as absent.
            if(!containsHttp && !containsSOCKS) {
                return null;
            }
            // HTTP wins when both kinds are configured. A non-numeric port makes Integer.valueOf
            // throw NumberFormatException.
            if(containsHttp) {
                int port = Integer.valueOf(httpProxyPort);
                return new ProxyValue(Type.HTTP, httpProxyHost, port);
            }
            else  {
                int port = Integer.valueOf(socksProxyPort);
                return new ProxyValue(Type.SOCKS, socksProxyHost, port);
            }
        }
    }

    /**
     * Socket factory for https connections that opens its plain socket through a SOCKS proxy
     * instead of directly.
     */
    private static class SocksSocketFactory extends SSLConnectionSocketFactory {

        public SocksSocketFactory(SSLContext sslContext) {
            super(sslContext);
        }

        /**
         * Returns an unconnected socket that tunnels through the SOCKS proxy at the address stored
         * on the execution context by configureProxy. Connecting to the target happens later, when
         * the connection manager connects this socket.
         */
        public Socket createSocket(HttpContext context) throws IOException {
            InetSocketAddress socksAddress = (InetSocketAddress) context.getAttribute("socks.address");
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, socksAddress);
            return new Socket(proxy);
        }
    }
}

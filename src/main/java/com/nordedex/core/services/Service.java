/*
 * Defines a node in a tree of services. Each node wraps a GeneiousService and exposes lifecycle,
 * naming, status, child services, listeners and a Swing panel. The nested ServiceRegistry holds
 * static state shared by all services: tree listeners that receive added, removed and changed
 * broadcasts, a set of registered service names, and ready listeners. The ready listeners are
 * called later, through Utils.invokeLaterReal, once the registry is marked ready and every
 * registered name has been unregistered. The registry also flattens a subtree into a list by
 * depth-first traversal.
 */
package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public interface Service extends Comparable<Service>{

    GeneiousService getInternalService();

    void initialize();
    
    public boolean canShutdown();

    public void shutdown();

    public String getName();

    public String getDescription();

    public String getServiceTreeLabel(boolean showOptionalFieldValues, boolean showOptionalFieldValuesWithHTML);

    public String getHelp();

    public boolean isInitialised();

    public GeneiousService.ServiceStatus getStatus();

    public void setParent(Service service);

    public List<Service> getChildServices();
    
    public List<Service> getChildServices(ServiceListener listener);

    public Service getParentService();

    public void removeAllServices();

    public void addServiceListener(ServiceListener serviceListener);

    public void removeServiceListener(ServiceListener serviceListener);

    public void removeServiceListenerRecursive(ServiceListener serviceListener);

    public Icons getIcons();

    public ServicePanel getServicePanel(ServiceContext serviceContext, ServiceViewController serviceViewController);

    public String getWrapperUniqueId();

    public boolean isAvailable();
    
    public boolean isCurrentlySearchable();
    
    /**
     * @return A short message explaining why the user cannot search this service.
     */
    public String getNotSearchableMessage();

    public Service getChildWrapper(GeneiousService geneiousService);

    /**
     * Static registry. The tree-listener list is guarded by its own monitor, while names, ready
     * listeners and ready state are guarded by the class monitor.
     */
    public class ServiceRegistry{

        private static List<ActionListener> actionListeners = new ArrayList<ActionListener>();
        private static List<ServiceListener> serviceListeners = new ArrayList<ServiceListener>();

        public static void addServiceListener(ServiceListener serviceListener){
            synchronized(serviceListeners){
                serviceListeners.add(serviceListener);
            }
        }

        public static void removeServiceListener(ServiceListener serviceListener){
            synchronized(serviceListeners){
                serviceListeners.remove(serviceListener);
            }
        }

        /**
         * Keeps registration order. getServiceNames returns a copy, so callers can iterate it
         * without holding the lock.
         */
        private static Set<String> serviceNames = new LinkedHashSet<String>();
        public static synchronized Set<String> getServiceNames() {
            return new LinkedHashSet<String>(serviceNames);
        }

        /**
         * Registers or unregisters a service name. Once the registry is ready and no names remain,
         * the ready listeners are notified.
         */
        public static synchronized void registerServiceName(String serviceName, boolean register){
            if(register) {
                // Registering a duplicate throws. Unregistering an unknown name returns quietly
                // without a ready check.
                if(!serviceNames.add(serviceName)) {
                    throw new RuntimeException("You cannot have two services of the same name. Service name=\"" +  serviceName + "\"");     
                }
            }else {
                if(!serviceNames.remove(serviceName)) {
                    return;
                }                
            }
            // Example: after setReady(true) with names {X, Y}, unregistering X has no visible
            // effect, and unregistering Y empties the set so that every ready listener is called.
            notifyIfReady();
        }

        private static synchronized void notifyIfReady() {
            if(!ready) {
                return;
            }
            if(serviceNames.isEmpty()){
                // Listeners are copied under the lock and called later with a null event, so a
                // listener added after this point is not part of this round.
                final List<ActionListener> listeners = new ArrayList<ActionListener>(actionListeners);
                Utils.invokeLaterReal(new Runnable(){
                    public void run(){
                        for(ActionListener listener : listeners){
                            listener.actionPerformed(null);
                        }
                    }
                });
            }
        }

        /**
         * setReady is the path that also runs the ready check; assigning this field directly does
         * not.
         */
        public static volatile boolean ready = false;
        public static synchronized void setReady(boolean ready) {
            ServiceRegistry.ready = ready;
            notifyIfReady();
        }

        /**
         * The listener is kept for future rounds and is also called once on its own if the
         * registry is already ready with no names left.
         */
        public static synchronized void addReadyListener(final ActionListener listener){
            actionListeners.add(listener);

            if(!ready) {
                return;
            }
            if(serviceNames.isEmpty()){
                Utils.invokeLaterReal(new Runnable(){
                    public void run(){
                        listener.actionPerformed(null);
                    }
                });
            }
        }

        public static void fireServiceAdded(Service parent, Service child){
            // Listeners run while the list's monitor is held, so another thread that adds or
            // removes a listener waits until the broadcast ends.
            synchronized(serviceListeners){
                for(ServiceListener l : serviceListeners){
                    l.serviceAdded(parent, child);
                }
            }
        }

        public static void fireServiceRemoved(Service parent, Service child){
            synchronized(serviceListeners) {
                for(ServiceListener l : serviceListeners){
                    l.serviceRemoved(parent, child);
                }
            }
        }

        public static void fireServiceChanged(Service service, GeneiousService.ServiceStatus status1, GeneiousService.ServiceStatus status2){
            synchronized(serviceListeners){
                for(ServiceListener l : serviceListeners){
                    l.serviceChanged(service, status1, status2);
                }
            }
        }

        /**
         * Example: root R with children A (which has child A1) and B gives [R, A, A1, B] with
         * includeSelf and [A, A1, B] without it.
         */
        public static List<Service> getServiceTree(Service service, boolean includeSelf){
            List<Service> list = new ArrayList<Service>();
            if(includeSelf){
                list.add(service);
            }
            collectChildServices(list, service);
            return list;
        }

        private static void collectChildServices(List<Service> serviceStorer, Service parent){
            // Uses the listener-free getChildServices(), and the recursion depth follows the tree
            // depth.
            List<Service> children = parent.getChildServices();
            for(Service s : children){
                serviceStorer.add(s);
                collectChildServices(serviceStorer, s);
            }
        }

    }

}

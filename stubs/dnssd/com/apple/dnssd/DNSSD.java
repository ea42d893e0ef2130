/*
 * Stand-in for Bonjour's DNS-SD Java API, whose native library can't be had here. It holds only
 * what SelvoVik calls and hands the work on to jmDNS, bound to the loopback address alone, so
 * services are advertised and found on this machine only. Callbacks come on jmDNS's or the
 * stand-in's own threads, as Bonjour's come on its own.
 */
package com.apple.dnssd;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {
    private static JmDNS jmdns;

    private static synchronized JmDNS jmdns() throws DNSSDException {
        if (jmdns == null) {
            try {
                jmdns = JmDNS.create(InetAddress.getLoopbackAddress(), InetAddress.getLocalHost().getHostName());
            } catch (IOException ex) {
                throw new DNSSDException(ex.toString());
            }
        }
        return jmdns;
    }

    /**
     * Advertises the service in the local domain. An empty name stands for this host's name.
     * serviceRegistered follows once the name is announced.
     */
    public static DNSSDRegistration register(String serviceName, final String regType, int port, final RegisterListener listener) throws DNSSDException {
        final JmDNS jmdns = jmdns();
        final ServiceInfo info = ServiceInfo.create(regType + ".local.", serviceName.isEmpty() ? jmdns.getName() : serviceName, port, "");
        final DNSSDRegistration registration = () -> jmdns.unregisterService(info);
        new Thread(() -> {
            try {
                jmdns.registerService(info);
                listener.serviceRegistered(registration, 0, info.getName(), regType, "local.");
            } catch (IOException ex) {
                listener.operationFailed(registration, -1);
            }
        }, "DNSSD register").start();
        return registration;
    }

    /**
     * Reports each service of the type by name as it appears and as it goes, until stopped.
     */
    public static DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException {
        final JmDNS jmdns = jmdns();
        final String type = regType + ".local.";
        class Browser implements DNSSDService, ServiceListener {
            public void stop() {
                jmdns.removeServiceListener(type, this);
            }

            public void serviceAdded(ServiceEvent event) {
                listener.serviceFound(this, 0, 0, event.getName(), regType, "local.");
            }

            public void serviceRemoved(ServiceEvent event) {
                listener.serviceLost(this, 0, 0, event.getName(), regType, "local.");
            }

            public void serviceResolved(ServiceEvent event) {
            }
        }
        Browser browser = new Browser();
        jmdns.addServiceListener(type, browser);
        return browser;
    }

    /**
     * Looks the named service up once and reports its address and port, or operationFailed when
     * it can't be found. The result ends the lookup, so stop() has nothing left to end.
     */
    public static DNSSDService resolve(int flags, int ifIndex, final String serviceName, final String regType, final String domain, final ResolveListener listener) throws DNSSDException {
        final JmDNS jmdns = jmdns();
        final DNSSDService resolver = () -> {};
        new Thread(() -> {
            ServiceInfo info = jmdns.getServiceInfo(regType + "." + domain + ".", serviceName, 6000);
            if (info == null || info.getHostAddresses().length == 0) {
                listener.operationFailed(resolver, -1);
            } else {
                listener.serviceResolved(resolver, 0, 0, info.getQualifiedName(), info.getHostAddresses()[0], info.getPort(), new TXTRecord());
            }
        }, "DNSSD resolve").start();
        return resolver;
    }
}

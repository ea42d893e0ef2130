/*
 * Stand-in for Bonjour's DNS-SD Java API: see DNSSD.
 */
package com.apple.dnssd;

/** A running registration, browse or resolve. */
public interface DNSSDService {
    void stop();
}

/*
 * Stand-in for Bonjour's DNS-SD Java API: see DNSSD.
 */
package com.apple.dnssd;

/** An advertised service; stop() withdraws it. */
public interface DNSSDRegistration extends DNSSDService {
}

/*
 * Stand-in for Bonjour's DNS-SD Java API: see DNSSD.
 */
package com.apple.dnssd;

/** The callback that every DNS-SD listener has. */
public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}

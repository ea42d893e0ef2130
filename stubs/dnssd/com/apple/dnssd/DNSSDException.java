/*
 * Stand-in for Bonjour's DNS-SD Java API: see DNSSD.
 */
package com.apple.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }
}

/*
 * Stand-in for Bonjour's DNS-SD Java API: see DNSSD.
 */
package com.apple.dnssd;

/** A service's text record; SelvoVik advertises none and reads none. */
public class TXTRecord {
}

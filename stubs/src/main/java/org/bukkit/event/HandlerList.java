// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.event;

/** Real Bukkit keeps an event's listeners here; the stand-in host dispatches by parameter type instead. */
public class HandlerList {
}

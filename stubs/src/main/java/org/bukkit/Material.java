// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit;

/**
 * Only these values, unlike Bukkit's full Material list.
 */
public enum Material { AIR, WRITTEN_BOOK, BOOK, PAPER, LIME_DYE, GRAY_DYE, CLOCK }

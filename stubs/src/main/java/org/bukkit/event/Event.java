// Stand-in for Bukkit's Event: something listeners are told about.
package org.bukkit.event;

public abstract class Event {
}

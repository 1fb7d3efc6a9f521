// Stand-in for Paper's ProfileProperty: a profile property on the Bukkit side.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value, String signature) {
    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }
}

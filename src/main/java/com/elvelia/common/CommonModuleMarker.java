/*
 * Final class with no members and no instances; it holds nothing.
 */
package com.elvelia.common;

public final class CommonModuleMarker {
    private CommonModuleMarker() {
    }
}

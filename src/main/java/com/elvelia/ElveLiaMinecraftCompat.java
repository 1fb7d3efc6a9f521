/*
 * Adapts calls whose shape differs between Minecraft server versions by probing classes, methods,
 * fields and constructors through reflection, falling back from one candidate to the next. Public
 * helpers build click events, read game-profile data, check permission levels, resolve items and
 * registry entries, and set item-stack data components such as tooltip visibility, custom model
 * data, dye color, potion contents, player profiles and armor trims. Shared private helpers parse
 * resource ids, invoke the first compatible one-argument method, look up DataComponents fields by
 * name and write components without a type check. Most reflective failures are swallowed, so
 * callers get null, an empty string, an empty Optional, false or an unchanged stack.
 */
package com.elvelia;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Reflection-based helpers that bridge API differences between Minecraft versions.
 */
public final class ElveLiaMinecraftCompat {

    /**
     * DataComponents field names hidden by hideAdditionalTooltip when it takes the TooltipDisplay
     * path; setTooltipDisplay skips any name the running version does not define, so the list may
     * include components present only in some versions.
     */
    private static final List<String> ADDITIONAL_TOOLTIP_COMPONENT_FIELDS = List.of(
        "ATTRIBUTE_MODIFIERS",
        "ENCHANTMENTS",
        "STORED_ENCHANTMENTS",
        "UNBREAKABLE",
        "CAN_BREAK",
        "CAN_PLACE_ON",
        "DYED_COLOR",
        "TRIM",
        "BANNER_PATTERNS",
        "POTION_CONTENTS"
    );

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ElveLiaMinecraftCompat() {
    }

    /**
     * Returns null if neither the two-argument constructor nor the OpenUrl subtype can be built,
     * including when the text is not a valid URI.
     */
    public static ClickEvent openUrlClickEvent(String url) {
        return createClickEvent("OPEN_URL", url);
    }

    /**
     * Same path as openUrlClickEvent with the SUGGEST_COMMAND action; the command text is passed
     * through unchanged.
     */
    public static ClickEvent suggestCommandClickEvent(String command) {
        return createClickEvent("SUGGEST_COMMAND", command);
    }

    public static void hideTooltip(ItemStack stack) {
        // Null and empty stacks are left untouched here and in the other stack setters below.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Versions with a HIDE_TOOLTIP unit component take that path; otherwise a TooltipDisplay
        // with the hide flag set and no per-component entries is written. If neither exists the
        // stack stays as it was.
        if (!setLegacyUnitComponent(stack, "HIDE_TOOLTIP")) {
            setTooltipDisplay(stack, true, List.of());
        }
    }

    public static void hideAdditionalTooltip(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Either the legacy unit marker, or a TooltipDisplay that keeps the tooltip but hides each
        // listed component the running version defines.
        if (!setLegacyUnitComponent(stack, "HIDE_ADDITIONAL_TOOLTIP")) {
            setTooltipDisplay(stack, false, ADDITIONAL_TOOLTIP_COMPONENT_FIELDS);
        }
        // Runs after both branches, so on versions whose attribute modifiers carry their own
        // show-in-tooltip flag, that flag is cleared too.
        suppressAttributeModifierTooltip(stack);
    }

    public static MinecraftServer getServer(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        try {
            // A public getServer() is tried first; if it is missing, the declared server field is
            // read instead. getDeclaredField looks only at the runtime class itself, not its
            // superclasses, and a second failure or a non-MinecraftServer value gives null.
            Object server = player.getClass().getMethod("getServer").invoke(player);
            return server instanceof MinecraftServer minecraftServer ? minecraftServer : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Field field = player.getClass().getDeclaredField("server");
                field.setAccessible(true);
                Object server = field.get(player);
                return server instanceof MinecraftServer minecraftServer ? minecraftServer : null;
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    public static String gameProfileName(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        try {
            // getName() is tried before the record-style name(); null when both are missing or the
            // result is not a String.
            Object name = profile.getClass().getMethod("getName").invoke(profile);
            return name instanceof String string ? string : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Object name = profile.getClass().getMethod("name").invoke(profile);
                return name instanceof String string ? string : null;
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    public static PropertyMap gameProfileProperties(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        try {
            // getProperties() is tried before properties(); null when both are missing or the
            // result is not a PropertyMap.
            Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
            return properties instanceof PropertyMap propertyMap ? propertyMap : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Object properties = profile.getClass().getMethod("properties").invoke(profile);
                return properties instanceof PropertyMap propertyMap ? propertyMap : null;
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    public static GameProfile createMutableGameProfile(UUID id, String name) {
        try {
            // Prefers the three-argument constructor with a property map that
            // createMutablePropertyMap has shown accepts writes. If no such map or constructor
            // exists, the two-argument constructor is used, and null is returned only if that also
            // throws.
            PropertyMap propertyMap = createMutablePropertyMap();
            if (propertyMap != null) {
                Constructor<GameProfile> constructor = GameProfile.class.getConstructor(UUID.class, String.class, PropertyMap.class);
                return constructor.newInstance(id, name, propertyMap);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        try {
            return new GameProfile(id, name);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    public static boolean hasPermissionLevel(Object holder, int level) {
        if (holder == null) {
            return false;
        }
        try {
            // Holders with hasPermissions(int) answer directly; a non-Boolean result counts as
            // false.
            Object direct = holder.getClass().getMethod("hasPermissions", int.class).invoke(holder, level);
            return direct instanceof Boolean allowed && allowed;
        } catch (ReflectiveOperationException ignored) {
        }
        // Second path for holders with a permissions() object: its current level is compared
        // through isAtLeast with PermissionLevel.fromLevel(level). A missing method or class
        // anywhere in that chain gives false.
        try {
            Object permissions = holder.getClass().getMethod("permissions").invoke(holder);
            if (permissions == null) {
                return false;
            }
            Object currentLevel = permissions.getClass().getMethod("getLevel").invoke(permissions);
            Class<?> permissionLevelClass = Class.forName("net.minecraft.server.permissions.PermissionLevel");
            Object requiredLevel = permissionLevelClass.getMethod("fromLevel", int.class).invoke(null, level);
            Object result = currentLevel.getClass().getMethod("isAtLeast", permissionLevelClass).invoke(currentLevel, requiredLevel);
            return result instanceof Boolean allowed && allowed;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static Item resolveItem(String itemId, Item fallback) {
        // Blank or unparseable ids, and a missing resource-id class, return the fallback.
        if (itemId == null || itemId.isBlank()) {
            return fallback;
        }
        try {
            Object id = parseResourceId(itemId);
            if (id == null) {
                return fallback;
            }
            // getValue, get and getOptional are tried in that order, taking the first one-argument
            // method whose parameter accepts the parsed id; an Optional result is unwrapped, and
            // anything that is not an Item yields the fallback.
            Object value = invokeCompatible(BuiltInRegistries.ITEM, List.of("getValue", "get", "getOptional"), id);
            if (value instanceof Optional<?> optional) {
                Object unwrapped = optional.orElse(null);
                return unwrapped instanceof Item item ? item : fallback;
            }
            return value instanceof Item item ? item : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    public static String itemId(Item item) {
        if (item == null) {
            // An empty string, not null, marks a null item or a failed lookup.
            return "";
        }
        try {
            // Needs a public getKey(Object) on the registry's runtime class; the key's toString
            // gives the namespaced id in namespace:path form.
            Object key = BuiltInRegistries.ITEM.getClass().getMethod("getKey", Object.class).invoke(BuiltInRegistries.ITEM, item);
            return key == null ? "" : key.toString();
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            // Second attempt scans for any one-argument getKey whose parameter accepts the item.
            Object key = invokeCompatible(BuiltInRegistries.ITEM, List.of("getKey"), item);
            return key == null ? "" : key.toString();
        } catch (ReflectiveOperationException ignored) {
            return "";
        }
    }

    public static String normalizeResourceId(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Parsing and printing again adds the default namespace to a bare path, so stone comes
            // back as minecraft:stone; null when the text does not parse or no resource-id class
            // loads.
            Object id = parseResourceId(value);
            return id == null ? null : id.toString();
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static <T> ResourceKey<T> createRegistryEntryKey(ResourceKey<? extends Registry<T>> registryKey, String value) {
        // Null key, null or blank text, or an unparseable id all give null.
        if (registryKey == null || value == null || value.isBlank()) {
            return null;
        }
        try {
            Object id = parseResourceId(value);
            if (id == null) {
                return null;
            }
            // First attempt needs create(ResourceKey, X) where X is exactly the runtime class of
            // the parsed id.
            return (ResourceKey<T>) ResourceKey.class.getMethod("create", ResourceKey.class, id.getClass()).invoke(null, registryKey, id);
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            // Second attempt invokes the first public two-parameter method named create, in the
            // order getMethods reports them, with a freshly parsed id; null if none is found or
            // the call fails.
            for (Method method : ResourceKey.class.getMethods()) {
                if (!method.getName().equals("create") || method.getParameterCount() != 2) {
                    continue;
                }
                return (ResourceKey<T>) method.invoke(null, registryKey, parseResourceId(value));
            }
            return null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static void setCustomModelData(ItemStack stack, int value) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        try {
            Class<?> componentClass = Class.forName("net.minecraft.world.item.component.CustomModelData");
            Object component;
            try {
                // The single-int constructor is tried first. Otherwise the value is placed as the
                // only entry of the first list, the float model values, with the other three empty.
                component = componentClass.getConstructor(int.class).newInstance(value);
            } catch (NoSuchMethodException ignored) {
                // Four list parameters are filled so the value still reaches the renderer as a
                // float entry.
                component = componentClass.getConstructor(List.class, List.class, List.class, List.class)
                    .newInstance(List.of((float) value), List.of(), List.of(), List.of());
            }
            // Replaces any custom model data already on the stack.
            setComponentUntyped(stack, DataComponents.CUSTOM_MODEL_DATA, component);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static void setDyedColor(ItemStack stack, int color) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        try {
            Class<?> componentClass = Class.forName("net.minecraft.world.item.component.DyedItemColor");
            Object component;
            try {
                // The (int, boolean) constructor gets false for its flag; versions without it fall
                // back to a single-int constructor.
                component = componentClass.getConstructor(int.class, boolean.class).newInstance(color, false);
            } catch (NoSuchMethodException ignored) {
                component = componentClass.getConstructor(int.class).newInstance(color);
            }
            // Overwrites any existing dye color on the stack.
            setComponentUntyped(stack, DataComponents.DYED_COLOR, component);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static boolean setPotionContents(ItemStack stack, String potionId) {
        // Returns true only after the component has been written.
        if (stack == null || stack.isEmpty() || potionId == null || potionId.isBlank()) {
            return false;
        }
        try {
            Object id = parseResourceId(potionId);
            if (id == null) {
                return false;
            }
            // A null holder, an empty Optional, a bare potion value or any failure returns false and
            // leaves the stack unchanged.
            Object holder = invokeCompatible(BuiltInRegistries.POTION, List.of("get"), id);
            if (holder instanceof Optional<?> optional) {
                holder = optional.orElse(null);
            }
            if (!(holder instanceof Holder<?>)) {
                return false;
            }
            Class<?> potionContentsClass = Class.forName("net.minecraft.world.item.alchemy.PotionContents");
            // PotionContents is built from the holder alone through a one-argument constructor
            // typed Holder.
            Object contents = potionContentsClass.getConstructor(Class.forName("net.minecraft.core.Holder")).newInstance(holder);
            setComponentUntyped(stack, DataComponents.POTION_CONTENTS, contents);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static <T> Optional<Holder.Reference<T>> resolveRegistryReference(String builtInRegistryField, Object registryKey, Object entryKey) {
        try {
            Object registry = null;
            try {
                // builtInRegistryField names a static field of BuiltInRegistries; if it is absent,
                // the root registry is searched by the id taken from registryKey through
                // identifier(), location() or registry(), whichever exists first.
                Field field = Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField(builtInRegistryField);
                registry = field.get(null);
            } catch (ReflectiveOperationException ignored) {
                // Fall back to looking the registry up by its key's id in the root registry.
                Object registryId = callAny(registryKey, "identifier", "location", "registry");
                if (registryId != null) {
                    registry = invokeCompatible(BuiltInRegistries.REGISTRY, List.of("getValue", "get"), registryId);
                    if (registry instanceof Optional<?> optional) {
                        registry = optional.orElse(null);
                    }
                }
            }
            if (registry == null) {
                return Optional.empty();
            }
            // Entry lookup tries get, getHolder and getOptional with the entry key; an Optional is
            // unwrapped, and only a Holder.Reference counts, so a bare value gives
            // Optional.empty().
            Object ref = invokeCompatible(registry, List.of("get", "getHolder", "getOptional"), entryKey);
            if (ref instanceof Optional<?> optional) {
                ref = optional.orElse(null);
            }
            // The cast to the caller's type parameter is unchecked; the entry's value type is not
            // verified.
            return ref instanceof Holder.Reference<?> holder
                ? Optional.of((Holder.Reference<T>) holder)
                : Optional.empty();
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    public static boolean applyResolvableProfile(ItemStack stack, GameProfile profile) {
        if (stack == null || stack.isEmpty() || profile == null) {
            return false;
        }
        try {
            Class<?> resolvableProfileClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile");
            Object component;
            try {
                // Tries the static factory createResolved, then a public constructor, then the
                // static factory ofStatic, each taking the profile; the first that exists supplies
                // the PROFILE component.
                component = resolvableProfileClass.getMethod("createResolved", GameProfile.class).invoke(null, profile);
            } catch (NoSuchMethodException ignored) {
                try {
                    component = resolvableProfileClass.getConstructor(GameProfile.class).newInstance(profile);
                } catch (NoSuchMethodException ignoredAgain) {
                    component = resolvableProfileClass.getMethod("ofStatic", GameProfile.class).invoke(null, profile);
                }
            }
            setComponentUntyped(stack, DataComponents.PROFILE, component);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static String actionTypeName(Object actionType) {
        if (actionType == null) {
            return "";
        }
        // Enum constants give their declared name; other types must expose a public name()
        // returning a String.
        if (actionType instanceof Enum<?> enumValue) {
            return enumValue.name();
        }
        try {
            Object name = actionType.getClass().getMethod("name").invoke(actionType);
            return name instanceof String string ? string : "";
        } catch (ReflectiveOperationException ignored) {
            // Empty string for null or unreadable types, so actionTypeMatches matches them only
            // when expectedName is also empty.
            return "";
        }
    }

    public static boolean actionTypeMatches(Object actionType, String expectedName) {
        // A null expectedName gives false rather than an exception; the comparison is
        // case-sensitive.
        return expectedName != null && expectedName.equals(actionTypeName(actionType));
    }

    /** A shift-click or a double-click gather moves items between the player's inventory and a menu. */
    public static boolean movesItemsAcrossMenu(Object actionType) {
        return actionTypeMatches(actionType, "QUICK_MOVE") || actionTypeMatches(actionType, "PICKUP_ALL");
    }

    public static boolean setArmorTrim(ItemStack stack, ResourceKey<?> materialKey, ResourceKey<?> patternKey) {
        // False on null input, or when either registry entry, the ArmorTrim class or a fitting
        // constructor cannot be found.
        if (stack == null || stack.isEmpty() || materialKey == null || patternKey == null) {
            return false;
        }
        try {
            // Both registry keys are read from Registries by field name; a missing field throws
            // and returns false.
            Object materialRegistryKey = Registries.class.getField("TRIM_MATERIAL").get(null);
            Object patternRegistryKey = Registries.class.getField("TRIM_PATTERN").get(null);
            // The same field names are used for the BuiltInRegistries lookup; if that field is
            // absent, resolveRegistryReference falls back to the key's id.
            Object materialEntry = resolveRegistryReference("TRIM_MATERIAL", materialRegistryKey, materialKey).orElse(null);
            Object patternEntry = resolveRegistryReference("TRIM_PATTERN", patternRegistryKey, patternKey).orElse(null);
            if (materialEntry == null || patternEntry == null) {
                return false;
            }

            Class<?> armorTrimClass = null;
            // Two package locations are tried in order, and the first class that loads is used.
            for (String className : List.of(
                "net.minecraft.world.item.equipment.trim.ArmorTrim",
                "net.minecraft.world.item.armortrim.ArmorTrim"
            )) {
                try {
                    armorTrimClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {
                }
            }
            if (armorTrimClass == null) {
                return false;
            }

            Object armorTrim = null;
            // Takes the first public constructor, in the order getConstructors reports them, with
            // two parameters, or with three ending in a boolean that is passed false; the types of
            // the first two parameters are not checked before the call.
            for (Constructor<?> constructor : armorTrimClass.getConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 2) {
                    armorTrim = constructor.newInstance(materialEntry, patternEntry);
                    break;
                }
                if (params.length == 3 && params[2] == boolean.class) {
                    armorTrim = constructor.newInstance(materialEntry, patternEntry, false);
                    break;
                }
            }
            if (armorTrim == null) {
                return false;
            }

            // Overwrites any trim already on the stack.
            setComponentUntyped(stack, DataComponents.TRIM, armorTrim);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static ClickEvent createClickEvent(String actionName, String value) {
        try {
            // The enum lookup runs first, so an action name the running version lacks throws
            // IllegalArgumentException and returns null before any constructor is tried.
            ClickEvent.Action action = ClickEvent.Action.valueOf(actionName);
            try {
                Constructor<ClickEvent> constructor = ClickEvent.class.getConstructor(ClickEvent.Action.class, String.class);
                return constructor.newInstance(action, value);
            } catch (NoSuchMethodException ignored) {
                // Newer versions model each click action as its own ClickEvent subtype.
                return switch (actionName) {
                    // OpenUrl takes a URI, so the text must parse; URI.create throws
                    // IllegalArgumentException on malformed input, which the outer catch turns
                    // into null.
                    case "OPEN_URL" -> (ClickEvent) Class.forName("net.minecraft.network.chat.ClickEvent$OpenUrl")
                        .getConstructor(URI.class)
                        .newInstance(URI.create(value));
                    case "SUGGEST_COMMAND" -> (ClickEvent) Class.forName("net.minecraft.network.chat.ClickEvent$SuggestCommand")
                        .getConstructor(String.class)
                        .newInstance(value);
                    case "RUN_COMMAND" -> (ClickEvent) Class.forName("net.minecraft.network.chat.ClickEvent$RunCommand")
                        .getConstructor(String.class)
                        .newInstance(value);
                    // Any other action name has no subtype mapping and yields null.
                    default -> null;
                };
            }
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return null;
        }
    }

    public static UUID gameProfileId(GameProfile profile) {
        if (profile == null) {
            return null;
        }
        try {
            // getId() is tried before the record-style id(); null when both are missing or the
            // value is not a UUID.
            Object id = profile.getClass().getMethod("getId").invoke(profile);
            return id instanceof UUID uuid ? uuid : null;
        } catch (ReflectiveOperationException ignored) {
            try {
                Object id = profile.getClass().getMethod("id").invoke(profile);
                return id instanceof UUID uuid ? uuid : null;
            } catch (ReflectiveOperationException ignoredAgain) {
                return null;
            }
        }
    }

    private static Object parseResourceId(String value) throws ReflectiveOperationException {
        // The two class names are tried in order, and tryParse is called on the first that loads.
        // Its result, null for invalid text, is returned as is; null also comes back when neither
        // class exists.
        for (String className : List.of(
            "net.minecraft.resources.ResourceLocation",
            "net.minecraft.resources.Identifier"
        )) {
            try {
                Class<?> clazz = Class.forName(className);
                // A missing tryParse method or a failing call propagates as
                // ReflectiveOperationException instead of trying the next class.
                return clazz.getMethod("tryParse", String.class).invoke(null, value);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private static PropertyMap createMutablePropertyMap() {
        // Each candidate is built with a no-argument constructor or, failing that, around a new
        // LinkedHashMultimap, and must then pass ensureMutablePropertyMap. Any failure moves on to
        // the next class; null when none yields a writable map.
        for (String className : List.of(
            "io.papermc.paper.profile.MutablePropertyMap",
            "com.mojang.authlib.properties.PropertyMap"
        )) {
            try {
                Class<?> clazz = Class.forName(className);
                Object map;
                try {
                    map = clazz.getConstructor().newInstance();
                } catch (NoSuchMethodException ignored) {
                    Class<?> multimapClass = Class.forName("com.google.common.collect.Multimap");
                    Object backing = Class.forName("com.google.common.collect.LinkedHashMultimap").getMethod("create").invoke(null);
                    map = clazz.getConstructor(multimapClass).newInstance(backing);
                }
                // The pattern variable is reassigned to ensureMutablePropertyMap's result, so a
                // map that cannot be made writable falls through to the next candidate.
                if (map instanceof PropertyMap propertyMap && (propertyMap = ensureMutablePropertyMap(propertyMap)) != null) {
                    return propertyMap;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return null;
    }

    private static PropertyMap ensureMutablePropertyMap(PropertyMap propertyMap) {
        if (propertyMap == null) {
            return null;
        }
        // A map that already accepts writes is returned unchanged.
        if (canMutatePropertyMap(propertyMap)) {
            return propertyMap;
        }
        try {
            // Swap an immutable backing multimap for a mutable one.
            Field field = propertyMap.getClass().getDeclaredField("properties");
            field.setAccessible(true);
            Object backing = Class.forName("com.google.common.collect.LinkedHashMultimap").getMethod("create").invoke(null);
            field.set(propertyMap, backing);
            // The map is probed again after the swap, and null means it still rejects writes.
            return canMutatePropertyMap(propertyMap) ? propertyMap : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    // Writes and removes a probe entry to check whether the map accepts changes.
    private static boolean canMutatePropertyMap(PropertyMap propertyMap) {
        try {
            // A RuntimeException from any step, such as UnsupportedOperationException, marks the
            // map as read-only.
            Property probe = new Property("__elvelia_probe__", "1");
            propertyMap.put("__elvelia_probe__", probe);
            propertyMap.remove("__elvelia_probe__", probe);
            // removeAll clears every value under the probe key, so a writable map ends without the
            // probe whether or not remove matched.
            propertyMap.removeAll("__elvelia_probe__");
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Calls the first name in methodNames that exists as a public no-argument method; only a
     * missing method moves on to the next name, while an exception from invoke propagates. Null
     * when target is null or no name matches.
     */
    private static Object callAny(Object target, String... methodNames) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        for (String methodName : methodNames) {
            try {
                return target.getClass().getMethod(methodName).invoke(target);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Names are tried in priority order, and for each one the public methods of the target's
     * runtime class are scanned for a one-parameter overload whose parameter type accepts
     * argument; the first hit is invoked and its result returned even if null. With names
     * getValue, get and getOptional, a registry with getValue(ResourceLocation) answers through
     * getValue before get is considered. A null argument matches the first one-parameter overload,
     * and null is also returned when nothing matches, so callers cannot tell a miss from a null
     * result.
     */
    private static Object invokeCompatible(Object target, List<String> methodNames, Object argument) throws ReflectiveOperationException {
        if (target == null) {
            return null;
        }
        Class<?> targetClass = target.getClass();
        for (String methodName : methodNames) {
            for (Method method : targetClass.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> parameterType = method.getParameterTypes()[0];
                if (argument == null || parameterType.isInstance(argument)) {
                    return method.invoke(target, argument);
                }
            }
        }
        return null;
    }

    private static boolean setLegacyUnitComponent(ItemStack stack, String fieldName) {
        // True means the named unit component exists in this version and was set to Unit.INSTANCE;
        // false tells the caller to use the TooltipDisplay path.
        DataComponentType<?> componentType = getDataComponentType(fieldName);
        if (componentType == null) {
            return false;
        }
        setComponentUntyped(stack, componentType, Unit.INSTANCE);
        return true;
    }

    private static void setTooltipDisplay(ItemStack stack, boolean hideTooltip, List<String> hiddenComponentFieldNames) {
        try {
            // Returns quietly, leaving the stack unchanged, when TOOLTIP_DISPLAY or the
            // TooltipDisplay class is missing.
            DataComponentType<?> tooltipDisplayType = getDataComponentType("TOOLTIP_DISPLAY");
            if (tooltipDisplayType == null) {
                return;
            }

            // Hidden types keep list order and duplicates collapse; a LinkedHashSet is a
            // SequencedSet, as the constructor requires.
            LinkedHashSet<DataComponentType<?>> hiddenComponents = new LinkedHashSet<>();
            for (String fieldName : hiddenComponentFieldNames) {
                DataComponentType<?> hidden = getDataComponentType(fieldName);
                if (hidden != null) {
                    hiddenComponents.add(hidden);
                }
            }

            Class<?> tooltipDisplayClass = Class.forName("net.minecraft.world.item.component.TooltipDisplay");
            // The SequencedSet parameter type is looked up by name, so on a runtime without that
            // interface forName throws and nothing is written.
            Constructor<?> constructor = tooltipDisplayClass.getConstructor(
                boolean.class,
                Class.forName("java.util.SequencedSet")
            );
            Object tooltipDisplay = constructor.newInstance(hideTooltip, hiddenComponents);
            setComponentUntyped(stack, tooltipDisplayType, tooltipDisplay);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void suppressAttributeModifierTooltip(ItemStack stack) {
        // Acts only when the stack has attribute modifiers whose showInTooltip() returns true, and
        // then writes back the copy returned by withShowInTooltip(false). Types without these
        // methods are left unchanged.
        Object modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, null);
        if (modifiers == null) {
            return;
        }
        try {
            Method showMethod = modifiers.getClass().getMethod("showInTooltip");
            Object show = showMethod.invoke(modifiers);
            if (!(show instanceof Boolean visible) || !visible) {
                return;
            }
            Method withMethod = modifiers.getClass().getMethod("withShowInTooltip", boolean.class);
            Object updated = withMethod.invoke(modifiers, false);
            setComponentUntyped(stack, DataComponents.ATTRIBUTE_MODIFIERS, updated);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static DataComponentType<?> getDataComponentType(String fieldName) {
        try {
            // Reads a public static field of DataComponents by name; null for a missing field,
            // which callers treat as an unsupported feature.
            return (DataComponentType<?>) DataComponents.class.getField(fieldName).get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void setComponentUntyped(ItemStack stack, DataComponentType<?> componentType, Object value) {
        // The raw cast skips the generic check, so the value's type is not verified here and must
        // match the component type; any existing value of that type is replaced.
        stack.set((DataComponentType) componentType, value);
    }
}

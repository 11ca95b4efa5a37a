/*
 * Checks command permissions through an optional permissions API found by reflection, and falls
 * back to the source's permission level when the API is not there. The class lookup runs once in
 * the static initializer. When it fails, CHECK_METHOD stays null and every check uses
 * hasPermission(fallbackLevel). The missing-API warning goes to the log once, to each player once
 * (tracked by UUID), and once to sources without an entity.
 */
package net.rensara.treevite.command;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;

public final class Permissions {
    private static final String PERMISSIONS_CLASS = "me.lucko.fabric.api.permissions.v0.Permissions";
    private static final Method CHECK_METHOD;
    private static final AtomicBoolean WARNED_CONSOLE = new AtomicBoolean(false);
    private static final AtomicBoolean WARNED_CONSOLE_CALLER = new AtomicBoolean(false);
    /**
     * A concurrent set is used so the check and insert happen as one step; add returns true only
     * the first time, so each player is warned once.
     */
    private static final Set<UUID> WARNED_CALLERS = ConcurrentHashMap.newKeySet();

    static {
        Method method = null;
        try {
            Class<?> clazz = Class.forName(PERMISSIONS_CLASS);
            // Looks up a static check(Entity, String, int). It is later invoked with a null
            // receiver.
            method = clazz.getMethod("check", Entity.class, String.class, int.class);
        } catch (Exception ignored) {

        }

        CHECK_METHOD = method;
        if (CHECK_METHOD == null) {
            warnMissingDependency(null);
        }
    }

    private Permissions() {
    }

    /**
     * A null source is denied. An entity source gets the API's Boolean answer when the API is
     * present, and any non-Boolean result falls through to the level check. Sources without an
     * entity always use the level check. A failed reflective call is rethrown unchecked.
     */
    public static boolean check(CommandSourceStack source, String permission, int fallbackLevel) {
        if (source == null) {
            return false;
        }

        if (CHECK_METHOD == null) {
            warnMissingDependency(source);
        } else if (source.getEntity() != null) {
            try {
                Object result = CHECK_METHOD.invoke(null, source.getEntity(), permission, fallbackLevel);
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        // A direct call, so the level check keeps working where the game's names are remapped.
        return source.hasPermission(fallbackLevel);
    }

    /**
     * compareAndSet lets only the first call log the warning. With a null source the method stops
     * after the log. Otherwise a player is told once per UUID, and sources without an entity are
     * told once between them.
     */
    private static void warnMissingDependency(CommandSourceStack source) {
        if (WARNED_CONSOLE.compareAndSet(false, true)) {
            Config config = TreeInvite.getConfig();
            TreeInvite.LOGGER.warn(config.error_permissionsApiMissing);
        }

        if (source == null) {
            return;
        }

        UUID callerId = source.getEntity() == null ? null : source.getEntity().getUUID();
        if (callerId != null) {
            if (WARNED_CALLERS.add(callerId)) {
                Config config = TreeInvite.getConfig();
                source.sendFailure(Component.literal(config.error_permissionsApiMissing));
            }
            return;
        }

        if (WARNED_CONSOLE_CALLER.compareAndSet(false, true)) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_permissionsApiMissing));
        }
    }

}

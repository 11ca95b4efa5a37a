/*
 * Sets up the mod. It registers five commands, and when the server starts it loads the config and
 * an invite tree from a database store, keeping an empty tree if the database fails. The static
 * config, tree and store fields are shared state that the command classes read through the getters
 * below; config and store are only set once SERVER_STARTED has run. When the server stops, the
 * tree is saved and the store closed. During each connection's configuration phase, any player not
 * whitelisted in the tree is disconnected.
 */
package net.rensara.treevite;

import java.sql.SQLException;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.rensara.treevite.command.InviteCommand;
import net.rensara.treevite.command.InviteInfoCommand;
import net.rensara.treevite.command.RevokeInviteCommand;
import net.rensara.treevite.command.SetGlobalMaxInvitesCommand;
import net.rensara.treevite.command.SetMaxInvitesCommand;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.ConfigLoader;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.InviteTreeStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeInvite implements ModInitializer {
    public static final String MOD_ID = "tree-invite";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static Config config;
    /**
     * Starts as an empty tree and is replaced by the loaded tree on server start, so getTree has a
     * tree to return before startup.
     */
    private static InviteTree tree = new InviteTree();
    private static InviteTreeStore store;

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            InviteCommand.register(dispatcher);
            RevokeInviteCommand.register(dispatcher);
            InviteInfoCommand.register(dispatcher);
            SetMaxInvitesCommand.register(dispatcher);
            SetGlobalMaxInvitesCommand.register(dispatcher);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The config is loaded outside the try block, so it is still set when the database
            // step fails.
            config = ConfigLoader.load(server.getServerDirectory());
            try {
                store = InviteTreeStore.open(server);
                tree = store.load();
                LOGGER.info("Loaded invite tree with {} nodes", tree.getNodes().size());
            } catch (SQLException ex) {
                LOGGER.error("Failed to open or load invite tree database", ex);
                // If the database fails to open or load, the server keeps running on an empty tree
                // with no store, so saveTree and the stopping hook persist nothing.
                if (store != null) {
                    // A store that opened but then failed during load is closed before it is
                    // dropped.
                    store.close();
                    store = null;
                }
                tree = new InviteTree();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The store is null when startup failed, so nothing is written. Setting it to null
            // after closing keeps saveTree from writing to a closed store.
            if (store != null) {
                store.save(tree);
                store.close();
                store = null;
            }
        });

        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            UUID id = handler.getOwner().id();
            // The field is read once into a local, so the null check and the whitelist check both
            // use the same tree even if the field is replaced in between.
            InviteTree currentTree = tree;
            if (currentTree == null) {
                return;
            }
            // A player whose profile UUID is not whitelisted is refused during configuration. The
            // message has {source} replaced by the profile name.
            if (!currentTree.isWhitelisted(id)) {
                String message = config.error_notWhitelisted.replace("{source}", handler.getOwner().name());
                handler.disconnect(Component.literal(message));
            }
        });
    }

    public static Config getConfig() {
        return config;
    }

    public static InviteTree getTree() {
        return tree;
    }

    public static InviteTreeStore getStore() {
        return store;
    }

    /**
     * Writes only while a store is open. After a database failure, invites stay in memory only.
     */
    public static void saveTree(MinecraftServer server) {
        if (store != null && tree != null) {
            store.save(tree);
        }
    }

    /**
     * Players map to their entity UUID. Any source without an entity maps to the tree's root id,
     * so it acts as the root in whitelist and invite checks.
     */
    public static UUID getSourceUuid(CommandSourceStack source) {
        if (source.getEntity() != null) {
            return source.getEntity().getUUID();
        }

        // (console only)
        return InviteTree.ROOT_ID;
    }

    public static String getSourceName(CommandSourceStack source) {
        if (source == null) {
            return "(System Root)";
        }

        return source.getTextName();
    }
}

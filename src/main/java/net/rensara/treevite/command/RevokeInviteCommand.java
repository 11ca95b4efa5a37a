/*
 * Handles revoking invites in the shared invite tree. /revokeinvite lets a whitelisted caller
 * remove the one invite edge from themselves to a target, who can be given as a UUID, as a name
 * with java or bedrock, or as a bare name. /revokeallinvites, which requires the admin permission,
 * removes every edge into a target. Both commands first resolve the target, locally or through
 * asynchronous profile lookups that report back on the server thread. They then change the tree,
 * disconnect online players who are now unreachable, save the tree and reply. Because lookups can
 * finish later, a return of 1 only means the request was accepted.
 */
package net.rensara.treevite.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;
import net.rensara.treevite.lookup.ProfileLookup;

/**
 * Registers the /revokeinvite command tree:
 *
 * <ul>
 *   <li>/revokeinvite &lt;player&gt; — everyone</li>
 *   <li>/revokeinvite &lt;player&gt; java|bedrock — everyone</li>
 *   <li>/revokeallinvites &lt;player&gt; — admin</li>
 * </ul>
 */
public final class RevokeInviteCommand {
    private RevokeInviteCommand() {}

    /**
     * The player argument must be a single word. The optional java or bedrock literal after it
     * chooses the platform passed to execute, and null means no platform was given.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("revokeinvite")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ctx -> execute(ctx, null))
                                .then(Commands.literal("java")
                                        .executes(ctx -> execute(ctx, Platform.JAVA)))
                                .then(Commands.literal("bedrock")
                                        .executes(ctx -> execute(ctx, Platform.BEDROCK)))));
        // Admin-level command: removes ALL invite edges targeting a player
        dispatcher.register(Commands.literal("revokeallinvites")
                .requires(src -> Permissions.check(src, "treeinvite.admin", Commands.LEVEL_ADMINS))
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(RevokeInviteCommand::executeRevokeAll)));
    }

    /**
     * Returns 0 only for failures found before returning: no tree, a caller who is not
     * whitelisted, or a platform given together with a UUID. Lookups that fail later report
     * through sendFailure after this method has already returned 1.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx, Platform platformArg) {
        CommandSourceStack source = ctx.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_systemNotReady));
            return 0;
        }

        String input = StringArgumentType.getString(ctx, "player");
        UUID callerId = TreeInvite.getSourceUuid(source);

        // Check whitelist
        if (!tree.isWhitelisted(callerId)) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(
                    cfg.error_notWhitelisted.replace("{source}", source.getTextName())));
            return 0;
        }

        // Resolve target player
        UUID directUuid = parseUuid(input);
        if (directUuid != null) {
            // A UUID already names one node, so a platform qualifier is rejected rather than
            // ignored.
            if (platformArg != null) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_cannotSpecifyPlatform));
                return 0;
            }
            // The UUID is not checked for tree membership here; revokeResolved fails with
            // didNotInvite when the caller has no edge to it.
            revokeResolved(source, tree, callerId, directUuid);
            return 1;
        }

        // Name-based resolution
        if (platformArg != null) {
            resolveWithPlatform(source, tree, callerId, input, platformArg);
        } else {
            resolveWithoutPlatform(source, tree, callerId, input);
        }
        return 1;
    }

    /**
     * Only the first local node with this name and platform is used, even if several exist.
     * Otherwise the name is looked up for that platform off-thread. Both the success callback and
     * the error handler hop back through server.execute, so tree reads and replies happen on the
     * server thread.
     */
    private static void resolveWithPlatform(CommandSourceStack source, InviteTree tree, UUID callerId,
                                             String name, Platform platform) {
        // Check local tree first
        List<Node> localMatches = findByNameAndPlatform(tree, name, platform);
        if (!localMatches.isEmpty()) {
            revokeResolved(source, tree, callerId, localMatches.get(0).getId());
            return;
        }

        // Not in tree — async lookup for the correct platform
        MinecraftServer server = source.getServer();
        ProfileLookup.lookup(name, platform).thenAccept(result -> server.execute(() -> {
            if (!result.isSuccess()) {
                source.sendFailure(Component.literal(result.getError()));
                return;
            }
            // A profile that exists but has no node in the tree is reported as not in the tree,
            // and no revoke is attempted.
            if (!tree.hasNode(result.getUuid())) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_playerNotInTree));
                return;
            }
            revokeResolved(source, tree, callerId, result.getUuid());
        })).exceptionally(ex -> {
            // The exception arrives wrapped in a CompletionException, so the message passed to the
            // error text is usually that wrapper's message, which includes the cause's class name.
            server.execute(() -> {
                Config cfg = TreeInvite.getConfig();
                String msg = Messages.format(cfg.error_lookupFailed, "message", ex.getMessage());
                source.sendFailure(Component.literal(msg));
            });
            return null;
        });
    }

    private static void resolveWithoutPlatform(CommandSourceStack source, InviteTree tree, UUID callerId,
                                                String name) {
        // The caller UUID is captured in the callback, so the shared resolver does not need to
        // know what happens to the resolved id.
        resolveName(source, tree, name, (src, t, resolvedId) -> revokeResolved(src, t, callerId, resolvedId));
    }

    /**
     * Continuation that receives the resolved node UUID, either immediately or later on the server
     * thread once the lookups finish.
     */
    @FunctionalInterface
    private interface ResolvedNameCallback {
        void onResolved(CommandSourceStack source, InviteTree tree, UUID resolvedId);
    }

    private static void resolveName(CommandSourceStack source, InviteTree tree, String input,
                                    ResolvedNameCallback callback) {
        // Resolution order: a literal UUID passes straight through without a membership check,
        // then local display-name matches are tried, then remote lookups. For example, local
        // matches of Java node A and Bedrock node B fail as platform-ambiguous, while Java A alone
        // resolves to A.
        UUID directUuid = parseUuid(input);
        if (directUuid != null) {
            callback.onResolved(source, tree, directUuid);
            return;
        }

        List<Node> localMatches = tree.findByDisplayName(input);
        Node javaNode = firstMatch(localMatches, Platform.JAVA);
        Node bedrockNode = firstMatch(localMatches, Platform.BEDROCK);

        // Both platforms in tree with same name → ambiguous
        if (javaNode != null && bedrockNode != null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_platformAmbiguous));
            return;
        }

        // Only one platform in tree → use it
        if (javaNode != null) {
            callback.onResolved(source, tree, javaNode.getId());
            return;
        }
        if (bedrockNode != null) {
            callback.onResolved(source, tree, bedrockNode.getId());
            return;
        }

        // Multiple nodes with same name but no platform mix → ambiguous
        if (localMatches.size() > 1) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_nameAmbiguous));
            return;
        }

        // Not in tree — async lookup both Java and Bedrock
        MinecraftServer server = source.getServer();
        // Both lookups start at once, and allOf waits for both. If either future fails, allOf
        // fails as a whole and the lookupFailed handler runs even if the other lookup succeeded.
        CompletableFuture<ProfileLookup.LookupResult> javaFuture = ProfileLookup.lookupJava(input);
        CompletableFuture<ProfileLookup.LookupResult> bedrockFuture = ProfileLookup.lookupBedrock(input);

        CompletableFuture.allOf(javaFuture, bedrockFuture).thenAccept(v -> server.execute(() -> {
            ProfileLookup.LookupResult javaResult = safeJoin(javaFuture);
            ProfileLookup.LookupResult bedrockResult = safeJoin(bedrockFuture);

            // A result counts only if the lookup succeeded and the UUID already has a node. For
            // example, a Java hit that is in the tree plus a Bedrock hit that is not gives one
            // UUID and resolves to the Java player.
            List<UUID> foundInTree = new ArrayList<>();
            if (javaResult != null && javaResult.isSuccess() && tree.hasNode(javaResult.getUuid())) {
                foundInTree.add(javaResult.getUuid());
            }
            if (bedrockResult != null && bedrockResult.isSuccess() && tree.hasNode(bedrockResult.getUuid())) {
                foundInTree.add(bedrockResult.getUuid());
            }

            // Both platforms' profiles being present in the tree is the same ambiguity as the
            // local Java-and-Bedrock case.
            if (foundInTree.size() > 1) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_platformAmbiguous));
                return;
            }
            if (foundInTree.size() == 1) {
                callback.onResolved(source, tree, foundInTree.get(0));
                return;
            }

            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_playerNotInTree));
        })).exceptionally(ex -> {
            server.execute(() -> {
                Config cfg = TreeInvite.getConfig();
                String msg = Messages.format(cfg.error_lookupFailed, "message", ex.getMessage());
                source.sendFailure(Component.literal(msg));
            });
            return null;
        });
    }

    // ---- Core logic ----

    private static void revokeResolved(CommandSourceStack source, InviteTree tree, UUID callerId, UUID targetId) {
        // Check they actually have an invite edge.
        if (!tree.hasInviteEdge(callerId, targetId)) {
            // Only the direct edge from the caller to the target can be revoked here; a target
            // invited by someone else fails with didNotInvite.
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_didNotInvite));
            return;
        }

        // Remove the edge
        boolean removed = tree.removeInviteEdge(callerId, targetId);
        // A false result after hasInviteEdge passed gets its own message, and nothing is
        // recomputed, kicked or saved.
        if (!removed) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_revokeInviteFailed));
            return;
        }

        // Find players left unreachable and kick any that are online
        Set<UUID> unreachableIds = tree.findUnreachable();
        // Reachability is computed from the tree after the edge is gone. Only ids that belong to
        // players currently online lead to a disconnect.
        kickUnreachablePlayers(source.getServer(), unreachableIds);

        // The tree is saved only on success, because both failure paths above return before this
        // point.
        TreeInvite.saveTree(source.getServer());

        Config cfg = TreeInvite.getConfig();
        Component msg = Messages.formatComponent(cfg.success_revokedInvite,
                "player", Messages.playerComponent(tree.getNode(targetId)));
        source.sendSuccess(() -> msg, false);

        if (!unreachableIds.isEmpty()) {
            // The count is the size of the whole unreachable set; for example, 1 gives "entry" and
            // 3 gives "entries" for the placeholder.
            String entries = unreachableIds.size() == 1 ? "entry" : "entries";
            Component totalMsg = Messages.formatComponent(cfg.info_totalUnreachable,
                    "count", Component.literal(
                            String.valueOf(unreachableIds.size())),
                    "entries", Component.literal(entries));
            source.sendSuccess(() -> totalMsg, false);
        }
    }

    /** Kick online players who are no longer reachable from the root. */
    private static void kickUnreachablePlayers(MinecraftServer server, Set<UUID> unreachableIds) {
        for (UUID id : unreachableIds) {
            // getPlayer returns null for players who are not online, so offline ids are skipped.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                Config cfg = TreeInvite.getConfig();
                // Every kicked player gets the same configured disconnect text.
                String reason = cfg.disconnect_noLongerWhitelisted;
                player.connection.disconnect(Component.literal(reason));
            }
        }
    }

    // ---- /revokeallinvites (admin) ----

    private static int executeRevokeAll(CommandContext<CommandSourceStack> ctx) {
        // There is no whitelist or edge-ownership check here; access is limited by the admin
        // requirement on the command node.
        CommandSourceStack source = ctx.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_systemNotReady));
            return 0;
        }

        String input = StringArgumentType.getString(ctx, "player");
        // Unlike /revokeinvite, a UUID with no node is caught later by the getNode check in
        // revokeAllInvitesResolved.
        resolveName(source, tree, input, (src, t, targetId) -> {
            revokeAllInvitesResolved(src, t, targetId);
        });
        return 1;
    }

    private static void revokeAllInvitesResolved(CommandSourceStack source, InviteTree tree, UUID targetId) {
        Node targetNode = tree.getNode(targetId);
        // This covers UUID input that passed resolveName without a membership check.
        if (targetNode == null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_playerNotInTree));
            return;
        }

        // Remove all invite edges pointing at this target
        Set<UUID> inviters = new HashSet<>(targetNode.getInviters());
        // The loop runs over a copy, so removing edges cannot change the collection being iterated
        // even if getInviters returns a live set. The result of removeInviteEdge is ignored.
        for (UUID inviterId : inviters) {
            tree.removeInviteEdge(inviterId, targetId);
        }

        // Find players left unreachable and kick any that are online
        Set<UUID> unreachableIds = tree.findUnreachable();
        kickUnreachablePlayers(source.getServer(), unreachableIds);

        TreeInvite.saveTree(source.getServer());

        Config cfg = TreeInvite.getConfig();
        // The single-revoke success message is reused. A target with zero inviters still reaches
        // this point and reports success.
        Component msg = Messages.formatComponent(cfg.success_revokedInvite,
                "player", Messages.playerComponent(targetNode));
        source.sendSuccess(() -> msg, false);

        if (!unreachableIds.isEmpty()) {
            String entries = unreachableIds.size() == 1 ? "entry" : "entries";
            Component totalMsg = Messages.formatComponent(cfg.info_totalUnreachable,
                    "count", Component.literal(
                            String.valueOf(unreachableIds.size())),
                    "entries", Component.literal(entries));
            source.sendSuccess(() -> totalMsg, false);
        }
    }

    // ---- Utilities ----

    private static Node firstMatch(List<Node> matches, Platform platform) {
        // Returns the first node in list order with the given platform; a null list, an empty list
        // or no match all give null.
        if (matches == null || matches.isEmpty()) return null;
        for (Node n : matches) {
            if (n.getPlatform() == platform) return n;
        }
        return null;
    }

    private static UUID parseUuid(String input) {
        try {
            // Any string that UUID.fromString rejects gives null, which callers treat as a name.
            return UUID.fromString(input);
        } catch (Exception e) {
            return null;
        }
    }

    private static List<Node> findByNameAndPlatform(InviteTree tree, String name, Platform platform) {
        // Keeps the tree's match order, so get(0) in resolveWithPlatform picks the first matching
        // node.
        List<Node> results = new ArrayList<>();
        for (Node n : tree.findByDisplayName(name)) {
            if (n.getPlatform() == platform) {
                results.add(n);
            }
        }
        return results;
    }

    private static ProfileLookup.LookupResult safeJoin(CompletableFuture<ProfileLookup.LookupResult> future) {
        try {
            // Returns null instead of throwing when the future failed or was cancelled; callers
            // check for null.
            return future.join();
        } catch (Exception e) {
            return null;
        }
    }
}

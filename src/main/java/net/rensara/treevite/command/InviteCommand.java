/*
 * Implements /invite <player> [java|bedrock], which lets a whitelisted source add an invite edge
 * to another player in the invite tree. Input that parses as a UUID is used directly with platform
 * UNKNOWN. Any other input is resolved as a name through ProfileLookup (Java unless stated), and
 * the result is handled back on the server thread. handleResolvedInvite then rejects self-invites,
 * repeated edges and exhausted limits, in that order, before it adds the edge and saves the tree.
 */
package net.rensara.treevite.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;
import net.rensara.treevite.lookup.ProfileLookup;

public final class InviteCommand {
    private InviteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("invite")
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> execute(context, null))
                        .then(Commands.literal("java").executes(context -> execute(context, Platform.JAVA)))
                        .then(Commands.literal("bedrock").executes(context -> execute(context, Platform.BEDROCK)))
                ));
    }

    /**
     * Returns 0 only for failures found right away. Once a name lookup has started it returns 1,
     * and any later failure is reported through sendFailure.
     */
    private static int execute(CommandContext<CommandSourceStack> context, Platform platformArg) {
        CommandSourceStack source = context.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_systemNotReady));
            return 0;
        }
        String input = StringArgumentType.getString(context, "player");
        UUID inviterId = TreeInvite.getSourceUuid(source);

        if (!tree.isWhitelisted(inviterId)) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_notWhitelisted.replace("{source}", source.getTextName())));
            return 0;
        }

        UUID direct = parseUuid(input);
        if (direct != null) {
            // A platform suffix is refused when a UUID is given, because the UUID already names
            // the player. For example, "/invite <uuid> java" fails here.
            if (platformArg != null) {
                Config config = TreeInvite.getConfig();
                source.sendFailure(Component.literal(config.error_cannotSpecifyPlatform));
                return 0;
            }

            handleResolvedInvite(source, tree, inviterId, direct, null, Platform.UNKNOWN);
            return 1;
        }

        // With no suffix the name is looked up as a Java player, so "/invite Steve" searches Java
        // profiles.
        Platform platform = platformArg == null ? Platform.JAVA : platformArg;
        CompletableFuture<ProfileLookup.LookupResult> future = ProfileLookup.lookup(input, platform);
        MinecraftServer server = source.getServer();
        // The lookup future may complete on another thread. server.execute moves the handling onto
        // the server thread before the tree is touched or messages are sent. The tree used is the
        // one captured when the command ran.
        future.thenAccept(result -> server.execute(() -> {
                    if (!result.isSuccess()) {
                        source.sendFailure(Component.literal(result.getError()));
                        return;
                    }
                    handleResolvedInvite(source, tree, inviterId, result.getUuid(), result.getDisplayName(), result.getPlatform());
                }))
                .exceptionally(ex -> {
                    server.execute(() -> {
                        Config config = TreeInvite.getConfig();
                        String message = Messages.format(config.error_lookupFailed, "message", ex.getMessage());
                        source.sendFailure(Component.literal(message));
                    });
                    // Returning null is required because exceptionally must produce a value for
                    // the Void stage.
                    return null;
                });

        return 1;
    }

    private static void handleResolvedInvite(CommandSourceStack source,
                                             InviteTree tree,
                                             UUID inviterId,
                                             UUID inviteeId,
                                             String displayName,
                                             Platform platform) {
        // Self-invites are checked before any node is created or touched.
        if (inviterId.equals(inviteeId)) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_cannotInviteSelf));
            return;
        }

        // The inviter node takes the source's text name and platform UNKNOWN. The invitee node
        // takes the resolved name and platform, which are null and UNKNOWN for a direct UUID.
        Node inviter = tree.getOrCreateNode(inviterId, TreeInvite.getSourceName(source), Platform.UNKNOWN);
        Node invitee = tree.getOrCreateNode(inviteeId, displayName, platform);

        // A repeated edge is checked before the limit, so inviting the same player again does not
        // spend an invite. It is reported through sendSuccess styled red, not through sendFailure.
        if (tree.hasInviteEdge(inviter.getId(), invitee.getId())) {
            Config config = TreeInvite.getConfig();
            source.sendSuccess(() -> Component.literal(config.success_alreadyInvited).withStyle(ChatFormatting.RED), false);
            return;
        }

        // The limit is checked and consumed using the current instant in the server's default
        // zone. The next reset is shown as year-month-day and 24-hour hour:minute.
        InviteTree.InviteLimitResult limit = tree.tryConsumeInvite(inviter.getId(), Instant.now(), ZoneId.systemDefault());
        if (!limit.isAllowed()) {
            String reset = limit.getNextReset().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            Config config = TreeInvite.getConfig();
            String message = Messages.format(config.error_inviteLimitReached,
                    "used", limit.getUsed(),
                    "limit", limit.getLimit(),
                    "reset", reset);
            source.sendFailure(Component.literal(message));
            return;
        }

        // Any reason addInviteEdge refuses an edge is decided inside InviteTree. Here it only
        // produces the generic failure message.
        boolean added = tree.addInviteEdge(inviter.getId(), invitee.getId());
        if (!added) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_addInviteFailed));
            return;
        }

        // Saved only after the edge is added; on the lookup path this runs on the server thread.
        TreeInvite.saveTree(source.getServer());
        Config config = TreeInvite.getConfig();
        Component message = Messages.formatComponent(config.success_invited, "player", Messages.playerComponent(invitee));
        source.sendSuccess(() -> message, false);
    }

    /**
     * UUID.fromString throws on text that is not a UUID. Catching that turns any such text into
     * null, which the caller treats as a player name.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (Exception ex) {
            return null;
        }
    }

}

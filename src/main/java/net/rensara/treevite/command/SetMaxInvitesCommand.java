/*
 * Lets an admin set one player's invite-limit override. The target can be a UUID, a name with java
 * or bedrock, or a bare name, and each form must resolve to exactly one existing node. The
 * override is then set, the tree saved and a message naming the player and count sent. Each
 * failure returns 0 before anything is changed. No remote profile lookup is done, so all work
 * finishes before execute returns.
 */
package net.rensara.treevite.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;

/**
 * Registers the /setmaxinvites command (Admin only).
 * Sets a per-player maximum invite override.
 */
public final class SetMaxInvitesCommand {
    private SetMaxInvitesCommand() {}

    /**
     * The count follows the optional platform literal, as in "setmaxinvites name java 5" or the
     * bare "setmaxinvites name 5"; zero is accepted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("setmaxinvites")
                        .requires(src -> Permissions.check(src, "treeinvite.admin", Commands.LEVEL_ADMINS))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                        .executes(ctx -> execute(ctx, null)))
                                .then(Commands.literal("java")
                                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                                .executes(ctx -> execute(ctx, Platform.JAVA))))
                                .then(Commands.literal("bedrock")
                                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                                .executes(ctx -> execute(ctx, Platform.BEDROCK))))));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx, Platform platformArg) {
        CommandSourceStack source = ctx.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_systemNotReady));
            return 0;
        }

        String input = StringArgumentType.getString(ctx, "player");
        int count = IntegerArgumentType.getInteger(ctx, "count");

        // Resolve target player
        UUID directUuid = parseUuid(input);
        if (directUuid != null) {
            // A platform cannot be combined with a UUID, which already names a single node.
            if (platformArg != null) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_cannotSpecifyPlatform));
                return 0;
            }
            // Unlike the name paths, the UUID path checks membership directly with getNode.
            Node node = tree.getNode(directUuid);
            if (node == null) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_playerNotInTree));
                return 0;
            }
            node.setMaxInvitesOverride(count);
            TreeInvite.saveTree(source.getServer());
            Config cfg = TreeInvite.getConfig();
            Component msg = Messages.formatComponent(cfg.success_setMaxInvites,
                    "player", Messages.playerComponent(node), "count", Component.literal(String.valueOf(count)));
            source.sendSuccess(() -> msg, false);
            return 1;
        }

        if (platformArg != null) {
            // An ambiguous platform match is reported as not in the tree rather than as ambiguous,
            // because findSingleMatch returns null in both cases.
            Node match = findSingleMatch(tree.findByDisplayName(input), platformArg);
            if (match == null) {
                Config cfg = TreeInvite.getConfig();
                source.sendFailure(Component.literal(cfg.error_playerNotInTree));
                return 0;
            }
            match.setMaxInvitesOverride(count);
            TreeInvite.saveTree(source.getServer());
            Config cfg = TreeInvite.getConfig();
            Component msg = Messages.formatComponent(cfg.success_setMaxInvites,
                    "player", Messages.playerComponent(match), "count", Component.literal(String.valueOf(count)));
            source.sendSuccess(() -> msg, false);
            return 1;
        }

        List<Node> matches = tree.findByDisplayName(input);
        // Bare names ignore platform. For example, a Java node and a Bedrock node with the same
        // name give size 2 and fail as name-ambiguous, so the admin has to add java or bedrock.
        if (matches.size() > 1) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_nameAmbiguous));
            return 0;
        }
        if (matches.isEmpty()) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_playerNotInTree));
            return 0;
        }

        Node match = matches.get(0);
        match.setMaxInvitesOverride(count);
        TreeInvite.saveTree(source.getServer());
        Config cfg = TreeInvite.getConfig();
        Component msg = Messages.formatComponent(cfg.success_setMaxInvites,
                "player", Messages.playerComponent(match), "count", Component.literal(String.valueOf(count)));
        source.sendSuccess(() -> msg, false);
        return 1;
    }

    private static Node findSingleMatch(List<Node> matches, Platform platform) {
        // Returns the only node on the given platform, or any node when the platform is null.
        // None, or a second match, gives null. For example, with JAVA, Java A and Bedrock B give
        // A, while Java A and Java C give null.
        if (matches == null || matches.isEmpty()) return null;
        Node found = null;
        for (Node n : matches) {
            if (platform != null && n.getPlatform() != platform) continue;
            if (found != null) return null; // ambiguous
            found = n;
        }
        return found;
    }

    private static UUID parseUuid(String input) {
        try {
            // Strings that UUID.fromString rejects return null and are handled as names.
            return UUID.fromString(input);
        } catch (Exception e) {
            return null;
        }
    }
}

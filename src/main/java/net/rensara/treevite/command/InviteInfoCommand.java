/*
 * Implements /inviteinfo [player], which prints a block for one or more tree nodes: platform, who
 * invited them, whom they invited, and invites used against their limit. With no argument it shows
 * the caller's own node, and for the root id that node is created on demand. A UUID argument looks
 * up that exact node. Any other text is matched by display name, and every match gets its own
 * block.
 */
package net.rensara.treevite.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;
import net.rensara.treevite.data.Node;
import net.rensara.treevite.data.Platform;

public final class InviteInfoCommand {
    private InviteInfoCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("inviteinfo")
                .executes(context -> execute(context, null))
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> execute(context, StringArgumentType.getString(context, "player")))
                ));
    }

    /**
     * Returns 1 when at least one block was shown and 0 after sending a failure message.
     */
    private static int execute(CommandContext<CommandSourceStack> context, String input) {
        CommandSourceStack source = context.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_systemNotReady));
            return 0;
        }

        if (input == null) {
            UUID targetId = TreeInvite.getSourceUuid(source);
            Node node = tree.getNode(targetId);
            // Only the root id gets a node created here, with platform SYSTEM, so entity-less
            // sources always have info. A player who has no node gets an error instead.
            if (node == null && InviteTree.isRoot(targetId)) {
                node = tree.getOrCreateNode(targetId, "(System Root)", Platform.SYSTEM);
            }
            if (node == null) {
                Config config = TreeInvite.getConfig();
                source.sendFailure(Component.literal(config.error_noInviteInfo));
                return 0;
            }
            showInfo(source, tree, node);
            return 1;
        }

        UUID direct = parseUuid(input);
        if (direct != null) {
            Node node = tree.getNode(direct);
            if (node == null) {
                Config config = TreeInvite.getConfig();
                source.sendFailure(Component.literal(config.error_playerNotInTree));
                return 0;
            }
            showInfo(source, tree, node);
            return 1;
        }

        // Several nodes can share a display name, so every match is printed in turn.
        List<Node> matches = tree.findByDisplayName(input);
        if (matches.isEmpty()) {
            Config config = TreeInvite.getConfig();
            source.sendFailure(Component.literal(config.error_playerNotInTree));
            return 0;
        }

        for (Node node : matches) {
            showInfo(source, tree, node);
        }
        return 1;
    }

    private static void showInfo(CommandSourceStack source, InviteTree tree, Node node) {
        Config config = TreeInvite.getConfig();
        source.sendSuccess(() -> Messages.generateDelimiter(node.getDisplayName() + "'s Invite Info"), false);

        Set<UUID> inviters = node.getInviters();
        Set<UUID> invitees = node.getInvitees();

        // The platform line uses a fixed template rather than a config message, and shows the
        // enum's toString.
        Component platformMessage = Messages.formatComponent("Platform: {platform}", "platform", Component.literal(node.getPlatform().toString()));
        Component invitedByMessage = Messages.formatComponent(config.success_invitedBy, "list", joinPlayerList(tree, inviters));
        Component invitedMessage = Messages.formatComponent(config.success_invitedList, "list", joinPlayerList(tree, invitees));
        // The max is the node's own override when it is set and the tree's global max otherwise.
        // For example, with no override, a global max of 3 and 1 invite used, the shown values are
        // 1 and 3.
        Component usesMessage = Messages.formatComponent(config.success_invitesUsed,
                "used", Component.literal(Integer.toString(node.getInvitesUsed())),
                "max", Component.literal(Integer.toString(node.getMaxInvitesOverride() != null
                        ? node.getMaxInvitesOverride()
                        : tree.getGlobalMaxInvites())));

        // Lines are sent in a fixed order: header, platform, invited by, invited, uses, closing
        // delimiter.
        source.sendSuccess(() -> platformMessage, false);
        source.sendSuccess(() -> invitedByMessage, false);
        source.sendSuccess(() -> invitedMessage, false);
        source.sendSuccess(() -> usesMessage, false);
        source.sendSuccess(() -> Messages.DELIMITER, false);
    }

    /**
     * Joins players with ", ", so three ids give "A, B, C" in the set's iteration order. A null or
     * empty set gives "(nobody)".
     */
    private static Component joinPlayerList(InviteTree tree, Set<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return Component.literal("(nobody)");
        }

        List<Component> components = new ArrayList<>();
        // The set is copied into a list so that each index can decide whether a separator goes
        // before it.
        List<UUID> idList = new ArrayList<>(ids);

        for (int i = 0; i < idList.size(); i++) {
            if (i > 0) {
                components.add(Component.literal(", "));
            }

            Node node = tree.getNode(idList.get(i));
            components.add(Messages.playerComponent(node));
        }

        // Each part is appended, in order, to an empty literal that serves as the parent.
        MutableComponent result = Component.literal("");
        for (Component comp : components) {
            result.append(comp);
        }

        return result;
    }

    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (Exception ex) {
            return null;
        }
    }

}

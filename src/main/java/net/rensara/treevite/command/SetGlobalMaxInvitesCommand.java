/*
 * Lets an admin set the tree-wide default invite limit. The count, which the parser holds at 0 or
 * above, is written to the tree, the tree is saved, and the number is echoed through the
 * configured success message. The only failure is a tree that is not loaded, which returns 0.
 */
package net.rensara.treevite.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.rensara.treevite.TreeInvite;
import net.rensara.treevite.config.Config;
import net.rensara.treevite.config.Messages;
import net.rensara.treevite.data.InviteTree;

/**
 * Registers the /setglobalmaxinvites command (Admin only).
 * Sets the tree-wide default maximum invites.
 */
public final class SetGlobalMaxInvitesCommand {
    private SetGlobalMaxInvitesCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier rejects negative counts before execute runs; the only upper bound is the int
        // range.
        dispatcher.register(
                Commands.literal("setglobalmaxinvites")
                        .requires(src -> Permissions.check(src, "treeinvite.admin", Commands.LEVEL_ADMINS))
                        .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                .executes(SetGlobalMaxInvitesCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        InviteTree tree = TreeInvite.getTree();
        if (tree == null) {
            Config cfg = TreeInvite.getConfig();
            source.sendFailure(Component.literal(cfg.error_systemNotReady));
            return 0;
        }

        int count = IntegerArgumentType.getInteger(ctx, "count");

        // The value is applied and saved before the reply is sent.
        tree.setGlobalMaxInvites(count);
        TreeInvite.saveTree(source.getServer());

        Config cfg = TreeInvite.getConfig();
        String msg = Messages.format(cfg.success_setGlobalMaxInvites, "count", count);
        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}

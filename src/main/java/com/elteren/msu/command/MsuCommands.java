/*
 * Builds the admin-only Brigadier tree under the root literal "msu" and forwards each complete
 * command path to one method on a caller-supplied Host, passing the command source and the parsed
 * arguments. Tab completion for the argument nodes is also delegated to Host; most suggestion
 * methods are interface defaults that offer fixed word lists through suggestFromArray, while
 * backup ids and mod tokens must come from the implementation. The class holds no state of its
 * own: all behaviour and validation live behind Host, and the int each Host method returns is the
 * command's Brigadier result.
 */
package com.elteren.msu.command;

import com.elteren.msu.config.ConfigCommandService;
import com.elteren.msu.core.UserTarget;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Static-only holder for the tree builders; the private constructor below keeps it from being
 * instantiated.
 */
public final class MsuCommands {
    /**
     * Root literal of the tree; public so other code can refer to the same name that register
     * uses.
     */
    public static final String COMMAND_ROOT = "msu";

    private MsuCommands() {
    }

    /**
     * Registers the whole tree in one dispatcher.register call; the subtrees for check, stage and
     * config set are built by the helpers below and attached as children of the root.
     */
    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher, final Host host) {
        // The permission requirement sits on the root node, so every subcommand inherits it and
        // sources below admin level cannot run or see any of them. Nodes with only children and no
        // executes, such as "boot", "quarantine delete" or "config", are incomplete on their own
        // and Brigadier rejects them before Host is called. "boot force-retry" accepts either the
        // literal "current", which passes the string "current", or any single word as
        // fingerprintId. "quarantine delete" runs only with the trailing "confirm" literal, so
        // this tree always passes true. The reset "param" is a greedy string and takes the rest of
        // the line, spaces included.
        dispatcher.register(Commands.literal(COMMAND_ROOT)
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.literal("status").executes(ctx -> host.status(ctx.getSource())))
                .then(Commands.literal("reload").executes(ctx -> host.reload(ctx.getSource())))
                .then(Commands.literal("boot")
                        .then(Commands.literal("clear-failure").executes(ctx -> host.bootClearFailure(ctx.getSource())))
                        .then(Commands.literal("force-retry")
                                .then(Commands.literal("current")
                                        .executes(ctx -> host.bootForceRetry(ctx.getSource(), "current")))
                                .then(Commands.argument("fingerprintId", StringArgumentType.word())
                                        .executes(ctx -> host.bootForceRetry(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "fingerprintId"))))))
                .then(Commands.literal("quarantine")
                        .then(Commands.literal("acknowledge").executes(ctx -> host.quarantineAcknowledge(ctx.getSource())))
                        .then(Commands.literal("delete")
                                .then(Commands.literal("confirm")
                                        .executes(ctx -> host.quarantineDelete(ctx.getSource(), true)))))
                .then(checkBranch(host))
                .then(stageBranch(host))
                .then(Commands.literal("rollback")
                        .executes(ctx -> host.rollback(ctx.getSource()))
                        .then(Commands.argument("backupId", StringArgumentType.word())
                                .suggests(host::suggestBackupIds)
                                .executes(ctx -> host.rollback(ctx.getSource(), StringArgumentType.getString(ctx, "backupId")))))
                .then(Commands.literal("config")
                        .then(Commands.literal("reset")
                                .executes(ctx -> host.configReset(ctx.getSource()))
                                .then(Commands.argument("param", StringArgumentType.greedyString())
                                        .suggests(host::suggestResetParams)
                                        .executes(ctx -> host.configResetParam(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "param")))))
                        .then(configSetBranch(host))));
    }

    /**
     * Builds the "config set" subtree, one literal per setting. Where a trailing argument is
     * optional (source path, automation targets, release-channel mod), the shorter path passes ""
     * in its place, so Host sees "" as "not given": "/msu config set source mrpack" calls
     * configSetSource(source, "mrpack", ""). Held and required attach executes only after the mod
     * argument, so both onOff and mod are mandatory. Interval uses integer(1), so Brigadier
     * rejects 0 or negative minutes during parsing. Word arguments accept any single word, not
     * just the suggested ones, so Host must check the values itself.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configSetBranch(final Host host) {
        return Commands.literal("set")
                .then(Commands.literal("source")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(host::suggestSourceTypes)
                                .executes(ctx -> host.configSetSource(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"),
                                        ""))
                                .then(Commands.argument("path", StringArgumentType.greedyString())
                                        .executes(ctx -> host.configSetSource(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type"),
                                                StringArgumentType.getString(ctx, "path"))))))
                .then(Commands.literal("automation")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests(host::suggestAutomationModes)
                                .executes(ctx -> host.configSetAutomation(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "mode"),
                                        ""))
                                .then(Commands.argument("targets", StringArgumentType.greedyString())
                                        .suggests(host::suggestAutomationTargets)
                                        .executes(ctx -> host.configSetAutomation(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "mode"),
                                                StringArgumentType.getString(ctx, "targets"))))))
                .then(Commands.literal("interval")
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                                .executes(ctx -> host.configSetInterval(
                                        ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "minutes")))))
                .then(Commands.literal("debug")
                        .then(Commands.argument("onOff", StringArgumentType.word())
                                .suggests(host::suggestOnOff)
                                .executes(ctx -> host.configSetDebug(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "onOff")))))
                .then(Commands.literal("server-maintenance")
                        .then(Commands.argument("onOff", StringArgumentType.word())
                                .suggests(host::suggestOnOff)
                                .executes(ctx -> host.configSetServerMaintenance(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "onOff")))))
                .then(Commands.literal("server-upgrade")
                        .then(Commands.argument("token", StringArgumentType.word())
                                .suggests(host::suggestServerUpgrade)
                                .executes(ctx -> host.configSetServerUpgrade(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "token")))))
                .then(Commands.literal("mrpack-mode")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests(host::suggestMrpackModes)
                                .executes(ctx -> host.configSetMrpackMode(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "mode")))))
                .then(Commands.literal("release-channel")
                        .then(Commands.argument("channel", StringArgumentType.word())
                                .suggests(host::suggestReleaseChannels)
                                .executes(ctx -> host.configSetReleaseChannel(
                                        ctx.getSource(),
                                        StringArgumentType.getString(ctx, "channel"),
                                        ""))
                                .then(Commands.argument("mod", StringArgumentType.greedyString())
                                        .suggests(host::suggestManagedModTokens)
                                        .executes(ctx -> host.configSetReleaseChannel(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "channel"),
                                                StringArgumentType.getString(ctx, "mod"))))))
                .then(Commands.literal("held")
                        .then(Commands.argument("onOff", StringArgumentType.word())
                                .suggests(host::suggestOnOff)
                                .then(Commands.argument("mod", StringArgumentType.greedyString())
                                        .suggests(host::suggestManagedModTokens)
                                        .executes(ctx -> host.configSetHeld(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "onOff"),
                                                StringArgumentType.getString(ctx, "mod"))))))
                .then(Commands.literal("required")
                        .then(Commands.argument("onOff", StringArgumentType.word())
                                .suggests(host::suggestOnOff)
                                .then(Commands.argument("mod", StringArgumentType.greedyString())
                                        .suggests(host::suggestManagedModTokens)
                                        .executes(ctx -> host.configSetRequired(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "onOff"),
                                                StringArgumentType.getString(ctx, "mod"))))));
    }

    /**
     * Adds one literal per UserTarget constant, named by its commandName(); a constant whose
     * commandName() is "x" makes "/msu check x" call host.check(source, thatConstant). Each lambda
     * captures its own loop variable, so every literal keeps its own target.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> checkBranch(final Host host) {
        LiteralArgumentBuilder<CommandSourceStack> check = Commands.literal("check");
        for (final UserTarget target : UserTarget.values()) {
            // The builder returned by then is reassigned so the chain keeps working no matter
            // which builder instance then hands back.
            check = check.then(Commands.literal(target.commandName())
                    .executes(ctx -> host.check(ctx.getSource(), target)));
        }
        return check;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> stageBranch(final Host host) {
        LiteralArgumentBuilder<CommandSourceStack> stage = Commands.literal("stage");
        // Adds one literal per UserTarget, in enum order. Brigadier merges same-named children, so
        // a commandName equal to "confirm-destructive" or "cancel" would have its command replaced
        // by the one added below.
        for (final UserTarget target : UserTarget.values()) {
            stage = stage.then(Commands.literal(target.commandName())
                    .executes(ctx -> host.stage(ctx.getSource(), target)));
        }
        // The fixed literals are added after the per-target loop. "confirm-destructive" has no
        // executes of its own, so the caller must choose "true" or "false"; "cancel" takes no
        // arguments.
        return stage
                .then(Commands.literal("confirm-destructive")
                        .then(Commands.literal("true").executes(ctx -> host.stageConfirmDestructive(ctx.getSource(), true)))
                        .then(Commands.literal("false").executes(ctx -> host.stageConfirmDestructive(ctx.getSource(), false))))
                .then(Commands.literal("cancel").executes(ctx -> host.stageCancel(ctx.getSource())));
    }

    /**
     * Shared helper behind every default suggestion method. SharedSuggestionProvider.suggest
     * offers the values that match the text already typed for the current argument and completes
     * the builder into a future. It is public so Host implementations can reuse it for their own
     * lists.
     */
    public static CompletableFuture<Suggestions> suggestFromArray(
            final String[] values,
            final SuggestionsBuilder builder
    ) {
        return SharedSuggestionProvider.suggest(values, builder);
    }

    /**
     * Callback surface for the tree. Each int method is the executes target of one or more paths,
     * and its return value is passed back through Brigadier as the command result. The suggestion
     * methods match Brigadier's SuggestionProvider shape, so register can use them as method
     * references.
     */
    public interface Host {
        int status(CommandSourceStack source);

        int reload(CommandSourceStack source);

        /**
         * Called with the UserTarget constant whose commandName() matched the literal typed after
         * "check".
         */
        int check(CommandSourceStack source, UserTarget target);

        /**
         * Called with the matched UserTarget from "stage"; stageCancel and stageConfirmDestructive
         * come from the fixed literals added after the per-target ones.
         */
        int stage(CommandSourceStack source, UserTarget target);

        int stageCancel(CommandSourceStack source);

        int stageConfirmDestructive(CommandSourceStack source, boolean confirmed);

        /**
         * Reached by "/msu rollback" with no argument; the overload below receives the backupId
         * word when one is typed.
         */
        int rollback(CommandSourceStack source);

        int rollback(CommandSourceStack source, String backupId);

        int configReset(CommandSourceStack source);

        int configResetParam(CommandSourceStack source, String paramName);

        /**
         * sourcePath is "" when the path argument is omitted; otherwise it is the rest of the
         * line, spaces included.
         */
        int configSetSource(CommandSourceStack source, String sourceType, String sourcePath);

        /**
         * targets is "" when omitted; otherwise it is the greedy remainder of the input.
         */
        int configSetAutomation(CommandSourceStack source, String mode, String targets);

        /**
         * minutes is at least 1 because the integer argument has that lower bound.
         */
        int configSetInterval(CommandSourceStack source, int minutes);

        int configSetDebug(CommandSourceStack source, String onOff);

        int configSetServerMaintenance(CommandSourceStack source, String onOff);

        int configSetServerUpgrade(CommandSourceStack source, String token);

        int configSetMrpackMode(CommandSourceStack source, String mode);

        /**
         * modToken is "" when only the channel is given, else the greedy remainder.
         */
        int configSetReleaseChannel(CommandSourceStack source, String channel, String modToken);

        /**
         * Unlike release-channel, the tree always supplies modToken here, since executes sits only
         * on the mod node.
         */
        int configSetHeld(CommandSourceStack source, String onOff, String modToken);

        int configSetRequired(CommandSourceStack source, String onOff, String modToken);

        int bootClearFailure(CommandSourceStack source);

        /**
         * fingerprintId is "current" when the literal matches, otherwise the word the user typed.
         */
        int bootForceRetry(CommandSourceStack source, String fingerprintId);

        int quarantineAcknowledge(CommandSourceStack source);

        /**
         * The only path that reaches this method passes true.
         */
        int quarantineDelete(CommandSourceStack source, boolean confirmed);

        /**
         * No default is provided: implementations must supply the backup id completions for
         * "rollback".
         */
        CompletableFuture<Suggestions> suggestBackupIds(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder);

        /**
         * No default is provided; the tree uses it for the mod argument of release-channel, held
         * and required.
         */
        CompletableFuture<Suggestions> suggestManagedModTokens(CommandContext<CommandSourceStack> context, SuggestionsBuilder builder);

        /**
         * Offers the strings returned by ConfigCommandService.intentLiterals(), ignoring the
         * context.
         */
        default CompletableFuture<Suggestions> suggestConfigIntents(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            return suggestFromArray(ConfigCommandService.intentLiterals(), builder);
        }

        /**
         * Completes the greedy "config reset" parameter from ConfigCommandService.RESET_PARAMS.
         */
        default CompletableFuture<Suggestions> suggestResetParams(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            return suggestFromArray(ConfigCommandService.RESET_PARAMS, builder);
        }

        default CompletableFuture<Suggestions> suggestSourceTypes(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Suggestions only: the "type" argument is a plain word, so any other word still
            // parses and reaches configSetSource.
            return suggestFromArray(new String[] {"mods-folder", "mod-list", "mrpack"}, builder);
        }

        default CompletableFuture<Suggestions> suggestAutomationModes(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Completion list for the automation mode word; other words still parse.
            return suggestFromArray(new String[] {"disabled", "check", "stage", "install"}, builder);
        }

        default CompletableFuture<Suggestions> suggestAutomationTargets(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Offers single tokens for the greedy targets argument; the parsed value passed to
            // Host is the whole remaining text.
            return suggestFromArray(new String[] {"server", "mods", "self", "all"}, builder);
        }

        default CompletableFuture<Suggestions> suggestOnOff(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // One on/off list shared by the debug, server-maintenance, held and required settings.
            return suggestFromArray(new String[] {"on", "off"}, builder);
        }

        default CompletableFuture<Suggestions> suggestServerUpgrade(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Completion values for the server-upgrade token; any other word is still passed
            // through to Host.
            return suggestFromArray(new String[] {"off", "latest"}, builder);
        }

        default CompletableFuture<Suggestions> suggestMrpackModes(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Completion values for mrpack-mode; like the others, the argument does not enforce
            // them.
            return suggestFromArray(new String[] {"exact", "tracking"}, builder);
        }

        default CompletableFuture<Suggestions> suggestReleaseChannels(
                final CommandContext<CommandSourceStack> context,
                final SuggestionsBuilder builder
        ) {
            // Completion values for the release-channel word, whichever of its two paths is used.
            return suggestFromArray(new String[] {"release", "beta", "alpha", "any"}, builder);
        }
    }
}

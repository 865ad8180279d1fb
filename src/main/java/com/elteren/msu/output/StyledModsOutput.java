/*
 * Turns each kind of output line into a string by asking the given StyleSink for its styles, so
 * any sink gets the same color policy. render dispatches on the line's record type. Key-value
 * lines are then routed by their lowercased label, and status, count and config values take tones
 * from OutputSemantics. Version lines are split so only the changed or highlighted parts get
 * color. Line types without a case fall back to PlainTextRenderer and come out unstyled.
 */
package com.elteren.msu.output;

import com.elteren.msu.target.server.MinecraftVersionDisplay;

import java.util.Locale;

/**
 * Renders {@link MsuOutputLine} records through a {@link StyleSink}, so every sink shares the same color policy.
 */
public final class StyledModsOutput {

	private StyledModsOutput() {
	}

	/**
	 * Any record type without a case here reaches the default branch and is rendered uncolored, so
	 * a new line type needs its own case to get styling.
	 */
	public static String render(MsuOutputLine line, StyleSink sink) {
		return switch (line) {
			case SectionLine section -> renderSection(section, sink);
			case SummaryLine summary -> sink.blue(summary.prefix() + ":") + sink.body() + summary.stats();
			case KeyValueLine kv -> renderKeyValue(kv, sink);
			case VersionUpdateLine version -> renderVersionUpdate(version, sink);
			case ModVersionLine mod -> renderModVersion(mod, sink);
			case HeldModLine held -> renderHeldMod(held, sink);
			case BlockedModLine blocked -> renderBlockedMod(blocked, sink);
			case FailureLine failure -> sink.danger(failure.message());
			case WarningLine warning -> sink.warn(warning.message());
			case CountdownLine countdown -> sink.warn(countdown.message());
			case ApplyLine apply -> sink.blue(apply.message());
			case RollbackLine rollback -> sink.blue(rollback.message());
			case PlainLine plain -> renderPlain(plain, sink);
			default -> PlainTextRenderer.render(line);
		};
	}

	private static String renderSection(SectionLine section, StyleSink sink) {
		return sink.blue(PlainTextRenderer.render(section));
	}

	private static String renderPlain(PlainLine plain, StyleSink sink) {
		return switch (plain.token()) {
			case ERROR -> sink.danger(plain.message());
			case WARNING -> sink.warn(plain.message());
			case SECTION, INFO -> sink.body() + plain.message();
			default -> sink.body() + plain.message();
		};
	}

	private static String labelPart(StyleSink sink, String indent, String label) {
		// The label is muted, then body() is appended so the value that follows starts from the
		// body style rather than the muted one.
		return indent + sink.mutedFg() + label + ": " + sink.body();
	}

	/** Renders the {@code Key: value} detail line; the value is styled according to its label. */
	private static String renderKeyValue(KeyValueLine kv, StyleSink sink) {
		String indent = kv.bullet() ? "- " : "  ";
		// The trimmed, Locale.ROOT-lowercased key is used only for matching; the label is printed
		// as given, so " Type " matches "type" but displays unchanged.
		String labelKey = kv.label() == null ? "" : kv.label().trim().toLowerCase(Locale.ROOT);
		String labelPart = labelPart(sink, indent, kv.label());
		// Checks run in order and the first match wins. "current" is both an environment label and
		// a count label, so a "current" value holding both Minecraft and Fabric Loader is styled
		// as an environment line, and any other "current" value as a count.
		if ("type".equals(labelKey)) {
			return labelPart + terminalType(kv.value(), sink);
		}
		if ("version".equals(labelKey) || "required".equals(labelKey)) {
			return labelPart + renderMinecraftVersion(kv.value(), kv.highlightMinecraft(), sink);
		}
		if ("supports".equals(labelKey)) {
			return labelPart + renderSupports(kv.value(), sink);
		}
		if (isServerEnvironmentLine(labelKey, kv.value())) {
			return labelPart + renderServerEnvironment(labelKey, kv.value(), sink);
		}
		if ("status".equals(labelKey)) {
			return labelPart + terminalStatus(kv.value(), sink);
		}
		if (isCountLabel(labelKey)) {
			return labelPart + renderCountValue(labelKey, kv.value(), sink);
		}
		// The config type is consulted only after every label rule, so a config line labelled
		// "status" is still styled as a status.
		if (kv.type() == KeyValueType.CONFIG) {
			return labelPart + styledConfigValue(kv.value(), sink);
		}
		if (OutputSemantics.isPathFriendlyLabel(labelKey) || OutputSemantics.isPathOrUrl(kv.value())) {
			return labelPart + sink.good(kv.value() == null ? "" : kv.value());
		}
		return labelPart + (kv.value() == null ? "" : kv.value());
	}

	private static boolean isCountLabel(String labelKey) {
		return switch (labelKey) {
			case "managed", "current", "updates available", "missing", "blocked",
					"unknown", "incompatible", "errors" -> true;
			default -> false;
		};
	}

	private static String renderCountValue(String labelKey, String value, StyleSink sink) {
		return OutputSemantics.applyTone(OutputSemantics.countTone(labelKey, value), value, sink);
	}

	/** Only the leading state gets the status tone; a trailing note is rendered as a warning. */
	private static String terminalStatus(String value, StyleSink sink) {
		if (value == null || value.isBlank()) {
			return "";
		}
		// A negative index means there is no note. Otherwise the text from that index on,
		// including any leading space, is kept verbatim as the warned qualifier, and only the
		// trimmed part before it gets the status tone.
		int note = OutputSemantics.noteIndex(value);
		if (note < 0) {
			return styledStatus(value.trim(), sink);
		}
		String base = value.substring(0, note).trim();
		String qualifier = value.substring(note);
		return styledStatus(base, sink) + sink.warn(qualifier);
	}

	private static String styledStatus(String status, StyleSink sink) {
		return OutputSemantics.applyTone(OutputSemantics.statusTone(status), status, sink);
	}

	/**
	 * Lifecycle tiers: {@code release} is good; {@code beta} warns; {@code alpha} is danger; anything else is muted.
	 */
	private static String terminalType(String type, StyleSink sink) {
		// The switch matches the normalized type but displays the original text; a null type shows
		// as empty in the muted style.
		String normalized = MsuAnsiTheme.normalizeVersionType(type);
		return switch (normalized) {
			case "release" -> sink.good(type == null ? "" : type);
			case "beta" -> sink.warn(type == null ? "" : type);
			case "alpha" -> sink.danger(type == null ? "" : type);
			default -> sink.muted(type == null ? "" : type);
		};
	}

	/**
	 * Display-only coloring for a {@code field = value} config value. Values with a specific tone use it, filesystem
	 * locations are good-tinted, the rest stays calm.
	 */
	private static String styledConfigValue(String value, StyleSink sink) {
		if (value == null) {
			return "";
		}
		// A specific config tone takes precedence over the path check, so a path-like value that
		// has its own tone keeps that tone.
		var tone = OutputSemantics.configValueTone(value);
		if (tone != OutputSemantics.ValueTone.BODY) {
			return OutputSemantics.applyTone(tone, value, sink);
		}
		if (OutputSemantics.isPathOrUrl(value)) {
			return sink.good(value);
		}
		return sink.body() + value;
	}

	private static String renderVersionUpdate(VersionUpdateLine version, StyleSink sink) {
		// The prefix goes first with no style. body() is re-emitted before each plain bracket or
		// space so that piece starts from the body style rather than the segment before it.
		var builder = new StringBuilder(version.prefix());
		builder.append(sink.boldText(version.name())).append(' ');
		builder.append(sink.body()).append('[');
		builder.append(StyledVersionDiff.render(sink, version.oldVersion(), version.newVersion()));
		builder.append(sink.body()).append(']');
		builder.append(sink.body()).append(' ');
		builder.append(sink.badgeForVersionType(version.versionType()));
		return builder.toString();
	}

	private static String renderModVersion(ModVersionLine mod, StyleSink sink) {
		var builder = new StringBuilder("- ");
		builder.append(sink.boldText(mod.name())).append(' ');
		builder.append(sink.body()).append('[').append(mod.version() == null ? "" : mod.version()).append(']');
		builder.append(sink.body()).append(' ');
		builder.append(sink.badgeForVersionType(mod.versionType()));
		return builder.toString();
	}

	/** Held updates show plain warning copy without update coloring. */
	private static String renderHeldMod(HeldModLine held, StyleSink sink) {
		return "- " + sink.boldText(held.name()) + sink.warn(" [held - not staged]");
	}

	/** Blocked mods render like a regular mod version line. */
	private static String renderBlockedMod(BlockedModLine blocked, StyleSink sink) {
		// The third component is left null, so the output matches a mod version line with the same
		// name, version and type.
		return renderModVersion(new ModVersionLine(blocked.name(), blocked.version(), null,
				blocked.versionType()), sink);
	}

	private static String renderSupports(String encoded, StyleSink sink) {
		if (encoded == null || encoded.isBlank()) {
			return "";
		}
		return sink.body() + plainSupports(encoded);
	}

	/** Joins the two halves of a {@code listed · server} value, dropping blanks and duplicates. */
	static String plainSupports(String encoded) {
		if (encoded == null || encoded.isBlank()) {
			return "";
		}
		// Only the first separator splits the value; with none, the text is returned untrimmed.
		// Example: "1.20.1 · 1.20.4" gives "1.20.1, 1.20.4", "1.20.1 · 1.20.1" gives "1.20.1", and
		// " · 1.20.4" gives "1.20.4".
		int separator = encoded.indexOf(MinecraftVersionDisplay.SEPARATOR);
		if (separator < 0) {
			return encoded;
		}
		String listed = encoded.substring(0, separator).trim();
		String server = encoded.substring(separator + 1).trim();
		if (listed.isBlank()) {
			return server;
		}
		if (!server.isBlank() && !listed.equals(server)) {
			return listed + ", " + server;
		}
		return listed;
	}

	/** Runtime environment lines use the {@code Minecraft … / Fabric Loader …} shape. */
	private static boolean isServerEnvironmentLine(String labelKey, String value) {
		if (!"current".equals(labelKey) && !"target".equals(labelKey)) {
			return false;
		}
		// This is a plain contains check. Rendering needs the exact "Minecraft " and " / Fabric
		// Loader " markers in that order, and otherwise prints the whole value in body style.
		return value != null && value.contains("Minecraft") && value.contains("Fabric Loader");
	}

	/**
	 * Resolved target environment: {@code target} highlights the Minecraft version in blue. {@code current} keeps the
	 * line calm.
	 */
	private static String renderServerEnvironment(String labelKey, String value, StyleSink sink) {
		final String marker = "Minecraft ";
		final String loaderMarker = " / Fabric Loader ";
		int mcStart = value.indexOf(marker);
		if (mcStart < 0) {
			return sink.body() + value;
		}
		int mcValueStart = mcStart + marker.length();
		int loaderStart = value.indexOf(loaderMarker, mcValueStart);
		if (loaderStart < 0) {
			return sink.body() + value;
		}
		// Example: "Minecraft 1.21.1 / Fabric Loader 0.16.5" splits into "1.21.1" and "0.16.5".
		// Any text before "Minecraft " stays in the body-styled head.
		String minecraftVersion = value.substring(mcValueStart, loaderStart);
		String loaderVersion = value.substring(loaderStart + loaderMarker.length());
		var builder = new StringBuilder();
		builder.append(sink.body()).append(value, 0, mcValueStart);
		if ("target".equals(labelKey)) {
			builder.append(sink.blue(minecraftVersion));
		} else {
			builder.append(sink.body()).append(minecraftVersion);
		}
		builder.append(sink.body()).append(loaderMarker);
		builder.append(sink.body()).append(loaderVersion);
		return builder.toString();
	}

	private static String renderMinecraftVersion(String encoded, String highlightMinecraft, StyleSink sink) {
		if (encoded == null || encoded.isBlank()) {
			return "";
		}
		// Encoded form with a '·' separator between its two parts.
		int separator = encoded.indexOf(MinecraftVersionDisplay.SEPARATOR);
		// Without a separator, the trimmed value is blue only when it equals the trimmed
		// highlightMinecraft, so "1.21" matches " 1.21 ". A null highlight leaves it in body
		// style.
		if (separator < 0) {
			String trimmed = encoded.trim();
			if (highlightMinecraft != null && highlightMinecraft.trim().equals(trimmed)) {
				return sink.blue(trimmed);
			}
			return sink.body() + trimmed;
		}
		var parts = MinecraftVersionDisplay.parseDetailValue(encoded);
		// With a highlight, the stable part is body and the highlighted part warns. Otherwise only
		// the text after the separator is shown, in blue, and the part before it is dropped.
		if (parts.hasHighlight()) {
			return sink.body() + parts.stable() + sink.warn(parts.highlighted());
		}
		return sink.blue(encoded.substring(separator + 1));
	}
}

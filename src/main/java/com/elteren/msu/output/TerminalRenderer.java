package com.elteren.msu.output;

import com.elteren.msu.config.ConsoleColorMode;
import com.elteren.msu.logging.MsuLog;

/**
 * Renders one {@link MsuOutputLine} to a terminal, optionally colored.
 */
public final class TerminalRenderer {

	private TerminalRenderer() {
	}

	/** Renders {@code line}, colored only when {@code color} is true. */
	public static String render(MsuOutputLine line, boolean color) {
		if (!color) {
			return PlainTextRenderer.render(line);
		}
		return StyledModsOutput.render(line, AnsiStyleSink.INSTANCE);
	}

	/**
	 * Whether stdout should be styled: {@code never} disables and {@code always} enables color; otherwise color needs a
	 * console, no {@code NO_COLOR} and a terminal that is not {@code dumb}.
	 */
	public static boolean shouldColor() {
		// The explicit modes win over every environment check.
		ConsoleColorMode mode = MsuLog.effectiveMode();
		if (mode == ConsoleColorMode.NEVER) {
			return false;
		}
		if (mode == ConsoleColorMode.ALWAYS) {
			return true;
		}
		String term = System.getenv("TERM");
		// Any set NO_COLOR disables color, as does having no console. An unset TERM still allows
		// color.
		return System.getenv("NO_COLOR") == null && System.console() != null && (term == null || !"dumb".equalsIgnoreCase(term));
	}
}

/*
 * Builds an old -> new string for two versions. The shared leading characters are printed on both
 * sides in body style, and only the differing tails use the sink's old and new diff styles. Null
 * versions count as empty. A blank old version shows just the new one, and "missing" gets a notice
 * label.
 */
package com.elteren.msu.output;

/**
 * Renders {@code old -> new}, styling the shared prefix as body and the differing tails with the sink's diff styles.
 */
final class StyledVersionDiff {

	private StyledVersionDiff() {
	}

	static String render(StyleSink sink, String oldVersion, String newVersion) {
		String oldVer = oldVersion == null ? "" : oldVersion;
		String newVer = newVersion == null ? "" : newVersion;
		if (oldVer.isBlank() || "missing".equalsIgnoreCase(oldVer.trim())) {
			if (oldVer.isBlank()) {
				return sink.diffNew(newVer);
			}
			return sink.notice("missing") + sink.muted(" -> ") + sink.body() + newVer;
		}

		// Example: "1.2.3" to "1.2.10" shares "1.2.", leaving old tail "3" and new tail "10" to
		// diff. Equal versions print once in body style.
		int prefixLength = commonPrefixLength(oldVer, newVer);
		String shared = oldVer.substring(0, prefixLength);
		String oldTail = oldVer.substring(prefixLength);
		String newTail = newVer.substring(prefixLength);
		if (oldTail.isEmpty() && newTail.isEmpty()) {
			return sink.body() + oldVer;
		}

		var builder = new StringBuilder();
		if (!shared.isEmpty()) {
			builder.append(sink.body()).append(shared);
		}
		if (!oldTail.isEmpty()) {
			builder.append(sink.diffOld(oldTail));
		}
		builder.append(sink.muted(" -> "));
		if (!shared.isEmpty()) {
			builder.append(sink.body()).append(shared);
		}
		if (!newTail.isEmpty()) {
			builder.append(sink.diffNew(newTail));
		}
		return builder.toString();
	}

	private static int commonPrefixLength(String left, String right) {
		int max = Math.min(left.length(), right.length());
		int index = 0;
		while (index < max && left.charAt(index) == right.charAt(index)) {
			index++;
		}
		return index;
	}
}

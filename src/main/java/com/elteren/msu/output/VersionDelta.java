package com.elteren.msu.output;

/**
 * Splits the first version, compared with the second, into the characters both share at the start, the changed middle
 * part, and the characters both share at the end.
 */
public record VersionDelta(String commonPrefix, String changed, String commonSuffix) {

	/**
	 * Both arguments must be non-null.
	 */
	public static VersionDelta of(String version, String other) {
		int prefix = commonPrefix(version, other);
		// The suffix scan stops at the prefix length, so the prefix and suffix never overlap. For
		// example, "1.2.1" against "1.3.1" gives "1.", "2" and ".1".
		int suffix = commonSuffix(version, other, prefix);
		String common = version.substring(0, prefix);
		String changed = version.substring(prefix, version.length() - suffix);
		String commonSuffix = version.substring(version.length() - suffix);
		if (changed.isEmpty()) {
			return new VersionDelta(common, "", commonSuffix);
		}
		return new VersionDelta(common, changed, commonSuffix);
	}

	private static int commonPrefix(String a, String b) {
		int max = Math.min(a.length(), b.length());
		int i = 0;
		while (i < max && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return i;
	}

	private static int commonSuffix(String a, String b, int prefix) {
		int i = a.length() - 1;
		int j = b.length() - 1;
		int len = 0;
		while (i >= prefix && j >= prefix && a.charAt(i) == b.charAt(j)) {
			i--;
			j--;
			len++;
		}
		return len;
	}
}

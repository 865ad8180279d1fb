/*
 * Orders two version strings for updater checks as LOWER, EQUAL, HIGHER or UNCOMPARABLE. compare
 * checks the part before the first '+' and consults the build part after it only on a tie. Each
 * part is trimmed, split into digit runs and lowercase letter runs, and compared token by token,
 * with the shorter list padded by zeros.
 */
package com.elteren.msu.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Conservative version ordering for updater checks.
 *
 * <p>The base version is compared first, then the build metadata after '+'.
 * Ambiguous comparisons yield {@link Order#UNCOMPARABLE} instead of a guess.</p>
 */
public final class VersionOrder {
    public enum Order {
        LOWER,
        EQUAL,
        HIGHER,
        UNCOMPARABLE;

        public boolean isHigher() {
            return this == HIGHER;
        }

        public boolean isKnown() {
            return this != UNCOMPARABLE;
        }
    }

    /**
     * Ranks known prerelease words from earliest to latest; two different words are ordered only
     * when both appear here, so "beta" is LOWER than "rc" (4 against 5).
     */
    private static final Map<String, Integer> PRERELEASE_RANK = Map.of(
        "dev", 0,
        "snapshot", 1,
        "pre", 2,
        "alpha", 3,
        "beta", 4,
        "rc", 5
    );
    /**
     * Fills a missing position opposite a number and is the only token of a version with no digits
     * or letters.
     */
    private static final Token ZERO = new Token(true, "0");

    private VersionOrder() {
    }

    /**
     * The build part decides only when the cores are EQUAL; a LOWER, HIGHER or UNCOMPARABLE core
     * result is returned as is, so "1.2+9" stays LOWER than "1.3+1".
     */
    public static Order compare(String leftVersion, String rightVersion) {
        Order core = compareCore(leftVersion, rightVersion);
        if (core != Order.EQUAL) {
            return core;
        }
        return compareBuild(leftVersion, rightVersion);
    }

    public static Order compareCore(String leftVersion, String rightVersion) {
        return compareVersionText(coreOf(leftVersion), coreOf(rightVersion));
    }

    public static Order compareBuild(String leftVersion, String rightVersion) {
        String leftBuild = buildOf(leftVersion);
        String rightBuild = buildOf(rightVersion);
        // Having a build outranks having none: "1.0+5" against "1.0" gives HIGHER, while two
        // missing builds tie.
        if (leftBuild.isBlank() && rightBuild.isBlank()) {
            return Order.EQUAL;
        }
        if (leftBuild.isBlank()) {
            return Order.LOWER;
        }
        if (rightBuild.isBlank()) {
            return Order.HIGHER;
        }
        return compareVersionText(leftBuild, rightBuild);
    }

    public static String coreOf(String version) {
        String normalized = version == null ? "" : version.trim();
        int plus = normalized.indexOf('+');
        return plus < 0 ? normalized : normalized.substring(0, plus);
    }

    public static String buildOf(String version) {
        String normalized = version == null ? "" : version.trim();
        int plus = normalized.indexOf('+');
        // A trailing '+' with nothing after it counts as no build, so "1.0+" has an empty build.
        return plus < 0 || plus == normalized.length() - 1 ? "" : normalized.substring(plus + 1);
    }

    private static Order compareVersionText(String leftVersion, String rightVersion) {
        String left = leftVersion == null ? "" : leftVersion.trim();
        String right = rightVersion == null ? "" : rightVersion.trim();
        if (left.isBlank() && right.isBlank()) {
            return Order.EQUAL;
        }
        // Only one side blank, as with the core of "+abc", is left unordered rather than read as
        // zero.
        if (left.isBlank() || right.isBlank()) {
            return Order.UNCOMPARABLE;
        }
        return compareTokens(tokenize(left), tokenize(right));
    }

    private static Order compareTokens(List<Token> leftTokens, List<Token> rightTokens) {
        int count = Math.max(leftTokens.size(), rightTokens.size());
        for (int index = 0; index < count; index++) {
            Token left = index < leftTokens.size() ? leftTokens.get(index) : null;
            Token right = index < rightTokens.size() ? rightTokens.get(index) : null;
            // A missing token against a word marks the shorter version as the release, so "1.0"
            // against "1.0-beta" gives HIGHER; against a number it counts as zero, so "1.2" equals
            // "1.2.0".
            if (left == null) {
                if (!right.numeric()) {
                    return Order.HIGHER;
                }
                left = ZERO;
            } else if (right == null) {
                if (!left.numeric()) {
                    return Order.LOWER;
                }
                right = ZERO;
            }
            Order step = compareToken(left, right);
            if (step != Order.EQUAL) {
                return step;
            }
        }
        return Order.EQUAL;
    }

    private static Order compareToken(Token left, Token right) {
        if (left.numeric() && right.numeric()) {
            // BigInteger handles digit runs of any length without overflow, and leading zeros do
            // not matter: "007" equals "7".
            return fromInt(new BigInteger(left.text()).compareTo(new BigInteger(right.text())));
        }
        // A number outranks a word at the same position, so "1.0.1" is HIGHER than "1.0.beta".
        if (left.numeric() != right.numeric()) {
            return left.numeric() ? Order.HIGHER : Order.LOWER;
        }
        if (left.text().equals(right.text())) {
            return Order.EQUAL;
        }
        Integer leftRank = PRERELEASE_RANK.get(left.text());
        Integer rightRank = PRERELEASE_RANK.get(right.text());
        if (leftRank != null && rightRank != null) {
            return fromInt(leftRank.compareTo(rightRank));
        }
        // Two different words not both in the rank table, such as "foo" and "beta", cannot be
        // ordered.
        return Order.UNCOMPARABLE;
    }

    private static Order fromInt(int comparison) {
        if (comparison < 0) {
            return Order.LOWER;
        }
        return comparison > 0 ? Order.HIGHER : Order.EQUAL;
    }

    private static List<Token> tokenize(String version) {
        String normalized = version.trim();
        // Drops a leading 'v' or 'V' only when a digit follows, so "v1.2" tokenizes like "1.2"
        // while "version" keeps its letters.
        if (normalized.length() > 1
            && (normalized.charAt(0) == 'v' || normalized.charAt(0) == 'V')
            && Character.isDigit(normalized.charAt(1))) {
            normalized = normalized.substring(1);
        }
        List<Token> tokens = new ArrayList<>();
        int index = 0;
        while (index < normalized.length()) {
            char current = normalized.charAt(index);
            if (Character.isDigit(current)) {
                int end = index;
                while (end < normalized.length() && Character.isDigit(normalized.charAt(end))) {
                    end++;
                }
                tokens.add(new Token(true, normalized.substring(index, end)));
                index = end;
            } else if (Character.isLetter(current)) {
                int end = index;
                while (end < normalized.length() && Character.isLetter(normalized.charAt(end))) {
                    end++;
                }
                tokens.add(new Token(false, normalized.substring(index, end).toLowerCase(Locale.ROOT)));
                index = end;
            } else {
                // Any other character, such as '.', '-' or '_', only separates tokens and is
                // skipped.
                index++;
            }
        }
        // A version made only of separators, like "..", becomes a single zero and so equals "0".
        return tokens.isEmpty() ? List.of(ZERO) : tokens;
    }

    private record Token(boolean numeric, String text) {
    }
}

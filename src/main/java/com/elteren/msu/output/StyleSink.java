package com.elteren.msu.output;

/** Style bridge that renderers use to wrap text in concrete styles. */
interface StyleSink {
    /**
     * body() returns a style prefix, not wrapped text, and applyTone prepends it to BODY values.
     * The other methods wrap the given text.
     */
    String body();

    String mutedFg();

    String muted(String text);

    String blue(String text);

    String good(String text);

    String warn(String text);

    String danger(String text);

    String notice(String text);

    String boldText(String text);

    String diffOld(String text);

    String diffNew(String text);

    String badgeForVersionType(String text);
}

/*
 * A singleton StyleSink for ANSI consoles. Every style method forwards to the MsuAnsiTheme method
 * of the same name, except mutedFg, which asks MsuAnsiTheme.fg for a code built from three fixed
 * components.
 */
package com.elteren.msu.output;

/** ANSI console styles. */
final class AnsiStyleSink implements StyleSink {

    static final AnsiStyleSink INSTANCE = new AnsiStyleSink();

    private AnsiStyleSink() {
    }

    @Override
    public String body() {
        // Returns the theme's default text style, with no content attached.
        return MsuAnsiTheme.text();
    }

    @Override
    public String mutedFg() {
        // Unlike muted(content), this returns only the foreground code with no text, for callers
        // that place it before content themselves.
        return MsuAnsiTheme.fg(139, 148, 158);
    }

    @Override
    public String muted(String content) {
        return MsuAnsiTheme.muted(content);
    }

    @Override
    public String blue(String content) {
        return MsuAnsiTheme.blue(content);
    }

    @Override
    public String good(String content) {
        return MsuAnsiTheme.good(content);
    }

    @Override
    public String warn(String content) {
        return MsuAnsiTheme.warn(content);
    }

    @Override
    public String danger(String content) {
        return MsuAnsiTheme.danger(content);
    }

    @Override
    public String notice(String content) {
        return MsuAnsiTheme.notice(content);
    }

    @Override
    public String boldText(String content) {
        return MsuAnsiTheme.boldText(content);
    }

    @Override
    public String diffOld(String content) {
        return MsuAnsiTheme.diffOld(content);
    }

    @Override
    public String diffNew(String content) {
        return MsuAnsiTheme.diffNew(content);
    }

    @Override
    public String badgeForVersionType(String versionType) {
        return MsuAnsiTheme.badgeForVersionType(versionType);
    }
}

/*
 * Decides which files of a Modrinth version count as runtime mod jars. The file type is generic,
 * and a JarPick callback reports whether a file is the primary jar or any jar. isModJar and
 * isPrimaryModJar supply filename rules for such callbacks: a file needs a non-blank URL and a
 * name ending in .jar that does not end in a sources, dev, deobf or javadoc classifier.
 */
package com.elteren.msu.modrinth;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Modrinth version jar file selection rules. */
public final class ModrinthVersionFiles {

    private ModrinthVersionFiles() {
    }

    public interface JarPick<F> {
        boolean isPrimaryJar(F file);
        boolean isJar(F file);
    }

    /**
     * Returns the first primary jar in list order, then the first jar of any kind, and otherwise
     * null. A null or empty list also gives null.
     */
    public static <F> F selectJarFile(List<F> files, JarPick<F> pick) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (F file : files) {
            if (pick.isPrimaryJar(file)) {
                return file;
            }
        }
        for (F file : files) {
            if (pick.isJar(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Collects primary jars first, then the remaining jars, each group in list order. A null or
     * empty list gives an immutable empty list.
     */
    public static <F> List<F> selectAllModJarFiles(List<F> files, JarPick<F> pick) {
        if (files == null || files.isEmpty()) {
            return List.of();
        }
        List<F> runtime = new ArrayList<>();
        for (F file : files) {
            if (pick.isPrimaryJar(file)) {
                runtime.add(file);
            }
        }
        for (F file : files) {
            if (!pick.isPrimaryJar(file) && pick.isJar(file)) {
                runtime.add(file);
            }
        }
        return runtime;
    }

    public static boolean isPrimaryModJar(boolean primary, String url, String filename) {
        return primary && isModJar(url, filename);
    }

    public static boolean isModJar(String url, String filename) {
        if (url == null || url.isBlank() || filename == null || filename.isBlank()) {
            return false;
        }
        String lower = filename.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".jar")) {
            return false;
        }
        // The name is lowercased before these checks, so "Mod-1.0-SOURCES.jar" is rejected.
        // "sources.jar", which has no leading dash, passes.
        for (String classifier : NON_RUNTIME_CLASSIFIERS) {
            if (lower.endsWith(classifier)) {
                return false;
            }
        }
        return true;
    }

    private static final Set<String> NON_RUNTIME_CLASSIFIERS = Set.of(
            "-sources.jar",
            "-source.jar",
            "-dev.jar",
            "-deobf.jar",
            "-javadoc.jar",
            "-javadocs.jar"
    );
}

// Stand-in for Mojang's version manifest (piston-meta.mojang.com, piston-data.mojang.com), Fabric's meta (meta.fabricmc.net) and Forge's maven (maven.minecraftforge.net), which cannot be reached here: only the paths MSU requests, answered from a data folder.
package com.elteren.msu.stubs.meta;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The three hosts on the JDK's HTTPS server, bound to 127.0.0.1 (port 443 unless given). A JVM reaches
 * it under the real host names through {@code -Djdk.net.hosts.file=stubs/meta/hosts} and trusts it
 * through {@code -Djavax.net.ssl.trustStore}; start.sh makes the key and the trust store.
 *
 * <p>Data folder, read again on every request:
 * <pre>
 * DATA/versions.properties  minecraft=1.21.5, 1.21.4         releases in the manifest, newest (latest.release) first
 *                           fabric.loader=0.16.14, 0.16.10   loaders listed for every release above, newest first
 *                           fabric.installer=1.0.1           installers, newest first
 *                           forge=1.21.4-54.1.0, ...         Forge builds in maven-metadata.xml, as &lt;minecraft&gt;-&lt;forge&gt;
 * DATA/fabric-server.jar    the Fabric stand-in server: the Minecraft server jar and the Fabric launcher are it
 *                           with a standin.properties naming their versions
 * DATA/forge-server.jar     the Forge stand-in server, which the Forge installer lays out
 * </pre>
 * Jars are built per version with one fixed entry time, so a version's bytes, and the hashes given
 * for them, stay the same.
 *
 * <p>Paths: GET /mc/game/version_manifest_v2.json, /v1/packages/{mc}.json (piston-meta),
 * /v1/objects/{mc}/server.jar (piston-data); /v2/versions/loader/{mc}, /v2/versions/installer,
 * /v2/versions/loader/{mc}/{loader}/{installer}/server/jar (Fabric meta);
 * /net/minecraftforge/forge/maven-metadata.xml and
 * /net/minecraftforge/forge/{mc}-{forge}/forge-{mc}-{forge}-installer.jar[.sha1] (Forge maven).
 */
public final class MetaStandIn {
    private static final Gson GSON = new Gson();
    private static final String PISTON_META = "https://piston-meta.mojang.com";
    private static final String PISTON_DATA = "https://piston-data.mojang.com";
    private static final String FORGE = "/net/minecraftforge/forge/";
    /** 2000-01-01T00:00:00Z, the time of every entry of a served jar. */
    private static final long ENTRY_TIME = 946_684_800_000L;

    private MetaStandIn() {
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (args.length < 3) {
            System.err.println("Usage: java -jar meta-1-server.jar DATA_DIR KEYSTORE PASSWORD [PORT]");
            System.exit(2);
        }
        HttpsServer server = start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray(),
                args.length > 3 ? Integer.parseInt(args[3]) : 443);
        System.out.println("Meta stand-in at https://127.0.0.1:" + server.getAddress().getPort()
                + " for piston-meta.mojang.com, piston-data.mojang.com, meta.fabricmc.net and maven.minecraftforge.net");
    }

    /** Starts serving {@code data} with the key in {@code keystore}. Stop it with {@code server.stop(0)}. */
    public static HttpsServer start(Path data, Path keystore, char[] password, int port) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                try {
                    handle(data, exchange);
                } catch (RuntimeException | IOException exception) {
                    System.err.println("Meta stand-in: " + exchange.getRequestURI() + ": " + exception);
                    send(exchange, 500, String.valueOf(exception).getBytes(StandardCharsets.UTF_8), "text/plain");
                }
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path data, HttpExchange exchange) throws IOException {
        Properties versions = new Properties();
        try (Reader in = Files.newBufferedReader(data.resolve("versions.properties"))) {
            versions.load(in);
        }
        List<String> minecraft = list(versions, "minecraft");
        List<String> loaders = list(versions, "fabric.loader");
        List<String> installers = list(versions, "fabric.installer");
        List<String> forge = list(versions, "forge");
        String path = exchange.getRequestURI().getPath();
        String[] p = path.split("/");
        if (path.equals("/mc/game/version_manifest_v2.json")) {
            // Fills latest with release only and gives each version just id, type and url, where
            // Mojang's manifest also names latest.snapshot, lists snapshots and old versions, and
            // gives each version time, releaseTime, sha1 and complianceLevel.
            JsonObject manifest = new JsonObject();
            JsonObject latest = new JsonObject();
            if (!minecraft.isEmpty()) {
                latest.addProperty("release", minecraft.get(0));
            }
            manifest.add("latest", latest);
            JsonArray list = new JsonArray();
            for (String id : minecraft) {
                JsonObject version = new JsonObject();
                version.addProperty("id", id);
                version.addProperty("type", "release");
                version.addProperty("url", PISTON_META + "/v1/packages/" + id + ".json");
                list.add(version);
            }
            manifest.add("versions", list);
            json(exchange, manifest);
        } else if (p.length == 4 && path.startsWith("/v1/packages/") && path.endsWith(".json")
                && minecraft.contains(p[3].substring(0, p[3].length() - 5))) {
            String id = p[3].substring(0, p[3].length() - 5);
            byte[] jar = serverJar(data, id);
            // The answer holds only id and downloads.server, where Mojang's version JSON also
            // carries the client download, mappings, libraries, assets and the Java version; a
            // release missing from versions.properties falls through to 404.
            JsonObject server = new JsonObject();
            server.addProperty("sha1", sha1(jar));
            server.addProperty("size", jar.length);
            server.addProperty("url", PISTON_DATA + "/v1/objects/" + id + "/server.jar");
            JsonObject downloads = new JsonObject();
            downloads.add("server", server);
            JsonObject details = new JsonObject();
            details.addProperty("id", id);
            details.add("downloads", downloads);
            json(exchange, details);
        } else if (p.length == 5 && path.startsWith("/v1/objects/") && p[4].equals("server.jar") && minecraft.contains(p[3])) {
            send(exchange, 200, serverJar(data, p[3]), "application/java-archive");
        } else if (path.equals("/v2/versions/installer")) {
            JsonArray list = new JsonArray();
            installers.forEach(version -> list.add(fabricVersion(version)));
            json(exchange, list);
        } else if (p.length == 5 && path.startsWith("/v2/versions/loader/")) {
            JsonArray list = new JsonArray();
            if (minecraft.contains(p[4])) {
                for (String version : loaders) {
                    // Each entry carries only loader, where Fabric meta's entries also give
                    // intermediary and launcherMeta.
                    JsonObject entry = new JsonObject();
                    entry.add("loader", fabricVersion(version));
                    list.add(entry);
                }
            }
            json(exchange, list);
        } else if (p.length == 9 && path.startsWith("/v2/versions/loader/") && path.endsWith("/server/jar")
                && minecraft.contains(p[4]) && loaders.contains(p[5]) && installers.contains(p[6])) {
            send(exchange, 200, fabricJar(data, "minecraft=" + p[4] + "\nfabricloader=" + p[5] + "\n"), "application/java-archive");
        } else if (path.equals(FORGE + "maven-metadata.xml")) {
            // Lists the versions only, without the latest, release and lastUpdated elements a
            // Maven metadata file such as Forge's carries.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n"
                    + "  <groupId>net.minecraftforge</groupId>\n  <artifactId>forge</artifactId>\n  <versioning>\n    <versions>\n");
            forge.forEach(version -> xml.append("      <version>").append(version).append("</version>\n"));
            xml.append("    </versions>\n  </versioning>\n</metadata>\n");
            send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8), "application/xml");
        } else if (p.length == 6 && path.startsWith(FORGE) && forge.contains(p[4])
                && p[5].startsWith("forge-" + p[4] + "-installer.jar")) {
            byte[] installer = forgeInstaller(data, p[4]);
            if (p[5].equals("forge-" + p[4] + "-installer.jar")) {
                send(exchange, 200, installer, "application/java-archive");
            } else if (p[5].equals("forge-" + p[4] + "-installer.jar.sha1")) {
                send(exchange, 200, sha1(installer).getBytes(StandardCharsets.UTF_8), "text/plain");
            } else {
                notFound(exchange);
            }
        } else {
            notFound(exchange);
        }
    }

    /**
     * Every version comes out stable with no other field, where Fabric meta also gives maven and
     * further fields and sets stable to false for some builds.
     */
    private static JsonObject fabricVersion(String version) {
        JsonObject entry = new JsonObject();
        entry.addProperty("version", version);
        entry.addProperty("stable", true);
        return entry;
    }

    /** Minecraft's server jar for a release: the Fabric stand-in server naming that release. */
    private static byte[] serverJar(Path data, String minecraft) throws IOException {
        return fabricJar(data, "minecraft=" + minecraft + "\n");
    }

    private static byte[] fabricJar(Path data, String standinProperties) throws IOException {
        Map<String, byte[]> extra = new LinkedHashMap<>();
        extra.put("standin.properties", standinProperties.getBytes(StandardCharsets.UTF_8));
        return jar(data.resolve("fabric-server.jar"), extra);
    }

    /**
     * The installer of one Forge build: ForgeInstallerStandIn as its main class, the coordinate in
     * install.properties, and the Forge stand-in server and the Minecraft server jar it lays out.
     */
    private static byte[] forgeInstaller(Path data, String coordinate) throws IOException {
        int dash = coordinate.lastIndexOf('-');
        String classFile = ForgeInstallerStandIn.class.getName().replace('.', '/') + ".class";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", ("Manifest-Version: 1.0\r\nMain-Class: "
                + ForgeInstallerStandIn.class.getName() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = MetaStandIn.class.getClassLoader().getResourceAsStream(classFile)) {
            entries.put(classFile, in.readAllBytes());
        }
        entries.put("install.properties", ("minecraft=" + coordinate.substring(0, dash) + "\nforge="
                + coordinate.substring(dash + 1) + "\n").getBytes(StandardCharsets.UTF_8));
        entries.put("forge-server.jar", Files.readAllBytes(data.resolve("forge-server.jar")));
        entries.put("minecraft-server.jar", serverJar(data, coordinate.substring(0, dash)));
        return jar(null, entries);
    }

    /** The base jar's entries (those named in {@code extra} replaced), then {@code extra}, all at ENTRY_TIME. */
    private static byte[] jar(Path base, Map<String, byte[]> extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            if (base != null) {
                try (ZipFile zip = new ZipFile(base.toFile())) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        if (!extra.containsKey(entry.getName())) {
                            put(out, entry.getName(), zip.getInputStream(entry).readAllBytes());
                        }
                    }
                }
            }
            for (Map.Entry<String, byte[]> entry : extra.entrySet()) {
                put(out, entry.getKey(), entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream out, String name, byte[] content) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(ENTRY_TIME);
        out.putNextEntry(entry);
        out.write(content);
        out.closeEntry();
    }

    private static List<String> list(Properties versions, String key) {
        return Stream.of(versions.getProperty(key, "").split(",")).map(String::trim).filter(v -> !v.isEmpty()).toList();
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}

/*
 * Provides an FFmpeg executable for the client by fetching it on first use and reusing the
 * installed copy afterwards. ensure hands out one shared future while a setup is pending or after
 * it succeeds. install does the work on a single background thread: it picks a package for the
 * operating system, reads its npm registry metadata, downloads the tarball, checks its SHA-512
 * integrity value, extracts the one executable and marks it runnable. A file already at the target
 * path skips all of this, so later installs cost only a file check.
 */
package online.velvotor.fabric.media;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;

/** Downloads and unpacks the FFmpeg binary once and reuses it afterwards. */
@Environment(EnvType.CLIENT)
public final class ClientFfmpegRuntime {
    /**
     * One daemon thread, so setup never keeps the JVM alive and overlapping requests run one after
     * another instead of downloading in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Velvotor FFmpeg setup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guarded by the lock on ensure; null until the first call.
     */
    private static CompletableFuture<Path> future;

    private ClientFfmpegRuntime() {
    }

    public static synchronized CompletableFuture<Path> ensure(class_310 client, Logger logger) {
        // A pending or successful future is shared, so callers arriving during a download wait on
        // the same work; a failed one is replaced, which lets a later call retry.
        if (future != null && !future.isCompletedExceptionally()) {
            return future;
        }
        future = CompletableFuture.supplyAsync(() -> {
            try {
                return install(client, logger);
            } catch (Exception exception) {
                // supplyAsync takes a Supplier, which cannot throw checked exceptions, so failures
                // are wrapped and surface as an exceptional completion of the future.
                throw new CompletionException(exception);
            }
        }, EXECUTOR);
        return future;
    }

    private static Path install(class_310 client, Logger logger) throws Exception {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String packageName;
        String executableName;
        // Only Windows and Linux x64 packages are mapped; any other os.name fails the future with
        // an IOException.
        if (os.contains("win")) {
            packageName = "win32-x64";
            executableName = "ffmpeg.exe";
        } else if (os.contains("linux")) {
            packageName = "linux-x64";
            executableName = "ffmpeg";
        } else {
            throw new IOException("FFmpeg auto-download supports Windows and Linux in this version");
        }

        // The directory name carries both package and version, so a different platform or version
        // installs beside an existing copy rather than over it.
        Path directory = client.field_1697.toPath()
                .resolve("velvotor/runtime/ffmpeg-4.1.0-" + packageName);
        Path executable = directory.resolve(executableName);
        // An executable already present counts as installed; the .part rename below keeps a
        // half-written file from ever reaching this path.
        if (Files.isRegularFile(executable)) {
            return executable;
        }
        Files.createDirectories(directory);
        // The notice is sent only when field_1724 is set, and it is queued through client.execute
        // rather than run on this setup thread.
        if (client.field_1724 != null) {
            client.execute(() -> client.field_1724.method_7353(
                    class_2561.method_43470("Velvotor lädt den H.264/Opus-Decoder …"), false));
        }

        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        // The scoped package name is URL-encoded, so for Linux the metadata URL ends in
        // %40ffmpeg-installer%2Flinux-x64/4.1.0.
        String encodedName = "%40ffmpeg-installer%2F" + packageName;
        URI metadataUri = URI.create("https://registry.npmjs.org/" + encodedName + "/4.1.0");
        JsonObject metadata = JsonParser.parseString(http.send(HttpRequest.newBuilder(metadataUri)
                .timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        JsonObject dist = metadata.getAsJsonObject("dist");
        URI tarballUri = URI.create(dist.get("tarball").getAsString());
        String integrity = dist.get("integrity").getAsString();
        // Only an npm sha512- integrity value is accepted; the digest after that prefix is what
        // the tarball is checked against.
        if (!integrity.startsWith("sha512-")) {
            throw new IOException("FFmpeg package has no SHA-512 integrity value");
        }

        Path archive = directory.resolve("package.tgz");
        HttpResponse<Path> download = http.send(HttpRequest.newBuilder(tarballUri)
                .timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofFile(archive));
        if (download.statusCode() != 200) {
            throw new IOException("FFmpeg download returned HTTP " + download.statusCode());
        }
        // Skipping the seven-character prefix leaves Base64 text that decodes to the 64-byte
        // SHA-512 digest, compared byte for byte with the digest of the whole downloaded file.
        byte[] expected = Base64.getDecoder().decode(integrity.substring("sha512-".length()));
        byte[] actual = MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(archive));
        if (!Arrays.equals(expected, actual)) {
            Files.deleteIfExists(archive);
            throw new IOException("FFmpeg SHA-512 verification failed");
        }
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(archive)))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                if (!entry.isFile()) {
                    continue;
                }
                // Only the last path component is compared, so the executable is found at whatever
                // folder depth the package uses; the first match wins.
                String name = Path.of(entry.getName()).getFileName().toString();
                if (name.equals(executableName)) {
                    // Copying to a .part file and then moving it means the final path appears only
                    // after the copy has finished.
                    Path partial = directory.resolve(executableName + ".part");
                    Files.copy(tar, partial, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(partial, executable, StandardCopyOption.REPLACE_EXISTING);
                    break;
                }
            }
        }
        Files.deleteIfExists(archive);
        // Reaching here without the file means no tar entry matched the expected name.
        if (!Files.isRegularFile(executable)) {
            throw new IOException("FFmpeg executable missing from package");
        }
        try {
            // Owner read, write and execute plus read and execute for group and others, i.e. mode
            // 755.
            Set<PosixFilePermission> permissions = EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(executable, permissions);
        } catch (UnsupportedOperationException ignored) {
            // Not a POSIX file system.
        }
        logger.info("Velvotor FFmpeg decoder ready at {}", executable);
        return executable;
    }
}

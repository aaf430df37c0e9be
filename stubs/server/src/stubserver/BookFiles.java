// Part of the stub server, which stands in for the app's backend and its book content server (see StubServer).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The book and exam archives, built in memory from the plain sources in stubs/server/book and
 * stubs/server/exam under the project root (system property kwb.root, else the working
 * directory).
 *
 * Every book file is enciphered as the app's LeadUtils.decrypt reads it: AES/ECB/PKCS5Padding,
 * keyed with the UTF-8 bytes of the string LeadUtils.getProcessKey() builds from the resources
 * leadi, leadg, leadn, leadj and leadz, which are read here from res/values/*.xml (the two
 * dimensions in px). The reader finds a book's sounds by the name *.mp3; the test book's are
 * WAV data, which the media player tells by its content.
 */
public final class BookFiles {

    private static final Pattern KEY_PART =
            Pattern.compile("<(?:string|dimen)\\b[^>]*\\bname=\"(lead[gijnz])\"[^>]*>([^<]*)<");

    private BookFiles() {
    }

    /** A zip whose one top folder, named fileId, holds the test book, every file enciphered. */
    public static byte[] bookZip(String fileId) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(processKey().getBytes(StandardCharsets.UTF_8), "AES"));
            return zip(root().resolve("stubs/server/book"), fileId + "/", cipher);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A zip with the test exam's selection.json, pair.json, judge.json and pics/ at its root,
     * in plain form. Every book has this exam.
     */
    public static byte[] examZip(long bookId) {
        try {
            return zip(root().resolve("stubs/server/exam"), "", null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path root() {
        return Paths.get(System.getProperty("kwb.root", "."));
    }

    /** The same string as the app's LeadUtils.getProcessKey(). */
    private static String processKey() throws IOException {
        Map<String, String> parts = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(root().resolve("res/values"), "*.xml")) {
            for (Path f : files) {
                Matcher m = KEY_PART.matcher(Files.readString(f));
                while (m.find()) {
                    parts.put(m.group(1), m.group(2).trim());
                }
            }
        }
        return parts.get("leadi") + px(parts.get("leadg")) + parts.get("leadn") + px(parts.get("leadj"))
                + parts.get("leadz");
    }

    /** getDimensionPixelSize of a px dimension. */
    private static int px(String dimen) {
        return Math.round(Float.parseFloat(dimen.replace("px", "").trim()));
    }

    private static byte[] zip(Path dir, String prefix, Cipher cipher) throws IOException, GeneralSecurityException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path f : files) {
                byte[] data = Files.readAllBytes(f);
                zip.putNextEntry(new ZipEntry(prefix + dir.relativize(f).toString().replace(File.separatorChar, '/')));
                zip.write(cipher == null ? data : cipher.doFinal(data));
            }
        }
        return out.toByteArray();
    }
}

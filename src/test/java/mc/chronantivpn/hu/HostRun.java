package mc.chronantivpn.hu;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs target/Security.jar in one of the hosts of stubs/ in a fresh folder, with the lookups and
 * the webhook pointed at the web stand-in, and reads what the host prints.
 */
class HostRun implements AutoCloseable {

    final Path folder;
    final String web;
    private final Process process;
    private final Writer input;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private int mark;

    /** changes: pairs of texts replaced in antivpn.yml before the first reload. */
    HostRun(final String host, final String... changes) throws Exception {
        folder = Files.createTempDirectory("security");
        process = new ProcessBuilder("java", "-jar", Path.of("stubs/target/stubs.jar").toAbsolutePath().toString(), host,
                Path.of("target/Security.jar").toAbsolutePath().toString()).directory(folder.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(line -> lines.add(line.replaceAll("§.", ""))));
        reader.setDaemon(true);
        reader.start();
        final String start = await("Web stand-in: ");
        web = start.substring(start.indexOf("http"));
        await("Ready");
        edit("antivpn.yml", "https://proxycheck.io/v2/", web + "/v2/", "https://api.mojang.com/users/profiles/minecraft/",
                web + "/users/profiles/minecraft/", "Url: ''", "Url: " + web + "/webhook");
        edit("antivpn.yml", changes);
        reload();
    }

    void reload() throws Exception {
        send("antivpn reload");
        await("Reloaded successfully");
    }

    void edit(final String file, final String... pairs) throws IOException {
        final Path path = folder.resolve("plugins/Security/" + file);
        String text = Files.readString(path);
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(path, text);
    }

    String file(final String name) throws IOException {
        return Files.readString(folder.resolve("plugins/Security/" + name));
    }

    /** Sends console lines; later awaits only look at what is printed from now on. */
    void send(final String... commands) throws IOException {
        mark = lines.size();
        for (String command : commands) {
            input.write(command + "\n");
        }
        input.flush();
    }

    /** The first line since the last send that holds text, waiting for it up to 15 seconds. */
    String await(final String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (String line : lines.subList(mark, lines.size())) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return fail("No line holds '" + text + "' in:\n" + String.join("\n", lines));
    }

    /** A player joins and, after the checks had time to run, is still not kicked. */
    void stays(final String name, final String address) throws Exception {
        send("join " + name + " " + address);
        Thread.sleep(1500);
        lines.subList(mark, lines.size()).forEach(line -> assertTrue(!line.contains("[" + name + " kicked]"), line));
    }

    /** A player joins and is kicked with reason. */
    void kicked(final String name, final String address, final String reason) throws Exception {
        send("join " + name + " " + address);
        await("[" + name + " kicked] " + reason);
    }

    @Override
    public void close() throws Exception {
        process.destroyForcibly().waitFor();
    }
}

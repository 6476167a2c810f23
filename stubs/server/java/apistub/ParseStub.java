/*
 * Starts the like exchange's backend stand-in (stubs/parse: the served parse-server with the
 * exchange's cloud functions) for tests and runs, on loopback only: a PostgreSQL cluster of its own
 * in a temporary folder (Debian's postgresql package; as the postgres user when run as root) and
 * node, once a JVM, both stopped when the JVM ends. Each start empties the exchange's classes and
 * points the backend's sign-in check at the given API stand-in.
 */
package apistub;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class ParseStub {
    private static final String URL_PROPERTY = "exchange.backend.url";
    private static final String API_FILE_PROPERTY = "exchange.backend.api-file";
    private static final String MASTER_KEY = "exchange-master-key";
    private static final String[] CLASSES = {"_Session", "_User", "Wallet", "Order", "Completion", "AppInstall", "Payment"};

    private ParseStub() {
    }

    /** The backend's URL ("http://127.0.0.1:<port>/parse/"), emptied and signing in through the given API stand-in. */
    public static synchronized String start(ApiStub api) {
        try {
            if (System.getProperty(URL_PROPERTY) == null) launch();
            Files.write(new File(System.getProperty(API_FILE_PROPERTY)).toPath(), api.url().getBytes(StandardCharsets.UTF_8));
            for (String name : CLASSES) master("DELETE", "purge/" + name, null);
            return System.getProperty(URL_PROPERTY);
        } catch (Exception e) {
            throw new IllegalStateException("the exchange backend did not start", e);
        }
    }

    /** A request to the backend with the master key; the answer, or {"code", "error"} when refused. */
    public static JSONObject master(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY) + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void launch() throws Exception {
        File dir = Files.createTempDirectory("exchange-backend").toFile();
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root) run("chown", "postgres", dir.getPath());
        String bin = postgresBin();
        int pgPort = freePort();
        File data = new File(dir, "data");
        run(asPostgres(root, bin + "/initdb", "-D", data.getPath(), "-U", "postgres", "-A", "trust", "-N"));
        run(asPostgres(root, bin + "/pg_ctl", "-D", data.getPath(), "-l", new File(dir, "postgres.log").getPath(), "-w", "start",
                "-o", "-c listen_addresses=127.0.0.1 -p " + pgPort + " -k " + dir.getPath() + " -F"));
        File apiFile = new File(dir, "api-url");
        Files.write(apiFile.toPath(), new byte[0]);
        int port = freePort();
        File log = new File(dir, "backend.log");
        ProcessBuilder builder = new ProcessBuilder("node", "index.js")
                .directory(new File(System.getProperty("basedir", "."), "stubs/parse"))
                .redirectErrorStream(true).redirectOutput(log);
        builder.environment().put("PARSE_PORT", Integer.toString(port));
        builder.environment().put("PARSE_MASTER_KEY", MASTER_KEY);
        builder.environment().put("DATABASE_URI", "postgres://postgres@127.0.0.1:" + pgPort + "/postgres");
        builder.environment().put("VK_API_URL_FILE", apiFile.getPath());
        Process node = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            node.destroy();
            try {
                run(asPostgres(root, bin + "/pg_ctl", "-D", data.getPath(), "-m", "immediate", "stop"));
                run("rm", "-rf", dir.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        long end = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("ready ")) {
            if (!node.isAlive() || System.currentTimeMillis() > end)
                throw new IllegalStateException("node: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            Thread.sleep(50);
        }
        System.setProperty(API_FILE_PROPERTY, apiFile.getPath());
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + port + "/parse/");
    }

    /** Debian's server programs: /usr/lib/postgresql/<version>/bin, the newest version. */
    private static String postgresBin() {
        String[] versions = new File("/usr/lib/postgresql").list();
        if (versions == null || versions.length == 0) throw new IllegalStateException("PostgreSQL is not installed");
        Arrays.sort(versions, (a, b) -> Integer.parseInt(b.replaceAll("\\D", "0")) - Integer.parseInt(a.replaceAll("\\D", "0")));
        return "/usr/lib/postgresql/" + versions[0] + "/bin";
    }

    private static String[] asPostgres(boolean root, String... command) {
        if (!root) return command;
        List<String> all = new ArrayList<>(Arrays.asList("runuser", "-u", "postgres", "--"));
        all.addAll(Arrays.asList(command));
        return all.toArray(new String[0]);
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + ": " + out);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

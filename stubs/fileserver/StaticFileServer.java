package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's file host and the ad server: a static file server on this machine.
 * It serves the files of one folder, answers "Range: bytes=a-b" with 206 and Content-Range
 * (or as rangeStatus says), ignores query strings and answers 404 for a missing file. Every request is printed and kept
 * in requests as "GET /path range".
 *
 * Run on its own: java stubs/fileserver/StaticFileServer.java FOLDER [PORT]
 */
public class StaticFileServer implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final HttpServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Pause after each 64 KiB sent but the last, to make a download slow enough to interrupt. */
    public volatile int chunkDelayMillis = 0;
    /**
     * What a ranged request gets: 206 and the range, 200 and the whole file (a server that ignores
     * ranges), or any other status alone.
     */
    public volatile int rangeStatus = 206;

    public StaticFileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The url that serves the file at this path under the folder. */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String request = exchange.getRequestMethod() + " " + path + (range == null ? "" : " " + range);
        requests.add(request);
        System.out.println("StaticFileServer: " + request);
        try {
            File file = new File(root, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (range != null && rangeStatus != 206 && rangeStatus != 200) {
                exchange.sendResponseHeaders(rangeStatus, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            Matcher matcher = range == null || rangeStatus == 200 ? null : RANGE.matcher(range.trim());
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            RandomAccessFile input = new RandomAccessFile(file, "r");
            OutputStream output = exchange.getResponseBody();
            try {
                input.seek(start);
                byte[] buffer = new byte[64 * 1024];
                while (count > 0) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                    count -= read;
                    if (chunkDelayMillis > 0 && count > 0) {
                        output.flush();
                        Thread.sleep(chunkDelayMillis);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                input.close();
                output.close();
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/fileserver/StaticFileServer.java FOLDER [PORT]");
            System.exit(2);
        }
        StaticFileServer server = new StaticFileServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("StaticFileServer: serving " + new File(args[0]).getAbsolutePath() + " at http://127.0.0.1:" + server.getPort() + "/");
    }
}

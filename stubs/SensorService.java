// Stand-in for the Sensor Collection Service, the server that commands real sensor networks, which
// can't be had here. It answers the demo's requests over HTTP, computing each answer from the
// readings in stubs/readings.csv. Start it from the project's root: java stubs/SensorService.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

public class SensorService {

    private static String[] header;

    /** Every reading, oldest first, keyed by the columns of the file's header. */
    private static List<Map<String, String>> readings = new ArrayList<Map<String, String>>();

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Path.of("stubs", "readings.csv"));
        header = lines.get(0).split(",");
        for (String line : lines.subList(1, lines.size())) {
            Map<String, String> reading = new LinkedHashMap<String, String>();
            String[] cells = line.split(",");
            for (int i = 0; i < header.length; i++) {
                reading.put(header[i], cells[i]);
            }
            readings.add(reading);
        }
        readings.sort(Comparator.comparing(reading -> reading.get("time")));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scs", SensorService::handle);
        // A stream being sent must not hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SensorService on http://localhost:" + port + "/scs");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        try {
            String request = query.get("request");
            if ("historicObservation".equals(request)) {
                sendObservations(exchange, readings, 0);
            }
            else if (request.startsWith("getObservation") && query.get("property") == null) {
                // An observation request with no property is the streaming one.
                sendObservations(exchange, readings, 200);
            }
            else if (request.startsWith("getObservation")) {
                sendObservations(exchange, observations(query), 0);
            }
            else if (request.endsWith("Description")) {
                List<Map<String, String>> own = readingsOf("nodeid", query.get("id"));
                if (own.isEmpty()) {
                    throw new NoSuchElementException("No sensor with id " + query.get("id"));
                }
                send(exchange, 200, "getDescription".equals(request) ? describeSensor(own)
                        : describePlatform(own.get(0).get("network")));
            }
            else {
                throw new IllegalArgumentException("Unknown request: " + request);
            }
        }
        catch (RuntimeException ex) {
            send(exchange, ex instanceof NoSuchElementException ? 404 : 400, ex.getMessage());
        }
    }

    /**
     * The readings of the request's network and sensor type whose property compares with the value
     * by the operator, within the duration's minutes of the newest reading and no closer together
     * per node than the frequency's milliseconds, when those are given.
     */
    private static List<Map<String, String>> observations(Map<String, String> query) {
        long value = number(query, "value");
        String operator = query.get("operator");
        LocalDateTime since = LocalDateTime.MIN;
        if (query.containsKey("observationDuration")) {
            since = time(readings.get(readings.size() - 1)).
                    minusMinutes(number(query, "observationDuration"));
        }
        long frequency = query.containsKey("frequency") ? number(query, "frequency") : 0;
        Map<String, LocalDateTime> lastKept = new HashMap<String, LocalDateTime>();
        List<Map<String, String>> kept = new ArrayList<Map<String, String>>();
        for (Map<String, String> reading : readingsOf("network", query.get("networkType"))) {
            int order = Double.compare(Double.parseDouble(reading.get(query.get("property"))), value);
            boolean matches = "=".equals(operator) ? order == 0 : "<".equals(operator) ? order < 0
                    : ">".equals(operator) ? order > 0 : "!=".equals(operator) && order != 0;
            LocalDateTime time = time(reading);
            LocalDateTime last = lastKept.get(reading.get("nodeid"));
            if (matches && reading.get("sensor").equals(query.get("sensorType"))
                    && !time.isBefore(since)
                    && (last == null || Duration.between(last, time).toMillis() >= frequency)) {
                lastKept.put(reading.get("nodeid"), time);
                kept.add(reading);
            }
        }
        return kept;
    }

    /** The node's id, sensor type and network, what it measures, and its readings' count and span. */
    private static String describeSensor(List<Map<String, String>> own) {
        Map<String, String> first = own.get(0);
        return "<sensorDescription>\n  <id>" + first.get("nodeid") + "</id>\n  <sensorType>"
                + first.get("sensor") + "</sensorType>\n  <networkType>" + first.get("network")
                + "</networkType>\n  <properties>" + String.join(" ", List.of(header).subList(4, header.length))
                + "</properties>\n  <readings>" + own.size() + "</readings>\n  <firstTime>"
                + first.get("time") + "</firstTime>\n  <lastTime>" + own.get(own.size() - 1).get("time")
                + "</lastTime>\n</sensorDescription>";
    }

    /** The network and every node on it with its sensor type. */
    private static String describePlatform(String network) {
        StringBuilder answer = new StringBuilder("<platformDescription>\n  <networkType>" + network
                + "</networkType>\n");
        Set<String> nodes = new HashSet<String>();
        for (Map<String, String> reading : readingsOf("network", network)) {
            if (nodes.add(reading.get("nodeid"))) {
                answer.append("  <node><id>" + reading.get("nodeid") + "</id><sensorType>"
                        + reading.get("sensor") + "</sensorType></node>\n");
            }
        }
        return answer + "</platformDescription>";
    }

    private static List<Map<String, String>> readingsOf(String column, String value) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> reading : readings) {
            if (reading.get(column).equals(value)) {
                found.add(reading);
            }
        }
        return found;
    }

    /**
     * Sends one observation element per reading, each flushed as it is written, pausing the given
     * milliseconds between them.
     */
    private static void sendObservations(HttpExchange exchange, List<Map<String, String>> list,
                                         long pause) throws IOException {
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write("<observations>\n".getBytes(StandardCharsets.UTF_8));
            for (Map<String, String> reading : list) {
                StringBuilder element = new StringBuilder("<observation>");
                for (String column : header) {
                    if (!"network".equals(column) && !"sensor".equals(column)) {
                        element.append("<" + column + ">" + reading.get(column) + "</" + column + ">");
                    }
                }
                out.write((element + "</observation>\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                LockSupport.parkNanos(pause * 1000000);
            }
            out.write("</observations>\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static long number(Map<String, String> query, String name) {
        try {
            return Long.parseLong(query.get(name));
        }
        catch (NumberFormatException ex) {
            throw new IllegalArgumentException(name + " is not a number: " + query.get(name));
        }
    }

    private static LocalDateTime time(Map<String, String> reading) {
        return LocalDateTime.parse(reading.get("time"));
    }
}

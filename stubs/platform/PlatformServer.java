/*
 * Stand-in for the tracker platform's server (the one that commands the GPS devices), which is not
 * rebuilt here. It keeps in memory the accounts, devices, sent commands and warnings of a small
 * data file and answers, over HTTP GET on loopback, the four calls the app makes:
 * GetDeviceSetInfo, SendCommandByAPP, GetResponse and GetNewWarn. Every reply is computed from
 * what it holds and from the request.
 *
 * Run from the project's root: java stubs/platform/PlatformServer.java [data file] [port]
 * (defaults: stubs/platform/data.properties and 8686, the port of the app's server_address).
 */
package platform;

import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PlatformServer {
    public static final int PORT = 8686;
    static final String[] SETTINGS = {"bmd", "centerPhone", "uploadTime", "movealm", "remove", "senalm"};
    /** The setting each settings command changes on a device that answers. */
    static final Map<String, String> COMMAND_SETTING = Map.of("CENTER", "centerPhone", "UR", "centerPhone",
            "UPLOAD", "uploadTime", "WKMD", "uploadTime", "WHITELIST1", "bmd", "REMOVE", "remove",
            "SENALM", "senalm", "MOVEALM", "movealm");

    public static class Device {
        public String name;
        public int model;
        public boolean online, answers;
        public final Map<String, String> settings = new LinkedHashMap<>();
    }

    public static class Command {
        public int deviceId;
        public String type, parameter;
    }

    static class Warning {
        int deviceId;
        String text, time;
    }

    final Map<Integer, List<Integer>> accounts = new HashMap<>();
    public final Map<Integer, Device> devices = new HashMap<>();
    /** The commands sent, the id of each being its place in this list plus one. */
    public final List<Command> commands = new ArrayList<>();
    final TreeMap<Integer, Warning> warnings = new TreeMap<>();
    /** Each request received: its parameters, and its method under "method". */
    public final List<Map<String, String>> received = new ArrayList<>();
    private HttpServer server;

    /**
     * Reads the data file: account.ID = its device ids; device.ID.name, .model, .online, .answers
     * and one line a setting; warn.ID = deviceID|text|time.
     */
    public PlatformServer(String dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader in = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            String value = data.getProperty(key).trim();
            int id = Integer.parseInt(parts[1]);
            if (parts[0].equals("account")) {
                List<Integer> ids = new ArrayList<>();
                for (String deviceId : value.split(","))
                    ids.add(Integer.parseInt(deviceId.trim()));
                accounts.put(id, ids);
            } else if (parts[0].equals("device")) {
                Device device = devices.computeIfAbsent(id, k -> new Device());
                switch (parts[2]) {
                    case "name": device.name = value; break;
                    case "model": device.model = Integer.parseInt(value); break;
                    case "online": device.online = value.equals("1"); break;
                    case "answers": device.answers = value.equals("1"); break;
                    default: device.settings.put(parts[2], value);
                }
            } else if (parts[0].equals("warn")) {
                String[] fields = value.split("\\|");
                Warning warning = new Warning();
                warning.deviceId = Integer.parseInt(fields[0].trim());
                warning.text = fields[1].trim();
                warning.time = fields[2].trim();
                warnings.put(id, warning);
            }
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
            String reply = answer(exchange.getRequestURI().getPath().substring(1), query);
            byte[] body = (reply == null ? "unknown method" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String answer(String method, Map<String, String> query) {
        Map<String, String> request = new HashMap<>(query);
        request.put("method", method);
        received.add(request);
        switch (method) {
            case "GetDeviceSetInfo": {
                Device device = devices.get(number(query.get("DeviceID")));
                if (device == null)
                    return "{\"state\":1}";
                StringBuilder reply = new StringBuilder("{\"state\":0");
                for (String setting : SETTINGS)
                    reply.append(",\"").append(setting).append("\":").append(quote(device.settings.getOrDefault(setting, "")));
                return reply.append('}').toString();
            }
            case "SendCommandByAPP": {
                int deviceId = number(query.get("DeviceID"));
                Device device = devices.get(deviceId);
                if (device == null)
                    return "-1";
                if (!device.online)
                    return "-2";
                Command command = new Command();
                command.deviceId = deviceId;
                command.type = query.getOrDefault("CommandType", "");
                command.parameter = query.getOrDefault("Paramter", "");
                commands.add(command);
                String setting = COMMAND_SETTING.get(command.type);
                if (device.answers && setting != null)
                    device.settings.put(setting, command.parameter);
                return String.valueOf(commands.size());
            }
            case "GetResponse": {
                int commandId = number(query.get("CommandID"));
                if (commandId < 1 || commandId > commands.size())
                    return "{\"state\":2002}";
                Device device = devices.get(commands.get(commandId - 1).deviceId);
                return "{\"state\":0,\"isResponse\":" + (device.answers ? 1 : 0) + "}";
            }
            case "GetNewWarn": {
                int id = number(query.get("ID"));
                List<Integer> deviceIds = number(query.get("TypeID")) == 0
                        ? accounts.getOrDefault(id, List.of()) : List.of(id);
                int lastId = number(query.get("LastID"));
                int newest = 0;
                for (Map.Entry<Integer, Warning> entry : warnings.entrySet()) {
                    Warning warning = entry.getValue();
                    if (!deviceIds.contains(warning.deviceId))
                        continue;
                    if (entry.getKey() > lastId)
                        return "{\"state\":0,\"id\":" + entry.getKey() + ",\"deviceID\":" + warning.deviceId
                                + ",\"warnTxt\":" + quote(warning.text) + ",\"warnTime\":" + quote(warning.time) + "}";
                    newest = entry.getKey();
                }
                return "{\"state\":1,\"id\":" + newest + "}";
            }
            default:
                return null;
        }
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < ' ')
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        PlatformServer platform = new PlatformServer(args.length > 0 ? args[0] : "stubs/platform/data.properties");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        platform.start(port);
        System.out.println("Platform stand-in listening on http://127.0.0.1:" + port + "/");
    }
}

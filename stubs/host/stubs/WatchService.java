// Stand-in for the watch web service (UserServer.asmx): keeps per-account state seeded from a JSON data file and answers the app's methods from it.
package stubs;

/*
 * Data file (JSON; Gson reads it leniently, so // comments are allowed):
 * {
 *   "apk": { "versionCode": 2, "name": "watch-app", "content": "any text" },
 *       -- ApkCheckUpdate(currentVersion) answers http://127.0.0.1:<port>/apk/<name>.apk when
 *          versionCode > currentVersion, else 已是最新版本; GET /apk/<name>.apk serves the
 *          UTF-8 bytes of "content".
 *   "accounts": [ {
 *     "tsn": "1234567890", "password": "123456", "productType": 1,   (7 = watch settings screen)
 *     "online": true, "battery": 80 (0-100, -1 = charging), "watchPhone": "13800000000",
 *     "location": { LocationEntity fields: "GPSTime", "OnlineTime", "Status" (contains 卫星定位
 *                   for GPS, anything else = LBS), "GLa", "GLo", "La", "Lo", "GeoInfo" },
 *                 -- "Tsn", "Id" and "IsOnline" (在线/离线, from "online") are filled in on reply;
 *                    no "location" = GetLoactionLastNyTsn answers "" (no position yet).
 *     "heartRates": [68, 72],          oldest first; GetHeartRate answers "<latest>,<previous>"
 *     "tracks": [ RouteEntity fields: "StartTime", "EndTime", "Location" ("origin:end"),
 *                 "Coordinates" ("<n>:<lng>,<lat>;" records, <n> without ':'),
 *                 "ElapsedTime" (optional, computed when absent) ],
 *     "messages": [ MessageEntity fields: "ID", "terminalId", "tsn" (filled in when absent),
 *                   "alarmType", "alarmStr", "date", "gpsTime", "enabled", "geo",
 *                   plus "acked": true|false (default false; GetPostAndroidAlarm sets it) ],
 *     "fence": { SafezoneEntity fields: "ID", "Efname", "Eptype" (1 in, 2 out, 3 both),
 *                "Loandlastr" ("lat,lng;lat,lng;..."), "Status" (fence alarm switch "0"/"1") },
 *     "relations": ["7654321098"],     tsns of associated accounts (must exist in the file)
 *     "profile": { "Name", "Sex", "Age", "Height", "Weight", "Phone" },
 *     "settings": {                    any key left out takes the default shown
 *       "alarmMode": 1, "alarmModeName": "app", "workMode": 1, "workModeName": "normal",
 *       "talkMode": 0, "talkModeName": "call", "gpsInterval": 300 (seconds),
 *       "clock": "0,07:00:00,12345" (state,HH:mm:ss,day digits 1-7), "clockDisplay": 0,
 *       "heartInterval": "10", "posInterval": "10", "antiDrop": 0, "bluetooth": 0,
 *       "flowers": 0, "studyTime": "0800-1130,1400-1700", "studySwitch": 0,
 *       "sos": "" ("p1,p2,p3"), "sosNames": "" ("n1,n2,n3") }
 *   } ]
 * }
 * Times are "yyyy-MM-dd HH:mm:ss". Any string value anywhere in an account written as a relative
 * time -- a sign and one or more number+unit parts, units d h m s, e.g. "-2h", "-1d", "-2h30m" --
 * is replaced at start by now plus that offset in that format.
 * The service adds to the live state: "sentSms" (SetPhoneMessage), "displayMessages"
 * (SetPhoneMessageShow), "audio" (UpAudio clips: tsn, AddTime, StrAndroidURL, strIosURL, strStr
 * as sent, bytes; a post lacking one of those parameters answers HTTP 500 "Missing parameter").
 * Accounts made by UserRegister start offline with default settings.
 * A tsn the service doesn't know gets 设备不存在 from the reads of one value and from
 * GetLoactionLastNyTsn, and "" (no list) from GetTerminalRelationList, GetAlarm4MNew*,
 * GetTrajectoryLocation. A text setting whose live value is JSON null (e.g. "sos" before any
 * guardian number) is answered as null.
 * Watch commands (methods the watch itself must carry out) answer 设备不在线 while "online" is
 * false. SetCloseWatch turns the watch offline; ResetBytsn restores the seeded "settings";
 * HandGPS stamps the location's GPSTime/OnlineTime with now.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchService {

	static final String PATH = "/Services/UserServer.asmx/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern RELATIVE = Pattern.compile("[+-](\\d+[dhms])+");
	private static final Pattern RELATIVE_PART = Pattern.compile("(\\d+)([dhms])");

	private final HttpServer server;
	final Map<String, JsonObject> accounts = new LinkedHashMap<>();
	final Map<String, JsonObject> seedSettings = new HashMap<>();
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	JsonObject apk = new JsonObject();
	private final WatchMethods methods = new WatchMethods(this);

	private final File dataFile;

	private WatchService(int port, File dataFile) throws IOException {
		this.dataFile = dataFile;
		load(dataFile);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handleMethod);
		server.createContext("/apk/", this::handleApk);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static WatchService start(int port, File dataFile) {
		try {
			return new WatchService(port, dataFile);
		} catch (IOException e) {
			throw new RuntimeException("WatchService could not start: " + e.getMessage(), e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	/** Live mutable state of that account, or null when the tsn is unknown. */
	public JsonObject watch(String tsn) {
		synchronized (this) {
			return accounts.get(tsn);
		}
	}

	/** Seeds the state again from the data file and forgets the calls received. */
	public synchronized void reset() {
		accounts.clear();
		seedSettings.clear();
		calls.clear();
		try {
			load(dataFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Live state of the offered apk ("versionCode", "name", "content"). */
	public synchronized JsonObject apk() {
		return apk;
	}

	/** Method names received, in order (including unknown ones). */
	public List<String> calls() {
		return calls;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: WatchService <data.json> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		WatchService service = start(port, new File(args[0]));
		System.out.println(service.baseUrl());
		Thread.currentThread().join();
	}

	// ---- data ----

	private void load(File dataFile) throws IOException {
		JsonObject root;
		try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		}
		if (root.has("apk")) {
			apk = root.getAsJsonObject("apk");
		}
		LocalDateTime now = LocalDateTime.now();
		JsonArray list = root.has("accounts") ? root.getAsJsonArray("accounts") : new JsonArray();
		for (JsonElement e : list) {
			JsonObject acc = resolveTimes(e, now).getAsJsonObject();
			String tsn = acc.get("tsn").getAsString();
			completeAccount(acc);
			seedSettings.put(tsn, acc.getAsJsonObject("settings").deepCopy());
			accounts.put(tsn, acc);
		}
	}

	/** Fills in every part an account may leave out. */
	static void completeAccount(JsonObject acc) {
		String tsn = acc.get("tsn").getAsString();
		defaultValue(acc, "password", new JsonPrimitive(""));
		defaultValue(acc, "productType", new JsonPrimitive(1));
		defaultValue(acc, "online", new JsonPrimitive(false));
		defaultValue(acc, "battery", new JsonPrimitive(100));
		defaultValue(acc, "watchPhone", new JsonPrimitive(""));
		defaultValue(acc, "heartRates", new JsonArray());
		defaultValue(acc, "tracks", new JsonArray());
		defaultValue(acc, "messages", new JsonArray());
		defaultValue(acc, "relations", new JsonArray());
		defaultValue(acc, "sentSms", new JsonArray());
		defaultValue(acc, "displayMessages", new JsonArray());
		defaultValue(acc, "audio", new JsonArray());
		defaultValue(acc, "profile", new JsonObject());
		defaultValue(acc, "fence", new JsonObject());
		defaultValue(acc, "settings", new JsonObject());

		JsonObject fence = acc.getAsJsonObject("fence");
		defaultValue(fence, "ID", new JsonPrimitive(1));
		defaultValue(fence, "Efname", new JsonPrimitive(""));
		defaultValue(fence, "Eptype", new JsonPrimitive("3"));
		defaultValue(fence, "Loandlastr", new JsonPrimitive(""));
		defaultValue(fence, "Status", new JsonPrimitive("0"));

		for (JsonElement m : acc.getAsJsonArray("messages")) {
			JsonObject msg = m.getAsJsonObject();
			defaultValue(msg, "tsn", new JsonPrimitive(tsn));
			defaultValue(msg, "enabled", new JsonPrimitive(1));
			defaultValue(msg, "acked", new JsonPrimitive(false));
		}
		for (JsonElement t : acc.getAsJsonArray("tracks")) {
			JsonObject track = t.getAsJsonObject();
			if (!track.has("ElapsedTime")) {
				track.addProperty("ElapsedTime", elapsed(str(track, "StartTime"), str(track, "EndTime")));
			}
		}

		JsonObject s = acc.getAsJsonObject("settings");
		defaultValue(s, "alarmMode", new JsonPrimitive(1));
		defaultValue(s, "alarmModeName", new JsonPrimitive("app"));
		defaultValue(s, "workMode", new JsonPrimitive(1));
		defaultValue(s, "workModeName", new JsonPrimitive("normal"));
		defaultValue(s, "talkMode", new JsonPrimitive(0));
		defaultValue(s, "talkModeName", new JsonPrimitive("call"));
		defaultValue(s, "gpsInterval", new JsonPrimitive(300));
		defaultValue(s, "clock", new JsonPrimitive("0,07:00:00,12345"));
		defaultValue(s, "clockDisplay", new JsonPrimitive(0));
		defaultValue(s, "heartInterval", new JsonPrimitive("10"));
		defaultValue(s, "posInterval", new JsonPrimitive("10"));
		defaultValue(s, "antiDrop", new JsonPrimitive(0));
		defaultValue(s, "bluetooth", new JsonPrimitive(0));
		defaultValue(s, "flowers", new JsonPrimitive(0));
		defaultValue(s, "studyTime", new JsonPrimitive("0800-1130,1400-1700"));
		defaultValue(s, "studySwitch", new JsonPrimitive(0));
		defaultValue(s, "sos", new JsonPrimitive(""));
		defaultValue(s, "sosNames", new JsonPrimitive(""));
	}

	private static void defaultValue(JsonObject o, String key, JsonElement value) {
		if (!o.has(key) || o.get(key).isJsonNull()) {
			o.add(key, value);
		}
	}

	/** Replaces relative time strings ("-2h", "-1d", "-2h30m") by absolute times. */
	private static JsonElement resolveTimes(JsonElement e, LocalDateTime now) {
		if (e.isJsonObject()) {
			JsonObject out = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				out.add(entry.getKey(), resolveTimes(entry.getValue(), now));
			}
			return out;
		}
		if (e.isJsonArray()) {
			JsonArray out = new JsonArray();
			for (JsonElement item : e.getAsJsonArray()) {
				out.add(resolveTimes(item, now));
			}
			return out;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
				&& RELATIVE.matcher(e.getAsString()).matches()) {
			String s = e.getAsString();
			long seconds = 0;
			Matcher m = RELATIVE_PART.matcher(s);
			while (m.find()) {
				long n = Long.parseLong(m.group(1));
				switch (m.group(2)) {
				case "d": seconds += n * 86400; break;
				case "h": seconds += n * 3600; break;
				case "m": seconds += n * 60; break;
				default: seconds += n; break;
				}
			}
			if (s.startsWith("-")) {
				seconds = -seconds;
			}
			return new JsonPrimitive(now.plusSeconds(seconds).format(TIME));
		}
		return e;
	}

	static String elapsed(String start, String end) {
		LocalDateTime s = parseTime(start);
		LocalDateTime e = parseTime(end);
		if (s == null || e == null) {
			return "--";
		}
		long minutes = Duration.between(s, e).toMinutes();
		return minutes >= 60 ? (minutes / 60) + "小时" + (minutes % 60) + "分钟" : minutes + "分钟";
	}

	static LocalDateTime parseTime(String s) {
		if (s == null) {
			return null;
		}
		try {
			return LocalDateTime.parse(s.trim(), TIME);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	// ---- HTTP ----

	private void handleMethod(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestURI().getPath().substring(PATH.length());
			calls.add(method);
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				send(ex, 405, "{\"Message\":\"POST only\"}", "application/json; charset=utf-8");
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> params = (type != null && type.contains("json")) || body.trim().startsWith("{")
					? jsonParams(body) : formParams(body);
			JsonElement d;
			synchronized (this) {
				d = methods.call(method, params);
			}
			if (d == null) {
				JsonObject err = new JsonObject();
				err.addProperty("Message", "Unknown web method " + method + ".");
				send(ex, 500, err.toString(), "application/json; charset=utf-8");
				return;
			}
			JsonObject reply = new JsonObject();
			reply.add("d", d);
			send(ex, 200, reply.toString(), "application/json; charset=utf-8");
		} catch (RuntimeException e) {
			JsonObject err = new JsonObject();
			err.addProperty("Message", String.valueOf(e));
			send(ex, 500, err.toString(), "application/json; charset=utf-8");
		}
	}

	private void handleApk(HttpExchange ex) throws IOException {
		String name = str(apk, "name");
		String path = ex.getRequestURI().getPath();
		if (name == null || !path.equals("/apk/" + name + ".apk")) {
			send(ex, 404, "not found", "text/plain; charset=utf-8");
			return;
		}
		String content = str(apk, "content");
		byte[] bytes = (content == null ? "" : content).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> jsonParams(String body) {
		Map<String, String> params = new HashMap<>();
		if (body.trim().isEmpty()) {
			return params;
		}
		JsonObject o = JsonParser.parseString(body).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			JsonElement v = e.getValue();
			params.put(e.getKey(), v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
		}
		return params;
	}

	private static Map<String, String> formParams(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return params;
	}

}

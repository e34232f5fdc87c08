// The methods of the watch web-service stand-in (WatchService): each reads or changes the account state and builds the "d" value the app's caller parses.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class WatchMethods {

	static final String NO_ACCOUNT = "设备不存在";
	static final String BAD_LOGIN = "用户名或密码错误";
	static final String OFFLINE = "设备不在线";
	static final String BAD_PARAM = "参数错误";
	static final String SET_OK = "设置成功";
	static final String SENT_OK = "发送成功";
	static final String UPDATE_OK = "更新成功";
	static final String UPDATE_FAIL = "更新失败";

	private final WatchService service;

	WatchMethods(WatchService service) {
		this.service = service;
	}

	/** The "d" value for that method, or null when the method is not one the app calls. */
	JsonElement call(String method, Map<String, String> p) {
		switch (method) {
		// ---- accounts ----
		case "UserLoginStr": {
			JsonObject a = service.accounts.get(p(p, "userName"));
			return text(a != null && p(p, "psw").equals(WatchService.str(a, "password")) ? "登录成功" : BAD_LOGIN);
		}
		case "UserRegister": {
			String tsn = p(p, "userName").trim();
			String psw = p(p, "psw");
			if (tsn.isEmpty() || psw.isEmpty()) {
				return text("用户名或密码不能为空");
			}
			if (service.accounts.containsKey(tsn)) {
				return text("该设备号已注册");
			}
			JsonObject a = new JsonObject();
			a.addProperty("tsn", tsn);
			a.addProperty("password", psw);
			WatchService.completeAccount(a);
			service.seedSettings.put(tsn, a.getAsJsonObject("settings").deepCopy());
			service.accounts.put(tsn, a);
			return text("注册成功");
		}
		case "UpdatePassword": {
			JsonObject a = service.accounts.get(p(p, "username"));
			if (a == null || !p(p, "formerpassword").equals(WatchService.str(a, "password"))) {
				return text("原密码错误");
			}
			if (p(p, "newspassword").isEmpty()) {
				return text(UPDATE_FAIL);
			}
			a.addProperty("password", p(p, "newspassword"));
			return text(UPDATE_OK);
		}
		case "GetProductTypeByName": {
			JsonObject a = acc(p);
			return text(a == null ? NO_ACCOUNT : a.get("productType").getAsString());
		}
		case "GetMemberInfo": {
			JsonObject a = service.accounts.get(p(p, "MemberName"));
			if (a == null) {
				return text("");
			}
			JsonObject prof = a.getAsJsonObject("profile");
			JsonObject u = new JsonObject();
			u.addProperty("Name", WatchService.str(prof, "Name"));
			u.addProperty("Sex", WatchService.str(prof, "Sex"));
			u.addProperty("Age", num(prof, "Age"));
			u.addProperty("Height", num(prof, "Height"));
			u.addProperty("Weight", num(prof, "Weight"));
			u.addProperty("Phone", WatchService.str(prof, "Phone"));
			return text(u.toString());
		}
		case "UpdateMember": {
			JsonObject a = service.accounts.get(p(p, "MemberName"));
			if (a == null) {
				return text(UPDATE_FAIL);
			}
			JsonObject prof = a.getAsJsonObject("profile");
			prof.addProperty("Name", p(p, "Name"));
			prof.addProperty("Sex", p(p, "Sex"));
			prof.addProperty("Age", intOr0(p(p, "Age")));
			prof.addProperty("Height", intOr0(p.containsKey("height") ? p(p, "height") : p(p, "Height")));
			prof.addProperty("Weight", intOr0(p(p, "Weight")));
			prof.addProperty("Phone", p(p, "Phone"));
			return text(UPDATE_OK);
		}
		case "GetWatchPhone": {
			JsonObject a = acc(p);
			return text(a == null ? NO_ACCOUNT : a.get("watchPhone").getAsString());
		}
		case "SetWatchPhone": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			a.addProperty("watchPhone", p(p, "watchPhone"));
			return text(SET_OK);
		}
		case "GetTerminalRelationList": {
			JsonObject a = acc(p);
			JsonArray out = new JsonArray();
			if (a != null) {
				for (JsonElement r : a.getAsJsonArray("relations")) {
					JsonObject other = service.accounts.get(r.getAsString());
					JsonObject e = new JsonObject();
					e.addProperty("Tsn", a.get("tsn").getAsString());
					e.addProperty("RelationTsn", r.getAsString());
					e.addProperty("PassWord", other == null ? "" : WatchService.str(other, "password"));
					e.addProperty("OnlineStatus", other == null || !other.get("online").getAsBoolean() ? 0
							: settings(other).get("workMode").getAsInt() == 2 ? 2 : 1);
					out.add(e);
				}
			}
			return text(a == null ? "" : out.toString());
		}
		case "SetTerminalRelation": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			String rel = p(p, "RelationTsn");
			JsonObject other = service.accounts.get(rel);
			if (other == null || !p(p, "pwd").equals(WatchService.str(other, "password"))) {
				return text(BAD_LOGIN);
			}
			if (rel.equals(a.get("tsn").getAsString())) {
				return text("不能关联当前账号");
			}
			JsonArray rels = a.getAsJsonArray("relations");
			if (rels.contains(new JsonPrimitive(rel))) {
				return text("该账号已关联");
			}
			rels.add(rel);
			return text("添加成功");
		}
		case "DeleteTerminalRelation": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(UPDATE_FAIL);
			}
			return text(a.getAsJsonArray("relations").remove(new JsonPrimitive(p(p, "RelationTsn"))) ? UPDATE_OK : UPDATE_FAIL);
		}
		case "ApkCheckUpdate": {
			int current;
			try {
				current = Integer.parseInt(p(p, "currentVersion").trim());
			} catch (NumberFormatException e) {
				return text(BAD_PARAM);
			}
			JsonElement code = service.apk.get("versionCode");
			String name = WatchService.str(service.apk, "name");
			if (code != null && name != null && code.getAsInt() > current) {
				return text("http://127.0.0.1:" + service.getPort() + "/apk/" + name + ".apk");
			}
			return text("已是最新版本");
		}

		// ---- what the watch reports ----
		case "GetLoactionLastNyTsn": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			if (!a.has("location")) {
				return text("");
			}
			JsonObject loc = a.getAsJsonObject("location").deepCopy();
			loc.addProperty("Tsn", a.get("tsn").getAsString());
			if (!loc.has("Id")) {
				loc.addProperty("Id", 1);
			}
			if (!loc.has("Status")) {
				loc.addProperty("Status", "");
			}
			loc.addProperty("IsOnline", a.get("online").getAsBoolean() ? "在线" : "离线");
			return text(loc.toString());
		}
		case "GetBatteryBytsn": {
			JsonObject a = acc(p);
			return a == null ? text(NO_ACCOUNT) : new JsonPrimitive(a.get("battery").getAsInt());
		}
		case "GetHeartRate": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			JsonArray rates = a.getAsJsonArray("heartRates");
			int n = rates.size();
			if (n == 0) {
				return text("");
			}
			return text(n == 1 ? rates.get(0).getAsString()
					: rates.get(n - 1).getAsString() + "," + rates.get(n - 2).getAsString());
		}
		case "GetTrajectoryLocation": {
			JsonObject a = acc(p);
			JsonArray out = new JsonArray();
			LocalDateTime from = WatchService.parseTime(p(p, "starttime"));
			LocalDateTime to = WatchService.parseTime(p(p, "endtime"));
			if (a == null) {
				return text("");
			}
			if (from != null && to != null) {
				for (JsonElement t : a.getAsJsonArray("tracks")) {
					JsonObject track = t.getAsJsonObject();
					LocalDateTime s = WatchService.parseTime(WatchService.str(track, "StartTime"));
					LocalDateTime e = WatchService.parseTime(WatchService.str(track, "EndTime"));
					if (s != null && e != null && !s.isBefore(from) && !e.isAfter(to)) {
						out.add(track);
					}
				}
			}
			return text(out.toString());
		}
		case "DeleteTrack": {
			JsonObject a = acc(p);
			LocalDateTime from = WatchService.parseTime(p(p, "starttime"));
			LocalDateTime to = WatchService.parseTime(p(p, "endtime"));
			if (a != null && from != null && to != null) {
				for (Iterator<JsonElement> it = a.getAsJsonArray("tracks").iterator(); it.hasNext();) {
					JsonObject track = it.next().getAsJsonObject();
					if (from.equals(WatchService.parseTime(WatchService.str(track, "StartTime")))
							&& to.equals(WatchService.parseTime(WatchService.str(track, "EndTime")))) {
						it.remove();
						return text("删除成功");
					}
				}
			}
			return text("删除失败");
		}
		case "GetAlarm4MNew":
			return messages(acc(p), false);
		case "GetAlarm4MNewForIOSInfoList":
			return messages(acc(p), true);
		case "GetPostAndroidAlarm": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(UPDATE_FAIL);
			}
			Set<String> ids = new HashSet<>(Arrays.asList(p(p, "arrIDS").split(",")));
			for (JsonElement m : a.getAsJsonArray("messages")) {
				JsonObject msg = m.getAsJsonObject();
				if (msg.has("ID") && ids.contains(msg.get("ID").getAsString())) {
					msg.addProperty("acked", true);
				}
			}
			return text(UPDATE_OK);
		}

		// ---- fence (kept by the service, no watch needed) ----
		case "GetRailBytsn": {
			JsonObject a = acc(p);
			return text(a == null ? "" : a.getAsJsonObject("fence").toString());
		}
		case "InsertRail": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			String type = p(p, "type");
			String vertices = p(p, "loandlastr");
			if (!type.matches("[123]") || !validVertices(vertices)) {
				return text(BAD_PARAM);
			}
			JsonObject fence = a.getAsJsonObject("fence");
			fence.addProperty("Efname", p(p, "title"));
			fence.addProperty("Eptype", type);
			fence.addProperty("Loandlastr", vertices);
			return text("保存成功");
		}
		case "GetRailStateBytsn": {
			JsonObject a = acc(p);
			return a == null ? text(NO_ACCOUNT) : new JsonPrimitive(intOr0(WatchService.str(a.getAsJsonObject("fence"), "Status")));
		}
		case "UpdateRailStateBytsn": {
			JsonObject a = acc(p);
			if (a == null || !p(p, "state").matches("[01]")) {
				return text(UPDATE_FAIL);
			}
			a.getAsJsonObject("fence").addProperty("Status", p(p, "state"));
			return text(UPDATE_OK);
		}

		// ---- settings reads ----
		case "GettTerminalDetailState": {
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			JsonObject s = settings(a);
			return text(s.get("alarmMode").getAsString() + "," + s.get("workMode").getAsString() + ","
					+ s.get("talkMode").getAsString());
		}
		case "GetUploadingIntervalByTSN":
			return readText(p, "gpsInterval");
		case "GetClook":
			return readText(p, "clock");
		case "GetPosNock":
			return readInt(p, "clockDisplay");
		case "GetHearTime":
			return readText(p, "heartInterval");
		case "GetPosGpsTime":
			return readText(p, "posInterval");
		case "GetBluetoothAropAlarm":
			return readInt(p, "antiDrop");
		case "GetBluetooth":
			return readInt(p, "bluetooth");
		case "GetFlower":
			return readInt(p, "flowers");
		case "GetSleepTime":
			return readText(p, "studyTime");
		case "GetSleepTimeSwitch":
			return readInt(p, "studySwitch");
		case "GetSosByTSN":
			return readText(p, "sos");
		case "GetSosName":
			return readText(p, "sosNames");

		// ---- commands and settings the watch must take (watch online) ----
		case "HandGPS": {
			JsonObject a = acc(p);
			String refused = refuse(a);
			if (refused != null) {
				return text(refused);
			}
			if (a.has("location")) {
				String now = LocalDateTime.now().format(WatchService.TIME);
				a.getAsJsonObject("location").addProperty("GPSTime", now);
				a.getAsJsonObject("location").addProperty("OnlineTime", now);
			}
			return text(SENT_OK);
		}
		case "SetCloseWatch": {
			JsonObject a = acc(p);
			String refused = refuse(a);
			if (refused != null) {
				return text(refused);
			}
			a.addProperty("online", false);
			return text(SENT_OK);
		}
		case "ResetBytsn": {
			JsonObject a = acc(p);
			String refused = refuse(a);
			if (refused != null) {
				return text(refused);
			}
			a.add("settings", service.seedSettings.get(a.get("tsn").getAsString()).deepCopy());
			return text(SENT_OK);
		}
		case "SetPhoneMessage": {
			JsonObject a = acc(p);
			String refused = refuse(a);
			if (refused != null) {
				return text(refused);
			}
			if (p(p, "message").isEmpty()) {
				return text(BAD_PARAM);
			}
			JsonObject sms = new JsonObject();
			sms.addProperty("message", p(p, "message"));
			sms.addProperty("time", LocalDateTime.now().format(WatchService.TIME));
			a.getAsJsonArray("sentSms").add(sms);
			return text(SENT_OK);
		}
		case "SetPhoneMessageShow": {
			JsonObject a = acc(p);
			String refused = refuse(a);
			if (refused != null) {
				return text(refused);
			}
			JsonObject shown = new JsonObject();
			for (String k : new String[] { "shichang", "jiange", "cishu", "content" }) {
				shown.addProperty(k, p(p, k));
			}
			a.getAsJsonArray("displayMessages").add(shown);
			return text(SENT_OK);
		}
		case "SetAlarmPush":
			return setInt(p, "alarmPushType", "alarmMode", "[013]", "alarmPushName", "alarmModeName");
		case "SetWorkingMode":
			return setInt(p, "workingModeType", "workMode", "[012]", "workingModeName", "workModeName");
		case "SetCallingPatterns":
			return setInt(p, "callingPatternsType", "talkMode", "[01]", "callingPatternsName", "talkModeName");
		case "UpdateUploadingIntervalByTSN":
			return setInt(p, "uploadingInterval", "gpsInterval", "[1-9]\\d*", null, null);
		case "SETPosNock":
			return setInt(p, "time", "clockDisplay", "[01]", null, null);
		case "setBluetoothAropAlarm":
			return setInt(p, "on", "antiDrop", "[01]", null, null);
		case "setBluetooth":
			return setInt(p, "on", "bluetooth", "[01]", null, null);
		case "SetSleepTimeSwitch":
			return setInt(p, "on", "studySwitch", "[01]", null, null);
		case "SetFlower":
			return setInt(p, "count", "flowers", "[0-5]", null, null);
		case "SETHearTime":
			return setText(p, "time", "heartInterval", "[1-9]\\d*");
		case "SetPosGpsTime":
			return setText(p, "time", "posInterval", "[1-9]\\d*");
		case "SetSleepTime":
			return setText(p, "SleepTime", "studyTime", "\\d\\d:?\\d\\d-\\d\\d:?\\d\\d,\\d\\d:?\\d\\d-\\d\\d:?\\d\\d");
		case "SetSosName":
			return setText(p, "strSosName", "sosNames", "(?s).*");
		case "NewsSOSPhone": {
			Map<String, String> q = new java.util.HashMap<>(p);
			q.put("sos", p(p, "sos1").trim() + "," + p(p, "sos2").trim() + "," + p(p, "sos3").trim());
			return setText(q, "sos", "sos", "[^,]*,[^,]*,[^,]*");
		}
		case "SetClook": {
			String time = p(p, "clookTime").trim();
			if (time.matches("\\d:\\d\\d")) {
				time = "0" + time;
			}
			if (time.matches("\\d\\d:\\d\\d")) {
				time = time + ":00";
			}
			Map<String, String> q = new java.util.HashMap<>(p);
			q.put("clock", p(p, "clookStat") + "," + time + "," + p(p, "clookweek"));
			return setText(q, "clock", "clock", "[01],([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d,[1-7]*");
		}

		// ---- voice clip (form POST) ----
		case "UpAudio": {
			// A form post lacking a parameter fails as ASMX does: HTTP 500 (handleMethod).
			for (String k : new String[] { "tsn", "strStr", "AddTime", "StrAndroidURL", "strIosURL" }) {
				if (!p.containsKey(k)) {
					throw new IllegalArgumentException("Missing parameter: " + k + ".");
				}
			}
			JsonObject a = acc(p);
			if (a == null) {
				return text(NO_ACCOUNT);
			}
			String hex = p(p, "strStr").trim();
			if (!hex.matches("([0-9A-Fa-f]{2}\\s*)*")) {
				return text(BAD_PARAM);
			}
			JsonObject clip = new JsonObject();
			clip.addProperty("tsn", a.get("tsn").getAsString());
			clip.addProperty("AddTime", p(p, "AddTime"));
			clip.addProperty("StrAndroidURL", p(p, "StrAndroidURL"));
			clip.addProperty("strIosURL", p(p, "strIosURL"));
			clip.addProperty("strStr", p(p, "strStr"));
			clip.addProperty("bytes", hex.isEmpty() ? 0 : hex.split("\\s+").length);
			a.getAsJsonArray("audio").add(clip);
			return text("上传成功");
		}
		default:
			return null;
		}
	}

	// ---- helpers ----

	private static String p(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private JsonObject acc(Map<String, String> p) {
		return service.accounts.get(p(p, "tsn"));
	}

	private static JsonObject settings(JsonObject a) {
		return a.getAsJsonObject("settings");
	}

	private static JsonPrimitive text(String s) {
		return new JsonPrimitive(s == null ? "" : s);
	}

	private static int intOr0(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int num(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? 0 : intOr0(e.getAsString());
	}

	/** Null when the watch can take a command, else the text to answer. */
	private static String refuse(JsonObject a) {
		if (a == null) {
			return NO_ACCOUNT;
		}
		return a.get("online").getAsBoolean() ? null : OFFLINE;
	}

	private JsonElement readText(Map<String, String> p, String key) {
		JsonObject a = acc(p);
		if (a != null && settings(a).get(key).isJsonNull()) {
			return JsonNull.INSTANCE;
		}
		return text(a == null ? NO_ACCOUNT : settings(a).get(key).getAsString());
	}

	private JsonElement readInt(Map<String, String> p, String key) {
		JsonObject a = acc(p);
		return a == null ? text(NO_ACCOUNT) : new JsonPrimitive(settings(a).get(key).getAsInt());
	}

	/** A watch setting sent as a number: checked against pattern, stored as a number (and its name). */
	private JsonElement setInt(Map<String, String> p, String param, String key, String pattern,
			String nameParam, String nameKey) {
		JsonObject a = acc(p);
		String value = p(p, param).trim();
		if (a != null && !value.matches(pattern)) {
			return text(BAD_PARAM);
		}
		String refused = refuse(a);
		if (refused != null) {
			return text(refused);
		}
		settings(a).addProperty(key, Integer.parseInt(value));
		if (nameParam != null) {
			settings(a).addProperty(nameKey, p(p, nameParam));
		}
		return text(SET_OK);
	}

	/** A watch setting sent as text: checked against pattern, stored as sent. */
	private JsonElement setText(Map<String, String> p, String param, String key, String pattern) {
		JsonObject a = acc(p);
		String value = p(p, param).trim();
		if (a != null && !value.matches(pattern)) {
			return text(BAD_PARAM);
		}
		String refused = refuse(a);
		if (refused != null) {
			return text(refused);
		}
		settings(a).addProperty(key, value);
		return text(SET_OK);
	}

	private static JsonElement messages(JsonObject a, boolean all) {
		JsonArray out = new JsonArray();
		if (a != null) {
			for (JsonElement m : a.getAsJsonArray("messages")) {
				JsonObject msg = m.getAsJsonObject();
				boolean acked = msg.has("acked") && msg.get("acked").getAsBoolean();
				if (all || !acked) {
					JsonObject copy = msg.deepCopy();
					copy.remove("acked");
					out.add(copy);
				}
			}
		}
		return text(a == null ? "" : out.toString());
	}

	private static boolean validVertices(String s) {
		if (s.isEmpty()) {
			return false;
		}
		for (String v : s.split(";")) {
			String[] ll = v.split(",");
			if (ll.length != 2) {
				return false;
			}
			try {
				Double.parseDouble(ll[0].trim());
				Double.parseDouble(ll[1].trim());
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return true;
	}
}

// Stand-in for the backend SOAP services (openapiv3.asmx and pay.asmx, which also command the GPS devices):
// answers every method the app calls from stubs/server/data.json and keeps what the calls change in memory.
package com.fw.gps.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String DEFAULT_WARN = "1-1-1-1-1-1-1-1-1-1-1-1-1";
	/** Commands every device takes besides those of its model's format. */
	private static final String[] PLAIN = { "CR", "REC", "REMIND", "WKMD", "UR", "ZD", "AA", "CQ", "OFF" };
	/** The stand-in device answers an online device's command this long after it was sent. */
	private static final long ANSWER_MS = 2000;

	private static HttpServer server;
	private static int port;
	private static JSONObject data;
	private static List<String> calls = new ArrayList<String>();
	/** Every SendCommandByAPP for a known device: id (0 when refused), deviceID, command, param, sent (ms), time, result, answered. */
	private static List<JSONObject> records = new ArrayList<JSONObject>();
	/** Voice files by voice id; data-file voices get silent AMR frames of their length. */
	private static Map<Integer, byte[]> voiceFiles = new HashMap<Integer, byte[]>();
	private static int nextCommandId;

	public static synchronized int start() {
		if (server != null) {
			return port;
		}
		reset();
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		port = server.getAddress().getPort();
		System.setProperty("rsgps.server", "127.0.0.1:" + port);
		return port;
	}

	public static synchronized void reset() {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"), "stubs/server/data.json")), "UTF-8"));
			calls.clear();
			records.clear();
			voiceFiles.clear();
			nextCommandId = 1;
			JSONArray voices = data.getJSONArray("voices");
			for (int i = 0; i < voices.length(); i++) {
				voiceFiles.put(voices.getJSONObject(i).getInt("id"), silentAmr(voices.getJSONObject(i).getInt("length")));
			}
		} catch (Exception e) {
			throw new RuntimeException("cannot load stubs/server/data.json", e);
		}
	}

	/** A new warning for the device, now; returns its id. */
	public static synchronized int addWarning(int deviceId, String text) {
		try {
			JSONArray warnings = data.getJSONArray("warnings");
			int id = maxId(warnings) + 1;
			warnings.put(new JSONObject().put("id", id).put("deviceID", deviceId).put("warnTxt", text).put("warnTime", now()));
			return id;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new voice of the device, now, 3 s long; source "1" from the device, "0" from the user. Returns its id. */
	public static synchronized int addVoice(int deviceId, String source) {
		return storeVoice(deviceId, source, 3, silentAmr(3));
	}

	/** The device stays online but never answers the commands sent to it (until reset). */
	public static synchronized void setSilent(int deviceId, boolean silent) {
		try {
			device(deviceId).put("silent", silent);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void setOnline(int deviceId, boolean online) {
		try {
			device(deviceId).put("online", online);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The last SendCommandByAPP since the last reset as "CommandType Paramter" (as received), or null. */
	public static synchronized String lastCommand() {
		return records.isEmpty() ? null
				: records.get(records.size() - 1).optString("command") + " " + records.get(records.size() - 1).optString("param");
	}

	/** Method names received since the last reset, in order. */
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	// ---------------------------------------------------------------- HTTP

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + port;
		}
		byte[] body;
		String type;
		int code = 200;
		try {
			if ("POST".equals(ex.getRequestMethod()) && (path.equals("/openapiv3.asmx") || path.equals("/pay.asmx"))) {
				type = "text/xml; charset=utf-8";
				Element method = methodElement(ex.getRequestBody());
				Map<String, String> p = new HashMap<String, String>();
				for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						p.put(n.getLocalName(), n.getTextContent());
					}
				}
				String m = method.getLocalName();
				String result = answer(m, p, host);
				if (result == null) {
					code = 500;
					body = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Unknown method " + esc(m)
							+ "</faultstring></soap:Fault>");
				} else {
					body = envelope("<" + m + "Response xmlns=\"http://tempuri.org/\"><" + m + "Result>" + esc(result) + "</" + m
							+ "Result></" + m + "Response>");
				}
			} else if ("GET".equals(ex.getRequestMethod()) && path.equals("/update.apk")) {
				type = "application/vnd.android.package-archive";
				body = updateFile();
			} else if ("GET".equals(ex.getRequestMethod()) && path.matches("/voice/\\d+\\.amr") && voice(path) != null) {
				type = "audio/amr";
				body = voice(path);
			} else {
				type = "text/plain";
				code = 404;
				body = "not found".getBytes("UTF-8");
			}
		} catch (Exception e) {
			type = "text/plain";
			code = 500;
			body = String.valueOf(e).getBytes("UTF-8");
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Element methodElement(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(in).getElementsByTagNameNS(SOAP, "Body").item(0);
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		throw new IOException("empty SOAP Body");
	}

	private static byte[] envelope(String inner) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"" + SOAP + "\"><soap:Body>" + inner
				+ "</soap:Body></soap:Envelope>").getBytes("UTF-8");
	}

	private static synchronized byte[] voice(String path) {
		return voiceFiles.get(Integer.parseInt(path.replaceAll("\\D", "")));
	}

	/** A zip named like an APK: the version the server offers and 64 KB of filler (seeded by it) to download. */
	private static synchronized byte[] updateFile() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(buf);
		zip.putNextEntry(new ZipEntry("assets/version.txt"));
		zip.write(("version=" + data.getString("version") + "\n").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("assets/filler.bin"));
		byte[] filler = new byte[64 * 1024];
		new Random(data.getString("version").hashCode()).nextBytes(filler);
		zip.write(filler);
		zip.closeEntry();
		zip.close();
		return buf.toByteArray();
	}

	// ---------------------------------------------------------------- methods

	/** The Result text of method m, or null when the method is unknown. */
	private static synchronized String answer(String m, Map<String, String> p, String host) throws Exception {
		calls.add(m);
		settleCommands();
		JSONObject r = new JSONObject();
		JSONObject dev;
		JSONArray arr = new JSONArray();
		switch (m) {
		case "Login": {
			int type = num(p, "LoginType");
			JSONObject who = null;
			JSONArray list = data.getJSONArray(type == 0 ? "accounts" : "devices");
			for (int i = 0; i < list.length(); i++) {
				if (list.getJSONObject(i).getString("loginName").equals(p.get("Name"))
						&& list.getJSONObject(i).getString("password").equals(p.get("Pass"))) {
					who = list.getJSONObject(i);
				}
			}
			if (who == null || (type != 0 && type != 1)) {
				return r.put("state", 1).toString();
			}
			JSONObject info = new JSONObject();
			info.put("version", who.optString("version", data.getString("version")));
			info.put("url", "http://" + host + "/update.apk");
			info.put("warnStr", who.optString("warnStr", DEFAULT_WARN));
			if (type == 0) {
				info.put("userID", who.getInt("userID")).put("timeZone", who.getString("timeZone"));
				return r.put("state", 0).put("userInfo", info.toString()).toString();
			}
			info.put("deviceID", who.getInt("id")).put("deviceName", who.getString("name")).put("model", who.getInt("model"))
					.put("modelName", who.getString("modelName")).put("timeZone", timeZoneOf(who.getInt("id")));
			return r.put("state", 0).put("deviceInfo", info.toString()).toString();
		}
		case "GetDeviceList": {
			JSONObject acc = account(num(p, "ID"));
			if (acc == null) {
				return r.put("state", 1).toString();
			}
			List<JSONObject> devs = devicesOf(acc);
			int count = num(p, "PageCount") > 0 ? num(p, "PageCount") : devs.size();
			int from = (Math.max(num(p, "PageNo"), 1) - 1) * count;
			for (int i = from; i < devs.size() && i < from + count; i++) {
				dev = devs.get(i);
				arr.put(new JSONObject().put("id", dev.getInt("id")).put("name", dev.getString("name")).put("model", dev.getInt("model"))
						.put("modelName", dev.getString("modelName")).put("sendCommand", dev.getString("sendCommand")));
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("arr", arr).toString();
		}
		case "GetDeviceSetFormat": {
			JSONObject formats = data.getJSONObject("formats");
			for (String model : names(formats)) {
				arr.put(new JSONObject().put("model", model)
						.put("set", new JSONArray(formats.getJSONArray(model).toString().replace("{host}", host))));
			}
			return r.put("Code", 1).put("list", arr).toString();
		}
		case "GetCommandSet": {
			dev = device(num(p, "DeviceID"));
			if (dev == null) {
				return r.put("Code", 0).put("Message", "device not found").toString();
			}
			JSONObject values = dev.getJSONObject("commands");
			for (String c : names(values)) {
				arr.put(new JSONObject().put("Command", c).put("Value", values.getString(c)));
			}
			return r.put("Code", 1).put("List", arr).toString();
		}
		case "SendCommandByAPP": {
			dev = device(num(p, "DeviceID"));
			if (dev == null) {
				return "-1";
			}
			String command = p.containsKey("CommandType") ? p.get("CommandType") : "";
			String result;
			if (commandName(dev, command) == null) {
				result = "-4";
			} else if (!dev.getBoolean("online")) {
				result = "-2";
			} else {
				result = String.valueOf(nextCommandId++);
			}
			records.add(new JSONObject().put("id", result.startsWith("-") ? 0 : Integer.parseInt(result)).put("deviceID", dev.getInt("id"))
					.put("command", command).put("param", p.containsKey("Paramter") ? p.get("Paramter") : "")
					.put("sent", System.currentTimeMillis()).put("time", now()).put("result", result).put("answered", false));
			return result;
		}
		case "GetResponse": {
			JSONObject rec = record(num(p, "CommandID"));
			if (rec == null) {
				return r.put("state", 2002).toString();
			}
			r.put("state", 0).put("isResponse", rec.getBoolean("answered") ? 1 : 0);
			return rec.getBoolean("answered") ? r.put("content", answerText(rec)).toString() : r.toString();
		}
		case "GetCommandList": {
			for (int i = records.size() - 1; i >= 0; i--) {
				JSONObject rec = records.get(i);
				if (rec.getInt("deviceID") == num(p, "DeviceID")) {
					String name = commandName(device(rec.getInt("deviceID")), rec.getString("command"));
					arr.put(new JSONObject().put("commandName", name == null ? rec.getString("command") : name)
							.put("sendTime", rec.getString("time"))
							.put("isResponse", rec.getBoolean("answered") ? 1 : 0).put("responseText", rec.getBoolean("answered") ? answerText(rec) : ""));
				}
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("arr", arr).toString();
		}
		case "GetDeviceSetInfo": {
			dev = device(num(p, "DeviceID"));
			if (dev == null) {
				return r.put("state", 2002).toString();
			}
			JSONObject values = dev.getJSONObject("commands");
			String[] sos = (values.optString("SOS") + ",,,").split(",", -1);
			return r.put("state", 0).put("sos1", sos[0]).put("sos2", sos[1]).put("sos3", sos[2]).put("centerPhone", values.optString("UR"))
					.put("uploadTime", values.optString("WKMD")).put("ZD", values.optString("ZD")).put("AA", values.optString("AA")).toString();
		}
		case "GetTracking": {
			dev = device(num(p, "DeviceID"));
			if (dev == null || dev.getJSONArray("points").length() == 0) {
				return r.put("state", 2002).toString();
			}
			return latest(dev, r.put("state", 0)).toString();
		}
		case "GetMonitorByUserID": {
			JSONObject acc = account(num(p, "UserID"));
			if (acc != null) {
				for (JSONObject d : devicesOf(acc)) {
					if (d.getJSONArray("points").length() > 0) {
						arr.put(latest(d, new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name"))
								.put("model", d.getInt("model")).put("modelName", d.getString("modelName"))));
					}
				}
			}
			return r.put("state", arr.length() == 0 ? 2002 : 0).put("devices", arr).toString();
		}
		case "GetAddressByLatlng": {
			double lat = Double.parseDouble(p.get("Lat")), lng = Double.parseDouble(p.get("Lng"));
			JSONArray places = data.getJSONArray("places");
			String best = "";
			double bestKm = Double.MAX_VALUE;
			for (int i = 0; i < places.length(); i++) {
				double km = km(lat, lng, places.getJSONObject(i).getDouble("lat"), places.getJSONObject(i).getDouble("lng"));
				if (km < bestKm) {
					bestKm = km;
					best = places.getJSONObject(i).getString("name");
				}
			}
			return best;
		}
		case "GetDevicesHistory": {
			dev = device(num(p, "DeviceID"));
			LocalDateTime from = when(p.get("StartTime"), false), to = when(p.get("EndTime"), true);
			if (dev == null || from == null || to == null) {
				return r.put("state", 1).toString();
			}
			JSONArray pts = dev.getJSONArray("points");
			int max = num(p, "SelectCount") > 0 ? num(p, "SelectCount") : Integer.MAX_VALUE;
			for (int i = 0; i < pts.length() && arr.length() < max; i++) {
				JSONArray pt = pts.getJSONArray(i);
				LocalDateTime t = LocalDateTime.parse(pt.getString(0), TIME);
				if (!t.isBefore(from) && !t.isAfter(to) && (pt.getInt(5) != 0 || num(p, "ShowLBS") == 1)) {
					arr.put(new JSONObject().put("pt", pt.getString(0)).put("lat", pt.getString(1)).put("lng", pt.getString(2))
							.put("c", pt.getString(3)).put("s", pt.getString(4)).put("stop", pt.getInt(6)).put("g", pt.getInt(5))
							.put("stm", String.valueOf(stopMinutes(pts, i))));
				}
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("devices", arr).toString();
		}
		case "GetMileage": {
			dev = device(num(p, "DeviceID"));
			LocalDateTime from = when(p.get("StartTime"), false), to = when(p.get("EndTime"), true);
			if (dev == null || from == null || to == null) {
				return r.put("state", 1).toString();
			}
			// LBS points (g 0) are cell-tower guesses, so only GPS and WIFI points count.
			JSONArray pts = dev.getJSONArray("points");
			Map<String, Double> days = new LinkedHashMap<String, Double>();
			JSONArray prev = null;
			double total = 0;
			for (int i = 0; i < pts.length(); i++) {
				JSONArray pt = pts.getJSONArray(i);
				LocalDateTime t = LocalDateTime.parse(pt.getString(0), TIME);
				if (t.isBefore(from) || t.isAfter(to) || pt.getInt(5) == 0) {
					continue;
				}
				String day = pt.getString(0).substring(0, 10);
				double d = prev != null && prev.getString(0).startsWith(day) ? km(prev.getDouble(1), prev.getDouble(2), pt.getDouble(1), pt.getDouble(2)) : 0;
				days.put(day, (days.containsKey(day) ? days.get(day) : 0) + d);
				total += d;
				prev = pt;
			}
			for (String day : days.keySet()) {
				arr.put(new JSONObject().put("date", day).put("mileage", String.format(Locale.US, "%.2f", days.get(day))));
			}
			return arr.length() == 0 ? r.put("state", 2002).toString()
					: r.put("state", 0).put("arr", arr).put("total", String.format(Locale.US, "%.2f", total)).toString();
		}
		case "GetGeofence": {
			dev = device(num(p, "DeviceID"));
			JSONArray fences = dev == null ? new JSONArray() : dev.getJSONArray("fences");
			for (int i = 0; i < fences.length(); i++) {
				JSONObject f = fences.getJSONObject(i);
				arr.put(new JSONObject().put("name", f.getString("name")).put("lat", f.getString("lat")).put("lng", f.getString("lng"))
						.put("radius", f.getInt("radius")));
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("arr", arr).toString();
		}
		case "GetNewWarn":
		case "GetWarnList": {
			List<Integer> ids = deviceIds(num(p, "ID"), num(p, "TypeID"));
			JSONArray warnings = data.getJSONArray("warnings");
			JSONObject first = null;
			for (int i = warnings.length() - 1; i >= 0; i--) {
				JSONObject w = warnings.getJSONObject(i);
				if (ids.contains(w.getInt("deviceID")) && w.getInt("id") > num(p, "LastID")
						&& (first == null || w.getInt("id") < first.getInt("id"))) {
					first = w;
				}
				if (ids.contains(w.getInt("deviceID"))) {
					arr.put(new JSONObject(w.toString()).put("deviceName", device(w.getInt("deviceID")).getString("name")));
				}
			}
			if (m.equals("GetNewWarn")) {
				return first == null ? r.put("state", 2002).toString() : new JSONObject(first.toString()).put("state", 0).toString();
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("arr", arr).toString();
		}
		case "SetWarn": {
			JSONObject who = num(p, "TypeID") == 0 ? account(num(p, "ID")) : device(num(p, "ID"));
			String warn = p.containsKey("WarnStr") ? p.get("WarnStr") : "";
			if (who == null || !warn.matches("[01](-[01]){12}")) {
				return r.put("state", 1).toString();
			}
			who.put("warnStr", warn);
			return r.put("state", 0).toString();
		}
		case "ChangePassword": {
			JSONObject who = num(p, "TypeID") == 0 ? account(num(p, "ID")) : device(num(p, "ID"));
			if (who == null || p.get("NewPass") == null || p.get("NewPass").length() == 0) {
				return r.put("state", 2).toString();
			}
			if (!who.getString("password").equals(p.get("OldPass"))) {
				return r.put("state", 1).toString();
			}
			who.put("password", p.get("NewPass"));
			return r.put("state", 0).toString();
		}
		case "GetUserInfo": {
			JSONObject acc = account(num(p, "UserID"));
			if (acc == null) {
				return r.put("state", 2002).toString();
			}
			return r.put("state", 0).put("name", acc.getString("name")).put("loginName", acc.getString("loginName"))
					.put("contact", acc.getString("contact")).put("phone", acc.getString("phone")).put("email", acc.getString("email"))
					.put("address", acc.getString("address")).toString();
		}
		case "GetDeviceDetail": {
			// Both services name it so: openapi's caller reads the profile, pay's the sn and iccid.
			dev = device(num(p, "DeviceID"));
			if (dev == null) {
				return r.put("state", 2002).toString();
			}
			return r.put("state", 0).put("name", dev.getString("name")).put("sn", dev.getString("sn"))
					.put("hireExpireTime", dev.getString("hireExpireTime")).put("type", dev.getString("modelName"))
					.put("phone", dev.getString("phone")).put("userName", dev.getString("userName"))
					.put("cellPhone", dev.getString("cellPhone")).put("iccid", dev.getString("iccid")).toString();
		}
		case "UpdateDevice": {
			dev = device(num(p, "DeviceID"));
			if (dev == null || p.get("DeviceName") == null || p.get("DeviceName").trim().length() == 0) {
				return r.put("state", 2001).toString();
			}
			dev.put("name", p.get("DeviceName")).put("phone", str(p, "PhoneNumbe")).put("userName", str(p, "CarUserName"))
					.put("cellPhone", str(p, "CellPhone"));
			return r.put("state", 2005).toString();
		}
		case "GetVoiceList":
		case "GetVoiceNew": {
			JSONArray voices = data.getJSONArray("voices");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = 0; i < voices.length(); i++) {
				JSONObject v = voices.getJSONObject(i);
				// New voices are those the device sent: the user's own come back through SendVoice's answer.
				if (v.getInt("deviceID") == num(p, "DeviceID")
						&& (m.equals("GetVoiceList") || (v.getInt("id") > num(p, "VoiceId") && !v.getString("source").equals("0")))) {
					found.add(v);
				}
			}
			int count = m.equals("GetVoiceList") ? Math.max(num(p, "PageCount"), 1) : found.size();
			int from = m.equals("GetVoiceList") ? (Math.max(num(p, "PageNo"), 1) - 1) * count : 0;
			for (int i = from; i < found.size() && i < from + count; i++) {
				// the list pages go newest first, the new voices oldest first (both callers keep the last as the newest)
				JSONObject v = found.get(m.equals("GetVoiceList") ? found.size() - 1 - i : i);
				arr.put(new JSONObject().put("VoiceId", String.valueOf(v.getInt("id"))).put("Path", voiceUrl(host, v.getInt("id")))
						.put("CreateTime", v.getString("time")).put("Length", String.valueOf(v.getInt("length"))).put("Source", v.getString("source")));
			}
			return arr.length() == 0 ? r.put("state", 2002).toString() : r.put("state", 0).put("arr", arr).toString();
		}
		case "SendVoice": {
			String hex = str(p, "Voice");
			if (device(num(p, "DeviceID")) == null || !hex.matches("([0-9a-fA-F]{2})*")) {
				return r.put("state", 1).toString();
			}
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			int id = storeVoice(num(p, "DeviceID"), "0", Math.max(num(p, "Length"), 0), bytes);
			return r.put("state", 0).put("VoiceId", String.valueOf(id)).put("Path", voiceUrl(host, id)).toString();
		}
		case "DelVoice": {
			JSONArray voices = data.getJSONArray("voices");
			for (int i = 0; i < voices.length(); i++) {
				if (voices.getJSONObject(i).getInt("id") == num(p, "VoiceID")) {
					voices.remove(i);
					voiceFiles.remove(num(p, "VoiceID"));
					return "1";
				}
			}
			return "0";
		}
		// ------------------------------------------------------------ pay service
		case "GetUrl":
			return r.put("Code", 0).put("smsUrl", data.getString("smsUrl").replace("{host}", host))
					.put("balanceUrl", data.getString("balanceUrl").replace("{host}", host)).toString();
		case "GetSIMInfo": {
			if (!payUser(p, -1)) {
				return r.put("status", 0).put("msg", "Wrong login name or password").toString();
			}
			JSONObject sim = find(data.getJSONArray("sims"), "iccid", str(p, "SimNum").trim());
			if (sim == null) {
				return r.put("status", 0).put("msg", "SIM card " + str(p, "SimNum").trim() + " not found").toString();
			}
			return r.put("status", 1).put("data", sim).toString();
		}
		case "GetMealDetail":
			if (!payUser(p, -1)) {
				return r.put("status", 0).put("msg", "Wrong login name or password").toString();
			}
			return r.put("status", 1).put("data", data.getJSONArray("meals")).toString();
		case "WxPay":
		case "AliPay": {
			boolean wx = m.equals("WxPay");
			if (!payUser(p, num(p, "LoginType"))) {
				return r.put("Code", 1).put("Message", "Wrong login name or password").toString();
			}
			JSONObject meal = wx ? find(data.getJSONArray("meals"), "mealcode", str(p, "MealCode"))
					: find(data.getJSONArray("meals"), "mealname", str(p, "WIDsubject"));
			String fee = wx ? str(p, "TotalFee") : str(p, "WIDtotal_fee");
			if (find(data.getJSONArray("sims"), "iccid", str(p, "SimNum")) == null) {
				return r.put("Code", 2).put("Message", "SIM card " + str(p, "SimNum") + " not found").toString();
			}
			if (meal == null || !fee.equals(String.valueOf(meal.getInt("money") * (wx ? 100 : 1)))) {
				return r.put("Code", 3).put("Message", "No such meal at that price").toString();
			}
			String order = "RS" + str(p, "DeviceId") + "-" + meal.getString("mealcode") + "-" + System.currentTimeMillis();
			if (wx) {
				String nonce = md5(order).substring(0, 16);
				String stamp = String.valueOf(System.currentTimeMillis() / 1000);
				String prepay = "wx" + md5(order + str(p, "SimNum") + fee).substring(0, 28);
				// This is the uppercase MD5 of these five fields alone, whereas WeChat Pay's app
				// signature also covers appid and appends the merchant key before hashing.
				String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + data.getString("wxPartnerId") + "&prepayid="
						+ prepay + "&timestamp=" + stamp).toUpperCase();
				return r.put("Code", 0).put("partnerid", data.getString("wxPartnerId")).put("prepay_id", prepay).put("nonce_str", nonce)
						.put("timestamp", stamp).put("package", "Sign=WXPay").put("sign", sign).toString();
			}
			String info = "partner=\"" + data.getString("aliPartner") + "\"&out_trade_no=\"" + order + "\"&subject=\""
					+ meal.getString("mealname") + "\"&body=\"" + str(p, "SimNum") + "\"&total_fee=\"" + fee
					+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			return r.put("Code", 0).put("result", info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\"").toString();
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Lets the stand-in devices answer: an online device's command is answered ANSWER_MS after it was sent. */
	private static void settleCommands() throws JSONException {
		for (JSONObject rec : records) {
			JSONObject dev = device(rec.getInt("deviceID"));
			if (!rec.getBoolean("answered") && !rec.getString("result").startsWith("-") && dev != null && dev.getBoolean("online")
					&& !dev.optBoolean("silent") && System.currentTimeMillis() - rec.getLong("sent") >= ANSWER_MS) {
				rec.put("answered", true);
				// the device keeps the value; the app sends fields joined with "|" and reads them back split on ","
				if (rec.getString("param").length() > 0) {
					dev.getJSONObject("commands").put(rec.getString("command"), rec.getString("param").replace('|', ','));
				}
			}
		}
	}

	private static String answerText(JSONObject rec) throws JSONException {
		String param = rec.getString("param");
		return rec.getString("command") + (param.length() > 0 ? "," + param.replace('|', ',') : "") + " OK";
	}

	/** The display name of a command the device takes, or null when it takes no such command. */
	private static String commandName(JSONObject dev, String command) throws JSONException {
		JSONArray set = data.getJSONObject("formats").optJSONArray(dev.getString("modelName"));
		for (int i = 0; set != null && i < set.length(); i++) {
			if (set.getJSONObject(i).getInt("type") != 0 && set.getJSONObject(i).getString("command").equals(command)) {
				return set.getJSONObject(i).getString("name");
			}
		}
		for (String c : PLAIN) {
			if (c.equals(command)) {
				return c;
			}
		}
		return null;
	}

	private static JSONObject record(int id) throws JSONException {
		for (JSONObject rec : records) {
			if (rec.getInt("id") == id && id > 0) {
				return rec;
			}
		}
		return null;
	}

	/** Puts the device's latest point and status into o, in GetTracking's keys. */
	private static JSONObject latest(JSONObject dev, JSONObject o) throws JSONException {
		JSONArray pts = dev.getJSONArray("points");
		JSONArray pt = pts.getJSONArray(pts.length() - 1);
		int code = !dev.getBoolean("online") ? 3 : pt.getInt(6) == 1 ? 2 : 1;
		String text = dev.optString("statusText");
		return o.put("positionTime", pt.getString(0)).put("lat", pt.getString(1)).put("lng", pt.getString(2)).put("course", pt.getString(3))
				.put("speed", pt.getString(4)).put("isStop", pt.getInt(6)).put("isGPS", pt.getInt(5))
				.put("stm", String.valueOf(stopMinutes(pts, pts.length() - 1))).put("status", text.length() > 0 ? code + "-" + text : String.valueOf(code));
	}

	/** Minutes of the stop that point i belongs to (first to last stopped point of its run), 0 when moving. */
	private static long stopMinutes(JSONArray pts, int i) throws JSONException {
		if (pts.getJSONArray(i).getInt(6) != 1) {
			return 0;
		}
		int a = i, b = i;
		while (a > 0 && pts.getJSONArray(a - 1).getInt(6) == 1) {
			a--;
		}
		while (b < pts.length() - 1 && pts.getJSONArray(b + 1).getInt(6) == 1) {
			b++;
		}
		return Duration.between(LocalDateTime.parse(pts.getJSONArray(a).getString(0), TIME),
				LocalDateTime.parse(pts.getJSONArray(b).getString(0), TIME)).toMinutes();
	}

	/** "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; an end takes the whole day or minute. */
	private static LocalDateTime when(String s, boolean end) {
		try {
			s = s.trim();
			if (s.length() == 10) {
				return end ? LocalDate.parse(s).atTime(23, 59, 59) : LocalDate.parse(s).atStartOfDay();
			}
			return LocalDateTime.parse(s.length() == 16 ? s + (end ? ":59" : ":00") : s, TIME);
		} catch (Exception e) {
			return null;
		}
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static JSONObject account(int userId) throws JSONException {
		return find(data.getJSONArray("accounts"), "userID", String.valueOf(userId));
	}

	private static JSONObject device(int id) {
		try {
			return find(data.getJSONArray("devices"), "id", String.valueOf(id));
		} catch (JSONException e) {
			return null;
		}
	}

	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<JSONObject> devicesOf(JSONObject acc) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ids = acc.getJSONArray("devices");
		for (int i = 0; i < ids.length(); i++) {
			if (device(ids.getInt(i)) != null) {
				list.add(device(ids.getInt(i)));
			}
		}
		return list;
	}

	/** TypeID 0: the devices of account ID; 1: device ID itself. */
	private static List<Integer> deviceIds(int id, int typeId) throws JSONException {
		List<Integer> ids = new ArrayList<Integer>();
		if (typeId == 0 && account(id) != null) {
			for (JSONObject d : devicesOf(account(id))) {
				ids.add(d.getInt("id"));
			}
		} else if (typeId == 1 && device(id) != null) {
			ids.add(id);
		}
		return ids;
	}

	private static String timeZoneOf(int deviceId) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			for (JSONObject d : devicesOf(accounts.getJSONObject(i))) {
				if (d.getInt("id") == deviceId) {
					return accounts.getJSONObject(i).getString("timeZone");
				}
			}
		}
		return "8";
	}

	/** Pay calls send LoginName/Password: an account's or a device's (loginType 0 / 1, -1 either). */
	private static boolean payUser(Map<String, String> p, int loginType) throws JSONException {
		for (String list : new String[] { "accounts", "devices" }) {
			if (loginType == (list.equals("accounts") ? 1 : 0)) {
				continue;
			}
			JSONArray a = data.getJSONArray(list);
			for (int i = 0; i < a.length(); i++) {
				if (a.getJSONObject(i).getString("loginName").equals(p.get("LoginName"))
						&& a.getJSONObject(i).getString("password").equals(p.get("Password"))) {
					return true;
				}
			}
		}
		return false;
	}

	private static int storeVoice(int deviceId, String source, int length, byte[] bytes) {
		try {
			JSONArray voices = data.getJSONArray("voices");
			int id = maxId(voices) + 1;
			voices.put(new JSONObject().put("id", id).put("deviceID", deviceId).put("source", source).put("length", length).put("time", now()));
			voiceFiles.put(id, bytes);
			return id;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** An AMR-NB file of the given seconds: the magic line, then 50 silent 4.75 kbit/s frames a second. */
	private static byte[] silentAmr(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("#!AMR\n".getBytes(), 0, 6);
		for (int i = 0; i < seconds * 50; i++) {
			out.write(0x04);
			out.write(new byte[12], 0, 12);
		}
		return out.toByteArray();
	}

	private static String voiceUrl(String host, int id) {
		return "http://" + host + "/voice/" + id + ".amr";
	}

	private static int maxId(JSONArray list) throws JSONException {
		int max = 0;
		for (int i = 0; i < list.length(); i++) {
			max = Math.max(max, list.getJSONObject(i).getInt("id"));
		}
		return max;
	}

	private static List<String> names(JSONObject o) {
		List<String> list = new ArrayList<String>();
		JSONArray names = o.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			list.add(names.optString(i));
		}
		return list;
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String str(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

/*
 * Stand-in for the race-timing API server the app talks to (the base URL ending in /api/3/).
 * It runs on 127.0.0.1 (JDK HttpServer) on the port it is given (0 = a free one) and keeps its own
 * store, loaded at start from api-data.json beside this class: promoter logins, events, classes,
 * brands, races (modes 5, 6 and 8) with their sections, race-class links, riders with their tags
 * and registrations, scoring groups. Every call reads or changes that store; registration changes
 * go into a change log that get-syncdata hands out. Every call but login must carry a token issued
 * by login (logout drops it) and hash = md5(secret + md5(postTime)), lower-case hex, as the app's
 * LLConnection builds it; otherwise the answer is isError "true" with a message. Every answer is
 * {isError, errorMessage, loginDetails{deviceId,id,token,userId}, data}. GET takes the parameters
 * from the query, POST from a form body. table(name) lets tests look into the store.
 * Alone: java -cp target/classes:<android-all jar, for org.json> [-Dapi.secret=...] com.fenbetra.stubs.ApiServer [port]
 */
package com.fenbetra.stubs;

import com.fenbetra.connection.LLConnection;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer implements Closeable {
	private static final String[] REG_INTS = {"id", "userId", "eventId", "classId", "waitingForGroup", "waitingList",
			"needRefund", "inPayment", "processing", "tagWritten", "registeredBy"};
	private static final String[] REG_STRINGS = {"tagId", "className", "number", "brand", "emergencyPOC", "pocPhone",
			"comments", "token", "notes", "createdDate", "sponsors", "clubName", "seriesNumber", "amaNumber",
			"amaExpiration", "preferredRow", "preapprovedPaypal", "buddiesArray", "feesArray", "status", "vehicle", "updated"};
	private static final String[] USER_INTS = {"id", "membershipLife"};
	private static final String[] USER_STRINGS = {"firstName", "lastName", "phone", "birthday", "emailAddress", "address",
			"country", "state", "city", "zip", "image", "updated", "contactName", "contactPhone", "localSeries",
			"localSeriesNumber", "brand", "raceClass", "membershipNumber", "membershipExpiry", "membershipRaceNb",
			"sponsors", "organizationName"};
	private static final String[] EVENT_COLUMNS = {"eventId", "userId", "eventName", "eventDate", "timezone", "image",
			"regOpt", "regFee", "currency", "scoreType", "paypalEmail", "registrationOpen", "registrationClose",
			"maxRegistrants", "waitingListLimit", "rowCount", "resetEnduro", "oneTimeTags", "enableBackupScoring",
			"firstRetrieval", "validMembershipReq", "isMultiReg"};

	private static final List<String> CALLS = Arrays.asList("login", "logout", "get-events", "get-event-classes",
			"get-event-brands", "get-race-class-link", "list-races", "get-race-sections", "start-race",
			"get-registrant-by-number", "get-user-by-tagid", "add-registrant", "save-registrant", "post-shownUp",
			"sync-data", "get-syncdata", "get-registrants", "post-participants", "post-registration-sync",
			"post-device-status", "get-server-time", "get-open-numbers");

	private final HttpServer http;
	private final String secret;
	private final Map<String, List<JSONObject>> store = new HashMap<>();
	private final Map<String, JSONObject> sessions = new HashMap<>(); // token -> loginDetails
	private int nextId = 10000;

	public ApiServer(int port, String secret) throws IOException, JSONException {
		this.secret = secret;
		JSONObject data;
		try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
			data = new JSONObject(read(in));
		}
		for (Iterator<String> it = data.keys(); it.hasNext(); ) {
			String name = it.next();
			JSONArray rows = data.getJSONArray(name);
			List<JSONObject> list = new ArrayList<>();
			for (int i = 0; i < rows.length(); i++) list.add(rows.getJSONObject(i));
			store.put(name, list);
		}
		for (JSONObject reg : store.get("registrations")) complete(reg, REG_INTS, REG_STRINGS);
		for (JSONObject user : store.get("users")) complete(user, USER_INTS, USER_STRINGS);
		for (JSONObject reg : store.get("registrations")) reg.put("className", className(reg.optInt("classId")));
		for (String name : new String[]{"changes", "scores", "registrationTags", "shownUp", "deviceStatus"})
			store.put(name, new ArrayList<>());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				System.getProperty("api.secret", LLConnection.DEFAULT_SECRET));
		System.out.println(server.getUrl());
	}

	/** The base URL to give the app (its "api_url" preference). */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/3/";
	}

	/**
	 * A copy of one table: the loaded ones (accounts, events, classes, brands, races, sections,
	 * raceClassLinks, users, tags, registrations, scoringGroups, ...) and those the calls fill:
	 * changes, scores, registrationTags, shownUp, deviceStatus.
	 */
	public synchronized List<JSONObject> table(String name) {
		return new ArrayList<>(store.get(name));
	}

	@Override
	public void close() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) parseForm(read(ex.getRequestBody()), p);
			String path = ex.getRequestURI().getPath();
			String text;
			synchronized (this) {
				JSONObject reply;
				try {
					reply = answer(path.substring(path.lastIndexOf('/') + 1), p);
				} catch (JSONException e) {
					reply = reply(null, "Bad request: " + e.getMessage(), null);
				}
				text = reply == null ? null : reply.toString();
			}
			if (text == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (JSONException e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private JSONObject answer(String call, Map<String, String> p) throws JSONException {
		if (!CALLS.contains(call)) return null;
		if (call.equals("login")) return login(p);
		String postTime = p.get("postTime");
		if (postTime == null || !md5(secret + md5(postTime)).equals(p.get("hash")))
			return reply(null, "Invalid hash.", null);
		JSONObject session = sessions.get(p.get("token"));
		if (session == null) return reply(null, "Invalid token. Please log in again.", null);
		int eventId = toInt(p.get("eventId"), 0);
		JSONArray out = new JSONArray();
		switch (call) {
			case "logout":
				sessions.remove(p.get("token"));
				return reply(session, "", null);
			case "get-events":
				for (JSONObject event : store.get("events")) {
					if (event.optInt("userId") != session.optInt("userId")) continue;
					JSONObject row = new JSONObject();
					for (String column : EVENT_COLUMNS) row.put(column, event.get(column));
					out.put(row);
				}
				return reply(session, "", out);
			case "get-event-classes":
				return reply(session, "", rows("classes", "eventId", eventId));
			case "get-event-brands":
				return reply(session, "", rows("brands", "eventId", eventId));
			case "get-race-class-link":
				for (JSONObject link : store.get("raceClassLinks")) {
					JSONObject race = find("races", "id", link.optInt("racesId"));
					if (race != null && race.optInt("eventId") == eventId) out.put(link);
				}
				return reply(session, "", out);
			case "list-races":
				for (JSONObject race : store.get("races")) {
					if (race.optInt("eventId") != eventId) continue;
					JSONObject row = new JSONObject(race.toString());
					if (race.optInt("mode") == 8) row.put("raceSections", rows("sections", "raceId", race.optInt("id")));
					out.put(row);
				}
				return reply(session, "", out);
			case "get-race-sections":
				return reply(session, "", rows("sections", "raceId", toInt(p.get("raceId"), 0)));
			case "start-race": {
				JSONObject race = find("races", "id", toInt(p.get("raceId"), 0));
				if (race == null) return reply(session, "Race not found.", null);
				String day = p.getOrDefault("startDay", "");
				race.put("startDay", day.length() > 10 ? day.substring(0, 10) : day);
				race.put("startTime", p.getOrDefault("startTime", ""));
				return reply(session, "", null);
			}
			case "get-registrant-by-number": {
				String key = p.getOrDefault("registrantNumber", "");
				JSONObject reg = null;
				for (JSONObject r : store.get("registrations"))
					if (reg == null && r.optInt("eventId") == eventId && r.optString("number").equals(key)) reg = r;
				// the verify screens send a tag id here
				for (JSONObject r : store.get("registrations"))
					if (reg == null && r.optInt("eventId") == eventId && !key.isEmpty()
							&& (r.optString("tagId").equalsIgnoreCase(key) || tagOwners(key).contains(r.optInt("userId"))))
						reg = r;
				if (reg == null) return reply(session, "", null);
				return reply(session, "", new JSONObject().put("registration", reg)
						.put("user", find("users", "id", reg.optInt("userId"))));
			}
			case "get-user-by-tagid": {
				JSONArray users = new JSONArray();
				for (int userId : tagOwners(p.getOrDefault("tagId", ""))) users.put(find("users", "id", userId));
				return reply(session, "", new JSONObject().put("user", users.length() == 1 ? users.get(0) : users));
			}
			case "add-registrant":
			case "save-registrant": {
				String user = p.get("user");
				JSONObject reg = storeRegistration(call.equals("add-registrant"), eventId,
						new JSONObject(p.getOrDefault("registrant", "{}")),
						user == null || user.isEmpty() ? null : new JSONObject(user));
				if (reg == null) return reply(session, "Registrant or rider not found.", null);
				return reply(session, "", new JSONObject().put("registration", reg));
			}
			case "post-shownUp": {
				int userId = toInt(p.get("userId"), 0);
				boolean registered = false;
				for (JSONObject r : store.get("registrations"))
					registered |= r.optInt("eventId") == eventId && r.optInt("userId") == userId;
				if (!registered) return reply(session, "This rider is not registered for the event.", null);
				store.get("shownUp").add(new JSONObject().put("eventId", eventId).put("userId", userId).put("time", now()));
				return reply(session, "", null);
			}
			case "sync-data": {
				JSONArray entries = new JSONArray(p.getOrDefault("syncData", "[]"));
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					JSONObject data = entry.optJSONObject("data");
					if (!"registeredParticipants".equals(entry.optString("tableName")) || data == null) continue;
					JSONObject reg = data.getJSONObject("registration");
					int regEvent = entry.optInt("eventId") != 0 ? entry.optInt("eventId") : reg.optInt("eventId");
					if (entry.optString("method").equals("remove")) {
						JSONObject old = find("registrations", "id", reg.optInt("id"));
						if (old != null) {
							store.get("registrations").remove(old);
							log("remove", old);
						}
					} else {
						// a change of a registration this server doesn't know is dropped
						storeRegistration(entry.optString("method").equals("add"), regEvent, reg, data.optJSONObject("user"));
					}
				}
				return reply(session, "", null);
			}
			case "get-syncdata": {
				int fromId = toInt(p.get("fromId"), -1);
				long fromTime = parseTime(p.getOrDefault("fromTime", ""));
				for (JSONObject change : store.get("changes")) {
					if (change.getInt("eventId") != eventId) continue;
					if (fromId != -1 ? change.getInt("id") <= fromId : change.getLong("time") < fromTime) continue;
					JSONObject reg = find("registrations", "id", change.getInt("regId"));
					boolean remove = change.getString("method").equals("remove");
					if (!remove && reg == null) continue;
					out.put(new JSONObject().put("id", change.getInt("id")).put("method", change.getString("method"))
							.put("data", remove ? change.getInt("regId") : entry(reg)));
				}
				return reply(session, "", out);
			}
			case "get-registrants": {
				for (JSONObject reg : store.get("registrations"))
					if (reg.optInt("eventId") == eventId) out.put(entry(reg));
				return reply(session, "", out).put("syncId", store.get("changes").size());
			}
			case "post-participants":
			case "post-registration-sync": {
				JSONArray rows = new JSONArray(p.getOrDefault("syncData", "[]"));
				List<JSONObject> to = store.get(call.equals("post-participants") ? "scores" : "registrationTags");
				for (int i = 0; i < rows.length(); i++) to.add(rows.getJSONObject(i));
				return reply(session, "", null);
			}
			case "post-device-status": {
				JSONObject status = new JSONObject();
				for (Map.Entry<String, String> e : p.entrySet())
					if (!e.getKey().equals("postTime") && !e.getKey().equals("hash") && !e.getKey().equals("token"))
						status.put(e.getKey(), e.getValue());
				status.put("received", now());
				List<JSONObject> all = store.get("deviceStatus");
				all.removeIf(s -> s.optString("deviceId").equals(status.optString("deviceId")));
				all.add(status);
				return reply(session, "", null);
			}
			case "get-server-time":
				return reply(session, "", new JSONObject().put("serverTime", now()).put("millis", System.currentTimeMillis()));
			case "get-open-numbers": {
				JSONObject event = find("events", "eventId", eventId);
				if (event == null) return reply(session, "Event not found.", null);
				Set<String> taken = new HashSet<>();
				for (JSONObject r : store.get("registrations"))
					if (r.optInt("eventId") == eventId) taken.add(r.optString("number"));
				for (int n = 1; n <= event.optInt("lastNumber"); n++)
					if (!taken.contains(String.valueOf(n))) out.put(String.valueOf(n));
				return reply(session, "", out);
			}
			default:
				return null;
		}
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		for (JSONObject account : store.get("accounts")) {
			if (!account.optString("username").equals(p.get("username"))
					|| !account.optString("password").equals(p.get("password"))) continue;
			String deviceId = p.getOrDefault("deviceId", "");
			if (deviceId.isEmpty()) deviceId = "device-" + nextId++;
			String token = UUID.randomUUID().toString().replace("-", "");
			JSONObject session = new JSONObject().put("deviceId", deviceId).put("id", String.valueOf(nextId++))
					.put("token", token).put("userId", String.valueOf(account.getInt("id")));
			sessions.put(token, session);
			return reply(session, "", new JSONObject().put("userId", account.getInt("id"))
					.put("userName", account.getString("firstName") + " " + account.getString("lastName"))
					.put("firstName", account.getString("firstName")).put("lastName", account.getString("lastName")));
		}
		return reply(null, "Wrong username or password.", null);
	}

	/**
	 * Adds a registration (new id, and a new rider when user has no known id) or changes the one
	 * with in's id, then logs the change. Null when the registration or rider is unknown.
	 */
	private JSONObject storeRegistration(boolean add, int eventId, JSONObject in, JSONObject user) throws JSONException {
		JSONObject reg;
		if (user != null) in.put("userId", storeUser(user).getInt("id"));
		if (add) {
			if (find("users", "id", in.optInt("userId")) == null) return null;
			reg = complete(new JSONObject(), REG_INTS, REG_STRINGS).put("id", nextId++).put("eventId", eventId)
					.put("createdDate", now());
			store.get("registrations").add(reg);
		} else {
			reg = find("registrations", "id", in.optInt("id"));
			if (reg == null) return null;
		}
		for (String[] keys : new String[][]{REG_INTS, REG_STRINGS})
			for (String key : keys)
				if (!in.isNull(key) && !key.equals("id") && !key.equals("eventId") && !key.equals("createdDate"))
					reg.put(key, in.get(key));
		if (!className(reg.optInt("classId")).isEmpty()) reg.put("className", className(reg.optInt("classId")));
		reg.put("updated", now());
		String tagId = reg.optString("tagId");
		if (!tagId.isEmpty() && !tagOwners(tagId).contains(reg.optInt("userId")))
			store.get("tags").add(new JSONObject().put("tagId", tagId).put("userId", reg.optInt("userId")));
		log(add ? "add" : "change", reg);
		return reg;
	}

	private JSONObject storeUser(JSONObject in) throws JSONException {
		JSONObject user = find("users", "id", in.optInt("id"));
		if (user == null) {
			user = complete(new JSONObject(), USER_INTS, USER_STRINGS).put("id", nextId++);
			store.get("users").add(user);
		}
		for (String[] keys : new String[][]{USER_INTS, USER_STRINGS})
			for (String key : keys)
				if (!in.isNull(key) && !key.equals("id")) user.put(key, in.get(key));
		return user.put("updated", now());
	}

	private void log(String method, JSONObject reg) throws JSONException {
		List<JSONObject> changes = store.get("changes");
		changes.add(new JSONObject().put("id", changes.size() + 1).put("method", method)
				.put("eventId", reg.optInt("eventId")).put("regId", reg.optInt("id")).put("time", System.currentTimeMillis()));
	}

	/** A registration as get-registrants and get-syncdata hand it out. */
	private JSONObject entry(JSONObject reg) throws JSONException {
		JSONObject user = find("users", "id", reg.optInt("userId"));
		JSONArray participants = rows("scoringGroupParticipants", "registeredParticipantsId", reg.optInt("id"));
		Set<Integer> groupIds = new HashSet<>();
		for (int i = 0; i < participants.length(); i++) groupIds.add(participants.getJSONObject(i).optInt("scoringGroupId"));
		JSONArray groups = new JSONArray(), links = new JSONArray();
		for (JSONObject g : store.get("scoringGroups")) if (groupIds.contains(g.optInt("id"))) groups.put(g);
		for (JSONObject l : store.get("scoringGroupLinks"))
			if (groupIds.contains(l.optInt("scoringGroupsIdParent")) || groupIds.contains(l.optInt("scoringGroupsIdChild")))
				links.put(l);
		return new JSONObject().put("registration", reg).put("user", user == null ? new JSONObject() : user)
				.put("tags", rows("tags", "userId", reg.optInt("userId"))).put("scoringGroups", groups)
				.put("scoringGroupLink", links).put("scoringGroupParticipant", participants);
	}

	private List<Integer> tagOwners(String tagId) {
		List<Integer> owners = new ArrayList<>();
		for (JSONObject tag : store.get("tags"))
			if (tag.optString("tagId").equalsIgnoreCase(tagId) && !owners.contains(tag.optInt("userId")))
				owners.add(tag.optInt("userId"));
		return owners;
	}

	private String className(int classId) {
		JSONObject cls = find("classes", "id", classId);
		return cls == null ? "" : cls.optString("name");
	}

	private JSONObject find(String table, String key, int value) {
		for (JSONObject row : store.get(table)) if (row.optInt(key, Integer.MIN_VALUE) == value) return row;
		return null;
	}

	private JSONArray rows(String table, String key, int value) {
		JSONArray out = new JSONArray();
		for (JSONObject row : store.get(table)) if (row.optInt(key, Integer.MIN_VALUE) == value) out.put(row);
		return out;
	}

	private static JSONObject complete(JSONObject row, String[] ints, String[] strings) throws JSONException {
		for (String key : ints) if (row.isNull(key)) row.put(key, key.equals("registeredBy") ? -1 : 0);
		for (String key : strings) if (row.isNull(key)) row.put(key, "");
		return row;
	}

	private static JSONObject reply(JSONObject session, String error, Object data) throws JSONException {
		JSONObject details = session != null ? session
				: new JSONObject().put("deviceId", "").put("id", "").put("token", "").put("userId", "");
		return new JSONObject().put("isError", error.isEmpty() ? "false" : "true").put("errorMessage", error)
				.put("loginDetails", details).put("data", data == null ? JSONObject.NULL : data);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** The app's registrantsSyncTime ("2025-5-9 8:5:3", not zero-padded); 0 when absent. */
	private static long parseTime(String time) {
		try {
			return new SimpleDateFormat("yyyy-M-d H:m:s", Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	private static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parseForm(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
		return buf.toString("UTF-8");
	}
}

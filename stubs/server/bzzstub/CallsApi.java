// Stand-in for the app server's billing records of calls (call_logs.php, delete-calls.php) and
// its per-call usage report (update_data.php): a plain in-memory store per user. A test or run
// adds the call records with addCall; nothing here bills or rates a call.
package bzzstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CallsApi {

	private static final Map<AppServer, CallsApi> APIS = Collections.synchronizedMap(new WeakHashMap<AppServer, CallsApi>());

	/** Call records per user number, newest first. */
	public final Map<String, List<Map<String, String>>> calls = new ConcurrentHashMap<String, List<Map<String, String>>>();
	/** What update_data.php was sent (data, type, mos), per user number, in order. */
	public final Map<String, List<Map<String, String>>> usage = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final AtomicLong nextId = new AtomicLong(1001);

	static void install(AppServer s) {
		final CallsApi api = new CallsApi();
		APIS.put(s, api);
		s.endpoint("call_logs.php", r -> api.callLogs(s.login(r)));
		s.endpoint("delete-calls.php", r -> api.delete(s.login(r), r.form.getOrDefault("lcid", "")));
		s.endpoint("update_data.php", r -> api.updateData(s.login(r), r.form));
	}

	/** The store of that server. */
	public static CallsApi of(AppServer s) {
		return APIS.get(s);
	}

	/** Adds a call of the user with another number; type IN, OUT or MISSED. Returns its callID. */
	public String addCall(String user, String type, String other, int seconds, long dataBytes, Date when) {
		SimpleDateFormat utc = new SimpleDateFormat("MMM dd yyyy hh:mm a", Locale.ENGLISH);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, String> call = new LinkedHashMap<String, String>();
		call.put("calldate", utc.format(when));
		call.put("type", type);
		call.put("destnumber", "OUT".equals(type) ? other : user);
		call.put("srcnumber", "OUT".equals(type) ? user : other);
		call.put("duration", String.valueOf(seconds));
		call.put("status", seconds > 0 ? "ANSWERED" : "NO ANSWER");
		call.put("charge", "0.00");
		call.put("data_used", String.valueOf(dataBytes));
		call.put("callID", String.valueOf(nextId.getAndIncrement()));
		calls.computeIfAbsent(user, k -> new CopyOnWriteArrayList<Map<String, String>>()).add(0, call);
		return call.get("callID");
	}

	// call_logs.php: the user's records as a JSON array (the whole list, whatever lcid says)
	private byte[] callLogs(AppServer.User u) {
		if (u == null) {
			return AppServer.text("Invalid Username/Password entered.");
		}
		StringBuilder json = new StringBuilder("[");
		for (Map<String, String> call : calls.getOrDefault(u.number, new ArrayList<Map<String, String>>())) {
			json.append(json.length() > 1 ? ",{" : "{");
			boolean first = true;
			for (Map.Entry<String, String> e : call.entrySet()) {
				json.append(first ? "" : ",").append('"').append(e.getKey()).append("\":\"")
						.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				first = false;
			}
			json.append('}');
		}
		return AppServer.text(json.append(']').toString());
	}

	// delete-calls.php: removes the user's record with that callID
	private byte[] delete(AppServer.User u, String callId) {
		List<Map<String, String>> list = u == null ? null : calls.get(u.number);
		if (list == null) {
			return AppServer.text("FAILED");
		}
		for (Map<String, String> call : list) {
			if (call.get("callID").equals(callId.trim())) {
				list.remove(call);
				return AppServer.text("OK");
			}
		}
		return AppServer.text("FAILED");
	}

	// update_data.php: keeps the data used, direction and MOS of a call
	private byte[] updateData(AppServer.User u, Map<String, String> form) {
		if (u == null) {
			return AppServer.text("Invalid Username/Password entered.");
		}
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String key : new String[] { "data", "type", "mos" }) {
			row.put(key, form.getOrDefault(key, ""));
		}
		usage.computeIfAbsent(u.number, k -> new CopyOnWriteArrayList<Map<String, String>>()).add(row);
		return AppServer.text("OK");
	}
}

// Stand-in for the app server's rates, SMS and referral endpoints, written from the
// app's callers: it looks rates up in a small table it holds and keeps the SMS and referrals that
// it is sent in memory; it sends no SMS and no invitation.
package bzzstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class MoreApi {

	static final String BAD_LOGIN = "Invalid Username/Password entered.";

	/** Price per minute in dollars and country, by dial prefix. */
	static final Map<String, String[]> RATES = new LinkedHashMap<String, String[]>();
	static {
		RATES.put("1", new String[] { "0.010", "USA" });
		RATES.put("44", new String[] { "0.020", "United Kingdom" });
		RATES.put("61", new String[] { "0.025", "Australia" });
		RATES.put("60", new String[] { "0.018", "Malaysia" });
		RATES.put("65", new String[] { "0.015", "Singapore" });
		RATES.put("86", new String[] { "0.012", "China" });
		RATES.put("91", new String[] { "0.011", "India" });
		RATES.put("971", new String[] { "0.090", "United Arab Emirates" });
	}

	/** One SMS that sms.php accepted. */
	public static class Sms {
		public final String from, to, text;

		Sms(String from, String to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	public final List<Sms> sms = Collections.synchronizedList(new ArrayList<Sms>());
	/** Invited numbers and e-mail addresses, by the number of the user who invited them. */
	public final Map<String, List<String>> referrals = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());

	private static final Map<AppServer, MoreApi> APIS = Collections.synchronizedMap(new WeakHashMap<AppServer, MoreApi>());

	private final AppServer server;

	private MoreApi(AppServer server) {
		this.server = server;
	}

	static void install(AppServer s) {
		MoreApi api = new MoreApi(s);
		APIS.put(s, api);
		s.endpoint("rates.php", api::rates);
		s.endpoint("sms.php", api::sms);
		s.endpoint("referral_invite.php", api::referral);
	}

	/** The records of that server. */
	public static MoreApi of(AppServer s) {
		return APIS.get(s);
	}

	// rates.php: "<price>@<country>" for the longest dial prefix of dest, or a country name
	private byte[] rates(AppServer.Request r) {
		if (server.login(r) == null) {
			return AppServer.text(BAD_LOGIN);
		}
		String dest = r.form.getOrDefault("dest", "").trim();
		String digits = dest.replaceAll("[^0-9]", "").replaceFirst("^00", "");
		String[] best = null;
		int bestLength = 0;
		for (Map.Entry<String, String[]> e : RATES.entrySet()) {
			boolean byPrefix = digits.length() > 0 && digits.startsWith(e.getKey()) && e.getKey().length() > bestLength;
			if (byPrefix || (digits.isEmpty() && e.getValue()[1].equalsIgnoreCase(dest))) {
				best = e.getValue();
				bestLength = e.getKey().length();
			}
		}
		return AppServer.text(best == null ? "NO RATES" : best[0] + "@" + best[1]);
	}

	// sms.php: keeps the SMS of a signed-in user to a number
	private byte[] sms(AppServer.Request r) {
		AppServer.User u = server.login(r);
		if (u == null) {
			return AppServer.text(BAD_LOGIN);
		}
		String to = r.form.getOrDefault("to", "").replaceAll("[\\s()-]", "");
		String msg = r.form.getOrDefault("msg", "");
		if (!to.matches("\\d{6,15}") || msg.trim().isEmpty()) {
			return AppServer.text("unable to send");
		}
		sms.add(new Sms(u.number, to, msg));
		return AppServer.text("Your SMS has been sent.");
	}

	// referral_invite.php: keeps the numbers (or, with type=EMAIL, addresses) a user invited
	private byte[] referral(AppServer.Request r) {
		AppServer.User u = server.login(r);
		if (u == null) {
			return AppServer.text(BAD_LOGIN);
		}
		boolean email = "EMAIL".equalsIgnoreCase(r.form.get("type"));
		List<String> invited = new ArrayList<String>();
		for (String c : r.form.getOrDefault("contact", "").split(",")) {
			String v = c.trim();
			if (email ? v.matches("[^@\\s]+@[^@\\s]+") : v.matches("\\+?\\d{4,15}")) {
				invited.add(email ? v.toLowerCase(Locale.ENGLISH) : v.replace("+", ""));
			}
		}
		if (invited.isEmpty()) {
			return AppServer.text("No valid contact to invite.");
		}
		synchronized (referrals) {
			List<String> list = referrals.get(u.number);
			if (list == null) {
				list = new ArrayList<String>();
				referrals.put(u.number, list);
			}
			list.addAll(invited);
		}
		return AppServer.text("Referral sent successfully.");
	}
}

// Stand-in for the provider's contact-status endpoint (contacts-status-new.php), written from the
// app's caller (Contacttask): for the numbers a signed-in user sends, it answers which are the
// international numbers (with or without a leading "00") of activated users of the stand-in's
// directory, with their status message; a user is online while the SIP server (kamailio, asked
// through kamcmd) holds a registration for it.
package bzzstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class ContactsApi {

	private ContactsApi() {
	}

	static void install(AppServer s) {
		s.endpoint("contacts-status-new.php", r -> status(s, r));
	}

	// records "flag@@@@number as sent@@@@online 1/0@@@@status@@@@last seen", each ending in '#'
	private static byte[] status(AppServer s, AppServer.Request r) {
		AppServer.User me = s.login(r);
		if (me == null) {
			return AppServer.text("Invalid Username/Password entered.");
		}
		StringBuilder reply = new StringBuilder();
		for (String sent : r.form.getOrDefault("contact", "").split(",")) {
			AppServer.User u = find(s, sent.trim());
			if (u != null) {
				boolean online = registered(u.number);
				reply.append("1@@@@").append(sent.trim()).append("@@@@").append(online ? "1" : "0").append("@@@@")
						.append(u.status).append("@@@@").append(online ? "Online" : "Offline").append('#');
			}
		}
		return AppServer.text(reply.length() == 0 ? "#" : reply.toString());
	}

	// an international number ("65912...", "0065912..."); a national form names no user
	private static AppServer.User find(AppServer s, String sent) {
		String digits = sent.replaceAll("\\D", "");
		AppServer.User u = s.users.get(digits.startsWith("00") ? digits.substring(2) : digits);
		return u != null && u.activated ? u : null;
	}

	// true while kamailio's location table holds an unexpired contact for the user; false where kamailio or kamcmd is missing
	private static boolean registered(String number) {
		try {
			Process p = new ProcessBuilder("kamcmd", "ul.lookup", "location", "s:" + number).redirectErrorStream(true).start();
			String out = new String(AppServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
			return p.waitFor(5, TimeUnit.SECONDS) && Pattern.compile("Expires: (\\d|permanent)").matcher(out).find();
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}

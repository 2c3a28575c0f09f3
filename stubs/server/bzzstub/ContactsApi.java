// Stand-in for the provider's contact-status endpoint (contacts-status-new.php), written from the
// app's caller (Contacttask): for the numbers a signed-in user sends, it answers which belong to
// activated users of the stand-in's directory, with their online flag and status message.
package bzzstub;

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
			AppServer.User u = find(s, me, sent.trim());
			if (u != null) {
				reply.append("1@@@@").append(sent.trim()).append("@@@@").append(u.online ? "1" : "0").append("@@@@")
						.append(u.status).append("@@@@").append(u.online ? "Online" : "Offline").append('#');
			}
		}
		return AppServer.text(reply.length() == 0 ? "#" : reply.toString());
	}

	// an international number ("65912...", "0065912...") or one of the asker's country ("912...", "0912...")
	private static AppServer.User find(AppServer s, AppServer.User me, String sent) {
		String digits = sent.replaceAll("\\D", "");
		if (digits.isEmpty()) {
			return null;
		}
		AppServer.User u = s.users.get(digits.startsWith("00") ? digits.substring(2) : digits);
		if (u == null) {
			String local = digits.replaceFirst("^0+", "");
			for (AppServer.User other : s.users.values()) {
				int cc = other.number.length() - local.length();
				if (!local.isEmpty() && cc >= 1 && cc <= 3 && other.number.endsWith(local)
						&& me.number.startsWith(other.number.substring(0, cc))) {
					u = other;
				}
			}
		}
		return u != null && u.activated ? u : null;
	}
}

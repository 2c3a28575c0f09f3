// Stand-in for the app server's chat media endpoints, written from the app's callers:
// uploads.php keeps an uploaded file in memory under "<username>@@!@!!@!@@<unicode>@@!@!!@!@@<file name>",
// the name under which the receiving app asks for it again at uploads/<that name> (GET or POST).
package bzzstub;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatApi {

	static final String SEPARATOR = "@@!@!!@!@@";

	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	static void install(AppServer s) {
		ChatApi api = new ChatApi();
		s.endpoint("uploads.php", api::upload);
		s.endpoint("uploads/", api::download);
	}

	// uploads.php: multipart parts file, username (the receiving party), unicode (12 random characters)
	private byte[] upload(AppServer.Request r) throws IOException {
		Map<String, String> names = new HashMap<String, String>();
		Map<String, byte[]> parts = parts(r, names);
		byte[] file = parts.get("file");
		String fileName = names.get("file");
		if (file == null || fileName == null || fileName.isEmpty() || fileName.contains("/")
				|| !parts.containsKey("username") || !parts.containsKey("unicode")) {
			return AppServer.text("failed");
		}
		String username = new String(parts.get("username"), StandardCharsets.UTF_8).trim();
		String unicode = new String(parts.get("unicode"), StandardCharsets.UTF_8).trim();
		files.put(username + SEPARATOR + unicode + SEPARATOR + fileName, file);
		return AppServer.text("success");
	}

	// uploads/<name>: the stored bytes
	private byte[] download(AppServer.Request r) throws IOException {
		return files.get(URLDecoder.decode(r.path.substring("uploads/".length()), "UTF-8"));
	}

	/** The parts of a multipart/form-data body by field name; file names of file parts go to names. */
	private static Map<String, byte[]> parts(AppServer.Request r, Map<String, String> names) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.contentType == null ? "" : r.contentType);
		if (!b.find()) {
			return parts;
		}
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[r.body.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(r.body, 0, body, 2, r.body.length);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2; // the CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int headersEnd = indexOf(body, crlf2, start);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
				Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				if (name.find()) {
					parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
					if (fileName.find()) {
						names.put(name.group(1), fileName.group(1));
					}
				}
			}
			at = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

/*
 * Runs one SIP user agent over UDP for the stored login. Binder calls, start commands and every
 * stack callback are queued onto a single worker thread, so the stack, the sending map and the
 * call fields are touched only there; registered is volatile because isRegistered reads it from
 * other threads. startStack builds the stack and registers, and each 2xx to a REGISTER schedules
 * the next one through timer. Outgoing MESSAGEs are stored first and marked by messageAnswered
 * once every send has an answer, while received() stores incoming ones. Each call change goes
 * through state(), which clears the call fields on disconnect and tells UAStateReceiver.
 */
package com.selnevex.service;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.selnevex.api.ISipService;
import com.selnevex.api.SipCallSession;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.pjsip.UAStateReceiver;
import com.selnevex.ui.messages.MessageFragment;
import com.selnevex.utils.SipChatManage;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;

import gov.nist.core.StackLogger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP stack of the app (JAIN-SIP over UDP): registers the account made from the stored login
 * with the SIP server of Settings.SIP_SERVER, sends and receives chat MESSAGEs (kept in the store
 * of SipMessage), places and takes calls. Calls are signalling only (INVITE/ACK/BYE/CANCEL with
 * an SDP offer): the audio path needs a device and is left out.
 */
public class SipService extends Service implements SipListener {
	private static final String THIS_FILE = "SipService";
	/** Start command of Utils.CallSet: extras "number" and "mode" (1 video). */
	public static final String ACTION_CALL = "com.selnevex.service.CALL";
	/**
	 * Marks where the trailer of a chat body begins: the unique id, then the group fields
	 * separated by GROUP_SEP, which split() cuts off.
	 */
	private static final String SUFFIX = "@@I#@@#N#@@#F#@@#O@@";
	private static final String GROUP_SEP = "@#9#@@#9#@";
	/**
	 * Separates the fields of an UPDATE-GROUP-NAME or UPDATE-PARTICIPANTS body in received().
	 */
	private static final String CONTROL_SEP = "@##@@##@@##@@##@@##@";
	/**
	 * The number of seconds asked for in each REGISTER.
	 */
	private static final int EXPIRES = 600;

	/**
	 * Written on the worker and read by isRegistered from other threads, hence volatile.
	 */
	private static volatile boolean registered;

	public static class SameThreadException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/** Keeps the stack's own log silent (its default logger needs log4j). */
	public static class QuietLog implements StackLogger {
		public void logStackTrace() {}
		public void logStackTrace(int level) {}
		public int getLineCount() { return 0; }
		public void logException(Throwable t) {}
		public void logDebug(String m) {}
		public void logDebug(String m, Exception e) {}
		public void logTrace(String m) {}
		public void logFatalError(String m) {}
		public void logError(String m) {}
		public boolean isLoggingEnabled() { return false; }
		public boolean isLoggingEnabled(int level) { return false; }
		public void logError(String m, Exception e) {}
		public void logWarning(String m) {}
		public void logInfo(String m) {}
		public void disableLogging() {}
		public void enableLogging() {}
		public void setBuildTimeStamp(String s) {}
		public void setStackProperties(Properties p) {}
		public String getLoggerName() { return THIS_FILE; }
	}

	/** True while the account is registered with the SIP server (Utils.isSipRegisterWithServer). */
	public static boolean isRegistered() {
		return registered;
	}

	/** All stack work and all stack events run on this one thread, in order. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Only waits for registration renewals and hands each one back to the worker.
	 */
	private final java.util.concurrent.ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private String user, host, localIp;
	private int port, localPort;
	/**
	 * One counter for every new request, raised each time request() builds one.
	 */
	private long cseq = 1;
	/**
	 * Null until the first REGISTER, then kept so that refreshes and the unregister reuse that
	 * Call-ID.
	 */
	private String registerCallId;

	/** Sends in flight by Call-ID: the message row and its count of open/accepted sends. */
	private final Map<String, Outgoing> sending = new HashMap<String, Outgoing>();

	/**
	 * One Outgoing is shared by all the Call-IDs of a comma list. row is -1 for control messages
	 * or a failed insert; open counts sends still without a final answer; accepted turns true on
	 * the first 2xx; error keeps the last failure text.
	 */
	private static class Outgoing {
		long row;
		int open;
		boolean accepted;
		String error;
	}

	private SipNotifications notifications;
	private UAStateReceiver ua;
	/**
	 * Non-null while a call exists. Only one call is handled at a time, and both call() and an
	 * incoming INVITE check this field.
	 */
	private SipCallSession call;
	private Dialog callDialog;
	private ClientTransaction callOut;
	private ServerTransaction callIn;
	private Request callInvite;

	/**
	 * Each method returns at once; the work runs later on the worker, in call order.
	 */
	private final ISipService.Stub binder = new ISipService.Stub() {
		public void sendMessage(final String message, final String callee, final int accountId) {
			worker.execute(new Runnable() {
				public void run() {
					send(message, callee);
				}
			});
		}

		public void makeCall(final String callee, final int mode) {
			worker.execute(new Runnable() {
				public void run() {
					call(callee, mode == 1);
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		new Utils(this);
		notifications = new SipNotifications(this);
		ua = new UAStateReceiver(this);
		// Started on the worker because it resolves the host and opens sockets, which Android
		// refuses on the main thread.
		worker.execute(new Runnable() {
			public void run() {
				startStack();
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		worker.execute(new Runnable() {
			public void run() {
				// Each start command rechecks the state: it starts a missing stack, stops it when
				// account() finds no active account, or registers again when the registration was
				// lost.
				if (stack == null) {
					startStack();
				} else if (account() == SipProfile.INVALID_ID) {
					// the account was turned off (com.selnevex.accounts.activate) or the login removed
					stopStack();
				} else if (!registered) {
					register(EXPIRES);
				}
			}
		});
		if (intent != null && ACTION_CALL.equals(intent.getAction())) {
			final String number = intent.getStringExtra("number");
			final boolean video = intent.getIntExtra("mode", 0) == 1;
			// Queued after the check above, so the stack exists by then if it could start; call()
			// drops the request when it does not.
			later(new Runnable() {
				public void run() {
					call(number, video);
				}
			});
		}
		// After killing the service, the system restarts it with a null intent, which only runs
		// the check.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Pending renewals are cancelled first. The stop is then queued behind any work already
		// waiting, with up to five seconds given for it, and tasks that arrive later are refused
		// and dropped by later().
		timer.shutdownNow();
		HeadsetButtonReceiver.setService(null);
		worker.execute(new Runnable() {
			public void run() {
				stopStack();
			}
		});
		worker.shutdown();
		try {
			worker.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------- account and registration

	/** The account of the stored login (made or refreshed here), or INVALID_ID without a login. */
	private long account() {
		if (!Utils.getLoginCredentials(this)) {
			return SipProfile.INVALID_ID;
		}
		ContentValues cv = new ContentValues();
		cv.put(SipProfile.FIELD_USERNAME, Settings.USER_NAME.trim());
		cv.put(SipProfile.FIELD_PASSWORD, Settings.PASSWORD.trim());
		cv.put(SipProfile.FIELD_SIP_SERVER, Settings.SIP_SERVER);
		// Looks the login up by user name. A found row gets the current password and server
		// written over it, and its id is returned only when the row is active (an inactive row
		// gives INVALID_ID). With no row, a new active account is inserted and its id is returned,
		// or INVALID_ID if that insert fails.
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] { SipProfile.FIELD_ID,
				SipProfile.FIELD_ACTIVE }, SipProfile.FIELD_USERNAME + "=?", new String[] { Settings.USER_NAME.trim() },
				null);
		try {
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(0);
				getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), cv, null, null);
				return c.getInt(1) != 0 ? id : SipProfile.INVALID_ID;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		cv.put(SipProfile.FIELD_ACTIVE, true);
		Uri made = getContentResolver().insert(SipProfile.ACCOUNT_URI, cv);
		return made == null ? SipProfile.INVALID_ID : ContentUris.parseId(made);
	}

	/** Unregisters and stops the stack. */
	private void stopStack() {
		if (stack != null) {
			if (registered) {
				// Sends a REGISTER with Expires 0 before the stack stops.
				register(0);
			}
			stack.stop();
			stack = null;
		}
		registered = false;
	}

	private void startStack() {
		if (account() == SipProfile.INVALID_ID) {
			Log.i(THIS_FILE, "no active account");
			return;
		}
		user = Settings.USER_NAME.trim();
		String server = Settings.SIP_SERVER.trim();
		// The last colon splits host and port: "host:5080" gives port 5080 and no colon gives
		// 5060; a colon at index 0 is not taken as a separator.
		int colon = server.lastIndexOf(':');
		host = colon > 0 ? server.substring(0, colon) : server;
		port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : 5060;
		try {
			// the local address that reaches the server, and a free port on it
			DatagramSocket probe = new DatagramSocket();
			// Connecting a UDP socket sends no packet; it only picks the route, which
			// getLocalAddress then reports. Port 0 asks the system for any free port, which is
			// then closed and used for the listening point.
			probe.connect(InetAddress.getByName(host), port);
			localIp = probe.getLocalAddress().getHostAddress();
			probe.close();
			probe = new DatagramSocket(0, InetAddress.getByName(localIp));
			localPort = probe.getLocalPort();
			probe.close();

			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties p = new Properties();
			// The user and port in the name keep stacks of different logins or ports apart.
			p.setProperty("javax.sip.STACK_NAME", "bzz-" + user + "-" + localPort);
			p.setProperty("gov.nist.javax.sip.STACK_LOGGER", QuietLog.class.getName());
			stack = factory.createSipStack(p);
			addresses = factory.createAddressFactory();
			headers = factory.createHeaderFactory();
			messages = factory.createMessageFactory();
			ListeningPoint lp = stack.createListeningPoint(localIp, localPort, ListeningPoint.UDP);
			provider = stack.createSipProvider(lp);
			// Stack events arrive on the stack's own threads, and the process methods below pass
			// them on to the worker.
			provider.addSipListener(this);
			register(EXPIRES);
		} catch (Exception e) {
			Log.e(THIS_FILE, "SIP stack not started", e);
			registered = false;
			// On any failure the stack is stopped and left null, so the next start command tries
			// startStack again.
			if (stack != null) {
				stack.stop();
			}
			stack = null;
		}
	}

	private void register(int expires) {
		try {
			// The registrar is the server itself, with no user part. Expires 0 removes the
			// registration, and registered changes only when the reply arrives in onResponse.
			SipURI registrar = addresses.createSipURI(null, host);
			registrar.setPort(port);
			Request r = request(Request.REGISTER, registrar, user, registerCallId);
			registerCallId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
			r.addHeader(headers.createExpiresHeader(expires));
			provider.getNewClientTransaction(r).sendRequest();
		} catch (Exception e) {
			Log.e(THIS_FILE, "REGISTER not sent", e);
			registered = false;
		}
	}

	/** A new request to user@host (through the SIP server), from the account. */
	private Request request(String method, SipURI target, String toUser, String callId) throws Exception {
		// From and To both name users at the server host, and for REGISTER the To user is the
		// account itself. The From tag is the hex nanosecond clock, new for each request.
		Address from = addresses.createAddress(addresses.createSipURI(user, host));
		Address to = addresses.createAddress(addresses.createSipURI(toUser, host));
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(headers.createViaHeader(localIp, localPort, ListeningPoint.UDP, null));
		CallIdHeader id = callId == null ? provider.getNewCallId() : headers.createCallIdHeader(callId);
		Request r = messages.createRequest(target, method, id, headers.createCSeqHeader(cseq++, method),
				headers.createFromHeader(from, Long.toHexString(System.nanoTime())), headers.createToHeader(to, null),
				via, headers.createMaxForwardsHeader(70));
		// Contact gives the local address and port, so the server can route requests for this user
		// here.
		SipURI contact = addresses.createSipURI(user, localIp);
		contact.setPort(localPort);
		r.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
		return r;
	}

	private SipURI target(String number) throws Exception {
		// Every request goes to number@server:port, and the server passes it on.
		SipURI uri = addresses.createSipURI(number, host);
		uri.setPort(port);
		return uri;
	}

	// ---------------------------------------------------------------- messages

	private void send(String message, String callee) {
		if (message == null || callee == null) {
			return;
		}
		// Whitespace is stripped, so "111, 222" becomes "111,222" for both the stored receiver and
		// the split below.
		String remote = callee.replaceAll("\\s", "");
		Outgoing out = new Outgoing();
		if (!message.startsWith("UPDATE-GROUP-NAME") && !message.startsWith("UPDATE-PARTICIPANTS")) {
			// control messages go out unstored; a chat message is stored pending first
			String[] parts = split(message);
			ContentValues cv = new ContentValues();
			cv.put(SipMessage.FIELD_FROM, SipMessage.SELF);
			cv.put(SipMessage.FIELD_FROM_FULL, SipMessage.SELF);
			cv.put(SipMessage.FIELD_TO, remote);
			// The stored body is the text without its trailer, and the trailer's id and group name
			// go in their own columns; the content sent below is still the whole message.
			cv.put(SipMessage.FIELD_BODY, parts[0]);
			cv.put(SipMessage.FIELD_UNIQUE_ID, parts[1]);
			cv.put(SipMessage.FIELD_CONTACT, parts[2]);
			cv.put(SipMessage.FIELD_DATE, System.currentTimeMillis());
			cv.put(SipMessage.FIELD_READ, true);
			cv.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_QUEUED);
			cv.put(SipMessage.FIELD_STATUS, SipMessage.STATUS_NONE);
			cv.put(SipMessage.FIELD_MIME_TYPE, "text/plain");
			Uri row = getContentResolver().insert(SipMessage.MESSAGE_URI, cv);
			// Set to -1 when the insert failed, so sent() later skips the update.
			out.row = row == null ? -1 : ContentUris.parseId(row);
		} else {
			out.row = -1;
		}
		for (String number : remote.split(",")) {
			// Empty parts and the account's own number are skipped: with user 111, "111,222" sends
			// one MESSAGE, to 222.
			if (number.length() == 0 || number.equals(user)) {
				continue;
			}
			try {
				if (stack == null) {
					// Without a stack the failure is only recorded, and open is not raised for
					// this number.
					throw new IllegalStateException("Not registered");
				}
				Request r = request(Request.MESSAGE, target(number), number, null);
				ContentTypeHeader type = headers.createContentTypeHeader("text", "plain");
				type.setParameter("charset", "UTF-8");
				r.setContent(message.getBytes("UTF-8"), type);
				out.open++;
				// Keyed by this request's Call-ID, so messageAnswered finds the row from the reply
				// or the timeout.
				sending.put(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId(), out);
				provider.getNewClientTransaction(r).sendRequest();
			} catch (Exception e) {
				out.error = e.getMessage();
			}
		}
		// When no send went out (no numbers were left, or all failed before sending), the row is
		// settled now as failed, since accepted never turned true.
		if (out.open == 0) {
			sent(out);
		}
	}

	/** {text, unique id, group name, group sender, member list} of a chat body (null where absent). */
	private static String[] split(String body) {
		// Without the marker the whole body is text. With it, the tail is split on GROUP_SEP: up
		// to three pieces give only the id, and four or more give the id, group name, group sender
		// and member list. For example, "hi"+SUFFIX+"u1" gives {"hi", "u1", null, null, null}.
		int at = body.indexOf(SUFFIX);
		if (at < 0) {
			return new String[] { body, null, null, null, null };
		}
		String[] tail = body.substring(at + SUFFIX.length()).split(GROUP_SEP);
		return new String[] { body.substring(0, at), tail[0], tail.length > 3 ? tail[1] : null,
				tail.length > 3 ? tail[2] : null, tail.length > 3 ? tail[3] : null };
	}

	/** A reply (or its absence) for one send of a message: the row turns sent once a party took it, failed when none did. */
	private void messageAnswered(String callId, int code, String reason) {
		// The entry is removed on the first final answer, so a later reply with the same Call-ID
		// is ignored.
		Outgoing out = sending.remove(callId);
		if (out == null) {
			return;
		}
		out.open--;
		// One 2xx from any party makes the whole row sent even if other sends failed, and error
		// keeps only the latest failure.
		if (code / 100 == 2) {
			out.accepted = true;
		} else {
			out.error = code + " " + reason;
		}
		if (out.open == 0) {
			sent(out);
		}
	}

	private void sent(Outgoing out) {
		// Control messages and failed inserts have no row to update.
		if (out.row < 0) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(SipMessage.FIELD_TYPE, out.accepted ? SipMessage.MESSAGE_TYPE_SENT : SipMessage.MESSAGE_TYPE_FAILED);
		cv.put(SipMessage.FIELD_STATUS, out.accepted ? SipMessage.STATUS_SENT : SipMessage.STATUS_OFFLINE);
		// A sent row clears error; a failed row stores the SIP code and reason, or the exception
		// text.
		cv.put(SipMessage.FIELD_ERROR, out.accepted ? null : out.error);
		getContentResolver().update(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, out.row), cv, null, null);
	}

	private void received(String from, String body) {
		if (body.startsWith("UPDATE-GROUP-NAME") || body.startsWith("UPDATE-PARTICIPANTS")) {
			// Fields are positional: UPDATE-GROUP-NAME uses f[1] and f[2], and UPDATE-PARTICIPANTS
			// uses f[1] to f[4], plus f[5] when present.
			String[] f = body.split(CONTROL_SEP);
			Intent i;
			if (f[0].equals("UPDATE-GROUP-NAME")) {
				SipChatManage.updateGroupName(f[1], f[2], this);
				i = new Intent(MessageFragment.UPDATE_GROUPBroadcast);
			} else {
				SipChatManage.updateParticitpant(f[3], f[2], f[1], this);
				i = new Intent(MessageFragment.UPDATE_PARTICIPANTBroadcast).putExtra("old", f[2]).putExtra("new", f[3])
						.putExtra("state", f[4]).putExtra("removeNumber", f.length > 5 ? f[5] : null);
			}
			// The broadcast goes to this app's package only, with the SIP sender's user as an
			// extra.
			sendBroadcast(i.setPackage(getPackageName()).putExtra("sender", from));
			return;
		}
		String[] parts = split(body);
		// a group message is kept in the thread of its member list
		String remote = parts[4] != null ? parts[4].replaceAll("\\s", "") : from;
		ContentValues cv = new ContentValues();
		// sender holds the thread key (the member list, or the sender's user) and full_sender
		// holds the member who wrote it, as SipMessage expects.
		cv.put(SipMessage.FIELD_FROM, remote);
		cv.put(SipMessage.FIELD_FROM_FULL, from);
		cv.put(SipMessage.FIELD_TO, user);
		cv.put(SipMessage.FIELD_BODY, parts[0]);
		cv.put(SipMessage.FIELD_UNIQUE_ID, parts[1]);
		cv.put(SipMessage.FIELD_CONTACT, parts[2]);
		cv.put(SipMessage.FIELD_DATE, System.currentTimeMillis());
		// a message of the chat on screen is read at once
		cv.put(SipMessage.FIELD_READ, remote.equals(SipNotifications.viewingRemote));
		cv.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_INBOX);
		cv.put(SipMessage.FIELD_STATUS, SipMessage.STATUS_SENT);
		cv.put(SipMessage.FIELD_MIME_TYPE, "text/plain");
		getContentResolver().insert(SipMessage.MESSAGE_URI, cv);
		// The notification title is the group name when the trailer has one, else the sender's
		// user.
		notifications.showNotificationForMessage(remote, parts[2] != null ? parts[2] : from, parts[0]);
	}

	// ---------------------------------------------------------------- calls

	private void call(String callee, boolean video) {
		// Needs a running stack and no call in progress; otherwise the request is only logged.
		if (stack == null || callee == null || call != null) {
			Log.i(THIS_FILE, "call not placed");
			return;
		}
		try {
			Request invite = request(Request.INVITE, target(callee), callee, null);
			invite.setContent(sdp(video), headers.createContentTypeHeader("application", "sdp"));
			callOut = provider.getNewClientTransaction(invite);
			// The dialog is taken before sending so that hangUp and later responses can use it
			// while the call rings.
			callDialog = callOut.getDialog();
			callOut.sendRequest();
			state(new SipCallSession(callee, true, video), SipCallSession.STATE_CALLING);
		} catch (Exception e) {
			Log.e(THIS_FILE, "INVITE not sent", e);
		}
	}

	/** An SDP offer/answer: the media lines name ports that no audio engine serves (signalling only). */
	private String sdp(boolean video) {
		long now = System.currentTimeMillis();
		// The origin ids come from the clock. Audio is offered on localPort+2 with PCMU and PCMA,
		// and video on localPort+4 with H264 when asked; for example, localPort 5070 gives 5072
		// and 5074.
		return "v=0\r\no=" + user + " " + now + " " + now + " IN IP4 " + localIp + "\r\ns=Bzz\r\nc=IN IP4 " + localIp
				+ "\r\nt=0 0\r\nm=audio " + (localPort + 2) + " RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
				+ (video ? "m=video " + (localPort + 4) + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "");
	}

	private void state(SipCallSession session, int state) {
		session.setCallState(state);
		// A disconnect clears the call and all its transaction fields so a new call can start;
		// UAStateReceiver is told in every case.
		call = state == SipCallSession.STATE_DISCONNECTED ? null : session;
		if (call == null) {
			callDialog = null;
			callOut = null;
			callIn = null;
			callInvite = null;
		}
		ua.onCallState(session);
	}

	/** Answers the ringing incoming call (headset button). */
	public void answerCall() {
		// Queued so the call fields are read on the worker rather than on the caller's thread.
		later(new Runnable() {
			public void run() {
				if (call == null || call.getCallState() != SipCallSession.STATE_INCOMING) {
					return;
				}
				try {
					Response ok = reply(callInvite, Response.OK);
					ok.setContent(sdp(call.isVideoCall()), headers.createContentTypeHeader("application", "sdp"));
					callIn.sendResponse(ok);
					callDialog = callIn.getDialog();
					// The call stays CONNECTING until the caller's ACK arrives in onRequest and
					// confirms it.
					state(call, SipCallSession.STATE_CONNECTING);
				} catch (Exception e) {
					Log.e(THIS_FILE, "answer failed", e);
				}
			}
		});
	}

	/** Ends the call: BYE when it is up, CANCEL while it rings out, 486 for a call not answered. */
	public void hangUp() {
		later(new Runnable() {
			public void run() {
				if (call == null) {
					return;
				}
				try {
					int s = call.getCallState();
					if (s == SipCallSession.STATE_INCOMING) {
						callIn.sendResponse(reply(callInvite, Response.BUSY_HERE));
					} else if (s == SipCallSession.STATE_CALLING || s == SipCallSession.STATE_EARLY) {
						provider.getNewClientTransaction(callOut.createCancel()).sendRequest();
					} else {
						callDialog.sendRequest(provider.getNewClientTransaction(callDialog.createRequest(Request.BYE)));
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "hang up failed", e);
				}
				// Reached even when sending failed, so the local call always ends.
				state(call, SipCallSession.STATE_DISCONNECTED);
			}
		});
	}

	private Response reply(Request request, int code) throws Exception {
		Response r = messages.createResponse(code, request);
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		if (to.getTag() == null) {
			// The To tag comes from the hash of the Call-ID header, kept to 24 bits, so each
			// response to one request carries the same tag, such as the 180 and the 200 of one
			// INVITE.
			to.setTag(Long.toHexString(request.getHeader(CallIdHeader.NAME).hashCode() & 0xffffffL));
		}
		// Only INVITE responses open a dialog, so only they get a Contact.
		if (request.getMethod().equals(Request.INVITE)) {
			SipURI contact = addresses.createSipURI(user, localIp);
			contact.setPort(localPort);
			r.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
		}
		return r;
	}

	// ---------------------------------------------------------------- stack events (handed to the worker)

	/** Runs the task on the worker unless the service is gone. */
	private void later(Runnable task) {
		try {
			// Refused once onDestroy has shut the worker down, and the task is then dropped.
			worker.execute(task);
		} catch (java.util.concurrent.RejectedExecutionException e) {
			Log.i(THIS_FILE, "service stopped");
		}
	}

	public void processRequest(final RequestEvent event) {
		// Called on a stack thread; the work moves to the worker, and any exception is only
		// logged.
		later(new Runnable() {
			public void run() {
				try {
					onRequest(event);
				} catch (Exception e) {
					Log.e(THIS_FILE, "request not handled", e);
				}
			}
		});
	}

	private void onRequest(RequestEvent event) throws Exception {
		Request r = event.getRequest();
		String method = r.getMethod();
		// ACK gets no response; it only confirms an answered incoming call.
		if (method.equals(Request.ACK)) {
			if (call != null && call.getCallState() == SipCallSession.STATE_CONNECTING) {
				state(call, SipCallSession.STATE_CONFIRMED);
			}
			return;
		}
		ServerTransaction st = event.getServerTransaction();
		if (st == null) {
			// When the stack made no server transaction for the request, one is made here so the
			// request can be answered.
			st = provider.getNewServerTransaction(r);
		}
		String from = ((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
		if (method.equals(Request.MESSAGE)) {
			// The 200 goes out before the body is stored, and an absent body is stored as empty
			// text.
			st.sendResponse(reply(r, Response.OK));
			byte[] raw = r.getRawContent();
			received(from, raw == null ? "" : new String(raw, "UTF-8"));
		} else if (method.equals(Request.INVITE)) {
			// A second INVITE while a call exists is refused with 486.
			if (call != null) {
				st.sendResponse(reply(r, Response.BUSY_HERE));
				return;
			}
			callIn = st;
			callInvite = r;
			byte[] raw = r.getRawContent();
			// An m=video line in the offer makes this a video call.
			boolean video = raw != null && new String(raw, "UTF-8").contains("m=video");
			st.sendResponse(reply(r, Response.RINGING));
			state(new SipCallSession(from, false, video), SipCallSession.STATE_INCOMING);
		} else if (method.equals(Request.BYE) || method.equals(Request.CANCEL)) {
			st.sendResponse(reply(r, Response.OK));
			// A CANCEL also ends the pending INVITE with 487 Request Terminated.
			if (call != null && method.equals(Request.CANCEL) && callIn != null) {
				callIn.sendResponse(reply(callInvite, Response.REQUEST_TERMINATED));
			}
			// A BYE or CANCEL ends the current call, if there is one.
			if (call != null) {
				state(call, SipCallSession.STATE_DISCONNECTED);
			}
		} else {
			st.sendResponse(reply(r, Response.NOT_IMPLEMENTED));
		}
	}

	public void processResponse(final ResponseEvent event) {
		later(new Runnable() {
			public void run() {
				try {
					onResponse(event);
				} catch (Exception e) {
					Log.e(THIS_FILE, "response not handled", e);
				}
			}
		});
	}

	private void onResponse(ResponseEvent event) throws Exception {
		Response r = event.getResponse();
		int code = r.getStatusCode();
		CSeqHeader cs = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
		String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
		String method = cs.getMethod();
		// Provisional replies matter only for INVITE, where 180 and 183 show ringing.
		if (code < 200 && !method.equals(Request.INVITE)) {
			return;
		}
		if (method.equals(Request.REGISTER)) {
			// Only a 2xx to a REGISTER that asked for Expires above 0 counts, so the reply to an
			// unregister leaves registered false.
			registered = code / 100 == 2 && ((javax.sip.header.ExpiresHeader) event.getClientTransaction().getRequest()
					.getHeader(javax.sip.header.ExpiresHeader.NAME)).getExpires() > 0;
			if (registered) {
				// Each granted registration schedules the next one after 600*9/10 = 540 seconds,
				// run through later() on the worker.
				timer.schedule(new Runnable() {
					public void run() {
						later(new Runnable() {
							public void run() {
								register(EXPIRES);
							}
						});
					}
				}, EXPIRES * 9 / 10, TimeUnit.SECONDS);
			}
		} else if (method.equals(Request.MESSAGE)) {
			messageAnswered(callId, code, r.getReasonPhrase());
		} else if (method.equals(Request.INVITE)) {
			// Responses for any INVITE other than the current one are dropped, except a 2xx with a
			// dialog, which the far end keeps open until it is acknowledged and ended.
			if (call == null || event.getClientTransaction() != callOut) {
				if (code / 100 == 2 && event.getDialog() != null) {
					// answered after we hung up: take and end it
					Dialog d = event.getDialog();
					d.sendAck(d.createAck(cs.getSeqNumber()));
					d.sendRequest(provider.getNewClientTransaction(d.createRequest(Request.BYE)));
				}
				return;
			}
			if (code < 200) {
				// 180 Ringing and 183 Session Progress move the call to EARLY; other provisional
				// codes change nothing.
				if (code == Response.RINGING || code == Response.SESSION_PROGRESS) {
					state(call, SipCallSession.STATE_EARLY);
				}
			} else if (code < 300) {
				callDialog = event.getDialog();
				// The ACK for a 2xx carries the INVITE's CSeq number and goes inside the dialog.
				callDialog.sendAck(callDialog.createAck(cs.getSeqNumber()));
				state(call, SipCallSession.STATE_CONFIRMED);
			} else {
				// Any final code of 300 or above, such as 486 or 487, ends the call.
				state(call, SipCallSession.STATE_DISCONNECTED);
			}
		}
	}

	public void processTimeout(final TimeoutEvent event) {
		later(new Runnable() {
			public void run() {
				// Timeouts of responses sent from here are ignored.
				if (event.isServerTransaction()) {
					return;
				}
				Request r = event.getClientTransaction().getRequest();
				String method = r.getMethod();
				if (method.equals(Request.REGISTER)) {
					registered = false;
				} else if (method.equals(Request.MESSAGE)) {
					// A MESSAGE with no reply counts as a 408 answer for its row.
					messageAnswered(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId(), Response.REQUEST_TIMEOUT,
							"Request Timeout");
				} else if (method.equals(Request.INVITE) && call != null && event.getClientTransaction() == callOut) {
					// Only a timeout of the current outgoing INVITE ends the call.
					state(call, SipCallSession.STATE_DISCONNECTED);
				}
			}
		});
	}

	public void processIOException(IOExceptionEvent event) {
		Log.e(THIS_FILE, "I/O error with " + event.getHost() + ":" + event.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}

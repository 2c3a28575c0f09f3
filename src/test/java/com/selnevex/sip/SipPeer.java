/*
 * A second SIP user agent for the tests, built on the JAIN SIP API with the gov.nist stack over
 * UDP on 127.0.0.1. KAMAILIO_RUNNING starts kamailio there before a test class, unless port 5060
 * is already taken. The constructor takes a free port, builds a stack of its own and registers the
 * user for 600 seconds. processRequest queues each incoming request and answers it 200 at once.
 * Final responses go to replies, which send() and answered() poll for up to 10 seconds. The dialog
 * field is shared: call() or an incoming INVITE sets it, and answered() and bye() need it set
 * first.
 */
package com.selnevex.sip;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.rules.ExternalResource;

/** The other party of the tests: a SIP user registered with kamailio that answers what it gets. */
public class SipPeer implements SipListener {
	/**
	 * The host used for kamailio, for the peer's listening point and for every SIP URI built here.
	 */
	static final String KAMAILIO = "127.0.0.1";

	/** Class rule: kamailio on 127.0.0.1:5060, unless something already serves that port; it stops when the tests end. */
	public static final ExternalResource KAMAILIO_RUNNING = new ExternalResource() {
		@Override
		protected void before() throws Exception {
			startKamailio();
		}
	};

	private static void startKamailio() throws Exception {
		// Binding 5060 succeeds only when nothing holds the port; a BindException means some
		// server is already there, so none is started.
		try (DatagramSocket probe = new DatagramSocket(5060, InetAddress.getByName(KAMAILIO))) {
			probe.close();
		} catch (java.net.BindException inUse) {
			return;
		}
		new File("/run/kamailio").mkdirs();
		// A temp file is made and deleted only to get an unused path, so that the file appearing
		// later shows kamailio has written its pid.
		File pidFile = File.createTempFile("kamailio", ".pid");
		pidFile.delete();
		// Waits up to 10 seconds for the launched process; the pid file, not this wait, is what
		// tells that kamailio runs.
		new ProcessBuilder("kamailio", "-f", "/etc/kamailio/kamailio.cfg", "-l", "udp:127.0.0.1:5060", "-P",
				pidFile.getPath()).inheritIO().start().waitFor(10, TimeUnit.SECONDS);
		// Up to 100 checks of 50 ms, about 5 seconds, for the pid file.
		for (int i = 0; i < 100 && !pidFile.exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		// If the pid file never appeared, this read throws and the class rule fails.
		String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
		// At JVM exit kamailio is killed by that pid, and a failed kill is ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				new ProcessBuilder("kill", pid).start().waitFor();
			} catch (Exception e) {
				// kamailio already gone
			}
		}));
	}

	final String user;
	/**
	 * Holds every request the peer got, ACKs included, for next() to search.
	 */
	private final BlockingQueue<Request> received = new LinkedBlockingQueue<Request>();
	/**
	 * Holds final responses only, 200 and up, since processResponse drops provisional ones.
	 */
	private final BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
	private final SipStack stack;
	private final SipProvider provider;
	private final AddressFactory af;
	private final HeaderFactory hf;
	private final MessageFactory mf;
	private final int port;
	/**
	 * Set by call() for an outgoing call or by an incoming INVITE; answered() and bye() use it.
	 */
	private Dialog dialog;

	public SipPeer(String user) throws Exception {
		this.user = user;
		// Binding port 0 makes the OS pick a free UDP port, which is freed again for the stack to
		// take.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(KAMAILIO));
		port = s.getLocalPort();
		s.close();
		SipFactory f = SipFactory.getInstance();
		f.setPathName("gov.nist");
		Properties p = new Properties();
		// Each peer gets a stack name of its own, made from its port, so several peers can live in
		// one JVM.
		p.setProperty("javax.sip.STACK_NAME", "peer-" + port);
		p.setProperty("gov.nist.javax.sip.STACK_LOGGER", com.selnevex.service.SipService.QuietLog.class.getName());
		stack = f.createSipStack(p);
		af = f.createAddressFactory();
		hf = f.createHeaderFactory();
		mf = f.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(KAMAILIO, port, "udp"));
		provider.addSipListener(this);
		// The REGISTER goes to the bare server URI, with To naming the peer's own user.
		Request reg = request(Request.REGISTER, af.createSipURI(null, KAMAILIO), user);
		reg.addHeader(hf.createExpiresHeader(600));
		// A failed registration, or a timeout that send() reports as 0, stops the constructor, so
		// no test gets an unregistered peer.
		if (send(reg) != 200) {
			throw new AssertionError("peer not registered");
		}
	}

	private Request request(String method, SipURI target, String to) throws Exception {
		ArrayList<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(hf.createViaHeader(KAMAILIO, port, "udp", null));
		// Each request gets a new Call-ID, CSeq 1, a From tag from nanoTime, no To tag, one Via
		// with the peer's port and Max-Forwards 70.
		Request r = mf.createRequest(target, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
				hf.createFromHeader(af.createAddress(af.createSipURI(user, KAMAILIO)), "p" + System.nanoTime()),
				hf.createToHeader(af.createAddress(af.createSipURI(to, KAMAILIO)), null), via,
				hf.createMaxForwardsHeader(70));
		// The Contact carries the peer's own port, which the From URI lacks, so that replies and
		// later requests reach this listening point.
		SipURI contact = af.createSipURI(user, KAMAILIO);
		contact.setPort(port);
		r.addHeader(hf.createContactHeader(af.createAddress(contact)));
		return r;
	}

	/** Sends the request and returns the final status code (0 on timeout). */
	private int send(Request r) throws Exception {
		// Clearing first keeps a response left from an earlier exchange from being read as this
		// request's answer.
		replies.clear();
		ClientTransaction ct = provider.getNewClientTransaction(r);
		// A BYE belongs to the call's dialog, so it is sent through the dialog; all other requests
		// go out on their transaction.
		if (r.getMethod().equals(Request.BYE)) {
			dialog.sendRequest(ct);
		} else {
			ct.sendRequest();
		}
		// Provisional responses never reach the queue, so the wait ends on the first final one or
		// after 10 seconds.
		Response res = replies.poll(10, TimeUnit.SECONDS);
		return res == null ? 0 : res.getStatusCode();
	}

	/** Sends a MESSAGE to a user and returns the final status code. */
	int message(String to, String body) throws Exception {
		Request r = request(Request.MESSAGE, af.createSipURI(to, KAMAILIO), to);
		r.setContent(body, hf.createContentTypeHeader("text", "plain"));
		return send(r);
	}

	/** Calls a user; answered() then waits for the answer. */
	void call(String to) throws Exception {
		Request r = request(Request.INVITE, af.createSipURI(to, KAMAILIO), to);
		// The INVITE carries only an SDP version line as its body.
		r.setContent("v=0\r\n", hf.createContentTypeHeader("application", "sdp"));
		replies.clear();
		ClientTransaction ct = provider.getNewClientTransaction(r);
		// The dialog is taken before sending, so that answered() and bye() can use it.
		dialog = ct.getDialog();
		ct.sendRequest();
	}

	/** The final status of the call placed (0 after 10 s); a 200 is acknowledged. */
	int answered() throws Exception {
		Response res = replies.poll(10, TimeUnit.SECONDS);
		if (res != null && res.getStatusCode() == 200) {
			// Only a 200 is acknowledged, with an ACK built from the CSeq number of that response.
			dialog.sendAck(dialog.createAck(((CSeqHeader) res.getHeader(CSeqHeader.NAME)).getSeqNumber()));
		}
		return res == null ? 0 : res.getStatusCode();
	}

	/** Hangs up the answered call. */
	int bye() throws Exception {
		// Hangs up the call that call() placed or the last INVITE that came in.
		return send(dialog.createRequest(Request.BYE));
	}

	/** The next request of that method the peer got, or null after 10 s. */
	Request next(String method) throws InterruptedException {
		// Requests of other methods are taken off the queue and lost. Each poll waits up to 10
		// seconds, so null comes only after 10 seconds with nothing new.
		for (Request r; (r = received.poll(10, TimeUnit.SECONDS)) != null;) {
			if (r.getMethod().equals(method)) {
				return r;
			}
		}
		return null;
	}

	/** Takes the registration back (the user is offline again) and stops. */
	public void close() throws Exception {
		// A REGISTER with Expires 0 removes the binding; its result is not checked, and the stack
		// is stopped either way.
		Request unregister = request(Request.REGISTER, af.createSipURI(null, KAMAILIO), user);
		unregister.addHeader(hf.createExpiresHeader(0));
		send(unregister);
		stack.stop();
	}

	public void processRequest(RequestEvent e) {
		Request r = e.getRequest();
		// Every request is queued before the ACK check, so next(ACK) can see ACKs.
		received.add(r);
		try {
			// An ACK gets no response.
			if (r.getMethod().equals(Request.ACK)) {
				return;
			}
			// The stack's own server transaction is used when it has one; otherwise a new one is
			// made.
			ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction()
					: provider.getNewServerTransaction(r);
			// The 200 gets the To tag "peer", which a response that sets up a dialog must carry.
			Response ok = mf.createResponse(200, r);
			((ToHeader) ok.getHeader(ToHeader.NAME)).setTag("peer");
			if (r.getMethod().equals(Request.INVITE)) {
				// the peer answers every call at once
				SipURI contact = af.createSipURI(user, KAMAILIO);
				// The Contact with the peer's port lets the caller send its ACK and BYE straight
				// here.
				contact.setPort(port);
				ok.addHeader(hf.createContactHeader(af.createAddress(contact)));
				ok.setContent("v=0\r\n", hf.createContentTypeHeader("application", "sdp"));
				st.sendResponse(ok);
				// The dialog is kept so that bye() can hang up a call that came in.
				dialog = st.getDialog();
			} else {
				st.sendResponse(ok);
			}
		} catch (Exception ex) {
			// Listener methods cannot throw checked exceptions, so failures are rethrown
			// unchecked.
			throw new IllegalStateException(ex);
		}
	}

	public void processResponse(ResponseEvent e) {
		if (e.getResponse().getStatusCode() >= 200) {
			replies.add(e.getResponse());
		}
	}

	/**
	 * Timeouts are ignored, so a request with no answer ends as a 0 from the 10-second poll.
	 */
	public void processTimeout(TimeoutEvent e) {
	}

	public void processIOException(IOExceptionEvent e) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}

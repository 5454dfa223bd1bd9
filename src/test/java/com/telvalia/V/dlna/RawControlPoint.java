package com.telvalia.V.dlna;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP control point on plain sockets, as a controller elsewhere in the test network would be:
 * SSDP search, description, SOAP actions and GENA events. It shares nothing with the app's jUPnP
 * stack, whose one Jetty container per JVM would take a second stack's event callbacks.
 */
public final class RawControlPoint implements Closeable {
	/** The test network's second address (the namespace's v1), the controller's side. */
	public static final String ADDRESS = "10.77.0.2";

	private final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();
	private ServerSocket callback;

	/** Sends M-SEARCH for the type until one answers; returns its LOCATION, or null after timeoutMs. */
	public static String search(String type, long timeoutMs) throws IOException {
		byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
				+ type + "\r\n\r\n").getBytes(UTF_8);
		long end = System.currentTimeMillis() + timeoutMs;
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ADDRESS, 0))) {
			socket.setSoTimeout(1000);
			while (System.currentTimeMillis() < end) {
				socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				String head = new String(p.getData(), 0, p.getLength(), UTF_8);
				if (type.equals(header(head, "ST"))) {
					return header(head, "LOCATION");
				}
			}
		}
		return null;
	}

	/** The unescaped text of the first element with that name, or null. */
	public static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** The body of a GET, e.g. a device description. */
	public static String get(String url) throws IOException {
		return request("GET", url, "", null)[1];
	}

	/** Of the service of that type in the description: {control URL, event URL}, made absolute. */
	public static String[] serviceUrls(String location, String description, String serviceType) throws IOException {
		for (String service : description.split("</service>")) {
			if (service.contains("<serviceType>" + serviceType + "</serviceType>")) {
				return new String[] { new URL(new URL(location), element(service, "controlURL")).toString(),
						new URL(new URL(location), element(service, "eventSubURL")).toString() };
			}
		}
		return null;
	}

	/**
	 * Invokes a SOAP action with args as name, value pairs; returns the response's (or fault's)
	 * plain elements by name, plus "status" with the HTTP status code.
	 */
	public static Map<String, String> action(String controlUrl, String serviceType, String action, String... args)
			throws IOException {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
				+ " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">");
		for (int i = 0; i < args.length; i += 2) {
			body.append('<').append(args[i]).append('>').append(escape(args[i + 1])).append("</").append(args[i]).append('>');
		}
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		String[] r = request("POST", controlUrl, "Content-Type: text/xml; charset=\"utf-8\"\r\nSOAPACTION: \""
				+ serviceType + "#" + action + "\"\r\n", body.toString());
		Map<String, String> out = new LinkedHashMap<>();
		out.put("status", r[0].substring(9, 12));
		Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(r[1]);
		while (m.find()) {
			out.put(m.group(1), unescape(m.group(2)));
		}
		return out;
	}

	/** Subscribes to the event URL with a callback on this control point; returns the SID. */
	public String subscribe(String eventUrl) throws IOException {
		if (callback == null) {
			callback = new ServerSocket(0, 50, InetAddress.getByName(ADDRESS));
			Thread t = new Thread(this::receiveNotifications, "gena-callback");
			t.setDaemon(true);
			t.start();
		}
		String[] r = request("SUBSCRIBE", eventUrl, "CALLBACK: <http://" + ADDRESS + ":" + callback.getLocalPort()
				+ "/>\r\nNT: upnp:event\r\nTIMEOUT: Second-300\r\n", null);
		return header(r[0], "SID");
	}

	/** Waits for an event body (its LastChange unescaped) that contains text; null after timeoutMs. */
	public String awaitNotification(String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (String n; (n = notifications.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (n.contains(text)) {
				return n;
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		if (callback != null) {
			callback.close();
		}
	}

	private void receiveNotifications() {
		while (!callback.isClosed()) {
			try (Socket s = callback.accept()) {
				InputStream in = s.getInputStream();
				String head = readHead(in);
				String body = new String(in.readNBytes(Integer.parseInt(header(head, "Content-Length"))), UTF_8);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(UTF_8));
				notifications.add(unescape(body));
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One HTTP/1.1 exchange on its own connection; returns {head, body}. */
	private static String[] request(String method, String url, String headers, String body) throws IOException {
		URL u = new URL(url);
		byte[] content = body == null ? new byte[0] : body.getBytes(UTF_8);
		try (Socket s = new Socket(u.getHost(), u.getPort())) {
			s.setSoTimeout(15000);
			s.getOutputStream().write((method + " " + u.getFile() + " HTTP/1.1\r\nHost: " + u.getAuthority()
					+ "\r\nConnection: close\r\nContent-Length: " + content.length + "\r\n" + headers + "\r\n").getBytes(UTF_8));
			s.getOutputStream().write(content);
			InputStream in = s.getInputStream();
			String head = readHead(in);
			String length = header(head, "Content-Length");
			byte[] rest = length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();
			return new String[] { head, new String(rest, UTF_8) };
		}
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(UTF_8).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("connection closed in the header");
			}
			head.write(b);
		}
		return head.toString(UTF_8);
	}

	private static String header(String head, String name) {
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}

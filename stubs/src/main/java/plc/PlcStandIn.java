/*
 * Plain stand-in for the PLC (a device): an HTTP server that serves the applet's page rae.jnlp
 * and rae.jar, and the diagnostic buffer that the comm library's proxy reads at /diag/. Its
 * console plays the machine, one command a line:
 *   raise NUMBER CLASS ZONE COMMENT...   a new active alarm, waiting for acknowledgement
 *   end NUMBER                           the alarm is no longer active
 *   reset                                empties the buffer and logs every MMI off
 * Usage: java -cp rae.jar plc.PlcStandIn [port]   (80 by default)
 */
package plc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PlcStandIn implements HttpHandler
{
	/** The most MMIs logged on at once */
	public static final int MAX_MMI = 4;

	/** An alarm of the buffer; version counts its changes */
	private static class Alarm
	{
		int number, classe, zone, status = 1, ack = 2, version = 1;
		String comment;
		long start = System.currentTimeMillis(), end;
	}

	/** The diagnostic buffer: an alarm's index is its place here */
	private final List<Alarm> buffer = new ArrayList<>();

	/** For each logged-on MMI: the version of each alarm (by index) that it has read */
	private final Map<Integer, Map<Integer, Integer>> mmis = new HashMap<>();

	private int lastMmi;

	private final HttpServer server;

	/** Serves on port, or on a free port when it is 0 */
	public PlcStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public synchronized void raise(int number, int classe, int zone, String comment)
	{
		Alarm a = new Alarm();
		a.number = number;
		a.classe = classe;
		a.zone = zone;
		a.comment = comment;
		buffer.add(a);
	}

	/** Ends the active alarms of that number */
	public synchronized void end(int number)
	{
		for (Alarm a : buffer)
			if (a.number == number && a.status == 1)
			{
				a.status = 0;
				a.end = System.currentTimeMillis();
				a.version++;
			}
	}

	public synchronized void reset()
	{
		buffer.clear();
		mmis.clear();
	}

	/** Logs an MMI on and returns its number, or 0 when MAX_MMI are logged on */
	public synchronized int logon()
	{
		if (mmis.size() >= MAX_MMI)
			return 0;
		mmis.put(++lastMmi, new HashMap<>());
		return lastMmi;
	}

	/** The number of MMIs logged on */
	public synchronized int loggedOn()
	{
		return mmis.size();
	}

	/** The ack status of the last alarm of that number: 2 waiting, 1 acknowledged */
	public synchronized int ackStatus(int number)
	{
		int ack = 0;
		for (Alarm a : buffer)
			if (a.number == number)
				ack = a.ack;
		return ack;
	}

	/** Answers a request of the applet: its page, its jar, or a call on the diagnostic buffer */
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String q = exchange.getRequestURI().getQuery();
		for (String pair : (q == null) ? new String[0] : q.split("&"))
			query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
		int status = 200;
		byte[] body;
		try
		{
			body = answer(exchange.getRequestURI().getPath(), query,
					exchange.getRequestHeaders().getFirst("Host"));
		} catch (Exception e)
		{
			status = (e instanceof IOException) ? 404 : 403;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	private byte[] answer(String path, Map<String, String> query, String host) throws Exception
	{
		Properties answer = new Properties();
		switch (path)
		{
			case "/rae.jnlp":
				try (InputStream in = PlcStandIn.class.getResourceAsStream("/rae.jnlp"))
				{
					return new String(in.readAllBytes(), StandardCharsets.UTF_8)
							.replace("$$codebase", "http://" + host + "/")
							.getBytes(StandardCharsets.UTF_8);
				}
			case "/rae.jar":
				// the jar that this stand-in runs from
				return Files.readAllBytes(Path.of(PlcStandIn.class.getProtectionDomain()
						.getCodeSource().getLocation().toURI()));
			case "/diag/logon":
				int mmi = logon();
				answer.setProperty("mmi", String.valueOf(mmi));
				answer.setProperty("code", (mmi == 0) ? "11" : "0");
				break;
			case "/diag/logout":
				boolean known;
				synchronized (this)
				{
					known = mmis.remove(Integer.valueOf(query.get("mmi"))) != null;
				}
				answer.setProperty("code", known ? "0" : "13");
				break;
			case "/diag/read":
				answer = read(Integer.parseInt(query.get("mmi")));
				break;
			case "/diag/ack":
				synchronized (this)
				{
					Alarm a = buffer.get(Integer.parseInt(query.get("index")));
					a.ack = 1;
					a.version++;
				}
				break;
			default:
				throw new IOException(path + " not found");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		answer.store(out, null);
		return out.toByteArray();
	}

	/** The next alarm that the MMI has not read (result 2) or that changed since (result 1) */
	private synchronized Properties read(int mmi)
	{
		Map<Integer, Integer> read = mmis.get(mmi);
		if (read == null)
			throw new IllegalStateException("MMI " + mmi + " is not logged on to the PLC");
		Properties answer = new Properties();
		answer.setProperty("result", "0");
		for (int index = 0; index < buffer.size(); index++)
		{
			Alarm a = buffer.get(index);
			Integer version = read.put(index, a.version);
			if (version == null || version != a.version)
			{
				answer.setProperty("result", (version == null) ? "2" : "1");
				answer.setProperty("number", String.valueOf(a.number));
				answer.setProperty("index", String.valueOf(index));
				answer.setProperty("class", String.valueOf((byte) a.classe));
				answer.setProperty("status", String.valueOf(a.status));
				answer.setProperty("zone", String.valueOf(a.zone));
				answer.setProperty("ack", String.valueOf(a.ack));
				answer.setProperty("comment", a.comment);
				answer.setProperty("start", String.valueOf(a.start));
				answer.setProperty("end", String.valueOf(a.end));
				break;
			}
		}
		return answer;
	}

	public static void main(String[] args) throws IOException
	{
		PlcStandIn plc = new PlcStandIn((args.length > 0) ? Integer.parseInt(args[0]) : 80);
		System.out.println("PLC stand-in on port " + plc.getPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;)
		{
			String[] words = line.trim().split("\\s+", 5);
			try
			{
				switch (words[0])
				{
					case "raise":
						plc.raise(Integer.parseInt(words[1]), Integer.decode(words[2]),
								Integer.parseInt(words[3]), (words.length > 4) ? words[4] : "");
						break;
					case "end":
						plc.end(Integer.parseInt(words[1]));
						break;
					case "reset":
						plc.reset();
						break;
					default:
						System.out.println("raise NUMBER CLASS ZONE COMMENT... | end NUMBER | reset");
				}
			} catch (RuntimeException e)
			{
				System.out.println(e);
			}
		}
	}
}

/*
 * Stand-in for the comm library's proxy to a PLC's diagnostic buffer (outside code that no
 * registry serves): each call goes over HTTP to the host that the CommBean is connected to,
 * and the PLC answers with the text of a java.util.Properties. A call that fails, or that the
 * PLC refuses, throws.
 */
package com.prinofen.factorycast.comm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.function.Supplier;

public class DiagnosticBufferProxy implements DiagnosticBufferHandlerInterface
{
	/** "host" or "host:port" of the connected PLC, null while not connected */
	private final Supplier<String> host;

	public DiagnosticBufferProxy(Supplier<String> host)
	{
		this.host = host;
	}

	public short logonDiagBuffer(byte[] id, N_mmi mmi) throws IOException
	{
		Properties answer = call("logon");
		mmi.number = Integer.parseInt(answer.getProperty("mmi"));
		return Short.parseShort(answer.getProperty("code"));
	}

	public short logoutDiagBuffer(N_mmi mmi) throws IOException
	{
		return Short.parseShort(call("logout?mmi=" + mmi.number).getProperty("code"));
	}

	public boolean readNextErrorDiagBuffer(N_mmi mmi, AlarmObject alarm, ResultReadNextError result)
			throws IOException
	{
		Properties answer = call("read?mmi=" + mmi.number);
		result.result = Short.parseShort(answer.getProperty("result"));
		if (result.result != 0)
		{
			alarm.number = Integer.parseInt(answer.getProperty("number"));
			alarm.index = Integer.parseInt(answer.getProperty("index"));
			alarm.classe = Byte.parseByte(answer.getProperty("class"));
			alarm.status = Byte.parseByte(answer.getProperty("status"));
			alarm.zone = Integer.parseInt(answer.getProperty("zone"));
			alarm.ackStatus = Short.parseShort(answer.getProperty("ack"));
			alarm.comment = answer.getProperty("comment");
			alarm.start = new Date(Long.parseLong(answer.getProperty("start")));
			alarm.end = new Date(Long.parseLong(answer.getProperty("end")));
		}
		return true;
	}

	public void ackErrorDiagBuffer(N_mmi mmi, int index) throws IOException
	{
		call("ack?mmi=" + mmi.number + "&index=" + index);
	}

	/** Sends the request to the PLC's /diag/ and returns its answer */
	private Properties call(String request) throws IOException
	{
		if (host.get() == null)
			throw new IOException("Not connected");
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host.get() + "/diag/"
				+ request).openConnection();
		if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(new String(c.getErrorStream().readAllBytes(),
					StandardCharsets.UTF_8));
		Properties answer = new Properties();
		try (InputStream in = c.getInputStream())
		{
			answer.load(in);
		}
		return answer;
	}
}

/*
 * Stand-in for the comm library's CommBean (outside code that no registry serves): connects to
 * a PLC's web server, holds the started and suspended states of the communication, fires the
 * bound properties "connected", "started" and "suspended", and hands out the proxy to the PLC's
 * diagnostic buffer.
 */
package com.prinofen.factorycast;

import com.prinofen.factorycast.comm.DiagnosticBufferProxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommBean
{
	private final PropertyChangeSupport boundSupport = new PropertyChangeSupport(this);

	/** "host" or "host:port" (80 by default) of the connected PLC, null while not connected */
	private volatile String host;

	/** The states "connected", "started" and "suspended" */
	private final Map<String, Boolean> states = new ConcurrentHashMap<>(Map.of("connected",
			false, "started", false, "suspended", false));

	private final DiagnosticBufferProxy server = new DiagnosticBufferProxy(() -> host);

	/** @param locale the language of the bean's messages; this stand-in has none of its own */
	public CommBean(Locale locale)
	{
	}

	/**
	 * Reaches the PLC at host, or throws when it can't
	 * 
	 * @param unused RAE passes false; this stand-in has no use for it
	 */
	public void connect(String host, boolean unused) throws IOException
	{
		((HttpURLConnection) new URL("http://" + host + "/").openConnection()).getResponseCode();
		this.host = host;
		set("connected", true);
	}

	public void disconnect()
	{
		host = null;
		set("connected", false);
	}

	public void start()
	{
		set("started", true);
	}

	public void stop()
	{
		set("started", false);
	}

	public void suspend()
	{
		set("suspended", true);
	}

	public void resume()
	{
		set("suspended", false);
	}

	public boolean isConnected()
	{
		return states.get("connected");
	}

	public boolean isStarted()
	{
		return states.get("started");
	}

	public boolean isSuspended()
	{
		return states.get("suspended");
	}

	/** The proxy to the connected PLC's diagnostic buffer */
	public Object getServer()
	{
		return server;
	}

	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		boundSupport.addPropertyChangeListener(l);
	}

	/** Sets a state, then fires its change */
	private void set(String property, boolean value)
	{
		boundSupport.firePropertyChange(property, states.put(property, value), (Object) value);
	}
}

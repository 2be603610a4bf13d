package com.prinofen.rae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinofen.factorycast.CommBean;
import com.prinofen.factorycast.comm.AlarmObject;
import com.prinofen.factorycast.comm.DiagnosticBufferHandlerInterface;
import com.prinofen.factorycast.comm.N_mmi;
import com.prinofen.factorycast.comm.ResultReadNextError;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import plc.PlcStandIn;

/** Each job of RAE, through RaeApplet as the applet host starts it, against the PLC stand-in */
public class RaeAppletTest
{
	/**
	 * Column indexes within a table row; the ACK column carries the row's icon.
	 */
	private static final int ACK = 1, MESSAGE = 2, END_DATE = 4, ZONE = 5;

	private PlcStandIn plc;
	private RaeApplet applet;
	private RaePanel panel;

	@Before
	public void startPlc() throws Exception
	{
		plc = new PlcStandIn(0);
	}

	@After
	public void stopAll()
	{
		if (applet != null)
			applet.destroy();
		plc.stop();
	}

	/** Starts the applet as the host does, with HOST pointing at the stand-in */
	private void start(String... parameters)
	{
		if (applet != null)
			applet.destroy();
		Map<String, String> params = new HashMap<>(Map.of("HOST", "127.0.0.1:" + plc.getPort()));
		for (int i = 0; i < parameters.length; i += 2)
			params.put(parameters[i], parameters[i + 1]);
		// Every context method answers null, so any use of the context by the applet does nothing.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> null);
		AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletStub.class }, (proxy, method, args) -> switch (method.getName())
				{
					case "getParameter" -> params.get(args[0]);
					case "getCodeBase", "getDocumentBase" -> new URL("http://127.0.0.1:" + plc.getPort() + "/");
					case "getAppletContext" -> context;
					// A proxy may not return null for a primitive result, so isActive must answer
					// a real boolean.
					case "isActive" -> true;
					default -> null;
				});
		applet = new RaeApplet();
		applet.setStub(stub);
		applet.setSize(900, 600);
		applet.init();
		applet.start();
		panel = (RaePanel) applet.getComponent(0);
	}

	private String status()
	{
		return panel.getString(panel.statusOut, "text");
	}

	/** The text of a cell, "" while its row is not there */
	private String cell(int row, int column)
	{
		return property(row, column, "text");
	}

	private String icon(int row)
	{
		return property(row, ACK, "icon");
	}

	private String property(int row, int column, String key)
	{
		// getItem gives null past the last row, which turns a missing row into "".
		Object item = panel.getItem(panel.tableView, row);
		return (item == null) ? "" : panel.getString(panel.getItem(item, column), key);
	}

	/** Selects the row as a click on the table does */
	private void select(int row)
	{
		// Setting "selected" fires no action, so the selection handler is called as the table's
		// click would.
		panel.setBoolean(panel.getItem(panel.tableView, row), "selected", true);
		panel.OnTableSelectionChange();
	}

	private boolean enabled(String name)
	{
		// An "enabled" property never set reads as "", so only an explicit "false" counts as
		// disabled.
		return !panel.getString(panel.find(name), "enabled").equals("false");
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms, up to 100 times (about 10 s), then asserts once more so a timeout
		// fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void startConnectsAndLogsOn()
	{
		start();
		assertTrue(status().contains(RaeStrings.getString("LOGON_OK")));
		assertEquals(1, plc.loggedOn());
		// Without CPNL the control panel is absent.
		assertNull(panel.find("BottomPanel"));
	}

	@Test
	public void monitoringShowsNewAndChangedAlarms() throws Exception
	{
		start();
		plc.raise(1, 0x85, 5, "one");
		plc.raise(2, 0x40, 6, "two");
		await(() -> cell(1, MESSAGE).equals("two"));
		assertEquals("one", cell(0, MESSAGE));
		assertEquals("5", cell(0, ZONE));
		assertEquals("", cell(0, END_DATE));
		// Ending alarm 1 raises its version, so the next read reports it as changed (result 1) and
		// row 0 gains an end date.
		plc.end(1);
		await(() -> !cell(0, END_DATE).isEmpty());
		assertEquals("", cell(1, END_DATE));
	}

	@Test
	public void acknowledgeSelectedThenAll() throws Exception
	{
		start();
		plc.raise(1, 0, 1, "one");
		plc.raise(2, 0, 1, "two");
		await(() -> cell(1, MESSAGE).equals("two"));
		// no row is selected yet
		panel.setCurrentRow(0);
		panel.OnAcknoledgeButton();
		await(() -> !icon(0).equals(icon(1)));
		assertEquals(1, plc.ackStatus(1));
		assertEquals(2, plc.ackStatus(2));
		panel.OnAcknoledgeAllButton();
		await(() -> icon(0).equals(icon(1)));
		assertEquals(1, plc.ackStatus(2));
	}

	@Test
	public void deleteSelectedThenAllDeletable() throws Exception
	{
		start();
		for (int i = 1; i <= 4; i++)
			plc.raise(i, 0, 1, "alarm " + i);
		plc.end(1);
		plc.end(2);
		plc.end(4);
		await(() -> !cell(3, END_DATE).isEmpty());
		String waiting = icon(3);
		// Alarms 1, 2 and 4 have ended; acknowledging them makes them deletable, while alarm 3
		// stays active.
		panel.OnAcknoledgeAllButton();
		// the stand-in reports the changed alarms in the order of the buffer
		await(() -> !icon(3).equals(waiting));
		select(3);
		panel.OnDeleteButton();
		// The table held rows 0 to 3, so nothing may appear at row 4.
		assertNull(panel.getItem(panel.tableView, 4));
		// the run of rows 0 and 1 goes, and alarm 3 (still active) moves up to row 0
		panel.OnDeleteAllButton();
		assertEquals("alarm 3", cell(0, MESSAGE));
		assertEquals("", cell(1, MESSAGE));
		assertNull(panel.getItem(panel.tableView, 2));
		// alarm 3 is known at its new row
		plc.end(3);
		await(() -> !cell(0, END_DATE).isEmpty());
		// Had the change been added as a new alarm, a row 2 would appear.
		assertNull(panel.getItem(panel.tableView, 2));
	}

	@Test
	public void resetEmptiesTheTableAndLogsOnAgain() throws Exception
	{
		start();
		plc.raise(1, 0, 1, "one");
		await(() -> cell(0, MESSAGE).equals("one"));
		// Reset forgets every MMI, so the applet's next read is refused with the message "MMI n is
		// not logged on to the PLC", which reaches the status.
		plc.reset();
		await(() -> status().contains("not logged on"));
		await(() -> cell(0, MESSAGE).isEmpty() && panel.getItem(panel.tableView, 1) == null);
		plc.raise(2, 0, 1, "two");
		await(() -> cell(0, MESSAGE).equals("two"));
	}

	@Test
	public void helpOpensAndCloses()
	{
		start();
		panel.OnHelpButton();
		assertTrue(panel.find("HelpDialog") != null);
		panel.OnCloseHelp();
		assertNull(panel.find("HelpDialog"));
	}

	@Test
	public void controlPanelConnectsAndDrivesTheComm() throws Exception
	{
		// CONN FALSE leaves the applet unconnected, so Connect is the only way in.
		start("CPNL", "TRUE", "CONN", "FALSE");
		assertEquals("true", panel.getString(panel.find("BottomPanel"), "visible"));
		assertTrue(enabled("ConnectButt"));
		assertFalse(enabled("DisconnectButt"));
		RaeCtrlPanel ctrl = (RaeCtrlPanel) panel;
		panel.setString(panel.find("Host"), "text", "127.0.0.1:" + plc.getPort());
		ctrl.OnConnectButton();
		assertTrue(status().contains(RaeStrings.getString("LOGON_OK")));
		assertFalse(enabled("ConnectButt") || enabled("Host") || enabled("StartButt") || enabled("ResumeButt"));
		assertTrue(enabled("DisconnectButt") && enabled("StopButt") && enabled("SuspendButt"));
		// Stop and Suspend each disable themselves and enable Start and Resume.
		ctrl.OnStopButton();
		ctrl.OnSuspendButton();
		assertTrue(enabled("StartButt") && enabled("ResumeButt"));
		assertFalse(enabled("StopButt") || enabled("SuspendButt"));
		ctrl.OnStartButton();
		ctrl.OnResumeButton();
		assertTrue(enabled("StopButt") && enabled("SuspendButt"));
		ctrl.OnDisconnectButton();
		assertEquals(0, plc.loggedOn());
		assertTrue(enabled("ConnectButt") && enabled("Host"));
		assertFalse(enabled("DisconnectButt") || enabled("StopButt") || enabled("SuspendButt"));
		// a connect after a disconnect monitors again
		plc.raise(1, 0, 1, "one");
		ctrl.OnConnectButton();
		await(() -> cell(0, MESSAGE).equals("one"));
	}

	@Test
	public void stopPausesMonitoringAndDestroyLogsOff() throws Exception
	{
		start();
		applet.stop();
		plc.raise(1, 0, 1, "one");
		// Gives the stopped applet time in which a running one would have shown the alarm.
		Thread.sleep(1500);
		assertEquals("", cell(0, MESSAGE));
		applet.start();
		await(() -> cell(0, MESSAGE).equals("one"));
		applet.destroy();
		assertEquals(0, plc.loggedOn());
	}

	@Test
	public void errorsShowInTheStatus() throws Exception
	{
		// a full table drops further alarms
		start("CONN", "FALSE");
		// A separate comm connection and MMI read one real alarm, which is then fed to the panel
		// directly.
		CommBean comm = new CommBean(Locale.getDefault());
		comm.connect("127.0.0.1:" + plc.getPort(), false);
		DiagnosticBufferHandlerInterface server = (DiagnosticBufferHandlerInterface) comm.getServer();
		N_mmi mmi = new N_mmi();
		server.logonDiagBuffer(new byte[] { -1, -1 }, mmi);
		plc.raise(1, 0, 1, "one");
		AlarmObject alarm = new AlarmObject();
		server.readNextErrorDiagBuffer(mmi, alarm, new ResultReadNextError());
		// Exactly MAX_ROWS alarms still fit without the error.
		for (int i = 0; i < RaePanel.MAX_ROWS; i++)
			panel.addAlarm(alarm);
		assertFalse(status().contains(RaeStrings.getString("NUMBER_ERROR_MAX")));
		panel.addAlarm(alarm);
		assertTrue(status().contains(RaeStrings.getString("NUMBER_ERROR_MAX")));
		assertNull(panel.getItem(panel.tableView, RaePanel.MAX_ROWS + 1));

		// a logon past the PLC's MMI maximum
		while (plc.logon() != 0)
			;
		// start() destroys the previous applet before starting a new one.
		start();
		assertTrue(status().contains(RaeStrings.getString("TOO_MUCH_MMI")));

		// nothing listens at HOST
		int closed;
		// The port is free when bound, and once the socket closes at the end of the try, nothing
		// listens on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		start("HOST", "127.0.0.1:" + closed);
		assertTrue(status().contains(RaeStrings.getString("CONNECT_ERROR")));
	}
}

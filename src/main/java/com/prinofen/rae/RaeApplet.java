package com.prinofen.rae;

import com.prinofen.factorycast.CommBean;
import com.prinofen.factorycast.comm.DiagnosticBufferHandlerInterface;
import com.prinofen.factorycast.comm.N_mmi;
import com.prinofen.misc.GlobalConfig;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;

/**
 * Java Applet used to display alarms coming from a PLC
 */
public class RaeApplet extends Applet
{
	/** ID string */
	private static final String VERSION = "RAE applet V2.0.2";

	/** No error */
	private static final short EDIAG_OK = 0;
	/** No diagnostic buffer found */
	private static final short EDIAG_NO_BUFFER = 1;
	/** Too much MMI */
	private static final short EDIAG_TOO_MUCH_MMI = 11;
	/** Wrong MMI ID */
	private static final short EDIAG_WRONG_MMI_ID = 12;
	/** MMI not connected */
	private static final short EDIAG_MMI_NOT_CONNECTED = 13;

	/**  Main panel */
	private RaePanel raePanel;

	/** True if autoconnection is on */
	private boolean fAutoConnect;

	/** MMI */
	private N_mmi mmi;

	/** Only a proxy to the Server (Comm Bean point to the client side) */
	private DiagnosticBufferHandlerInterface server;

	/** comm Bean */
	private CommBean comm;

	/** Initialize applet. Called by the browser. */
	public void init()
	{
		// Prints the ID string once, when the browser initializes the applet.
		System.out.println(VERSION);

		// Retrieve some parameters
		GlobalConfig.setLanguage(getParameter("Language"));
		// The language must be set before the locale is read, since the locale comes from
		// GlobalConfig.
		setLocale(GlobalConfig.getLocale());
		String conn = getParameter("CONN");
		// Auto-connect is on when CONN is absent; only a value of "TRUE" in any case enables it
		// when CONN is given.
		fAutoConnect = (conn != null) ? conn.equalsIgnoreCase("TRUE") : true;
		String cpnl = getParameter("CPNL");
		// The control panel is shown only when CPNL is "TRUE" in any case; an absent CPNL means
		// the plain panel.
		boolean fCtrlPnl = (cpnl != null) ? cpnl.equalsIgnoreCase("TRUE")
				: false;

		// Initialize MMI
		mmi = new N_mmi();

		// Load localized strings
		RaeStrings.init(getLocale());
		getAppletContext().showStatus(RaeStrings.getString("LOADING_RES"));

		// Create the comm bean
		comm = new CommBean(getLocale());

		try
		{
			// On failure server stays null, and every later logon and logout then falls into their
			// exception branches.
			server = (DiagnosticBufferHandlerInterface) comm.getServer();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		setLayout(new BorderLayout());
		if (!fCtrlPnl)
		{
			raePanel = new RaePanel(this, comm, mmi);
		}
		else
		{
			// The host field starts with the host the applet was loaded from.
			raePanel = new RaeCtrlPanel(this, comm, mmi, getCodeBase().getHost());
		}
		add(raePanel);
	} // init

	/** Start the applet. Called by the browser. */
	public void start()
	{
		boolean result = true;

		if (fAutoConnect)
		{
			// Cleared so that auto-connect happens only on the first start(), not each time the
			// browser restarts the applet.
			fAutoConnect = false;

			String host = getParameter("HOST");
			// With no HOST parameter, connects back to the host the applet came from.
			if (host == null)
				host = getCodeBase().getHost();

			// If connect fails, the panel is not started but comm is still resumed.
			result = connect(host);
		}

		// Go!
		if (result)
			raePanel.start();

		try
		{
			comm.resume();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	} // start

	/** Stop the applet. Called by the browser. */
	public void stop()
	{
		// Stop monitoring
		try
		{
			comm.suspend();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		raePanel.stop();
	} // stop

	/** Destroy the applet. Called by the browser. */
	public void destroy()
	{
		raePanel.destroy();
		disconnect();
	} // destroy

	/**
	 * Connect us to a PLC
	 * 
	 * @param host
	 *            : Host to connect to
	 */
	boolean connect(String host)
	{
		boolean result = true;

		// Each failure path below restores the default cursor and clears the status before
		// returning.
		raePanel.setWaitCursor();

		AppletContext browser = getAppletContext();
		browser.showStatus(RaeStrings.getString("CONNECTING_RES"));
		try
		{
			// Connect to the server
			comm.connect(host, false);
			comm.start();
		} catch (Exception e)
		{
			// The exception message is not shown; only the generic error string is printed.
			raePanel.printErr(RaeStrings.getString("CONNECT_ERROR"));
			browser.showStatus("");
			raePanel.setDefaultCursor();
			return false;
		}

		// Connect counts as failed when logon fails, and the comm connection opened above is closed
		// again.
		if (!logonDiagBuffer())
		{
			try
			{
				comm.disconnect();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			browser.showStatus("");
			raePanel.setDefaultCursor();
			return false;
		}

		browser.showStatus("");

		raePanel.setDefaultCursor();

		return result;
	} // connect

	/**
	 * Logon diagnostic buffer in order to be able to read / write in it
	 * 
	 * @return True if the logon succeded, false otherwise
	 */
	boolean logonDiagBuffer()
	{
		short res;
		boolean bOk;

		try
		{
			// Logon with the [FF FF] identifier
			res = server.logonDiagBuffer(new byte[]
			{ (byte) 0xFF, (byte) 0xFF }, mmi);

			switch (res)
			{
				case EDIAG_OK:
					System.out.println("Logon Diag Buffer from MMI :"
							+ mmi.getN_mmi());
					raePanel.printErr(RaeStrings.getString("LOGON_OK"));
					bOk = true;
					break;
				case EDIAG_NO_BUFFER:
					raePanel.printErr(RaeStrings.getString("NO_BUFFER"));
					bOk = false;
					break;
				case EDIAG_TOO_MUCH_MMI:
					raePanel.printErr(RaeStrings.getString("TOO_MUCH_MMI"));
					bOk = false;
					break;
				// Wrong MMI ID and MMI not connected (12 and 13) fall here and show the generic
				// logon error.
				default:
					raePanel.printErr(RaeStrings.getString("LOGON_ERROR"));
					bOk = false;
			}
		} catch (Exception e)
		{
			raePanel.printErr(RaeStrings.getString("LOGON_ERROR"));
			bOk = false;
		}
		return bOk;
	} // logonDiagBuffer

	/** Logout diagnostic buffer in order to be able to stop writting in it */
	void logoutDiagBuffer()
	{
		short res;

		try
		{
			res = server.logoutDiagBuffer(mmi);

			// Logout results are only logged; callers go on with disconnect whatever the outcome.
			switch (res)
			{
				case EDIAG_OK:
					System.out.println("Logout Diag Buffer from MMI :"
							+ mmi.getN_mmi());
					break;
				case EDIAG_NO_BUFFER:
					System.out
							.println("NO buffer error on logout diag buffer");
					break;
				case EDIAG_WRONG_MMI_ID:
					System.out.println("Wrong MMI ID on logout diag buffer :"
							+ mmi.getN_mmi());
					break;
				case EDIAG_MMI_NOT_CONNECTED:
					System.out.println("MMI not connected :" + mmi.getN_mmi());
					break;
				default:
					System.out.println("Error on logout diag buffer");
					break;
			}
		} catch (Exception e)
		{
			System.out.println("Error on logout diag buffer");
		}
	} // logoutDiagBuffer

	/**
	 * Disconnect us from a PLC
	 */
	void disconnect()
	{
		// The panel's poller is ended before logout, and a later connect from the control panel
		// starts a new one; destroy() also calls raePanel.destroy() just before this, so it runs
		// twice on applet shutdown.
		raePanel.destroy();
		logoutDiagBuffer();
		// null is passed to clear the message line.
		raePanel.printErr(null);
		try
		{
			comm.disconnect();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	} // disconnect

} // RaeApplet

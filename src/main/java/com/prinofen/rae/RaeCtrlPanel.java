package com.prinofen.rae;

import com.prinofen.factorycast.CommBean;
import com.prinofen.factorycast.comm.N_mmi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Main panel for RaeApplet, including the connection and comm control widgets */
public class RaeCtrlPanel extends RaePanel implements PropertyChangeListener
{
	/** Serial UID */
	private static final long serialVersionUID = -7068782606093516775L;

	/**
	 * BottomPanel ThinletComponent definition
	 */
	Object CtrlPanel;

	/**
	 * StartButt ThinletComponent definition
	 */
	Object startButton;

	/**
	 * StopButt ThinletComponent definition
	 */
	Object stopButton;

	/**
	 * SuspendButt ThinletComponent definition
	 */
	Object suspendButton;

	/**
	 * ResumeButt ThinletComponent definition
	 */
	Object resumeButton;

	/**
	 * ConnectButt ThinletComponent definition
	 */
	Object connButton;

	/**
	 * Host ThinletComponent definition
	 */
	Object plcname;

	/**
	 * DisconnectButt ThinletComponent definition
	 */
	Object disconnButton;

	/** Comm Bean */
	private CommBean comm;

	/**
	 * Constructor
	 * 
	 * @param applet
	 *            Applet to display
	 * @param comm
	 *            auto instanciate bean
	 * @param mmi
	 *            MMI
	 * @param plc
	 *            PLC host name shown in the host field
	 */
	public RaeCtrlPanel(RaeApplet applet, CommBean comm, N_mmi mmi, String plc)
	{
		// The parent builds the base panel; the control widgets parsed below are added into its
		// MainPanel.
		super(applet, comm, mmi);

		// Keep a reference onto comm
		this.comm = comm;

		// init all thinlet graphics
		initThinletGraphics();
		// plcname is null if initThinletGraphics failed, since the exception there is only
		// printed.
		setString(plcname, "text", plc);
		// BottomPanel is made visible only for this subclass.
		setBoolean(CtrlPanel, "visible", true);

		// Listen to property change
		comm.addPropertyChangeListener(this);

	} // RaeCtrlPanel

	/** Initialize Thinlet graphics */
	private void initThinletGraphics()
	{
		try
		{
			// parse the xml for the doc. graphic
			Object MainPanel = retrieveWidget("MainPanel");
			// The control layout from RaeCtrlPanel.xml must be added before its widgets can be
			// looked up by name.
			add(MainPanel, parse("RaeCtrlPanel.xml"));

			// thinlet components init
			CtrlPanel = retrieveWidget("BottomPanel");

			// thinlet components init
			startButton = retrieveWidget("StartButt");

			// thinlet components init
			stopButton = retrieveWidget("StopButt");

			// thinlet components init
			suspendButton = retrieveWidget("SuspendButt");

			// thinlet components init
			resumeButton = retrieveWidget("ResumeButt");

			// thinlet components init
			connButton = retrieveWidget("ConnectButt");

			// thinlet components init
			plcname = retrieveWidget("Host");

			// thinlet components init
			disconnButton = retrieveWidget("DisconnectButt");

		} catch (Exception exc)
		{
			exc.printStackTrace();
		}
	} // initThinletGraphics

	// -------------------------------------------------------------------------
	// Property change
	// -------------------------------------------------------------------------
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Events whose name is not matched here are passed on to RaePanel.
		String prop = evt.getPropertyName();

		// Comm has been started ?
		if (prop.equals("started"))
		{
			boolean fStarted = ((Boolean) evt.getNewValue()).booleanValue();
			// Start and stop are each enabled only while connected, and never both at once.
			setBoolean(startButton, "enabled", !fStarted && comm.isConnected());
			setBoolean(stopButton, "enabled", fStarted && comm.isConnected());
		}
		// Comm has been suspended ?
		else if (prop.equals("suspended"))
		{
			boolean fSuspended = ((Boolean) evt.getNewValue())
					.booleanValue();
			setBoolean(suspendButton, "enabled", !fSuspended
					&& comm.isConnected());
			setBoolean(resumeButton, "enabled", fSuspended
					&& comm.isConnected());
		}
		// Comm has been connected or disconnected ?
		else if (prop.equals("connected"))
		{
			// Connect and disconnect states are set from the event value; start, stop, suspend and
			// resume are set from comm's current state.
			boolean fConnected = ((Boolean) evt.getNewValue()).booleanValue();
			setBoolean(connButton, "enabled", !fConnected);
			// The host cannot be edited while connected.
			setBoolean(plcname, "enabled", !fConnected);
			setBoolean(disconnButton, "enabled", fConnected);
			setBoolean(startButton, "enabled", fConnected && !comm.isStarted());
			setBoolean(stopButton, "enabled", fConnected && comm.isStarted());
			setBoolean(suspendButton, "enabled", fConnected
					&& !comm.isSuspended());
			setBoolean(resumeButton, "enabled", fConnected
					&& comm.isSuspended());
		}

		// Let super handler treat it
		else
		{
			super.propertyChange(evt);
		}

	} // propertyChange

	/**
	 * Called by name from the Thinlet layout, so renaming these handlers breaks the buttons.
	 */
	public void OnConnectButton()
	{
		// Disabled before connecting so the button cannot be clicked twice during the attempt.
		setBoolean(connButton, "enabled", false);
		setBoolean(plcname, "enabled", false);

		String host = getString(plcname, "text");
		// On success the widgets stay disabled; the "connected" event then sets the final button
		// states, and monitoring starts again after a disconnect.
		if (!applet.connect(host))
		{
			// Restored on failure so the user can fix the host and try again.
			setBoolean(connButton, "enabled", true);
			setBoolean(plcname, "enabled", true);
		}
		else
			start();

	} // OnConnectButton

	public void OnDisconnectButton()
	{
		// Button states are updated by the "connected" event that comm fires, not here.
		applet.disconnect();
	} // OnDisconnectButton

	public void OnStartButton()
	{
		comm.start();
	} // OnStartButton

	public void OnStopButton()
	{
		comm.stop();
	} // OnStopButton

	public void OnResumeButton()
	{
		try
		{
			comm.resume();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	} // OnResumeButton

	public void OnSuspendButton()
	{
		try
		{
			comm.suspend();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	} // OnSuspendButton

} // RaeCtrlPanel

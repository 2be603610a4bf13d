package com.prinofen.rae;

import com.prinofen.factorycast.CommBean;
import com.prinofen.factorycast.comm.AlarmObject;
import com.prinofen.factorycast.comm.DiagnosticBufferHandlerInterface;
import com.prinofen.factorycast.comm.N_mmi;
import com.prinofen.factorycast.comm.ResultReadNextError;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This class monitor a PLC diagnostic buffer (reads it regularly and fires
 * changes)
 */
public class MonitorDiagBuffer implements Runnable
{
	/**
	 * Values compared against read_result.getResult() after each poll; any other value fires no
	 * event.
	 */
	public static final short RESULT_NEXT_ERROR_NOTHING = 0;
	public static final short RESULT_NEXT_ERROR_MODIFIED = 1;
	public static final short RESULT_NEXT_ERROR_NEW = 2;

	/** Monitor thread */
	private Thread engine = null;

	/**
	 * Stays null if comm.getServer() throws in the constructor, and run() then fails on every
	 * poll.
	 */
	protected transient DiagnosticBufferHandlerInterface server;

	/** Result of a "read next error" request */
	protected transient ResultReadNextError read_result;

	private AlarmObject alarm_object;

	/** This object fires property changes for his clients */
	PropertyChangeSupport boundSupport;

	/** MMI used to read the plc diag buffer */
	private N_mmi mmi;

	/** CommBean */
	private CommBean comm;

	/** true if polling is paused */
	private boolean fSuspended = false;

	/**
	 * @param comm
	 *            CommBean giving access to the diagnostic buffer server
	 * @param mmi
	 *            MMI used to read the plc diag buffer
	 */
	public MonitorDiagBuffer(CommBean comm, N_mmi mmi)
	{
		this.mmi = mmi;
		this.comm = comm;

		// Reused across polls so the server fills the same result object each time.
		read_result = new ResultReadNextError();
		boundSupport = new PropertyChangeSupport(this);
		
		try
		{
			server = (DiagnosticBufferHandlerInterface) comm.getServer();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns <b>true</b> if the monitor is active.
	 */
	public synchronized boolean isRunning()
	{
		// A thread that has stopped or been interrupted counts as not running even though engine
		// is still set.
		return (engine == null) ? false : (engine.isAlive() && !engine
				.isInterrupted());
	}

	/**
	 * Start the PLC diagnostic buffer monitoring
	 */
	synchronized void startReadNextError()
	{
		// Only the first call after creation or destroy() creates the thread; later calls just
		// clear the pause flag, so at most one poller exists at a time.
		if (engine == null)
		{
			engine = new Thread(this);
			engine.start();
		}
		else
		{
			fSuspended = false;
		}

		// Wakes the poller if it is blocked in wait() while paused.
		notify();
	}

	/**
	 * Stops the PLC diagnostic buffer monitoring
	 */
	synchronized void stopReadNextError()
	{
		// Takes effect at the next poll, where the poller blocks in wait() until
		// startReadNextError() is called.
		fSuspended = true;
	}

	/** Destroy the thread and stop any more acquisition. */
	synchronized void destroy()
	{
		if (engine != null)
		{
			try
			{
				// engine is set back to null, so that the next startReadNextError() creates a new
				// poller.
				engine.stop();
				engine = null;
			} catch (Exception e)
			{
				System.out
						.println("Exception when destroying monitorDiagBuffer : "
								+ e);
			}
		}
	}

	/** MonitorDiagBuffer engine **/
	public void run()
	{
		while (engine != null)
		{
			try
			{
				// Polls every 500 ms, and keeps sleeping even while not connected.
				Thread.sleep(500);
			}
			// Just ignore exceptions
			catch (Exception e)
			{
			}
			// Skips the read while comm is disconnected, so no reset event is fired for that
			// state.
			if (comm.isConnected() && (mmi != null) && read_result != null)
			{
				synchronized (this)
				{
					try
					{
						// Loops so that a spurious wakeup does not end the pause.
						while (fSuspended)
							wait();
					}
					// Just ignore exceptions
					catch (Exception e)
					{
					}
					// A fresh object per poll, so listeners keep the alarm they received even
					// after later reads.
					alarm_object = new AlarmObject();
					try
					{
						if (server.readNextErrorDiagBuffer(mmi, alarm_object,
								read_result))
						{
							// With NEW or MODIFIED the alarm is passed as newValue, and oldValue
							// is null so the event is always delivered.
							if (read_result.getResult() == RESULT_NEXT_ERROR_NEW)
							{
								// Fires the alarm
								firePropertyChange("NEW_ALARME", null,
										alarm_object);
							}
							else
							{
								if (read_result.getResult() == RESULT_NEXT_ERROR_MODIFIED)
								{
									firePropertyChange("CHANGE_ALARME", null,
											alarm_object);
								}
								else
									if (read_result.getResult() == RESULT_NEXT_ERROR_NOTHING)
									{
										// Normal, we are waiting for new alarm
										continue;
									}
							}
						}
					} catch (Exception e)
					{
						// Any read failure is reported to listeners as RESET_DIAG_BUFFER with the
						// exception message.
						System.out.println("Issue on read next error :" + e);
						firePropertyChange("RESET_DIAG_BUFFER", null, e
								.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Add a property change listener
	 * 
	 * We can add a property change listener on : - Alarm coming related property
	 * (NEW_ALARME, CHANGE_ALARME and RESET_DIAG_BUFFER)
	 * 
	 * @param l
	 *            PropertyChangeListener to be added
	 */
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener l)
	{
		boundSupport.addPropertyChangeListener(l);
	}

	/**
	 * Remove a property change listener
	 * 
	 * We can remove a property change listener on : - Alarm coming related
	 * property (NEW_ALARME, CHANGE_ALARME and RESET_DIAG_BUFFER)
	 * 
	 * @param l
	 *            PropertyChangeListener to be removed
	 */
	public synchronized void removePropertyChangeListener(
			PropertyChangeListener l)
	{
		boundSupport.removePropertyChangeListener(l);
	}

	/** Fires a property change event to the listeners */
	protected void firePropertyChange(String propertyName, Object oldValue,
			Object newValue)
	{
		boundSupport.firePropertyChange(propertyName, oldValue, newValue);
	}
}

package com.prinofen.rae;

import com.prinofen.factorycast.CommBean;
import com.prinofen.factorycast.SetNumber;
import com.prinofen.factorycast.comm.AlarmObject;
import com.prinofen.factorycast.comm.DiagnosticBufferHandlerInterface;
import com.prinofen.factorycast.comm.N_mmi;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

import thinlet.Thinlet;

/**
 * Thinlet panel that shows diagnostic-buffer alarms in a table. rowToAlarme maps a row number, as
 * a String, to its AlarmObject, and idAlarmToRow maps an alarm number, as a String, to that row
 * number, also as a String. The two maps must always be updated together.
 */
public class RaePanel extends Thinlet implements PropertyChangeListener 
{
    private static final long serialVersionUID =  6144262559767087814L;
    
	/**
	 * The largest number of alarm rows. With the empty row, the table holds up to MAX_ROWS + 1
	 * rows.
	 */
	static final int MAX_ROWS = 1000;
	private static final int TYPE_COL       = 0;
	private static final int ACK_COL        = 1;
	private static final int MESSAGE_COL    = 2;
	private static final int START_DATE_COL = 3;
	private static final int END_DATE_COL   = 4;
	private static final int ZONE_COL       = 5;
	static final Color myGreen   = new Color(0, 200, 0);
	private static final String BLANK        = ""; 
	/**
	 * Counts the table rows, including the trailing empty row that is never filled, so the number
	 * of alarm rows is rows - 1.
	 */
	private int rows = 1;
	private int currentRow   = -1;
	private Hashtable rowToAlarme;
	private Hashtable idAlarmToRow;
	private Hashtable raeIcons;
	// UI
	protected Object tableView;
	protected Object statusOut;
	protected Object helpDlg;
	private MonitorDiagBuffer monitorDiagBuffer;
	private DiagnosticBufferHandlerInterface server;
	private N_mmi mmi;
	private SetNumber setter;
	protected RaeApplet applet;
	private boolean m_helpDisplayed = false;
	
	/***********************************************************************************
	* public RaePanel(	RaeApplet ap, CommBean comm, 
	* 					N_mmi m)
	* Purpose:
	*	<br>Constructor for this object.
	* Inputs:
	*	<br>RaeApplet ap 	: Applet container
	*	<br>CommBean comm	: communication medium between the PLC and the alarm viewer
	*	<br>N_mmi m 		: information between Alarm Viewer and PLC
	* Outputs:
	*	<br>none
	* Returns:
	*	<br>nothing
	***********************************************************************************/
	public RaePanel( RaeApplet ap, CommBean comm, N_mmi m)
	{
		this.mmi = m;
		applet = ap;
     	try
     	{				
     		server = (DiagnosticBufferHandlerInterface)(comm.getServer());
     	}
     	catch (Exception e)
     	{
     	    // Not normal
     		e.printStackTrace();
     	}

     	try 
     	{
             initThinletGraphics();
    	} 
    	catch (Exception e) 
    	{
    	    // An exception during the initialization phase is not expected
        	System.err.println("Exception" + e + "/n");
        	e.printStackTrace();
        }

     	rowToAlarme = new Hashtable();
     	idAlarmToRow = new Hashtable();
     	
     	// comm.getServer() is called again here, even if the cast above failed. In that case
     	// server is still null and acknowledging will throw.
     	setter = new SetNumber(comm.getServer());
     	monitorDiagBuffer = new MonitorDiagBuffer(comm, m);
     	raeIcons = new Hashtable();
     	// stop.gif
		Image i = getIcon("images/stop.gif");
		waitForImage(i);
     	raeIcons.put("StopIcon", i);
     	// ack.gif
		i = getIcon("images/ack.gif");
		waitForImage(i);
     	raeIcons.put("AckIcon", i);
     	// nack.gif
		i = getIcon("images/nack.gif");
		waitForImage(i);
     	raeIcons.put("NackIcon", i);
     	
     	i = getIcon("images/gr7.gif");
		waitForImage(i);
     	raeIcons.put("Gr7Icon", i);
     	i = getIcon("images/sys.gif");
		waitForImage(i);
     	raeIcons.put("SysIcon", i);
     	i = getIcon("images/dfb.gif");
		waitForImage(i);
     	raeIcons.put("DfbIcon", i);
     	i = getIcon("images/asi.gif");
		waitForImage(i);
     	raeIcons.put("AsiIcon", i);
     	
    	monitorDiagBuffer.addPropertyChangeListener(this);
	}

  	/**
	 * resetDiagBuffer
	 * 
	 * This function deletes all the alarms of the Diag Buffer. 
	 * It logs out of the server diag buffer, clears the local alarms
	 * and the table, then logs on again.
	 * 
	 * @param   	why     which is also a message to be printed.
	 *
	 */
 	synchronized void resetDiagBuffer(String why)
	{  	
		// The client logs out before the local state is cleared and logs back on after. This way
		// no event is applied to tables that are half cleared.
		applet.logoutDiagBuffer();
		
		printErr(why);
		rowToAlarme.clear(); 	// the hashtable rowToAlarme contains all alarms,
								// it is used to maintain a pairing between row number and alarm
		idAlarmToRow.clear();  	// the hashtable idAlarmToRow mirrors the rowToAlarme hashtable but based on alarm number
 		// deleteRows keeps the empty last row, so the table goes back to a single placeholder row.
 		deleteRows(0,MAX_ROWS -1); // the table
		applet.logonDiagBuffer();
	}
  
  /***********************************************************************************
  * synchronized void propertyChange(PropertyChangeEvent e)
  * Purpose:
  *	<br>dispatches events from MonitorDiagBuffer.
  * Inputs:
  *	<br>PropertyChangeEvent e : event 
  * Outputs:
  *	<br>none
  * Returns:
  *	<br>nothing
  ***********************************************************************************/
 	public synchronized void propertyChange(PropertyChangeEvent e) 
	{
  		// The property names are compared with ==, so each event must be fired with these exact
  		// literal strings. An equal string built at runtime would not match.
  		if (e.getPropertyName() == "NEW_ALARME")
  			addAlarm((AlarmObject) e.getNewValue());
  		if (e.getPropertyName() == "CHANGE_ALARME")
  			changeAlarm((AlarmObject) e.getNewValue());
  		if (e.getPropertyName() == "RESET_DIAG_BUFFER")
  			resetDiagBuffer((String) e.getNewValue());
 	}

	/*************************************************************************************
	* boolean fillRow(int nRow)
	* Purpose:
	* 	<br>Fills row nRow with alarm description fetched
	*	<br>from the hashtable.
	***********************************************************************************/
	public synchronized boolean fillRow(int nRow)
	{	
		boolean isSelected = getSelectedIndex(tableView) == nRow;
		Object gridRow = getItem(tableView, nRow);
		if(gridRow == null)
		{
			System.err.print("cannot retrieve row number: " + nRow);
			return (false); // No such row
		}
			
		Object messageCell, startDateCell, endDateCell, 
				typeCell, zoneCell, ackCell;
			
		// Rows are keyed by String.valueOf(row). If a row has no alarm, alarme is null and the
		// next line throws.
		AlarmObject alarme = (AlarmObject)rowToAlarme.get(String.valueOf(nRow));		
		byte status = alarme.GetStatus();
		byte classe = alarme.GetClass();
		messageCell = getItem(gridRow, MESSAGE_COL);
		if (messageCell == null)
		{
			System.err.print("cannot retrieve 'Message' cell of the row number: " + nRow);
			return (false); // No such column
		}
		setString(messageCell,"text", alarme.GetComment().trim());
		
		startDateCell = getItem(gridRow, START_DATE_COL);
		if (startDateCell == null)
		{
			System.err.print("cannot retrieve 'Start Date' cell of the row number: " + nRow);
			return (false); // No such column
		}
		// The date shows in the default locale, with a long date and a medium time.
		String myString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(alarme.GetDate_start());
		setString(startDateCell,"text", myString);
		
		endDateCell = getItem(gridRow, END_DATE_COL);
		if (endDateCell == null)
		{
			System.err.print("cannot retrieve 'End Date' cell of the row number: " + nRow);
			return (false); // No such column
		}
		zoneCell = getItem(gridRow, ZONE_COL);
		if (zoneCell == null)
		{
			System.err.print("cannot retrieve 'Zone' cell of the row number: " + nRow);
			return (false); // No such column
		}
		setString(zoneCell,"text", String.valueOf(alarme.GetZone()));
		
		Color rowColor;
		// Bit 0 of the status marks an alarm that is still active. It is drawn in red with no end
		// date. Otherwise it is green and shows its end date.
		if ((status & 1) == 1)
		{
			rowColor = Color.red;
			setString(endDateCell,"text", BLANK);
		}
		else
		{
			rowColor = myGreen;
			myString = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM).format(alarme.GetDate_end());
			setString(endDateCell,"text", myString);
		}
		UpdateCellColor(messageCell, isSelected, rowColor);
		UpdateCellColor(startDateCell, isSelected, rowColor);
		UpdateCellColor(endDateCell, isSelected, rowColor);
		UpdateCellColor(zoneCell, isSelected, rowColor);

		Image icon = null;
		// The top two bits of the class choose the icon family, for example 0x85 & 0xC0 = 0x80
		// (system). For 0xC0, no case matches, so the icon stays null and the type cell is left
		// blank.
		switch(classe & 0xC0)
		{
		case 0x0:
			icon = (Image) raeIcons.get("Gr7Icon");
			break;
		case 0x40:
			icon = (Image) raeIcons.get("DfbIcon");
			break;
		case 0x80:
			// Within the system family, low-bit values 0 to 4 are ASI network alarms and all other
			// values use the generic system icon.
			switch (classe & 0x3F)
			{
			case 0:		// ASI Network Alarms
			case 1:
			case 2:
			case 3:
			case 4:
				icon = (Image) raeIcons.get("AsiIcon");
				break;
			default:
				icon = (Image) raeIcons.get("SysIcon");
				break;
			}
			break;
		}
		typeCell = getItem(gridRow, TYPE_COL);
		if (typeCell == null)
		{
			System.err.print("cannot retrieve 'Type' cell of the row number: " + nRow);
			return (false); // No such column
		}
		setIcon(typeCell,"icon", icon);
		
		short ackStatus = alarme.getAckStatus();
		// An ack status of 3 shows the nack icon and 1 shows the ack icon. Any other value shows
		// the stop icon. Only status 2 can be acknowledged (see ackAlarmAtRow).
		if (ackStatus != 3)
		{
			if (ackStatus == 1)
				icon = (Image) raeIcons.get("AckIcon");
			else
				icon = (Image) raeIcons.get("StopIcon");
		}
		else
			icon = (Image) raeIcons.get("NackIcon");
		
		ackCell = getItem(gridRow, ACK_COL);
		if (ackCell == null)
		{
			System.err.print("cannot retrieve 'Ack' cell of the row number: " + nRow);
			return (false); // No such column
		}
		setIcon(ackCell,"icon", icon);
		return (true);
	}
	
	/**
	 * A selected row is drawn inverted, with white text on the status colour. An unselected row
	 * has coloured text on white.
	 */
	synchronized void UpdateCellColor(Object cell, boolean isSelected, Color color)
	{
		if (!isSelected)
		{
			setColor(cell,"foreground", color);
			setColor(cell,"background", Color.white);
		}
		else
		{
			setColor(cell,"foreground", Color.white);
			setColor(cell,"background", color);
		}
	}
	
	synchronized void start()
	{
		monitorDiagBuffer.startReadNextError();
	}
	
	synchronized void stop()
	{
		monitorDiagBuffer.stopReadNextError();		
	}
    
    @Override
	public synchronized boolean destroy()
	{
        monitorDiagBuffer.destroy();
		return super.destroy();
	}    
	
	/**************************************************************************************
	* synchronized int addRows(int insRow, int nRows)
	* Purpose:
	*	<br/> Add rows in the table.
	* Inputs:
	*	<br/>int insRow: row number where the row must be insert. If the value is negative the row must 
	*	<br/> be inserted at the current position.
	*	<br/>int nRows: The number of row that must be added.
	* Outputs:
	*	<br/>none
	* Returns:
	*	<br/>The number of rows requested, limited to the free room in the table.
	**************************************************************************************/
	synchronized int addRows(int insRow, int nRows)
	{
		// Free room counts the empty row. For example, with rows = 1 there are 1000 free slots,
		// and at rows = 1001 there are 0, so nRows becomes 0 and nothing is added.
		int maxNewRows = MAX_ROWS + 1 - rows;
		if (nRows > maxNewRows)
			nRows = maxNewRows;		
		// This local variable hides the field currentRow. It holds the live selection and is used
		// only when insRow is negative.
		int currentRow = getSelectedIndex(tableView);
		if (insRow < 0)
			insRow = currentRow;
		// Even when no row is inserted, the method still returns the clamped nRows. Callers cannot
		// tell whether rows were actually added.
		if(insRow >= 0 && nRows > 0)
		{
			rows += nRows;
			int r;
			// New rows are inserted one by one at increasing indices, so they appear before the
			// row that was at insRow.
			int oldFirstRow = insRow + nRows;
			
			for (r = insRow;r < oldFirstRow; r++)
			{
				Object o = createRow();
				add(tableView, o, r);
			}
			return  nRows;
		}
		else
			return  nRows; 
	} 
	
	/**********************************************************************************
	* void setCurrentRow(int row)
	* Purpose:
	*	<br/>Sets the current selection to the specified row.
	* Inputs:
	*	<br/>int row: Row number
	* Outputs:
	*	<br/>none
	* Returns:
	*	<br/>nothing
	***********************************************************************************/
	
	void setCurrentRow(int row)
	{
		Object currentRow = getSelectedItem(tableView);
		// No row is selected yet, such as right after startup: there is none to deselect.
		if (currentRow != null)
			setBoolean(currentRow, "selected", false);
		currentRow = getItem(tableView, row);
		if (currentRow == null)
		{
			System.err.print("cannot retrieve the row number " + row);
			return;
		}
		setBoolean(currentRow, "selected", true);
		OnTableSelectionChange();
	}
	
	/***********************************************************************************
	* synchronized private Object createCell(String ColName)
	* Purpose:
	*	<br/>Creates a named cell for the row.
	* Inputs:
	*	<br/>String ColName: The name of the Column.
	* Outputs:
	*	<br/>createdCell : Cell Object created.
	* Returns:
	*	<br/>createdCell : Cell Object created.
	***********************************************************************************/
	private synchronized Object createCell(String ColName)
	{
	  	Object createdCell = create("cell");
		
		setString(createdCell, "name", ColName);
		return (createdCell);
	}
	
	/***********************************************************************************
	* synchronized private Object createRow()
	* Purpose:
	*	<br/>Creates a row with a cell for each of the 6 columns:
	*	<br/>Type, Ack, Message, Start_Date, End_Date, Zone
	* Inputs:
	*	<br/>none
	* Outputs:
	*	<br/>createdRow : row Object created.
	* Returns:
	*	<br/>createdRow : row Object created. 
	***********************************************************************************/
	private synchronized Object createRow()
	{
		Object createdRow = create("row");
		add(createdRow, createCell("Type"));
		add(createdRow, createCell("Ack"));
		add(createdRow, createCell("Message"));
		add(createdRow, createCell("Start_Date"));
		add(createdRow, createCell("End_Date"));
		add(createdRow, createCell("Zone"));
		return (createdRow);
	} 
	
	/***********************************************************************************
	* synchronized void deleteRows(int topRow, int btmRow)
	* Purpose:
	*	<br/>Delete one row (the first set at top) repeated btmRow - topRow + 1 times.
	*	<br/> The numbers of rows must be computable according to
	*	<br/> the requested coordinates.
	* Inputs:
	*	<br/>int topRow: top row  to be deleted.
	*	<br/>int btmRow: bottom row to be deleted.
	* Outputs:
	*	<br/>none
	* Returns:
	*	<br/>nothing
	***********************************************************************************/
	synchronized void deleteRows(int topRow, int btmRow)
	{
		// The last row is the empty placeholder and is never deleted. For example, with rows = 4,
		// deleting 0 to 999 removes only rows 0 to 2.
		int lastRow = rows - 1;
		if(btmRow >= lastRow)
		{
			// Keep at least one row
			btmRow = lastRow - 1;
			if(btmRow < topRow)
				return;
		}
		for(int i = topRow; i <= btmRow; i++)
		{	
			// The row at topRow is removed each time because the rows below it move up after every
			// removal.
	    	remove(getItem(tableView, topRow));
			
		}
		rows -= (btmRow - topRow + 1);
	}
	
	/**
	 * OnTableSelectionChange
	 * 
	 * This function is associated to the GUI
	 * It is called every time the selection change in the panel
	 */
	public synchronized void OnTableSelectionChange()
	{
		// A new row is selected or the current row is deleted. 
		// Both the new and the previous row are refilled to update their colors.
		int newRow = getSelectedIndex(tableView);
		// The trailing empty row has no alarm, so filling it would dereference a null alarm.
		if (rows != newRow + 1) // the last, empty row is not filled
			fillRow(newRow);
		// The row that was selected before is refilled so its colours return to the unselected
		// style. currentRow starts at -1, so there is no previous row on the first call.
		if (newRow != currentRow && currentRow >= 0 && rows != currentRow + 1)
			fillRow(currentRow);
		currentRow = newRow;	
	}
	
	/**
	 * addAlarm
	 * 
	 * This function adds a new alarm in the table
	 * 
	 * @param   alarme	the alarm to add
	 *
	 */	
	synchronized void addAlarm(AlarmObject alarme)
	{
		// A new alarm takes the place of the empty last row, at index rows - 1. A new empty row is
		// then inserted before it, which moves the empty row back to the end.
		int rowCount = rows;
		if (rowCount <= 0 || alarme == null)
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		// Once MAX_ROWS alarms are shown, further alarms are dropped and only an error is
		// reported.
		if (rowCount < MAX_ROWS + 1)
		{
			addRows(rowCount - 1, 1);
			rowToAlarme.put(String.valueOf(rowCount - 1), alarme);
			idAlarmToRow.put(String.valueOf(alarme.GetNumber()), String.valueOf(rowCount - 1));
			fillRow(rowCount - 1);
		}
		else
		{
			printErr(RaeStrings.getString("NUMBER_ERROR_MAX"));
		}
	}

	/**
	 * changeAlarm
	 * 
	 * This function changes an alarm in the table
	 * If the alarm is not yet in the table, the function
	 * calls addAlarm()
	 * 
	 * @param   alarme	the changed alarm
	 *
	 */	
	synchronized void changeAlarm(AlarmObject alarme)
	{
		int row;
		// alarme is dereferenced here, before the null check further down. A null alarm would
		// throw at this point.
		String s = String.valueOf(alarme.GetNumber());
		Object numberRowAlarm = idAlarmToRow.get(s);
		if (numberRowAlarm != null)
		{	
			row = Integer.parseInt(numberRowAlarm.toString());
			if(row >= 0 && alarme != null)
			{
				rowToAlarme.put(String.valueOf(row), alarme);
				idAlarmToRow.put(String.valueOf(alarme.GetNumber()), String.valueOf(row));
				fillRow(row);
			}
			else
				Toolkit.getDefaultToolkit().beep();
		}
		else
		{
			// An alarm not yet shown is treated as a new one. It is appended to the table.
			addAlarm(alarme);
		}
	}
	
	/**
	 * ackAlarm
	 * 	This function acknowledges the selected alarm, or all alarms
	 * 	@param   all	true to acknowledge all alarms
	 *
	 */	
	
	synchronized void ackAlarm(boolean all)
	{		
		int currentRow;
		if (all)
		{
			int nbAlarm = rowToAlarme.size();
			if (nbAlarm > 0)
			{
				// Rows 0 to size - 1 are visited. This relies on the row keys staying contiguous
				// from 0.
				for (int i = 0; i < nbAlarm; i++)
				   	ackAlarmAtRow(i, all);
			}
		}
		else
		{
			currentRow = getSelectedIndex(tableView);
			if (currentRow >= 0)
				ackAlarmAtRow(currentRow, all);
		}
	} 	
    // Remark: The rowToAlarme hashtable is synchronized with the table's rows
   	private synchronized void ackAlarmAtRow(int row, boolean all)
   	{
   		AlarmObject a = (AlarmObject)rowToAlarme.get(String.valueOf(row));
   				
   		// Only alarms with ack status 2 are sent to the server. For any other status, nothing is
   		// sent.
   		if (a != null && a.getAckStatus() == 2)
   		{
   			try 				
   			{
   				// Only the request is sent here. The icon changes later, when the server reports
   				// the alarm through a CHANGE_ALARME event.
   				server.ackErrorDiagBuffer(mmi, a.GetIndex_Number());
   			}
   			catch (Exception e) 
   			{
   			    // A connection problem.
   				System.out.println("Acknowledge problem in Diag Buffer :" + e);
   			}
   		}
   	}
		
	
	/**
	 * deleteAlarm
	 * 	This function deletes the selected alarm, or all deletable alarms
	 * 	@param   all	true to delete all alarms
	 *
	 */	
	
	synchronized void deleteAlarm(boolean all)
	{
		int currentRow;
		if (all)
		{
			int nbAlarm = rowToAlarme.size();
			if (nbAlarm > 0)
			{
				// Delete rows backward to limit the shift of the following rows.
				for (int j = nbAlarm - 1; j >= 0; j--)
					j = deleteAlarmAtRow(j, all);		
			}	
		}
		else
		{
			currentRow = getSelectedIndex(tableView);
			if (currentRow >= 0)
				deleteAlarmAtRow(currentRow, all);
		}
	}
	
	// Remark: The rowToAlarme hashtable is synchronized with the table's rows

	private synchronized int deleteAlarmAtRow(int row, boolean all)
	{
		int i = row;
		AlarmObject alarme;
		// When all is true, this walks upward through a contiguous run of deletable alarms that
		// ends at row. When all is false, it stops after one alarm. A non-deletable alarm or a
		// missing row ends the run.
		while ((alarme = (AlarmObject)rowToAlarme.get(String.valueOf(i))) != null && alarme.isDeletable())
		{
			// remove the row from both the hashtb that keep the row-alarm link and the index-row link 
			alarme =  (AlarmObject)rowToAlarme.remove(String.valueOf(i));
			idAlarmToRow.remove(String.valueOf(alarme.GetNumber()));			
			i--;
			if (!all)
				break;
		}	
		
		// i ends up one above the lowest deleted row. So the deleted rows are i + 1 to row, and
		// their count is row - i.
		if (i < row)
		{   
			// Something has to be removed and both key and entry shift up
			// 'i' so far was decremented once more
			
			deleteRows(i + 1, row);
			
			int nbdeleted = row - i;
			int nbAlarm = rowToAlarme.size();
			// Update left
			for(int j = row; j <= nbAlarm + nbdeleted && rowToAlarme.containsKey(String.valueOf(j + 1)); j++)
			{
				final AlarmObject a = (AlarmObject)rowToAlarme.get(String.valueOf( j + 1));
				rowToAlarme.put(String.valueOf(j + 1 - nbdeleted), a);
				rowToAlarme.remove(String.valueOf(j + 1));
				idAlarmToRow.put(String.valueOf(a.GetNumber()), String.valueOf(j + 1 - nbdeleted));
			}		
			// Returns the index just above the deleted run, which becomes the caller's next
			// starting point. If nothing was deleted, row is returned unchanged.
			return (i);
		}
		else if(!all)
		{
			Toolkit.getDefaultToolkit().beep();
		}
		return(row);
	}
	
	/**
	 * OnAcknoledgeButton
	 * This function is called when the user select the button
	 * "Acknoledge selected"
	 */
	public void OnAcknoledgeButton()
	{
		setWaitCursor();
		ackAlarm(false);
		setDefaultCursor();
	}
	
	public void OnAcknoledgeAllButton()
	{
		setWaitCursor();
		ackAlarm(true);
		setDefaultCursor();
	}

	/**
	 * OnDeleteButton
	 * This function is called when the user select the button
	 * "Delete selected"
	 */
	public void OnDeleteButton()
	{
		setWaitCursor();
		deleteAlarm(false);
		setDefaultCursor();
	}
	
	public void OnDeleteAllButton()
	{
		setWaitCursor();
		deleteAlarm(true);
		setDefaultCursor();
	}

	public synchronized void OnHelpButton()
	{
		if (m_helpDisplayed)
			return;
		
		try
		{
			// The help dialog is parsed again each time it is opened. Only one can be open at a
			// time because of m_helpDisplayed.
			helpDlg = parse( "RaeHelp.xml");
		}
		catch(Exception exc) 
		{
			exc.printStackTrace();
			return;
		}
		
		Rectangle rec = applet.getBounds();
		// Help is refused with a beep when the applet is under 100 pixels tall. Otherwise the
		// dialog height is capped at 370.
		if (rec.height < 100)
		{ 
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		setInteger(helpDlg, "height", Math.min(rec.height, 370));
		
		m_helpDisplayed = true;
		add(helpDlg);
	}
	
	public synchronized void OnCloseHelp()
	{
		// The dialog's children are removed first, then the dialog itself. The flag is cleared so
		// help can be opened again.
		removeAll(helpDlg);
		remove(helpDlg);
		m_helpDisplayed = false;
	}
	

	
	void setWaitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	void setDefaultCursor()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	void printErr( String Msg)
	{
		if(statusOut != null)		
		{
			// A null message clears the status area. Otherwise the message is appended on a new
			// line and the caret is set to the last character so the newest text stays in view.
			if(Msg == null)
				setString(statusOut, "text", ""); // cleanup
			else
			{
				String tmpMsg =	getString(statusOut, "text") + Msg + '\n';
				setString(statusOut, "text", tmpMsg);
				setInteger(statusOut, "start", tmpMsg.length() - 1);
				setInteger(statusOut, "end", tmpMsg.length() - 1);
			}
		}
	}

	 /**************************************************************************
	 * void initThinletGraphics()
	 * Purpose:
	 *	<br>Gets the resource bundle for Thinlet, builds the UI
	 *	<br>from Rae.xml and retrieves the table and status widgets.
     **************************************************************************/
    private void initThinletGraphics()
    {
        try
        {
            setResourceBundle(ResourceBundle.getBundle("com.prinofen.rae.res.resources",applet.getLocale()));
            add(parse("Rae.xml"));
            tableView = retrieveWidget("TableView");
            statusOut = retrieveWidget("StatusOut");
        }
        catch(Exception exc) 
        {
            exc.printStackTrace();
        }
    }
    
    /***********************************************************************************
     * protected Object retrieveWidget(String widgetName)
     * Purpose:
     *	<br>retrieves widget Object from its name.
     * Inputs:
     * 	<br>String widgetName: the name of the widget that was found in the xml file
     * Outputs:
     *	<br>Object obj
     * Returns:
     *	<br>the Object obj
     ***********************************************************************************/
    protected Object retrieveWidget(String widgetName)
    {
    	Object obj = find(widgetName);
    	if (obj == null)
    		System.err.print("cannot retrieve " + widgetName);
    	return obj;
    }
    
    /**
     * Uses a MediaTracker to wait until the image (id 0) is loaded
     * @param image
     */
    void waitForImage(Image image)
    {
		// This blocks until the image has finished loading, so the icons are ready before any row
		// is filled. If interrupted, the method returns with the image possibly still loading.
		MediaTracker tracker = new MediaTracker(this);
		try 
		{
			tracker.addImage(image, 0);
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
}

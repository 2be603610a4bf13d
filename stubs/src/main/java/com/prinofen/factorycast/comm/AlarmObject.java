/*
 * Stand-in for the comm library's AlarmObject (outside code that no registry serves):
 * one alarm of the PLC's diagnostic buffer, filled in place by a read.
 */
package com.prinofen.factorycast.comm;

import java.util.Date;

public class AlarmObject
{
	int number;
	int index;
	byte classe;
	byte status;
	int zone;
	String comment;
	Date start;
	Date end;
	short ackStatus;

	public int GetNumber()
	{
		return number;
	}

	/** The alarm's place in the PLC's buffer */
	public int GetIndex_Number()
	{
		return index;
	}

	public byte GetClass()
	{
		return classe;
	}

	/** Bit 0 is set while the alarm is active */
	public byte GetStatus()
	{
		return status;
	}

	public int GetZone()
	{
		return zone;
	}

	public String GetComment()
	{
		return comment;
	}

	public Date GetDate_start()
	{
		return start;
	}

	public Date GetDate_end()
	{
		return end;
	}

	/** 2 waiting for acknowledgement, 1 acknowledged */
	public short getAckStatus()
	{
		return ackStatus;
	}

	/** An alarm may be deleted once it has ended and waits for no acknowledgement */
	public boolean isDeletable()
	{
		return (status & 1) == 0 && ackStatus != 2;
	}
}

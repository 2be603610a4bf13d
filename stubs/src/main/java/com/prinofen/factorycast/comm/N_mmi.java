/*
 * Stand-in for the comm library's N_mmi (outside code that no registry serves):
 * the number that the PLC gave an MMI (a client) at logon.
 */
package com.prinofen.factorycast.comm;

public class N_mmi
{
	int number;

	public int getN_mmi()
	{
		return number;
	}
}

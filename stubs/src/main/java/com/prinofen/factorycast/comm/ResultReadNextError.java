/*
 * Stand-in for the comm library's ResultReadNextError (outside code that no registry serves):
 * what a read of the diagnostic buffer found (0 nothing, 1 a modified alarm, 2 a new alarm).
 */
package com.prinofen.factorycast.comm;

public class ResultReadNextError
{
	short result;

	public short getResult()
	{
		return result;
	}
}

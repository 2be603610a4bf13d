/*
 * Stand-in for the comm library's SetNumber (outside code that no registry serves):
 * RAE only creates it, so the constructor alone is here.
 */
package com.prinofen.factorycast;

public class SetNumber
{
	public SetNumber(Object server)
	{
	}
}

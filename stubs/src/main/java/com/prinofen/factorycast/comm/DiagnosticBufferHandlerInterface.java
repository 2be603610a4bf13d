/*
 * Stand-in for the comm library's DiagnosticBufferHandlerInterface (outside code that no
 * registry serves): the calls that RAE makes on the PLC's diagnostic buffer.
 */
package com.prinofen.factorycast.comm;

import java.io.IOException;

public interface DiagnosticBufferHandlerInterface
{
	/** Logs the MMI on and gives it its number; returns 0, or an error code */
	short logonDiagBuffer(byte[] id, N_mmi mmi) throws IOException;

	/** Logs the MMI off; returns 0, or an error code */
	short logoutDiagBuffer(N_mmi mmi) throws IOException;

	/** Fills alarm and result with the next alarm that the MMI has not read as it is */
	boolean readNextErrorDiagBuffer(N_mmi mmi, AlarmObject alarm, ResultReadNextError result)
			throws IOException;

	/** Acknowledges the alarm at index in the PLC's buffer */
	void ackErrorDiagBuffer(N_mmi mmi, int index) throws IOException;
}

/*
 * Lists the server kinds; VWMCD is the only constant.
 */
package de.daldazo.ecf.server;

public enum EcuComMcdServerType {
	VWMCD
}

package com.ixtafen.cocacola.londonbeat;

/*flag for switching to the debug server*/
public class Debugserver {
	/**
	 * Static and mutable, so one setting applies to the whole process. It defaults to false.
	 */
	public static boolean usingDebugServer = false;
}

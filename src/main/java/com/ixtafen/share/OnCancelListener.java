package com.ixtafen.share;

/**
 * Interface that should be implemented to get a listener when the user refuse
 * to log in.
 */
public interface OnCancelListener {
	/**
	 * This method is call when the user refuse to log in if this listener is
	 * set.
	 */
	public void cancelDialog();
}

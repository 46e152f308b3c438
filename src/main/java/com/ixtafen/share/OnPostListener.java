package com.ixtafen.share;

/**
 * Interface that should be implemented to get a listener when the user are log
 * in and there update its status
 */
public interface OnPostListener {
	/**
	 * This method is call when the user update successfully its status if this
	 * listener is set.
	 */
	public void onPostSuccesfully();

	/**
	 * This method is call if their problem with update status if this listener
	 * is set.
	 */
	public void onPostError();
}

package com.evdelix.orderlycalls.asterisk.manager.action;

import com.evdelix.orderlycalls.base.Message;

/**
 * A request message. Its response stays null until setResponse is called.
 */
public class ManagerAction extends Message {
	/**
	 * The response from the ManagerAction request.
	 */
	ManagerResponse response = null;

	/**
	 * Set the Action pair for this ManagerAction.
	 * @param type The type of this action.
	 */
	public ManagerAction(String type) {
		// Message keeps insertion order, so Action is the first key and the first line toString
		// writes.
		addPair("Action", type);
	}
	
	/**
	 * Return the response to this request.
	 * @return Return the ManagerResponse to this request.
	 */
	public ManagerResponse getResponse() {
		return response;
	}

	/**
	 * Set the ManagerResponse for this request.
	 * @param response The ManagerResponse received in response to this request.
	 */
	public void setResponse(ManagerResponse response) {
		this.response = response;
	}
}

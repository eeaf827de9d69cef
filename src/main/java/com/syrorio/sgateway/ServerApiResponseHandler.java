/*
 * Callback receiving either a server API reply or a timeout notice.
 */
package com.syrorio.sgateway;

import valriza.message.Message;

public interface ServerApiResponseHandler {

	void responseReceived(Message m);

	void responseTimedOut();

}

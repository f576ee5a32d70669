/*
 * Declares only a private list field typed for ReceiveListener entries.
 */
package com.torvano.im.socket;

import java.util.ArrayList;

public class ReceiveMessageManager {

	private ArrayList<ReceiveListener> mReceiveListenerList;

}

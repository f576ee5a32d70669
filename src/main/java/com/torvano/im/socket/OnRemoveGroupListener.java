/*
 * Callback that receives the DefaultMessageBean for a group removal message.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface OnRemoveGroupListener {

	public void onRemoveGroupListener(DefaultMessageBean message);
}

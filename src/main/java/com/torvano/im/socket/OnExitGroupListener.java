/*
 * Callback that receives the DefaultMessageBean for a group exit message.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface OnExitGroupListener {

	public void onExitGroupListener(DefaultMessageBean message);
}

/*
 * Callback that receives the DefaultMessageBean for an add-group message.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface OnAddGroupMsgListener{

	public void onAddGroupListener(DefaultMessageBean message);
}

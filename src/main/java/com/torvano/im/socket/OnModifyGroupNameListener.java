/*
 * Callback that receives the DefaultMessageBean for a group name change.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface OnModifyGroupNameListener {

	public void onModifyGroupNameListener(DefaultMessageBean message);

}

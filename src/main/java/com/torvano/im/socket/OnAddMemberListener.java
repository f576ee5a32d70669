/*
 * Callback that receives the DefaultMessageBean for an added group member.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface OnAddMemberListener {

	public void onAddMember(DefaultMessageBean message);
}

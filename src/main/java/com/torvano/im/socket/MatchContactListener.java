/*
 * Callback handed the DefaultMessageBean of a contact match result.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

public interface MatchContactListener
{
	public void onMatchContactResult(DefaultMessageBean sendData);
}

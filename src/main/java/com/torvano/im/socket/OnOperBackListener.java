/*
 * Callback that receives the DefaultMessageBean replying to a group operation.
 */
package com.torvano.im.socket;

import com.torvano.im.http.bean.DefaultMessageBean;

/**
 * 群组操作返回信息
 */
public interface OnOperBackListener {

	public void onOperBackListener(DefaultMessageBean message);
}

/*
 * Declares a response type that has no fields or methods.
 */
package com.torvano.im.data;

public class UpdateFriendResponseBean {

}

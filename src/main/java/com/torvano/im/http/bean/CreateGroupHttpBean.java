/*
 * Has no fields; CreateGroupInfo names it only as its parse class.
 */
package com.torvano.im.http.bean;

public class CreateGroupHttpBean {

}

/*
 * Plain holder for one phone contact; the three-argument constructor leaves state at 0, and only
 * toString combines fields.
 */
package com.torvano.im.data;

/**
 * 手机通讯录中的一个联系人
 */
public class ContactBaseBean {
	private String name;
	private String number;
	private String display_name;// 排序用的拼音
	private int state;// 2 = 已从手机中删除

	public ContactBaseBean() {

	}

	public ContactBaseBean(String name, String number, String displayName) {
		this.name = name;
		this.number = number;
		this.display_name = displayName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 上传通讯录时的一项: 号码#状态
	 */
	@Override
	public String toString() {
		// Example: number "123" after setState(2) gives "123#2"; state defaults to 0, and a null
		// number prints as "null".
		return number + "#" + state;
	}
}

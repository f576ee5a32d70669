package com.torvano.im.http.bean;

/**
 * 搜索到的用户 (id, petName, pictureUrl)
 */
public class SearchResultBean extends UserInfoBean {

}

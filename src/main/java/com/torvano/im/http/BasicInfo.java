/*
 * Base for every request description. A subclass passes its bean class to the constructor and
 * fills the URL and POST parameter maps. Results come back through JSONElment for JSON, or through
 * the three SAX hooks for XML, and all of them do nothing by default.
 */
package com.torvano.im.http;

import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * 一个网络请求的描述: 参数由子类填写, HttpRunnable 执行请求后把 "detail" 的每一项按 getParseClass() 解析并交给 JSONElment
 */
public abstract class BasicInfo<T> {
	public int mStatusCode;
	public int mRespCode;// 0 = HttpRunnable.SUCCESS
	public String mRespDescription;
	public boolean mEnableGZip;
	public long mValidTime;// >0: 可以使用不超过该时间(毫秒)的缓存
	public long mUpdateTime;// 最近一次请求完成的时间
	/**
	 * Defaults ask for a JSON reply by GET; a subclass can change them in place.
	 */
	public UrlElements mUrlElements = new UrlElements();

	private Class<T> mParseClass;

	public static class UrlElements {
		public String format = HttpConst.FORMAT_JSON;
		public HttpRunnable.HttpMethod method = HttpRunnable.HttpMethod.GET;
	}

	public BasicInfo(Class<T> parseClass) {
		mParseClass = parseClass;
	}

	public Class<T> getParseClass() {
		return mParseClass;
	}

	/**
	 * 请求参数 (URL)
	 */
	public abstract void buildRequests(HashMap<String, String> requests);

	/**
	 * POST 表单参数
	 */
	public abstract void buildRequestsForPost(HashMap<String, String> requests);

	/**
	 * JSON 返回结果; 出错时 listObject 为 null
	 */
	protected void JSONElment(Httpbean.Status status, Httpbean.Page page, List<T> listObject) {
	}

	/**
	 * XML 返回结果的 SAX 回调
	 */
	public void onStartElement(String uri, String localName, String qName, Attributes attributes) {
	}

	public void onEndElement(String uri, String localName, String qName) {
	}

	public void onCharacters(char[] ch, int start, int length) {
	}

	/**
	 * 数据都要从服务器取最新的, 所以 GET 不读缓存
	 */
	public boolean needUpdate() {
		return true;
	}

	public void setUpdateFlag() {
		// Stamps the wall-clock time in milliseconds; needUpdate is fixed at true, so this class
		// never uses the stamp to skip a request.
		mUpdateTime = System.currentTimeMillis();
	}
}

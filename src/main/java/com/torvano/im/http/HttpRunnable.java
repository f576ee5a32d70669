/*
 * Runs one HTTP request described by a BasicInfo task on whatever thread executes it, then hands
 * the outcome back to an activity's UI thread or to a handler. The constructor copies the format,
 * method, gzip flag, cache lifetime and both parameter maps out of the task. run() waits while the
 * loader is paused, builds a sorted and signed URL, and sends a GET or POST through the loader's
 * clients. It then posts a MyRunnable, which turns the status code and the parsed JSON or XML body
 * into the task's result fields. Subclasses receive onError, and onSucceed only when the status is
 * 200 and the result code is SUCCESS; the task object carries every result between the two
 * threads.
 */
package com.torvano.im.http;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.github.ignition.support.http.IgnitedHttp;
import com.github.ignition.support.http.IgnitedHttpRequest;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.google.gson.Gson;
import com.torvano.im.IMApplication;
import com.torvano.im.R;
import com.torvano.im.profile.Profile;
import com.torvano.im.utils.MyLog;
import com.torvano.im.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 包含网络访问的实现，采用HTTP GET/POST方式
 */
public abstract class HttpRunnable<T> implements Runnable{
	/**
	 * Filled by the task's buildRequests; buildURL encodes these values in place and appends them
	 * to the URL for both GET and POST.
	 */
	private HashMap<String, String> mRequestMap;
	/**
	 * Filled by buildRequestsForPost; these fields are sent only as the form body of a POST.
	 */
	private HashMap<String, String> mRequestMapForPost;
	private HttpMethod mMethod;
	private String mUrl;
	private String mLevel;
	private String mCategory;
	private String mFormat;
	private BasicInfo mTaskInfo;
	/**
	 * When true a GET may be answered from the loader's cache; init clears it whenever the task
	 * reports needUpdate.
	 */
	private boolean mReadCached = true;
	private boolean mEnableGZip = false;
	/**
	 * Cache lifetime handed to a GET; it is used only when greater than zero and the device is not
	 * offline.
	 */
	private long mValidTime = 0;
	/**
	 * Only one of the two references is set, depending on the constructor. If the target has been
	 * collected, the result is dropped without any callback.
	 */
	private WeakReference<Activity> mWeakActivity;
	private WeakReference<Handler> mWeakHandler;
	
	protected enum HttpMethod {
		GET,
		POST
	}
	
	
	public HttpRunnable(Activity activity, BasicInfo task) {
		mWeakActivity = new WeakReference<Activity>(activity);
		init(task);
	}
	
	public HttpRunnable(Handler handler, BasicInfo task) {
		mWeakHandler = new WeakReference<Handler>(handler);
		init(task);
	}
	
	private void init(BasicInfo task) {
		mTaskInfo = task;
		mFormat = mTaskInfo.mUrlElements.format;
		mMethod = mTaskInfo.mUrlElements.method;
		mEnableGZip = mTaskInfo.mEnableGZip;
		mValidTime = mTaskInfo.mValidTime;
		mRequestMap = new HashMap<String, String>();
		mRequestMapForPost = new HashMap<String, String>();
		mTaskInfo.buildRequests(mRequestMap);
		mTaskInfo.buildRequestsForPost(mRequestMapForPost);
		if(mTaskInfo.needUpdate()) {
			setReadCached(false);
		}
	}
	
	/**
	 * With needDpi set, adds density and screen size taken from the activity if one was given,
	 * otherwise from the application. If the activity reference has been cleared, nothing is
	 * added.
	 */
	private void fillInCommonRequestFields(HashMap<String, String> map, boolean needDpi) {
			if(needDpi)
			{
				if (mWeakActivity != null) {
					Activity activity = mWeakActivity.get();
					if (activity != null) {
						DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
						map.put("Dpi", String.valueOf(metrics.densityDpi));
						map.put("ScreenWidth", String.valueOf(metrics.widthPixels));
						map.put("ScreenHeight", String.valueOf(metrics.heightPixels));
					}
				} else {
					DisplayMetrics metrics = IMApplication.getInstance().getResources().getDisplayMetrics();
					map.put("Dpi", String.valueOf(metrics.densityDpi));
					map.put("ScreenWidth", String.valueOf(metrics.widthPixels));
					map.put("ScreenHeight", String.valueOf(metrics.heightPixels));
				}
			}
		}
	
	/**
	 * Copies non-null parameters into a separate map for signing, then appends the encoded values
	 * sorted by key, then the signature. Example: base "h/api" with {b=2, a=1} becomes
	 * "h/api?&a=1&b=2", then "h/api?a=1&b=2", and finally gets "&" plus the sign field.
	 */
	private String buildURL(StringBuilder builder) {
		String url = builder.toString();
		HashMap<String, String> signRequestMap = null;
		if(mMethod == HttpMethod.GET && mRequestMap != null) {
			
			// The signature is built from values taken before Utils.encodeValue rewrites
			// mRequestMap; null values are left out.
			signRequestMap = new HashMap<String, String>();
			Set<String> keys = mRequestMap.keySet();
			for (String key : keys) {
				String value = mRequestMap.get(key);
				if (value!= null) {
					signRequestMap.put(key, value);
				}
			}
			Utils.encodeValue(mRequestMap);
			if (url.indexOf("?") < 0) {
				url += "?";
			}
			// 根据参数key值进行排序
			Object[] key_arr = mRequestMap.keySet().toArray();
			// Sorting gives a fixed parameter order, whatever order the HashMap iterates in.
			Arrays.sort(key_arr);
			for (Object key : key_arr) {
				String val = mRequestMap.get(key);
				url += "&" + key + "=" + val;
			}
			// Drops the empty separator that the first appended pair leaves right after "?".
			url = url.replace("?&", "?");
		}else if(mMethod == HttpMethod.POST && mRequestMap != null){
				
			signRequestMap = new HashMap<String, String>();
			Set<String> keys = mRequestMap.keySet();
			for (String key : keys) {
				String value = mRequestMap.get(key);
				if (value!= null) {
					signRequestMap.put(key, value);
				}
			}
	
			Utils.encodeValue(mRequestMap);
			if (url.indexOf("?") < 0) {
				url += "?";
			}
			// 根据参数key值进行排序
			Object[] key_arr = mRequestMap.keySet().toArray();
			Arrays.sort(key_arr);
			for (Object key : key_arr) {
				String val = mRequestMap.get(key);
				url += "&" + key + "=" + val;
			}
			url = url.replace("?&", "?");
		}
		
		// signRequestMap is still null here when mRequestMap is null.
		String sign = Utils.buildSign(signRequestMap);
		// If nothing was appended the URL may still lack "?", so the signature then opens the
		// query string; otherwise it is joined with "&".
		if (url.indexOf("?") < 0) {
			url += "?";
		} else {
			url += "&";
		}
		url += Profile.TAG_SIGN + "=" + sign;

		// the query carries request parameters and the signature, so only the base is logged
		MyLog.e("Debug", url.substring(0, url.indexOf("?")));
		return url;
	}
	
	/**
	 * Returns null for GET, and also when the UTF-8 encoding is rejected; in both cases run sends
	 * the POST without a body.
	 */
	private HttpEntity getHttpEntity() {
		if (mMethod == HttpMethod.POST && mRequestMapForPost != null) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			Set<String> keys = mRequestMapForPost.keySet();
			for (String key : keys) {
				String val = mRequestMapForPost.get(key);
				nameValuePairs.add(new BasicNameValuePair(key, val));
			}
			
			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity (nameValuePairs, "UTF-8");
				entity.setContentType("application/x-www-form-urlencoded");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return entity;
		}
		return null;
	}
	
	public void setReadCached(boolean readCached) {
		mReadCached = readCached;
	}
	
	@Override
	public void run() {
		// An interrupt during the pause abandons the request, and neither onError nor onSucceed is
		// called.
		if(waitIfPaused())
			return;
		StringBuilder builder = new StringBuilder(HttpConst.HOST);
		String url = buildURL(builder);
		IgnitedHttpRequest request;
		if (mMethod == HttpMethod.GET) {
			IgnitedHttp ignitedHttp = HttpLoader.getInstance().getIgnitedHttp();
			// With a positive lifetime and a live connection, the cache entry's age decides.
			// Otherwise mReadCached decides, so an offline GET relies on the cache flag alone.
			if(mValidTime > 0 && Utils.getNetworkState(IMApplication.getInstance()) != Utils.NETWORK_STATE.OFFLINE) {
				request = ignitedHttp.get(url, mValidTime);	
			} else {
				request = ignitedHttp.get(url, mReadCached);
			}
		} else {
			IgnitedHttp ignitedHttp = HttpLoader.getInstance().getIgnitedHttpPost();
			HttpEntity entity = getHttpEntity();
			if (null==entity)
			{
				request = ignitedHttp.post(url);
			}
			else
			{
                request = ignitedHttp.post(url, entity );
			}
		}
		
		IgnitedHttpResponse response;
		try {
			response = request.send();
			if (response != null) {
				// Recorded here, on the worker thread, before the handoff, so MyRunnable can test
				// it later.
				mTaskInfo.mStatusCode = response.getStatusCode();
			}
			// The activity is checked first; the handler is used only when the runnable was built
			// with a handler.
			if (mWeakActivity != null) {
				Activity activity = mWeakActivity.get();
				if (activity != null) {
					activity.runOnUiThread(new MyRunnable(MSG_RESPONSE, response));
				}
			} else if (mWeakHandler != null) {
				 Handler handler = mWeakHandler.get();
				 if (handler!= null) {
					 handler.post(new MyRunnable(MSG_RESPONSE, response));
				 }
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Any failure while sending becomes CONNECTION_ERROR in both codes. A resource string
			// stands in when the exception carries no message.
			String err = e.getMessage();
			if (TextUtils.isEmpty(err)) {
				err = IMApplication.getInstance().getString(R.string.http_connect_err);
			}
			mTaskInfo.mStatusCode = CONNECTION_ERROR;
			mTaskInfo.mRespCode = CONNECTION_ERROR;
			mTaskInfo.mRespDescription = err;
			
			if (mWeakActivity != null) {
				Activity activity = mWeakActivity.get();
				if (activity != null) {
					activity.runOnUiThread(new MyRunnable(MSG_EXCEPTION, null));
				}
			} else if (mWeakHandler != null) {
				 Handler handler = mWeakHandler.get();
				 if (handler!= null) {
					 handler.post(new MyRunnable(MSG_EXCEPTION, null));
				 }
			}
		}
	}
	
	/**
	 * Any status other than 200 becomes INTERFACE_ERROR without the body being read.
	 */
	private void handleResponse(IgnitedHttpResponse response) {
		if(response.getStatusCode() != 200) {
			mTaskInfo.mRespCode = INTERFACE_ERROR;
			mTaskInfo.mRespDescription = IMApplication.getInstance().getString(R.string.http_status_err);
			onError(mTaskInfo);
		} else {
			onResponded(response);
		}
	}
	
	/**
	 * On a failed parse, SUCCESS becomes PARSE_ERROR, but an error code a parser already set is
	 * kept. A default description is filled in only when none exists. A successful parse whose
	 * result code is not SUCCESS still reports onError. An unknown format reports onError with the
	 * codes unchanged.
	 */
	private void onResponded(IgnitedHttpResponse response) {
		if(response.getResponseFormat() == HttpConst.FORMAT_XML_INT) {
			boolean bResult = false;
			try {
				bResult = parseXml(response.getResponseBody());
			} catch (IOException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			finally {
				if (!bResult) {
					if (mTaskInfo.mRespCode == SUCCESS) {
						mTaskInfo.mRespCode = PARSE_ERROR;
					}
					if (TextUtils.isEmpty(mTaskInfo.mRespDescription)) {
						mTaskInfo.mRespDescription = IMApplication.getInstance()
								.getString(R.string.http_data_err);
					}
					onError(mTaskInfo);
				} else {
					if(mTaskInfo.mRespCode != SUCCESS) {
						onError(mTaskInfo);
					}
				}
			}
		} else if(response.getResponseFormat() == HttpConst.FORMAT_JSON_INT) {
			boolean resultBoolean = false;
			try {
				resultBoolean = parseJson(response.getResponseBody());
			} catch (IOException e) {
				e.printStackTrace();
			} catch(NullPointerException e){
				e.printStackTrace();
			}
			finally {
				if (!resultBoolean) {
					if (mTaskInfo.mRespCode == SUCCESS) {
						mTaskInfo.mRespCode = PARSE_ERROR;
					}
					if (TextUtils.isEmpty(mTaskInfo.mRespDescription)) {
						mTaskInfo.mRespDescription = IMApplication.getInstance()
								.getString(R.string.http_data_err);
					}
					onError(mTaskInfo);
				} else {					
					if(mTaskInfo.mRespCode != SUCCESS) {
						onError(mTaskInfo);
					}
				}
			} 
		} else {
			onError(mTaskInfo);
		}
	}
	
	/**
	 * Returns true only when interrupted while waiting. The shared AtomicBoolean is also the
	 * monitor, so whatever clears it must notify on that same object.
	 */
	private boolean waitIfPaused() {
		AtomicBoolean pause = HttpLoader.getInstance().getPause();

		if (pause.get()) {
			synchronized (pause) {
				try {
					while (pause.get()) { // 锁内再查, 不错过 resume 的通知
						pause.wait();
					}
				} catch (InterruptedException e) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Runs on the activity's UI thread or the handler's thread, carrying either the response or
	 * null.
	 */
	private class MyRunnable implements Runnable {
		int what;
		Object object;
		
		public MyRunnable(int what, Object object) {
			this.what = what;
			this.object = object;
		}
		
		@Override
		public void run() {
			// Called before dispatch, on success and failure alike.
			mTaskInfo.setUpdateFlag();
			switch (what) {
			case MSG_RESPONSE:
				handleResponse((IgnitedHttpResponse)object);
				break;
			case MSG_EXCEPTION:
				onError(mTaskInfo);
				break;
				
			default:
				break;
			}
			
			// Success is judged from the task fields set during dispatch, not from which branch
			// ran.
			if (mTaskInfo.mStatusCode == 200 && mTaskInfo.mRespCode == SUCCESS) {
				onSucceed(mTaskInfo);
			} 
		}
	}

	
	/**
	 * Reads the whole body as text and requires a "status" object whose code decides success. On
	 * success the "detail" array is converted to the task's parse class and passed on with the
	 * status and a null page. Malformed JSON, a missing key or a bad item gives INTERFACE_ERROR
	 * with the data-error text.
	 */
	private boolean parseJson(InputStream input) {
		boolean resultBoolean = false;
		
		String strInfo = ConvertStream2Json(input);
		
		JSONObject jsonOBJ;
		try {
			jsonOBJ = new JSONObject(strInfo);			
			JSONObject resultObj = jsonOBJ.getJSONObject(HttpRunnable.TAG_STATUS);
			
			if( null != resultObj )
			{
				// getPerson returns null when Gson fails; reading status.code then throws a
				// NullPointerException, which onResponded catches.
				Httpbean.Status status = getPerson(resultObj.toString(), Httpbean.Status.class);
				
				Httpbean.Page page = null;
				
				List<T> list = null;
				
				if( HttpConst.HTTP_RESPONSE_STATE_SUCCESS == status.code )
				{
					mTaskInfo.mRespCode = SUCCESS;
					list = getPersons(jsonOBJ.getJSONArray(TAG_DATA), mTaskInfo.getParseClass());
					mTaskInfo.JSONElment(status, page, list);	
					resultBoolean = true;
				}else{
					// The task still receives the status, with a null list, so it can inspect the
					// failure.
					mTaskInfo.JSONElment(status, page, list);	
					resultBoolean = false;
					mTaskInfo.mRespCode = INTERFACE_ERROR;
					mTaskInfo.mRespDescription = status.description;
				}
			}
			else
			{
				resultBoolean = false;
				mTaskInfo.mRespCode = INTERFACE_ERROR;
				mTaskInfo.mRespDescription = IMApplication.getInstance().getString(R.string.http_status_err);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			mTaskInfo.mRespCode = INTERFACE_ERROR;
			mTaskInfo.mRespDescription = IMApplication.getInstance().getString(R.string.http_data_err);
		}
		
		return resultBoolean;
	}
	
	/**
	 * Streams the SAX events to the task through ContentHandler. Returns true only if the input
	 * was non-null and parsing finished without an exception; the stream is closed in every case.
	 */
	private boolean parseXml(InputStream input) {
		boolean bResult = false;
		SAXParserFactory saxFactory;
		SAXParser parser;
		XMLReader reader;
		ContentHandler handler;
		
		saxFactory = SAXParserFactory.newInstance();
		try {
			parser = saxFactory.newSAXParser();
			reader = parser.getXMLReader();
			// external entities are not resolved; readers without these features keep their defaults
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			handler = new ContentHandler();
			reader.setContentHandler(handler);
			// A null body leaves the result false, which onResponded turns into PARSE_ERROR.
			if(input != null ) {
				InputSource xml = new InputSource(input);
				reader.parse(xml);
				bResult = true;
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Forwards each element and text event to the task, which builds its own result and sets its
	 * own codes.
	 */
	private class ContentHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			mTaskInfo.onStartElement(uri, localName, qName, attributes);
		}
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			mTaskInfo.onEndElement(uri, localName, qName);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			mTaskInfo.onCharacters(ch, start, length);
		}
	}
	
	
	/**
	 * 将一个流（字节）转化成一个字符串（json格式）
	 * @param inputStream
	 * @return
	 */
	private static String ConvertStream2Json(InputStream inputStream){    
		// Decodes with the platform default charset. A read error returns "", which then fails
		// JSON parsing; the stream is not closed here.
		String jsonStr = ""; 
		//ByteArrayOutputStream相当于内存输出流     
		  ByteArrayOutputStream out = new ByteArrayOutputStream();    
		  // Copies the body in chunks of 1024 bytes.
		  byte[] buffer = new byte[1024];    
		  int len = 0;    
		  //将输入流转移到内存输出流中    
		  try { 
			  while((len = inputStream.read(buffer, 0, buffer.length)) != -1){    
				out.write(buffer, 0, len);   
			  }    
			  //将内存流转换为字符串    
			  jsonStr = new String(out.toByteArray());   
		} catch (IOException e) {
			e.printStackTrace();
		}    
		return jsonStr;  
	}
	
	/**
	 * 将json数据解析成一个对象
	 * @param strJson
	 * @param cls
	 * @return
	 */
	public static <T> T getPerson(String strJson, Class<T> cls) {
		// Returns null instead of throwing when the JSON does not match cls; a new Gson is made on
		// every call.
		T t = null;
		try {
			Gson gson = new Gson();
			t = gson.fromJson(strJson, cls);
		} catch (Exception e) {
		}
		return t;
	}
	
	/**
	 * 将json数据解析成一个对象list, 任一项解析失败则抛出 JSONException
	 * @param objArray
	 * @param cls
	 * @return
	 */
	public static <T> List<T> getPersons(JSONArray objArray, Class<T> cls) throws JSONException {
		// Each element is turned back into a string and then parsed by Gson; an empty array gives
		// an empty list.
		List<T> list = new ArrayList<T>();
		try {
			Gson gson = new Gson();
			for (int i = 0; i < objArray.length(); i++) {
				JSONObject obj = objArray.getJSONObject(i);
				String strObj = obj.toString();
				T item = gson.fromJson(strObj, cls);
				list.add(item);
			}		 
		} catch (Exception e) {
			e.toString();
			MyLog.e("json 解析异常 = ", e.toString());
			throw new JSONException(e.toString()); // 不返回残缺的列表
		}
		return list;
	}
	
	/**
	 * Both callbacks are made from MyRunnable, so they run on the activity's UI thread or on the
	 * handler's thread.
	 */
	protected abstract void onSucceed(BasicInfo info);
	protected abstract void onError(BasicInfo info);

	protected static final String VALUE_STATUS_CODE = "code";
	protected static final String VALUE_STATUS_DESCRIPTION = "description";
	
	protected static final String TAG_STATUS = "status";
    protected static final String TAG_DATA = "detail";
    protected static final String TAG_PAGE = "page";
    protected static final String TAG_PAGE_COUNTS = "counts";
    
    protected static final String TAG_RESPONSE = "response";
    protected static final String TAG_PAGE_CURRENT_COUNT = "curCount";
    protected static final String TAG_PAGE_COUNT = "pageCount";
    
	/**
	 * Stored in mRespCode; the negative values mark local failures, and CONNECTION_ERROR is also
	 * written into mStatusCode.
	 */
	public static final int SUCCESS = 0;
	public static final int CONNECTION_ERROR = -1;
	public static final int INTERFACE_ERROR = -2;
	public static final int PARSE_ERROR = -3;

	/**
	 * Used only as the switch values inside MyRunnable.
	 */
	private static final int MSG_RESPONSE = 65536;
	private static final int MSG_EXCEPTION = 65537;
}

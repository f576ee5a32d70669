/*
 * Uploads one file as a multipart POST to the URL from Profile and reports progress and completion
 * through an Android Handler. The entity's listener turns bytes written into a percentage using
 * totalSize, which is set from the entity's content length before execute starts writing. After
 * the request, the whole reply is read as text, posted as WHAT_UPLOAD_OVER and returned. Any
 * failure to send or read returns null without a completion message. The call blocks until the
 * reply is read.
 */
package com.torvano.im.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.torvano.im.profile.Profile;
import com.torvano.im.utils.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class UploadToolHttpClient{  
	  
	private ProgressDialog progressDialog;

	private String httpUri = "http://192.168.0.110/client/uploadFile.php";
	private HttpClient myHttpClient = HttpClientUtil.getHttpClient(50000);

	public UploadToolHttpClient(){

	}

	/**
	 * Handler codes: WHAT_UPLOAD_DOING carries the caller's progressID in arg1 and the percentage
	 * in arg2; WHAT_UPLOAD_OVER carries the reply text in obj.
	 */
	public static final int WHAT_UPLOAD_DOING = 1024;
	public static final int WHAT_UPLOAD_OVER = 1025;

	public String UploadTool_httpClient(final Activity activity,final Handler handler,final int progressID,String fileNamePath){
		//POST方法：文件放在ContentBody当中
		InputStream inputStream = null;
		// The URL from Profile replaces the field's initial value on every call.
		httpUri = Profile.getUploadUrl();
		HttpPost httpPost = new HttpPost(httpUri);
		
		MyLog.i("upload file", "上传http = " + httpUri);

		MyCustomMultipartEntity multipartEntity = new MyCustomMultipartEntity(new MyCustomMultipartEntity.ProgressListener() 
		{       
			@Override  
			public void transferred(long num)   
			{  
				// Runs on the uploading thread as bytes are written. For example, 2500 of 10000
				// bytes gives arg2 = 25.
				Message msg = handler.obtainMessage() ;
				msg.what = WHAT_UPLOAD_DOING ;
				msg.arg1 = progressID;
				msg.arg2 = (int) ((num / (float) totalSize) * 100);
				handler.sendMessage(msg);
				System.out.println(totalSize + "progress = " + msg.arg2);
			}  
		});  

		ContentBody files = new FileBody(new File(fileNamePath));
		multipartEntity.addPart("file", files);
		// Must be set after the file part is added and before execute, because the listener
		// divides by it.
		totalSize = multipartEntity.getContentLength();
		
		HttpResponse httpResponse = null;
		httpPost.setEntity(multipartEntity);

		// A send failure is only logged: httpResponse stays null and the method returns null
		// below.
		try{
			httpResponse = myHttpClient.execute(httpPost);
		}catch (IOException e){
			e.printStackTrace();
		}
		
		if(httpResponse != null){
			HttpEntity resEntity = httpResponse.getEntity();
			try{
				inputStream = resEntity.getContent();
			}catch(IllegalStateException e){
				e.printStackTrace();
				return null; // 读不到应答, 与无应答同样处理
			}catch(IOException e){
				e.printStackTrace();
				return null;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		    StringBuffer strb = new StringBuffer();			   

			String temp;
			try{
				// Every line gets a trailing newline, so a one-line reply "ok" is returned as
				// "ok\n".
				while((temp = br.readLine()) != null){
					strb.append(temp + "\n");
				}
			}catch(IOException e){
				e.printStackTrace();
				return null; // 应答不完整, 不报上传完成
			}
			// Posted only after the whole body is read; the same text is both posted and returned.
			Message msg = handler.obtainMessage() ;
			msg.what = WHAT_UPLOAD_OVER;
			msg.obj = strb.toString();
			handler.sendMessage(msg);
			return strb.toString();
		}else{
			return null;
		}
		
	}


	/**
	 * Shared by the upload call and its progress listener; each call overwrites it before sending.
	 */
	long totalSize;


	protected void onPreExecute(Activity activity){
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Uploading Picture...");
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();

	}
}

/*
 * Turns emoticon images listed under the assets folder "face" into inline image spans. addFace
 * inserts a "[name]" token at the cursor with the picture laid over it, and readFaceToTextView
 * scans chat text for "[name]" tokens and puts a scaled picture on each one that matches an asset
 * file. Every entry point fills the static file-name list lazily from assets on first use.
 * getFileNameNoEx strips the extension so that tokens can be matched against file names.
 */
package com.torvano.im.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.torvano.im.IMApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 实现聊天输入窗口输入表情显示和解释
 * 
 */
public class FaceUtils {
	/**
	 * Shared cache of asset file names; grid positions index straight into it. After initFacePath
	 * runs it is a fixed-size list from Arrays.asList, so nothing may be added to it or removed
	 * from it.
	 */
	public static List<String> mFaceFileNameList = new ArrayList<String>();
	public static final String delFaceDrawableStr = "face_del";
	public static final String faceFilePathBase = "face";

	/**
	 * 添加表情
	 * 
	 * @param target
	 *            输出控件
	 * @param gridViewPosition
	 *            点击的位置
	 */
	public static void addFace(Context context, EditText target,
			int gridViewPosition) {
		// An empty list means the assets have not been listed yet, so the listing is retried on
		// every call for as long as it stays empty.
		if (mFaceFileNameList == null || mFaceFileNameList.size() <= 0) {
			initFacePath();
		}

		try {
			// A position outside the list throws, and the catch below swallows the exception, so
			// nothing is inserted.
			Bitmap bitmap = getImageFromAssetsFile(context, faceFilePathBase
					+ File.separator + mFaceFileNameList.get(gridViewPosition));
			ImageSpan imageSpan = new ImageSpan(context,
					Utils.scaleBitmap(context, bitmap));

			// The token is the file name without its extension, in brackets: "smile.png" becomes
			// "[smile]", which is the same form readFaceToTextView looks for.
			String content = "["
					+ getFileNameNoEx(mFaceFileNameList.get(gridViewPosition))
					+ "]";
			SpannableString spannableString = new SpannableString(content);
			// The span runs from 0 through the closing bracket, so the picture covers the whole
			// token.
			spannableString.setSpan(imageSpan, 0, content.indexOf("]") + 1,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			target.getText().insert(target.getSelectionStart(), spannableString);
		} catch (Exception e) {
			System.out.println("添加表情异常");
		}
	}

	/**
	 * 读取聊天字符串中的表情内容
	 */
	public static void readFaceToTextView(Context context, TextView textView,
			String content) {
		// Uses 0.4 of the original bitmap size as the default scale.
		readFaceToTextView(context, textView, content, 0.4f);
	}

	/**
	 * 读取聊天字符串中的表情内容
	 * 
	 * @param scale
	 *            scale是相对于原图的比例
	 */
	public static void readFaceToTextView(Context context, TextView textView,
			String content, float scale) {
		if (mFaceFileNameList == null || mFaceFileNameList.size() <= 0) {
			initFacePath();
		}
		SpannableString ss = new SpannableString(content);
		// 用来取[字符]里面的内容
		int len = 0;
		int start = 0;
		int end = 0;
		// start follows '[' positions and end follows ']' positions. For example, "a[smile]b"
		// gives start 1 and end 7, a span over 1..8, then start 7 and end 8. On the next pass no
		// '[' is left, so end becomes 9 = length and the loop ends.
		while (len < content.length()) {
			if (content.indexOf("[", start) != -1
					&& content.indexOf("]", end) != -1) {
				start = content.indexOf("[", start);
				end = content.indexOf("]", end);
				// When the first ']' comes before the '[', as in "]x[a]", end moves to the first
				// ']' after start.
				if (start >= end) {
					end = content.indexOf("]", start);
				}
				// An '[' with no ']' after it ends the scan.
				if (end == -1) {
					break;
				}
				String faceName = content.substring(start + 1, end);
				String fileName = "";
				// Linear search over every asset name; if several files share the same stem, the
				// last match wins.
				for (int j = 0; j < mFaceFileNameList.size(); j++) {
					String imageName = mFaceFileNameList.get(j);
					String fileNameNoEx = getFileNameNoEx(imageName);
					if (fileNameNoEx.equals(faceName)) {
						fileName = imageName;
					}
				}

				Bitmap bitmap = getImageFromAssetsFile(context,
						faceFilePathBase + File.separator + fileName);
				// With no bitmap, start steps past this '[' and end moves only if it fell behind,
				// so the same ']' can still close a later token.
				if (bitmap == null) {
					start = start + 1;
					if (end < start) {
						end = end + 1;
					}
					continue;
				}
				ImageSpan span = new ImageSpan(context, Utils.scaleBitmap(
						context, bitmap, scale));

				// The span covers start through end inclusive, brackets included.
				ss.setSpan(span, start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				// 别忘了从表情后重新开始找[
				start = end;
				len = end;
				end++;
				continue;
			}
			start++;
			end++;
			len = end;
		}
		// The text is set even when no token matched, so plain text still shows.
		textView.setText(ss);
	}

	/**
	 * 初始化表情文件路径
	 */
	public static void initFacePath() {
		try {
			// If the listing throws IOException, the earlier list stays in place.
			mFaceFileNameList = Arrays.asList(IMApplication.getInstance()
					.getApplicationContext().getAssets().list(faceFilePathBase));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得表情文件集合
	 */
	public static List<String> getFaceNameList() {
		if (mFaceFileNameList == null || mFaceFileNameList.size() <= 0) {
			initFacePath();
		}
		return mFaceFileNameList;
	}

	/**
	 * 从assets目录中读取Bitmap
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		Bitmap image = null;
		AssetManager am = context.getResources().getAssets();
		try {
			// Returns null when the asset cannot be opened; decodeStream also yields null for data
			// that is not an image.
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * 去除文件扩展名
	 */
	public static String getFileNameNoEx(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			// "smile.png" gives "smile", a name without a dot comes back unchanged, and ".png"
			// gives an empty string.
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}
}

/*
 * Callback for photo cropping: it supplies the crop parameters and an Activity, then receives the
 * cropped image Uri, a cancellation or a failure message.
 */
package com.torvano.im.tools.photo;

import android.app.Activity;
import android.net.Uri;

/**
 * 裁剪自定义回调接口类
 * 
 * 
 */
public interface CropHandler {

    public CropParams getCropParams();

    public Activity getContext();

    public void onPhotoCropped(Uri uri);

    public void onCropCancel();

    public void onCropFailed(String message);
}

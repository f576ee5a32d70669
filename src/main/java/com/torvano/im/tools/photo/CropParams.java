package com.torvano.im.tools.photo;

/**
 * 裁剪参数, the return type of CropHandler.getCropParams(); nothing implements CropHandler yet.
 */
public class CropParams {

}

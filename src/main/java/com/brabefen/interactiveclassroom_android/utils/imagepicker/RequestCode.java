/*
 * Holds integer codes for permission requests and activity requests, so that each callback can
 * tell which request it is answering. Some codes share the same value, such as 0x01, 0x02 and
 * 0x03.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

public class RequestCode {

    public static final  int  REQUECT_CODE_CALL_PHONE = 0x01;  // 电话呼叫权限
    public static  final int PERMISSIONS_REQUEST_CAMERA = 0x02; // 相机权限
    public  static final  int  ADD_IMG_REQUEST = 0x01;  // 添加图片
    public static  final  int GET_IMAGE_FROM_CAMERA = 0x02;   // 从相机获取图片
    public static  final  int  TAKE_IMG_FROM_CAMERA_RESULR = 0x03;  //  请求系统相机Intent
    public static  final  int  TAKE_IMG_FROM_PHOTOS=0x05;              // 请求图库Intent
    public  static final int RESULT_UPDATE_GROUPMENBER_LIST= 0x03;
    public static  final  int ADD_VIDEO_REQUEST = 0x06;   // 添加视频
    public  static  final  int  REFUSH_IMG_GRIDE_ADAPTER = 0x04;   // 刷新图片网格适配器
}

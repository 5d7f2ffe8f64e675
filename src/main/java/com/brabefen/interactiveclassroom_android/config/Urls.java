/*
 * Builds network endpoints and local storage paths as String constants. Full endpoints join
 * URL_BASE with a service path. The bare paths that begin with a slash carry no host, so callers
 * must prepend one before making a request. Paths ending in a slash expect the next segment to be
 * appended directly. Storage paths branch off one root folder, which is computed from external
 * storage when the class is first initialized.
 */
package com.brabefen.interactiveclassroom_android.config;

import android.os.Environment;

import java.io.File;

public class Urls {
    /**
     * Any concatenation of this constant with literals is itself a compile-time constant, so that
     * text is inlined into callers at build time.
     */
    public static final String URL_BASE = "https://api.classroom-host.example/gateway/";
    //服务器信息
    public static final String URL_GET_VERSION = URL_BASE + "platform/mobile/apk/param";//获取版本
    public static final String URL_LOGIN = URL_BASE +  "auth/oauth/token";//登录
    public static final String URL_LOGIN_LOG = URL_BASE +  "platform/mobile/userlog";//登录日志
    public static final String URL_GET_USER = URL_BASE +  "interactive-classroom/mobile/configs/users/2";//获取用户信息
    public static final String URL_GET_UNREAD = URL_BASE +  "msgsystem/api/message/unreadcount/";//获取未读消息
    /**
     * Relative path only: without a prefix, this value alone has no scheme or host.
     */
    public static final String URL_CHECK_START_CLASS = "/mobile/classrooms/param";//开课之前判断接口
    public static final String URL_START_CLASS = "/mobile/classrooms/students";//开始上课
    public static final String URL_MODIFY_PHONE = URL_BASE +  "platform/mobile/users/update";//修改手机号
    public static final String URL_MODIFY_PSD = URL_BASE +  "platform/mobile/users/resetPassWord";//修改密码
    public static final String URL_MESSAGE_INFO = "/studentmessagelist";//我的消息
    public static final String URL_WORK_RECORD = "/studentassignmentlist";//班级推送作业
    public static final String URL_CLASS_RECORD="/studentlessonnotelist";//课堂笔记
    public static final String URL_MY_WRONG="/wrongquestionlist";//我的错题
    public static final String URL_RESOURSE_SHARE="/studentresourcelist";//课堂共享
    public static final String URL_RESOURCE_RECOMMEDENT="/studentbatalist";//推荐作业
    public static final String URL_ANALYSIS_JOB="/jobanalysis";//作业分析
    public static final String URL_ANALYSIS_COMPARE="/comparativeanalysis";//对比分析
    public static final String URL_ANALYSIS_RESOURSE="/resourceanalysis";//学生资源分析
    public static final String URL_ANALYSIS_INTERACTION="/interactionanalysis";//课堂互动分析
    //互动
    public static final String URL_GET_INTERACTION="/mobile/interactions";//获取互动
    /**
     * URL_REACT_ANSWER and URL_INTERACTION_FEED hold the same path, and URL_MODIFY_ANSWER is that
     * path under URL_BASE's interactive-classroom service; given the same host, both relative
     * constants resolve to one route.
     */
    public static final String URL_REACT_ANSWER="/mobile/interactions/records";//互动回答
    //文件上传下载
    public static final String URL_UPLODE_CHUNK=URL_BASE+"filesystem/api/upload/chunkupload";//断点续传
    public static final String URL_UPLODE_FOREVER=URL_BASE+"filesystem/api/file/update/";//文件持久化
    public static final String URL_GET_FILE_AFTER=URL_BASE+"filesystem/api/data/original/";//拍照后截屏上传之前的图片
    public static final String URL_GET_FILE="/mobile/files";//获取拍照后上传的图片 再获取上传图片文件
    public static final String URL_SAVE_NOTE=URL_BASE+"interactive-classroom/mobile/notes";//保存笔记
    public static final String URL_MODIFY_ANSWER=URL_BASE+"interactive-classroom/mobile/interactions/records";//修改答案
    public static final String URL_FILE_INFO=URL_BASE+"filesystem/api/file/detail/";//获取文件信息
    /**
     * This is the same string as URL_GET_FILE_AFTER, and both end in a slash, so they build
     * identical addresses for the same appended segment.
     */
    public static final String URL_FILE_DOWNLOAD=URL_BASE+"filesystem/api/data/original/";//下载
    public static final String URL_INTERACTION_FEED="/mobile/interactions/records";//课堂反馈、推荐共享

    //作业任务
    public static final String URL_GET_TASK_INFO=URL_BASE +"practice/mobile/taskinfos";//布置任务
    public static final String URL_UPLOAD_TASK=URL_BASE + "practice/mobile/taskinfos/answers";//检查批改作业 上传作业结果
    public static final String URL_UPLOAD_WRONG=URL_BASE + "practice/mobile/taskinfos/answerresults/";//上传错题
    public static final String URL_RESOURCE_RECOMMEDENT_WORK=URL_BASE + "practice/mobile/recommends/questions/";//推荐作业
    public static final String URL_WRONG_DETAIL=URL_BASE + "practice/mobile/wrongquestions";//获取错题详情
    public static final String URL_SMALL_IMAGE=URL_BASE + "filesystem/api/image/thumbnail/";

    /**
     * Full-address form of the URL_GET_INTERACTION path under the interactive-classroom service.
     */
    public static final String URL_GET_CLOUD_INTERACTION=URL_BASE +"interactive-classroom/mobile/interactions";//互动



    //H5点评加载
    public static final String mHomeUrl = "file:///android_asset/canvasdemo/demo.html";


    //文件存储路径
    public static final String FILE_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "interactiveClassroom";
    /**
     * These paths are computed at class initialization from FILE_ROOT, so they must stay below it.
     * NOTE_PATH has no trailing slash, while the others do: FILE_PATH + "a.pdf" yields
     * .../interactiveClassroom/shareFile/a.pdf, but a file under NOTE_PATH needs its own
     * separator.
     */
    public static final String NOTE_PATH = FILE_ROOT + "/note";
    public static final String FILE_PATH = FILE_ROOT + "/shareFile/";
    public static final String APK_PATH = FILE_ROOT + "/downloadApk/";
    public static final String CRASH_PATH = FILE_ROOT + "/crash/";

}

/*
 * Gathers fixed numbers and strings into nested holder classes so other code can compare or switch
 * on shared codes: response success codes, file and content kinds, business kinds, classroom event
 * kinds, question kinds with their display labels, and task kinds. The top-level String fields
 * hold fixed names for token, user, school address, class and teacher entries. There is no logic
 * here. Each value only needs to stay distinct within its own nested class, because numbers repeat
 * across classes: 2 is FileType.BASE64, ContentType.BASE64, BusinessType.ANSWER and
 * WorkType.CHECK.
 */
package com.brabefen.interactiveclassroom_android.config;

public class Constants {
    /**
     * These name strings are static but not final, so unlike the constants below they are read at
     * runtime, and an assignment anywhere changes the value every later reader sees.
     */
    public static String ACCESS_TOKEN = "access_token";
    public static String USER_Id = "userId";
    public static String USER_PHOTO = "userPhoto";
    public static String USER_NAME = "userName";
    public static String USER_ACCOUNT = "userAccount";
    public static String USER_PASSWORD = "password";
    public static String USER_SCHOOL = "userSchool";
    public static String USER_PHONE = "userPhone";
    public static String USER_CLASS = "userClass";
    /**
     * Int success value, matching the int type of the code field in BaseModel and BaseListModel;
     * CODE_SUCCESS_STR holds the same 0 as a String, and CODE_FILE_SUCCESS uses 1 instead.
     */
    public static final int CODE_SUCCESS = 0;

    /**
     * The nested classes are inner (non-static), yet their static final primitive and String
     * fields are constant variables, so they are read as Constants.FileType.FILE with no instance
     * needed.
     */
    public class FileType {
        //文件模版
        public static final int FILE = 1;
        //图片
        public static final int BASE64 = 2;
        //文字
        public static final int TXT = 3;

    }

    public class ContentType {
        public final static int SELECT = 1;
        public final static int BASE64 = 2;
        public final static int SELECT_BASE64 = 3;
    }

    /**
     * 业务类型
     */
    public class BusinessType {
        //题目
        public static final int TITLE = 1;
        //答案
        public static final int ANSWER = 2;
        //分析
        public static final int ANALYSIS = 3;
        //记录
        public static final int RECORD = 4;
        //笔记
        public static final int NOTE = 5;
        //反馈
        public static final int FEEDBACK = 6;
        //教学文件
        public  static final int TEAFILE = 8;
        //教学包
        public static final int TEABASE = 9;
    }

    /**
     * 课堂状态类型：1-25 老师端发起的互动，50-59 学生端的回答，100/101 举手
     */
    public class ClassType {
        /**
         * Every code in this class is distinct, so a single switch picks exactly one case; 26 to
         * 49 and 60 to 99 are unassigned.
         */
        public static final int START_CLASS = 1;
        public static final int END_CLASS = 2;
        public static final int START_CALL = 3;
        public static final int END_CALL = 4;
        public static final int START_RECALL = 5;
        public static final int START_VOTE = 6;
        public static final int END_VOTE = 7;
        public static final int START_REVOTE = 8;
        public static final int SCREENSHOT_SUBJECT = 9;
        public static final int END_SCREENSHOT_SUBJECT = 10;
        public static final int PHOTOGRAPH_SUBJECT = 11;
        public static final int END_PHOTOGRAPH_SUBJECT = 12;
        public static final int SCREENSHOT_SHARE = 13;
        public static final int END_SCREENSHOT_SHARE = 14;
        public static final int PHONE_EXPLAIN = 15;
        public static final int SHOT_EXPLAIN = 16;
        public static final int TEACHER_NOTE = 17;
        public static final int TEACH_BAG = 18;
        public static final int END_TEACH_BAG = 19;
        public static final int END_TEACH_BAG_EXPLAIN = 20;
        public static final int CANCLE_INTENACTION = 21;
        public static final int PHOTO_SHARE=22;
        public static final int END_PHOTO_SHARE=23;
        public static final int RANDOM_ANSWER = 24;
        public static final int END_RANDOM_ANSWER = 25;
        public static final int STUDENT_CLASS = 50;
        public static final int STUDENT_CALL = 51;
        public static final int STUDENT_VOTE = 52;
        public static final int STUDENT_SHOT = 53;
        public static final int STUDENT_PHONE = 54;
        public static final int STUDENT_SHRAE = 55;
        public static final int STUDENT_NOTE = 56;
        public static final int STUDENT_BAG = 57;
        public static final int STUDENT_PHOTO_SHARE=58;
        public static final int STUDENT_RANDOM_ANSWER = 59;
        public static final int STUDENT_HAND = 100;
        public static final int TEACHER_HAND = 101;
    }

    /**
     * Question kinds are Strings, not ints, so they must be compared with equals: "1".equals(code)
     * matches SINGLE_SELECTE, while == on a string built at runtime may not.
     */
    public class OptionType {
        //单选
        public static final String SINGLE_SELECTE = "1";
        //多选
        public static final String MULTIPLE_SELECTE = "2";
        //不定项
        public static final String UNdDEFINED_TERM = "3";
        //判断
        public static final String JUDGE = "4";
        //主观
        public static final String SUBJECTUVE_ITEM = "5";
    }

    /**
     * These labels share field names with OptionType, so OptionType.JUDGE ("4") pairs with
     * OptionTypeStr.JUDGE by name only; no lookup links the two classes.
     */
    public class OptionTypeStr {
        //单选
        public static final String SINGLE_SELECTE = "【单选题】";
        //多选
        public static final String MULTIPLE_SELECTE = "【多选题】";
        //不定项
        public static final String UNdDEFINED_TERM = "【不定项】";
        //判断
        public static final String JUDGE = "【判断题】";
        //主观
        public static final String SUBJECTUVE_ITEM = "【主观题】";
    }

    /**
     * WorkType and TaskType both use 1 for ANSWER and 2 for CHECK; TaskType adds REANSWER as 3.
     */
    public class WorkType {
        //考试答题类型
        public static final int ANSWER = 1;
        //考试检查类型
        public static final int CHECK = 2;


    }
    //任务类型
    public class TaskType{
        //答题
        public static final int ANSWER=1;
        //批改
        public static final int CHECK=2;
        //再练
        public static final int REANSWER=3;
    }

    public static final String CODE_SUCCESS_STR = "0";
    //主服务器地址
    public static final String SCHOOL_SERVER = "schoolServerAddress";
    //学校服务器地址
    public static final String SCHOOL_WEB = "schoolWebAddress";
    //socket地址
    public static final String SCHOOL_SOCKET = "schoolSocketAddress";
    //班级id
    public static final String CLASS_ID = "classId";
    public static final String TEACHER_NAME = "teacherName";
    public static final String TEACHER_IMG = "teacherImg";
    public static final String TEACHER_ID = "teacherId";
    //访问成功返回
    public static final int CODE_FILE_SUCCESS = 1;


}

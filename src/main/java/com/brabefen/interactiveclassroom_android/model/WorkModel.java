package com.brabefen.interactiveclassroom_android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业任务
 */
public class WorkModel {
    /**
     * 任务id
     */
    public String id;
    /**
     * 试卷id
     */
    public String paperId;
    /**
     * 试卷题目
     */
    public ArrayList<QuestionModel> paperQuestions;
    /**
     * 学生作答信息
     */
    public List<StuAnswerModel> taskStudentRelationList;
}

/*
 * Pairs a canvas id and height with answer files; the file list starts as an empty ArrayList.
 */
package com.brabefen.interactiveclassroom_android.model;

import java.util.ArrayList;
import java.util.List;

public class WrongAnswerModel {
    public String canvasId;
    public int canvasHeight;
    public List<FileModel> answerFileList = new ArrayList<>();
}

/*
 * Declares an empty class with no fields or methods.
 */
package com.brabefen.interactiveclassroom_android.model;

public class ClassRecordModel {
}

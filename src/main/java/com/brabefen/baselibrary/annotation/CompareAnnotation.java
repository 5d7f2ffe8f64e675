/*
 * Runtime-retained marker for fields, parameters and methods, carrying an integer sortFlag,
 * default 0, that reflection can read.
 */
package com.brabefen.baselibrary.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 比较数据是否一样时的标示符
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface CompareAnnotation {
	int sortFlag() default 0;
}

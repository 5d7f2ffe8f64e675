/*
 * Runtime-retained annotation for fields and methods that carries a string alias and a string
 * default value, both empty unless set.
 */
package com.brabefen.baselibrary.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体注解，标明别名和默认值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface TAField {
	String name() default "";    //标明属性别名
	String defaultValue() default ""; //标明属性默认值
}

/*
 * Empties a collection in place, doing nothing when the reference is null.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import java.util.Collection;

public class DataUtils {

    /**
     * 清除集合内的数据
     */
    public static void clearList(Collection list) {
        if (list != null) list.clear();
    }
}

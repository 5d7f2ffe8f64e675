/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere: the app's listener for a single pick with crop. PickRelayActivity calls cropAfter on the
 * main thread with the cropped file's absolute path (a String), then closes the picker when
 * isActivityFinish() is true or opens it again for another pick when it is false.
 */
package cn.finalteam.rxgalleryfinal.ui.base;

public interface IRadioImageCheckedListener {

    void cropAfter(Object t);

    boolean isActivityFinish();
}

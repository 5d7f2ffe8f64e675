/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere: the receiver of a picker event as the app subclasses it. The stand-in hands results back
 * through IRadioImageCheckedListener instead, so it sends no events here.
 */
package cn.finalteam.rxgalleryfinal.rxbus;

public abstract class RxBusResultDisposable<T> {

    protected abstract void onEvent(T t) throws Exception;
}

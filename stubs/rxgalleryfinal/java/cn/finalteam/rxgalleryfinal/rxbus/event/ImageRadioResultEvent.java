/*
 * Stand-in for the picker library RxGalleryFinal (cn.finalteam.rxgalleryfinal), which is served
 * nowhere: the event type of a single pick. The app names it only as the type argument of
 * RxBusResultDisposable; the stand-in returns the pick through IRadioImageCheckedListener.cropAfter
 * and creates no such event.
 */
package cn.finalteam.rxgalleryfinal.rxbus.event;

public class ImageRadioResultEvent {
}

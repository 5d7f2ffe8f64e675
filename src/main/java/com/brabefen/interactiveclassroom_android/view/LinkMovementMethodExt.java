/*
 * Intercepts taps on spans of one chosen class inside a TextView's text and reports them to a
 * Handler instead of handling them as text. When a finger lifts over such a span, the spans there
 * are wrapped in a MessageSpan and sent as message 200. Every other touch goes to
 * LinkMovementMethod, so scrolling and ordinary links keep working.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brabefen.interactiveclassroom_android.model.MessageSpan;

/**
 * 点中指定类型的span（如图片ImageSpan）时，向handler发送what=200的消息，
 * obj为MessageSpan（getObj()是点中的span数组）；其余触摸照常滚动和处理链接。
 */
public class LinkMovementMethodExt extends LinkMovementMethod {

    private final Handler handler;
    private final Class<?> spanClass;

    /**
     * The constructor is private and getInstance builds a new object on each call, so every
     * TextView gets its own handler and span class rather than one shared singleton.
     */
    private LinkMovementMethodExt(Handler handler, Class<?> spanClass) {
        this.handler = handler;
        this.spanClass = spanClass;
    }

    public static MovementMethod getInstance(Handler handler, Class<?> spanClass) {
        return new LinkMovementMethodExt(handler, spanClass);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Turns view coordinates into layout coordinates: remove the padding, then add the
            // scroll. For example, a touch at x=50 with 10 px of left padding and no scroll gives
            // layout x=40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // A zero-length range at the touched offset returns every span of spanClass that
            // covers that character.
            Object[] spans = buffer.getSpans(offset, offset, spanClass);
            if (spans.length != 0) {
                MessageSpan messageSpan = new MessageSpan(spans);
                Message message = handler.obtainMessage(200, messageSpan);
                message.sendToTarget();
                // Returning here keeps LinkMovementMethod from also handling this lift.
                // ACTION_DOWN still reaches it, because only ACTION_UP is checked.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}

/*
 * Link-handling movement method for a TextView that lets a listener take over URL clicks. On touch
 * down over a clickable span, it selects that span's text. On touch up, it passes a URLSpan's
 * address as a Uri to the listener if one is set; otherwise the span handles the click itself.
 */
package melsara.android.chalk.mainlib;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class MutableLinkMovementMethod extends LinkMovementMethod {

    public interface OnUrlClickListener {
        void onUrlClick(TextView textView, Uri uri);
    }

    /**
     * When this is null, URL spans fall back to their own onClick.
     */
    OnUrlClickListener listener = null;

    public MutableLinkMovementMethod() {
        super();
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the touch position into layout coordinates by removing padding and adding
            // scroll, so the text offset under the finger is right even when the view is scrolled.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Only the first clickable span covering that offset is used. A hit consumes the
            // event, while a miss clears any selection and passes the event on to
            // LinkMovementMethod.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    ClickableSpan cspan = link[0];
                    if (cspan instanceof URLSpan) {
                        if (listener != null) {
                            String urlString = ((URLSpan)cspan).getURL();
                            Uri uri = Uri.parse(urlString);
                            listener.onUrlClick(widget, uri);
                        }
                        else {
                            cspan.onClick(widget);
                        }
                    }
                    else {
                        cspan.onClick(widget);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                                           buffer.getSpanStart(link[0]),
                                           buffer.getSpanEnd(link[0]));
                }

                return true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}

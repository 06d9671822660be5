/*
 * Highlights a HighlightSpan while a finger rests on it and passes the release to
 * LinkMovementMethod only when the finger never left that span. On down, the span under the touch
 * is highlighted and its text selected. On move, leaving it clears the highlight, the selection
 * and activeSpan. Any other action clears the highlight and selection and forwards the event only
 * if activeSpan is still set. Every touch is consumed.
 */
package com.solderia.rippleeffectmaker.managers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SpanLinkMovementMethod extends LinkMovementMethod {
	private HighlightSpan activeSpan;
	
	@Override
	public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			activeSpan = findSpanAt(textView, spannable, event);
			if (activeSpan != null) {
				activeSpan.setHighlighted(true);
				Selection.setSelection(spannable, spannable.getSpanStart(activeSpan), spannable.getSpanEnd(activeSpan));
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			HighlightSpan span = findSpanAt(textView, spannable, event);
			if (activeSpan != null && span != activeSpan) {
				activeSpan.setHighlighted(false);
				activeSpan = null;
				Selection.removeSelection(spannable);
			}
		} else {
			if (activeSpan != null) {
				activeSpan.setHighlighted(false);
				// Reached only if the same span stayed under the finger since the down event, so
				// sliding off a span and releasing does not reach LinkMovementMethod.
				super.onTouchEvent(textView, spannable, event);
			}
			
			activeSpan = null;
			Selection.removeSelection(spannable);
		}
		
		return true;
	}
	
	/**
	 * Converts the touch to layout coordinates by removing the padding and adding the scroll
	 * offset, then maps it to a character offset. The line-bounds check is needed because
	 * getOffsetForHorizontal returns the nearest offset even for a touch past the end of a short
	 * line.
	 */
	private HighlightSpan findSpanAt(TextView textView, Spannable buffer, MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		x -= textView.getTotalPaddingLeft();
		y -= textView.getTotalPaddingTop();
		
		x += textView.getScrollX();
		y += textView.getScrollY();
		
		Layout layout = textView.getLayout();
		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);
		
		HighlightSpan[] links = buffer.getSpans(offset, offset, HighlightSpan.class);
		
		// If a span is found at the location of the touch event, make sure the touch actually fell
		// on the text
		return links.length > 0 && x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)
				&& isOffsetInSpan(offset, buffer, links[0]) ? links[0] : null;
	}
	
	private boolean isOffsetInSpan(int offset, Spannable buffer, Object span) {
		int spanStart = buffer.getSpanStart(span);
		int spanEnd = buffer.getSpanEnd(span);
		
		// Both ends are inclusive, so an offset equal to the span's end still counts as inside.
		return offset >= spanStart && offset <= spanEnd;
	}
}

/*
 * Image view that hands URL loading to its hosting activity and, unless an XML attribute turns it
 * off, measures itself square. The constructors read the attribute once, and loadImage and
 * loadThumb escape spaces before passing the URL to two different host loaders.
 */
package com.solderia.rippleeffectmaker.view.stickers;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.android.volley.UrlTypes;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;

public class LightxImageView extends AppCompatImageView {

	protected BaseActivity host;

	private UrlTypes.TYPE urlType;

	private boolean squareImage = true;

	public LightxImageView(Context context) {
		super(context);
		init(context, null);
	}

	public LightxImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet set) {
		// The context must be a BaseActivity; any other context throws ClassCastException here.
		this.host = (BaseActivity) context;
		if (set != null) {
			TypedArray a = context.obtainStyledAttributes(set,
					R.styleable.CrossFade, 0, 0);
			// When the attribute is missing, the square default of true is kept.
			squareImage = a.getBoolean(R.styleable.CrossFade_isSquareImage, true);
			a.recycle();
		}
	}

	public void loadImage(String url) {
		// Only spaces are escaped, so "a b.png" becomes "a%20b.png" and all other characters pass
		// through unchanged.
		url = url.replace(" ", "%20");
		host.loadImageWithFallback(this, url);
	}

	public void loadThumb(String previewUrl) {
		previewUrl = previewUrl.replace(" ", "%20");
		host.loadImage(this, previewUrl);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// square images take the width for both sides
		if (squareImage)
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setType(UrlTypes.TYPE type) {
		this.urlType = type;
	}

}

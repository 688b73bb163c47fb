/*
 * A LinearLayout that passes every size change to one optional listener.
 */
package cn.com.fentara.android.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化时（如软键盘弹出或收起）通知监听者的布局
 */
public class ResizeLayout extends LinearLayout {
	private OnResizeListener onResizeListener;

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}

	public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onResizeListener != null) {
			// Called after the layout's own handling with the new and old sizes.
			onResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}

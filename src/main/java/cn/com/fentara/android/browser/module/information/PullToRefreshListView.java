/*
 * A ListView that adds one non-selectable header row and moves it through four states: tap (idle),
 * pull, release and refreshing. While the list is at the top, a drag switches between pull and
 * release by comparing the distance since the down event with the header's height. Lifting in the
 * release state, or clicking the header, calls refresh, which shows progress and notifies the
 * listener once. The refreshing state ends only through resetHead, which onRefreshComplete calls,
 * so the owner must call onRefreshComplete when loading ends.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表：列表的第一行是刷新头，下拉超过刷新头的高度后松开，或点击刷新头，即刷新
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private View refreshView;
	private ImageView refreshImage;
	private ProgressBar refreshProgress;
	private TextView refreshText;
	private TextView updatedText;
	private int refreshState = TAP_TO_REFRESH;
	/**
	 * Y of the gesture's down event, -1 between gestures; also set when intercepting, since a
	 * child row may consume the down so onTouchEvent never sees it.
	 */
	private float downY = -1;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshView = LayoutInflater.from(context).inflate(R.layout.information_pull_to_refresh_header, this, false);
		refreshImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
		refreshProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		refreshText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		updatedText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_updated_at);
		refreshView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		// 刷新头只有这一行，调用者按它计算位置
		addHeaderView(refreshView, null, false);
		// Starts in the idle look.
		resetHead();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		updatedText.setText(lastUpdated);
		// A null value hides the line.
		updatedText.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
	}

	public void setRefTime() {
		// Formats the current time as year-month-day hour:minute in the device's default time
		// zone.
		setLastUpdated("最后更新于:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	/** 刷新头显示为正在刷新 */
	public void showProgressBar() {
		// Shows the refreshing look without calling the listener. Further taps and pulls are
		// ignored until resetHead.
		refreshState = REFRESHING;
		refreshImage.setVisibility(View.GONE);
		refreshProgress.setVisibility(View.VISIBLE);
		refreshText.setText(R.string.pull_to_refresh_refreshing_label);
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	/** 刷新结束：刷新头复原，在顶部时移出视野 */
	public void onRefreshComplete() {
		resetHead();
		// Selecting row 1 scrolls the header out of view, but only if the list is still at the
		// top, so a user who scrolled away stays put.
		if (getFirstVisiblePosition() == 0) {
			setSelection(1);
		}
	}

	public void resetHead() {
		refreshState = TAP_TO_REFRESH;
		refreshImage.setVisibility(View.VISIBLE);
		refreshProgress.setVisibility(View.GONE);
		refreshText.setText(R.string.pull_to_refresh_tap_label);
	}

	/**
	 * Drops a pending pull or release state without changing the header text; a running refresh is
	 * left alone.
	 */
	public void setState() {
		if (refreshState != REFRESHING) {
			refreshState = TAP_TO_REFRESH;
		}
	}

	public void setHeader() {
		if (refreshState != REFRESHING) {
			resetHead();
		}
	}

	private void refresh() {
		// The guard keeps onRefresh from firing again while a refresh runs.
		if (refreshState != REFRESHING) {
			showProgressBar();
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh();
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Pulls count only when not refreshing, with a known down point and the header row
			// first visible.
			if (refreshState != REFRESHING && downY >= 0 && getFirstVisiblePosition() == 0) {
				float pull = event.getY() - downY;
				// With an 80 px header, a 100 px drag means release and 30 px means pull. Dragging
				// back to 0 or above keeps the last state.
				if (pull > refreshView.getHeight()) {
					refreshState = RELEASE_TO_REFRESH;
					refreshText.setText(R.string.pull_to_refresh_release_label);
				} else if (pull > 0) {
					refreshState = PULL_TO_REFRESH;
					refreshText.setText(R.string.pull_to_refresh_pull_label);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			// Pull resets the header; the idle and refreshing states are left as they are.
			if (refreshState == RELEASE_TO_REFRESH) {
				refresh();
			} else if (refreshState == PULL_TO_REFRESH) {
				resetHead();
			}
			break;
		}
		// super still handles every event, so the list scrolls normally during a pull.
		return super.onTouchEvent(event);
	}
}

/*
 * Shows all channels in one list: a header string, the channels marked "nav", a second header
 * string, then the rest. Pressing a channel row on or right of its drag icon starts a drag. Each
 * move carries the channel to the row under the finger through moveChannel, which refuses any move
 * that would leave no channel right after the first header. onPause marks each channel by the side
 * of the second header it sits on and saves the order. It also copies the intent's backFlag into
 * Config.backFlag.
 */
package cn.com.fentara.android.browser.module.information;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制频道：按住频道右侧的图标拖动，调整顺序；拖过“更多”分隔行即在频道栏和“更多”列表之间移动。
 * 离开时保存，并按 backFlag 让资讯首页重建频道栏
 */
public class CustomChannelActivity extends BaseActivity {
	private ListView listView;
	// 列表内容：分隔行（String）和频道（Channel），第一行是频道栏的分隔行
	private List<Object> items = new ArrayList<Object>();
	private ChannelAdapter adapter;
	/**
	 * Row of the channel being dragged, or -1 when no drag is active.
	 */
	private int dragPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_list_activity);
		// Two passes put the "nav" channels first whatever their stored order, keeping stored
		// order within each group.
		List<Channel> channels = ChannelUtils.getNavAndEventChannel(this, 0);
		items.add(getString(R.string.information_custom_navi_tag));
		for (Channel channel : channels) {
			if ("nav".equals(channel.getChannelDisplay())) {
				items.add(channel);
			}
		}
		items.add(getString(R.string.information_navi_more_text));
		for (Channel channel : channels) {
			if (!"nav".equals(channel.getChannelDisplay())) {
				items.add(channel);
			}
		}
		adapter = new ChannelAdapter();
		listView = (ListView) findViewById(R.id.drag_list);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// pointToPosition returns INVALID_POSITION (-1) when the finger is over no row.
				int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragPosition = -1;
					if (position != ListView.INVALID_POSITION && items.get(position) instanceof Channel) {
						// getChildAt counts visible children only: with row 7 touched and row 5
						// first visible, child 2 is used.
						View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
						// Touches left of the icon return false, leaving scrolling and clicks to
						// the ListView.
						if (event.getX() >= row.findViewById(R.id.drag_list_item_image).getLeft()) {
							dragPosition = position;
						}
					}
					return dragPosition >= 0;
				case MotionEvent.ACTION_MOVE:
					// 不能拖到频道栏分隔行之上
					if (dragPosition >= 0 && position > 0 && position != dragPosition && moveChannel(dragPosition, position)) {
						dragPosition = position;
					}
					return dragPosition >= 0;
				default:
					// UP, CANCEL and any other action end the drag, consuming the event only if a
					// drag was active.
					boolean dragging = dragPosition >= 0;
					dragPosition = -1;
					return dragging;
				}
			}
		});
		findViewById(R.id.drag_list_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 移动频道，频道栏至少保留一个频道
	 */
	private boolean moveChannel(int from, int to) {
		// Remove then insert at the target index: from 2 to 5 puts the channel at row 5 and shifts
		// rows 3 to 5 up by one.
		Object channel = items.remove(from);
		items.add(to, channel);
		// Row 1 not being a channel means the second header follows the first directly. The
		// reverse steps then restore the list exactly.
		if (!(items.get(1) instanceof Channel)) {
			items.remove(to);
			items.add(from, channel);
			return false;
		}
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		List<Channel> channels = new ArrayList<Channel>();
		String display = "nav";
		// Starts after the first header; every channel after the second header, the only other
		// string row, gets "more".
		for (int i = 1; i < items.size(); i++) {
			if (items.get(i) instanceof Channel) {
				Channel channel = (Channel) items.get(i);
				channel.setChannelDisplay(display);
				channels.add(channel);
			} else {
				display = "more";
			}
		}
		ChannelUtils.saveNavAndEventChannel(this, 0, channels);
		// Defaults to 0 when the intent has no backFlag.
		Config.backFlag = getIntent().getIntExtra("backFlag", 0);
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "资讯-定制频道");
	}

	private class ChannelAdapter extends BaseAdapter {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Header and channel rows use different layouts. Two view types keep convertView from
			// crossing over, which getView relies on because it inflates only when convertView is
			// null.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position) instanceof Channel ? 1 : 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(item instanceof Channel ? R.layout.drag_list_item : R.layout.drag_list_item_tag, parent, false);
			}
			((TextView) convertView.findViewById(R.id.drag_list_item_text))
					.setText(item instanceof Channel ? ((Channel) item).getChannelName() : (String) item);
			return convertView;
		}
	}
}

/*
 * Lets the user pick values for one option chosen on ProductSelectMachineActivity. onCreate finds
 * that option and its value list by name in the static productSelectMap. It then copies the
 * option's current choice from the static recordSelected into selectedItems. A touch listener
 * treats short presses on rows as taps and toggles values in that copy. Complete writes the copy
 * back into recordSelected and returns result code 2 so the main page redraws.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选机数量选择页面
 */
public class ProductSelectMachineDetailActivity extends BaseActivity {
	private ListViewAdapter adapter;
	private ListView selectMachineDetailListview;
	private LayoutInflater inflater;
	private ImageButton backButton;
	private TextView completeButton;
	private String selectKey = null;
	private String productCategory = null;
	private List<ProductSelectAttribute> selectedItems = null;
	private List<ProductSelectAttribute> lists = null;
	/**
	 * Shared with the main page, which clears it. Each key is an option and its value is the
	 * chosen list, or null when complete stored an empty choice.
	 */
	public static HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> recordSelected = new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>();
	private ProductSelectAttribute productSelectAttribute;
	private String productId;
	/**
	 * Y positions of the last down and up inside a row, used to tell a tap from a scroll.
	 */
	private int downY;
	private int upY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.product_selectmachine_detail_activity);
		inflater = this.getLayoutInflater();
		selectMachineDetailListview = (ListView) findViewById(R.id.product_selectmachine_detail_listview);
		backButton = (ImageButton) findViewById(R.id.product_selectmachine_detail_back);
		completeButton = (TextView) findViewById(R.id.product_selectMachine_complete);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Expects the extras that the main page sets on a row tap. It relies on productSelectMap
		// having already been loaded there.
		selectKey = (String) bundle.get("selectItem");
		productId = bundle.getString("productId");
		productCategory = bundle.getString("category");

		// 根据选项名得到该项的值
		HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> productSelectMap = ProductSelectMachineActivity.productSelectMap;
		// Scans the map for the key whose name equals selectKey. That key and its value list
		// become productSelectAttribute and lists.
		Iterator<Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>>> entries = productSelectMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry = entries.next();
			if (selectKey.equals(entry.getKey().getName())) {
				this.productSelectAttribute = entry.getKey();
				lists = productSelectMap.get(entry.getKey());
			}
		}

		// 得到已选的项
		selectedItems = new ArrayList<ProductSelectAttribute>();

		// 选机列表的项有值时
		Iterator<Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>>> mapEntries = recordSelected.entrySet().iterator();
		while (mapEntries.hasNext()) {
			Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry = mapEntries.next();
			// Edits a copy of the list stored for this attribute, so they take effect only when
			// complete stores it; back leaves the stored choice as it was.
			if (productSelectAttribute.equals(entry.getKey()) && !"不选".equals(entry.getKey().getName())) {
				if (entry.getValue() != null) // 若根据键得到的值不为空则给此集合
					selectedItems = new ArrayList<ProductSelectAttribute>(entry.getValue());
			}
		}
		adapter = new ListViewAdapter(this);
		selectMachineDetailListview.setAdapter(adapter);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page finishes without setResult(2), so the main page ignores the result and
				// recordSelected keeps its old entry.
				onBackPressed();
			}
		});

		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果选机列表已选的项集合为空，则将此key的新值设置为null，否则不能将不选的内容更新为空
				if (selectedItems.size() == 0) {
					selectedItems = null;
				}
				// Adds or replaces this option's entry. A null value makes the main page's row
				// fall back to "不选".
				ProductSelectMachineDetailActivity.recordSelected.put(productSelectAttribute, selectedItems);
				Intent intent = new Intent(ProductSelectMachineDetailActivity.this, ProductSelectMachineActivity.class);
				intent.putExtra("selectKey", selectKey);
				intent.putExtra("productId", productId);
				// Code 2 is the only result the main page acts on, and it reads productId from
				// this intent.
				ProductSelectMachineDetailActivity.this.setResult(2, intent);
				ProductSelectMachineDetailActivity.this.finish();
			}
		});

		// Acts only when both the down and the up land on a row; pointToPosition returns -1
		// elsewhere. For example, a down at y=100 and an up at y=140 gives a gap of 40 and toggles
		// the row, while an up at 200 gives 100 and is treated as a scroll. Returning false keeps
		// the ListView scrolling.
		selectMachineDetailListview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ListView listView = (ListView) v;
				int x = (int) event.getX();
				int y = (int) event.getY();
				int position = listView.pointToPosition(x, y);
				if (position >= 0 && position < listView.getAdapter().getCount()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downY = y;
						break;
					case MotionEvent.ACTION_UP:
						upY = y;

						// 判断这次事件是点击事件还是滑动事件
						int gap = Math.abs(upY - downY);
						if (gap <= 60) {
							// 第一项为全部或不限，选中时清除其它项
							if (position == 0) {
								selectedItems.clear();
								selectedItems.add(lists.get(position));
							} else if (position != 0) {
								// 如果没有点击不限，就判断之前有没有选中不限，有则从集合中清除
								if (!"不选".equals(lists.get(position))) {
									// Tapping any other row drops the first row's value from the
									// choice.
									selectedItems.remove(lists.get(0));
								}

								// 判断之前是否已经在
								if (!selectedItems.contains(lists.get(position))) {
									// Selected [A], tap B gives [A,B], then tap A gives [B].
									// contains and remove rely on ProductSelectAttribute's equals.
									selectedItems.add(lists.get(position));
								} else {
									selectedItems.remove(lists.get(position));
								}

							}
							adapter.notifyDataSetChanged();
						}

						break;
					}
				}

				return false;
			}
		});
	}

	/**
	 * Draws each value in lists and highlights it when a chosen value has the same name.
	 */
	private class ListViewAdapter extends BaseAdapter {
		public ListViewAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return lists == null ? 0 : lists.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.product_selectmachine_detail_listviewrow, null);
				holder.prodcutSelectionName = (TextView) convertView.findViewById(R.id.product_selection_name);
				holder.prodcutSelectionNumber = (TextView) convertView.findViewById(R.id.product_selection_detailnum);
				holder.imageView = (ImageView) convertView.findViewById(R.id.product_select_detail_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset first because recycled views may carry the highlighted background.
			holder.imageView.setBackgroundResource(R.drawable.product_selectmachin_detaildefault);
			if (lists.size() > 0) {
				holder.prodcutSelectionName.setText(lists.get(position).getName());

				if (!"ultrabook".equals(productCategory)) { // 超级笔记本列表不显示数量
					// A count of "15" is shown as "(15)". A null or empty count shows nothing.
					holder.prodcutSelectionNumber
							.setText(lists.get(position).getCount() != null && !"".equals(lists.get(position).getCount()) ? "("
									+ lists.get(position).getCount() + ")" : "");
				}
			}

			if (selectedItems != null && !selectedItems.isEmpty() && selectedItems.size() > 0) {
				for (int i = 0; i < selectedItems.size(); i++) {
					// Matching here is by name, whereas toggling uses equals on the objects.
					if (selectedItems.get(i).getName().equals(lists.get(position).getName())) {
						holder.imageView.setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's name, count and indicator views on the recycled view.
	 */
	class ViewHolder {
		TextView prodcutSelectionName;
		TextView prodcutSelectionNumber;
		ImageView imageView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The string passed on resume is this page's name, paired with the onPause call above.
		Mofang.onResume(ProductSelectMachineDetailActivity.this, "产品库-选机条件");
	}

}

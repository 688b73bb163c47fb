/*
 * Lists the option names a user can filter products by, and sends the chosen filters on to a
 * results page. onCreate clears the shared selection map in ProductSelectMachineDetailActivity,
 * reads category and productId from the extras, and starts HandleJson. That thread fills the
 * static productSelectMap and passes the row names to myMessageHandler, which fills the list on
 * the UI thread. Tapping a row opens the detail page for that option, and a result code of 2
 * redraws the row summaries from the shared map. Save encodes that map as JSON into a URL; cancel
 * empties it.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;

import com.imofan.android.basic.Mofang;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 选机主页面
 */
public class ProductSelectMachineActivity extends BaseActivity {
	private ListView selectMachinetListview;
	private LayoutInflater inflater;
	private ImageButton saveButton;
	private ImageButton cancelButton;
	/**
	 * Stays null until the first result with code 2. After that it points at the same map object
	 * as ProductSelectMachineDetailActivity.recordSelected, so clearing that map also empties what
	 * the rows show.
	 */
	private HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> recordSelectedItems = null;
	/**
	 * Written by the HandleJson thread and read by the detail page's onCreate to find the values
	 * for the option that was tapped.
	 */
	protected static HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> productSelectMap = null;
	/**
	 * Row labels. The adapter reports zero rows while this is null.
	 */
	private List<String> selectItems = null;
	private String category = null;
	/**
	 * Starts from the launching extras and is replaced by the value the detail page returns. It is
	 * used in both the list URL and the result URL.
	 */
	private String productId = null;
	private TextView saveText;
	private TextView cancleText;
	private ListViewAdapter adapter = null;
	private Button superNotebookScan;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 2 is handled; the detail page's complete button sets it and passes an intent.
		// Leaving the detail page with back gives another code, so nothing changes.
		switch (resultCode) {
		case 2:
			productId = data.getStringExtra("productId");
			// This takes a reference to the shared map, not a copy, so later puts by the detail
			// page show up on the next redraw.
			this.recordSelectedItems = ProductSelectMachineDetailActivity.recordSelected;
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.product_selectmachine_activity);
		inflater = this.getLayoutInflater();
		selectMachinetListview = (ListView) findViewById(R.id.product_selectmachine_listview);
		saveButton = (ImageButton) findViewById(R.id.product_indicator_savebutton);
		cancelButton = (ImageButton) findViewById(R.id.product_indicator_canclebutton);

		saveText = (TextView) findViewById(R.id.prodcut_selectmachine_defaultsavetext);
		cancleText = (TextView) findViewById(R.id.prodcut_selectmachine_defaultcancletext);
		superNotebookScan = (Button) findViewById(R.id.prodcut_selectmachine_barcode_button);
		
		// The map is static and outlives this activity. Clearing it here keeps choices from an
		// earlier visit out of both the rows and the save query.
		ProductSelectMachineDetailActivity.recordSelected.clear();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			category = bundle.getString("category");
			productId = bundle.getString("productId");
		}
		adapter = new ListViewAdapter(this);
		selectMachinetListview.setAdapter(adapter);
		new HandleJson().start();

		saveButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
		
		// The barcode button shows only for the "ultrabook" category when Env.appID is 5.
		if(category!=null && "ultrabook".equals(category) && Env.appID==5){
			superNotebookScan.setVisibility(View.VISIBLE);
		}else{
			superNotebookScan.setVisibility(View.GONE);
		}

		// The label is white while pressed and goes back to its colour on release. Returning false
		// lets the click listener still receive the tap.
		saveButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					saveText.setTextColor(Color.WHITE);
				}
				if (action == MotionEvent.ACTION_UP) {
					saveText.setTextColor(Color.parseColor("#be1f00"));
				}
				return false;
			}
		});

		cancelButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					cancleText.setTextColor(Color.WHITE);
				}
				if (action == MotionEvent.ACTION_UP) {
					cancleText.setTextColor(Color.parseColor("#3e3e3e"));
				}
				return false;
			}
		});

		superNotebookScan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ProductSelectMachineActivity.this, UltrabookIdentifyActivity.class);
				startActivity(intent);
			}
		});
		
		selectMachinetListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ProductSelectMachineActivity.this, ProductSelectMachineDetailActivity.class);
				// selectItems is set when the loader's message 0 arrives. A row can only be tapped
				// once the list exists, so position is within range.
				intent.putExtra("selectItem", selectItems.get(position));
				intent.putExtra("productId", productId);
				intent.putExtra("category", category);
				// onActivityResult switches on the result code only, so the request code 0 is not
				// checked.
				ProductSelectMachineActivity.this.startActivityForResult(intent, 0);
			}
		});
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String selectResultUrl = null;
			switch (v.getId()) {
			case R.id.product_indicator_savebutton:
				// With productId "123" the URL becomes base + "/123?queryJson=" followed by the
				// encoded JSON. Without a productId it is base + "?queryJson=".
				if (ProductApiService.GET_SELECT_RESULT_URL != null) {
					selectResultUrl = ProductApiService.GET_SELECT_RESULT_URL;
					if (productId != null) {
						selectResultUrl = selectResultUrl + "/" + productId + "?queryJson=";
					} else {
						selectResultUrl = selectResultUrl + "?queryJson=";
					}
				}

				// Built from the shared map of chosen values. A null result leads to the toast
				// asking the user to pick conditions.
				String jsonString = ProductApiService.getInstance(ProductSelectMachineActivity.this).createJson(
						ProductSelectMachineDetailActivity.recordSelected);
				
				if (jsonString != null) {
					try {
						selectResultUrl = selectResultUrl + URLEncoder.encode(jsonString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						selectResultUrl = null;
					}
					Intent intent = new Intent();
					// The target activity's class name is taken from a string resource. The
					// category is passed under the key "alias".
					intent.setClassName(ProductSelectMachineActivity.this, ProductSelectMachineActivity.this.getString(R.string.product_result));
					Bundle bundle1 = new Bundle();
					bundle1.putString("selectResultUrl", selectResultUrl);
					bundle1.putString("alias", category);
					intent.putExtras(bundle1);
					ProductSelectMachineActivity.this.startActivity(intent);
				} else {
					Toast.makeText(ProductSelectMachineActivity.this, "请选择条件!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.product_indicator_canclebutton:
				// The rows then show "不选" because recordSelectedItems is either null or the same,
				// now empty, map.
				ProductSelectMachineDetailActivity.recordSelected.clear();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Draws one row per name in selectItems, each with a summary of the values chosen for it.
	 * getItem returns only the position.
	 */
	private class ListViewAdapter extends BaseAdapter {

		public ListViewAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return selectItems == null ? 0 : selectItems.size();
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
				convertView = inflater.inflate(R.layout.product_selectmachine_listviewrow, null);
				holder.prodcutSelection = (TextView) convertView.findViewById(R.id.product_selection);
				holder.prodcutSelectionDetail = (TextView) convertView.findViewById(R.id.product_selectiondetail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (selectItems.size() > 0) {
				holder.prodcutSelection.setText(selectItems.get(position));
			}
			// Set before matching so that a recycled view does not keep another row's summary.
			holder.prodcutSelectionDetail.setText("不选");

			if (recordSelectedItems != null && !recordSelectedItems.isEmpty()) {
				for (Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry : recordSelectedItems.entrySet()) {
					// 遍历原选项的name
					String selectKey = entry.getKey().getName();
					// Rows are matched to map keys by name. For example, values A and B build
					// "A,B,", and the last comma is trimmed to give "A,B". A null or empty value
					// list is skipped, so the row keeps "不选".
					if (selectItems.get(position).equals(selectKey)) {
						StringBuilder stringBuilder = new StringBuilder();
						List<ProductSelectAttribute> selectedItems = entry.getValue();
						if (selectedItems == null || selectedItems.size() == 0)
							continue;
						for (int i = 0; i < selectedItems.size(); i++) {
							stringBuilder.append(selectedItems.get(i).getName()).append(",");
						}
						stringBuilder.setLength(stringBuilder.length() - 1);
						holder.prodcutSelectionDetail.setText(stringBuilder.toString());
					}
				}
			} else {
				holder.prodcutSelectionDetail.setText("不选");
			}
			return convertView;
		}
	}

	/**
	 * Holds a row's two TextViews, stored on the view with setTag so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		TextView prodcutSelection;
		TextView prodcutSelectionDetail;

	}

	/**
	 * Loads the options off the UI thread. Here productId is appended to the list URL with no
	 * separator, so base + "123", unlike the "/" used by save.
	 */
	private class HandleJson extends Thread {
		@Override
		public void run() {
			String selectMachinetListviewUrl = null;
			if (ProductApiService.GET_SELECTMACHINE_LIST_URL != null) {
				selectMachinetListviewUrl = ProductApiService.GET_SELECTMACHINE_LIST_URL;
				if (productId != null) {
					selectMachinetListviewUrl = selectMachinetListviewUrl + productId;
				}
			}
			// Obtained before the request so that the catch block can still send the failure
			// message.
			Message msg = myMessageHandler.obtainMessage();

			ProductApiService mProductApiService = ProductApiService.getInstance(ProductSelectMachineActivity.this);
			try {
				productSelectMap = mProductApiService.handleJsonData(selectMachinetListviewUrl);
				// The option names travel with message 0; the handler assigns selectItems on the UI
				// thread together with notifyDataSetChanged.
				msg.obj = mProductApiService.getSelectItems();
				// A null map and a JSONException both send what=1, which only shows the network
				// failure toast; selectItems stays as it was.
				if (productSelectMap != null) {
					msg.what = 0;
					myMessageHandler.sendMessage(msg);
				} else {
					msg.what = 1;
					myMessageHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = 1;
				myMessageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Created in a field initializer while the activity is built on the UI thread, so
	 * handleMessage runs there and can touch the adapter.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				selectItems = (List<String>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(ProductSelectMachineActivity.this,
						ProductSelectMachineActivity.this.getString(R.string.hit_network_failure), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The string passed on resume is this screen's page name. Each onResume call is paired
		// with the onPause call above.
		Mofang.onResume(ProductSelectMachineActivity.this, "产品库-选机");
	}

}

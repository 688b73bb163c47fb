/*
 * Shows a paged, sortable list of products for one category or for a filter result. Each page is
 * fetched and parsed on a worker thread and appended on the UI thread. onCreate builds the first
 * request URL from the category alias (mapped to an id through dataMap) or from selectResultUrl,
 * then starts a HandleJson thread. The sort buttons and the scroll listener rebuild jsonUrl
 * through handleUrl and start further threads. Every request takes a new value of index, carried
 * in msg.arg1, so results from an older request are dropped. beans and adapter.count change only
 * on the UI thread, in the sort clicks and the handler.
 */
package cn.com.fentara.android.browser.module.product;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品列表页面，提供筛选，进入详细页面浏览等功能
 */
public class ProductSortListViewActivity extends ActivityGroup {

	// ****************************************************************** Views
	/**
	 * 返回按钮
	 */
	private ImageButton productListBack;
	/**
	 * 标题TextView
	 */
	private TextView titleName;
	/**
	 * 加载进度条
	 */
	private ProgressBar progressBar;
	/**
	 * 产品列表视图
	 */
	private ListView listView;
	/**
	 * 上拉加载更多的提示底部
	 */
	private View footLayout;
	/**
	 * 热度排序升序ImageView
	 */
	private ImageView heatAscSort;
	/**
	 * 热度排序降序ImageView
	 */
	private ImageView heatDesSort;
	/**
	 * 价格排序降序ImageView
	 */
	private ImageView priceDesSort;
	/**
	 * 价格排序升序ImageView
	 */
	private ImageView priceAscSort;
	/**
	 * 时间排序降序ImageView
	 */
	private ImageView DateDesSort;
	/**
	 * 时间排序升序ImageView
	 */
	private ImageView DateAscSort;
	/**
	 * 热度排序TextView
	 */
	private TextView heatSort;
	/**
	 * 价格排序TextView
	 */
	private TextView priceSort;
	/**
	 * 时间排序TextView
	 */
	private TextView dateSort;

	// ********************************************************************* Data
	/**
	 * 上拉加载更多提示条
	 */
	private View footerView;
	/**
	 * 首次打开列表时显示的标题，由前一个界面传递过来
	 */
	private String productName = null;
	/**
	 * 产品ID
	 */
	private String productId;
	/**
	 * 产品的英文别名
	 */
	private String category;
	/**
	 * 用于记录每个产品的ID，用于后面与Config中取得的JSON链接拼接获取该类产品列表
	 */
	private Map<String, String> dataMap = new HashMap<String, String>();
	/**
	 * 二级接口JSON列表
	 */
	private String jsonUrl = null;
	/**
	 * 当前手机分辨率
	 */
	private DisplayMetrics dm;
	/**
	 * 产品列表数据集合，每一个产品信息由一个ProductListBean对象来表示
	 */
	private List<ProductListBean> beans;

	/**
	 * Taken from the activity in onCreate and used by getView to inflate each new row, so it must
	 * be set before the adapter is first asked for a view.
	 */
	private LayoutInflater mInflater;

	/**
	 * ViewHolder模式中的内部缓存类
	 */
	class ViewHolder {
		TextView title;
		TextView name;
		TextView price;
		TextView consultPrice;
		ImageView imageView;
		ImageView superNoteBookImageView;
		LinearLayout layout;
		/**
		 * Holds the image URL of the product currently bound to this row; the image callback
		 * compares against it before drawing a late bitmap into a recycled row.
		 */
		String url;
	}

	/**
	 * 热度排序标识：升序或者降序
	 */
	private String heatSortMode = "asce";
	/**
	 * 价格排序标识：升序或者降序
	 */
	private String priceSortMode = "asc";
	/**
	 * 时间排序标识：升序或者降序
	 */
	private String dateSortMode = "desc";
	/**
	 * 当前最后显示项的下标，用于监听ListView是否滑动到底端，实现上拉加载更多
	 */
	private int lastItem = 0;
	/**
	 * 列表数据适配器，支持ViewHolder模式
	 */
	private ListViewAdapter adapter = new ListViewAdapter(ProductSortListViewActivity.this);
	/**
	 * 数组的长度，用来判断列表视图是否滑动到最后一屏！
	 */
	private int total;
	/**
	 * 页数
	 */
	private int pageCount;
	/**
	 * 每次点完那个后都要把number设为1
	 */
	private int number = 1;
	/**
	 * 产品筛选页面跳转过来后，筛选结果的接口
	 */
	private String selectResultUrl = null;

	private ImageView listview_indicator;
	/**
	 * 用于标记价格或者热度或者时间升序降序排序方式，后面判断排序方式用，共6种
	 */
	private int order = 1;
	/**
	 * 请求序号，用于丢弃过期请求的结果
	 */
	private int index = 0;
	private TextView selectionButton;
	/**
	 * Shared by every row; loadPhoto either gets a bitmap back at once or a later callback with
	 * the bitmap and its URL.
	 */
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();

	// *************************************************************** Handler
	/**
	 * 消息处理器
	 */
	Handler myMessageHandler = new Handler() {
		// Runs on the UI thread, so it is the only place that appends to beans and grows
		// adapter.count. what is 0 for a parsed page, 1 for a network or parse failure, and 2 for
		// an empty data array.
		public void handleMessage(Message msg) {
			// 已有更新的请求（排序或翻页）时，丢弃过期请求的结果
			if (msg.arg1 != index) {
				return;
			}
			switch (msg.what) {
			// ********** 网络未开放或网络连接不上或者网络断开等情况下，提示网络连接失败时
			case 1: {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				// 翻页失败时退回页码并隐藏底部提示，再次滑到底部时重新加载这一页
				if (number > 1) {
					// A failed next page must not leave number ahead. For example, if page 3
					// fails, number drops back to 2, so the next scroll to the bottom asks for
					// page 3 again. The first page is never decremented below 1.
					number--;
				}
				footLayout.setVisibility(View.INVISIBLE);
				Toast.makeText(ProductSortListViewActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT)
						.show();
			}
				break;

			// ************** 请求网络完毕之后，更新界面的handler
			case 0: {
				// 底部的进度条隐藏后，底部的提示区域也同时隐藏起来
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				footLayout.setVisibility(View.INVISIBLE);

				// 在界面线程中加入这一页的产品，count = count + 每页的记录数，通知数据源已改变
				List<ProductListBean> page = (List<ProductListBean>) msg.obj;
				// beans and adapter.count must grow by the same amount. getCount returns count,
				// while getView and the item click read beans, so a mismatch would show blank rows
				// or hide loaded ones.
				beans.addAll(page);
				adapter.count += page.size();
				adapter.notifyDataSetChanged();

				// number is 1 only for the first page of a new load (onCreate or a sort click), so
				// the list jumps to the top then but keeps its position when later pages are
				// appended.
				if (number == 1) {
					listView.setSelection(0);
				}
			}
				break;

			// ********** 无相关产品时进行提示
			case 2: {
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				// This toast does not touch beans, number or the footer; a page with no data
				// simply leaves the list as it is.
				Toast.makeText(ProductSortListViewActivity.this, "无相关产品!", Toast.LENGTH_SHORT).show();
			}

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 产品列表排序筛选等操作事件处理
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		// The three sort buttons share one pattern. Each empties the list, resets paging, picks an
		// order code from its own mode string, requests page 1, flips the mode for the next click,
		// and resets the other two buttons' arrows and backgrounds. Order codes are 1/2 for heat,
		// 3/4 for price and 5/6 for date, with the odd code shown by the descending arrow.
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.product_listview_back:
				onBackPressed();
				break;
			case R.id.product_selectMachine: {
				// productSelectMap is a static field of the filter screen; clearing it here means
				// the filter page opens with no choices left from an earlier visit.
				if (ProductSelectMachineActivity.productSelectMap != null) {
					ProductSelectMachineActivity.productSelectMap.clear();
				}
				// Looks up the id again from the category alias. A category missing from dataMap
				// gives null, which is passed on as the productId extra.
				productId = dataMap.get(category);
				Intent intent = new Intent(ProductSortListViewActivity.this,
						ProductSelectMachineActivity.class);
				intent.putExtra("productId", productId);
				intent.putExtra("category", category);
				startActivity(intent);
			}
				break;
			case R.id.product_heatsortbutton: {
				// 点排序按钮后，列表返回顶部
				beans.clear();
				//点完那个后都要把number设为1
				number=1;
				//点完那个按钮后依值重新请求网络再次加载,adapter.count=0是由于这样就又可以从第一条开始累加加载页数
				adapter.count=0;
				// Setting the adapter again with count already at 0 makes the ListView drop its
				// old rows at once, before the new page arrives.
				listView.setAdapter(adapter);
				// The heat mode starts as "asce" while the first load already uses order 1, so the
				// first heat click requests order 2. Clicks after that alternate 1, 2, 1, and so
				// on.
				if ("desc".equals(heatSortMode)) {
					order = 1;
					heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					heatDesSort.setImageResource(R.drawable.product_descsort);
					heatAscSort.setVisibility(View.INVISIBLE);
					heatDesSort.setVisibility(View.VISIBLE);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					heatSortMode = "asce";
					// The new index makes any HandleJson still running for the previous order stop
					// parsing, and makes the handler ignore its message.
					index = ++index;
					new HandleJson(index).start();
				} else if ("asce".equals(heatSortMode)) {
					order = 2;
					heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					heatAscSort.setImageResource(R.drawable.product_ascsort);
					heatAscSort.setVisibility(View.VISIBLE);
					heatDesSort.setVisibility(View.INVISIBLE);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					heatSortMode = "desc";
					index = ++index;
					new HandleJson(index).start();
				}
				// 点热度排序，价格和时间排序恢复为默认
				priceDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				priceAscSort.setImageResource(R.drawable.product_sortasc);
				DateDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				DateAscSort.setImageResource(R.drawable.product_sortasc);
				priceDesSort.setVisibility(View.VISIBLE);
				priceAscSort.setVisibility(View.VISIBLE);
				DateDesSort.setVisibility(View.VISIBLE);
				DateAscSort.setVisibility(View.VISIBLE);
				priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);
			}
				break;
			case R.id.product_pricesortbutton: {
				// 点排序按钮后，列表返回顶部	
				beans.clear();
				//点完那个后都要把number设为1
				number=1;
				//点完那个按钮后依值重新请求网络再次加载,adapter.count=0是由于这样就又可以从第一条开始累加加载页数
				adapter.count=0;
				listView.setAdapter(adapter);
				// priceSortMode starts as "asc", so the first price click requests order 4 with
				// the ascending arrow. The next click requests order 3.
				if ("desc".equals(priceSortMode)) {
					order = 3;
					priceDesSort.setImageResource(R.drawable.product_descsort);
					priceDesSort.setVisibility(View.VISIBLE);
					priceAscSort.setVisibility(View.INVISIBLE);
					priceSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					priceSortMode = "asc";
					index = ++index;
					new HandleJson(index).start();
				} else if ("asc".equals(priceSortMode)) {
					order = 4;
					priceAscSort.setImageResource(R.drawable.product_ascsort);
					priceAscSort.setVisibility(View.VISIBLE);
					priceDesSort.setVisibility(View.INVISIBLE);
					priceSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					priceSortMode = "desc";
					index = ++index;
					new HandleJson(index).start();
				}
				// 点击价格排序，热度和时间排序恢复为默认
				heatDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				heatAscSort.setImageResource(R.drawable.product_sortasc);
				DateDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				DateAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setVisibility(View.VISIBLE);
				heatAscSort.setVisibility(View.VISIBLE);
				DateDesSort.setVisibility(View.VISIBLE);
				DateAscSort.setVisibility(View.VISIBLE);
				heatSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);
			}
				break;
			case R.id.product_datesortbutton: {
				// 点排序按钮后，列表返回顶部
				beans.clear();
				//点完那个后都要把number设为1
				number=1;
				//点完那个按钮后依值重新请求网络再次加载,adapter.count=0是由于这样就又可以从第一条开始累加加载页数
				adapter.count=0;
				listView.setAdapter(adapter);
				// dateSortMode starts as "desc", so the first date click requests order 5 with the
				// descending arrow. The next click requests order 6.
				if ("desc".equals(dateSortMode)) {
					order = 5;
					DateDesSort.setImageResource(R.drawable.product_descsort);
					DateDesSort.setVisibility(View.VISIBLE);
					DateAscSort.setVisibility(View.INVISIBLE);
					dateSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					dateSortMode = "asc";
					index = ++index;
					new HandleJson(index).start();
				} else if ("asc".equals(dateSortMode)) {
					order = 6;
					DateAscSort.setImageResource(R.drawable.product_ascsort);
					DateAscSort.setVisibility(View.VISIBLE);
					DateDesSort.setVisibility(View.INVISIBLE);
					dateSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(ProgressBar.VISIBLE);
					dateSortMode = "desc";
					index = ++index;
					new HandleJson(index).start();
				}
				// 点击时间排序，热度和价格恢复默认
				priceDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				priceAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				heatAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setVisibility(View.VISIBLE);
				heatAscSort.setVisibility(View.VISIBLE);
				priceDesSort.setVisibility(View.VISIBLE);
				priceAscSort.setVisibility(View.VISIBLE);
				heatSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
			}
			}

		}
	};

	/**
	 * 后台线程，获取服务器产品列表数据
	 */
	private class HandleJson extends Thread {

		/**
		 * The request number this thread was started with; it is compared against the activity's
		 * index to tell whether a newer request has replaced it.
		 */
		int flag = 0;

		public HandleJson(int flag) {
			super();
			this.flag = flag;
		}

		public void run() {

			// One Message is filled in and sent at most once per path: on IOException, on an empty
			// data array, after the last parsed element, or on JSONException.
			Message msg = new Message();
			// 带上请求序号，界面只处理最新请求的结果
			msg.arg1 = flag;
			// 本页的产品先放在线程自己的列表中，解析完毕后交给界面线程加入beans
			List<ProductListBean> page = new ArrayList<ProductListBean>();

			// jsonUrl is read when the thread runs rather than passed in. It is always assigned on
			// the UI thread just before start is called.
			Log.v("ProductSortListViewActivity", jsonUrl);
			String result = null;
			try {
				// On IOException, result stays null, so the parsing block below is skipped and
				// only the failure message goes out.
				result = HttpUtils.invokeText(jsonUrl);
			} catch (IOException e1) {
				msg.what = 1;
				myMessageHandler.sendMessage(msg);
				e1.printStackTrace();
			}
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					JSONArray jsonArray = json.optJSONArray("data");

					// A missing or empty data array is reported as "no products" and leaves
					// pageCount and total from the previous page unchanged.
					if (jsonArray == null || jsonArray.length() == 0) {
						msg.what = 2;
						myMessageHandler.sendMessage(msg);
					} else {
						// 其实就是不同分类的产品列表的总页数
						pageCount = json.getInt("pageCount");
						total = json.getInt("total");

						for (int i = 0; i < jsonArray.length(); i++) {
							// 已有更新的请求时，停止解析
							if (flag != index) {
								break;
							}
							JSONObject object = (JSONObject) jsonArray.opt(i);
							// Creates the bean and sets its ultrabook flag in one call; the
							// remaining fields are copied with opt methods, so missing keys give
							// 0, NaN or "" instead of throwing.
							ProductListBean bean = setFlagForSuperNotebookInBean(object);
							bean.setId(object.optInt("id"));
							bean.setHotNew(object.optInt("hotNew"));
							bean.setIdxPic(object.optString("idxPic"));

							// 获取产品参数，名称与值成对出现，最多取3条

							List<String> list = new ArrayList<String>();
							// items is a flat array of name, value, name, value and so on. The
							// loop steps two at a time and stops at three pairs. For example,
							// ["Screen","5in","RAM","2G"] becomes "Screen:5in" and "RAM:2G". An
							// odd trailing name gets an empty value, because optString returns ""
							// past the end.
							JSONArray items = object.optJSONArray("items");
							if (items != null && items.length() != 0) {
								for (int j = 0; j < items.length(); j++) {
									list.add(items.optString(j) + ":"
											+ items.optString(j + 1));
									j++;
									if (list.size() == 3) {
										break;
									}
								}
								bean.setItems(list);
							}
							// 获得不显示价格或者新品字样
							bean.setNoPriceMsg(object.optString("noPriceMsg"));
							// optDouble gives NaN when price is missing, and NaN is not equal to
							// 0, so getView would show it through the priced branch.
							bean.setPrice(object.optDouble("price"));
							bean.setShortName(object.optString("shortName"));
							bean.setUrl(object.optString("url"));
							page.add(bean);
							// The UI message goes out only after the last element of a full parse.
							// A parse cut short by a newer request sends nothing, so neither beans
							// nor adapter.count grows for a stale page.
							if (i == jsonArray.length() - 1) {
								// 当前页数据解析完毕后通知界面更新
								msg.obj = page;
								msg.what = 0;
								myMessageHandler.sendMessage(msg);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// 返回的数据无法解析时同样提示失败，不让进度条一直转
					msg.what = 1;
					myMessageHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * 根据is-ultrabook字段创建ProductListBean并设置超极本标志
	 */
	public static ProductListBean setFlagForSuperNotebookInBean(JSONObject object) {
		ProductListBean productListBean = new ProductListBean();
		// optInt returns 0 for a missing or non-numeric key, so only a non-zero value marks the
		// bean as an ultrabook.
		if (object.optInt("is-ultrabook") == 0) {
			productListBean.setSuperNoteBook(false);
		} else {
			productListBean.setSuperNoteBook(true);
		}
		return productListBean;

	}

	/**
	 * 处理url链
	 */
	public String handleUrl() {
		// Keeps everything up to and including the first '?', that is, the interface URL plus
		// category id, and drops the old query so parameters do not pile up. For example,
		// ".../20937?orderId=1&itemSize=3&pageNo=1&fmt=json" with order 4 and number 2 becomes
		// ".../20937?orderId=4&itemSize=3&pageNo=2&fmt=json".
		String url = jsonUrl.substring(0, jsonUrl.indexOf("?") + 1);
		StringBuilder sb = new StringBuilder();
		// For filter results the URL is rebuilt from selectResultUrl each time, so only the
		// current pageNo and orderId are appended, for example selectResultUrl +
		// "&pageNo=2&orderId=3".
		if (selectResultUrl != null) {

			sb.append("&pageNo=" + number).append("&orderId=" + order);
			jsonUrl = selectResultUrl + sb.toString();

		} else {
			sb = sb.append("orderId=" + order)
					.append("&itemSize=3")
					.append("&pageNo=" + number)
					.append("&fmt=json");

			jsonUrl = url + sb.toString();
		}
		// Besides returning the new URL, this method also assigns it to jsonUrl; callers assign
		// the result to jsonUrl again before starting a thread.
		return jsonUrl;
	}

	/**
	 * 列表数据适配器，支持ViewHolder缓存
	 */
	private class ListViewAdapter extends BaseAdapter {
		// 初始数量为0，每加载一页数据后增加该页的记录数
		int count = 0;

		public ListViewAdapter(Context context) {
		};

		/**
		 * The row count comes from count, not beans.size(), so rows appear only when the handler
		 * has added a page and raised count by that page's size.
		 */
		public int getCount() {
			return count;
		}

		/**
		 * Returns the position itself rather than a bean; the item click listener reads beans
		 * directly instead of calling getItem.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows are inflated once and their child views are cached in a ViewHolder stored
			// as the tag; recycled rows reuse the holder and are fully rebound below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.product_sort_listviewrow, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.consultPrice = (TextView) convertView
						.findViewById(R.id.product_consult_price);
				holder.layout = (LinearLayout) convertView.findViewById(R.id.product_info2);
				holder.superNoteBookImageView = (ImageView) convertView
						.findViewById(R.id.super_notebook);
				// The indicator is looked up and made visible only when a row is first inflated;
				// the field keeps the most recently inflated row's indicator.
				listview_indicator = (ImageView) convertView.findViewById(R.id.listview_indicator);
				listview_indicator.setVisibility(View.VISIBLE);
				holder.name = (TextView) convertView.findViewById(R.id.product_name);
				holder.price = (TextView) convertView.findViewById(R.id.product_price);
				// 用于判断图片是否已下载好，否则出现滑动列表时，tag错乱问题
				holder.url = null;
				holder.title = (TextView) convertView.findViewById(R.id.product_searchresult_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 设置图片大小，并缩放
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Shows the placeholder first, so a recycled row never shows the previous product's
			// picture while the new one loads.
			holder.imageView.setImageResource(R.drawable.app_thumb_default_80_60);

			// position can reach count while beans is shorter only if the two fall out of step. In
			// that case the row keeps just the placeholder.
			if (beans.size() > 0) {

				if (position < beans.size()) {
					String url = beans.get(position).getIdxPic();
					holder.url = url;

					if (holder.superNoteBookImageView != null) {
						holder.superNoteBookImageView.setTag(holder.url);
					}

					if (beans.get(position).isSuperNoteBook()) {
						holder.superNoteBookImageView
								.setImageResource(R.drawable.product_ultrabook_logo);
						holder.superNoteBookImageView.setVisibility(View.VISIBLE);
					} else {
						holder.superNoteBookImageView.setVisibility(View.GONE);
					}

					// 产品列表页的产品以及技术指标
					List<String> items = beans.get(position).getItems();

					// Spec lines are built as new TextViews on every bind, so the old ones must be
					// removed first or a recycled row would gather lines from earlier products.
					holder.layout.removeAllViews();
					if (items != null && !items.isEmpty()) {
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i) != null) {
								TextView textView = new TextView(getApplicationContext());
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								textView.setLayoutParams(params);
								textView.setTextSize(12);
								textView.setEllipsize(TextUtils.TruncateAt.END);
								textView.setTextColor(Color.BLACK);
								textView.setSingleLine(true);
								textView.setText(items.get(i));
								holder.layout.addView(textView);
							}
						}
					} else {
						holder.layout.removeAllViews();
					}
					holder.name.setText(beans.get(position).getShortName());

					// A price of exactly 0 means no price. hotNew 0 shows "no quote", and hotNew 1
					// or 2 shows "new". Any other hotNew value leaves both price TextViews as they
					// were.
					if (beans.get(position).getPrice() == 0) {
						if (beans.get(position).getHotNew() == 0) {
							holder.consultPrice.setText("参考价格:");
							holder.price.setText(" ￥无报价");
						} else if (beans.get(position).getHotNew() <= 2) {
							holder.consultPrice.setText("参考价格:");
							holder.price.setText(" ￥ 新品");
						}
					} else {
						holder.consultPrice.setText("参考价格:");
						holder.price.setText("￥" + beans.get(position).getPrice());
					}
					// Called last, after holder.url is set, because the image callback compares
					// against holder.url.
					loadPhoto(url, holder);
				}
			}
			return convertView;
		}

	}

	/**
	 * 异步获取图片
	 */
	private void loadPhoto(String url, final ViewHolder holder) {

		// loadBitmap returns a bitmap at once when it has one; otherwise the callback below runs
		// later with the bitmap and the URL it was fetched for.
		Bitmap photo = asyncImageLoader.loadBitmap(url,
				new GalleryAsyncImageLoader.ImageCallback() {

					public void imageLoaded(Bitmap imageSource, String url) {
						if (imageSource == null) {
							holder.imageView
									.setImageResource(R.drawable.app_thumb_default_80_60);
						} else {
							// The URL check keeps a late image out of a row that has since been
							// rebound to another product. Only the null-image branch skips this
							// check.
							if (holder.url.equals(url) && imageSource != null) {
								holder.imageView.setImageBitmap(imageSource);
							}
						}
					}

				});

		// A bitmap returned at once is shown directly; otherwise the placeholder stays until the
		// callback delivers one.
		if (photo != null) {
			holder.imageView.setImageBitmap(photo);
		} else {
			holder.imageView.setImageResource(R.drawable.app_thumb_default_80_60);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Maps each category alias, received as the "alias" extra, to the id that is appended to
		// the product list interface URL. An alias not listed here gives no id.
		dataMap.put("mobile", "20937");
		dataMap.put("dc", "20928");
		dataMap.put("dv", "20912");
		dataMap.put("mp4", "25850");
		dataMap.put("ultrabook", "95585");
		dataMap.put("notebook", "20807");
		dataMap.put("pc", "20806");
		dataMap.put("tabletpc", "79849");
		dataMap.put("earphone", "20990");
		dataMap.put("lcd_tv", "39957");
		dataMap.put("ebook", "20961");
		dataMap.put("car_gps", "42377");
		dataMap.put("cpu", "20812");
		dataMap.put("memory", "20813");
		dataMap.put("harddisk", "20814");
		dataMap.put("mb", "20811");
		dataMap.put("vga", "20817");
		dataMap.put("lcd", "20950");
		dataMap.put("writer", "20874");
		dataMap.put("case", "20872");
		dataMap.put("keyboard", "20873");
		super.onCreate(savedInstanceState);
		// Config is filled from local data when it holds no entries, so the getInterface and
		// getAdId lookups below have values to read.
		if (Config.getConfigSize() < 1) {
			Config.initWithoutNetwork(this);
		}
		setContentView(R.layout.product_sort_listview);

		SkinUtils.setSkin(this, (FrameLayout) findViewById(R.id.product_banner_image),
				"app_banner_background.png");

		beans = new ArrayList<ProductListBean>();

		// 用来获得当前手机分辨率的一些信息，比如宽、高，bitmap占多少字节等
		dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mInflater = getLayoutInflater();

		listView = (ListView) findViewById(R.id.product_sort_listview);
		// 返回按钮
		productListBack = (ImageButton) findViewById(R.id.product_listview_back);

		selectionButton = (TextView) findViewById(R.id.product_selectMachine);

		// **************************** 加载进度条
		titleName = (TextView) findViewById(R.id.product_list_title);
		progressBar = (ProgressBar) findViewById(R.id.product_list_loadprogress);

		// jsonUrl stays null if the interface is not configured, and the concatenation further
		// down then starts from that null.
		if (Config.getInterface("intf-product-list-json") != null) {
			jsonUrl = Config.getInterface("intf-product-list-json");
		}

		Bundle bundle = getIntent().getExtras();
		productName = bundle.getString("name");
		titleName.setText(productName);

		category = bundle.getString("alias");
		// The first URL has the form interface + id + "?orderId=1&itemSize=3&pageNo=1&fmt=json".
		// Its '?' is what handleUrl later cuts at when it rebuilds the query.
		productId = dataMap.get(category);

		StringBuilder sb = new StringBuilder();
		if (productId != null && !"".equals(productId)) {
			sb.append(productId);
		}
		sb = sb.append("?orderId=1").append("&itemSize=3")
				.append("&pageNo=1")
				.append("&fmt=json");

		// This category URL is replaced below when the intent carries selectResultUrl.
		jsonUrl = jsonUrl + sb.toString();

		// 此处将产品加载更多的提示框加在ListView末尾就隐藏起来
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		// The footer is added as a non-selectable list item after the data rows. With count rows,
		// it sits at position count, which the scroll check relies on.
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.INVISIBLE);

		heatAscSort = (ImageView) findViewById(R.id.product_default_heatascsort);
		heatDesSort = (ImageView) findViewById(R.id.product_default_heatdescsort);
		priceDesSort = (ImageView) findViewById(R.id.product_default_pricedescsort);
		priceAscSort = (ImageView) findViewById(R.id.product_default_priceascsort);
		DateDesSort = (ImageView) findViewById(R.id.product_default_datedescsort);
		DateAscSort = (ImageView) findViewById(R.id.product_default_dateascsort);

		heatSort = (TextView) findViewById(R.id.product_heatsortbutton);
		priceSort = (TextView) findViewById(R.id.product_pricesortbutton);
		dateSort = (TextView) findViewById(R.id.product_datesortbutton);

		// Each sort button takes a third of the screen width, so the three buttons together fill
		// one row.
		heatSort.setWidth(dm.widthPixels / 3);
		priceSort.setWidth(dm.widthPixels / 3);
		dateSort.setWidth(dm.widthPixels / 3);

		// *****************************************************

		// 判断是否有产品列表筛选结果的接口
		Bundle extras = getIntent().getExtras();
		selectResultUrl = extras.getString("selectResultUrl");

		StringBuilder sb2 = new StringBuilder();
		selectionButton.setVisibility(View.VISIBLE);
		// For filter results the title and URL come from the filter screen and the filter button
		// is hidden, because the results are already filtered. The first page uses order 1 and
		// number 1.
		if (selectResultUrl != null) {
			titleName.setText("筛选结果");
			selectionButton.setVisibility(View.INVISIBLE);
			sb2 = sb2.append("&pageNo=" + number).append("&orderId=" + order);
			jsonUrl = selectResultUrl + sb2.toString();
		}

		progressBar.setVisibility(ProgressBar.VISIBLE);

		listView.setAdapter(adapter);

		// This is the first request, so index becomes 1 and the handler accepts only messages
		// carrying 1 until a newer request starts.
		index = ++index;
		new HandleJson(index).start(); // 加载第一屏产品信息

		listView.setVisibility(View.VISIBLE);

		// These settings match the first request's order 1: the heat button is highlighted with
		// its descending arrow, and the other two show both arrows.
		heatAscSort.setVisibility(View.INVISIBLE);
		heatDesSort.setVisibility(View.VISIBLE);
		heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
		priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
		dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);

		productListBack.setOnClickListener(listener);
		selectionButton.setOnClickListener(listener);
		heatSort.setOnClickListener(listener);
		priceSort.setOnClickListener(listener);
		dateSort.setOnClickListener(listener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Footer clicks are not delivered because the footer is not selectable; the
				// position check also skips any row that has no bean yet.
				if (position < beans.size()) {
					if (beans.size() > 0) {
						int productItemId = beans.get(position).getId();
						Intent intent = new Intent();
						intent.setClass(ProductSortListViewActivity.this,
								ProductDetailActivity.class);
						intent.putExtra("id", Integer.toString(productItemId));
						startActivity(intent);
					}
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// This is the adapter position of the last visible item, footer included. With 20
				// rows loaded and the footer on screen, lastItem is 20.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// adapter.count是适配器的计数器，相等时说明已滑动到列表末尾
				// 底部提示显示时下一页正在加载，不再重复请求
				if (footLayout.getVisibility() != View.VISIBLE && lastItem == adapter.count && lastItem < total
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads the next page only when the list has stopped scrolling, the footer is
					// on screen but hidden (lastItem equals count), fewer rows are shown than the
					// server's total, and no page is already loading, which a visible footer would
					// mean.
					number++;

					// pageCount总页数
					if (number > pageCount) {
						// Past the last page no request is made, but number stays incremented;
						// each further idle scroll at the bottom raises it again without loading.
						footLayout.setVisibility(View.INVISIBLE);
					} else {
						jsonUrl = handleUrl();
						footLayout.setVisibility(View.VISIBLE);
						index = ++index;
						new HandleJson(index).start();
					}
				}

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mofang.onPause is paired with Mofang.onResume in onResume, which passes the label for
		// this screen.
		Mofang.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// On returning from the background, a full-screen ad is shown, using the id that Config
		// holds under "ad-reopen".
		String ad = Config.getAdId("ad-reopen");
		AdUtils.showFullScreenAd(ProductSortListViewActivity.this, ad);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "产品库-产品列表");
	}

}

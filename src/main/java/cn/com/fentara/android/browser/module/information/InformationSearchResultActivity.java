/*
 * Shows article search results for a keyword and category taken from the launching intent's
 * extras. onCreate URL-encodes both values, builds the search URL, shows the progress bar and
 * calls handJson. handJson's worker thread fetches the text with HttpUtils.invokeText, parses the
 * articleList array into SearchResult items and posts one message to myMessageHandler. On the UI
 * thread the handler either installs the list and refreshes the adapter (what 0), or hides the
 * list and shows a network error (1) or a no-results text (2) in the same TextView. Tapping a row
 * opens InformationArticleActivity with that result's id.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.SearchResult;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import com.imofan.android.basic.Mofang;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @where 供搜索结果的界面 
 */
public class InformationSearchResultActivity extends BaseActivity{
	private ListViewAdapter adapter;//列表界面
	private ListView listView; //listview控件对象
	private TextView searchContentIsNull;//没有搜索到内容提示
	/**
	 * Stays null until handler case 0 assigns the worker's finished list; the adapter and the
	 * click handler both read this field directly.
	 */
	private List<SearchResult> searchResults=null;//存放解析返回的json对象，把它存放到列表里面
	private String url=null;//请求的接口地址
	private String cateGory=null; //父界面传播进来的分类
	private String keyWord=null;//父界面传播进来的关键词
	private ImageButton backButton;//返回键
	private ProgressBar progressBar;//进度条

	 /**
	  * Created on the thread running onCreate, so handleMessage runs on the UI thread and may
	  * touch views, while the worker thread only sends messages; msg.what picks the state: 0 data,
	  * 1 fetch or parse error, 2 empty array.
	  */
	 Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//数据填充
			case 0:
				// The parsed list becomes the adapter's here, on the UI thread.
				searchResults = (List<SearchResult>) msg.obj;
				// Hides the shared message TextView, which also serves the error and empty cases,
				// so no old text sits over the list.
				showIsullOrNetWorkException("GONE");
				progressBar.setVisibility(View.GONE);
				//让列表可见
				listView.setVisibility(View.VISIBLE);
				//让列表永远显示在最顶端
				listView.setSelection(0);
				//刷新数据
				adapter.notifyDataSetChanged();
				
				break;
			//网络异常或者数据解析错误
			case 1:
				//隐藏数据
				listView.setVisibility(View.GONE);
				//隐藏进度条
				progressBar.setVisibility(View.GONE);
				// 显示网络异常
				showIsullOrNetWorkException("对不起，您的网络不太顺畅，请稍候再试!");
				
				return;
			// 数据解析为空的时候
			case 2:
				//隐藏数据
				listView.setVisibility(View.GONE);
				//隐藏进度条
				progressBar.setVisibility(View.GONE);
				showIsullOrNetWorkException("对不起,没有您要找的内容!");
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
		 
	 };
	/**
	 * @where 汉字的字符集编码的转换
	 * @param str 需要转换的汉字
	 * @return 转换后的地址
	 */
	private String characterSet(String str){
		try {
			// Percent-encodes with UTF-8 so the value fits in the query string, e.g. "a b&c"
			// becomes "a+b%26c"; if the charset were rejected the input is returned unchanged.
			str=URLEncoder.encode(str,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	} 
	/**
	 * @where 执行json数据解析
	 * @param url
	 */
	private void handJson(final String url){
		
		new Thread(){
			@Override
			public void run() {
				// One Message is obtained per run and each path below sends it at most once,
				// because a Message already queued cannot be sent again.
				Message message=myMessageHandler.obtainMessage();
				
				String result = null;
				// Items are appended to a list of this worker's own, which message 0 hands to the
				// UI thread once it is complete.
				List<SearchResult> results=new ArrayList<SearchResult>();
				try {
					//通过封装好的网络请求类，请求数据
					result =HttpUtils.invokeText(url);
				} catch (IOException e) {
					// 发来网络异常的通知
					message.what = 1;
					// result stays null after this send, so the parsing block below is skipped.
					myMessageHandler.sendMessage(message);
					e.printStackTrace();
				}
				// 当请求的数据返回不为空
				if(result != null){
					try {
						// Expects an object whose "articleList" array holds objects with string
						// id, title and url; a missing key makes getString throw, which ends in
						// what 1 and drops the items parsed so far.
						JSONObject jsonObject = new JSONObject(result);
						//获取一级数组
						JSONArray array = jsonObject.optJSONArray("articleList");
						//对一级数组判空和判定数组长度
						if(array != null && array.length() != 0){
							//循环对一级数组进行解析
							for (int i = 0; i < array.length(); i++) {
								//实例化一级数组中的对象封装类
								SearchResult searchResult=new SearchResult();
								//让一级数组中取出一个对象
								JSONObject articleItem = (JSONObject) array.opt(i);
								searchResult.setId(articleItem.getString("id"));
								searchResult.setTitle(articleItem.getString("title"));
								searchResult.setUrl(articleItem.getString("url"));
								
								results.add(searchResult);
								
								//当解析到最后一个的时候,再发送更新数据的消息
								if(i==array.length()-1){
									//想消息处理发送，到一级数组最后一个，即完成了数据解析，发送数据填充的消息
									message.what = 0;
									// Sending only at the last index means the UI receives the
									// complete list; with 3 items the message goes out at i = 2.
									message.obj = results;
									myMessageHandler.sendMessage(message);
								}
								
							}
						}else{// 数据解析为空的时候,发消息到处理器,进行通知处理 
							//发来数据为空的通知
							message.what = 2;
							// optJSONArray gives null for a missing or non-array value, so that
							// case and a length of 0 are both reported as no content rather than
							// as an error.
							myMessageHandler.sendMessage(message);
						}
					} catch (JSONException e) {
						//发来解析错误的通知
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	/**
	 * @param exception 提示异常的状态值
	 */
	private void showIsullOrNetWorkException(String exception){
		// "GONE" acts as a command to hide the text; any other string is shown as the message.
		if ("GONE".equals(exception)) {
			searchContentIsNull.setVisibility(View.GONE);	
		}else{
			searchContentIsNull.setText(exception);
			searchContentIsNull.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_searchresult_list_activity);
		
		backButton=(ImageButton) findViewById(R.id.information_searchresult_back);
		listView=(ListView) findViewById(R.id.information_searchresult_listview);
		searchContentIsNull=(TextView) findViewById(R.id.information_searchresult_nulltext);
		progressBar=(ProgressBar) findViewById(R.id.information_searchresult_list_loadprogress);
		
		searchContentIsNull.setVisibility(View.GONE);
		// Without extras, both fields stay null and are passed to characterSet as they are.
		Bundle bundle=this.getIntent().getExtras();
		if (bundle!=null) {
			cateGory=bundle.getString("categoryName");
			keyWord=bundle.getString("keyWord");	
		}
		// Both values are encoded before concatenation; with keyWord "phone" and category "news"
		// the URL is the search interface followed by
		// ?q=phone&clusterQuery=(cluster_channel:news).
		String encodedKeyWord=characterSet(keyWord);
		String encodedCateGory=characterSet(cateGory);
		//对接口和关键词进行拼接
		url=Config.getInterface("intf-mrobot-article-search")+"?"
				+"q="+encodedKeyWord+"&clusterQuery=(cluster_channel"+":"+encodedCateGory+")";
		//让进度条可见
		progressBar.setVisibility(View.VISIBLE);
		//让列表暂时不可见
		listView.setVisibility(View.INVISIBLE);
		//实例化适配器
		adapter=new ListViewAdapter();
		//适配器和列表控件相关联
		listView.setAdapter(adapter);
		//根据url 执行json数据解析
		handJson(url);
		//当列表被点击
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//对更多的数组做判断，当它有值的时候才能取里面的值
				if(position < searchResults.size()){
					// Only the article id and the search counter, as a string, go to the article
					// screen.
					Intent intent = new Intent(InformationSearchResultActivity.this, InformationArticleActivity.class);
					intent.putExtra("id", searchResults.get(position).getId());
					intent.putExtra("channelAdvert", Config.COUNTER_ARTICLE_SEARCH+"");
					startActivity(intent);
				}
			}
		});
		/**
		 * @where 列表顶部返回按钮点击事件
		 */
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
	}
	/**
	 * @where对资讯文章的的listItem控件管理
	 * 
	 */
	class ViewHolder{
		TextView searchText;
	}
	/**
	 * @where 实例化的一个适配器
	 */
	private class ListViewAdapter extends BaseAdapter{
		//构造函数
		public ListViewAdapter() {
		}
		
		@Override
		public int getCount() {
			// Returns 0 until message 0 has handed over the list, so the adapter is safe to attach
			// before handJson runs.
			return searchResults == null ? 0 : searchResults.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the SearchResult, which is why the click handler
			// reads searchResults itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			//如果 当前的item里面没有值
			if(convertView == null){
				// A row is inflated only when no recycled view is offered; its TextView is cached
				// in a ViewHolder tag so recycled rows skip findViewById.
				holder = new ViewHolder(); 
				//获取当前界面
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.information_searchresult_list_item, null);
				//实例化列表项的控件，方便对他进行赋值
				holder.searchText=(TextView) convertView.findViewById(R.id.information_search_content_listitem);
				//把item里面的值进行绑定在列表上
				convertView.setTag(holder);
				
			}else{
				//把绑定的值重新赋予视图
				holder = (ViewHolder) convertView.getTag();		
			}
			//填充item的内容
			if(position < searchResults.size() && searchResults.size() > 0){
				// Rows show only the title; id and url stay in the SearchResult for the click
				// handler.
				holder.searchText.setText(searchResults.get(position).getTitle());
			}
			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Mofang.onPause above, labelling this page on each resume.
		Mofang.onResume(this, "资讯-搜索结果");
	}
}

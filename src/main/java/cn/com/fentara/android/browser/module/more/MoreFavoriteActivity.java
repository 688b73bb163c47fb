/*
 * Lists saved favorites from the user_favorites_data table, split by its type column: 0 for
 * articles and 1 for forum topics. showFavoriteActicleList is the one loader, called by onCreate,
 * onResume, both tabs and both delete dialogs after they change favoriteType or the table.
 * favoriteType is therefore the shared state that decides which rows are shown, opened and
 * cleared. Tapping a row opens an article page by id, or a topic browser by url and title. A long
 * press deletes rows by url, and the delete button clears every row of the current type after
 * confirmation.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicBrowserActivity;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.common.config.Env;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收藏列表
 */
public class  MoreFavoriteActivity extends BaseActivity {
	/**
	 * Used only in onCreate to read the screen width into textViewWidth.
	 */
	private DisplayMetrics dm;
	private ListView favoriteActicleList = null;
	private ListAdapter adapter = null;
	/**
	 * Replaced by each showFavoriteActicleList call. The delete button reads its row count to
	 * decide whether the current type has anything to clear.
	 */
	private Cursor favoriteActicleCursor = null;
	private SQLiteDatabase favoriteActicleDb = null;
	private Intent infomationArticleIntent = null;

	private TextView itemTitleTextView = null;
	private TextView itemUrlTextView = null;
	private TextView itemIdTextView = null;
	private TextView itemOrgUrlTextView = null;
	/**
	 * Captured when the long press starts, so the confirm handler, which runs later, deletes the
	 * url of the row that was actually pressed.
	 */
	private String itemUrlTextValue = null;
	
	/**
	 * 0 selects articles and 1 selects topics. It is read by the loader, by the clear button's
	 * where clause and by the row click handler.
	 */
	private int favoriteType = 0;						//收藏类型，默认咨询
	private TextView favoriteArcticleButton = null;		//咨询按钮
	private TextView favoritePostButton = null;			//论坛按钮
	private LinearLayout category_layout = null;		//分类布局
	private ImageButton backImageButton = null;			//返回按钮
	private TextView title = null;						// 标题
	private int textViewWidth = 0;
	
	/**
	 * The two tab containers. Each click makes its own marker image (option_bg1 or option_bg2)
	 * visible and hides the other one.
	 */
	private FrameLayout option1 = null;
	private FrameLayout option2 = null;
	private ImageView option_bg1 = null;
	private ImageView option_bg2 = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.more_favorite_activity);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		textViewWidth = dm.widthPixels ;//textView宽度
		favoriteActicleList = (ListView) this.findViewById(R.id.more_favorite_activity_list);
		
		option1 = (FrameLayout) findViewById(R.id.gallery_image_option1);
		option2 = (FrameLayout) findViewById(R.id.gallery_image_option2);
		option_bg1 = (ImageView) findViewById(R.id.gallery_image_option_bg1);
		option_bg2 = (ImageView) findViewById(R.id.gallery_image_option_bg2);
		favoriteArcticleButton = (TextView) findViewById(R.id.gallery_image_option_text1);
		favoritePostButton = (TextView) findViewById(R.id.gallery_image_option_text2);
		category_layout = (LinearLayout) findViewById(R.id.more_favorite_category_layout);
		backImageButton = (ImageButton) findViewById(R.id.more_favorite_activity_back);
		title = (TextView) findViewById(R.id.more_favorite_activity_title);
		
		// When Env.appID is 7, the type tabs are hidden and the title is fixed to article
		// favorites, so favoriteType stays 0. Otherwise the tabs show. The back button is hidden
		// in both branches.
		if(Env.appID == 7){
			category_layout.setVisibility(View.GONE);
			backImageButton.setVisibility(View.GONE);
			title.setText("文章收藏");
		}else{
			category_layout.setVisibility(View.VISIBLE);
			backImageButton.setVisibility(View.GONE);
		}
		/** 获取收藏的文章 */
        showFavoriteActicleList(favoriteType);
        
        /** 设置返回按钮的监听器 */
		this.setBackListener();
        /** 设置收藏文章列表点击监听器 */
        this.setFavoriteActicleListListener();
        /** 注册清空收藏按钮的事件 */
        this.setDeleteListener() ;
        /** 设置咨询，论坛按钮监听事件 */
        this.setTagButtonListener() ;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		// Reloads before super.onResume, so table changes made while this screen was in the
		// background appear on return. Together with onCreate's load, the first display queries
		// twice.
		showFavoriteActicleList(favoriteType);
		super.onResume();
		Mofang.onResume(this, "资讯-文章收藏");
	}
	
	/**
	* 设置返回按钮的监听器
	*/
	protected void setBackListener(){
		ImageButton favoriteBackButton = (ImageButton)this.findViewById(R.id.more_favorite_activity_back);
		favoriteBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				MoreFavoriteActivity.this.onBackPressed();
			}
		});
	}

	/**
	* 注册清空收藏按钮的事件
	*/
	protected void setDeleteListener(){
		ImageButton deleteFavoriteArcticleButton = (ImageButton)this.findViewById(R.id.more_favorite_activity_delete);
		deleteFavoriteArcticleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The count comes from the last load, so it reflects only rows of the current
				// favoriteType.
				if(favoriteActicleCursor.getCount() <= 0){
					Toast.makeText(MoreFavoriteActivity.this, "此类收藏无内容！", Toast.LENGTH_SHORT).show();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(MoreFavoriteActivity.this);
					builder.setTitle("提示")
						   .setMessage("清空所有该类收藏吗？")
						   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   try{
								   favoriteActicleDb = Env.dbHelper.getWritableDatabase();
									// favoriteType is an int, so the concatenated clause is, for
									// example, "type=1". Every row of that type is removed, and
									// rows of the other type stay.
									favoriteActicleDb.delete("user_favorites_data", "type="+favoriteType, null);	                		
									Toast.makeText(MoreFavoriteActivity.this, "清空成功！", Toast.LENGTH_SHORT).show() ;									
									// Reloads so the now empty type shows the empty view instead
									// of stale rows.
									showFavoriteActicleList(favoriteType);
							   }catch (Exception e) {
								   Toast.makeText(MoreFavoriteActivity.this, "清空失败！", Toast.LENGTH_SHORT).show() ;	
							   }
						   }
					   }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   dialog.cancel();
						   }
					   });
					builder.create().show();
				}
			}
		});
	}

	/**
	 * 设置收藏文章、论坛列表点击监听器
	 */
	protected void setFavoriteActicleListListener(){
		favoriteActicleList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				itemTitleTextView = (TextView) view.findViewById(R.id.more_favorite_activity_item_title);
				itemUrlTextView = (TextView) view.findViewById(R.id.more_favorite_activity_item_url);
				itemIdTextView = (TextView) view.findViewById(R.id.more_favorite_activity_item_id);
				itemOrgUrlTextView = (TextView) view.findViewById(R.id.more_favorite_activity_item_orgurl);

				// Only the url view is null-checked. The id and title views are read directly, so
				// the row layout must contain all four ids.
				if(itemUrlTextView != null && itemUrlTextView.getText() != null){
					//根据收藏类型不同跳转至不同页面
					if(favoriteType == 0){
						infomationArticleIntent = new Intent(MoreFavoriteActivity.this, InformationArticleActivity.class);
						// Articles are opened by the value in the id view, which holds org_id.
						// Topics are opened by url together with the title.
						infomationArticleIntent.putExtra("id",itemIdTextView.getText());
					}else if(favoriteType == 1){
						infomationArticleIntent = new Intent(MoreFavoriteActivity.this, BbsTopicBrowserActivity.class);
						infomationArticleIntent.putExtra("url", itemUrlTextView.getText());
						infomationArticleIntent.putExtra("title", itemTitleTextView.getText());
					}
					startActivity(infomationArticleIntent);
				}
			}
		});

		favoriteActicleList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id){
				AlertDialog.Builder builder = new AlertDialog.Builder(MoreFavoriteActivity.this);
				itemUrlTextValue = null;
				itemUrlTextView = (TextView)view.findViewById(R.id.more_favorite_activity_item_url);
				if(itemUrlTextView != null && itemUrlTextView.getText() != null){
					// Read now, while the pressed row's view is at hand, because list views can be
					// reused before the dialog is confirmed.
					itemUrlTextValue = (String)itemUrlTextView.getText();
				}
				builder.setTitle("提示")
					   .setMessage("确定要删除此收藏？")
					   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   	String url = itemUrlTextValue;
							   	try{
									// A null url means confirming does nothing, and no toast is
									// shown.
									if(url != null){
										favoriteActicleDb = Env.dbHelper.getWritableDatabase();
										// The where clause matches url only, not type. A url saved
										// under both types therefore loses both rows. deleteStatus
										// is true when at least one row was removed.
										boolean deleteStatus = favoriteActicleDb.delete("user_favorites_data", "url=?", new String[]{itemUrlTextValue}) > 0 ;
										if(deleteStatus){                		
											Toast.makeText(MoreFavoriteActivity.this, "删除成功！", Toast.LENGTH_SHORT).show() ;

											showFavoriteActicleList(favoriteType);
										}else{
											Toast.makeText(MoreFavoriteActivity.this, "删除失败！", Toast.LENGTH_SHORT).show() ;
										}
									}
								}catch (Exception e) {
									Toast.makeText(MoreFavoriteActivity.this, "删除失败！", Toast.LENGTH_SHORT).show() ;
								}
						   }
					   }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   dialog.cancel();
						   }
					   });
				builder.create().show();
				// The long press is consumed, so the item does not also open under the dialog.
				return true;
            }
		});
	}
	
	/**
	 * 设置咨询、论坛监听器
	 */
	public void setTagButtonListener() {
		// The article tab always reloads, even when it is already selected.
		option1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				option_bg1.setVisibility(View.VISIBLE);
				option_bg2.setVisibility(View.INVISIBLE);
				// The selected tab's text turns near-black (2,1,0) and the other turns grey
				// (85,85,85). The topic tab mirrors this.
				favoriteArcticleButton.setTextColor(Color.argb(255, 2, 1, 0));
				favoritePostButton.setTextColor(Color.argb(255, 85, 85, 85));
				favoriteType = 0;
				showFavoriteActicleList(favoriteType);
			}
		});
		option2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The topic tab acts only while its marker is INVISIBLE, that is, when it is not
				// already selected. Repeated taps do nothing.
				if(option_bg2.getVisibility()==View.INVISIBLE){
					option_bg1.setVisibility(View.INVISIBLE);
					option_bg2.setVisibility(View.VISIBLE);
					favoriteArcticleButton.setTextColor(Color.argb(255, 85, 85, 85));
					favoritePostButton.setTextColor(Color.argb(255, 2, 1, 0));
					favoriteType = 1;
					showFavoriteActicleList(favoriteType);
				}
			}
		});
	}
	
	/**
	 * 获取保存的收藏
	 * @param type <p>收藏类型 0：文章收藏,1：话题收藏</p>
	 */
	protected void showFavoriteActicleList(int type){
		/** 查询已收藏的文章 */
		favoriteActicleDb = Env.dbHelper.getWritableDatabase();
		try {
			// Aliases id to _id and orders newest first. type is concatenated as an int, so type 0
			// gives "... where type=0 order by id desc".
			favoriteActicleCursor = favoriteActicleDb.rawQuery("select id as _id,org_id,url,org_url,title,type from user_favorites_data where type="+type+" order by id desc", null);
			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			Map<String, String> map = null;
			TextView listEmptyView = (TextView) findViewById(R.id.more_favorite_activity_list_empty);
			//建立listview，将数据库中的查询结果显示在列表中
			if(favoriteActicleCursor.moveToFirst()){
				// Each row becomes a map keyed id/title/url/orgUrl. "id" holds org_id, not the
				// table's row id, and this is the value the article intent later sends.
				do{
					map = new HashMap<String, String>();
					map.put("id", favoriteActicleCursor.getString(favoriteActicleCursor.getColumnIndex("org_id")));
					map.put("title", favoriteActicleCursor.getString(favoriteActicleCursor.getColumnIndex("title")));
					map.put("url", favoriteActicleCursor.getString(favoriteActicleCursor.getColumnIndex("url")));
					map.put("orgUrl", favoriteActicleCursor.getString(favoriteActicleCursor.getColumnIndex("org_url")));
					data.add(map);
				}while(favoriteActicleCursor.moveToNext());
				// ids and keys below are parallel: the i-th key fills the i-th view. Reordering
				// one array without the other binds the wrong values to views.
				int[] ids = new int[] {
						R.id.more_favorite_activity_item_id,
						R.id.more_favorite_activity_item_title,
						R.id.more_favorite_activity_item_url,
						R.id.more_favorite_activity_item_orgurl
				};
				String[] keys = new String[] {"id","title","url","orgUrl"};
				// The adapter is built from the copied maps, not from the cursor, so closing the
				// cursor in finally leaves the list intact.
				adapter = new SimpleAdapter(MoreFavoriteActivity.this, data, R.layout.more_favorite_activity_item, keys, ids);
				favoriteActicleList.setAdapter(adapter);

				listEmptyView.setVisibility(View.GONE);
			}else{
				// With no rows, the old adapter is removed and the empty view is shown, for
				// example after a type is cleared.
				favoriteActicleList.setAdapter(null);
				listEmptyView.setVisibility(View.VISIBLE);
			}
		}catch (Exception e) {
			e.printStackTrace();

			// A failure in the query or in binding leaves an empty list, and the empty view shows
			// an error text instead of the normal empty message.
			favoriteActicleList.setAdapter(null);

			TextView listEmptyView = (TextView) findViewById(R.id.more_favorite_activity_list_empty);
			listEmptyView.setText("出错了！");
			listEmptyView.setVisibility(View.VISIBLE);
		}finally{
			// Closed on every path: rows found, no rows, or error.
			if(favoriteActicleCursor != null){
				favoriteActicleCursor.close();
			}
		}
	}
}

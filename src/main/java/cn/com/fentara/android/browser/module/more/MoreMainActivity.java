/*
 * Hosts seven activities as tabs of a TabHost, embedded through ActivityGroup's local activity
 * manager. addTab builds each label view and stores its normal and selected icons in lists indexed
 * like the tabs. updateTabIcons repaints every label whenever the current tab changes. The
 * intent's "refresh" flag goes to the news tab only. A child that finishes itself does not close
 * its tab: finishFromChild calls the application's exit(this) instead.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.gallery.GalleryImageConnectionMainActivity;
import cn.com.fentara.android.browser.module.gallery.PcladyCoverFlowActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.product.CarCategoryActivity;
import cn.com.fentara.android.browser.module.product.ProductCategoryActivity;

import com.imofan.android.basic.Mofang;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：每个顶层界面一个标签页
 */
public class MoreMainActivity extends ActivityGroup {
	private TabHost tabHost;
	/**
	 * tabViews and tabIcons must match the tabs in length and order, because updateTabIcons uses
	 * one index for all three.
	 */
	private List<TextView> tabViews = new ArrayList<TextView>();
	private List<int[]> tabIcons = new ArrayList<int[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need setup with a LocalActivityManager; addTab would
		// throw without it.
		tabHost.setup(getLocalActivityManager());

		Intent news = new Intent(this, InformationBrowserActivity.class);
		// Defaults to false when the intent has no "refresh" flag.
		news.putExtra("refresh", getIntent().getBooleanExtra("refresh", false));
		addTab("information", R.string.tab_information_name, R.drawable.main_tab_frame_news, R.drawable.main_tab_frame_news_current, news);
		addTab("product", R.string.tab_product_name, R.drawable.main_tab_frame_product_category, R.drawable.main_tab_frame_product_category_current, new Intent(this, ProductCategoryActivity.class));
		addTab("car", R.string.tab_market_name, R.drawable.main_tab_frame_market, R.drawable.main_tab_frame_market_current, new Intent(this, CarCategoryActivity.class));
		addTab("gallery", R.string.tab_gallery_name, R.drawable.main_tab_frame_gallery, R.drawable.main_tab_frame_gallery_current, new Intent(this, GalleryImageConnectionMainActivity.class));
		// Reuses the gallery tab's icons.
		addTab("coverflow", R.string.tab_coverflow_name, R.drawable.main_tab_frame_gallery, R.drawable.main_tab_frame_gallery_current, new Intent(this, PcladyCoverFlowActivity.class));
		addTab("collection", R.string.tab_collection_name, R.drawable.main_tab_frame_favorite, R.drawable.main_tab_frame_favorite_current, new Intent(this, MoreFavoriteActivity.class));
		addTab("more", R.string.tab_more_name, R.drawable.main_tab_frame_more, R.drawable.main_tab_frame_more_current,
				new Intent(this, MoreSettingActivity.class));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabIcons();
			}
		});
		// The change listener was set after the tabs were added, so the first tab's icons are
		// painted here.
		updateTabIcons();
	}

	private void addTab(String tag, int labelId, int iconId, int currentIconId, Intent intent) {
		// Inflated without a parent; the TextView found by tab_icon becomes the tab's indicator.
		TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_title, null).findViewById(R.id.tab_icon);
		tab.setText(labelId);
		tabViews.add(tab);
		// Index 0 is the normal icon, index 1 the selected one.
		tabIcons.add(new int[] { iconId, currentIconId });
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tab).setContent(intent));
	}

	private void updateTabIcons() {
		for (int i = 0; i < tabViews.size(); i++) {
			// With tab 2 current, label 2 gets tabIcons.get(2)[1] and every other label its [0]
			// icon, drawn above the text.
			int icon = tabIcons.get(i)[i == tabHost.getCurrentTab() ? 1 : 0];
			tabViews.get(i).setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}
	}

	/**
	 * 标签页关闭自己（如设置页的返回）时，同样先确认退出
	 */
	@Override
	public void finishFromChild(Activity child) {
		((FentaraBrowser) getApplication()).exit(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "主界面");
	}
}

/*
 * Hosts two tabs of GalleryImageConnectionDetailActivity inside a FrameLayout through this
 * ActivityGroup's LocalActivityManager, each started with a different gallery interface address as
 * its "url" extra. Tapping an unselected tab swaps the highlight background and text colours, then
 * replaces the container content with that tab's embedded activity. Tab "option1" is shown at
 * creation. The refresh button reaches the visible tab through the static refreshListener, which
 * detail pages set when they are created or resumed.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

/**
 * 图库选择activity
 * 
 * 双tab跳转
 * 
 */
public class GalleryImageConnectionMainActivity extends ActivityGroup {

	private LocalActivityManager localActivityManager = null;
	
	private FrameLayout containerView = null;
	
	private FrameLayout optionButton1 = null;

	private FrameLayout optionButton2 = null;
	
	private ImageView optionBg1 = null;

	private ImageView optionBg2 = null;
	
	private TextView optionText1 = null;

	private TextView optionText2 = null;
	
	private ImageButton refreshButton;

	private Intent containerIntent = null;
	
	private Toast toast = null;
	
	private String jsonUrl = null;

	private boolean isRefresh = false;
	
	private RelativeLayout app_banner_background;
	
	/**
	 * Static and set by whichever detail page was created or resumed last, which clears it when
	 * destroyed; the refresh button calls it without a null check.
	 */
	static RefreshListener refreshListener = null;
	
	interface RefreshListener{
		void refresh();
	}
	
	@Override
	public void onBackPressed() {
		((FentaraBrowser) getApplication()).exit(getParent());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_image_connection_main_activity);
		app_banner_background = (RelativeLayout) findViewById(R.id.app_banner_background);
		// Applies the "app_banner_background.png" skin image to the banner layout.
		SkinUtils.setSkin(this, app_banner_background, "app_banner_background.png");
		jsonUrl = Config.getInterface("intf-piclib-gallery-option2");
		toast = Toast.makeText(this, getString(R.string.hit_network_failure),
				Toast.LENGTH_SHORT);
		containerView = (FrameLayout) findViewById(R.id.gallery_image_option_container);
		refreshButton = (ImageButton) findViewById(R.id.gallery_image_connection_refreshphotobutton);
		localActivityManager = getLocalActivityManager();
		optionButton1 = (FrameLayout) findViewById(R.id.gallery_image_option1);
		optionButton2 = (FrameLayout) findViewById(R.id.gallery_image_option2);
		optionBg1 = (ImageView) findViewById(R.id.gallery_image_option_bg1);
		optionBg2 = (ImageView) findViewById(R.id.gallery_image_option_bg2);
		optionText1 = (TextView) findViewById(R.id.gallery_image_option_text1);
		optionText2 = (TextView) findViewById(R.id.gallery_image_option_text2);
		optionButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight background's visibility serves as the selected state, so tapping
				// the tab already selected does nothing.
				if (optionBg1.getVisibility() == View.INVISIBLE) {
					optionBg1.setVisibility(View.VISIBLE);
					optionBg2.setVisibility(View.INVISIBLE);
					// The selected label is near-black and the other is grey (85, 85, 85).
					optionText1.setTextColor(Color.argb(255, 2, 1, 0));
					optionText2.setTextColor(Color.argb(255, 85, 85, 85));
					setContainerView("option1",
							GalleryImageConnectionDetailActivity.class);
				}
			}
		});
		
		optionButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (optionBg2.getVisibility() == View.INVISIBLE) {
					optionBg1.setVisibility(View.INVISIBLE);
					optionBg2.setVisibility(View.VISIBLE);
					optionText1.setTextColor(Color.argb(255, 85, 85, 85));
					optionText2.setTextColor(Color.argb(255, 2, 1, 0));
					setContainerView("option2",
							GalleryImageConnectionDetailActivity.class);
				}
			}
		});
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isRefresh = true;
				refreshListener.refresh();
			}
		});
		
		setContainerView("option1", GalleryImageConnectionDetailActivity.class);
	}
	
	@Override
	protected void onPause() {
		// Cancels the page-level toast so it does not show after the group leaves the screen.
		toast.cancel();
		super.onPause();
		Mofang.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On each resume, passes the three static bitmap collections of WaterfallImageActivity to
		// ImageViewManager.clearBitmap.
		ImageViewManager.clearBitmap(WaterfallImageActivity.bitmaps1);
		ImageViewManager.clearBitmap(WaterfallImageActivity.bitmaps2);
		ImageViewManager.clearBitmap(WaterfallImageActivity.bitmaps3);
		Mofang.onResume(this, "图库-图集列表");
	}

	/**
	 * Removes the current content, starts the activity under tag through the LocalActivityManager
	 * and adds its window's decor view. Tag "option1" gets the option2 interface address and any
	 * other tag gets option1.
	 */
	public void setContainerView(String tag, Class<?> c) {
		containerView.removeAllViews();
		containerIntent = new Intent(this, c);
		Bundle bundle = new Bundle();
		if (tag.equals("option1")) {
			bundle.putString("url",
					Config.getInterface("intf-piclib-gallery-option2"));
		} else {
			bundle.putString("url",
					Config.getInterface("intf-piclib-gallery-option1"));
		}
		containerIntent.putExtras(bundle);
		containerView.addView(localActivityManager.startActivity(tag,
				containerIntent).getDecorView());
	}
}

/*
 * Shows the product category screen, with two icon grids held in a ViewFlipper: general categories
 * (grid 0) and DIY components (grid 1). Each icon is looked up by the pair [grid][position] in two
 * arrays that must stay parallel: productIconResourceId gives its image and productCategoryNames
 * gives its name and alias. Tapping an icon opens ProductSortListViewActivity with that name and
 * alias, except "DIY", which slides to the second grid. gridSlideIndex records which grid is
 * shown, so the back button slides back before it exits. The screen also has a keyword search box,
 * a button that opens UltrabookIdentifyActivity, and analytics calls in onPause and onResume.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.SkinUtils;

import com.imofan.android.basic.Mofang;

public class ProductCategoryActivity extends BaseActivity {
	private FrameLayout app_banner_background;
	// 二维排序是：领域-图标
	private final int[][] productIconResourceId = {
			{R.drawable.product_category_logo_mobile,
					R.drawable.product_category_logo_dc,
					R.drawable.product_category_logo_dv,
					R.drawable.product_category_logo_mp4,
					R.drawable.product_category_logo_ultrabook,
					R.drawable.product_category_logo_pc,
					R.drawable.product_category_logo_tabletpc,
					R.drawable.product_category_logo_diy,
					R.drawable.product_category_logo_notebook,
					R.drawable.product_category_logo_lcdtv,
					R.drawable.product_category_logo_ebook,
					R.drawable.product_category_logo_gps
			},
			{R.drawable.product_category_logo_cpu,
					R.drawable.product_category_logo_memory,
					R.drawable.product_category_logo_harddisk,
					R.drawable.product_category_logo_mb,
					R.drawable.product_category_logo_vga,
					R.drawable.product_category_logo_lcd,
					R.drawable.product_category_logo_writer,
					R.drawable.product_category_logo_case,
					R.drawable.product_category_logo_keyboard
					}};
	// 二维排序是：领域-名称-别名
	private final String[][][] productCategoryNames = {
			{{"手机","mobile"},
					{"数码相机","dc"},
					{"摄像机","dv"},
					{"MP4","mp4"},
					{"超极本","ultrabook"},
					{"台式机","pc"},
					{"平板电脑","tabletpc"},
					{"DIY","diy"},
					{"笔记本","notebook"},
					{"液晶电视","lcd_tv"},
					{"电子书","ebook"},
					{"GPS","car_gps"}
					},
			{{"CPU","cpu"},
					{"内存","memory"},
					{"硬盘","harddisk"},
					{"主板","mb"},
					{"显卡","vga"},
					{"显示器","lcd"},
					{"光存储","writer"},
					{"机箱电源","case"},
					{"键鼠","keyboard"}
					}
	};

	/**
	 * One cached Icon view per grid position, sized from the icon array rows (12 and 9) and filled
	 * lazily by getView.
	 */
	private Icon[][] icons = new Icon[][] {
			new Icon[productIconResourceId[0].length],
			new Icon[productIconResourceId[1].length]
	};
	/** 标签转动的索引。0手机 1diy */
	private int gridSlideIndex = 0;
	private Button ultrabookIdentifyButton;
	private EditText keywordField;

	private void clickIcon(int gridIndex, int iconIndex) {
		// Index 0 is the display name and index 1 is the alias; both are sent as extras under
		// "name" and "alias".
		String name = productCategoryNames[gridIndex][iconIndex][0];
		String alias = productCategoryNames[gridIndex][iconIndex][1];
		// DIY is matched by its display name (grid 0, position 7). Instead of opening a list, it
		// flips to the DIY grid and records gridSlideIndex = 1.
		if (name.equals("DIY")) {		
			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.product_category_grid_flipper);
			flipper.setInAnimation(this.getApplicationContext(), R.anim.slide_left_in);
			flipper.setOutAnimation(this.getApplicationContext(), R.anim.slide_left_out);
			flipper.showNext();
			gridSlideIndex = 1;
		} else {
			Intent i = new Intent(ProductCategoryActivity.this,ProductSortListViewActivity.class);
			Bundle b = new Bundle();
			b.putString("name", name);
			b.putString("alias", alias);
			i.putExtras(b);
			startActivity(i);
		}
	}

	@Override
	public void onBackPressed() {
		// On the DIY grid, back slides to the first grid with the reverse animation. On the first
		// grid, it asks the application object to exit, passing the parent activity.
		if (gridSlideIndex == 1) {
			ViewFlipper flipper = (ViewFlipper) findViewById(R.id.product_category_grid_flipper);
			flipper.setInAnimation(this.getApplicationContext(), R.anim.slide_right_in);
			flipper.setOutAnimation(this.getApplicationContext(), R.anim.slide_right_out);
			flipper.showPrevious();
			gridSlideIndex = 0;
		} else {
			((FentaraBrowser) getApplication()).exit(getParent());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_category_activity);

		app_banner_background = (FrameLayout) findViewById(R.id.app_banner_background);
		// Applies the skin image to the banner background.
		SkinUtils.setSkin(this, app_banner_background,
				"app_banner_background.png");

		/** 超极本鉴别按钮*/
		ultrabookIdentifyButton = (Button) findViewById(R.id.product_ultraidentify_button);
		ultrabookIdentifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductCategoryActivity.this,
						UltrabookIdentifyActivity.class);
				startActivity(intent);
			}
		});
		
		GridView categoryGrid = (GridView) findViewById(R.id.product_category_grid_view);
		// The adapter's argument picks the row in both arrays, so 0 is the general grid and 1 is
		// the DIY grid.
		categoryGrid.setAdapter(new IconGridAdapter(0));

		GridView diyGrid = (GridView) findViewById(R.id.diy_category_grid_view);
		diyGrid.setFadingEdgeLength(0);
		diyGrid.setAdapter(new IconGridAdapter(1));

		keywordField = (EditText) findViewById(R.id.product_search_keyword_field);
		ImageButton searchButton = (ImageButton) findViewById(R.id.product_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordField.getText().toString();
				// A keyword that is empty or only whitespace shows a toast. Any other keyword is
				// sent untrimmed under "keyword".
				if (!keyword.trim().equals("")) {
					Intent intent = new Intent(ProductCategoryActivity.this,
							ProductSearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("keyword", keyword);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(ProductCategoryActivity.this, "请输入产品名称",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with Mofang.onResume below, which tags this screen as "产品库-产品分类".
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "产品库-产品分类");
	}

	private class IconGridAdapter extends BaseAdapter {
		private int gridIndex;
		public IconGridAdapter(int gridIndex) {
			this.gridIndex = gridIndex;
		}

		@Override
		public int getCount() {
			// The count comes from the icon array, so the same row in productCategoryNames needs
			// at least as many entries, or clickIcon would index past its end.
			return productIconResourceId[gridIndex].length;
		}

		@Override
		public Object getItem(int position) {
			return icons[gridIndex][position];
		}

		@Override
		public long getItemId(int position) {
			return icons[gridIndex][position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Icon result;
			// convertView is ignored. Each position always returns the Icon it built first, so a
			// click keeps its grid and position.
			if (icons[gridIndex][position] == null) {
				result = new Icon(gridIndex, position);
				icons[gridIndex][position] = result;
			} else {
				result = icons[gridIndex][position];
			}
			return result;
		}
	}

	private class Icon extends ImageView {
		private int gridIndex;
		/** 当前产品分类图标位置 */
		private int position;

		/**
		 * 构造产品分类图标
		 * @param gridIndex 所在分类网格的索引
		 * @param position 图标在网格中的位置
		 * */
		public Icon(int gridIndex, final int position) {
			super(ProductCategoryActivity.this);
			this.gridIndex = gridIndex;
			this.position = position;
			setScaleType(ImageView.ScaleType.FIT_CENTER);
			// 85×90 dp is converted to pixels for the cell size, while the top padding of 10 is
			// passed in raw pixels.
			int w = DisplayUtils.convertDIP2PX(ProductCategoryActivity.this, 85);
			int h = DisplayUtils.convertDIP2PX(ProductCategoryActivity.this, 90);
			setLayoutParams(new AbsListView.LayoutParams(w, h));
			setPadding(0, 10, 0, 0);
			this.setImageResource(productIconResourceId[gridIndex][position]);
			setAdjustViewBounds(true);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the grid and position stored at construction, so the click maps to the
					// same [grid][position] entry in both arrays.
					clickIcon(Icon.this.gridIndex, Icon.this.position);
				}
			});

		}
	}
}

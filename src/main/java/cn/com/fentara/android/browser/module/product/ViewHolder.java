/*
 * An abstract helper that fills one product row of a list from the bean at a given position. A
 * subclass implements initViewAndViewHolder to build or reuse the row view and assign the view
 * fields. setViewForAdapter then resets the thumbnail and badge to defaults and calls
 * setInfoForItem to set the badge, price texts, description lines and picture. The url field is
 * shared state: loadPhoto loads from it and the badge view is tagged with it. In this class it is
 * assigned only in setImgUrlForHolder, which must therefore run before setInfoForItem for the
 * picture to match the row.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader.ImageCallback;

import java.util.List;

/**
 * @description 列表显示的视图容器
 */
public abstract class ViewHolder {
	/**
	 * The adapter's data; every pos argument indexes this list.
	 */
	final private List<ProductListBean> beans;
	/**
	 * Stored by setHolder and passed on to initViewAndViewHolder.
	 */
	private ViewHolder holder;
	
	TextView title;//title
	TextView price;//newPrice text
	TextView consultPrice;//consult title
	ImageView imageView;//图片显示
	ImageView superNoteBookImageView;//显示超级本小的图标
	LinearLayout layout;//显示  价格，日期，发售日期等信息
	private Context context;
	private GalleryAsyncImageLoader asyncImageLoader;//图片加载工具
	String url;
	
	public ViewHolder(List<ProductListBean> beans, Context context){
		this.beans = beans;
		this.context = context;
		asyncImageLoader = new GalleryAsyncImageLoader();
	}

	//==为每条说明文字生成一个单行 TextView 加入 layout
	private void hanldeStr(List<String> liStrings){
		// Each call rebuilds the layout's children from scratch, one single-line, 12sp, black text
		// line per string, ellipsized at the end.
		if (liStrings != null && (!liStrings.isEmpty()) && layout != null) {
			layout.removeAllViews();
			TextView textView = null;
			for(String strTemp : liStrings){
				textView = new TextView(context);
				LayoutParams mlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(mlp);
				textView.setTextSize(12.0f);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setTextColor(Color.BLACK);
				textView.setSingleLine(true);
				textView.setText(strTemp);
				Log.v("lll", textView.getText().toString());
				layout.addView(textView);
			}
		} else if (layout != null) {
			// 没有说明文字时清掉复用行上一个产品的说明
			layout.removeAllViews();
		}
	}
	
	/**
	 * Besides returning the flag, this tags the badge view with the current url.
	 */
	public boolean isSuperNoteBookAtPosOfListView(int pos){
		if (superNoteBookImageView != null) {
			superNoteBookImageView.setTag(url);
		}
		return beans.get(pos).isSuperNoteBook();
	}
	
	private void loadPhoto() {
		// If loadBitmap returns a bitmap, it is shown at once. Otherwise the default thumbnail is
		// shown now and the callback sets the image later.
		if(url != null && imageView != null){
			Bitmap bitmap = asyncImageLoader.loadBitmap(url,
					new ImageCallback() {

						@Override
						public void imageLoaded(Bitmap bitmap,
								String imageUrl) {
							// call back 操作
							if (bitmap == null) {
								imageView
										.setImageResource(R.drawable.app_thumb_default_640_330);
							} else {
								// A reused row may have moved on to another product by the time
								// the callback fires; the bitmap is applied only if its URL still
								// equals the row's current url. A null bitmap sets the default
								// image whatever its URL.
								if (url.equals(imageUrl) && (bitmap != null)) {
									imageView.setImageBitmap(bitmap);
								}
							}
						}
					});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageResource(R.drawable.app_thumb_default_640_330);
			}
		}
	}
	
	public void setAdminImageForListView(){
		// Runs before the row is filled, so a reused row never briefly shows the previous
		// product's picture or badge.
		if (imageView != null && superNoteBookImageView != null) {
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setImageResource(R.drawable.app_thumb_default_80_60);
			superNoteBookImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置超级本图标是否可见
	 * @param visibal true;可见，false:不可见
	 */
	public void setImgForSuperNoteBook(boolean visibal){
		if (superNoteBookImageView != null) {
			if (visibal) {
				superNoteBookImageView.setImageResource(R.drawable.product_ultrabook_logo);
				superNoteBookImageView.setVisibility(View.VISIBLE);
			} else {
				superNoteBookImageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 为要加载的图片 url 设置 tag.
	 * @param pos 位置,获取改位置产品的图片url
	 * @return url
	 */
	public String setImgUrlForHolder(int pos) {
		// A null or empty idxPic leaves url at its previous value. The return value is the raw
		// idxPic, which can then differ from url.
		String idxPic = beans.get(pos).getIdxPic();
		if (idxPic != null && (!idxPic.equals(""))) {
			url = idxPic;
		}
		superNoteBookImageView.setTag(url);
		return idxPic;
	}
	/***
	 * 得到listView上的 itemView对应的位置的信息设置在View上
	 * @param pos
	 */
	public void setInfoForItem(int pos){
		// Positions at or past the end of the list, and any position in an empty list, leave the
		// row untouched.
		if (beans.size() > 0 && pos < beans.size()) {
			//如果是超级本就显示他
			setImgForSuperNoteBook(isSuperNoteBookAtPosOfListView(pos));
			setTextForPrice(pos);
			setTextForPubText(pos);
			loadPhoto();// 加载IMG
		}
	}
	
	//log输出
	void log(String str){
		Log.v("liuyx", str);
	}
	
	public void setTextForPrice(int pos) {
		if (title != null && consultPrice != null) {//赋值
			title.setText(beans.get(pos).getShortName());
			// A zero price with hotNew 0 shows "无报价", and with hotNew of 2 or less shows "新品".
			// With hotNew of 3 or more, neither text is changed, so a reused row keeps its earlier
			// texts. A nonzero price is shown as ￥ followed by String.valueOf of the value.
			if (beans.get(pos).getPrice() == 0.00) {
				if (0 == beans.get(pos).getHotNew()) {
					consultPrice.setText("参考价格:");
					price.setText(" ￥无报价");
				} else if (beans.get(pos).getHotNew() <= 2) {
					consultPrice.setText("参考价格:");
					price.setText(" ￥ 新品");
				}
			} else {
				consultPrice.setText("参考价格:");
				price.setText("￥" + String.valueOf(beans.get(pos).getPrice()));
			}
		}
	}
	/**
	 * 设置说明信息
	 * @param pos 对应 ,数组下标
	 */
	public void  setTextForPubText(int pos){
		hanldeStr(beans.get(pos).getItems());
	}
	
	public View setViewForAdapter(View convertView, int pos){
		// Order matters: the subclass first sets up the view fields, then defaults are applied,
		// then the row is filled.
		View view = initViewAndViewHolder(convertView, pos, holder);
		setAdminImageForListView();
		setInfoForItem(pos);
		return view;
	}
	
	/**
	 * 初始化View 和 View 的容器
	 * @param convertView getView 参数中传入的 convertView
	 * @param pos  ListView 的那个 itemView 对应的位置
	 * @param holder ViewHolder 保存容器
	 * @return convertview 
	 */
	public abstract View initViewAndViewHolder(View convertView, int pos, ViewHolder holder);

	void setHolder(ViewHolder holder) {
		this.holder = holder;
	}
};

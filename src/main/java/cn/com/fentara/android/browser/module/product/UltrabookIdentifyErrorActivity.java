/*
 * An activity that only runs the platform onCreate and sets no layout, so it shows no content of
 * its own.
 */
package cn.com.fentara.android.browser.module.product;

import android.app.Activity;
import android.os.Bundle;

/**
 * 超级本错误页面
 * 
 */
public class UltrabookIdentifyErrorActivity extends Activity {
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

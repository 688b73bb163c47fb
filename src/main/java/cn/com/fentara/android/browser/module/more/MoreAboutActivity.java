/*
 * Shows an about page in a WebView. onCreate sets the shared user-agent string, enables JavaScript
 * and loads the URL that Config returns for the "intf-cms-about-us" key. The back button routes
 * through onBackPressed. onPause and onResume report to Mofang, and the resume call carries this
 * page's label.
 */
package cn.com.fentara.android.browser.module.more;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;

import com.imofan.android.basic.Mofang;

public class MoreAboutActivity extends BaseActivity{
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		/** 加载layout文件 */
        this.setContentView(R.layout.more_about_activity);
        
        WebView webView = (WebView)findViewById(R.id.more_about_web_view); 
        
        //设置UA
        WebSettings webSettings = webView.getSettings();
        webSettings.setUserAgentString(Env.userAgent);
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The URL is looked up by key through Config. Changing the key changes which page the
        // about screen shows.
        webView.loadUrl(Config.getInterface("intf-cms-about-us"));
        ImageButton backButton = (ImageButton) findViewById(R.id.more_about_back_button);
        /** 设置返回按钮的监听器 */
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	// Going through onBackPressed makes the button act exactly like the system back
            	// key.
            	MoreAboutActivity.this.onBackPressed();
            }
        });
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Mofang.onResume(this, "更多-关于我们");
	}
}

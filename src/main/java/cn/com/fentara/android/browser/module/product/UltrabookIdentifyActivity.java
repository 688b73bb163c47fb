/*
 * A screen where the user enters a brand or model to check, plus a button that opens an
 * explanatory page. Opening the screen, pressing confirm and pressing the explanation button each
 * start a ProductUltrabookRequestCount with its own URL constant before doing anything else. Both
 * buttons share one click listener, which tells them apart by view id. Non-empty input opens
 * ProductSearchResultActivity; empty input shows a short toast instead.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

/**
 * 超级本鉴定
 * 
 */
public class UltrabookIdentifyActivity extends BaseActivity {
	private Button confirmButton;
	private EditText ultrabookInput;
	private Button ultrabookIsWhat;
	private String inputUltrabookContent;
	private Toast toast;
	
	/**
	 * Registered on both buttons in onCreate. Both button fields are looked up there before
	 * registration, so the id comparisons never see a null field.
	 */
	OnClickListener listener = new OnClickListener(){

		@Override
		public void onClick(View view) {
			int id =view.getId();
			if (id == confirmButton.getId()) {
				//发送请求数
				new ProductUltrabookRequestCount(
						ProductUltrabookRequestCount.BUTTON_REQUEST_URL).start();
				// The count request above starts before the input is checked, so presses with an
				// empty box are counted too.
				inputUltrabookContent = ultrabookInput.getText().toString();
				// getText().toString() yields a string, so this test is really for emptiness;
				// input of only spaces, such as " ", passes and is searched.
				if (inputUltrabookContent != null && !"".equals(inputUltrabookContent)) {
					Intent intent = new Intent(UltrabookIdentifyActivity.this, ProductSearchResultActivity.class);
					// The search screen gets the text under "ultrabookContent" and a true flag
					// under "searchUltrabook".
					intent.putExtra("ultrabookContent", inputUltrabookContent);
					intent.putExtra("searchUltrabook", true);
					startActivity(intent);
				}
				else {
					toast.makeText(getApplicationContext(), "品牌或型号不能为空！", Toast.LENGTH_SHORT).show();
				}
				
			}
			else if (id == ultrabookIsWhat.getId()) {
				new ProductUltrabookRequestCount(
						ProductUltrabookRequestCount.ULTRABOOK_ISWHAT_UTL).start();
				Intent intent = new Intent(UltrabookIdentifyActivity.this, UltrabookWebViewActivity.class);
				startActivity(intent);
			}
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_ultrabook_identify_activity);
		toast = new Toast(this);
		ultrabookInput = (EditText)findViewById(R.id.product_ultrabook_text_input);
		confirmButton = (Button)findViewById(R.id.product_ultrabook_enter_button);
		ultrabookIsWhat = (Button)findViewById(R.id.product_whatis_ultrabook);
		confirmButton.setOnClickListener(listener);
		ultrabookIsWhat.setOnClickListener(listener);
		// 发送进入超级本鉴定页面的请求
		new ProductUltrabookRequestCount(
				ProductUltrabookRequestCount.INTO_IDENTIFIER_URL).start();
	}
}

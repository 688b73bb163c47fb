/*
 * Bean for one product-guide filter entry with id, value, count, name and criId strings. Per the
 * class comment, a criterion holds its choices in selects, each choice being another instance of
 * this class.
 */
package cn.com.fentara.android.browser.module.product;

import java.util.List;

/** 
 * 产品导购 组建 组合 BEAN
 * 
 * eg : result = cri bean { id , value , selects [id , value , count] };
 */
public class ProductSelectAttribute {
	
	private String id;
	
	private String value;
	
	private String count;
	
	private String name;
	
	private String criId;
	
	/**
	 * Child options of this entry; an entry that is itself an option may leave it null.
	 */
	private List<ProductSelectAttribute> selects;

	public String getCount() {
		return count;
	}

	public String getCriId() {
		return criId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public List<ProductSelectAttribute> getSelects() {
		return selects;
	}

	public String getValue() {
		return value;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setCriId(String criId) {
		this.criId = criId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setSelects(List<ProductSelectAttribute> selects) {
		this.selects = selects;
	}

	public void setValue(String value) {
		this.value = value;
	}

}

/*
 * Holds one product entry as plain fields with getters and setters: id, short name, page URL,
 * index picture, price or a no-price message, a hot/new value, a list of item strings and a
 * super-notebook flag.
 */
package cn.com.fentara.android.browser.module.product;

import java.util.List;

public class ProductListBean {

	private int hotNew;	
	private String noPriceMsg;
	private String idxPic;
	private double price;
	private List<String> items;
	private String shortName;
	private int id;
	private String url;
	private boolean isSuperNoteBook;
	
	
	public boolean isSuperNoteBook() {
		return isSuperNoteBook;
	}
	public void setSuperNoteBook(boolean isSuperNoteBook) {
		this.isSuperNoteBook = isSuperNoteBook;
	}
	public int getHotNew() {
		return hotNew;
	}
	public void setHotNew(int hotNew) {
		this.hotNew = hotNew;
	}
	public String getNoPriceMsg() {
		return noPriceMsg;
	}
	public void setNoPriceMsg(String noPriceMsg) {
		this.noPriceMsg = noPriceMsg;
	}
	public String getIdxPic() {
		return idxPic;
	}
	public double getPrice() {
		return price;
	}
	/**
	 * Takes an Object and casts it to Double before unboxing. An Integer such as 5 throws
	 * ClassCastException, and null throws NullPointerException.
	 */
	public void setPrice(Object price) {
		this.price = (Double) price;
	}
	public void setIdxPic(String idxPic) {
		this.idxPic = idxPic;
	}
	public List<String> getItems() {
		return items;
	}
	public void setItems(List<String> items) {
		this.items = items;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
	
}

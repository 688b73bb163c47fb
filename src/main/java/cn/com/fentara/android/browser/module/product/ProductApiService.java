/*
 * Serves product-library data from one shared instance that getInstance creates and dispose
 * clears. The car brand list comes from one of three sources: a copy saved in the app's files
 * directory, the HTTP cache, or a bundled asset. Once parsed, the list is kept on the instance,
 * and a background thread can write a fresh copy for the next load. Serial lists, search results
 * and filter criteria are each downloaded through HttpUtils and parsed from JSON. handleJsonData
 * builds the criterion map, and createJson turns a map of chosen values back into a filter JSON
 * string. getInstance must run first, because every file read goes through the static appContext
 * it sets.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.model.CarBrand;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarResult;
import cn.com.fentara.android.browser.model.CarSerial;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品库的一些服务
 */
public class ProductApiService {
	/**
	 * The same name is used for the copy saved in the files directory and for the bundled asset,
	 * so both fallbacks read a file called this.
	 */
	private static final String configFileName = "product.config";

	// 选车API接口
	public static String GET_SELECTMACHINE_LIST_URL = Config
			.getInterface("intf-product-choose-option-json");
	public static String GET_SELECT_RESULT_URL = Config
			.getInterface("intf-product-choose-search");
	public static String GET_BRAND_LIST_URL = Config
			.getInterface("intf-product-list-json");
	public static String GET_SERIAL_LIST_URL = Config
			.getInterface("intf-product-serials-json");
	public static String GET_PRODUCT_DETAILS_URL = Config
			.getInterface("intf-product-model-details");
	public static String GET_PICTRUE_LIST_URL = Config
			.getInterface("intf-product-picture-json");
	public static String GET_SERIALGROUP_LIST_URL = Config
			.getInterface("intf-product-brand-group-json");
	public static String GET_BARCODE_DATA_URL = Config
			.getInterface("intf-mrobot-barcode");

	/**
	 * Every getInstance call replaces this, and both getBrandJson and the refresh thread in
	 * getBrandList read files through it.
	 */
	private static Context appContext = null;
	/**
	 * Only handleJsonData fills this map, and it is never cleared, so criteria from earlier calls
	 * stay in it and every call returns this same map object.
	 */
	private HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> maps = null;
	private List<ProductSelectAttribute> lists = null;
	private List<String> selectItems = null;
	/**
	 * Counts getInstance calls since the instance was created. Creation sets it to 0, the next
	 * call makes it 1, and a third makes it 2; getBrandList starts the refresh thread only while
	 * it is exactly 1.
	 */
	private static int executeCount = 0;
	/**
	 * Parsed once per instance and then returned as is; dispose drops the instance, so only a new
	 * instance parses again.
	 */
	private List<CarBrand> carBrands = null;
	private static ProductApiService instance = null;

	private ProductApiService() {
		this.selectItems = new ArrayList<String>();
		this.maps = new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>();
	}

	/** 取得车品牌JSON串。先尝试打开配置文件，再尝试访问接口，如果接口不成功则读Assets目录下的JSON串 */
	private String getBrandJson() {
		String brandJson = null;
		try {
			File configFile = new File(appContext.getFilesDir()
					+ File.separator + configFileName);
			// The copy saved by the refresh thread takes priority. Otherwise the download path is
			// used only when HttpUtils already holds a cache entry for the brand URL, so with no
			// cache the bundled asset is read instead.
			if (configFile.exists()) {
				brandJson = FileUtils.readTextFile(configFile);
			} else if (HttpUtils.getCacheIgnoreExpire(GET_BRAND_LIST_URL) != null) {
				File file = HttpUtils.downloadWithCache(GET_BRAND_LIST_URL,
						2, 60 * 60, false);
				brandJson = FileUtils.readTextFile(file);
			} else {
				InputStream in = appContext.getAssets().open(configFileName);
				brandJson = FileUtils.readTextInputStream(in);
			}
		} catch (Exception e) {
			// Any exception above, such as an unreadable saved file or a failed download, falls
			// back to the bundled asset. If that read also fails, the method returns null.
			try {
				InputStream in = appContext.getAssets().open(configFileName);
				brandJson = FileUtils.readTextInputStream(in);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return brandJson;
	}

	public static ProductApiService getInstance(Context context) {
		ProductApiService.appContext = context.getApplicationContext();
		// Trace: the first call raises the count to 1, then creating the instance resets it to 0.
		// The second call gives 1, the third gives 2.
		++executeCount;
		if (instance == null) {
			executeCount = 0;
			instance = new ProductApiService();
		}
		return instance;
	}

	/**
	 * 根据HashMap集合产生选车时筛选参数的Json格式字符串
	 * 
	 * @param map
	 *            <ProductSelectAttribute, List<ProductSelectAttribute>> :
	 *            为选车中选择参数
	 * @return jsonString :添加String
	 * */
	public String createJson(
			HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> map) {
		// A null or empty map gives null and no JSON.
		if (null == map || map.isEmpty() || !(0 != map.size())) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		for (Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry : map
				.entrySet()) {
			List<ProductSelectAttribute> lists = entry.getValue();
			// A list that starts with the "不选" placeholder, which handleJsonData always puts at
			// index 0, means no choice was made for that criterion, so the entry is left out.
			if (lists == null
					|| "不选".equals(lists.get(0).getValue())) {
				continue;
			}
			// Example: a key whose value is "brand", with chosen values "a" and "b", adds
			// "brand":["a","b"], to the builder.
			sb.append("\"" + entry.getKey().getValue() + "\"");
			sb.append(":");
			sb.append("[");
			for (int i = 0; i < lists.size(); i++) {
				sb.append("\"" + lists.get(i).getValue() + "\"");
				sb.append(",");
			}
			// Drops the comma after the last value; the setLength after the loop does the same for
			// the comma after the last entry.
			sb.setLength(sb.length() - 1);
			sb.append("]");
			sb.append(",");
		}
		sb.setLength(sb.length() - 1);
		sb.append("}");
		// If every entry was skipped, the setLength above removes the opening "{" and only "}" is
		// left (length 1), so null is returned rather than an empty object.
		if (sb.toString().length() <= 2) {
			return null;
		} else {
			return sb.toString();
		}
	}

	public void dispose() {
		// The next getInstance then builds a new service with empty caches and resets executeCount
		// to 0.
		instance = null;
	}

	/**
	 * 品牌。
	 * 取得缓存中的数据，如果缓存中无数据则读取内置的数据并更新缓存。
	 */
	public List<CarBrand> getBrandList() {
		if (this.carBrands == null) {
			String brandJson = getBrandJson();
			if (brandJson == null) {
				return null;
			}
			try {
				if (brandJson != null && !brandJson.trim().equals("")) {
					this.carBrands = new ArrayList<CarBrand>();
					// 在一系列错误后也能勉强解析。
					int beginIndex = brandJson.indexOf("{");
					if (beginIndex < 0) {
						brandJson = "{" + brandJson;
						beginIndex = 0;
					}
					int endIndex = brandJson.lastIndexOf("}") + 1;
					if (endIndex <= 0) {
						brandJson += "}";
						endIndex = brandJson.length();
					}
					brandJson = brandJson.substring(beginIndex, endIndex);
					// Expects {"sections":[{"index":...,"brands":[{"id","name","logo"}]}]}, and
					// each brand takes its section's "index" value.
					JSONObject jsonObject = new JSONObject(brandJson);
					JSONArray tagLetterArray = jsonObject.getJSONArray("sections");
					int tagLength = tagLetterArray.length();
					for (int i = 0; i < tagLength; i++) {
						JSONArray jsonArray = tagLetterArray.getJSONObject(i)
								.getJSONArray("brands");
						String tagName = tagLetterArray.getJSONObject(i).optString(
								"index");
						int sectionLength = jsonArray.length();
						for (int j = 0; j < sectionLength; j++) {
							CarBrand carBrand = new CarBrand();
							carBrand.setId(jsonArray.getJSONObject(j).optInt("id"));
							carBrand.setName(jsonArray.getJSONObject(j).optString(
									"name"));
							carBrand.setLogo(jsonArray.getJSONObject(j).optString(
									"logo"));
							carBrand.setIndex(tagName);
							this.carBrands.add(carBrand);
						}
					}
				}
			} catch (JSONException e) {
				// carBrands was created before parsing began, so after a parse error the brands
				// read so far are kept, and later calls return them without trying again.
				e.printStackTrace();
			}
		}
		// 如果第一次加载同时启动一次去刷新缓存。
		if (executeCount == 1) {
			// The download passes true as its last argument, unlike getBrandJson, and the result
			// is copied over the saved config file. getBrandJson prefers that file the next time a
			// new instance loads brands.
			new Thread() {
				public void run() {
					File file;
					try {
						file = HttpUtils.downloadWithCache(
								GET_BRAND_LIST_URL, 2,
								60 * 60, true);
						FileUtils.copyFile(
								file,
								new File(appContext.getFilesDir()
										+ File.separator + configFileName));
					} catch (Exception e) {
						// A failure sets the count back to 0, so the next getInstance raises it to
						// 1 again and the next getBrandList retries the refresh.
						executeCount = 0;
						e.printStackTrace();
					}
				}
			}.start();
		}
		return this.carBrands;
	}

	public CarResult getCarResults(String carUrl) throws JSONException {
		CarResult carResult = null;
		if (carUrl != null) {
			File file = null;
			try {
				// 网络获取
				file = HttpUtils.downloadWithCache(carUrl,
						1, 60 * 60, false);
				if ("".equals(file) || file == null) {
					return carResult;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When no JSON string is obtained, the method returns null.
			String json = HttpLoad.getJsonStrByFile(file);
			if (json != null) {
				carResult = new CarResult();
				JSONObject jsonObject = new JSONObject(json);
				// getInt throws JSONException when a paging field is missing, and that exception
				// reaches the caller.
				carResult.setTotal(jsonObject.getInt("total"));
				carResult.setPageCount(jsonObject.getInt("pageCount"));
				carResult.setPageNo(jsonObject.getInt("pageNo"));
				carResult.setPageSize(jsonObject.getInt("pageSize"));
				JSONArray datas = jsonObject.getJSONArray("data");
				// A page with no items returns null, not a CarResult with an empty model list.
				if (datas.length() == 0) {
					return null;
				} else {
					int datasLength = datas.length();
					List<CarModel> modes = new ArrayList<CarModel>();
					carResult.setCarModes(modes);
					for (int i = 0; i < datasLength; i++) {
						JSONObject carJson = (JSONObject) datas.opt(i);
						CarModel model = new CarModel();
						model.setId(carJson.getInt("id"));
						model.setTitle(carJson.optString("title"));
						model.setPrice(carJson.optString("price"));
						model.setDisplacement(carJson.optString("displacement"));
						model.setHorsePower(carJson.optString("horsePower"));
						// This reply is read with the key "gearbox", while getSerialList reads
						// "gearBox".
						model.setGearBox(carJson.optString("gearbox"));
						model.setPhoto(carJson.optString("photo"));
						model.setKind(carJson.optString("kind"));
						model.setSize(carJson.optString("size"));
						modes.add(model);
					}
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		return carResult;
	}

	public List<String> getSelectItems() {
		return this.selectItems;
	}

	public String getSerialJson(long id) {
		String serialJson = null;
		try {
			// The id is appended directly to the URL. Any failure is logged and gives null.
			File file = HttpUtils.downloadWithCache(GET_SERIAL_LIST_URL + id,
					2, 60 * 60, false);
			serialJson = FileUtils.readTextFile(file);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serialJson;
	}

	/** 取得车系列表。 */
	public CarSerial getSerialList(long id) {
		CarSerial carSeries = null;
		String serialJson = getSerialJson(id);
		if (serialJson == null || "".equals(serialJson)) {
			return null;
		}
		try {
			carSeries = new CarSerial();
			// 在一系列错误后也能勉强解析。
			int beginIndex = serialJson.indexOf("{");
			// Trace with no "}": lastIndexOf gives -1 and endIndex becomes 0. If "{" is at index
			// 0, the substring is empty, the JSONObject constructor throws, and the catch below
			// returns null.
			int endIndex = serialJson.lastIndexOf("}") + 1;
			// 没有成对的大括号（如错误页）时没有车系数据
			if (beginIndex < 0 || endIndex < beginIndex) {
				return null;
			}
			serialJson = serialJson.substring(beginIndex, endIndex);
			JSONObject json = new JSONObject(serialJson);
			carSeries.setPriceRange(json.optString("priceRange"));
			carSeries.setBbsId(json.optString("bbsId"));
			carSeries.setModelTotal(json.optInt("modelTotal"));
			carSeries.setPhotoTotal(json.optInt("photoTotal"));
			carSeries.setSerialGroupName(json.optString("serialGroupName"));
			carSeries.setPhoto(json.optString("photo"));
			carSeries.setKind(json.optString("kind"));
			JSONArray jsonArray = json.getJSONArray("data");
			List<CarModel> list = new ArrayList<CarModel>();
			int jsonArrayLength = jsonArray.length();
			for (int i = 0; i < jsonArrayLength; i++) {
				CarModel carModel = new CarModel();
				JSONObject carJson = jsonArray.getJSONObject(i);
				carModel.setId(carJson.getInt("id"));
				carModel.setTitle(carJson.optString("title"));
				carModel.setTorquemoment(carJson.optString("torquemoment"));
				carModel.setPrice(carJson.optString("price"));
				carModel.setDisplacement(carJson.optString("displacement"));
				carModel.setGearBox(carJson.optString("gearBox"));
				carModel.setHorsePower(carJson.optString("horsePower"));
				carModel.setPhoto(carJson.optString("photo"));
				carModel.setKind(carJson.optString("kind"));
				carModel.setSize(carJson.optString("size"));
				list.add(carModel);
			}
			carSeries.setModels(list);
		} catch (JSONException e) {
			e.printStackTrace();
			carSeries = null;
		}
		// After a parse error, returns null like a missing reply, not a CarSerial without models.
		return carSeries;
	}

	/**
	 * 将已筛选出的数据存入到缓存中，使用HashMap与ProductSelectAttribute管理已筛选的Key,
	 * 使用List管理筛选出来的Value的值。
	 * 
	 * @param filePath
	 *            :筛选条件接口地址
	 * @return 返回筛选出的type:属性名称，value:属性值
	 * @throws JSONException
	 */
	public HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> handleJsonData(
			String filePath) throws JSONException {
		File file = null;
		if (filePath != null) {
			try {
				// 网络获取
				file = HttpUtils.downloadWithCache(filePath,
						1, 60 * 60, false);
				if (file == null) {
					return null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			String json = HttpLoad.getJsonStrByFile(file);
			if (json != null) {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsoncrisArray = jsonObject.getJSONArray("criterion");
				if (jsoncrisArray == null) {
					return null;
				}
				// Replaced on each call with the criterion names in reply order, so getSelectItems
				// reflects only the latest call.
				this.selectItems = new ArrayList<String>();
				for (int i = 0; i < jsoncrisArray.length(); i++) {
					// 过滤ProductSelectAttribute
					ProductSelectAttribute productTypeObject = new ProductSelectAttribute();
					JSONObject jsonTypeObject = (JSONObject) jsoncrisArray
							.opt(i);
					String name = jsonTypeObject.optString("name");
					String value = jsonTypeObject.optString("value");
					productTypeObject.setName(name);
					productTypeObject.setValue(value);

					this.selectItems.add(name);
					lists = new ArrayList<ProductSelectAttribute>();
					JSONArray jsonValueArray = jsonTypeObject
							.getJSONArray("cris");

					// 添加"不选",即为空value
					ProductSelectAttribute productSelectAttribute = new ProductSelectAttribute();
					productSelectAttribute.setName("不选");
					productSelectAttribute.setValue("不选");
					lists.add(productSelectAttribute);
					for (int j = 0; j < jsonValueArray.length(); j++) {
						ProductSelectAttribute productValueObject = new ProductSelectAttribute();
						JSONObject jsonValueObject = (JSONObject) jsonValueArray
								.opt(j);
						productValueObject.setCount(jsonValueObject
								.optString("count"));
						productValueObject.setName(jsonValueObject
								.optString("name"));
						productValueObject.setValue(jsonValueObject
								.optString("value"));
						// An item without "criId" takes its id from "cId".
						if (!jsonValueObject.has("criId")) {
							productValueObject.setCriId(jsonValueObject
									.optString("cId"));
						} else {
							productValueObject.setCriId(jsonValueObject
									.optString("criId"));
						}

						lists.add(productValueObject);
					}
					// Stored in the shared map, whose keys are new objects on each call.
					maps.put(productTypeObject, lists);
				}
				return maps;
			}
		}
		// A null filePath or unreadable JSON (e.g. a failed download) returns null, which the
		// caller reports as a failure.
		return null;
	}
}

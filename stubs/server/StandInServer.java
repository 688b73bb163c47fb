/*
 * Answers the app's requests on localhost as the tests need. It reads the JSON, HTML and image
 * files in its data folder again on every request. Whatever is posted is kept only in the
 * in-memory stored map, so stopping the server drops it. Each handler runs through route, which
 * turns any exception into a 500 reply and closes the exchange. Addresses written into replies use
 * the PORT constant, except the gallery ones, which use the request's Host header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the portal's web server: serves every URL of the app's config file
 * (src/main/assets/fentara.config) from the JSON files, images and templates in its data folder,
 * and keeps what the app posts (comments, topics, suggestions, microblog posts, ratings) in memory.
 *
 * Start: java stubs/server/StandInServer.java [port] (default 8780; data folder: the system
 * property standin.data, default stubs/server/data).
 */
public class StandInServer {
	public static final int PORT = 8780;

	private final File data;
	private final HttpServer http;
	/** what the app has posted, per kind, in the order it came */
	final Map<String, List<Map<String, Object>>> stored = new LinkedHashMap<>();
	/** counter id (and "push/get", "version") -> hits */
	final Map<String, Integer> counters = new LinkedHashMap<>();
	private static final Pattern FIRST_PICTURE = Pattern.compile("<img[^>]+src=['\"]([^'\"]+)");

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("stand-in server on http://localhost:" + server.http.getAddress().getPort() + "/, data in " + server.data);
	}

	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port, new File(System.getProperty("standin.data", "stubs/server/data")));
	}

	private StandInServer(int port, File data) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		core();
		news();
		products();
		galleries();
		forum();
		accounts();
		push();
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized List<Map<String, Object>> stored(String kind) {
		return stored.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	private synchronized void count(String id) {
		counters.merge(id, 1, Integer::sum);
	}

	public synchronized int counter(String id) {
		return counters.getOrDefault(id, 0);
	}

	// ---------------------------------------------------------------- core: skin, files, ads, counters, about

	private void core() {
		route("/files/", ex -> sendFile(ex, new File(data, "files/" + ex.getRequestURI().getPath().substring("/files/".length()))));
		route("/skin/config", ex -> sendJson(ex, readJson("skin/config.json")));
		route("/skin/patch.zip", ex -> send(ex, 200, "application/zip", zip(new File(data, "skin/patch"))));
		route("/ad/cms", ex -> sendJson(ex, readJson("ads.json")));
		route("/counter", ex -> {
			String id = query(ex).get("id");
			count(id);
			sendJson(ex, Map.of("id", id, "count", counter(id)));
		});
		route("/cms/about-us", ex -> sendHtml(ex, page("about", readText("about.html"))));
	}

	// ---------------------------------------------------------------- news

	private void news() {
		// a channel's articles, page by page (all of them without a page number); focus and top (seq) articles come with page 1 only
		route("/mrobot/article-list/", ex -> {
			String channel = ex.getRequestURI().getPath().substring("/mrobot/article-list/".length());
			Map<String, Object> data = obj(readJson("news/articles.json"));
			Map<String, String> q = query(ex);
			int pageNo = intOf(q.getOrDefault("pageNo", "1"), 1);
			List<Object> focus = new ArrayList<>();
			List<Object> top = new ArrayList<>();
			List<Object> normal = new ArrayList<>();
			for (Object item : list(data.get("articles"))) {
				Map<String, Object> a = obj(item);
				if (String.valueOf(a.get("channel")).equals(channel)) {
					Map<String, Object> entry = new LinkedHashMap<>();
					for (String key : new String[] { "id", "title", "pubDate", "seq" }) {
						if (a.containsKey(key)) {
							entry.put(key, a.get(key));
						}
					}
					entry.put("image", "http://localhost:" + PORT + a.get("image"));
					entry.put("vc-uri", "http://localhost:" + PORT + "/counter?id=article" + a.get("id") + "-view");
					entry.put("cc-uri", "http://localhost:" + PORT + "/counter?id=article" + a.get("id") + "-click");
					(a.containsKey("focus") ? focus : a.containsKey("seq") ? top : normal).add(entry);
				}
			}
			Map<String, Object> reply = new LinkedHashMap<>();
			if (pageNo == 1) {
				reply.put("focus", focus);
				reply.put("topArticle", top);
			}
			// without a page number, the whole channel
			reply.put("articleList", q.containsKey("pageNo") ? page(normal, pageNo, ((Number) data.get("pageSize")).intValue()) : normal);
			sendJson(ex, reply);
		});
		// one page of an article, with the metadata the app reads, the title ad slot, a full-screen link and links to every page
		route("/mrobot/article/", ex -> {
			Map<String, Object> a = article(ex.getRequestURI().getPath().substring("/mrobot/article/".length()));
			if (a == null) {
				send(ex, 404, "text/plain", "no such article".getBytes(StandardCharsets.UTF_8));
				return;
			}
			List<Object> pages = list(a.get("pages"));
			int pageNo = Math.min(pages.size(), Math.max(1, intOf(query(ex).getOrDefault("pageNo", "1"), 1)));
			StringBuilder body = new StringBuilder("<meta name=\"pageCount\" content=\"" + pages.size() + "\"/><meta name=\"title\" content=\""
					+ a.get("title") + "\"/><meta name=\"url\" content=\"" + articleUrl(a) + "\"/><div class='ad_btxwz' style='display:none;'></div><h1>"
					+ a.get("title") + "</h1><p>" + a.get("pubDate") + "</p>" + pages.get(pageNo - 1) + "<p><a href='pcaction:webview_fullscreen/'>全屏</a> ");
			for (int n = 1; n <= pages.size(); n++) {
				body.append(n == pageNo ? "<b>" + n + "</b> " : "<a href='pcaction:webview_pageTo/" + n + "'>" + n + "</a> ");
			}
			sendHtml(ex, page((String) a.get("title"), body.append("</p>").toString().replace("='/", "='http://localhost:" + PORT + "/")));
		});
		// titles that hold the keyword: without a category their count per category, with one the articles
		route("/mrobot/article-search", ex -> {
			Map<String, String> q = query(ex);
			String keyword = q.getOrDefault("q", "").trim().toLowerCase();
			String category = q.getOrDefault("clusterQuery", "").replaceAll("^\\(cluster_channel:|\\)$", "");
			Map<String, Integer> counts = new LinkedHashMap<>();
			List<Object> found = new ArrayList<>();
			for (Object item : list(obj(readJson("news/articles.json")).get("articles"))) {
				Map<String, Object> a = obj(item);
				if (!keyword.isEmpty() && ((String) a.get("title")).toLowerCase().contains(keyword)) {
					counts.merge((String) a.get("category"), 1, Integer::sum);
					if (a.get("category").equals(category)) {
						found.add(Map.of("id", a.get("id"), "title", a.get("title"), "url", articleUrl(a)));
					}
				}
			}
			if (!q.containsKey("clusterQuery")) {
				List<Object> cluster = new ArrayList<>();
				counts.forEach((name, count) -> cluster.add(name + "_" + count));
				sendJson(ex, Map.of("statistic", Map.of("cluster_channel", cluster)));
			} else {
				// without a page size, every hit
				sendJson(ex, Map.of("articleList", q.containsKey("pageSize") ? page(found, intOf(q.getOrDefault("pageNo", "1"), 1), intOf(q.get("pageSize"), 20)) : found));
			}
		});
		route("/comment/setting", ex -> sendJson(ex, readJson("news/comment-setting.json")));
		// the comment topic of an article page: its id (the article's) and how many comments it has
		route("/comment/info", ex -> {
			String url = query(ex).getOrDefault("url", "");
			for (Object item : list(obj(readJson("news/articles.json")).get("articles"))) {
				if (articleUrl(obj(item)).equals(url)) {
					String id = (String) obj(item).get("id");
					sendJson(ex, Map.of("id", id, "total", comments(id).size(), "url43g", url));
					return;
				}
			}
			sendJson(ex, Map.of());
		});
		// a topic's comments as the HTML the comment screen shows: newest first, or oldest first with reverse=1
		route("/comment/topics/", ex -> {
			String topicId = ex.getRequestURI().getPath().substring("/comment/topics/".length());
			Map<String, String> q = query(ex);
			List<Map<String, Object>> comments = comments(topicId);
			if (!"1".equals(q.get("reverse"))) {
				java.util.Collections.reverse(comments);
			}
			StringBuilder body = new StringBuilder("<script>function addSupport(topicId, postId, floor, support) {"
					+ " document.getElementById('s' + postId).innerHTML = '顶(' + support + ')'; }</script>");
			int pageSize = ((Number) obj(readJson("news/comments.json")).get("pageSize")).intValue();
			for (Map<String, Object> c : page(comments, intOf(q.getOrDefault("pageNo", "1"), 1), pageSize)) {
				body.append("<div class='comment'><a href='pcaction://webview_comment/" + topicId + "_" + c.get("id") + "_" + c.get("floor") + "_"
						+ c.get("support") + "'>" + c.get("floor") + "楼 " + escape(c.get("username")) + "</a> <span id='s" + c.get("id") + "'>顶("
						+ c.get("support") + ")</span>" + (c.get("replyFloor2") == null ? "" : " 回复" + escape(c.get("replyFloor2")) + "楼")
						+ "<p>" + escape(c.get("content")) + "</p></div>");
			}
			sendHtml(ex, page("评论", body.toString()));
		});
		// a comment's support: once per comment and client
		route("/comment/supports", ex -> {
			String cid = form(ex).get("cid");
			String from = ex.getRemoteAddress().getAddress().getHostAddress();
			java.util.Set<String> topics = new java.util.LinkedHashSet<>(obj(obj(readJson("news/comments.json")).get("topics")).keySet());
			for (Map<String, Object> c : stored("comments")) {
				topics.add((String) c.get("topicId"));
			}
			for (String topic : topics) {
				for (Map<String, Object> c : comments(topic)) {
					if (c.get("id").equals(cid)) {
						synchronized (this) {
							for (Map<String, Object> s : stored("supports")) {
								if (s.get("cid").equals(cid) && s.get("from").equals(from)) {
									sendJson(ex, Map.of("status", -1));
									return;
								}
							}
							stored("supports").add(new LinkedHashMap<>(Map.of("cid", cid, "from", from)));
						}
						sendJson(ex, Map.of("status", 0, "support", ((Number) c.get("support")).intValue() + 1, "topicId", topic, "postId", cid,
								"floor", c.get("floor")));
						return;
					}
				}
			}
			sendJson(ex, Map.of("status", -3));
		});
		// a new comment or reply: signed in (a stored session) or anonymous as the comment setting allows
		route("/comment/submit", ex -> {
			Map<String, String> f = form(ex);
			Map<String, Object> setting = obj(readJson("news/comment-setting.json"));
			String content = f.getOrDefault("content", "").trim();
			String name = f.getOrDefault("username", "").trim();
			boolean anonymous = !"0".equals(f.get("anonymous"));
			Map<String, Object> user = null;
			for (Map<String, Object> session : stored("sessions")) {
				if (session.get("sessionId").equals(f.get("common_session_Id"))) {
					user = session;
				}
			}
			int code = article(f.get("id")) == null ? -3 : f.getOrDefault("url", "").isEmpty() ? -13
					: !anonymous && user == null ? -12
					: anonymous && (name.isEmpty() || !"1".equals(setting.get("commentAnonymous"))) ? -4
					: content.length() < intOf((String) setting.get("briefLimit"), 0) ? -5 : 0;
			if (code == 0) {
				Map<String, Object> comment = new LinkedHashMap<>();
				comment.put("topicId", f.get("id"));
				comment.put("id", String.valueOf(6000 + stored("comments").size() + 1));
				comment.put("username", anonymous ? name : "".equals(user.get("nickName")) ? user.get("username") : user.get("nickName"));
				comment.put("content", content);
				comment.put("support", 0);
				comment.put("replyFloor2", f.get("replyFloor2"));
				stored("comments").add(comment);
			}
			sendJson(ex, Map.of("resultCode", code));
		});
	}

	private Map<String, Object> article(String id) throws IOException {
		for (Object item : list(obj(readJson("news/articles.json")).get("articles"))) {
			if (obj(item).get("id").equals(id)) {
				return obj(item);
			}
		}
		return null;
	}

	private static String articleUrl(Map<String, Object> article) {
		return "http://localhost:" + PORT + "/mrobot/article/" + article.get("id");
	}

	/** a topic's comments, oldest first, each with its floor and its support count (stored supports included) */
	private synchronized List<Map<String, Object>> comments(String topicId) throws IOException {
		List<Map<String, Object>> comments = new ArrayList<>();
		Object given = obj(obj(readJson("news/comments.json")).get("topics")).get(topicId);
		for (Object c : given == null ? List.of() : list(given)) {
			comments.add(new LinkedHashMap<>(obj(c)));
		}
		for (Map<String, Object> c : stored("comments")) {
			if (topicId.equals(c.get("topicId"))) {
				comments.add(new LinkedHashMap<>(c));
			}
		}
		for (int i = 0; i < comments.size(); i++) {
			Map<String, Object> c = comments.get(i);
			c.put("floor", i + 1);
			int support = ((Number) c.get("support")).intValue();
			for (Map<String, Object> s : stored("supports")) {
				support += s.get("cid").equals(c.get("id")) ? 1 : 0;
			}
			c.put("support", support);
		}
		return comments;
	}

	private static String escape(Object text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	// ---------------------------------------------------------------- products and cars

	private void products() {
		// nothing after the path: the car brand list; else a category's products, sorted and paged
		route("/product/list/", ex -> {
			String cat = rest(ex, "/product/list/");
			if (cat.isEmpty()) {
				sendJson(ex, readJson("product/brands.json"));
			} else {
				sendJson(ex, productPage(select(products(cat), query(ex)), query(ex), false));
			}
		});
		// a category's filter criteria (the cars' without a category), each with the values its items have, counted
		route("/product/choose-option/", ex -> {
			String cat = rest(ex, "/product/choose-option/");
			List<Map<String, Object>> items = cat.isEmpty() ? models() : products(cat);
			List<Object> criteria = new ArrayList<>();
			for (Object criterion : list(obj(readJson("product/criteria.json")).getOrDefault(cat, new ArrayList<>()))) {
				String field = (String) obj(criterion).get("value");
				Map<String, Integer> counts = new LinkedHashMap<>();
				for (Map<String, Object> item : items) {
					if (item.get(field) != null) {
						counts.merge(String.valueOf(item.get(field)), 1, Integer::sum);
					}
				}
				List<Object> cris = new ArrayList<>();
				for (Map.Entry<String, Integer> value : counts.entrySet()) {
					cris.add(Map.of("name", value.getKey(), "value", value.getKey(), "count", String.valueOf(value.getValue()), "criId", field + (cris.size() + 1)));
				}
				criteria.add(Map.of("name", obj(criterion).get("name"), "value", field, "cris", cris));
			}
			sendJson(ex, Map.of("criterion", criteria));
		});
		// keyword (q) or filter (queryJson) results: a category's products (/<id>), else the cars (highlight=false) or all products
		Handler search = ex -> {
			Map<String, String> q = query(ex);
			String cat = rest(ex, "/product/choose-search/");
			boolean car = "false".equals(q.get("highlight"));
			sendJson(ex, productPage(select(!cat.isEmpty() ? products(cat) : car ? models() : products(null), q), q, car));
		};
		route("/product/choose-search", search);
		route("/product/ks-search", search);
		route("/product/ultrabook-search", ex -> {
			List<Map<String, Object>> ultrabooks = new ArrayList<>();
			for (Map<String, Object> product : products(null)) {
				if (product.get("is-ultrabook") != null && ((Number) product.get("is-ultrabook")).intValue() != 0) {
					ultrabooks.add(product);
				}
			}
			sendJson(ex, productPage(select(ultrabooks, query(ex)), query(ex), false));
		});
		// a brand's series, grouped by manufacturer
		route("/product/brand-group/", ex -> {
			String brand = rest(ex, "/product/brand-group/");
			Map<String, List<Object>> groups = new LinkedHashMap<>();
			for (Object item : list(readJson("product/serials.json"))) {
				Map<String, Object> serial = obj(item);
				if (String.valueOf(serial.get("brandId")).equals(brand)) {
					groups.computeIfAbsent((String) serial.get("manufacturer"), k -> new ArrayList<>()).add(Map.of("id", serial.get("id"),
							"count", list(serial.get("models")).size(), "name", serial.get("name"), "photo", serial.get("photo")));
				}
			}
			List<Object> manufacturers = new ArrayList<>();
			for (Map.Entry<String, List<Object>> group : groups.entrySet()) {
				manufacturers.add(Map.of("name", group.getKey(), "serials", group.getValue()));
			}
			sendJson(ex, Map.of("manufacturers", manufacturers));
		});
		// a series and all its models (gearBox with a capital B here)
		route("/product/serials/", ex -> {
			String id = rest(ex, "/product/serials/");
			for (Object item : list(readJson("product/serials.json"))) {
				Map<String, Object> serial = obj(item);
				if (String.valueOf(serial.get("id")).equals(id)) {
					Map<String, Object> reply = new LinkedHashMap<>();
					for (String key : new String[] { "priceRange", "bbsId", "photo", "kind" }) {
						reply.put(key, serial.get(key));
					}
					reply.put("serialGroupName", serial.get("name"));
					reply.put("modelTotal", list(serial.get("models")).size());
					reply.put("photoTotal", pictures("serialGroupId", id, null).size());
					reply.put("data", models(serial));
					sendJson(ex, reply);
					return;
				}
			}
			send(ex, 404, "text/plain", "no such series".getBytes(StandardCharsets.UTF_8));
		});
		// a series' (serialGroupId) or a model's (modelId) pictures, of one type (typeId) or of all
		route("/product/pictures", ex -> {
			Map<String, String> q = query(ex);
			String owner = q.containsKey("serialGroupId") ? "serialGroupId" : "modelId";
			sendJson(ex, Map.of("data", pictures(owner, q.get(owner), q.get("typeId"))));
		});
		// a model's or product's page; "<id>_pic.html" is its picture page, whose loadImages() names the big pictures
		Handler detail = ex -> {
			String path = ex.getRequestURI().getPath();
			String id = path.substring(path.lastIndexOf('/') + 1).replace("_pic.html", "");
			Map<String, Object> item = null;
			List<Map<String, Object>> items = products(null);
			items.addAll(models());
			for (Map<String, Object> candidate : items) {
				item = String.valueOf(candidate.get("id")).equals(id) ? candidate : item;
			}
			if (item == null) {
				send(ex, 404, "text/plain", "no such product".getBytes(StandardCharsets.UTF_8));
				return;
			}
			List<Object> pictures = pictures("modelId", id, null);
			StringBuilder body = new StringBuilder("<h1>" + name(item) + "</h1>");
			if (path.endsWith("_pic.html")) {
				List<Object> images = new ArrayList<>();
				for (int i = 0; i < pictures.size(); i++) {
					images.add(Map.of("image", obj(pictures.get(i)).get("bigPath")));
					body.append("<a href='libimages-" + i + "'><img src='" + obj(pictures.get(i)).get("smallPath") + "'/></a>");
				}
				body.append("<script>function loadImages(){return '" + Json.write(Map.of("images", images)) + "';}</script>");
			} else {
				// the price's area: the saved area id, else the news city's name, else 全国
				List<Object> areas = list(readJson("product/areas.json"));
				Map<String, String> q = query(ex);
				String area = "全国";
				for (int i = 0; i + 1 < areas.size(); i += 2) {
					area = areas.get(i + 1).equals(q.get("areaId")) || areas.get(i).equals(q.get("areaName")) ? (String) areas.get(i) : area;
				}
				body.append("<p>参考价（" + area + "）：" + item.get("price") + "</p><ul>");
				List<Object> specs = item.containsKey("items") ? list(item.get("items"))
						: List.of("排量", item.get("displacement"), "变速箱", item.get("gearBox"), "马力", item.get("horsePower"), "尺寸", item.get("size"));
				for (int i = 0; i + 1 < specs.size(); i += 2) {
					body.append("<li>" + specs.get(i) + "：" + specs.get(i + 1) + "</li>");
				}
				body.append("</ul><p><a href='pcaction://webview_pic/" + id + "'>图片(" + pictures.size() + ")</a> <a href='" + id + "_pic.html'>图集</a></p>");
				if (item.get("bbsId") != null) {
					String json = Json.write(Map.of("bbsId", Long.parseLong(String.valueOf(item.get("bbsId")))));
					body.append("<p><a href='pcaction://webview_bbs/pcauto?json=" + java.net.URLEncoder.encode(json, StandardCharsets.UTF_8) + "'>论坛</a></p>");
				}
				if (item.get("tel") != null) {
					body.append("<p><a href='pcaction://webview_tel/" + item.get("tel") + "'>拨打电话 " + item.get("tel") + "</a></p>");
				}
				// the city choice reloads the page for the area; a rating goes to /product/vote, whose answer the page tells
				String select = Json.write(Map.of("tag", "price", "select", areas));
				body.append("<p><a href='pcaction://webview_select?json=" + java.net.URLEncoder.encode(select, StandardCharsets.UTF_8) + "'>选择城市</a>"
						+ " <a href='pcaction://webview_pconline_star'>评分</a></p><script>"
						+ "var APP = { selectCallback: function(tag, areaId) { location.href = location.pathname + '?areaId=' + areaId; } };\n"
						+ "function vote(n) { var request = new XMLHttpRequest(); request.open('POST', '/product/vote', false);"
						+ " request.send('id=" + id + "&score=' + n); alert(request.responseText); }</script>");
			}
			sendHtml(ex, page(name(item), body.toString()));
		};
		// a product's or model's rating: each score is kept; the answer gives their number and average
		route("/product/vote", ex -> {
			Map<String, String> form = form(ex);
			stored("votes").add(new LinkedHashMap<>(form));
			int votes = 0;
			int sum = 0;
			for (Map<String, Object> vote : stored("votes")) {
				if (vote.get("id").equals(form.get("id"))) {
					votes++;
					sum += intOf((String) vote.get("score"), 0);
				}
			}
			send(ex, 200, "text/plain; charset=utf-8", String.format("评分成功！共%d人评分，平均%.1f分", votes, (double) sum / votes).getBytes(StandardCharsets.UTF_8));
		});
		route("/product/model-details/", detail);
		route("/product/page/", detail);
		route("/product/ultrabook-page", ex -> sendHtml(ex, page("什么是超极本", readText("product/ultrabook.html"))));
	}

	/** the part of the request's path after prefix ("" when the path has none) */
	private static String rest(HttpExchange ex, String prefix) {
		String path = ex.getRequestURI().getPath();
		return path.startsWith(prefix) ? path.substring(prefix.length()) : "";
	}

	/** the products of a category, or all when cat is null */
	private List<Map<String, Object>> products(String cat) throws IOException {
		List<Map<String, Object>> products = new ArrayList<>();
		for (Object product : list(readJson("product/products.json"))) {
			if (cat == null || String.valueOf(obj(product).get("cat")).equals(cat)) {
				products.add(obj(product));
			}
		}
		return products;
	}

	/** every car model */
	private List<Map<String, Object>> models() throws IOException {
		List<Map<String, Object>> models = new ArrayList<>();
		for (Object serial : list(readJson("product/serials.json"))) {
			models.addAll(models(obj(serial)));
		}
		return models;
	}

	/** a series' models, each with the series' id, and its kind, photo, forum and phone unless the model has its own */
	private static List<Map<String, Object>> models(Map<String, Object> serial) {
		List<Map<String, Object>> models = new ArrayList<>();
		for (Object item : list(serial.get("models"))) {
			Map<String, Object> model = new LinkedHashMap<>(obj(item));
			model.put("serialId", serial.get("id"));
			for (String key : new String[] { "kind", "photo", "bbsId", "tel" }) {
				if (serial.containsKey(key)) {
					model.putIfAbsent(key, serial.get(key));
				}
			}
			models.add(model);
		}
		return models;
	}

	private static String name(Map<String, Object> item) {
		return String.valueOf(item.containsKey("title") ? item.get("title") : item.get("shortName"));
	}

	/** the items whose name holds the text asked for (q or keyword) and whose fields hold one of the values queryJson names for them */
	private static List<Map<String, Object>> select(List<Map<String, Object>> items, Map<String, String> q) {
		String text = q.getOrDefault("q", q.getOrDefault("keyword", "")).trim().toLowerCase();
		Map<String, Object> criteria = q.containsKey("queryJson") ? obj(Json.parse(q.get("queryJson"))) : new LinkedHashMap<>();
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> item : items) {
			boolean match = name(item).toLowerCase().contains(text);
			for (Map.Entry<String, Object> criterion : criteria.entrySet()) {
				match &= list(criterion.getValue()).contains(String.valueOf(item.get(criterion.getKey())));
			}
			if (match) {
				found.add(item);
			}
		}
		return found;
	}

	/**
	 * one page of the items sorted by orderId (products: 1/2 heat, 3/4 price, 5/6 date, descending first; cars: 1 heat,
	 * 2 newest, 3 cheapest, 4 dearest), with total, pageCount, pageNo and pageSize (10 unless asked); car rows in the
	 * car results' shape (title, gearbox, photo)
	 */
	private static Map<String, Object> productPage(List<Map<String, Object>> items, Map<String, String> q, boolean car) {
		int order = Math.max(1, Math.min(intOf(q.getOrDefault("orderId", "1"), 1), car ? 4 : 6));
		String key = (car ? new String[] { "heat", "date", "price", "price" } : new String[] { "heat", "heat", "price", "price", "date", "date" })[order - 1];
		int sign = (car ? order != 3 : order % 2 == 1) ? -1 : 1;
		items.sort((a, b) -> sign * (a.get(key) instanceof Number ? Double.compare(((Number) a.get(key)).doubleValue(), ((Number) b.get(key)).doubleValue())
				: String.valueOf(a.get(key)).compareTo(String.valueOf(b.get(key)))));
		int pageSize = intOf(q.getOrDefault("pageSize", "10"), 10);
		int pageNo = intOf(q.getOrDefault("pageNo", "1"), 1);
		List<Object> data = new ArrayList<>();
		for (Map<String, Object> item : page(items, pageNo, pageSize)) {
			Map<String, Object> row = item;
			if (car) {
				row = new LinkedHashMap<>();
				row.put("id", item.get("id"));
				row.put("title", name(item));
				row.put("price", item.get("price"));
				for (String field : new String[] { "displacement", "horsePower", "kind", "size" }) {
					row.put(field, item.getOrDefault(field, ""));
				}
				row.put("gearbox", item.getOrDefault("gearBox", ""));
				row.put("photo", item.containsKey("photo") ? item.get("photo") : item.get("idxPic"));
			}
			data.add(row);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("total", items.size());
		reply.put("pageCount", (items.size() + pageSize - 1) / pageSize);
		reply.put("pageNo", pageNo);
		reply.put("pageSize", pageSize);
		reply.put("data", data);
		return reply;
	}

	/** a series' (serialGroupId) or model's (modelId) pictures: smallPath and bigPath, of one type, or of all when typeId is null */
	private List<Object> pictures(String owner, String id, String typeId) throws IOException {
		Map<String, Object> types = obj(obj(obj(readJson("product/pictures.json")).get(owner)).getOrDefault(id, new LinkedHashMap<>()));
		List<Object> pictures = new ArrayList<>();
		for (Map.Entry<String, Object> type : types.entrySet()) {
			for (Object name : typeId == null || type.getKey().equals(typeId) ? list(type.getValue()) : new ArrayList<>()) {
				String file = "http://localhost:" + PORT + "/files/product/pic-" + name;
				pictures.add(Map.of("smallPath", file + "-s.png", "bigPath", file + "-b.png"));
			}
		}
		return pictures;
	}

	// ---------------------------------------------------------------- galleries

	private void galleries() {
		// album groups: /piclib/gallery/optionN lists the groups of option N, /piclib/gallery all of them
		route("/piclib/gallery", ex -> {
			String path = ex.getRequestURI().getPath();
			String option = path.startsWith("/piclib/gallery/option") ? path.substring("/piclib/gallery/option".length()) : null;
			List<Object> groups = new ArrayList<>();
			for (Object item : list(obj(readJson("gallery/groups.json")).get("groups"))) {
				Map<String, Object> g = obj(item);
				if (option == null || option.equals(String.valueOf(g.get("option")))) {
					Map<String, Object> group = new LinkedHashMap<>();
					group.put("id", g.get("id"));
					group.put("cover", galleryFile(ex, g.get("cover")));
					group.put("name", g.get("name"));
					group.put("photoCount", list(g.get("photos")).size());
					group.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/piclib/albums?modelId=" + g.get("id"));
					groups.add(group);
				}
			}
			sendJson(ex, Map.of("groups", groups));
		});
		// the photos of the group modelId; thumbUrl is "" where the photo has no thumbnail
		route("/piclib/albums", ex -> {
			String modelId = query(ex).get("modelId");
			List<Object> photos = new ArrayList<>();
			for (Object item : list(obj(readJson("gallery/groups.json")).get("groups"))) {
				if (!String.valueOf(obj(item).get("id")).equals(modelId)) {
					continue;
				}
				for (Object p : list(obj(item).get("photos"))) {
					Map<String, Object> photo = new LinkedHashMap<>();
					photo.put("id", obj(p).get("id"));
					photo.put("name", obj(p).get("name"));
					photo.put("desc", obj(p).get("desc"));
					photo.put("url", galleryFile(ex, obj(p).get("file")));
					photo.put("thumbUrl", obj(p).get("thumb") == null ? "" : galleryFile(ex, obj(p).get("thumb")));
					photo.put("thumb", galleryFile(ex, obj(p).get("file")));
					photos.add(photo);
				}
			}
			sendJson(ex, Map.of("photos", photos));
		});
	}

	/** the address of an image under data/files/gallery */
	private static String galleryFile(HttpExchange ex, Object name) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/gallery/" + name;
	}

	// ---------------------------------------------------------------- forum

	private void forum() {
		route("/bbs/forums", ex -> {
			List<Object> tree = new ArrayList<>();
			for (Object forum : list(readJson("bbs/forums.json"))) {
				tree.add(Map.of("id", obj(forum).get("id"), "name", obj(forum).get("name")));
			}
			sendJson(ex, Map.of("forums", tree));
		});
		// a forum's topics, newest posted first; filter=pick keeps the digest ("精") ones
		route("/bbs/topics", ex -> {
			Map<String, String> q = query(ex);
			Map<String, Object> forum = forum(q.get("forumId"));
			List<Map<String, Object>> topics = new ArrayList<>();
			for (Map<String, Object> topic : topics(forum)) {
				if (!"pick".equals(q.get("filter")) || "精".equals(topic.get("flag"))) {
					topics.add(topic);
				}
			}
			sendJson(ex, topicPage(forum, topics, q));
		});
		route("/bbs/search", ex -> {
			Map<String, String> q = query(ex);
			Map<String, Object> forum = forum(q.get("forumId"));
			List<Map<String, Object>> topics = new ArrayList<>();
			for (Map<String, Object> topic : topics(forum)) {
				if (((String) topic.get("title")).toLowerCase().contains(q.getOrDefault("keyword", "").toLowerCase())) {
					topics.add(topic);
				}
			}
			sendJson(ex, topicPage(forum, topics, q));
		});
		route("/bbs/hot-topics", ex -> {
			List<Map<String, Object>> topics = topics(forum(query(ex).get("forumId")));
			topics.sort((a, b) -> Long.compare(((Number) b.get("view")).longValue(), ((Number) a.get("view")).longValue()));
			List<Object> hot = new ArrayList<>();
			for (Map<String, Object> topic : topics) {
				Map<String, Object> author = obj(topic.get("author"));
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("userName", author.get("name"));
				item.put("userId", author.get("userId"));
				item.put("type", topic.getOrDefault("flag", ""));
				item.put("rateReply", topic.get("replyCount"));
				item.put("title", topic.get("title"));
				item.put("topicId", topic.get("topicId"));
				item.put("forumUrl", topic.get("uri"));
				item.put("viewCount", topic.get("view"));
				hot.add(item);
			}
			sendJson(ex, Map.of("topics", hot));
		});
		// a topic's page: its posts, five a page, and the page's metadata
		route("/bbs/topic/", ex -> {
			String id = ex.getRequestURI().getPath().substring("/bbs/topic/".length());
			Map<String, Object> topic = null;
			for (Object forum : list(readJson("bbs/forums.json"))) {
				for (Map<String, Object> t : topics(obj(forum))) {
					if (String.valueOf(t.get("topicId")).equals(id)) {
						topic = t;
					}
				}
			}
			if (topic == null) {
				send(ex, 404, "text/plain", "no such topic".getBytes(StandardCharsets.UTF_8));
				return;
			}
			List<Object> posts = list(topic.get("posts"));
			int pageCount = Math.max(1, (posts.size() + 4) / 5);
			int pageNo = intOf(query(ex).getOrDefault("pageNo", "1"), 1);
			StringBuilder body = new StringBuilder("<meta name=\"pageCount\" content=\"" + pageCount + "\"/><meta name=\"title\" content=\""
					+ topic.get("title") + "\"/><meta name=\"url\" content=\"http://localhost:" + PORT + "/bbs/topic/" + id + "\"/><h1>"
					+ topic.get("title") + "</h1>");
			int floor = (pageNo - 1) * 5;
			for (Object post : page(posts, pageNo, 5)) {
				body.append("<div class='post'><b>").append(++floor).append("楼</b> ").append(post).append("</div>");
			}
			sendHtml(ex, page((String) topic.get("title"), body.toString()));
		});
		// a new topic (forumId) or a reply (topicId) from a signed-in session
		route("/bbs/post", ex -> {
			Map<String, String> form = form(ex);
			Map<String, Object> user = null;
			for (Map<String, Object> session : stored("sessions")) {
				if (session.get("sessionId").equals(form.get("common_session_Id"))) {
					user = session;
				}
			}
			if (user == null) {
				sendJson(ex, Map.of("status", -1, "msg", "请先登录"));
				return;
			}
			String text = user.get("username") + ": " + form.get("content");
			if (form.containsKey("forumId")) {
				Map<String, Object> topic = new LinkedHashMap<>();
				long topicId = 90000 + stored("bbs-topics").size() + 1;
				topic.put("forumId", form.get("forumId"));
				topic.put("author", Map.of("name", user.get("username"), "nickname", user.get("nickName"), "userId", Long.parseLong((String) user.get("userId"))));
				topic.put("createAt", System.currentTimeMillis());
				topic.put("flag", "");
				topic.put("replyCount", 0);
				topic.put("title", form.get("title"));
				topic.put("topicId", topicId);
				topic.put("uri", "/bbs/topic/" + topicId);
				topic.put("view", 0);
				topic.put("posts", new ArrayList<>(List.of(text)));
				stored("bbs-topics").add(topic);
				sendJson(ex, Map.of("status", 0, "topicId", topicId));
			} else {
				Map<String, Object> reply = new LinkedHashMap<>();
				reply.put("topicId", form.get("topicId"));
				reply.put("text", text);
				stored("bbs-replies").add(reply);
				sendJson(ex, Map.of("status", 0));
			}
		});
	}

	private Map<String, Object> forum(String id) throws IOException {
		for (Object forum : list(readJson("bbs/forums.json"))) {
			if (String.valueOf(obj(forum).get("id")).equals(id)) {
				return obj(forum);
			}
		}
		throw new IllegalArgumentException("no forum " + id);
	}

	/** the forum's topics: those posted here, newest first, then those of the data; each with its stored replies */
	private synchronized List<Map<String, Object>> topics(Map<String, Object> forum) {
		List<Map<String, Object>> topics = new ArrayList<>();
		List<Map<String, Object>> posted = stored("bbs-topics");
		for (int i = posted.size() - 1; i >= 0; i--) {
			if (String.valueOf(forum.get("id")).equals(posted.get(i).get("forumId"))) {
				topics.add(new LinkedHashMap<>(posted.get(i)));
			}
		}
		for (Object topic : list(forum.get("topics"))) {
			topics.add(new LinkedHashMap<>(obj(topic)));
		}
		for (Map<String, Object> topic : topics) {
			List<Object> posts = new ArrayList<>(list(topic.get("posts")));
			for (Map<String, Object> reply : stored("bbs-replies")) {
				if (String.valueOf(topic.get("topicId")).equals(reply.get("topicId"))) {
					posts.add(reply.get("text"));
				}
			}
			topic.put("posts", posts);
			topic.put("replyCount", posts.size() - 1);
		}
		return topics;
	}

	private static Map<String, Object> topicPage(Map<String, Object> forum, List<Map<String, Object>> topics, Map<String, String> q) {
		int pageSize = intOf(q.getOrDefault("pageSize", "20"), 20);
		List<Object> items = new ArrayList<>();
		for (Map<String, Object> topic : page(topics, intOf(q.getOrDefault("pageNo", "1"), 1), pageSize)) {
			Map<String, Object> item = new LinkedHashMap<>(topic);
			item.remove("posts");
			items.add(item);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("forum", Map.of("name", forum.get("name")));
		reply.put("pageSize", pageSize);
		reply.put("total", topics.size());
		reply.put("topicList", items);
		return reply;
	}

	// ---------------------------------------------------------------- accounts: passport, microblog, suggestions

	private void accounts() {
		// portal sign-in against the stored accounts; a good pair opens a session
		route("/passport/login", ex -> {
			Map<String, String> form = form(ex);
			for (Object account : list(obj(readJson("accounts.json")).get("passport"))) {
				Map<String, Object> a = obj(account);
				if (a.get("username").equals(form.get("username")) && a.get("password").equals(form.get("password"))) {
					Map<String, Object> session = new LinkedHashMap<>(a);
					session.remove("password");
					session.put("sessionId", "s" + Long.toHexString(System.nanoTime()));
					stored("sessions").add(session);
					Map<String, Object> reply = new LinkedHashMap<>(session);
					reply.put("status", 0);
					sendJson(ex, reply);
					return;
				}
			}
			sendJson(ex, Map.of("status", -1));
		});
		// microblog authorisation: a sign-in form, then a redirect to the app's callback with a new token
		route("/weibo/authorize", ex -> {
			Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? form(ex) : query(ex);
			String redirect = form.getOrDefault("redirect_uri", "");
			if ("POST".equals(ex.getRequestMethod())) {
				for (Object account : list(obj(readJson("accounts.json")).get("weibo"))) {
					Map<String, Object> a = obj(account);
					if (a.get("username").equals(form.get("username")) && a.get("password").equals(form.get("password"))) {
						// A matching name and password redirect at once to redirect_uri with
						// oauth_token, oauth_token_secret, uid and screen_name. In the OAuth 1.0a
						// flow, the redirect instead carries a request token and a verifier that
						// the client must exchange for an access token.
						Map<String, Object> token = new LinkedHashMap<>();
						token.put("oauth_token", "t" + Long.toHexString(System.nanoTime()));
						token.put("oauth_token_secret", "x" + Long.toHexString(System.nanoTime()));
						token.put("uid", String.valueOf(a.get("uid")));
						token.put("screen_name", String.valueOf(a.get("screenName")));
						stored("weibo-tokens").add(token);
						StringBuilder location = new StringBuilder(redirect).append('?');
						for (Map.Entry<String, Object> e : token.entrySet()) {
							location.append(e.getKey()).append('=').append(java.net.URLEncoder.encode((String) e.getValue(), StandardCharsets.UTF_8)).append('&');
						}
						ex.getResponseHeaders().set("Location", location.substring(0, location.length() - 1));
						send(ex, 302, "text/plain", new byte[0]);
						return;
					}
				}
			}
			String error = "POST".equals(ex.getRequestMethod()) ? "<p class='error'>用户名或密码错误</p>" : "";
			sendHtml(ex, page("授权", error + "<form method='post' action='/weibo/authorize'><input type='hidden' name='redirect_uri' value='"
					+ redirect + "'/><input name='username'/><input name='password' type='password'/><input type='submit' value='授权'/></form>"));
		});
		route("/weibo/statuses/", ex -> {
			if ("GET".equals(ex.getRequestMethod())) {
				sendJson(ex, stored("weibo-posts"));
				return;
			}
			boolean upload = ex.getRequestURI().getPath().endsWith("/upload");
			Map<String, String> form = new LinkedHashMap<>();
			int pic = 0;
			if (upload) {
				for (Map.Entry<String, byte[]> part : multipart(ex).entrySet()) {
					form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
					pic = "pic".equals(part.getKey()) ? part.getValue().length : pic;
				}
			} else {
				form = form(ex);
			}
			Map<String, Object> user = null;
			// A post is tied to its user only by the plain oauth_token form field, with no
			// signature checked. Under OAuth 1.0a, each request must be signed with the consumer
			// and token secrets.
			for (Map<String, Object> token : stored("weibo-tokens")) {
				if (token.get("oauth_token").equals(form.get("oauth_token"))) {
					user = token;
				}
			}
			String text = form.getOrDefault("status", "");
			if (user == null) {
				sendJson(ex, 401, Map.of("error_code", 21332, "error", "invalid access token"));
				return;
			}
			for (Object word : list(obj(readJson("accounts.json")).get("bannedWords"))) {
				if (text.contains((String) word)) {
					sendJson(ex, 400, Map.of("error_code", 40076, "error", "40076:Error: content is illegal!"));
					return;
				}
			}
			for (Map<String, Object> post : stored("weibo-posts")) {
				if (post.get("uid").equals(user.get("uid")) && post.get("text").equals(text)) {
					sendJson(ex, 400, Map.of("error_code", 40025, "error", "40025:Error: repeated weibo text!"));
					return;
				}
			}
			Map<String, Object> post = new LinkedHashMap<>();
			post.put("id", stored("weibo-posts").size() + 1);
			post.put("text", text);
			post.put("uid", user.get("uid"));
			post.put("pic", pic);
			stored("weibo-posts").add(post);
			sendJson(ex, post);
		});
		// feedback: stored, listed back on GET
		route("/suggestion/submit", ex -> {
			if ("POST".equals(ex.getRequestMethod())) {
				stored("suggestions").add(new LinkedHashMap<>(form(ex)));
			}
			sendJson(ex, stored("suggestions"));
		});
	}

	// ---------------------------------------------------------------- push messages and update

	private void push() {
		// Is-Latest: false when a stored message is newer than the client's Latest-Time
		route("/push/check", ex -> {
			long latest = Long.parseLong(ex.getRequestHeaders().getFirst("Latest-Time"));
			ex.getResponseHeaders().set("Is-Latest", String.valueOf(newerMessage(latest) == null));
			send(ex, 200, "text/plain", new byte[0]);
		});
		// the oldest message newer than the time asked for
		route("/push/get", ex -> {
			count("push/get");
			Map<String, Object> message = newerMessage(Long.parseLong(query(ex).get("time")));
			sendJson(ex, message == null ? Map.of() : message);
		});
		// a new message (content, type, url), sent now
		route("/push/messages", ex -> {
			Map<String, String> form = form(ex);
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("time", System.currentTimeMillis());
			message.put("type", intOf(form.getOrDefault("type", "0"), 0));
			message.put("content", form.get("content"));
			message.put("param", Map.of("url", form.getOrDefault("url", "")));
			stored("push").add(message);
			sendJson(ex, message);
		});
		// the latest version of the app
		route("/version", ex -> {
			count("version");
			sendJson(ex, readJson("version.json"));
		});
	}

	private Map<String, Object> newerMessage(long time) throws IOException {
		Map<String, Object> oldest = null;
		List<Object> messages = new ArrayList<>(list(readJson("push.json")));
		messages.addAll(stored("push"));
		for (Object item : messages) {
			Map<String, Object> message = obj(item);
			long at = ((Number) message.get("time")).longValue();
			if (at > time && (oldest == null || at < ((Number) oldest.get("time")).longValue())) {
				oldest = message;
			}
		}
		return oldest;
	}

	// ---------------------------------------------------------------- helpers

	interface Handler {
		void handle(HttpExchange ex) throws Exception;
	}

	void route(String path, Handler handler) {
		http.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					handler.handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				} finally {
					ex.close();
				}
			}
		});
	}

	/** the request's query parameters, decoded */
	static Map<String, String> query(HttpExchange ex) {
		return decodeForm(ex.getRequestURI().getRawQuery());
	}

	/** the request's url-encoded form body, decoded */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		return decodeForm(new String(body(ex), StandardCharsets.UTF_8));
	}

	static Map<String, String> decodeForm(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return values;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	/** the parts of a multipart/form-data body: name -> bytes */
	static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = body(ex);
		Map<String, byte[]> parts = new LinkedHashMap<>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf(boundary);
		while (at >= 0) {
			int headEnd = text.indexOf("\r\n\r\n", at);
			int next = text.indexOf("\r\n" + boundary, headEnd);
			if (headEnd < 0 || next < 0) {
				break;
			}
			String head = text.substring(at, headEnd);
			int n = head.indexOf("name=\"");
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			parts.put(name, text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			at = text.indexOf(boundary, next);
		}
		return parts;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		return readAll(ex.getRequestBody());
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	static void sendJson(HttpExchange ex, Object json) throws IOException {
		sendJson(ex, 200, json);
	}

	static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	static void sendHtml(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static void sendFile(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	Object readJson(String name) throws IOException {
		return Json.parse(readText(name));
	}

	String readText(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** the HTML page template with its {title} and {body} filled in; its firstPic() gives the body's first picture, or "null" */
	String page(String title, String body) throws IOException {
		Matcher picture = FIRST_PICTURE.matcher(body);
		return readText("page.html").replace("{title}", title).replace("{firstPic}", picture.find() ? picture.group(1) : "null").replace("{body}", body);
	}

	static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				zip.putNextEntry(new ZipEntry(files[i].getName()));
				zip.write(Files.readAllBytes(files[i].toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** the items of one page (pageNo from 1) */
	static <T> List<T> page(List<T> items, int pageNo, int pageSize) {
		int from = Math.min(items.size(), Math.max(0, (pageNo - 1) * pageSize));
		return new ArrayList<>(items.subList(from, Math.min(items.size(), from + pageSize)));
	}

	static int intOf(String value, int otherwise) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object json) {
		return (Map<String, Object>) json;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object json) {
		return (List<Object>) json;
	}

	/** a small JSON reader and writer: objects are LinkedHashMaps, arrays Lists, numbers Longs or Doubles */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object value = p.value();
			p.space();
			if (p.i != p.s.length()) {
				throw new IllegalArgumentException("junk after JSON at " + p.i);
			}
			return value;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					space();
					String key = string();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') {
					throw new IllegalArgumentException("} expected at " + i);
				}
				return map;
			}
			if (c == '[') {
				List<Object> array = new ArrayList<>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return array;
				}
				do {
					array.add(value());
					space();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') {
					throw new IllegalArgumentException("] expected at " + i);
				}
				return array;
			}
			if (c == '"') {
				return string();
			}
			if (s.startsWith("true", i)) {
				i += 4;
				return true;
			}
			if (s.startsWith("false", i)) {
				i += 5;
				return false;
			}
			if (s.startsWith("null", i)) {
				i += 4;
				return null;
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String number = s.substring(start, i);
			if (number.isEmpty()) {
				throw new IllegalArgumentException("value expected at " + start);
			}
			return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) {
				throw new IllegalArgumentException(c + " expected at " + (i - 1));
			}
		}

		private String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return out.toString();
				}
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': out.append('\n'); break;
					case 't': out.append('\t'); break;
					case 'r': out.append('\r'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: out.append(e);
					}
				} else {
					out.append(c);
				}
			}
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(out, value);
			return out.toString();
		}

		private static void write(StringBuilder out, Object value) {
			if (value instanceof Map) {
				out.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					out.append(first ? "" : ",");
					first = false;
					write(out, String.valueOf(e.getKey()));
					out.append(':');
					write(out, e.getValue());
				}
				out.append('}');
			} else if (value instanceof List) {
				out.append('[');
				boolean first = true;
				for (Object item : (List<?>) value) {
					out.append(first ? "" : ",");
					first = false;
					write(out, item);
				}
				out.append(']');
			} else if (value instanceof String) {
				out.append('"');
				for (char c : ((String) value).toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			} else {
				out.append(value);
			}
		}
	}
}

/*
 * Checks the download cache, text zipping and config lookups against the local server and the
 * bundled config asset. A cached file is overwritten with a marker so that each later read shows
 * whether it came from the cache or from a new fetch.
 */
package cn.com.fentara.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.fentara.android.browser.AppTestCase;
import cn.com.fentara.android.browser.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpUtilsTest extends AppTestCase {

	private static void overwrite(File file, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void theCacheServesAFreshCopyAndFetchesAnExpiredOrForcedOneAgain() throws Exception {
		String url = Config.getInterface("intf-ad-cms");
		// Nothing is cached for this address before its first fetch.
		assertNull(HttpUtils.getCacheIgnoreExpire(url));
		File file = HttpUtils.downloadWithCache(url, 1, 3600, false);
		assertTrue(FileUtils.readTextFile(file).contains("\"ads\""));

		overwrite(file, "kept");
		// Within the 3600 expiry the marker comes back unchanged, so the copy was served from the
		// cache without a fetch.
		assertEquals("kept", FileUtils.readTextFile(HttpUtils.downloadWithCache(url, 1, 3600, false)));
		assertEquals("kept", FileUtils.readTextFile(HttpUtils.getCacheIgnoreExpire(url)));
		// With the last argument true the copy is fetched again although it has not expired.
		assertTrue(FileUtils.readTextFile(HttpUtils.downloadWithCache(url, 1, 3600, true)).contains("\"ads\""));

		overwrite(file, "kept");
		// The copy is made 2000 seconds old, older than the 1000 allowed in the next call, so that
		// call fetches it again.
		file.setLastModified(System.currentTimeMillis() - 2000 * 1000L);
		assertTrue(FileUtils.readTextFile(HttpUtils.downloadWithCache(url, 1, 1000, false)).contains("\"ads\""));

		try {
			// A 404 must surface as an IOException and leave no cache entry behind.
			HttpUtils.downloadWithCache("http://localhost:8780/files/none.json", 1, 3600, false);
			fail("a missing file was cached");
		} catch (IOException expected) {
		}
		assertNull(HttpUtils.getCacheIgnoreExpire("http://localhost:8780/files/none.json"));
	}

	@Test
	public void compressedTextIsAWholeZip() throws Exception {
		File zip = File.createTempFile("text", ".zip");
		Files.write(zip.toPath(), ZipUtils.compressToBytes("纷达资讯"));
		try (ZipFile file = new ZipFile(zip)) {
			// compressToBytes gives a complete zip whose single text is read back from the entry
			// named zipEntry.
			assertEquals("纷达资讯", new String(file.getInputStream(file.getEntry("zipEntry")).readAllBytes()));
		}
	}

	@Test
	public void theConfigHoldsEveryKeyOfTheBundledFile() throws Exception {
		JSONObject bundled = new JSONObject(FileUtils.readTextInputStream(RuntimeEnvironment.getApplication().getAssets().open("fentara.config")));
		// One config entry for each top-level key of the bundled fentara.config.
		assertEquals(bundled.length(), Config.getConfigSize());
		assertEquals("http://localhost:8780/skin/config", Config.getInterface("intf-skin-config"));
		assertEquals("4008001234", Config.getAdId("ad-tel"));
		// An unknown interface name gives null, while an unknown ad id gives an empty string.
		assertNull(Config.getInterface("intf-none"));
		assertEquals("", Config.getAdId("ad-none"));
	}
}

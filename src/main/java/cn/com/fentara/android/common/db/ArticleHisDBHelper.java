/*
 * Records which articles were viewed in each column, in the article_his table, and lists them
 * newest first, using Env.dbHelper.
 */
package cn.com.fentara.android.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.common.config.Env;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章浏览记录（表 article_his），用于把看过的文章标题显示为已读
 */
public class ArticleHisDBHelper {

	/**
	 * 某栏目下看过的文章ID，没有时为空列表
	 */
	public static List<String> getLookArticlesByColumn(String columnId) {
		List<String> ids = new ArrayList<String>();
		// Sorted by time, newest first; the order of the returned ids follows it.
		Cursor cursor = Env.dbHelper.getWritableDatabase().rawQuery(
				"select article_id from article_his where column_id=? order by time desc", new String[] { columnId });
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			// Closed even if reading throws.
			cursor.close();
		}
		return ids;
	}

	/**
	 * 记录看过的文章，已记录的不再重复
	 */
	public static void insertLookHistory(String columnId, String articleId) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		String[] args = new String[] { columnId, articleId };
		Cursor cursor = db.rawQuery("select id from article_his where column_id=? and article_id=?", args);
		try {
			// The table has no unique key on column and article, so this lookup is the only thing
			// that stops duplicate rows.
			if (cursor.moveToNext()) {
				return;
			}
		} finally {
			cursor.close();
		}
		// time holds milliseconds since the epoch.
		db.execSQL("insert into article_his(column_id, article_id, time) values(?,?,?)",
				new Object[] { columnId, articleId, System.currentTimeMillis() });
	}
}

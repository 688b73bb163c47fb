/*
 * Removes a forum from the favorites table in the shared local database.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.common.config.Env;

/**
 * 论坛本地数据
 */
public class BbsDataService {

	/**
	 * 取消收藏版块
	 */
	public static void delFavoriteForum(long forumId, String forumLogoUrl) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		// Deletes every row whose forum_id matches; when no row matches, nothing is deleted and no
		// error is raised.
		db.delete("bbs_favorite_data", "forum_id=?", new String[] { String.valueOf(forumId) });
	}
}

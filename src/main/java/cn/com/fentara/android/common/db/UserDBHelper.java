/*
 * Reads and writes the one-row-per-platform accounts in user_plat through Env.dbHelper. query
 * fetches uid, screen_name, token and secret in that order, and the getters take fields from that
 * array.
 */
package cn.com.fentara.android.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.common.config.Env;

/**
 * 第三方平台账号（1 为新浪微博），保存在 user_plat
 */
public class UserDBHelper {

	public static boolean isWeiboLogin(int plat) {
		// True whenever a row exists for plat, for any platform number.
		return getTokenAndSecret(plat) != null;
	}

	public static String getPlatUserScreeName(int plat) {
		String[] row = query(plat);
		// Index 1 is screen_name; index 0 is uid.
		return row == null ? null : row[1];
	}

	/**
	 * @return 平台的 token 和 secret，未绑定时为 null
	 */
	public static String[] getTokenAndSecret(int plat) {
		String[] row = query(plat);
		// Indexes 2 and 3 are token and secret.
		return row == null ? null : new String[] { row[2], row[3] };
	}

	public static void loginPlat(int plat, String uid, String screenName, String token, String secret) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		// Because plat is the primary key, this inserts or overwrites the platform's single row.
		db.execSQL("replace into user_plat(plat,uid,screen_name,token,secret) values(?,?,?,?,?)",
				new Object[] { plat, uid, screenName, token, secret });
	}

	public static boolean loginOutPlat(int plat) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		// True only when a row was deleted.
		return db.delete("user_plat", "plat=?", new String[] { String.valueOf(plat) }) > 0;
	}

	private static String[] query(int plat) {
		// A writable database also serves this read.
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select uid,screen_name,token,secret from user_plat where plat=?",
				new String[] { String.valueOf(plat) });
		try {
			if (cursor.moveToFirst()) {
				return new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) };
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}

/*
 * Creates the app's SQLite database with six tables on first use, and is the helper that the DB
 * classes reach through Env.dbHelper.
 */
package cn.com.fentara.android.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "fentara.db";
	/**
	 * onUpgrade is empty, so raising this number changes no table unless upgrade steps are added.
	 */
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is UNIQUE, so two rows cannot share a name.
		db.execSQL("create table app_info(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)");
		db.execSQL("create table passport_data(id INTEGER PRIMARY KEY AUTOINCREMENT, passport_id TEXT, session_id TEXT, username TEXT, nick_name TEXT, type TEXT)");
		db.execSQL("create table user_favorites_data(id INTEGER PRIMARY KEY AUTOINCREMENT, org_id TEXT, url TEXT, org_url TEXT, title TEXT, type INTEGER, time INTEGER)");
		db.execSQL("create table bbs_favorite_data(id INTEGER PRIMARY KEY AUTOINCREMENT, forum_id INTEGER, forum_name TEXT, forum_logo TEXT, forum_order INTEGER)");
		// No unique key on column_id and article_id; ArticleHisDBHelper checks for duplicates
		// itself.
		db.execSQL("create table article_his(id INTEGER PRIMARY KEY AUTOINCREMENT, column_id TEXT, article_id TEXT, time INTEGER)");
		// plat is the primary key, so each platform has at most one row and UserDBHelper's
		// "replace into" overwrites it.
		db.execSQL("create table user_plat(plat INTEGER PRIMARY KEY, uid TEXT, screen_name TEXT, token TEXT, secret TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

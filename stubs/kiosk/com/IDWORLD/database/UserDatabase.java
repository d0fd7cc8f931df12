package com.IDWORLD.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android_serialport_api.sample.IDCard;

/**
 * Stand-in for the ID-World SDK's user database: the users' card data in /mnt/sdcard/ZAZDB/LDDATA.db, keyed by the
 * ID number.
 */
public class UserDatabase {
	private static final String[] COLUMNS = { "name", "sex", "nation", "birthday", "address", "idcardno",
			"grantdept", "userlifebegin", "userlifeend", "fp", "photo" };
	private final SQLiteDatabase db;

	public UserDatabase(Context context) {
		db = SQLiteDatabase.openOrCreateDatabase("/mnt/sdcard/ZAZDB/LDDATA.db", null);
		db.execSQL("CREATE TABLE IF NOT EXISTS user (name TEXT, sex TEXT, nation TEXT, birthday TEXT, address TEXT,"
				+ " idcardno TEXT PRIMARY KEY, grantdept TEXT, userlifebegin TEXT, userlifeend TEXT, fp TEXT, photo TEXT)");
	}

	/** Adds a user: name, sex, nation, birthday, address, ID number, issuer, valid from, valid to, fingerprint, photo.
	 * 1 when added, 0 when the ID number is already there. */
	public int DB_Add_user(String name, String sex, String nation, String birthday, String address, String idcardno,
			String grantdept, String userlifebegin, String userlifeend, String fp, String photo) {
		String[] v = { name, sex, nation, birthday, address, idcardno, grantdept, userlifebegin, userlifeend, fp, photo };
		ContentValues cv = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++)
			cv.put(COLUMNS[i], v[i]);
		return db.insert("user", null, cv) == -1 ? 0 : 1;
	}

	public boolean DB_Find_User(String idcardno) {
		Cursor c = db.rawQuery("SELECT 1 FROM user WHERE idcardno = ?", new String[] { idcardno });
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	public boolean DB_Dll_User(String idcardno) {
		return db.delete("user", "idcardno = ?", new String[] { idcardno }) > 0;
	}

	public boolean DB_DLLALL_User() {
		db.delete("user", null, null);
		return true;
	}

	/** Fills the card's fields from the user with its ID number. */
	public void DB_Get_User(IDCard card) {
		Cursor c = db.rawQuery("SELECT * FROM user WHERE idcardno = ?", new String[] { card.idcardno });
		if (c.moveToFirst()) {
			card.name = c.getString(c.getColumnIndexOrThrow("name"));
			card.sex = c.getString(c.getColumnIndexOrThrow("sex"));
			card.nation = c.getString(c.getColumnIndexOrThrow("nation"));
			card.birthday = c.getString(c.getColumnIndexOrThrow("birthday"));
			card.address = c.getString(c.getColumnIndexOrThrow("address"));
			card.grantdept = c.getString(c.getColumnIndexOrThrow("grantdept"));
			card.userlifebegin = c.getString(c.getColumnIndexOrThrow("userlifebegin"));
			card.userlifeend = c.getString(c.getColumnIndexOrThrow("userlifeend"));
			card.fp = c.getString(c.getColumnIndexOrThrow("fp"));
		}
		c.close();
	}
}

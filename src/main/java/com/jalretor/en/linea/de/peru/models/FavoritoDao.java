/*
 * Keeps one row per favourite station id in a one-column SQLite table. One process-wide instance,
 * bound to the application context, serves every caller. procesar flips a station's state, using
 * the delete count to decide whether to insert. esFavorito answers by looking the id up, and
 * ListaRadio reads it to set each station's favorito flag.
 */
package com.jalretor.en.linea.de.peru.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the ids of the favourite stations, one row each.
 */
public class FavoritoDao extends SQLiteOpenHelper {
    private static FavoritoDao instance;

    private FavoritoDao(Context context) {
        super(context, "favoritos.db", null, 1);
    }

    public static synchronized FavoritoDao getInstance(Context context) {
        // The application context is kept instead of the caller's, so the process-wide instance
        // holds on to no activity.
        if (instance == null) instance = new FavoritoDao(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favoritos (id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Toggles the station's favourite: saved if it was not, removed if it was.
     */
    public void procesar(int id) {
        String[] args = {String.valueOf(id)};
        // A single delete both tests and removes. A count of 0 means the id was not stored, so it
        // is inserted. Toggling id 2 twice leaves no row.
        if (getWritableDatabase().delete("favoritos", "id = ?", args) == 0) {
            ContentValues values = new ContentValues();
            values.put("id", id);
            getWritableDatabase().insert("favoritos", null, values);
        }
    }

    public boolean esFavorito(int id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM favoritos WHERE id = ?",
                new String[]{String.valueOf(id)});
        boolean favorito = cursor.moveToFirst();
        cursor.close();
        return favorito;
    }
}

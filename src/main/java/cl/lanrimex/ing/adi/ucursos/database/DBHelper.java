/*
 * Provides the app's single SQLite helper, which creates the menu, event and feed tables from SQL
 * supplied by their model classes. Any version change drops the three listed tables and recreates
 * them, discarding stored rows instead of migrating them.
 */
package cl.lanrimex.ing.adi.ucursos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cl.lanrimex.ing.adi.ucursos.models.Event;
import cl.lanrimex.ing.adi.ucursos.models.Feed;
import cl.lanrimex.ing.adi.ucursos.models.Menu;

import java.util.Locale;

/**
 * Database Helper.
 */
public class DBHelper extends SQLiteOpenHelper implements Cloneable {
  private static DBHelper INSTANCE;
  private static final int DATABASE_VERSION = 98;
  private static final String DATABASE_NAME = "Gendarmería.db";

  private DBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Double-checked creation: only the first call's context is used, and later calls ignore their
   * argument and return the same helper.
   */
  public static DBHelper getInstance(Context c) {
    if (INSTANCE == null) {
      synchronized (DBHelper.class) {
        if (INSTANCE == null) {
          INSTANCE = new DBHelper(c);
        }
      }
    }
    return INSTANCE;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Refusing clones keeps the single instance unique.
    throw new CloneNotSupportedException();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(Menu.getSqlCreateQuery());
    db.execSQL(Event.getSqlCreateQuery());
    db.execSQL(Feed.getSqlCreateQuery());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    //Borrar las tablas anteriores y crearlas de nuevo
    String TABLES[] = {"menu_elements", "events", "feeds"};
    for (String table : TABLES) {
      db.execSQL(String.format(Locale.getDefault(), "DROP TABLE IF EXISTS '%s';", table));
    }
    onCreate(db);
  }
}

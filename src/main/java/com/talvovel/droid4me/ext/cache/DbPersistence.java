package com.talvovel.droid4me.ext.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A persistence in an SQLite table. Instances whose database files are the same share one
 * connection and differ by their table.
 */
public class DbPersistence
    extends Persistence
{

  /**
   * The logger of this class.
   */
  private static final Logger log = LoggerFactory.getInstance(DbPersistence.class);

  /**
   * The database file name of each instance, in its directory.
   */
  public static String[] FILE_NAMES;

  /**
   * The table of each instance.
   */
  public static String[] TABLE_NAMES;

  /**
   * The open databases, by file path.
   */
  private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

  /**
   * The directory of the database file, created when the database is first opened.
   */
  private final String directoryPath;

  /**
   * The path of the database file.
   */
  private final String filePath;

  /**
   * The table which holds the rows of this instance.
   */
  private final String tableName;

  /**
   * The database, once opened and its table created.
   */
  private SQLiteDatabase database;

  public DbPersistence(String directoryPath, int index)
  {
    this.directoryPath = directoryPath;
    this.filePath = directoryPath + "/" + FILE_NAMES[index];
    this.tableName = TABLE_NAMES[index];
  }

  @Override
  public InputStream getRawInputStream(String uri)
      throws IOException
  {
    try
    {
      final SQLiteDatabase theDatabase = getDatabase();
      synchronized (theDatabase)
      {
        final Cursor cursor = theDatabase.rawQuery("SELECT contents FROM " + tableName + " WHERE uri = ?", new String[] { uri });
        try
        {
          return cursor.moveToFirst() == true ? new ByteArrayInputStream(cursor.getBlob(0)) : null;
        }
        finally
        {
          cursor.close();
        }
      }
    }
    catch (SQLiteException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot read the contents of the URI '" + uri + "' in the table '" + tableName + "'", exception);
      }
      return null;
    }
  }

  @Override
  public InputStream cacheInputStream(String uri, InputStream inputStream)
  {
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, read);
      }
    }
    catch (IOException exception)
    {
      throw new Persistence.PersistenceException("Cannot read the contents of the URI '" + uri + "'", exception);
    }
    final byte[] bytes = outputStream.toByteArray();
    try
    {
      final SQLiteDatabase theDatabase = getDatabase();
      final ContentValues values = new ContentValues();
      values.put("uri", uri);
      values.put("contents", bytes);
      synchronized (theDatabase)
      {
        theDatabase.replace(tableName, null, values);
      }
    }
    catch (SQLiteException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot keep the contents of the URI '" + uri + "' in the table '" + tableName + "'", exception);
      }
    }
    return new ByteArrayInputStream(bytes);
  }

  /**
   * Opens the database, shared with the instances of the same file, and creates the table.
   */
  private SQLiteDatabase getDatabase()
  {
    synchronized (databases)
    {
      if (database == null)
      {
        SQLiteDatabase sharedDatabase = databases.get(filePath);
        if (sharedDatabase == null)
        {
          new File(directoryPath).mkdirs();
          sharedDatabase = SQLiteDatabase.openOrCreateDatabase(filePath, null);
          databases.put(filePath, sharedDatabase);
        }
        synchronized (sharedDatabase)
        {
          sharedDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (uri TEXT PRIMARY KEY, contents BLOB NOT NULL)");
        }
        database = sharedDatabase;
      }
      return database;
    }
  }

}

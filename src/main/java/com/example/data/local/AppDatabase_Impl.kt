/*
 * Supplies the concrete Room database behind AppDatabase for its single table, lecture_sessions.
 * The open delegate from createOpenDelegate creates the table and Room's master table on a fresh
 * file, drops only lecture_sessions when the schema is rebuilt, and on open compares the live
 * table against the expected columns. The invalidation tracker watches lecture_sessions so DAO
 * queries returning Flow can re-run after writes. The DAO is built on first request and then
 * reused.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first lectureDao() call and then shared; Kotlin's default lazy is synchronized,
   * so concurrent first callers still get one LectureDao_Impl bound to this database.
   */
  private val _lectureDao: Lazy<LectureDao> = lazy {
    LectureDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation, and the first hash string is the one
    // createAllTables stores in room_master_table, so the two must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "d330d0d6b499b91fad41d871d2bf8200", "fdbb46e85508409a2c5e6038c3c51801") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with the TableInfo columns built in
        // onValidateSchema; only audioPath may be null, and AUTOINCREMENT assigns id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lecture_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `subject` TEXT NOT NULL, `instructor` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `audioPath` TEXT, `audioFileSize` INTEGER NOT NULL, `transcript` TEXT NOT NULL, `notesMarkdown` TEXT NOT NULL, `summaryKeyPoints` TEXT NOT NULL, `status` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `tags` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps one row in the master table, so running this on an existing file
        // overwrites the stored hash rather than adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd330d0d6b499b91fad41d871d2bf8200')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only lecture_sessions is dropped; room_master_table stays and createAllTables rewrites
        // its row.
        connection.execSQL("DROP TABLE IF EXISTS `lecture_sessions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open, which Flow queries need in order to be told of
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before a migration runs; this schema declares no
        // FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are name, SQL type, not-null flag, primary-key position and default
        // value; id alone has position 1, and audioPath alone is nullable.
        val _columnsLectureSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLectureSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("instructor", TableInfo.Column("instructor", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("durationSeconds", TableInfo.Column("durationSeconds",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("audioPath", TableInfo.Column("audioPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("audioFileSize", TableInfo.Column("audioFileSize", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("transcript", TableInfo.Column("transcript", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("notesMarkdown", TableInfo.Column("notesMarkdown", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("summaryKeyPoints", TableInfo.Column("summaryKeyPoints", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLectureSessions.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLectureSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLectureSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLectureSessions: TableInfo = TableInfo("lecture_sessions", _columnsLectureSessions,
            _foreignKeysLectureSessions, _indicesLectureSessions)
        // Reads the table as it exists in the opened file; a missing column or a changed
        // nullability makes the comparison below fail.
        val _existingLectureSessions: TableInfo = TableInfo.read(connection, "lecture_sessions")
        if (!_infoLectureSessions.equals(_existingLectureSessions)) {
          // The failure message prints the expected and the found table descriptions so the
          // mismatch can be read side by side.
          return ValidationResult(false, """
              |lecture_sessions(com.example.data.model.LectureSession).
              | Expected:
              |""".trimMargin() + _infoLectureSessions + """
              |
              | Found:
              |""".trimMargin() + _existingLectureSessions)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow tables or views exist, so the tracker observes lecture_sessions only.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "lecture_sessions")
  }

  public override fun clearAllTables() {
    // Deletes rows from lecture_sessions only.
    super.performClear(false, "lecture_sessions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers the converter classes LectureDao_Impl declares, so Room can check that each
    // required converter was provided.
    _typeConvertersMap.put(LectureDao::class, LectureDao_Impl.requiredConverters)
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migrations are declared; with createAutoMigrations also returning
    // none, schema changes go through the destructive fallback set in getDatabase.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun lectureDao(): LectureDao = _lectureDao.value
}

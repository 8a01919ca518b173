/*
 * Implements LectureDao on a Room database by running SQL against the lecture_sessions table and
 * converting rows to and from LectureSession. The init block builds three statement adapters once:
 * insert-or-replace and update, which bind all fourteen columns in the same fixed order, and
 * delete, which binds only the id. Each write runs in its own write transaction through
 * performSuspending. Reads either return a single result or a Flow from createFlow, which re-runs
 * its query whenever lecture_sessions changes. Every read looks up column positions by name before
 * it steps through rows, so the column order of SELECT * does not matter.
 */
package com.example.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.LectureSession

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class LectureDao_Impl(
  __db: RoomDatabase,
) : LectureDao {
  /**
   * Database shared by every method. It is passed to performSuspending for the suspend calls and
   * to createFlow for the observable queries.
   */
  private val __db: RoomDatabase

  /**
   * Reused for each insertLecture call. The SQL text comes from createQuery, and bind fills the
   * placeholders for one entity.
   */
  private val __insertAdapterOfLectureSession: EntityInsertAdapter<LectureSession>

  /**
   * Deletes by primary key only, so only the id of the LectureSession passed in matters.
   */
  private val __deleteAdapterOfLectureSession: EntityDeleteOrUpdateAdapter<LectureSession>

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfLectureSession: EntityDeleteOrUpdateAdapter<LectureSession>
  /**
   * Each adapter must be assigned here before any DAO method runs, because all writes go through
   * these fields.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLectureSession = object : EntityInsertAdapter<LectureSession>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new session built with id 0 gets its key
      // from the database. A nonzero id is kept as given, and OR REPLACE then overwrites any
      // existing row with that id instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lecture_sessions` (`id`,`title`,`subject`,`instructor`,`createdAt`,`durationSeconds`,`audioPath`,`audioFileSize`,`transcript`,`notesMarkdown`,`summaryKeyPoints`,`status`,`isFavorite`,`tags`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 14 must follow the column list in createQuery exactly. Adding,
      // removing or reordering a column means changing both the SQL and these indexes together.
      protected override fun bind(statement: SQLiteStatement, entity: LectureSession) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.subject)
        statement.bindText(4, entity.instructor)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.durationSeconds)
        // audioPath is the only nullable field written here, so it is the only column that needs
        // an explicit bindNull branch.
        val _tmpAudioPath: String? = entity.audioPath
        if (_tmpAudioPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAudioPath)
        }
        statement.bindLong(8, entity.audioFileSize)
        statement.bindText(9, entity.transcript)
        statement.bindText(10, entity.notesMarkdown)
        statement.bindText(11, entity.summaryKeyPoints)
        statement.bindText(12, entity.status)
        // The Boolean is stored as an integer, 1 or 0. getFavoriteLectures depends on this when it
        // filters on isFavorite = 1.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.tags)
      }
    }
    // Only the id matters for deletion. The other fields of the entity passed in are ignored, so a
    // stale copy still deletes the right row.
    this.__deleteAdapterOfLectureSession = object : EntityDeleteOrUpdateAdapter<LectureSession>() {
      protected override fun createQuery(): String =
          "DELETE FROM `lecture_sessions` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LectureSession) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfLectureSession = object : EntityDeleteOrUpdateAdapter<LectureSession>() {
      // OR ABORT makes the statement fail on a constraint conflict. The id appears twice, once in
      // SET and once in WHERE, and both take entity.id, so the key itself never changes.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `lecture_sessions` SET `id` = ?,`title` = ?,`subject` = ?,`instructor` = ?,`createdAt` = ?,`durationSeconds` = ?,`audioPath` = ?,`audioFileSize` = ?,`transcript` = ?,`notesMarkdown` = ?,`summaryKeyPoints` = ?,`status` = ?,`isFavorite` = ?,`tags` = ? WHERE `id` = ?"

      // Positions 1 to 14 match the SET list, in the same order as the insert adapter's bind.
      protected override fun bind(statement: SQLiteStatement, entity: LectureSession) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.subject)
        statement.bindText(4, entity.instructor)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.durationSeconds)
        val _tmpAudioPath: String? = entity.audioPath
        if (_tmpAudioPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAudioPath)
        }
        statement.bindLong(8, entity.audioFileSize)
        statement.bindText(9, entity.transcript)
        statement.bindText(10, entity.notesMarkdown)
        statement.bindText(11, entity.summaryKeyPoints)
        statement.bindText(12, entity.status)
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.tags)
        // The 15th placeholder is the WHERE key. If entity.id matches no row, the update changes
        // nothing and raises no error.
        statement.bindLong(15, entity.id)
      }
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true). The return value is the row id
   * that insertAndReturnId reports, so for a session passed with id 0 it is the id the database
   * just assigned.
   */
  public override suspend fun insertLecture(lecture: LectureSession): Long = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfLectureSession.insertAndReturnId(_connection, lecture)
  }

  /**
   * The number of rows affected, as reported by handle, is not passed back to the caller.
   */
  public override suspend fun deleteLecture(lecture: LectureSession): Unit = performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfLectureSession.handle(_connection, lecture)
  }

  /**
   * Missing rows are not reported, because the method returns Unit no matter how many rows the
   * update touched.
   */
  public override suspend fun updateLecture(lecture: LectureSession): Unit = performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfLectureSession.handle(_connection, lecture)
  }

  /**
   * Sessions are sorted newest first by createdAt. Collectors receive a fresh list each time
   * lecture_sessions is invalidated by one of the writes above.
   */
  public override fun getAllLectures(): Flow<List<LectureSession>> {
    val _sql: String = "SELECT * FROM lecture_sessions ORDER BY createdAt DESC"
    // The arguments are: not in a transaction (false), and re-run when the named table changes.
    // Each emission prepares its own statement inside the block.
    return createFlow(__db, false, arrayOf("lecture_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a column lookup or a row read throws.
      try {
        // getColumnIndexOrThrow throws if the result set has no column with this name. A renamed
        // column therefore fails loudly instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfInstructor: Int = getColumnIndexOrThrow(_stmt, "instructor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfNotesMarkdown: Int = getColumnIndexOrThrow(_stmt, "notesMarkdown")
        val _columnIndexOfSummaryKeyPoints: Int = getColumnIndexOrThrow(_stmt, "summaryKeyPoints")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        // An empty table produces an empty list, never null.
        val _result: MutableList<LectureSession> = mutableListOf()
        // step returns false after the last row, so the loop builds one LectureSession for each
        // row in ORDER BY order.
        while (_stmt.step()) {
          val _item: LectureSession
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpInstructor: String
          _tmpInstructor = _stmt.getText(_columnIndexOfInstructor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpAudioFileSize: Long
          _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpNotesMarkdown: String
          _tmpNotesMarkdown = _stmt.getText(_columnIndexOfNotesMarkdown)
          val _tmpSummaryKeyPoints: String
          _tmpSummaryKeyPoints = _stmt.getText(_columnIndexOfSummaryKeyPoints)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true. For example, a stored 1 becomes true and a
          // stored 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          // The arguments are positional and must match the LectureSession constructor's parameter
          // order.
          _item = LectureSession(_tmpId,_tmpTitle,_tmpSubject,_tmpInstructor,_tmpCreatedAt,_tmpDurationSeconds,_tmpAudioPath,_tmpAudioFileSize,_tmpTranscript,_tmpNotesMarkdown,_tmpSummaryKeyPoints,_tmpStatus,_tmpIsFavorite,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this id, and emits the session again after every change to
   * lecture_sessions, even if the change was to a different row.
   */
  public override fun getLectureById(id: Long): Flow<LectureSession?> {
    val _sql: String = "SELECT * FROM lecture_sessions WHERE id = ?"
    return createFlow(__db, false, arrayOf("lecture_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound to the single placeholder before any step. Placeholder indexes start at
        // 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfInstructor: Int = getColumnIndexOrThrow(_stmt, "instructor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfNotesMarkdown: Int = getColumnIndexOrThrow(_stmt, "notesMarkdown")
        val _columnIndexOfSummaryKeyPoints: Int = getColumnIndexOrThrow(_stmt, "summaryKeyPoints")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: LectureSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpInstructor: String
          _tmpInstructor = _stmt.getText(_columnIndexOfInstructor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpAudioFileSize: Long
          _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpNotesMarkdown: String
          _tmpNotesMarkdown = _stmt.getText(_columnIndexOfNotesMarkdown)
          val _tmpSummaryKeyPoints: String
          _tmpSummaryKeyPoints = _stmt.getText(_columnIndexOfSummaryKeyPoints)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _result = LectureSession(_tmpId,_tmpTitle,_tmpSubject,_tmpInstructor,_tmpCreatedAt,_tmpDurationSeconds,_tmpAudioPath,_tmpAudioFileSize,_tmpTranscript,_tmpNotesMarkdown,_tmpSummaryKeyPoints,_tmpStatus,_tmpIsFavorite,_tmpTags)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives a one-time read for callers that need the current value rather than a stream.
   */
  public override suspend fun getLectureByIdSync(id: Long): LectureSession? {
    val _sql: String = "SELECT * FROM lecture_sessions WHERE id = ?"
    // Runs read-only (true) without a transaction (false). The query and row mapping are the same
    // as getLectureById, but the result is returned once instead of observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfInstructor: Int = getColumnIndexOrThrow(_stmt, "instructor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfNotesMarkdown: Int = getColumnIndexOrThrow(_stmt, "notesMarkdown")
        val _columnIndexOfSummaryKeyPoints: Int = getColumnIndexOrThrow(_stmt, "summaryKeyPoints")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: LectureSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpInstructor: String
          _tmpInstructor = _stmt.getText(_columnIndexOfInstructor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpAudioFileSize: Long
          _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpNotesMarkdown: String
          _tmpNotesMarkdown = _stmt.getText(_columnIndexOfNotesMarkdown)
          val _tmpSummaryKeyPoints: String
          _tmpSummaryKeyPoints = _stmt.getText(_columnIndexOfSummaryKeyPoints)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _result = LectureSession(_tmpId,_tmpTitle,_tmpSubject,_tmpInstructor,_tmpCreatedAt,_tmpDurationSeconds,_tmpAudioPath,_tmpAudioFileSize,_tmpTranscript,_tmpNotesMarkdown,_tmpSummaryKeyPoints,_tmpStatus,_tmpIsFavorite,_tmpTags)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches only rows storing exactly 1, which is the value the insert and update adapters write
   * for true. A row holding some other nonzero value would read as favorite elsewhere but would
   * not appear here.
   */
  public override fun getFavoriteLectures(): Flow<List<LectureSession>> {
    val _sql: String = "SELECT * FROM lecture_sessions WHERE isFavorite = 1 ORDER BY createdAt DESC"
    // Observes the whole table, so toggling a favorite flag through updateLecture triggers a new
    // emission.
    return createFlow(__db, false, arrayOf("lecture_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfInstructor: Int = getColumnIndexOrThrow(_stmt, "instructor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfNotesMarkdown: Int = getColumnIndexOrThrow(_stmt, "notesMarkdown")
        val _columnIndexOfSummaryKeyPoints: Int = getColumnIndexOrThrow(_stmt, "summaryKeyPoints")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _result: MutableList<LectureSession> = mutableListOf()
        while (_stmt.step()) {
          val _item: LectureSession
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpInstructor: String
          _tmpInstructor = _stmt.getText(_columnIndexOfInstructor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpAudioFileSize: Long
          _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpNotesMarkdown: String
          _tmpNotesMarkdown = _stmt.getText(_columnIndexOfNotesMarkdown)
          val _tmpSummaryKeyPoints: String
          _tmpSummaryKeyPoints = _stmt.getText(_columnIndexOfSummaryKeyPoints)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item = LectureSession(_tmpId,_tmpTitle,_tmpSubject,_tmpInstructor,_tmpCreatedAt,_tmpDurationSeconds,_tmpAudioPath,_tmpAudioFileSize,_tmpTranscript,_tmpNotesMarkdown,_tmpSummaryKeyPoints,_tmpStatus,_tmpIsFavorite,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * trimMargin strips everything up to each '|'. It also drops the blank first and last lines,
   * leaving the SQL text.
   */
  public override fun searchLectures(query: String): Flow<List<LectureSession>> {
    // Each of the five columns is tested for the query as a substring. For example, query "bio"
    // becomes the pattern '%bio%', which matches a title "Microbiology". summaryKeyPoints, status
    // and tags are not searched.
    val _sql: String = """
        |
        |        SELECT * FROM lecture_sessions 
        |        WHERE title LIKE '%' || ? || '%' 
        |           OR subject LIKE '%' || ? || '%' 
        |           OR instructor LIKE '%' || ? || '%' 
        |           OR transcript LIKE '%' || ? || '%' 
        |           OR notesMarkdown LIKE '%' || ? || '%'
        |        ORDER BY createdAt DESC
        |    
        """.trimMargin()
    // The Flow re-runs the search on every table change, so results stay current while the same
    // query string is being collected.
    return createFlow(__db, false, arrayOf("lecture_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The five placeholders all receive the same query text, one per column in the WHERE
        // clause, in the order they appear.
        var _argIndex: Int = 1
        // The query is bound as plain text, so any % or _ it contains acts as a LIKE wildcard. An
        // empty query gives the pattern '%%', which matches every row that has non-null text in at
        // least one of the five columns.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfInstructor: Int = getColumnIndexOrThrow(_stmt, "instructor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
        val _columnIndexOfAudioFileSize: Int = getColumnIndexOrThrow(_stmt, "audioFileSize")
        val _columnIndexOfTranscript: Int = getColumnIndexOrThrow(_stmt, "transcript")
        val _columnIndexOfNotesMarkdown: Int = getColumnIndexOrThrow(_stmt, "notesMarkdown")
        val _columnIndexOfSummaryKeyPoints: Int = getColumnIndexOrThrow(_stmt, "summaryKeyPoints")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        // If nothing matches, the result is an empty list.
        val _result: MutableList<LectureSession> = mutableListOf()
        while (_stmt.step()) {
          val _item: LectureSession
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpInstructor: String
          _tmpInstructor = _stmt.getText(_columnIndexOfInstructor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAudioPath: String?
          if (_stmt.isNull(_columnIndexOfAudioPath)) {
            _tmpAudioPath = null
          } else {
            _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
          }
          val _tmpAudioFileSize: Long
          _tmpAudioFileSize = _stmt.getLong(_columnIndexOfAudioFileSize)
          val _tmpTranscript: String
          _tmpTranscript = _stmt.getText(_columnIndexOfTranscript)
          val _tmpNotesMarkdown: String
          _tmpNotesMarkdown = _stmt.getText(_columnIndexOfNotesMarkdown)
          val _tmpSummaryKeyPoints: String
          _tmpSummaryKeyPoints = _stmt.getText(_columnIndexOfSummaryKeyPoints)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          _item = LectureSession(_tmpId,_tmpTitle,_tmpSubject,_tmpInstructor,_tmpCreatedAt,_tmpDurationSeconds,_tmpAudioPath,_tmpAudioFileSize,_tmpTranscript,_tmpNotesMarkdown,_tmpSummaryKeyPoints,_tmpStatus,_tmpIsFavorite,_tmpTags)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by key without needing a loaded entity. A missing id simply deletes nothing.
   */
  public override suspend fun deleteLectureById(id: Long) {
    val _sql: String = "DELETE FROM lecture_sessions WHERE id = ?"
    // Runs as a write inside a transaction, which is the same mode as the adapter-based writes.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A DELETE produces no result rows, so a single step executes it fully. The number of rows
        // removed is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every LectureSession field is stored as a long, a text
   * value, or a Boolean encoded as a long.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}

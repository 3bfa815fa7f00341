/*
 * Stores the imported project data in a SQLite file under the user's home folder and reads it
 * back, along with team appointments and project archive flags. Each public function opens its own
 * connection through jdbcUrl, creates whatever tables it queries with CREATE TABLE IF NOT EXISTS,
 * and closes the connection before returning, so the database file is the only state they share.
 * Older databases are upgraded in place: ALTER TABLE ADD COLUMN statements run inside try/catch,
 * so a column that already exists is skipped. Multi-step writes (import, archive reconciliation,
 * project deletion) switch off autocommit so their rows are committed together.
 */
package de.norvivio.bauleiter.db

import de.norvivio.bauleiter.excel.AppointmentAssignment
import de.norvivio.bauleiter.excel.CloudProjectArchiveStatus
import de.norvivio.bauleiter.excel.ExcelReadResult
import de.norvivio.bauleiter.excel.Position
import de.norvivio.bauleiter.excel.Project
import de.norvivio.bauleiter.excel.Wohnung
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/**
 * File name of the database inside the folder returned by dbPath.
 */
private const val DB_FILE = "bauleiter.db"

/**
 * Runs on every connection because jdbcUrl calls it; mkdirs returns false when the folder already
 * exists, and that result is ignored, so repeated calls are harmless.
 */
private fun dbPath(): File {
    return File(System.getProperty("user.home"), ".bauleiter").apply { mkdirs() }
}

private fun dbFile(): File = File(dbPath(), DB_FILE)

/**
 * Loads the SQLite JDBC driver class by name so DriverManager can find it. A missing class is
 * swallowed here, so the failure only surfaces later when DriverManager.getConnection throws an
 * SQLException for the URL.
 */
private fun ensureSqliteDriverLoaded() {
    try {
        Class.forName("org.sqlite.JDBC")
    } catch (_: ClassNotFoundException) {
    }
}

/**
 * Used by every function in this file, so each new connection first ensures the folder exists and
 * the driver is loaded.
 */
private fun jdbcUrl(): String {
    ensureSqliteDriverLoaded()
    return "jdbc:sqlite:${dbFile().absolutePath}"
}

/**
 * The four-column primary key allows only one row per project, team e-mail, wohnung and day
 * timestamp. Saving the same combination again overwrites that row instead of adding a second one.
 */
private fun ensureAppointmentTable(conn: Connection) {
    conn.createStatement().use { stmt ->
        stmt.execute(
            """
            CREATE TABLE IF NOT EXISTS appointment (
                project_id INTEGER NOT NULL,
                team_email TEXT NOT NULL,
                team_name TEXT NOT NULL,
                wohnung_id INTEGER NOT NULL,
                date_millis INTEGER NOT NULL,
                start_hour INTEGER,
                start_minute INTEGER,
                end_hour INTEGER,
                end_minute INTEGER,
                position_ids TEXT,
                PRIMARY KEY (project_id, team_email, wohnung_id, date_millis)
            )
            """.trimIndent()
        )
        // Migrate existing DBs: add position_ids column if missing
        try {
            // Fails when position_ids already exists, either because CREATE TABLE just made it or
            // because an earlier run added it. Any exception here is treated as that case and
            // ignored.
            stmt.execute("ALTER TABLE appointment ADD COLUMN position_ids TEXT")
        } catch (_: Exception) {
            // Column already exists
        }
    }
}

/**
 * Writes one ExcelReadResult (the project, its wohnungen and its positionen) in a single
 * transaction and returns the absolute path of the database file. Autocommit is off, so nothing is
 * committed until every row has been written.
 */
fun createTablesAndInsert(result: ExcelReadResult): String {
    val file = dbFile()
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        conn.autoCommit = false
        conn.createStatement().use { stmt ->
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS project (
                    id INTEGER PRIMARY KEY,
                    sheet_name TEXT NOT NULL
                )
                """.trimIndent())
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS wohnung (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    nach_wohnung TEXT NOT NULL,
                    nummer_geschoss TEXT NOT NULL,
                    wohnung_mieter TEXT NOT NULL,
                    anrede TEXT,
                    vorname TEXT,
                    nachname TEXT,
                    typ_telefon TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id)
                )
                """.trimIndent())
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS position (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    wohnung_id INTEGER NOT NULL,
                    position REAL NOT NULL,
                    stueckzahl REAL NOT NULL,
                    raum TEXT NOT NULL,
                    beschreibung TEXT NOT NULL,
                    anschlag TEXT NOT NULL,
                    typ TEXT NOT NULL,
                    innen_breite REAL,
                    innen_hoehe REAL,
                    verbr_links REAL,
                    verbr_oben REAL,
                    verbr_rechts REAL,
                    kopplung TEXT,
                    teilhaber TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id),
                    FOREIGN KEY (wohnung_id) REFERENCES wohnung(id)
                )
                """.trimIndent())
            // Creates the appointment table as part of the import so later appointment queries
            // find it.
            ensureAppointmentTable(conn)
        }

        // Rows are keyed by the ids already present in the ExcelReadResult. Re-importing the same
        // ids replaces those rows, and rows whose ids are missing from the new result stay in
        // place. On the project table, REPLACE deletes the old row and inserts a new one, so any
        // archived or archived_at columns go back to their defaults (0 and NULL).
        val insertProject = conn.prepareStatement("""
            INSERT OR REPLACE INTO project (id, sheet_name) VALUES (?, ?)
            """.trimIndent())
        val insertWohnung = conn.prepareStatement("""
            INSERT OR REPLACE INTO wohnung (id, project_id, nach_wohnung, nummer_geschoss, wohnung_mieter, anrede, vorname, nachname, typ_telefon)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())
        val insertPosition = conn.prepareStatement("""
            INSERT OR REPLACE INTO position (id, project_id, wohnung_id, position, stueckzahl, raum, beschreibung, anschlag, typ, innen_breite, innen_hoehe, verbr_links, verbr_oben, verbr_rechts, kopplung, teilhaber)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent())
        // The statements are closed in finally rather than with use, so all three are closed
        // whether or not an insert throws.
        try {
            insertProject.setLong(1, result.project.id)
            insertProject.setString(2, result.project.sheetName)
            insertProject.executeUpdate()

            for (w in result.wohnungen) {
                insertWohnung.setLong(1, w.id)
                insertWohnung.setLong(2, w.projectId)
                insertWohnung.setString(3, w.nachWohnung)
                insertWohnung.setString(4, w.nummerGeschoss)
                insertWohnung.setString(5, w.wohnungMieter)
                insertWohnung.setString(6, w.anrede)
                insertWohnung.setString(7, w.vorname)
                insertWohnung.setString(8, w.nachname)
                insertWohnung.setString(9, w.typTelefon)
                insertWohnung.executeUpdate()
            }

            for (p in result.positionen) {
                insertPosition.setLong(1, p.id)
                insertPosition.setLong(2, p.projectId)
                insertPosition.setLong(3, p.wohnungId)
                insertPosition.setDouble(4, p.position)
                insertPosition.setDouble(5, p.stueckzahl)
                insertPosition.setString(6, p.raum)
                insertPosition.setString(7, p.beschreibung)
                insertPosition.setString(8, p.anschlag)
                insertPosition.setString(9, p.typ)
                // setObject with Types.DOUBLE lets a null Kotlin Double be stored as SQL NULL.
                // setDouble cannot take a null.
                insertPosition.setObject(10, p.innenBreite, java.sql.Types.DOUBLE)
                insertPosition.setObject(11, p.innenHoehe, java.sql.Types.DOUBLE)
                insertPosition.setObject(12, p.verbrLinks, java.sql.Types.DOUBLE)
                insertPosition.setObject(13, p.verbrOben, java.sql.Types.DOUBLE)
                insertPosition.setObject(14, p.verbrRechts, java.sql.Types.DOUBLE)
                insertPosition.setString(15, p.kopplung)
                insertPosition.setString(16, p.teilhaber)
                insertPosition.executeUpdate()
            }

            // Reached only after every project, wohnung and position row has been written, so a
            // partial import is never committed.
            conn.commit()
        } finally {
            insertProject.close()
            insertWohnung.close()
            insertPosition.close()
        }
    }
    // The path is computed before the connection is opened and returned after it has been closed.
    return file.absolutePath
}

/**
 * Returns every appointment of the project as AppointmentAssignment objects. There is no ORDER BY,
 * so callers must not rely on the row order.
 */
fun loadAppointmentsFromDb(projectId: Long): List<AppointmentAssignment> {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            """
            SELECT team_email, team_name, wohnung_id, date_millis, start_hour, start_minute, end_hour, end_minute, position_ids
            FROM appointment
            WHERE project_id = ?
            """.trimIndent()
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                val out = mutableListOf<AppointmentAssignment>()
                while (rs.next()) {
                    // position_ids is stored as a comma-separated string or NULL.
                    val posIdsStr = rs.getString("position_ids")
                    // Entries that do not parse as numbers are dropped. For example, " 3,5,x"
                    // becomes [3, 5], and NULL becomes an empty list.
                    val posIds = posIdsStr?.split(",")?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()
                    // The time columns are read with getObject so that NULL stays null; getInt
                    // would turn it into 0. They are cast through Number because the driver may
                    // return Integer or Long for INTEGER columns.
                    out.add(
                        AppointmentAssignment(
                            teamEmail = rs.getString("team_email"),
                            teamName = rs.getString("team_name"),
                            wohnungId = rs.getLong("wohnung_id"),
                            dateMillis = rs.getLong("date_millis"),
                            startHour = rs.getObject("start_hour")?.let { (it as Number).toInt() },
                            startMinute = rs.getObject("start_minute")?.let { (it as Number).toInt() },
                            endHour = rs.getObject("end_hour")?.let { (it as Number).toInt() },
                            endMinute = rs.getObject("end_minute")?.let { (it as Number).toInt() },
                            positionIds = posIds
                        )
                    )
                }
                // Returning from inside the inline use blocks still closes the result set, the
                // statement and the connection.
                return out
            }
        }
    }
}

/**
 * Inserts or overwrites an appointment identified by (projectId, teamEmail, wohnungId,
 * dateMillis). Changing any of these four fields creates a new row; the old row is not moved, so
 * it has to be removed separately with deleteAppointmentFromDb.
 */
fun saveAppointmentToDb(projectId: Long, assignment: AppointmentAssignment) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            """
            INSERT OR REPLACE INTO appointment (project_id, team_email, team_name, wohnung_id, date_millis, start_hour, start_minute, end_hour, end_minute, position_ids)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent()
        ).use { stmt ->
            stmt.setLong(1, projectId)
            // team_name is not part of the key, so saving an assignment with a changed name
            // updates the existing row.
            stmt.setString(2, assignment.teamEmail)
            stmt.setString(3, assignment.teamName)
            stmt.setLong(4, assignment.wohnungId)
            stmt.setLong(5, assignment.dateMillis)
            // Each missing time part becomes SQL NULL, so a missing time round-trips as null
            // through loadAppointmentsFromDb.
            assignment.startHour?.let { stmt.setInt(6, it) } ?: stmt.setNull(6, java.sql.Types.INTEGER)
            assignment.startMinute?.let { stmt.setInt(7, it) } ?: stmt.setNull(7, java.sql.Types.INTEGER)
            assignment.endHour?.let { stmt.setInt(8, it) } ?: stmt.setNull(8, java.sql.Types.INTEGER)
            assignment.endMinute?.let { stmt.setInt(9, it) } ?: stmt.setNull(9, java.sql.Types.INTEGER)
            // An empty list is stored as NULL rather than as an empty string. For example, [4, 7]
            // is stored as "4,7". Both forms load back as a list, so the round-trip is stable.
            val posIdsStr = assignment.positionIds.takeIf { it.isNotEmpty() }?.joinToString(",")
            posIdsStr?.let { stmt.setString(10, it) } ?: stmt.setNull(10, java.sql.Types.VARCHAR)
            stmt.executeUpdate()
        }
    }
}

/**
 * Matches only the four key columns; team name, times and position ids in the passed assignment
 * are ignored. If no row matches, nothing is deleted and no error is raised.
 */
fun deleteAppointmentFromDb(projectId: Long, assignment: AppointmentAssignment) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureAppointmentTable(conn)
        conn.prepareStatement(
            "DELETE FROM appointment WHERE project_id = ? AND team_email = ? AND wohnung_id = ? AND date_millis = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.setString(2, assignment.teamEmail)
            stmt.setLong(3, assignment.wohnungId)
            stmt.setLong(4, assignment.dateMillis)
            stmt.executeUpdate()
        }
    }
}

/**
 * Creates the project table if needed and adds the archive columns to databases created before
 * those columns existed. Existing rows get archived = 0 from the column default.
 */
private fun ensureProjectTable(conn: Connection) {
    conn.createStatement().use { stmt ->
        stmt.execute(
            """
            CREATE TABLE IF NOT EXISTS project (
                id INTEGER PRIMARY KEY,
                sheet_name TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Migrate existing DBs: add archive columns if they don't exist yet.
        try { stmt.execute("ALTER TABLE project ADD COLUMN archived INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) { /* already exists */ }
        // archived_at has no default, so rows that existed before the migration have NULL here.
        try { stmt.execute("ALTER TABLE project ADD COLUMN archived_at INTEGER") } catch (_: Exception) { /* already exists */ }
    }
}

/**
 * Turns the current result-set row into a Project. A missing archive column falls back to not
 * archived and no timestamp, instead of failing.
 */
private fun readProjectFromRow(rs: ResultSet): Project {
    val archived = try { rs.getInt("archived") != 0 } catch (_: Exception) { false }
    // getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell a stored 0
    // apart from a missing timestamp.
    val archivedAt = try { rs.getLong("archived_at").let { if (rs.wasNull()) null else it } } catch (_: Exception) { null }
    return Project(rs.getLong("id"), rs.getString("sheet_name"), archived, archivedAt)
}

/**
 * Returns only projects whose archived flag is 0, ordered by ascending id.
 */
fun loadProjectsFromDb(): List<Project> {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        conn.prepareStatement("SELECT id, sheet_name, archived, archived_at FROM project WHERE archived = 0 ORDER BY id")
            .use { stmt ->
                stmt.executeQuery().use { rs ->
                    val out = mutableListOf<Project>()
                    while (rs.next()) {
                        out.add(readProjectFromRow(rs))
                    }
                    return out
                }
            }
    }
}

/**
 * Returns the archived projects, most recently archived first. SQLite sorts NULL as the smallest
 * value, so rows without archived_at come last, and projects with the same timestamp are ordered
 * by id.
 */
fun loadArchivedProjectsFromDb(): List<Project> {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        conn.prepareStatement("SELECT id, sheet_name, archived, archived_at FROM project WHERE archived != 0 ORDER BY archived_at DESC, id")
            .use { stmt ->
                stmt.executeQuery().use { rs ->
                    val out = mutableListOf<Project>()
                    while (rs.next()) {
                        out.add(readProjectFromRow(rs))
                    }
                    return out
                }
            }
    }
}

/**
 * Sets both archive columns for one project. A null archivedAt clears the timestamp. An unknown id
 * updates zero rows without an error.
 */
fun setProjectArchiveStateInDb(projectId: Long, archived: Boolean, archivedAt: Long?) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        conn.prepareStatement("UPDATE project SET archived = ?, archived_at = ? WHERE id = ?").use { stmt ->
            stmt.setInt(1, if (archived) 1 else 0)
            if (archivedAt != null) {
                stmt.setLong(2, archivedAt)
            } else {
                stmt.setNull(2, java.sql.Types.BIGINT)
            }
            stmt.setLong(3, projectId)
            stmt.executeUpdate()
        }
    }
}

/**
 * Syncs the given cloud-side archive state back into the local database.
 */
fun reconcileLocalArchiveFlagsInDb(cloudProjects: List<CloudProjectArchiveStatus>) {
    // Returns before opening a connection when there is nothing to apply.
    if (cloudProjects.isEmpty()) return
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        // All updates run in one transaction: any failure rolls back every update in the batch and
        // the exception is rethrown to the caller. Local projects that are not in the list keep
        // their flags, and cloud ids that have no local row update nothing.
        conn.autoCommit = false
        try {
            conn.prepareStatement("UPDATE project SET archived = ?, archived_at = ? WHERE id = ?").use { stmt ->
                for (cp in cloudProjects) {
                    stmt.setInt(1, if (cp.archived) 1 else 0)
                    if (cp.archivedAt != null) {
                        stmt.setLong(2, cp.archivedAt)
                    } else {
                        stmt.setNull(2, java.sql.Types.BIGINT)
                    }
                    stmt.setLong(3, cp.projectId)
                    stmt.executeUpdate()
                }
            }
            conn.commit()
        } catch (e: Exception) {
            conn.rollback()
            throw e
        }
    }
}

/**
 * Returns the project's position count together with its position ids grouped by wohnung id. For
 * example, rows (id 10, wohnung 1), (11, 1) and (12, 2) give 3 to {1=[10, 11], 2=[12]}. An unknown
 * project gives 0 and an empty map.
 */
fun loadProjectWindowLayoutFromDb(projectId: Long): Pair<Int, Map<Long, List<Long>>> {
    return DriverManager.getConnection(jdbcUrl()).use { conn ->
        // Ensure position table exists so we never query a missing table.
        conn.createStatement().use { stmt ->
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS position (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    wohnung_id INTEGER NOT NULL,
                    position REAL NOT NULL,
                    stueckzahl REAL NOT NULL,
                    raum TEXT NOT NULL,
                    beschreibung TEXT NOT NULL,
                    anschlag TEXT NOT NULL,
                    typ TEXT NOT NULL,
                    innen_breite REAL,
                    innen_hoehe REAL,
                    verbr_links REAL,
                    verbr_oben REAL,
                    verbr_rechts REAL,
                    kopplung TEXT,
                    teilhaber TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id),
                    FOREIGN KEY (wohnung_id) REFERENCES wohnung(id)
                )
                """.trimIndent()
            )
        }

        // ORDER BY wohnung_id, id together with the insertion-ordered linkedMapOf keeps both the
        // map keys and each id list in ascending order.
        conn.prepareStatement(
            """
            SELECT id, wohnung_id
            FROM position
            WHERE project_id = ?
            ORDER BY wohnung_id, id
            """.trimIndent()
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                val byWohnung = linkedMapOf<Long, MutableList<Long>>()
                var total = 0
                while (rs.next()) {
                    total++
                    byWohnung.getOrPut(rs.getLong("wohnung_id")) { mutableListOf() }.add(rs.getLong("id"))
                }
                // total always equals the sum of all list sizes, because each row is counted once
                // and added to exactly one list.
                total to byWohnung
            }
        }
    }
}

/**
 * Deletes a project and everything that refers to it in one transaction. Child tables are cleared
 * before the project row, so no appointment, position or wohnung row is left pointing at a missing
 * project. On any failure the transaction is rolled back and the exception is rethrown.
 */
fun deleteProjectFromDb(projectId: Long) {
    DriverManager.getConnection(jdbcUrl()).use { conn ->
        conn.autoCommit = false
        try {
            conn.prepareStatement("DELETE FROM appointment WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM position WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM wohnung WHERE project_id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.prepareStatement("DELETE FROM project WHERE id = ?").use { stmt ->
                stmt.setLong(1, projectId)
                stmt.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            conn.rollback()
            throw e
        }
    }
}

/**
 * Rebuilds an ExcelReadResult for one project from the database, or returns null if no project row
 * has that id.
 */
fun loadProjectDataFromDb(projectId: Long): ExcelReadResult? {
    return DriverManager.getConnection(jdbcUrl()).use { conn ->
        ensureProjectTable(conn)
        // Ensure wohnung and position tables exist before any query.
        // If missing we would get "no such table" instead of an empty result.
        conn.createStatement().use { stmt ->
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS wohnung (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    nach_wohnung TEXT NOT NULL,
                    nummer_geschoss TEXT NOT NULL,
                    wohnung_mieter TEXT NOT NULL,
                    anrede TEXT,
                    vorname TEXT,
                    nachname TEXT,
                    typ_telefon TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id)
                )
                """.trimIndent()
            )
            stmt.execute(
                """
                CREATE TABLE IF NOT EXISTS position (
                    id INTEGER PRIMARY KEY,
                    project_id INTEGER NOT NULL,
                    wohnung_id INTEGER NOT NULL,
                    position REAL NOT NULL,
                    stueckzahl REAL NOT NULL,
                    raum TEXT NOT NULL,
                    beschreibung TEXT NOT NULL,
                    anschlag TEXT NOT NULL,
                    typ TEXT NOT NULL,
                    innen_breite REAL,
                    innen_hoehe REAL,
                    verbr_links REAL,
                    verbr_oben REAL,
                    verbr_rechts REAL,
                    kopplung TEXT,
                    teilhaber TEXT,
                    FOREIGN KEY (project_id) REFERENCES project(id),
                    FOREIGN KEY (wohnung_id) REFERENCES wohnung(id)
                )
                """.trimIndent()
            )
        }

        // return@use null only leaves the use block. The elvis operator then returns null from the
        // whole function, and the enclosing use still closes the connection.
        val project = conn.prepareStatement("SELECT id, sheet_name, archived, archived_at FROM project WHERE id = ?").use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                readProjectFromRow(rs)
            }
        } ?: return null

        // No ORDER BY is used, so the wohnungen come back in whatever order SQLite returns them.
        val wohnungen = mutableListOf<Wohnung>()
        conn.prepareStatement(
            "SELECT id, project_id, nach_wohnung, nummer_geschoss, wohnung_mieter, anrede, vorname, nachname, typ_telefon FROM wohnung WHERE project_id = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // Blank optional text is read back as null, so an empty string written during
                    // import does not round-trip as an empty string.
                    wohnungen.add(
                        Wohnung(
                            id = rs.getLong("id"),
                            projectId = rs.getLong("project_id"),
                            nachWohnung = rs.getString("nach_wohnung"),
                            nummerGeschoss = rs.getString("nummer_geschoss"),
                            wohnungMieter = rs.getString("wohnung_mieter"),
                            anrede = rs.getString("anrede")?.takeIf { it.isNotBlank() },
                            vorname = rs.getString("vorname")?.takeIf { it.isNotBlank() },
                            nachname = rs.getString("nachname")?.takeIf { it.isNotBlank() },
                            typTelefon = rs.getString("typ_telefon")?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }

        // The positions are read with the same column list as the import's INSERT, so the Position
        // fields match what createTablesAndInsert stored.
        val positionen = mutableListOf<Position>()
        conn.prepareStatement(
            "SELECT id, project_id, wohnung_id, position, stueckzahl, raum, beschreibung, anschlag, typ, innen_breite, innen_hoehe, verbr_links, verbr_oben, verbr_rechts, kopplung, teilhaber FROM position WHERE project_id = ?"
        ).use { stmt ->
            stmt.setLong(1, projectId)
            stmt.executeQuery().use { rs ->
                while (rs.next()) {
                    // The five measurement columns are read with getObject so that NULL becomes
                    // null rather than 0.0. Blank kopplung and teilhaber values become null, as
                    // for the wohnung fields.
                    positionen.add(
                        Position(
                            id = rs.getLong("id"),
                            projectId = rs.getLong("project_id"),
                            wohnungId = rs.getLong("wohnung_id"),
                            position = rs.getDouble("position"),
                            stueckzahl = rs.getDouble("stueckzahl"),
                            raum = rs.getString("raum"),
                            beschreibung = rs.getString("beschreibung"),
                            anschlag = rs.getString("anschlag"),
                            typ = rs.getString("typ"),
                            innenBreite = rs.getObject("innen_breite")?.let { (it as Number).toDouble() },
                            innenHoehe = rs.getObject("innen_hoehe")?.let { (it as Number).toDouble() },
                            verbrLinks = rs.getObject("verbr_links")?.let { (it as Number).toDouble() },
                            verbrOben = rs.getObject("verbr_oben")?.let { (it as Number).toDouble() },
                            verbrRechts = rs.getObject("verbr_rechts")?.let { (it as Number).toDouble() },
                            kopplung = rs.getString("kopplung")?.takeIf { it.isNotBlank() },
                            teilhaber = rs.getString("teilhaber")?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }

        // rawData holds a fixed marker text here, because no spreadsheet content is available when
        // the data comes from the database.
        ExcelReadResult(
            project = project,
            wohnungen = wohnungen,
            positionen = positionen,
            rawData = "Loaded from database"
        )
    }
}

package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file reached through Exposed, with its [Schema] created on open. */
class SqliteDatabase private constructor(private val db: Database) : AutoCloseable {
    /** The tables of a database file and the [version] recorded in its `user_version`. */
    class Schema(val version: Int, val tables: List<Table>, val databaseName: String)

    /** Runs [block], which only reads, in a transaction. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    /** Runs [block] in a transaction that is committed when it returns. */
    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    /** Unregisters the database, so no connection to the file is left. */
    override fun close() {
        TransactionManager.closeAndUnregister(db)
    }

    companion object {
        /** Opens the file at [path], creating it and its folders, the [schema]'s tables and its version. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val database = SqliteDatabase(Database.connect("jdbc:sqlite:$path", driver = "org.sqlite.JDBC"))
            database.write {
                SchemaUtils.create(*schema.tables.toTypedArray())
                // Exposed would run a PRAGMA as a query; this one returns no rows.
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return database
        }
    }
}

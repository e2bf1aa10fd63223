/*
 * Defines the Room database over sessions, points, routes and waypoints at schema version 10, plus
 * the hand-written migrations that bring an older on-device file up to it. build opens either a
 * named file or an in-memory database and registers every migration. Room chains the migrations by
 * their from and to versions, so a version 3 file runs 3→4, 4→5 and so on up to 10. After
 * migrating, the resulting tables must match what Room expects for the entities, or opening fails
 * its schema check.
 */
package com.renvatix.gnsslogger.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a migration from the previous number added in build: no destructive
 * fallback is configured, so Room throws when it finds no path.
 */
@Database(
    entities = [
        SessionEntity::class, PointEntity::class,
        RouteEntity::class, WaypointEntity::class,
    ],
    version = 10,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun logDao(): LogDao
    abstract fun waypointDao(): WaypointDao

    companion object {
        const val NAME = "gnsslogger.db"

        /** Explicit migrations keep logged data safe across schema versions. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            // The empty body still matters, because without a registered 1→2 step Room has no path
            // out of version 1.
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema changes.
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step run against a file that already holds these tables
                // without failing.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sessions` (`id` INTEGER PRIMARY KEY " +
                        "AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` " +
                        "INTEGER)",
                )
                // ON DELETE CASCADE means removing a session row also removes its points, so
                // deleteSessions in LogDao, which touches only sessions, clears them too.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `points` (`id` INTEGER PRIMARY KEY " +
                        "AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `timeMillis` " +
                        "INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT " +
                        "NULL, `altitude` REAL, `mslAltitude` REAL, `horizontalAccuracy` " +
                        "REAL, `verticalAccuracy` REAL, `speed` REAL, `bearing` REAL, FOREIGN " +
                        "KEY(`sessionId`) REFERENCES `sessions`(`id`) ON UPDATE NO ACTION ON " +
                        "DELETE CASCADE )",
                )
                // The index serves per-session point lookups and the cascade when a session is
                // deleted.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_points_sessionId` ON `points` " +
                        "(`sessionId`)",
                )
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `batteryStart` INTEGER")
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `batteryEnd` INTEGER")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a default is given, so every
                // existing point gets segment 0.
                db.execSQL("ALTER TABLE `points` ADD COLUMN `segment` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `routes` (`id` INTEGER PRIMARY KEY " +
                        "AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)",
                )
                // routeId is nullable, so a waypoint may stand alone, while one with a routeId is
                // deleted along with its route through the cascade.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `waypoints` (`id` INTEGER PRIMARY KEY " +
                        "AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, " +
                        "`longitude` REAL NOT NULL, `source` TEXT NOT NULL, `originalText` TEXT, " +
                        "`createdAt` INTEGER NOT NULL, `routeId` INTEGER, `position` INTEGER NOT NULL, " +
                        "FOREIGN KEY(`routeId`) REFERENCES `routes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_waypoints_routeId` ON `waypoints` (`routeId`)")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `screenOnCount` INTEGER")
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `screenOnMillis` INTEGER")
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `fixIntervalMillis` INTEGER")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `sessions` ADD COLUMN `importedFrom` TEXT")
            }
        }

        /**
         * It is declared ahead of MIGRATION_8_9, but source order is irrelevant because Room picks
         * each step by its from and to versions.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `points` ADD COLUMN `pressureHpa` REAL")
            }
        }

        /** Rebuilds `sessions` without the `fixIntervalMillis` column. */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is dropped by rebuilding: create the reduced table, copy the rows,
                // drop the old table, then rename, which frees the name sessions for the rename.
                db.execSQL(
                    "CREATE TABLE `sessions_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                        "NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER, " +
                        "`batteryStart` INTEGER, `batteryEnd` INTEGER, `screenOnCount` " +
                        "INTEGER, `screenOnMillis` INTEGER, `importedFrom` TEXT)",
                )
                // Copying id explicitly keeps every session's key, so points.sessionId values
                // still match after the swap, while fixIntervalMillis values are discarded.
                db.execSQL(
                    "INSERT INTO `sessions_new` (`id`, `startedAt`, `endedAt`, " +
                        "`batteryStart`, `batteryEnd`, `screenOnCount`, `screenOnMillis`, " +
                        "`importedFrom`) SELECT `id`, `startedAt`, `endedAt`, " +
                        "`batteryStart`, `batteryEnd`, `screenOnCount`, `screenOnMillis`, " +
                        "`importedFrom` FROM `sessions`",
                )
                db.execSQL("DROP TABLE `sessions`")
                db.execSQL("ALTER TABLE `sessions_new` RENAME TO `sessions`")
            }
        }

        /**
         * A null name opens an in-memory database that is lost when closed, and any other name
         * opens or creates that file, migrating it if its version is older.
         */
        fun build(context: Context, name: String? = NAME): AppDatabase {
            val builder = if (name != null) {
                Room.databaseBuilder(context, AppDatabase::class.java, name)
            } else {
                Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            }
            return builder
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10)
                .build()
        }
    }
}

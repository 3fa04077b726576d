/*
 * Keeps in SQLite which player UUIDs have redeemed which codes, and answers every question about
 * it through a future. connect opens data.db in the plug-in's data folder on the calling thread
 * and must run before any query. After that, every query goes through run, which executes it on
 * the one executor thread against the single shared connection, so queries never overlap and run
 * in the order they were submitted. disconnect stops taking work, gives queued queries time to
 * finish, then closes the connection.
 */
package com.miledex.redeemCode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DatabaseManager {
    private final RedeemCode plugin;
    // One thread keeps the queries off the main thread and in the order they were asked
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Connection connection;

    public DatabaseManager(RedeemCode plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "data.db"));
            try (Statement statement = connection.createStatement()) {
                // The (uuid, code) primary key allows one row per player and code, and IF NOT
                // EXISTS keeps earlier rows across restarts.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS redemptions (uuid TEXT NOT NULL, code TEXT NOT NULL, PRIMARY KEY (uuid, code))");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to open the database: " + e.getMessage());
        }
    }

    public void disconnect() {
        executor.shutdown();
        try {
            // Queued queries get up to ten seconds before the close; the wait's result is not
            // checked, so the connection is closed either way.
            executor.awaitTermination(10, TimeUnit.SECONDS);
            if (connection != null) {
                connection.close();
            }
        } catch (InterruptedException | SQLException e) {
            plugin.getLogger().severe("Failed to close the database: " + e.getMessage());
        }
    }

    public CompletableFuture<Integer> getGlobalUses(String code) {
        return run("SELECT COUNT(*) FROM redemptions WHERE code = ?", statement -> {
            ResultSet result = statement.executeQuery();
            // COUNT(*) returns one row even with no matches, so an unused code gives 0.
            return result.next() ? result.getInt(1) : 0;
        }, code);
    }

    public CompletableFuture<Boolean> hasRedeemed(UUID uuid, String code) {
        return run("SELECT 1 FROM redemptions WHERE uuid = ? AND code = ?", statement -> statement.executeQuery().next(), uuid.toString(), code);
    }

    // Records the redemption only while the code is under its limit (-1: none), in one statement
    public CompletableFuture<Boolean> addRedemption(UUID uuid, String code, int maxGlobalUses) {
        // ?1, ?2 and ?3 take uuid, code and the limit, run's first three parameters. With a limit
        // of 1 and one row stored, 1 < 1 fails, the SELECT yields no row and the result is false.
        // A player who already has the row also gets false, because OR IGNORE skips the key
        // conflict. The count and the insert are one statement on one thread, so two requests
        // cannot both pass the count.
        return run("INSERT OR IGNORE INTO redemptions (uuid, code) SELECT ?1, ?2 WHERE ?3 = -1 OR (SELECT COUNT(*) FROM redemptions WHERE code = ?2) < ?3",
                statement -> statement.executeUpdate() > 0, uuid.toString(), code, maxGlobalUses);
    }

    public CompletableFuture<Boolean> removeRedemption(UUID uuid, String code) {
        return run("DELETE FROM redemptions WHERE uuid = ? AND code = ?", statement -> statement.executeUpdate() > 0, uuid.toString(), code);
    }

    // Runs the statement on the database thread; a failure is logged and fails the future
    private <T> CompletableFuture<T> run(String sql, Query<T> query, Object... params) {
        // Parameters bind in order from index 1. The statement and any result set close when the
        // block ends, so query must read its results before it returns.
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return query.apply(statement);
            } catch (SQLException e) {
                plugin.getLogger().severe("Database error: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, executor);
    }

    /**
     * Works like a function from statement to result, but may throw SQLException, which run turns
     * into a failed future.
     */
    private interface Query<T> {
        T apply(PreparedStatement statement) throws SQLException;
    }
}

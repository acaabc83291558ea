/*
 * Wraps one MySQL JDBC connection together with a shared Statement and the most recent
 * PreparedStatement. Callers open the connection, either from DBConfigUtil settings or from
 * explicit arguments, and call openCursor before query, update or any batch method. They release
 * resources with closeCursor and then close. Until openCursor sets stmt, the statement methods
 * throw NullPointerException. The transaction methods turn auto-commit off, and turn it back on
 * after a commit or rollback.
 */
package com.zalnorix.ehome.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DB {

    private Connection con;

    private Statement stmt;

    private PreparedStatement preparedStatement;

    /**
     * This is built with every DB, so the config file is read even when only the explicit
     * open(...) is used.
     */
    private DBConfigUtil dbConfigUtil = new DBConfigUtil();

    public DB() {
    }

    public boolean init(String dbServer, int dbPort, String dbName, String user, String password) throws SQLException,
        ClassNotFoundException {
        Class.forName("org.gjt.mm.mysql.Driver");
        con = DriverManager.getConnection("jdbc:mysql://" + dbServer + ":" + dbPort + "/" + dbName
            + "?jdbcCompliantTruncation=false&noDatetimeStringSync=true", user, password);
        if (con != null) {
            return true;
        }
        return false;
    }

    public void open() throws SQLException, ClassNotFoundException {
        init(dbConfigUtil.getHost(), dbConfigUtil.getPort(), dbConfigUtil.getEHomeDB(), dbConfigUtil.getUser(),
            dbConfigUtil.getPassword());
    }

    public void open(String dbServer, int dbPort, String dbName, String user, String password) throws SQLException,
        ClassNotFoundException {
        init(dbServer, dbPort, dbName, user, password);
    }

    public void openCursor() throws SQLException {
        stmt = con.createStatement();
    }

    public void openCursor(int resultSetType, int resultSetConcurrency) throws SQLException, ClassNotFoundException {
        stmt = con.createStatement(resultSetType, resultSetConcurrency);
    }

    public void closeCursor() throws SQLException {
        if (stmt != null) {
            stmt.close();
        }
    }

    /**
     * This closes the latest prepared statement and the connection, but stmt is closed only by
     * closeCursor.
     */
    public void close() throws SQLException {
        if (null != preparedStatement) {
            preparedStatement.close();
        }
        if (con != null) {
            con.close();
        }
    }

    public void beginTransaction() throws SQLException {
        con.setAutoCommit(false);
    }

    public void commitTransaction() throws SQLException {
        con.commit();
        // Auto-commit is restored so that later updates outside a transaction commit at once.
        con.setAutoCommit(true);
    }

    public void rollbackTransaction() throws SQLException {
        con.rollback();
        con.setAutoCommit(true);
    }

    public ResultSet query(String sql) throws SQLException {
        return stmt.executeQuery(sql);
    }

    public boolean update(String sql) throws SQLException {
        // The result is true only when at least one row changed, so an UPDATE that matches no rows
        // returns false.
        if (stmt.executeUpdate(sql) > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public PreparedStatement preparedUpdate(String sql) throws SQLException {
        // Each call replaces the field, so close() closes only the latest prepared statement.
        preparedStatement = con.prepareStatement(sql);
        return preparedStatement;
    }

    public void clearBatch() throws SQLException {
        stmt.clearBatch();
    }

    public void addBatch(String sql) throws SQLException {
        stmt.addBatch(sql);
    }

    public boolean commitBatch() throws SQLException {
        int[] counts = stmt.executeBatch();
        if (counts.length >= 0) {
            return true;
        }
        else {
            return false;
        }
    }
}

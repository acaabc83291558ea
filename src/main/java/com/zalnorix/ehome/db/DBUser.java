/*
 * Builds SQL for the User table from UserSchema objects and runs it through a shared DB, whose
 * cursor must already be open. SchemaReflect supplies the column names and values and converts
 * rows back into schemas. getInfo, getSchema, getCount and preFetch each replace the rs field, and
 * both fetch methods read from it. A listing therefore calls preFetch and then fetch, with no
 * other query in between. update and delete find rows by ID, while getSchema matches the user
 * column.
 */
package com.zalnorix.ehome.db;

import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.SchemaReflect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DBUser {
    private DB db;
    /**
     * The last result set, shared by every query method in this class.
     */
    private ResultSet rs;

    public DBUser(DB db) {
        this.db = db;
    }

    public boolean insert(UserSchema schema) throws SQLException, IllegalAccessException {
        boolean success = false;
        StringBuffer strSql =
            new StringBuffer("insert into User (" + SchemaReflect.getColumnNameList(schema) + ") values(" + SchemaReflect.getColumnValueList(schema, ",") + ")");
        success = db.update(strSql.toString());

        return success;
    }

    public boolean delete(int id) throws SQLException {
        boolean success = false;

        StringBuffer strSql = new StringBuffer("delete from User where id=" + id);
        success = db.update(strSql.toString());

        return success;
    }

    public boolean update(UserSchema schema) throws SQLException, IllegalAccessException {
        boolean success = false;

        String columnNameList = SchemaReflect.getColumnNameList(schema);
        // Values are joined with "~", unlike the names, and split into a list that pairs with the
        // names by index.
        String columnValueList = SchemaReflect.getColumnValueList(schema, "~");

        StringTokenizer nameTokens = new StringTokenizer(columnNameList, ",");
        Vector<String> columnNames = new Vector();
        while (nameTokens.hasMoreTokens()) {
            columnNames.add(nameTokens.nextToken());
        }

        StringTokenizer valueTokens = new StringTokenizer(columnValueList, "~");
        Vector<String> columnValues = new Vector();
        while (valueTokens.hasMoreTokens()) {
            columnValues.add(valueTokens.nextToken());
        }

        String updateFields = "";
        // The loop starts at 0, so every pair is written. Names a,b,c with values x~y~z give
        // a=x,b=y,c=z before the trailing comma is removed.
        for (int i = 0; i < columnNames.size(); i++) {
            updateFields = updateFields + columnNames.elementAt(i) + "=" + columnValues.elementAt(i) + ",";
        }

        // With no columns updateFields is empty, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        updateFields = updateFields.substring(0, updateFields.length() - 1);

        StringBuffer strSql = new StringBuffer("update User set " + updateFields + " where id=" + schema.ID);
        success = db.update(strSql.toString());

        return success;
    }

    public UserSchema getInfo(int id) throws SQLException, IllegalAccessException, InstantiationException {
        UserSchema schema = null;

        StringBuffer strSql = new StringBuffer("select * from User where id=" + id);
        rs = db.query(strSql.toString());

        schema = (UserSchema) SchemaReflect.getSchemaValueFromeRS(new UserSchema(), rs, 0);

        return schema;
    }

    public UserSchema getSchema(String userId) throws SQLException, IllegalAccessException, InstantiationException {
        UserSchema schema = null;

        // 转义反斜杠和单引号，防止拼接到SQL中被注入
        String safeUserId = userId == null ? null : userId.replace("\\", "\\\\").replace("'", "''");
        // When userId is null, string concatenation writes the text null between the quotes.
        StringBuffer strSql = new StringBuffer("select * from User where user=" + "'" + safeUserId + "'");
        rs = db.query(strSql.toString());

        // Position 0 converts the first row of the result.
        schema = (UserSchema) SchemaReflect.getSchemaValueFromeRS(new UserSchema(), rs, 0);

        return schema;
    }

    public int getCount(String condition) throws SQLException {
        int totalRecords = -1;

        StringBuffer strSql = new StringBuffer("select count(*) from User where " + condition);
        rs = db.query(strSql.toString());

        // -1 is returned only when the count query yields no row.
        if (rs.next()) {
            totalRecords = rs.getInt(1);
        }

        return totalRecords;
    }

    public boolean preFetch(String condition) throws SQLException {
        boolean dataExist = false;

        StringBuffer strSql = new StringBuffer("select * from User where " + condition);
        try {
            rs = db.query(strSql.toString());
            // The result is true whenever the query runs, even with zero matching rows, and a
            // failed query is rethrown.
            dataExist = true;
        }
        catch (SQLException e) {
            dataExist = false;
            throw e;
        }

        return dataExist;
    }

    public UserSchema fetch(int position) throws SQLException, IllegalAccessException, InstantiationException {
        UserSchema schema = null;

        // Reads from the rs left by the last query, normally the one from preFetch.
        schema = (UserSchema) SchemaReflect.getSchemaValueFromeRS(new UserSchema(), rs, position);

        return schema;
    }

    public Vector fetch(int fromIndex, int toIndex) throws SQLException, IllegalAccessException, InstantiationException {
        Vector vSchema = null;

        // The range is passed as given to SchemaReflect over the same rs.
        vSchema = SchemaReflect.getSchemaVectorFromeRS(new UserSchema(), rs, fromIndex, toIndex);

        return vSchema;
    }
}

/*
 * Maps schema objects to SQL text and back through their public non-static fields, whose names
 * must match column names. It builds a comma-separated column list and a value list with quoted
 * strings, and fills schemas from ResultSet rows by column name. getSchemaVectorFromeRS reads a
 * run of rows into new instances of the schema's class.
 */
package com.zalnorix.ehome.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class SchemaReflect {

	// schema的公共实例字段，按声明顺序
	private static Vector getColumns(Object schema) {
		Vector columns = new Vector();
		// getFields also returns public fields inherited from superclasses.
		Field[] fields = schema.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (!Modifier.isStatic(fields[i].getModifiers())) {
				columns.add(fields[i]);
			}
		}
		return columns;
	}

	public static String getColumnNameList(Object schema) {
		Vector columns = getColumns(schema);
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				list.append(",");
			}
			list.append(((Field) columns.elementAt(i)).getName());
		}
		return list.toString();
	}

	// 字段值作为SQL常量，字符串加引号并转义
	public static String getColumnValueList(Object schema, String separator)
			throws IllegalAccessException {
		Vector columns = getColumns(schema);
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				list.append(separator);
			}
			Field field = (Field) columns.elementAt(i);
			Object value = field.get(schema);
			if (field.getType() == String.class) {
				String s = value == null ? "" : value.toString();
				// Backslashes and single quotes are doubled, e.g. O'Brien\x becomes 'O''Brien\\x';
				// a null string becomes '' and a null of any other type appends null.
				list.append("'" + s.replace("\\", "\\\\").replace("'", "''") + "'");
			} else {
				list.append(value);
			}
		}
		return list.toString();
	}

	// 用结果集中第position行（从0开始）填充schema，没有该行时返回null
	public static Object getSchemaValueFromeRS(Object schema, ResultSet rs,
			int position) throws SQLException, IllegalAccessException {
		boolean found;
		// Forward-only sets can only step with next, so position + 1 steps are taken from wherever
		// the cursor is now; scrollable sets jump there with absolute, which counts from 1.
		if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
			found = true;
			for (int i = 0; i <= position && found; i++) {
				found = rs.next();
			}
		} else {
			found = rs.absolute(position + 1);
		}
		if (!found) {
			return null;
		}
		Vector columns = getColumns(schema);
		for (int i = 0; i < columns.size(); i++) {
			Field field = (Field) columns.elementAt(i);
			// Only int fields are read as numbers; every other field is set from getString, with a
			// SQL NULL stored as an empty string.
			if (field.getType() == int.class) {
				field.setInt(schema, rs.getInt(field.getName()));
			} else {
				String value = rs.getString(field.getName());
				field.set(schema, value == null ? "" : value);
			}
		}
		return schema;
	}

	public static Vector getSchemaVectorFromeRS(Object schema, ResultSet rs,
			int from, int to) throws SQLException, IllegalAccessException,
			InstantiationException {
		Vector vector = new Vector();
		for (int i = from; i < to; i++) {
			// A new instance per row through the no-argument constructor; the loop stops at the
			// first missing row, so fewer than to - from rows may come back, and from >= to gives
			// an empty vector.
			Object row = getSchemaValueFromeRS(schema.getClass().newInstance(), rs, i);
			if (row == null) {
				break;
			}
			vector.add(row);
		}
		return vector;
	}
}

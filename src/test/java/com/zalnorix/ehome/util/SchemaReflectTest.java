/*
 * Checks that SchemaReflect lists a schema's fields in declaration order without serialVersionUID,
 * and renders SQL values with numbers bare and strings quoted, doubling ' and \, and giving '' for
 * null or unset strings and '0' for the unset NeedNotify.
 */
package com.zalnorix.ehome.util;

import static org.junit.Assert.*;

import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.UserSchema;

import org.junit.Test;

public class SchemaReflectTest {
	@Test
	public void columnNamesAndSqlValuesInDeclarationOrder() throws Exception {
		ChildUserSchema c = new ChildUserSchema();
		c.ID = 5;
		c.ParentUserID = 7;
		c.User = "O'Brien\\x";
		c.Email = null;
		assertEquals("ID,ParentUserID,User,Password,Email,NeedNotify", SchemaReflect.getColumnNameList(c));
		assertEquals("5~7~'O''Brien\\\\x'~''~''~'0'", SchemaReflect.getColumnValueList(c, "~"));

		String userColumns = SchemaReflect.getColumnNameList(new UserSchema());
		assertTrue(userColumns.startsWith("ID,User,EnterpriseUserID,Password,"));
		assertTrue(userColumns.endsWith(",RegistrationDate,ExpiredDate,Capacity,Memo"));
		assertFalse(userColumns.contains("serialVersionUID"));
	}
}

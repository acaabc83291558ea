/*
 * Tests BLChildUser's insert, update, lookup, delete and login results for child accounts whose
 * parents come from BLUserTest's newUser. Each child's ID is recorded, and after each test the
 * children are deleted before the parents are.
 */
package com.zalnorix.ehome.bl;

import static org.junit.Assert.*;

import com.zalnorix.ehome.schema.ChildUserSchema;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MiscTool;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// BLChildUser against the shared MariaDB, under parents that BLUserTest's helper makes
public class BLChildUserTest {
	private final BLChildUser bl = new BLChildUser();
	/**
	 * Used only for its newUser and deleteRows, which create and remove the parent rows.
	 */
	private final BLUserTest parents = new BLUserTest();
	private final Vector<Integer> created = new Vector<Integer>();

	ChildUserSchema newChild(UserSchema parent) throws Exception {
		ChildUserSchema c = new ChildUserSchema();
		c.ParentUserID = parent.ID;
		// A quote in the name and a backslash in the password exercise quoting on insert, lookup
		// and login.
		c.User = BLUserTest.unique("kid'");
		c.Password = "k\\pw";
		c.Email = c.User + "@mail.example";
		assertTrue(bl.insert(c));
		// insert returns only a boolean, so the ID is read back by parent ID and name.
		c.ID = bl.getSchema(parent.ID, c.User).ID;
		created.add(c.ID);
		return c;
	}

	@After
	public void deleteRows() throws Exception {
		for (int id : created) {
			bl.delete(id);
		}
		parents.deleteRows();
	}

	@Test
	public void insertUpdateSelectDelete() throws Exception {
		UserSchema parent = parents.newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		ChildUserSchema c = newChild(parent);
		newChild(parent);
		assertTrue(bl.userExists(c));
		String where = "ParentUserID=" + parent.ID;
		// Both children belong to a parent created in this test, so the count is exactly 2.
		assertEquals(2, bl.getCount(where));
		assertEquals(2, bl.select(where).size());

		c.Password = "new";
		c.NeedNotify = "1";
		assertTrue(bl.update(c));
		ChildUserSchema stored = bl.getSchema(c.ID);
		assertEquals(c.User, stored.User);
		assertEquals("new", stored.Password);
		assertEquals("1", stored.NeedNotify);
		assertEquals(parent.ID, stored.ParentUserID);

		// After the delete, lookups by ID and by parent plus name both return null, and one
		// sibling remains.
		assertTrue(bl.delete(c.ID));
		assertFalse(bl.userExists(c));
		assertNull(bl.getSchema(c.ID));
		assertNull(bl.getSchema(parent.ID, c.User));
		assertEquals(1, bl.getCount(where));
	}

	@Test
	public void loginStatuses() throws Exception {
		UserSchema parent = parents.newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		// The parent's expiry is yesterday, so its child's login reports PARENT_EXPIRED even
		// though the child itself is valid.
		UserSchema expired = parents.newUser(MiscTool.getToday(), MiscTool.getFutureDay(-1));
		ChildUserSchema c = newChild(parent);
		assertEquals(BLChildUser.LOGIN_SUCCESS, bl.login(c));
		assertEquals(BLChildUser.PARENT_EXPIRED, bl.login(newChild(expired)));

		ChildUserSchema wrong = new ChildUserSchema();
		wrong.ParentUserID = parent.ID;
		wrong.User = c.User;
		wrong.Password = "other";
		// Each case changes one thing: the wrong password, then a name unknown under an existing
		// parent, then parent ID -1, which no parent has.
		assertEquals(BLChildUser.PASSWORD_NOT_CORRECT, bl.login(wrong));
		wrong.User = BLUserTest.unique("nobody");
		assertEquals(BLChildUser.USER_NOT_EXIST, bl.login(wrong));
		wrong.ParentUserID = -1;
		assertEquals(BLChildUser.PARENT_NOT_EXIST, bl.login(wrong));
	}
}

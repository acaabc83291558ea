/*
 * Tests BLUser against the configured database. It covers login results, hashing of passwords and
 * rehashing of plain stored ones, CRUD with quoting, and the overloads that take explicit
 * connection parameters. It also covers connection release after failed inserts, batch cards
 * written to an .xls sheet, and the mail for an online payment sent through a local GreenMail SMTP
 * server. Bill numbering and the case of no JDBC driver are tested too. Each test inserts rows
 * with random names and records their IDs in created for deleteRows; BLChildUserTest reuses
 * unique, newUser and deleteRows.
 */
package com.zalnorix.ehome.bl;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalnorix.ehome.db.DB;
import com.zalnorix.ehome.db.DBConfigUtil;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MiscTool;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Test;

// BLUser against the shared MariaDB: each test makes its own rows (random names) and deletes them
public class BLUserTest {
	private final BLUser bl = new BLUser();
	private final DBConfigUtil conf = new DBConfigUtil();
	/**
	 * Some tests also add IDs found by a query in a finally block, so rows are removed even when
	 * an assertion fails first.
	 */
	private final Vector<Integer> created = new Vector<Integer>();

	static String unique(String prefix) {
		// A random long in base 36 adds up to 13 characters after the prefix.
		return prefix + Long.toString(Math.abs(new Random().nextLong()), 36);
	}

	// a user of the given dates, inserted as a caller does, read back for its ID
	UserSchema newUser(String registrationDate, String expiredDate) throws Exception {
		UserSchema s = new UserSchema();
		s.User = unique("u");
		// A quote and a backslash in the password exercise quoting in SQL and hashing on login.
		s.Password = "pw'\\1";
		s.Email = s.User + "@mail.example";
		s.RegistrationDate = registrationDate;
		s.ExpiredDate = expiredDate;
		s.Capacity = 100;
		assertTrue(bl.insert(s));
		s.ID = bl.getSchema(s.User).ID;
		created.add(s.ID);
		return s;
	}

	@After
	public void deleteRows() throws Exception {
		for (int id : created) {
			bl.delete(id);
		}
	}

	@Test
	public void loginStatuses() throws Exception {
		UserSchema ok = newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		// Registered 60 days ago and expired yesterday, so login gives EXPIRED_ERROR.
		UserSchema expired = newUser(MiscTool.getFutureDay(-60), MiscTool.getFutureDay(-1));
		// All-zero dates give NOT_INITIALIZED on login.
		UserSchema fresh = newUser("0000-00-00", "0000-00-00");
		assertEquals(BLUser.LOGIN_SUCCESS, bl.login(ok));
		assertEquals(BLUser.EXPIRED_ERROR, bl.login(expired));
		assertEquals(BLUser.NOT_INITIALIZED, bl.login(fresh));
		UserSchema wrong = new UserSchema();
		wrong.User = ok.User;
		wrong.Password = "other";
		assertEquals(BLUser.PASSWORD_NOT_CORRECT, bl.login(wrong));
		wrong.User = unique("nobody");
		assertEquals(BLUser.USER_NOT_EXITST, bl.login(wrong));

		// The two-argument login returns the stored user, or null on a wrong password.
		assertEquals(ok.ID, bl.login(ok.User, ok.Password).ID);
		assertNull(bl.login(ok.User, "other"));

		// 密码只存散列；旧账号的明文密码照样能登录，登录后换成散列
		UserSchema stored = bl.getSchema(ok.ID);
		assertFalse(stored.Password.contains(ok.Password));
		// Writing the plain password back makes this row look like an old unhashed account.
		stored.Password = ok.Password;
		bl.update(stored);
		wrong.User = ok.User;
		assertEquals(BLUser.PASSWORD_NOT_CORRECT, bl.login(wrong));
		assertEquals(BLUser.LOGIN_SUCCESS, bl.login(ok));
		assertFalse(bl.getSchema(ok.ID).Password.contains(ok.Password));
		// A second login checks against the new hash.
		assertEquals(BLUser.LOGIN_SUCCESS, bl.login(ok));
	}

	@Test
	public void changePassword() throws Exception {
		UserSchema u = newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		// A wrong old password is refused, and the real one still works on the next call.
		assertEquals(BLUser.PASSWORD_NOT_CORRECT, bl.changePassword(u.User, "other", "new"));
		assertEquals(BLUser.CHANGE_PASSWORD_SUCCESS, bl.changePassword(u.User, u.Password, "new'pw"));
		u.Password = "new'pw";
		assertEquals(BLUser.LOGIN_SUCCESS, bl.login(u));
		assertFalse(bl.getSchema(u.ID).Password.contains(u.Password));
	}

	@Test
	public void upgradeStoresCapacityAndExpiredDate() throws Exception {
		UserSchema u = newUser(MiscTool.getToday(), MiscTool.getFutureDay(-1));
		// The account expired yesterday, yet the new expiry is 365 days from today and login
		// succeeds again.
		bl.upgrade(u.User, 500, 365);
		UserSchema stored = bl.getSchema(u.ID);
		assertEquals(500, stored.Capacity);
		assertEquals(MiscTool.getFutureDay(365), stored.ExpiredDate);
		assertEquals(BLUser.LOGIN_SUCCESS, bl.login(u));
	}

	@Test
	public void insertUpdateSelectDelete() throws Exception {
		UserSchema u = newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		assertTrue(bl.userExists(u) && bl.userExists(u.User) && bl.userExists(u.ID));
		assertTrue(bl.emailExists(u.Email));
		assertFalse(bl.isExpired(u.User) || bl.isExpired(u.ID));

		// A quote, a backslash, a newline and CJK characters must survive the update unchanged.
		u.Memo = "it's C:\\home\n第二行";
		u.ExpiredDate = MiscTool.getFutureDay(-1);
		assertTrue(bl.update(u));
		UserSchema byId = bl.getSchema(u.ID);
		assertEquals(u.Memo, byId.Memo);
		assertEquals(u.Password, byId.Password);
		// The expiry moved to yesterday, so isExpired is true by name and by ID.
		assertTrue(bl.isExpired(u.User) && bl.isExpired(u.ID));

		String where = "Email='" + u.Email + "'";
		assertEquals(1, bl.getCount(where));
		Vector<UserSchema> rows = bl.select(where);
		assertEquals(1, rows.size());
		assertEquals(u.User, rows.elementAt(0).User);

		assertTrue(bl.delete(u.ID));
		assertFalse(bl.userExists(u.ID) || bl.userExists(u.User) || bl.emailExists(u.Email));
		assertNull(bl.getSchema(u.ID));
		// select returns null, not an empty vector, when no row matches.
		assertNull(bl.select(where));
		assertEquals(0, bl.getCount(where));
	}

	// the server's open connections, read over a connection of its own
	static int connections() throws Exception {
		// Uses a connection of its own, which is included in the count; the value is the second
		// column of the status row.
		DB db = new DB();
		db.open();
		db.openCursor();
		ResultSet rs = db.query("SHOW STATUS LIKE 'Threads_connected'");
		rs.next();
		int n = rs.getInt(2);
		db.close();
		return n;
	}

	// an insert that fails (its ID is taken) still closes its connection
	@Test
	public void failedInsertClosesItsConnection() throws Exception {
		UserSchema u = newUser(MiscTool.getToday(), MiscTool.getFutureDay(30));
		int before = connections();
		for (int i = 0; i < 20; i++) {
			try {
				// u still carries its ID, so each insert fails; fail() throws AssertionError,
				// which the SQLException catch does not swallow.
				bl.insert(u);
				fail();
			} catch (SQLException e) {
			}
		}
		// Allows a margin of 10 for other clients; 20 unreleased connections would exceed it.
		assertTrue(connections() < before + 10);
	}

	@Test
	public void explicitConnectionForms() throws Exception {
		// Connection settings from DBConfigUtil, passed explicitly to each overload under test.
		String h = conf.getHost(), db = conf.getEHomeDB(), user = conf.getUser(), pwd = conf.getPassword();
		int port = conf.getPort();
		UserSchema u = new UserSchema();
		u.User = unique("x");
		u.Email = u.User + "@mail.example";
		assertTrue(bl.insert(h, port, db, user, pwd, u));
		assertTrue(bl.userExists(h, port, db, user, pwd, u.User));
		UserSchema stored = bl.getSchema(h, port, db, user, pwd, u.User);
		// Recorded at once so that deleteRows removes the row even if a later assertion fails.
		created.add(stored.ID);
		stored.Capacity = 42;
		assertTrue(bl.update(h, port, db, user, pwd, stored));
		String where = "User='" + u.User + "'";
		assertEquals(1, bl.getCount(h, port, db, user, pwd, where));
		assertEquals(42, bl.select(h, port, db, user, pwd, where).elementAt(0).Capacity);
		assertFalse(bl.userExists(h, port, db, user, pwd, unique("nobody")));
	}

	@Test
	public void insertCardBatchWritesExcel() throws Exception {
		// Start lies between 1,000,000,000 and 1,999,999,999, so start + 2 stays below the int
		// maximum of 2,147,483,647 and every name has ten digits.
		int start = 1000000000 + new Random().nextInt(1000000000);
		File xls = File.createTempFile("cards", ".xls");
		xls.deleteOnExit();
		try {
			// Both ends of the range are included: three cards of capacity 300.
			assertTrue(bl.insert(conf.getHost(), conf.getPort(), conf.getEHomeDB(), conf.getUser(),
					conf.getPassword(), start, start + 2, 300, xls));
			HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(xls)).getSheetAt(0);
			assertEquals("用户名", sheet.getRow(0).getCell((short) 0).getStringCellValue());
			// getLastRowNum counts from 0, so a header plus three cards gives 3.
			assertEquals(3, sheet.getLastRowNum());
			for (int i = 0; i < 3; i++) {
				HSSFRow row = sheet.getRow(i + 1);
				String name = row.getCell((short) 0).getStringCellValue();
				assertEquals((start + i) + "", name);
				String password = row.getCell((short) 1).getStringCellValue();
				UserSchema u = bl.login(name, password);
				assertNotNull(u);
				// The plain password appears only in the sheet, never in the stored Password or
				// Memo.
				assertFalse(u.Password.contains(password) || u.Memo.contains(password));
				created.add(u.ID);
				assertEquals(300, (int) row.getCell((short) 2).getNumericCellValue());
				assertEquals(u.ID, (int) row.getCell((short) 3).getNumericCellValue());
				assertEquals(300, u.Capacity);
			}
		} finally {
			// The names are all ten digits long, so comparing them as strings orders them like
			// numbers; the cards are found even if the loop stopped before recording them.
			Vector<UserSchema> rows = bl.select("User>='" + start + "' AND User<='" + (start + 2) + "' AND Capacity=300");
			for (int i = 0; rows != null && i < rows.size(); i++) {
				if (!created.contains(rows.elementAt(i).ID)) {
					created.add(rows.elementAt(i).ID);
				}
			}
		}
	}

	@Test
	public void onlinePaymentMailsTheNewAccount() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// Port 0 yields a free port, which is released so that GreenMail can bind it.
		int port = socket.getLocalPort();
		socket.close();
		GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// The login name and password match the sender and password passed to
		// getUserByOnlinePayment, so SMTP authentication succeeds.
		greenMail.setUser("service@127.0.0.1", "service", "secret");
		greenMail.start();
		// MailUtil.send reads these ahead of its host argument, so a sender built on it reaches
		// the local server instead of smtp.mail.example.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", port + "");
		String email = unique("buyer") + "@mail.example";
		try {
			// Buys a 200-unit account for this address under order number order-77.
			UserSchema u = bl.getUserByOnlinePayment(200, email, "order-77", "smtp.mail.example", "service", "secret");
			assertNotNull(u);
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage mail = greenMail.getReceivedMessages()[0];
			assertEquals(email, mail.getAllRecipients()[0].toString());
			String body = (String) mail.getContent();
			// The body must carry the new name, the plain password and the order number; it is
			// also the assertion message on failure.
			assertTrue(body, body.contains(u.User) && body.contains(u.Password) && body.contains("order-77"));

			UserSchema stored = bl.getSchema(u.ID);
			assertEquals(u.User, stored.User);
			assertEquals(200, stored.Capacity);
			assertFalse(stored.Password.contains(u.Password) || stored.Memo.contains(u.Password));
			// An account created by payment starts uninitialised, so login gives NOT_INITIALIZED.
			assertEquals(BLUser.NOT_INITIALIZED, bl.login(u));
		} finally {
			// Cleared so that later tests do not send to the stopped server.
			System.clearProperty("mail.smtp.host");
			System.clearProperty("mail.smtp.port");
			greenMail.stop();
			Vector<UserSchema> rows = bl.select("Email='" + email + "'");
			for (int i = 0; rows != null && i < rows.size(); i++) {
				created.add(rows.elementAt(i).ID);
			}
		}
	}

	@Test
	public void billNumbersAreConsecutive() {
		int first = bl.getAvailableBillNo();
		assertTrue(first > 0);
		// Each call hands out the next number.
		assertEquals(first + 1, bl.getAvailableBillNo());
	}

	// the connection fails when no JDBC driver is registered: the bill number is -1 and the purchase null
	@Test
	public void unreachableDatabase() throws Exception {
		// Loading the driver class runs its static registration now, so it cannot register itself
		// after the drivers are removed.
		Class.forName("org.gjt.mm.mysql.Driver");
		List<Driver> drivers = Collections.list(DriverManager.getDrivers());
		for (Driver d : drivers) {
			// With every driver gone, DriverManager cannot open a connection.
			DriverManager.deregisterDriver(d);
		}
		try {
			assertEquals(-1, bl.getAvailableBillNo());
			assertNull(bl.getUserByOnlinePayment(100, "b@mail.example", "1", "127.0.0.1", "s", "p"));
		} finally {
			// Registered again in finally so later tests can still connect.
			for (Driver d : drivers) {
				DriverManager.registerDriver(d);
			}
		}
	}
}

/*
 * Business logic for main user accounts: creation (single, batch with a spreadsheet of generated
 * credentials, and online purchase with a mailed notice), updates, lookups, login, expiry checks
 * and counter allocation. Every database method opens a fresh DB connection, wraps it in a DBUser
 * and closes cursor and connection in finally. The overloads that take host, port, name, user and
 * password connect to that database instead of the default one. The insert paths hash passwords
 * with MiscTool just before writing, while update writes the schema as given. select returns null
 * when nothing matches, and the existence, expiry and login checks build on that.
 */
package com.zalnorix.ehome.bl;

import com.zalnorix.ehome.db.DB;
import com.zalnorix.ehome.db.DBUser;
import com.zalnorix.ehome.schema.UserSchema;
import com.zalnorix.ehome.util.MailUtil;
import com.zalnorix.ehome.util.MiscTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class BLUser {
	/**
	 * Status codes returned by login and changePassword; changePassword passes login's code
	 * through when the old password is rejected.
	 */
	public final static int LOGIN_SUCCESS=0;//登录成功 
	public final static int USER_NOT_EXITST=1;//用户名不存在
	public final static int PASSWORD_NOT_CORRECT=3;

	public final static int EXPIRED_ERROR=5;//帐号过期
	public final static int CHANGE_PASSWORD_SUCCESS=7;//修改密码成功
	public final static int CHANGE_PASSWORD_FAILED=9;//修改密码失败

	public final static int NOT_INITIALIZED=11;//用户还未初始化
	public final static int EMAIL_NOT_INITIALIZED=13;//e-mail地址尚未初始化
	
	/**
	 * Assigned a new MailUtil on each getUserByOnlinePayment call.
	 */
	private MailUtil mailUtil;

	public BLUser() {
	}
	
	//转义SQL字符串常量中的特殊字符
	static String escapeSql(String value){
		// Doubles each backslash and each single quote so the value can sit inside '...' in a
		// where string: O'Neil becomes O''Neil and a\b becomes a\\b. A null value stays null and
		// concatenates as the text null.
		if(value==null){
			return null;
		}
		return value.replace("\\","\\\\").replace("'","''");
	}
	
	//把Schema类型的对象插入到数据库的函数，flag代表是否插入成功
	public boolean insert(UserSchema userSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		String password=userSchema.Password;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBUser dbUser=new DBUser(db);
			userSchema.Password=MiscTool.hashPassword(password);//数据库里只存密码的散列，调用者的schema仍是明文
			flag=dbUser.insert(userSchema);
		}finally{
			// Restores the plain password even if insert throws, so the caller's schema still
			// holds what the user will type; getUserByOnlinePayment mails that value.
			userSchema.Password=password;
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	//通过数据库的连接参数向数据库的User表插入数据
	public boolean insert(String dbUrl,int dbPort,String dbName,String dbUser,String dbPassword,UserSchema userSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		String password=userSchema.Password;
		
		DB db=new DB();
		db.open(dbUrl,dbPort,dbName,dbUser,dbPassword);
		try{
			db.openCursor();

			DBUser _dbUser2=new DBUser(db);
			// Same hash-then-restore steps as insert(UserSchema), but on the connection given by
			// the parameters.
			userSchema.Password=MiscTool.hashPassword(password);
			flag=_dbUser2.insert(userSchema);
		}finally{
			userSchema.Password=password;
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	 
	/**
	 * Creates one account per integer from startID to endID inclusive. Each account is named by
	 * its number and gets a fresh random password and the given capacity. The sheet records name,
	 * plain password, capacity and the new ID. The returned flag reflects only the last insert. If
	 * startID is greater than endID, nothing is inserted, no file is written and false is
	 * returned.
	 */
	public boolean insert(String dbHost,
						  int dbPort,String dbName,String dbUser,String dbPassword,
						  int startID,int endID,int capacity,
						  File excelFile) throws ClassNotFoundException, SQLException, IllegalAccessException,IOException,InstantiationException{
		boolean flag=false;
		
		HSSFWorkbook wb=new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		wb.setSheetName(0,"e家卡",HSSFWorkbook.ENCODING_UTF_16);
		
		int rowNum=0;
		int i=0;
		HSSFRow row = sheet.createRow(rowNum);
		// Header row 0; i serves as the column index here and is reused as the loop counter below.
		HSSFCell cell = row.createCell((short)i++);//account
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("用户名");
		cell = row.createCell((short)i++);//password
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("密码");
		cell = row.createCell((short)i++);//capacity
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("容量(M)");
		cell = row.createCell((short)i++);//user ID
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setEncoding(HSSFCell.ENCODING_UTF_16);
		cell.setCellValue("用户ID");
		
		//连接到数据库
		DB db=new DB();
		db.open(dbHost,dbPort,dbName,dbUser,dbPassword);
		try{
			db.openCursor();
		
			DBUser _dbUser=new DBUser(db);		
			// One UserSchema is reused for every row; User, Password and Memo are overwritten on
			// each pass, so the previous row's hash never reaches the next password cell.
			UserSchema userSchema=new UserSchema();
			userSchema.Capacity=capacity;
			// Data rows start at row 1: with startID 1001 and endID 1003, users 1001, 1002 and
			// 1003 go to rows 1, 2 and 3, and rowNum ends at 3.
			rowNum=0;
			for(i=startID;i<=endID;i++){
				 row = sheet.createRow(rowNum+1);
				 int j=0;

				 //account		 
				 userSchema.User=i+"";
				 cell = row.createCell((short)j++);
				 cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				 cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				 cell.setCellValue(userSchema.User);
			  
				 //password
				 userSchema.Password=MiscTool.getRandomPassword();
				 cell = row.createCell((short)j++);
				 cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				 cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				 cell.setCellValue(userSchema.Password);
			 
				 //capacity
				 cell = row.createCell((short)j++);
				 cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				 cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				 cell.setCellValue(capacity);
			 
				 //用户备注-memo
				 userSchema.Memo="原始用户名："+userSchema.User;
			 
				 //插入到数据库，密码只存散列
				 userSchema.Password=MiscTool.hashPassword(userSchema.Password);
				 // The password cell was filled before Password was replaced by its hash, so the
				 // sheet keeps the value the user types and the database keeps the hash.
				 flag=_dbUser.insert(userSchema);			 
				 rowNum++;
			 
				 //向excelFile中写用户的UserID
				 UserSchema newSchema=_dbUser.getSchema(userSchema.User);
				 // Fourth column holds the database ID, read back by user name after the insert.
				 cell = row.createCell((short)j++);
				 cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				 cell.setEncoding(HSSFCell.ENCODING_UTF_16);
				 cell.setCellValue(newSchema.ID);
			}
		
			// The file is written only if at least one row was added, and before the outer finally
			// closes the connection.
			if(rowNum>0){
				FileOutputStream fos=new FileOutputStream(excelFile);
				try{
					wb.write(fos);
				}finally{
					fos.close();
				}
			}
		}finally{
			//关闭连接
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	//根据UserID更新用户，flag代表是否更新成功
	public boolean update(UserSchema userSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBUser dbUser=new DBUser(db);

			// Stores Password exactly as given, so a caller that changes it must hash it first, as
			// changePassword does.
			flag=dbUser.update(userSchema);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	//通过数据库的连接参数更新数据库的User表
	public boolean update(String dbUrl,int dbPort,String dbName,String dbUser,String dbPassword,UserSchema userSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		
		DB db=new DB();
		db.open(dbUrl,dbPort,dbName,dbUser,dbPassword);
		try{
			db.openCursor();

			DBUser _dbUser2=new DBUser(db);

			flag=_dbUser2.update(userSchema);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}

	
	//根据ID删除用户
	public boolean delete(int id)throws ClassNotFoundException, SQLException{
		boolean flag=false;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBUser dbUser=new DBUser(db);
		
			flag=dbUser.delete(id);	
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	//where字符串代表查询的条件
	public int getCount(String where)throws ClassNotFoundException,SQLException{
		int count=0;
		
		DB db=new DB();
		DBUser dbUser=new DBUser(db);
		
		db.open();
		try{
			db.openCursor();
		
			count=dbUser.getCount(where);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return count;
	}
	
	
	//数据库的链接方式
	public int getCount(String dbHost,int dbPort,String dbName,String dbUser,String dbPassword,String where)throws ClassNotFoundException,SQLException{
		int count=0;
		
		DB db=new DB();
		DBUser dbUser2=new DBUser(db);
		
		db.open(dbHost,dbPort,dbName,dbUser,dbPassword);
		try{
			db.openCursor();
		
			count=dbUser2.getCount(where);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return count;
	}
	
	//查询所有数据,返回的是SchemaSet
	public Vector<UserSchema> select(String where)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		// end is the count plus one, so all matches come back; the count and the fetch use
		// separate connections.
		return select(where,0,getCount(where)+1);
	}
	
	//查询数据,start和end指明范围，返回SchemSet
	public Vector<UserSchema> select(String where,int start,int end)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		Vector<UserSchema> vectorSet=null;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			DBUser dbUser=new DBUser(db);
		
			// Null, not an empty Vector, when nothing matches or preFetch fails; every existence,
			// expiry and login check in this class reads null as no match.
			if(dbUser.getCount(where)>0){
				if(dbUser.preFetch(where)){
					vectorSet=dbUser.fetch(start,end);
				}
			}
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return vectorSet;
	}
	
	
	
	
	
	//数据库的连接方式
	public Vector<UserSchema> select(String dbHost,int dbPort,String dbName,String dbUser,String dbPassword,String where)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		// Same count-then-fetch-all pattern as select(String), against the given database.
		return select(dbHost,dbPort,dbName,dbUser,dbPassword,where,0,getCount(dbHost,dbPort,dbName,dbUser,dbPassword,where)+1);
	}
	
	
	//数据库的连接方式
	public Vector<UserSchema> select(String dbHost,int dbPort,String dbName,String dbUser,String dbPassword,String where,int start,int end)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		Vector<UserSchema> vectorSet=null;
		
		DB db=new DB();
		db.open(dbHost,dbPort,dbName,dbUser,dbPassword);
		try{
			db.openCursor(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			DBUser dbUser2=new DBUser(db);
		
			if(dbUser2.getCount(where)>0){
				if(dbUser2.preFetch(where)){
					vectorSet=dbUser2.fetch(start,end);
				}
			}
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return vectorSet;
	}
	
	
	public UserSchema getSchema(int id)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		UserSchema schema=null;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBUser dbUser=new DBUser(db);
		
			schema=dbUser.getInfo(id);	
		}finally{
			db.closeCursor();
			db.close();
		}

		return schema;
	}
	
	//判断账号是否存在
	public boolean userExists(UserSchema userSchema)throws ClassNotFoundException,
														   SQLException,
														   IllegalAccessException,
														   InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
		
		// Looks up by name only; the schema's Password is ignored.
		vectorSet=select("User='"+escapeSql(userSchema.User)+"'");
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	//判断账号是否存在
	public boolean userExists(String userName)throws ClassNotFoundException,
			   										SQLException,
			   										IllegalAccessException,
			   										InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
		
		vectorSet=select("User='"+escapeSql(userName)+"'");
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//判断账号是否存在
	public boolean userExists(int userID)throws ClassNotFoundException,
											    SQLException,
											    IllegalAccessException,
											    InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
		
		// userID is an int, so it goes into the query without quotes or escaping.
		vectorSet=select("ID="+userID);
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//判断账号是否存在,数据库的连接方式
	public boolean userExists(String dbHost,int dbPort,String dbName,String dbUser,String dbPassword,String userName)throws ClassNotFoundException,
			   														  SQLException,
			   														  IllegalAccessException,
			   														  InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
		
		vectorSet=select(dbHost,dbPort,dbName,dbUser,dbPassword,"User='"+escapeSql(userName)+"'");
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//判断e-mail是否存在
	public boolean emailExists(String emailAddr)throws ClassNotFoundException,
														SQLException,
														IllegalAccessException,
														InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
		
		vectorSet=select("Email='"+escapeSql(emailAddr)+"'");
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//判断账号是否过期,true表示过期，false表示没过期
	public boolean isExpired(String userName)throws ClassNotFoundException,
													SQLException,
													IllegalAccessException,
													InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
			
		// True whenever no row has this name with ExpiredDate on or after today's value from
		// MiscTool.getToday(), so an unknown name also counts as expired.
		vectorSet=select("User='"+escapeSql(userName)+"' And ExpiredDate>='"+MiscTool.getToday()+"'");
		if(vectorSet==null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//判断账号是否过期,true表示过期，false表示没过期
	public boolean isExpired(int userID)throws ClassNotFoundException,
													SQLException,
													IllegalAccessException,
													InstantiationException{
		boolean flag=false;
		Vector<UserSchema> vectorSet=null;
			
		// Same rule keyed by ID; BLChildUser.login calls this only after confirming the ID exists.
		vectorSet=select("ID="+userID+" And ExpiredDate>='"+MiscTool.getToday()+"'");
		if(vectorSet==null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//登录，返回登录的信息
	public int login(UserSchema userSchema)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		// Starts as LOGIN_SUCCESS and the first failing step overwrites it: unknown name gives 1
		// and wrong password gives 3. A registration date of 0000-00-00 gives 11 and skips the
		// expiry step. An account past its ExpiredDate gives 5.
		int loginStatus=LOGIN_SUCCESS;
		String where=null;
		Vector<UserSchema> vectorSet=null;
		
		if(!userExists(userSchema)){
			loginStatus=USER_NOT_EXITST;//此账号已经不存在
		}else{
			boolean flagUser=false;//flagUser用户名密码是否正确
			int initStatus=LOGIN_SUCCESS;//用户是否已初始化
			//第1步，判断用户名密码是否正确
			where="User='"+escapeSql(userSchema.User)+"'";
			vectorSet=select(where);
			// If the stored value equals the typed password, the record still holds plain text; it
			// is rewritten as a hash below.
			if(vectorSet!=null && MiscTool.checkPassword(userSchema.Password,((UserSchema)vectorSet.elementAt(0)).Password)){
				UserSchema temp=(UserSchema)vectorSet.elementAt(0);
				if(temp.Password.equals(userSchema.Password)){//旧账号存的是明文密码，换成散列
					temp.Password=MiscTool.hashPassword(userSchema.Password);
					// The update's result is ignored, so a failed rehash does not stop the login.
					update(temp);
				}
				if(temp.RegistrationDate.equals("0000-00-00")){//注册日期为0，则还未初始化用户的信息
					initStatus=NOT_INITIALIZED;
					loginStatus=NOT_INITIALIZED;
				}
				flagUser=true;
			}else{
				loginStatus=PASSWORD_NOT_CORRECT;//密码不正确
			}
			
			//第2步，查看帐号是否过期
			if(flagUser && initStatus==LOGIN_SUCCESS){
				where="User='"+escapeSql(userSchema.User)+"' And "+
				"ExpiredDate>='"+MiscTool.getToday()+"'";
				vectorSet=select(where);
				if(vectorSet!=null){
					loginStatus=LOGIN_SUCCESS;
				}else{
					loginStatus=EXPIRED_ERROR;
				}
			}
		}
		
		return loginStatus;
	}
	
	
	//这个函数的功能是返回用户的信息，如果用户不存在或者密码错误，则返回null 
	public UserSchema login(String user,String password){
		// Checks only name and password: no expiry check, no initialization check and no rehash.
		// Any exception is printed and yields null. The returned schema holds the stored password
		// value, not the typed one.
		UserSchema schema=null;
		Vector<UserSchema> vectorSet=null;
		try{
			vectorSet=select("User='"+escapeSql(user)+"'");
			if(vectorSet!=null &&
			   vectorSet.size()>0 &&
			   MiscTool.checkPassword(password,vectorSet.elementAt(0).Password)){
				schema=vectorSet.elementAt(0);
			}
		}catch(Exception e){
			System.out.println("BLUser->login(String user,String password)->"+e.getMessage());
		}
		
		return schema;
	}
	
	
	//升级用户，在线升级用户
	public UserSchema upgrade(String user,int capacity,int days){
		UserSchema schema=null;
		
		try{
			// If getSchema finds no user it returns null; the next line then throws, and the catch
			// makes the result null. The schema is returned even when update returns false.
			schema=getSchema(user);
			schema.Capacity=capacity;
			// Expiry becomes days from today; the old ExpiredDate is not extended.
			schema.ExpiredDate=MiscTool.getFutureDay(days);
			update(schema);
		}catch(Exception e){
			System.out.println("BLUser->upgrade->"+e.getMessage());
		}
		
		return schema;
	}
	
	
	
	//根据老密码和新密码变更密码,原密码验证失败时返回login的状态，7表示修改成功,9表示修改失败
	public int changePassword(String user,String password,String newPassword)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		// When the old password is rejected, returns login's own status (1, 3, 5 or 11). After a
		// successful login the row is read again; if that read finds nothing, status stays 0.
		UserSchema schema4Login=new UserSchema();
		schema4Login.User=user;
		schema4Login.Password=password;
			
		//第1步，首先判断原密码是否正确，login方法可用来判断原密码是否正确,如果密码正确将返回BLUser.LOGIN_SUCCESS
		int loginStatus=login(schema4Login);
		int status=loginStatus;
		if(loginStatus==LOGIN_SUCCESS){
			//第2步，把原始密码变更成新密码
			Vector<UserSchema> vectorSet=select("User='"+escapeSql(schema4Login.User)+"'");
			if(vectorSet!=null && 
			   vectorSet.size()>0){
				UserSchema userSchema=vectorSet.elementAt(0);
				// Hashed here because update stores Password as given.
				userSchema.Password=MiscTool.hashPassword(newPassword);
				if(update(userSchema)){
					status=CHANGE_PASSWORD_SUCCESS;//修改密码成功
				}else{
					status=CHANGE_PASSWORD_FAILED;//修改密码失败		
				}
			}			
		}
		
		return status;
	}

	
	//根据用户名来获取用户的详细信息,如果失败的话，返回null
	public UserSchema getSchema(String user)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		UserSchema schema=null;
		Vector<UserSchema> vectorSet=select("User='"+escapeSql(user)+"'");
		if(vectorSet!=null && 
		   vectorSet.size()>0){
			schema=vectorSet.elementAt(0);
		}
		
		return schema;
	}
	
	
	//根据用户名来获取用户的详细信息,如果失败的话，返回null,数据库的连接方式需要指定必要的信息。
	public UserSchema getSchema(String dbHost,int dbPort,String dbName,String dbUser,String dbPassword,String user)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		UserSchema schema=null;
		Vector<UserSchema> vectorSet=select(dbHost,dbPort,dbName,dbUser,dbPassword,"User='"+escapeSql(user)+"'");
		if(vectorSet!=null && 
		   vectorSet.size()>0){
			schema=vectorSet.elementAt(0);
		}
		
		return schema;
	}
	
	//获取在在线购买的情况下，获取用户和密码,足额获取用户的时候返回null
	public UserSchema getUserByOnlinePayment(int capacity,String emailAddr,String orderNo,String smtpHost,String mailFrom,String mailFromPassword){
		// The name is the next value from the UserID counter; if getAvailableID fails, the name
		// becomes -1. insert restores the plain password, so the mail carries the value the buyer
		// types. A false insert gives null. So does any exception, including one from the ID
		// lookup or the send, which leaves the inserted row in place.
		UserSchema schema=new UserSchema();
		
		//获取可用的用户ID
		schema.User=getAvailableID()+"";
	    schema.Password=MiscTool.getRandomPassword();
	    schema.Email=emailAddr;
	    schema.Capacity=capacity;
	    schema.Memo="在线购买的帐号，原始用户名："+schema.User;
		
	    try{
	    	if(insert(schema)){
	    		//先把刚新插入的账号赋值给schema
	    		schema.ID=getSchema(schema.User).ID;
	    		
	    		//开始向为用户所填写的邮件账号来发送邮件
	    		mailUtil=new MailUtil(smtpHost,mailFrom,mailFromPassword);
	    		mailUtil.setTo(emailAddr);
	    		mailUtil.setSubject("E家中心在线支付帐号通知");
				String msg="感谢您通过在线支付购买E家卡！您的帐户信息如下：\n";
				msg+="帐号："+schema.User+"\n";
				msg+="密码："+schema.Password+"\n";
				msg+="定单号："+orderNo+"\n";
				msg+="帐户有效期为一年，自您第一次登录E家中心时计，登录的网址为：www.portal.example\n";
				msg+="示例软件客户服务中心\n";
				msg+="电子邮件：service@mail.example\n";
				msg+="服务MSN：support@mail.example\n";
				msg+="服务QQ：10000000\n";
				msg+="电话：000-00000000 00000000\n";
				mailUtil.setMsg(msg);
	    		
	    		mailUtil.send();
	    	}else{//足额获取用户
	    		schema=null;
	    	}
	    }catch(Exception e){
	    	System.out.println("BLUser->getUserByOnlinePayment(int capacity,String email)->"+e.getMessage());
	    	schema=null;
	    }
	    	
		return schema;
	}
		
	private int getAvailableID(){
		// Reads CurrentID from the row with ID=1 and stores CurrentID+1 in the same transaction,
		// returning the value read: a stored 5000 returns 5000 and leaves 5001. Returns -1 if the
		// row is missing or anything throws.
		int ID=-1;
		
		try{		
			DB db=new DB();
			db.open();
			try{
				db.openCursor();
				//开始事务
				db.beginTransaction();
				ResultSet rs=db.query("SELECT CurrentID FROM UserID WHERE ID=1");
				if(rs.next()){
					ID=rs.getInt("CurrentID");
					//更新UserID表
					db.update("UPDATE UserID SET CurrentID="+(ID+1)+" WHERE ID=1");
				}
				db.commitTransaction();
			}finally{
				db.closeCursor();
				db.close();
			}
		}catch(Exception e){
			ID=-1;			
		}
			
		return ID;
	}
	
	
	//没有帐号的用户，每获得一个帐号，票据号都可以增加1，返回的是当前可用的票据号，-1表示执行发生错误
	public int getAvailableBillNo(){
		int billNo=-1;
		
		try{		
			DB db=new DB();
			db.open();
			try{
				db.openCursor();
				//开始事务
				db.beginTransaction();
				ResultSet rs=db.query("SELECT CurrentBillNo FROM BillNo WHERE ID=1");
				if(rs.next()){
					billNo=rs.getInt("CurrentBillNo");
					// Once the next number would pass 999999, the returned number drops to 99999
					// and the counter is stored as 100000: a stored 999999 returns 99999, and the
					// next call returns 100000.
					if((billNo+1)>999999){//如果编号超过999999，则固定一个编号99999
						billNo=99999;
					}
					//更新BillNo表
					db.update("UPDATE BillNo SET CurrentBillNo="+(billNo+1)+" WHERE ID=1");
				}
				db.commitTransaction();
			}finally{
				db.closeCursor();
				db.close();
			}
		}catch(Exception e){
			billNo=-1;			
		}
			
		return billNo;
	}
	
	//main方法，便于调试程序
	public static void main(String[] args){
		// Runs a full online-payment purchase against the default database and the given mail
		// server. If it returns null, reading userSchema.User throws and the catch prints the
		// stack trace.
		try{
			BLUser blUser=new BLUser();
			UserSchema userSchema=blUser.getUserByOnlinePayment(100,"buyer@mail.example","00000","smtp.mail.example","service","<password>"); 
			System.out.println(userSchema.User+"-"+userSchema.Password+"-"+userSchema.Memo);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

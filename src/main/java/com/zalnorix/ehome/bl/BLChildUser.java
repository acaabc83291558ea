/*
 * Handles child accounts that belong to a parent user. Each method opens its own DB connection and
 * cursor, passes it to a DBChildUser, and closes both in a finally block, so no connection is
 * shared between calls. Lookups are SQL where strings built with BLUser.escapeSql. select returns
 * null rather than an empty Vector when nothing matches, and userExists, getSchema and login all
 * rely on that. login first runs BLUser's parent checks and only then looks at the child row.
 */
package com.zalnorix.ehome.bl;

import com.zalnorix.ehome.db.DB;
import com.zalnorix.ehome.db.DBChildUser;
import com.zalnorix.ehome.schema.ChildUserSchema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class BLChildUser {
	/**
	 * Login result codes. The values 15 to 19 do not overlap any status code BLUser defines, so a
	 * caller can tell the two logins apart.
	 */
	public final static int LOGIN_SUCCESS=15;//登录成功
	public final static int PARENT_NOT_EXIST=16;//父母的账号不存在
	public final static int PARENT_EXPIRED=17;//父母的账号过期
	public final static int USER_NOT_EXIST=18;//账号不存在
	public final static int PASSWORD_NOT_CORRECT=19;//密码不正确
	
	public BLChildUser() {
	}
	
	public boolean insert(ChildUserSchema childUserSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBChildUser dbChildUser=new DBChildUser(db);
			flag=dbChildUser.insert(childUserSchema);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	public boolean update(ChildUserSchema childUserSchema)throws ClassNotFoundException, SQLException, IllegalAccessException{
		boolean flag=false;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBChildUser dbChildUser=new DBChildUser(db);
			flag=dbChildUser.update(childUserSchema);
		}finally{
			db.closeCursor();
			db.close();
		}

		return flag;
	}
	
	public boolean delete(int id)throws ClassNotFoundException, SQLException{
		boolean flag=false;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBChildUser dbChildUser=new DBChildUser(db);
		
			flag=dbChildUser.delete(id);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return flag;
	}
	
	
	public int getCount(String where)throws ClassNotFoundException,SQLException{
		int count=0;
		
		DB db=new DB();
		DBChildUser dbChildUser=new DBChildUser(db);
		
		db.open();
		try{
			db.openCursor();
		
			count=dbChildUser.getCount(where);
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return count;
	}
	
	
	//查询所有数据,返回的是SchemaSet
	public Vector<ChildUserSchema> select(String where)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		// Fetches every match: end is the count plus one, so a where clause with 4 matches asks
		// fetch for the range 0 to 5. The count runs on its own connection, and select counts
		// again on a second connection.
		return select(where,0,getCount(where)+1);
	}
	
	
	//查询数据,start和end指明范围，返回SchemSet
	public Vector<ChildUserSchema> select(String where,int start,int end)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		Vector<ChildUserSchema> vectorSet=null;
		
		DB db=new DB();
		db.open();
		try{
			// Only select opens the cursor scroll-insensitive and read-only; the other methods use
			// openCursor() with no arguments.
			db.openCursor(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			DBChildUser dbChildUser=new DBChildUser(db);
		
			// vectorSet stays null when the count is zero or preFetch fails, so callers treat
			// null, not an empty Vector, as no match.
			if(dbChildUser.getCount(where)>0){
				if(dbChildUser.preFetch(where)){
					vectorSet=dbChildUser.fetch(start,end);
				}
			}
		}finally{
			db.closeCursor();
			db.close();
		}
		
		return vectorSet;
	}
	
	
	public ChildUserSchema getSchema(int id)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		ChildUserSchema schema=null;
		
		DB db=new DB();
		db.open();
		try{
			db.openCursor();

			DBChildUser dbChildUser=new DBChildUser(db);
			schema=dbChildUser.getInfo(id);
		}finally{
			db.closeCursor();
			db.close();
		}

		return schema;
	}
	
	
	
	public boolean userExists(ChildUserSchema childUserSchema)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		boolean flag=false;
		Vector<ChildUserSchema> vectorSet=null;
		
		// Matches on parent ID and child name only; the schema's Password is not checked here.
		vectorSet=select("ParentUserID="+childUserSchema.ParentUserID+" and User='"+BLUser.escapeSql(childUserSchema.User)+"'");
		if(vectorSet!=null){
			flag=true;
		}
		
		return flag;
	}
	
	
	//根据父母的UserID和子账号的User来获取账号信息
	public ChildUserSchema getSchema(int parentUserID,String user) throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		ChildUserSchema schema=null;
		Vector<ChildUserSchema> vectorSet=null;
		
		vectorSet=select("ParentUserID="+parentUserID+" and User='"+BLUser.escapeSql(user)+"'");
		
		if(vectorSet!=null){
			// Takes the first match; any further rows with the same parent ID and name are
			// ignored.
			schema=vectorSet.elementAt(0);
		}
		
		return schema;
	}
	
	
	
	//登录，分好几种情况，e家客户端的账号错误，子账号账号错误、密码错误、登录成功
	public int login(ChildUserSchema childUserSchema)throws ClassNotFoundException, SQLException, IllegalAccessException, InstantiationException{
		int status=0;
		String where=null;
		Vector<ChildUserSchema> vectorSet=null;
		BLUser blUser=new BLUser();
		
		// Checks run in a fixed order and the first failure decides the result: missing parent ID
		// gives 16, expired parent 17, unknown child name 18, then name plus password gives 15 or
		// 19. The password is compared as text inside the query, and this class passes schemas to
		// DBChildUser without hashing them.
		if(!blUser.userExists(childUserSchema.ParentUserID)){
			status=PARENT_NOT_EXIST;//父母的UserID不存在
		}else{
			if(blUser.isExpired(childUserSchema.ParentUserID)){
				status=PARENT_EXPIRED;//父母的帐号过期了
			}else if(!userExists(childUserSchema)){//子账号不存在！
				status=USER_NOT_EXIST;
			}else{
				where="ParentUserID="+childUserSchema.ParentUserID+" and "+
				"User='"+BLUser.escapeSql(childUserSchema.User)+"' and "+
				"Password='"+BLUser.escapeSql(childUserSchema.Password)+"'";
				vectorSet=select(where);
				if(vectorSet!=null){
					status=LOGIN_SUCCESS;
				}else{
					status=PASSWORD_NOT_CORRECT;//密码不正确
				}
			}
		}
		
		return status;
	}

	
	
	//main方法，便于调试程序
	public static void main(String[] args){

	}
}

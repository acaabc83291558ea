/*
 * Reads the database settings from a fixed XML file, which is parsed once per instance. Each
 * getter returns the value of the node it names.
 */
package com.zalnorix.ehome.db;

import com.zalnorix.ehome.util.XMLUtil;

import java.io.File;

public class DBConfigUtil {

    private XMLUtil xmlUtil;

    public DBConfigUtil() {
        xmlUtil = new XMLUtil("C:" + File.separator + "WINDOWS" + File.separator + "Zalnorix-EHome.xml");
        xmlUtil.parse();
    }

    public String getHost() {
        return xmlUtil.getNodeValue("host");
    }

    public int getPort() {
        // A missing or non-numeric port node makes new Integer throw NumberFormatException.
        return new Integer(xmlUtil.getNodeValue("port")).intValue();
    }

    public String getEHomeDB() {
        return xmlUtil.getNodeValue("ehome-db");
    }

    public String getSyncDB() {
        return xmlUtil.getNodeValue("sync4j-db");
    }

    public String getUser() {
        return xmlUtil.getNodeValue("user");
    }

    public String getPassword() {
        return xmlUtil.getNodeValue("password");
    }

    public static void main(String args[]) {
        // A standalone check that prints the host read from the file.
        DBConfigUtil dbConfigUtil = new DBConfigUtil();
        System.out.println(dbConfigUtil.getHost());
    }
}

-- EHome database: the columns of User and ChildUser are the public fields of UserSchema and ChildUserSchema
CREATE TABLE IF NOT EXISTS User (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  User VARCHAR(255),
  EnterpriseUserID INT,
  Password VARCHAR(255),
  Email VARCHAR(255),
  Name VARCHAR(255),
  WorkPhone VARCHAR(255),
  Mobile VARCHAR(255),
  HomePhone VARCHAR(255),
  Address VARCHAR(255),
  Postcode VARCHAR(255),
  Company VARCHAR(255),
  JobTitle VARCHAR(255),
  PasswordQuestion VARCHAR(255),
  PasswordAnswer VARCHAR(255),
  RegistrationDate DATE,
  ExpiredDate DATE,
  Capacity INT,
  Memo TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ChildUser (
  ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ParentUserID INT,
  User VARCHAR(255),
  Password VARCHAR(255),
  Email VARCHAR(255),
  NeedNotify VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS UserID (
  ID INT NOT NULL PRIMARY KEY,
  CurrentID INT
);
INSERT IGNORE INTO UserID (ID, CurrentID) VALUES (1, 10000);

CREATE TABLE IF NOT EXISTS BillNo (
  ID INT NOT NULL PRIMARY KEY,
  CurrentBillNo INT
);
INSERT IGNORE INTO BillNo (ID, CurrentBillNo) VALUES (1, 1);

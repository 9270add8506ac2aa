-- Stand-in for the vendor's database: the objects every stand-in database has, created on
-- connect by oracle.jdbc.driver.OracleDriver when missing. They live in PUBLIC, which every
-- user's schema search path ends with. Statements end with ";" at the end of a line.
CREATE ALIAS IF NOT EXISTS PUBLIC.EMPTY_BLOB FOR "oracle.jdbc.driver.StubFunctions.emptyBlob";
CREATE SCHEMA IF NOT EXISTS DBMS_LOB;
CREATE ALIAS IF NOT EXISTS DBMS_LOB.GETLENGTH FOR "oracle.jdbc.driver.StubFunctions.getLength";
-- TAB: the tables and views of the current user
CREATE VIEW IF NOT EXISTS PUBLIC.TAB AS
  SELECT TABLE_NAME TNAME, TABLE_TYPE TABTYPE FROM INFORMATION_SCHEMA.TABLES
  WHERE TABLE_SCHEMA = CURRENT_SCHEMA;

-- H2 upgrade scripts (H2UpgradeExecuteProcessor): each folder N holds the SQL that brings the server's database
-- to version N; folders above the database's 'db_version' property run in order at start.
-- Version 1 is the schema that the DAOs' createTables() make on the first start; this script only makes sure the
-- table that holds 'db_version' is there.
CREATE TABLE IF NOT EXISTS properties (
    name               VARCHAR(255) PRIMARY KEY NOT NULL,
    value              VARCHAR
);

-- The table that DataLoader fills and the servlets read, in the mysql database their URLs name.
CREATE TABLE IF NOT EXISTS mysql.PRESIDENT (
	TX_NAME VARCHAR(100),
	TX_SUMMARY TEXT,
	DT_OFFICE_ST DATE,
	DT_OFFICE_END DATE,
	NM_TERM INT,
	BL_THUMBNAIL BLOB
);

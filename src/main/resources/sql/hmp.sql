-- Tables of this module on route hmp that its raw SQL reads.
-- Business fields of a function type (multi-basedata).
CREATE TABLE IF NOT EXISTS t_hrcs_functiontypehrbf (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT NOT NULL
);
-- Message-center records and their subscriber entries (the retry task's query).
CREATE TABLE IF NOT EXISTS t_hrcs_msgcenter (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fretrytimes INT DEFAULT 0 NOT NULL,
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_hrcs_msgcenterentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fmsgsubno VARCHAR(100),
    frecstatus CHAR(1) DEFAULT 'B'
);

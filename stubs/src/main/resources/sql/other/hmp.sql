-- Stand-in: tables of the HR base shared-services app (hbss) on route hmp that this module's SQL reads.
CREATE TABLE IF NOT EXISTS t_hbss_bussinessfield (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinessfieldid BIGINT NOT NULL,
    fstatus CHAR(1) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1'
);
CREATE TABLE IF NOT EXISTS t_hbss_appbusinesstype (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(36) NOT NULL,
    fbusinesstypeid BIGINT NOT NULL,
    fstatus CHAR(1) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1'
);

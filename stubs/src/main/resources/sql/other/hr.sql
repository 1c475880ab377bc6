-- Stand-in tables of the org app (haos) that this module's raw SQL reads on route hr.
CREATE ALIAS IF NOT EXISTS CHARINDEX FOR "kd.bos.db.DB.charindex";
CREATE ALIAS IF NOT EXISTS TO_INTEGER FOR "kd.bos.db.DB.toInteger";
CREATE TABLE IF NOT EXISTS t_haos_adminorg (fid BIGINT PRIMARY KEY, fadminorgtypeid BIGINT, fiscurrentversion CHAR(1));
CREATE TABLE IF NOT EXISTS t_haos_adminstruct (fid BIGINT PRIMARY KEY, fadminorgid BIGINT, fstructlongnumber VARCHAR(255),
    fiscurrentversion CHAR(1), fstructprojectid BIGINT, flevel INT);
CREATE TABLE IF NOT EXISTS t_haos_adminorgtype (fid BIGINT PRIMARY KEY, fadminorgtypestdid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_haos_adminorgtypestd (fid BIGINT PRIMARY KEY);

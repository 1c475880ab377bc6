-- Tables of this module on route hmp that its raw SQL reads.
-- Business fields of a function type (multi-basedata).
CREATE TABLE IF NOT EXISTS t_hrcs_functiontypehrbf (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT NOT NULL
);

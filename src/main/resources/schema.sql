CREATE TABLE IF NOT EXISTS t_cad_costobject (
    fid BIGINT PRIMARY KEY,
    ftracknumberid BIGINT DEFAULT 0,
    fconfiguredcodeid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP
);

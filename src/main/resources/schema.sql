-- Tables that the project's SQL names. A table's comment is the entity whose rows it keeps:
-- column fid is the id, column f + name each property. A comment entity.collection keeps that entry
-- collection: column fentryid is an entry's id, fid its parent's.
create table if not exists t_hsas_attintegsumlog (
    fid bigint primary key,
    fattdatatype varchar,
    ffilequantity int default 0,
    fbatchversionid varchar,
    fprocessstate varchar,
    fwritebackstate varchar,
    fstorepage varchar,
    fintegrationstatus varchar,
    fintegrationquantity int default 0,
    fsuccessquantity int default 0,
    ffailquantity int default 0,
    fwritebackfilequantity int default 0,
    fearliestattstartdate timestamp,
    flastattstartdate timestamp,
    fearliestattenddate timestamp,
    flastattenddate timestamp,
    fcreatetime timestamp,
    fendtime timestamp,
    ftimeconsume decimal(23, 10)
);
comment on table t_hsas_attintegsumlog is 'hsas_attintegsumlog';

create table if not exists t_hsas_attintegbatchlog (
    fid bigint primary key,
    fattintegsumlog bigint,
    fprocessstate varchar,
    fwritebackstate varchar,
    fmsgstate varchar,
    fstartindex int,
    fendindex int,
    fcreator bigint
);
comment on table t_hsas_attintegbatchlog is 'hsas_attintegbatchlog';

create table if not exists t_hsas_calpersonmark (
    fentryid bigint primary key,
    fid bigint,
    fcalpersonid bigint
);
comment on table t_hsas_calpersonmark is 'hsas_salarydtmark.calpersonentry';

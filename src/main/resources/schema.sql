-- Tables that the project's SQL names. A table's comment is the entity whose rows it keeps:
-- column fid is the id, column f + name each property. A comment entity.collection keeps that entry
-- collection: column fentryid is an entry's id, fid its parent's. A column's comment names the entity
-- its value refers to, so a dotted name read through it follows the reference.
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

create table if not exists t_hsas_attbizdata (
    fid bigint primary key,
    fbatchnumber varchar,
    fbizuniquecode varchar,
    fidentifynumber varchar,
    fempnumber varchar,
    femployee bigint,
    fdepemp bigint,
    fperson bigint,
    fadminorg bigint,
    fattbizitem bigint,
    fcurrency bigint,
    fdecimalvalue decimal(23, 10),
    famountvalue decimal(23, 10),
    ftextvalue varchar,
    fattstartdate timestamp,
    fattenddate timestamp,
    fusagecount int default 0,
    fnocounttimes int default 0,
    fdatasource varchar,
    fsrcsystem varchar,
    fgroupid varchar,
    fbillstatus varchar,
    fauditstatus varchar,
    fcreator bigint,
    fmodifier bigint,
    fcreatetime timestamp,
    fmodifytime timestamp
);
comment on table t_hsas_attbizdata is 'hsas_attbizdatasummary';
comment on column t_hsas_attbizdata.fattbizitem is 'hsbs_bizitem';

create table if not exists t_hsas_attbsdetail (
    fid bigint primary key,
    fbatchnumber varchar,
    fbizuniquecode varchar,
    fidentifynumber varchar,
    fempnumber varchar,
    femployee bigint,
    fdepemp bigint,
    fperson bigint,
    fadminorg bigint,
    fattbizitem bigint,
    fcurrency bigint,
    fdecimalvalue decimal(23, 10),
    famountvalue decimal(23, 10),
    ftextvalue varchar,
    fattstartdate timestamp,
    fattenddate timestamp,
    fusagecount int default 0,
    fnocounttimes int default 0,
    fdatasource varchar,
    fsrcsystem varchar,
    fgroupid varchar,
    fbillstatus varchar,
    fauditstatus varchar,
    fcreator bigint,
    fmodifier bigint,
    fcreatetime timestamp,
    fmodifytime timestamp
);
comment on table t_hsas_attbsdetail is 'hsas_attbizdatadetail';
comment on column t_hsas_attbsdetail.fattbizitem is 'hsbs_bizitem';

create table if not exists t_pcs_costcfg (
    fid bigint primary key,
    fsourcetypeid bigint,
    fsourceid bigint,
    fcreatorobjid bigint,
    fcostadapterid bigint,
    fdatastatus varchar,
    fiscurrentversion varchar,
    fenable varchar,
    fbsed timestamp,
    fbsled timestamp
);
comment on table t_pcs_costcfg is 'pcs_costcfg';

create table if not exists t_pcs_costcfgent (
    fentryid bigint primary key,
    fid bigint,
    fcoststrucfgvalue varchar,
    fcostcfgproportion decimal(23, 10),
    fcostsegstoreid bigint
);
comment on table t_pcs_costcfgent is 'pcs_costcfg.costcfgentryentity';

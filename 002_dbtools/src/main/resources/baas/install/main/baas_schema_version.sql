-- Records an install or upgrade in progress: &1 is the status, &2 the version.
-- Creates the BAASSYS schema and the table that keeps its version and state first.
create schema if not exists BAASSYS;
create table if not exists BAASSYS.BAAS_STATE (
  id      number(1) default 1 primary key check (id = 1),
  version varchar2(30) not null,
  status  varchar2(30) not null
);
comment on table BAASSYS.BAAS_STATE is 'Version and state of Fusabase';
merge into BAASSYS.BAAS_STATE s
using (select '&1' status, '&2' version from dual) v on (s.id = 1)
when matched then update set s.status = v.status, s.version = v.version
when not matched then insert (id, version, status) values (1, v.version, v.status);
commit;

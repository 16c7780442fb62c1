-- 1.1.0 describes the state table.
comment on table BAASSYS.BAAS_STATE is 'Version and state of Fusabase';

-- Records the state of Fusabase: &1 is the status, &2 the version.
update BAASSYS.BAAS_STATE set status = '&1', version = '&2' where id = 1;
commit;

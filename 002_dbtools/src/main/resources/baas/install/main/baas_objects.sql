-- The Fusabase components: the view that reports the installed version and state.
create or replace view BAASSYS.BAAS_VERSION as
  select version, status from BAASSYS.BAAS_STATE;

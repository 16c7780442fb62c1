-- Removes the Fusabase components.
drop view if exists BAASSYS.BAAS_VERSION;

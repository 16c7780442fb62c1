-- Removes the BAASSYS schema with its metadata.
drop schema BAASSYS cascade;

-- Example for the geocoder module: the geocoder schema with the streets of one small town, the
-- Java stored procedures registered, and every entry point called. Run against the stand-in
-- server (see README). Everything before the line "-- calls" makes the schema, its sample data
-- and the call specs, which the module's tests load too.
DROP TABLE IF EXISTS GC_COUNTRY_PROFILE;
DROP TABLE IF EXISTS GC_PARSER_PROFILES;
DROP TABLE IF EXISTS GC_PARSER_PROFILEAFS;
DROP TABLE IF EXISTS GC_ROAD_SEGMENT_US;
DROP TABLE IF EXISTS GC_AREA_US;
DROP TABLE IF EXISTS GC_POSTAL_CODE_US;
DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = 'GC_ROAD_SEGMENT_US';
RUNSCRIPT FROM 'classpath:/oracle/spatial/geocoder/schema.sql';
INSERT INTO GC_COUNTRY_PROFILE VALUES ('UNITED STATES', 'US', 'USA', 'ENG', NULL, NULL, NULL,
  3, 3, 2, 1, 'N', 'Y', 3, '_US', 'N', 'Y', 'N', 'N', 'N', 'N', '1.0');
-- Springfield, IL (SRID 8307, longitude and latitude). Lines run from the low house numbers to
-- the high ones: N Main St and Oak St north and east, S Main St south, Elm Ave east.
INSERT INTO GC_ROAD_SEGMENT_US (SEGMENT_ID, NAME, STREET_PREFIX, BASE_NAME, STREET_TYPE,
  STREET_SUFFIX, L_ADDR_FROM, L_ADDR_TO, R_ADDR_FROM, R_ADDR_TO, SETTLEMENT_NAME,
  MUNICIPALITY_NAME, REGION_NAME, POSTAL_CODE, GEOMETRY) VALUES
  (1, 'N MAIN ST', 'N', 'MAIN', 'ST', NULL, 101, 199, 100, 198, 'SPRINGFIELD', 'SANGAMON', 'IL', '62701',
   MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
     MDSYS.SDO_ORDINATE_ARRAY(-89.65, 39.80, -89.65, 39.801))),
  (2, 'N MAIN ST', 'N', 'MAIN', 'ST', NULL, 201, 299, 200, 298, 'SPRINGFIELD', 'SANGAMON', 'IL', '62701',
   MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
     MDSYS.SDO_ORDINATE_ARRAY(-89.65, 39.801, -89.65, 39.8015, -89.6495, 39.802))),
  (3, 'S MAIN ST', 'S', 'MAIN', 'ST', NULL, 101, 199, 100, 198, 'SPRINGFIELD', 'SANGAMON', 'IL', '62701',
   MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
     MDSYS.SDO_ORDINATE_ARRAY(-89.65, 39.80, -89.65, 39.799))),
  (4, 'ELM AVE', NULL, 'ELM', 'AVE', NULL, 1, 99, 2, 98, 'SPRINGFIELD', 'SANGAMON', 'IL', '62701',
   MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
     MDSYS.SDO_ORDINATE_ARRAY(-89.652, 39.8005, -89.648, 39.8005))),
  (5, 'OAK ST', NULL, 'OAK', 'ST', NULL, 301, 399, 300, 398, 'SPRINGFIELD', 'SANGAMON', 'IL', '62702',
   MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 2, 1),
     MDSYS.SDO_ORDINATE_ARRAY(-89.648, 39.803, -89.644, 39.803)));
INSERT INTO GC_AREA_US VALUES ('IL', 1, -89.2, 40.0), ('SANGAMON', 2, -89.66, 39.76),
  ('SPRINGFIELD', 3, -89.6501, 39.8017);
INSERT INTO GC_POSTAL_CODE_US VALUES ('62701', -89.6497, 39.8005), ('62702', -89.646, 39.803),
  ('62703', -89.64, 39.795);
-- the US parser profile, as AddressFormatProfile.convert2SqlStatements() prints it from us.ppr
insert into gc_parser_profiles values ('US','COUNTRY_NAME', NULL, NULL, NULL, SDO_KEYWORDARRAY('US','USA','UNITED STATES','UNITED STATES OF AMERICA'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','ST',SDO_KEYWORDARRAY('STREET','STR'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','AVE',SDO_KEYWORDARRAY('AVENUE','AV'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','RD',SDO_KEYWORDARRAY('ROAD'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','BLVD',SDO_KEYWORDARRAY('BOULEVARD'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','DR',SDO_KEYWORDARRAY('DRIVE'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','LN',SDO_KEYWORDARRAY('LANE'));
insert into gc_parser_profiles values ('US','STREET_TYPE_KEYWORD','R','S','PL',SDO_KEYWORDARRAY('PLACE'));
insert into gc_parser_profiles values ('US','SECOND_UNIT_KEYWORD','L', NULL, 'APT',SDO_KEYWORDARRAY('APT','APARTMENT'));
insert into gc_parser_profiles values ('US','SECOND_UNIT_KEYWORD','L', NULL, 'STE',SDO_KEYWORDARRAY('STE','SUITE'));
insert into gc_parser_profiles values ('US','SECOND_UNIT_KEYWORD','L', NULL, 'UNIT',SDO_KEYWORDARRAY('UNIT'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'N',SDO_KEYWORDARRAY('N','NORTH'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'S',SDO_KEYWORDARRAY('S','SOUTH'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'E',SDO_KEYWORDARRAY('E','EAST'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'W',SDO_KEYWORDARRAY('W','WEST'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'NE',SDO_KEYWORDARRAY('NE','NORTHEAST'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'NW',SDO_KEYWORDARRAY('NW','NORTHWEST'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'SE',SDO_KEYWORDARRAY('SE','SOUTHEAST'));
insert into gc_parser_profiles values ('US','STREET_PREFIX_KEYWORD',NULL,NULL,'SW',SDO_KEYWORDARRAY('SW','SOUTHWEST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'N',SDO_KEYWORDARRAY('N','NORTH'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'S',SDO_KEYWORDARRAY('S','SOUTH'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'E',SDO_KEYWORDARRAY('E','EAST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'W',SDO_KEYWORDARRAY('W','WEST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'NE',SDO_KEYWORDARRAY('NE','NORTHEAST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'NW',SDO_KEYWORDARRAY('NW','NORTHWEST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'SE',SDO_KEYWORDARRAY('SE','SOUTHEAST'));
insert into gc_parser_profiles values ('US','STREET_SUFFIX_KEYWORD',NULL,NULL,'SW',SDO_KEYWORDARRAY('SW','SOUTHWEST'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'IL',SDO_KEYWORDARRAY('IL','ILLINOIS'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'CA',SDO_KEYWORDARRAY('CA','CALIFORNIA'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'MA',SDO_KEYWORDARRAY('MA','MASSACHUSETTS'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'NY',SDO_KEYWORDARRAY('NY','NEW YORK'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'TX',SDO_KEYWORDARRAY('TX','TEXAS'));
insert into gc_parser_profiles values ('US','REGION_LIST',NULL,NULL,'WA',SDO_KEYWORDARRAY('WA','WASHINGTON'));
insert into gc_parser_profiles values ('US','PO_BOX_KEYWORD',NULL,NULL,'PO BOX',SDO_KEYWORDARRAY('PO BOX','POST OFFICE BOX'));
insert into gc_parser_profileAFS values ('US','<address_format><address_line><street_address><house_number/> <street_name><street_prefix/> <base_name/> <street_type>$[ST]</street_type> <street_suffix/></street_name><second_unit>$[SU]</second_unit></street_address><po_box>$[PB]</po_box></address_line><address_line><city/> <region/> <postal_code/></address_line></address_format>');
COMMIT;
-- call specs: H2 passes neither the OUT parameter nor the keyword array of the vendor's call
-- specs, so these few lines build them and return the result's fields as text.
CREATE ALIAS IF NOT EXISTS GEOCODE AS $$
String geocode(String user, String[] lines, String country, String mode) throws Exception {
    oracle.spatial.geocoder.SQLParserStub[] r = {new oracle.spatial.geocoder.SQLParserStub()};
    oracle.spatial.geocoder.SQLGeocoderStub.geocodeAddress(
        new oracle.sql.ARRAY(lines, java.sql.Types.VARCHAR), country, user, mode, r);
    return r[0].houseNumber + " " + r[0].street + ", " + r[0].settlement + " " + r[0].region + " "
        + r[0].postalCode + " (" + r[0].longitude + ", " + r[0].latitude + ") side " + r[0].side
        + " percent " + r[0].percent + " edge " + r[0].edgeId + " code " + r[0].matchCode + " "
        + r[0].matchVector + " " + r[0].errorMessage;
} $$;
CREATE ALIAS IF NOT EXISTS GEOCODE_RECORD AS $$
String geocode(String record, String user) throws Exception {
    oracle.spatial.geocoder.SQLParserStub[] r = {new oracle.spatial.geocoder.SQLParserStub()};
    oracle.spatial.geocoder.SQLGeocoderStub.geocodeAddress(record, user, r);
    return r[0].houseNumber + " " + r[0].street + ", " + r[0].settlement + " " + r[0].region + " "
        + r[0].postalCode + " (" + r[0].longitude + ", " + r[0].latitude + ") side " + r[0].side
        + " percent " + r[0].percent + " edge " + r[0].edgeId + " code " + r[0].matchCode + " "
        + r[0].matchVector + " " + r[0].errorMessage;
} $$;
CREATE ALIAS IF NOT EXISTS REVERSE_GEOCODE AS $$
String reverse(String user, double x, double y, int srid, String country) throws Exception {
    oracle.spatial.geocoder.SQLParserStub[] r = {new oracle.spatial.geocoder.SQLParserStub()};
    oracle.spatial.geocoder.SQLGeocoderStub.reverseGeocodeAddress(user, x, y, srid, country, r);
    return r[0].houseNumber + " " + r[0].street + ", " + r[0].settlement + " " + r[0].region + " "
        + r[0].postalCode + " (" + r[0].longitude + ", " + r[0].latitude + ") side " + r[0].side
        + " percent " + r[0].percent + " edge " + r[0].edgeId + " code " + r[0].matchCode;
} $$;
CREATE ALIAS IF NOT EXISTS BATCH_GEOCODE FOR "oracle.spatial.geocoder.SQLGeocoderStub.batchGeocodeAddress";
-- calls
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('123 N Main St', 'Springfield IL 62701'), 'US', 'DEFAULT') FROM DUAL;
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('123 N Main St Springfield IL 62701'), 'US', 'DEFAULT') FROM DUAL;
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('250 North Main Street', 'Springfield IL'), 'USA', 'EXACT') FROM DUAL;
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('150 Elm Ave', 'Springfield IL'), 'US', 'DEFAULT') FROM DUAL;
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('310 Oke St', 'Springfield IL'), 'US', 'DEFAULT') FROM DUAL;
SELECT GEOCODE('GEO', SDO_KEYWORDARRAY('1 Pine St', 'Springfield IL 62703'), 'US', 'DEFAULT') FROM DUAL;
SELECT GEOCODE_RECORD('7;US;DEFAULT;12 Elm St:Springfield IL:;', 'GEO') FROM DUAL;
SELECT REVERSE_GEOCODE('GEO', -89.6498, 39.8008, -1, 'US') FROM DUAL;
SELECT * FROM UNNEST(BATCH_GEOCODE('1;US;DEFAULT;123 N Main St:Springfield IL 62701:;'
  || '2;US;DEFAULT;9 Nowhere Rd:Smallville TX:;3;US;DEFAULT;;;;;;;;;;;;;;;;;;;;;;;;;;-89.6498;39.8008;'
  || '4;US;EXACT;150 Elm Ave:Springfield IL:;', 'GEO', 1));

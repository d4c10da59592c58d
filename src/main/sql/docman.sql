-- Tabellen und Funktionen für DocMan und die Kommandozeilenprogramme (PostgreSQL)

create table sx_repository (
  id varchar(255) not null,
  content text,
  aktiv integer default 1,
  gueltig_seit date default '1900-01-01',
  gueltig_bis date default '3000-01-01'
);

create table hochschulinfo (
  hs_nr integer
);

-- d.velop und SAP (sys gxstage)
create table gxstage_dms_metadata (
  gejahr integer,
  belegnummer varchar(255),
  id_jahr_belegnr varchar(255),
  filename varchar(255),
  mimetype varchar(255),
  docid varchar(255),
  art varchar(255),
  maindoc integer default 0,
  anzeige_relevant integer default 1
);

create table gxstage_dms_rights (
  userinfo_id integer,
  id_jahr_belegnr varchar(255),
  gueltig_bis date
);

-- MBS (sys mbs und mbs_business_transaction)
create table mbs_dms_metadata (
  id varchar(255),
  docid varchar(255),
  filename varchar(255),
  mimetype varchar(255),
  maindoc integer default 0,
  anzeige_relevant integer default 1
);

create table mbs_dms_rights (
  userinfo_id integer,
  id varchar(255),
  gueltig_bis date
);

create table mbs_business_transaction_dms_metadata (like mbs_dms_metadata including defaults);

create table mbs_business_transaction_dms_rights (like mbs_dms_rights including defaults);

create function today() returns date as 'select current_date' language sql stable;

-- Tables of the back end. A station's own table is made like breakdown_endline:
--   create table endline_XXXXXXXXXXXX like breakdown_endline;
create table check_list_station (
	code char(16),
	name varchar(64)
);

create table breakdown_endline (
	track varchar(16),
	phone varchar(13),
	battery varchar(32),
	power varchar(32),
	sensor1 varchar(32),
	sensor2 varchar(32),
	sensor3 varchar(32),
	sensor4 varchar(32),
	radio_station varchar(32),
	FLAG int,
	time datetime,
	data1 text,
	data2 text
);
create table breakdown_endline_cp like breakdown_endline;
create table breakdown_endline2 like breakdown_endline;
create table breakdown_endline2_cp like breakdown_endline;

-- The Yuquan station's table, filled by insertLineYuquan.
create table endline_HEBJHEBDYQZ0 (
	track varchar(16),
	phone varchar(13),
	battery varchar(32),
	power varchar(32),
	sensor1 varchar(32),
	sensor2 varchar(32),
	sensor3 varchar(32),
	time datetime
);

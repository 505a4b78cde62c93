-- STAND-IN for the MySQL database of a gUSE workflow portal, which cannot be had here: the tables
-- and columns that the guse2Prov programs read, and a small sample. The abstract workflow 5000 has
-- two jobs: Adder reads numbers from outside and writes sum; Doubler reads that sum (prejob Adder,
-- preoutput 0) and writes double. It ran twice: workflow 180 as instance 1668550146507420zentest
-- and workflow 190 as instance 363631593392420zentest. The ids of the tables lie far apart, since
-- the given SQL copies them into provman keys. Loading it again starts the sample afresh.
DROP TABLE IF EXISTS aworkflow, ajob, ainput, aoutput, workflow, workflow_prop, job_prop, input_prop, output_prop, job_status;
CREATE TABLE aworkflow (id BIGINT PRIMARY KEY, name VARCHAR(255), id_user VARCHAR(255), id_portal VARCHAR(255), txt TEXT);
CREATE TABLE ajob (id BIGINT PRIMARY KEY, id_aworkflow BIGINT, name VARCHAR(255), txt TEXT);
CREATE TABLE ainput (id BIGINT PRIMARY KEY, id_ajob BIGINT, name VARCHAR(255), seq VARCHAR(10), prejob VARCHAR(255), preoutput VARCHAR(255), txt TEXT);
CREATE TABLE aoutput (id BIGINT PRIMARY KEY, id_ajob BIGINT, name VARCHAR(255), seq VARCHAR(10), txt TEXT);
CREATE TABLE workflow (id BIGINT PRIMARY KEY, id_aworkflow BIGINT, name VARCHAR(255), txt TEXT, wtyp VARCHAR(255));
CREATE TABLE workflow_prop (id_workflow BIGINT, wrtid VARCHAR(255), name VARCHAR(255), value TEXT);
CREATE TABLE job_prop (id_workflow BIGINT, id_ajob BIGINT, name VARCHAR(255), value TEXT);
CREATE TABLE input_prop (id_workflow BIGINT, id_ainput BIGINT, name VARCHAR(255), value TEXT);
CREATE TABLE output_prop (id_workflow BIGINT, id_aoutput BIGINT, name VARCHAR(255), value TEXT);
CREATE TABLE job_status (id_workflow BIGINT, id_ajob BIGINT, wrtid VARCHAR(255), status VARCHAR(10), resource VARCHAR(255));

INSERT INTO aworkflow VALUES (5000, 'sum-and-double', 'user17', 'portal.example.org/guse', 'Adds numbers and doubles the sum');
INSERT INTO ajob VALUES
	(5100, 5000, 'Adder', 'Adds the numbers of its input'),
	(5101, 5000, 'Doubler', 'Doubles the sum');
INSERT INTO ainput VALUES
	(5200, 5100, 'numbers', '0', '', '', 'the numbers to add'),
	(5201, 5101, 'sum', '0', 'Adder', '0', 'the sum of Adder');
INSERT INTO aoutput VALUES
	(5300, 5100, 'sum', '0', 'the sum'),
	(5301, 5101, 'double', '0', 'twice the sum');
INSERT INTO workflow VALUES
	(180, 5000, 'sum-and-double-run1', '2022-11-16 first run', 'zen'),
	(190, 5000, 'sum-and-double-run2', '2022-11-20 second run', 'zen');

INSERT INTO workflow_prop VALUES
	(180, '1668550146507420zentest', 'status', '7'),
	(180, '1668550146507420zentest', 'storage', 'http://localhost:8080/storage'),
	(180, '1668550146507420zentest', 'text', 'sum of 1 2 3'),
	(190, '363631593392420zentest', 'status', '7'),
	(190, '363631593392420zentest', 'storage', 'http://localhost:8080/storage'),
	(190, '363631593392420zentest', 'text', 'sum of 4 5');
INSERT INTO job_prop VALUES
	(180, 5100, 'binary', 'adder.sh'),
	(180, 5100, 'type', 'Sequential'),
	(180, 5101, 'binary', 'doubler.sh'),
	(180, 5101, 'type', 'Sequential'),
	(190, 5100, 'binary', 'adder.sh'),
	(190, 5100, 'type', 'Sequential'),
	(190, 5101, 'binary', 'doubler.sh'),
	(190, 5101, 'type', 'Sequential');
INSERT INTO input_prop VALUES
	(180, 5200, 'intname', 'numbers.txt'),
	(180, 5200, 'local', '1 2 3'),
	(180, 5201, 'intname', 'sum.txt'),
	(190, 5200, 'intname', 'numbers.txt'),
	(190, 5200, 'remote', 'http://localhost:8080/data/numbers.txt'),
	(190, 5201, 'intname', 'sum.txt');
INSERT INTO output_prop VALUES
	(180, 5300, 'intname', 'sum.txt'),
	(180, 5301, 'intname', 'double.txt'),
	(190, 5300, 'intname', 'sum.txt'),
	(190, 5301, 'intname', 'double.txt'),
	(190, 5301, 'remote', 'http://localhost:8080/data/double.txt');
INSERT INTO job_status VALUES
	(180, 5100, '1668550146507420zentest', '6', 'localhost'),
	(180, 5101, '1668550146507420zentest', '7', 'localhost'),
	(190, 5100, '363631593392420zentest', '6', 'localhost'),
	(190, 5101, '363631593392420zentest', '7', 'localhost');

-- STAND-IN for the NSG database (MySQL), which cannot be had here: the tables and columns that
-- NSG2Prov reads, and a small sample. The raw scan 3901 was read by the done submission 2000,
-- which made 3917; 3917 and the raw atlas 3902 were read by the done submission 2001, which made
-- 3918. The failed submission 2002 read 3917 too. Of the processings, 180 is also the
-- DocumentKey that guse2Prov_EW gives the workflow 180 in provman. Loading it again starts the
-- sample afresh.
DROP TABLE IF EXISTS DataElement, SubmissionIO, Submission, Processing;
CREATE TABLE DataElement (DataID BIGINT PRIMARY KEY, Name VARCHAR(255), Subject VARCHAR(255), ScanID VARCHAR(255),
	Type VARCHAR(255), Format VARCHAR(255), Date DATETIME);
CREATE TABLE Submission (SubmissionID BIGINT PRIMARY KEY, Name VARCHAR(255), Status VARCHAR(255));
CREATE TABLE SubmissionIO (SubmissionID BIGINT, DataID BIGINT, Type VARCHAR(10));
CREATE TABLE Processing (ProcessingID BIGINT PRIMARY KEY, ProcessingName VARCHAR(255), ProcessingDescription TEXT);

INSERT INTO DataElement VALUES
	(3901, 'scan_s12.nii', 'S12', 'scan-0042', 'raw', 'NIfTI', '2015-03-02 09:10:00'),
	(3902, 'atlas.nii', 'atlas', 'none', 'raw', 'NIfTI', '2014-11-20 12:00:00'),
	(3917, 'scan_s12_fa.nii', 'S12', 'scan-0042', 'processed', 'NIfTI', '2015-03-03 14:00:00'),
	(3918, 'scan_s12_fa_atlas.nii', 'S12', 'scan-0042', 'processed', 'NIfTI', '2015-03-04 08:30:00');
INSERT INTO Submission VALUES
	(2000, 'DTI preprocessing', 'Done'),
	(2001, 'Atlas registration', 'Done'),
	(2002, 'Tractography', 'Failed');
INSERT INTO SubmissionIO VALUES
	(2000, 3901, 'Input'),
	(2000, 3917, 'Output'),
	(2001, 3917, 'Input'),
	(2001, 3902, 'Input'),
	(2001, 3918, 'Output'),
	(2002, 3917, 'Input');
INSERT INTO Processing VALUES
	(180, 'DTI preprocessing', 'fractional anisotropy of a DTI scan'),
	(7001, 'Atlas registration', 'registers a scan to an atlas');

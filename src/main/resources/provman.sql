-- The schema of the provman database. Hibernate (the *.hbm.xml mappings) and the given SQL of
-- guse2Prov_AW and guse2Prov_EW write these tables. Relation holds every relation type, told apart
-- by RelationType, the full class name; its end columns point at other tables for each type, so
-- they carry no foreign keys. Generated keys start high, apart from the gUSE ids that the given
-- SQL copies into them.
CREATE TABLE IF NOT EXISTS Document (
	DocumentKey BIGINT AUTO_INCREMENT PRIMARY KEY,
	DocumentId VARCHAR(255),
	ApplicationName TEXT,
	DocumentUser VARCHAR(255),
	FinalStatus VARCHAR(255)
) AUTO_INCREMENT=1000000;
CREATE TABLE IF NOT EXISTS DocumentAttributes (
	AttributesKey VARCHAR(255),
	AttributesValue TEXT,
	DocumentKey BIGINT
);
CREATE TABLE IF NOT EXISTS Activity (
	ActivityKey BIGINT AUTO_INCREMENT PRIMARY KEY,
	ActivityId VARCHAR(255),
	ActivityValue TEXT,
	Status VARCHAR(255),
	DocumentKey BIGINT
) AUTO_INCREMENT=1000000;
CREATE TABLE IF NOT EXISTS ActivityAttributes (
	AttributesKey VARCHAR(255),
	AttributesValue TEXT,
	ActivityKey BIGINT
);
CREATE TABLE IF NOT EXISTS Entity (
	EntityKey BIGINT AUTO_INCREMENT PRIMARY KEY,
	EntityId VARCHAR(255),
	EntityValue TEXT,
	aInput BIGINT,
	DocumentKey BIGINT
) AUTO_INCREMENT=1000000;
CREATE TABLE IF NOT EXISTS EntityAttributes (
	AttributesKey VARCHAR(255),
	AttributesValue TEXT,
	EntityKey BIGINT
);
CREATE TABLE IF NOT EXISTS Agent (
	AgentKey BIGINT AUTO_INCREMENT PRIMARY KEY,
	AgentId VARCHAR(255),
	DocumentKey BIGINT
) AUTO_INCREMENT=1000000;
CREATE TABLE IF NOT EXISTS AgentAttributes (
	AttributesKey VARCHAR(255),
	AttributesValue TEXT,
	AgentKey BIGINT
);
CREATE TABLE IF NOT EXISTS Relation (
	RelationKey BIGINT AUTO_INCREMENT PRIMARY KEY,
	RelationType VARCHAR(255) NOT NULL,
	RelationId VARCHAR(255),
	Influencer BIGINT,
	Influencee BIGINT,
	Plan BIGINT,
	Activity BIGINT,
	Starter BIGINT,
	Ender BIGINT,
	UsageRelation BIGINT,
	GenerationRelation BIGINT,
	DocumentKey BIGINT
) AUTO_INCREMENT=1000000;
CREATE TABLE IF NOT EXISTS RelationAttributes (
	AttributesKey VARCHAR(255),
	AttributesValue TEXT,
	RelationKey BIGINT
);

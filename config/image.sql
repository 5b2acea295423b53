-- The local image archive (com.hp.atrust.tools.ImageStore) on H2: the Image table of that class's
-- description, run by the INIT=RUNSCRIPT part of crs.image.db at every connection. The dates are
-- text: the program binds them as text ("yyyyMMdd HH:mm:ss", "yyyy.MM.dd HH:mm:ss"), which SQL
-- Server converts and H2 does not, and compares UplDate with text of the latter form. The ids are
-- varchar, so that they come back without the blanks a char column pads them with.
CREATE TABLE IF NOT EXISTS Image(
  ArcId varchar(32) NOT NULL PRIMARY KEY,
  CIN varchar(32) NOT NULL,
  CSN varchar(32) NULL,
  ArcType varchar(32) NOT NULL,
  ArcFormat varchar(32) NOT NULL,
  CreDate varchar(19) NOT NULL,
  ROCertSerialNr varchar(32) NOT NULL,
  Image varbinary NULL,
  UplDate varchar(19) NULL
);

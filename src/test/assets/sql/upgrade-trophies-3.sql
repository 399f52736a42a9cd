CREATE TABLE upgrade_note (Note TEXT);
INSERT INTO upgrade_note VALUES ('version 3; done');

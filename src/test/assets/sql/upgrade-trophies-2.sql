-- Test-only upgrade scripts: run by DatabaseHelper on the trophies database.
ALTER TABLE trophy ADD COLUMN Seen INTEGER NOT NULL DEFAULT 0; /* a comment; with a ';' */
UPDATE trophy SET Seen = 1 WHERE TrophyId IN (1, 2);

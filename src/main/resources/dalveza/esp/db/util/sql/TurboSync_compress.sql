-- TurboSync snapshot (SQLite): statistics for the client's queries, then the file compacted
ANALYZE;
VACUUM;

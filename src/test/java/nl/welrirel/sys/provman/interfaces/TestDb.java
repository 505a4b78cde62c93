package nl.welrirel.sys.provman.interfaces;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Test helper: arranges rows in the databases that setup.sh made, and captures what a program prints. */
class TestDb {
	static Connection connect(String db) throws SQLException {
		// Every database uses the same local MySQL server and account; db only picks the schema.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + db, "provman", "provman");
	}

	/** Runs a SQL file, such as a stand-in of stubs/, in the given database. */
	static void load(String db, String file) throws Exception {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			// Statements split only where ";" ends a line. Empty chunks, such as after the last
			// statement, are skipped.
			for (String sql : new String(Files.readAllBytes(Paths.get(file)), "UTF-8").split(";\n"))
				if (!sql.trim().isEmpty())
					s.execute(sql);
		}
	}

	/** Runs statements in the given database, each with the same parameter values. */
	static void update(String db, Object[] values, String... sqls) throws SQLException {
		try (Connection c = connect(db)) {
			for (String sql : sqls)
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					// Every statement gets all values, so each must have exactly values.length
					// placeholders; pass an empty array for plain SQL.
					for (int i = 0; i < values.length; i++)
						ps.setObject(i + 1, values[i]);
					ps.executeUpdate();
				}
		}
	}

	/** Deletes the provman documents whose key or DocumentId is given, with all their rows. */
	static void deleteDocuments(Object key, String documentId) throws SQLException {
		// Two placeholders, and every statement below uses them exactly once. A null documentId
		// never matches, so the key alone decides.
		String docs = "(select DocumentKey from Document where DocumentKey=? or DocumentId=?)";
		// Attribute rows go before their owners and Document goes last, because the subqueries
		// need the Document row still present.
		update("provman", new Object[] { key, documentId },
				"delete from RelationAttributes where RelationKey in (select RelationKey from Relation where DocumentKey in " + docs + ")",
				"delete from Relation where DocumentKey in " + docs,
				"delete from ActivityAttributes where ActivityKey in (select ActivityKey from Activity where DocumentKey in " + docs + ")",
				"delete from Activity where DocumentKey in " + docs,
				"delete from EntityAttributes where EntityKey in (select EntityKey from Entity where DocumentKey in " + docs + ")",
				"delete from Entity where DocumentKey in " + docs,
				"delete from AgentAttributes where AgentKey in (select AgentKey from Agent where DocumentKey in " + docs + ")",
				"delete from Agent where DocumentKey in " + docs,
				"delete from DocumentAttributes where DocumentKey in " + docs,
				"delete from Document where DocumentKey=? or DocumentId=?");
	}

	interface Run {
		void run() throws Exception;
	}

	/** What the run prints on System.out. */
	static String printed(Run run) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			run.run();
		} finally {
			// Restored even if run throws, so later output is not swallowed.
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}
}

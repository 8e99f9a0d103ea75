import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/**
 * Runs a JPO as the kernel does, on a database written to a temporary file,
 * with its report in -outputFile and its MQL in -mqlFile
 */
abstract class JpoTestBase {

	@TempDir
	Path _tempDir;

	String _sReport; // null where no report was written
	String _sMql;    // null where no MQL file was written
	String _sStdout;

	/**
	 * Fails the test unless mxMain returns 0, so a JPO that reports a failure on stdout still has
	 * to return 0 to be tested here.
	 */
	void run(BiFunction<Context, String[], VPLMPrdAbstractPrivateRepChecker> program, String sDatabase, String... args) throws Exception {
		Path database = _tempDir.resolve("database.txt");
		Files.writeString(database, sDatabase);
		Context context = new Context(database.toString());
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so everything the JPO prints is in out before toString reads it.
		System.setOut(new PrintStream(out, true));
		try {
			assertEquals(0, program.apply(context, new String[0]).mxMain(context, withOutputFiles(args)));
		} finally {
			// Restored even when the JPO throws, so later tests don't print into a dead buffer.
			System.setOut(stdout);
		}
		_sStdout = out.toString();
		readOutputFiles();
	}

	String[] withOutputFiles(String... args) throws Exception {
		// A test may run twice. Deleting first makes a run that writes no file leave null, not the
		// previous run's content.
		Files.deleteIfExists(_tempDir.resolve("report.txt"));
		Files.deleteIfExists(_tempDir.resolve("out.mql"));
		List<String> lArgs = new ArrayList<String>(Arrays.asList(args));
		lArgs.addAll(List.of("-outputFile", _tempDir.resolve("report.txt").toString(), "-mqlFile", _tempDir.resolve("out.mql").toString()));
		return lArgs.toArray(new String[0]);
	}

	void readOutputFiles() throws Exception {
		Path report = _tempDir.resolve("report.txt");
		Path mql = _tempDir.resolve("out.mql");
		_sReport = Files.exists(report) ? Files.readString(report) : null;
		_sMql = Files.exists(mql) ? Files.readString(mql) : null;
	}
}

/*
 * Runs the private rep rename JPO on a seven-line database and parses its MQL file. renames
 * collects, in file order, the object id and the new 32-character uppercase hexadecimal name from
 * each mod bus command, and it fails if any mod bus command has another form. The tests check
 * which reps get renamed, that reps sharing a logicalid get one new name, and that a run without a
 * selection option writes no MQL.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VPLMPrdPrivateRepRenameTest extends JpoTestBase {

	// rep1 and rep2 are of one logicalid, rep3 and rep4 of another; rep4 and rep6 are named otherwise
	static final String DATABASE = ""
			+ "bus rep1 REP1 LIDA LPPrivateRepReference Rep1 PLMEntity.PLM_ExternalID=Rep1\n"
			+ "bus rep2 REP2 LIDA LPPrivateRepReference Rep2 PLMEntity.PLM_ExternalID=Rep2\n"
			+ "bus rep3 REP3 LIDB LPPrivateRepReference Rep3 PLMEntity.PLM_ExternalID=Rep3\n"
			+ "bus rep4 REP4 LIDB LPPrivateRepReference Rep4 PLMEntity.PLM_ExternalID=Other\n"
			+ "bus rep5 REP5 LIDC LPPrivateRepReference Rep5 PLMEntity.PLM_ExternalID=Rep5\n"
			+ "bus rep6 REP6 LIDD LPPrivateRepReference Rep6\n"
			+ "bus ref1 REF1 LIDE LPAbstractReference Ref1 PLMEntity.PLM_ExternalID=Ref1\n";

	void rename(String... args) throws Exception {
		run(VPLMPrdPrivateRepRename_mxJPO::new, DATABASE, args);
	}

	// The ids and new names of the MQL file's commands, in order
	List<String[]> renames() {
		List<String[]> lRenames = new ArrayList<String[]>();
		Matcher m = Pattern.compile("mod bus (\\S+) name ([0-9A-F]{32});\n").matcher(_sMql);
		while (m.find()) {
			lRenames.add(new String[] { m.group(1), m.group(2) });
		}
		// Counts every mod bus in the file, so a command that the pattern misses, such as one with
		// a name of another form, fails here.
		assertEquals(lRenames.size(), _sMql.split("mod bus").length - 1, _sMql);
		return lRenames;
	}

	@Test
	void allPrivateRepRenamesEachRunOfOneLogicalIdToOneNewName() throws Exception {
		rename("-allPrivateRep");
		List<String[]> lRenames = renames();
		// rep4 and rep6 are left out, and ref1, an LPAbstractReference, is not a private rep; the
		// commands name objects by id, not by physicalid.
		assertEquals(List.of("rep1", "rep2", "rep3", "rep5"), lRenames.stream().map(r -> r[0]).toList(), _sMql);
		// rep1 and rep2 share LIDA and so one new name, while rep3 (LIDB) and rep5 (LIDC) each get
		// their own name.
		assertEquals(lRenames.get(0)[1], lRenames.get(1)[1]);
		assertNotEquals(lRenames.get(1)[1], lRenames.get(2)[1]);
		assertNotEquals(lRenames.get(2)[1], lRenames.get(3)[1]);
		assertNotEquals(lRenames.get(0)[1], lRenames.get(3)[1]);
		assertTrue(_sMql.indexOf("start transaction") < _sMql.indexOf("mod bus")
				&& _sMql.lastIndexOf("mod bus") < _sMql.indexOf("commit transaction"), _sMql);
	}

	@Test
	void privateRepPidRenamesOnlyTheGivenPrivateReps() throws Exception {
		rename("-privateRepPid", "REP3", "-privateRepPid", "REP4", "-privateRepPid", "REP5");
		// REP4 is given by physicalid but is not renamed, as in the -allPrivateRep run.
		assertEquals(List.of("rep3", "rep5"), renames().stream().map(r -> r[0]).toList(), _sMql);
	}

	@Test
	void neitherOptionFailsAndWritesNothing() throws Exception {
		rename("-verbose");
		// Without -allPrivateRep or -privateRepPid the failure and the syntax go to stdout, and
		// mxMain still returns the 0 that run requires.
		assertTrue(_sStdout.contains(" THE COMMAND FAILED \n"), _sStdout);
		assertTrue(_sStdout.contains("Syntax: VPLMPrdPrivateRepRename_mxJPO"), _sStdout);
		assertNull(_sMql);
	}
}

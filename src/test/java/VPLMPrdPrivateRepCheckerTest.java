/*
 * Runs the private rep checker JPO against one text database and checks the report and MQL text
 * that each run leaves in _sReport and _sMql. The helpers ref, inst and rep write the database
 * lines for scoping references, scoping instances and private reps, and DATABASE combines one
 * small case per corruption, named after it. Each call to check reruns the program and overwrites
 * those fields, so a test that checks twice asserts on the latest run only. The multi aggregation
 * cases go through checkInOwnProcess instead, which starts a separate JVM so that an environment
 * variable can be set or removed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VPLMPrdPrivateRepCheckerTest extends JpoTestBase {

	// In the database below, an object's ID is its name, its physicalid the name in upper case
	static String ref(String sName, String sHasPGP, String sHasPMR) {
		// sHasPGP becomes V_hasPGPRep and sHasPMR becomes V_hasInstanciationDefinition; for
		// example ref("okRef", "TRUE", "FALSE") gives id okRef, physicalid OKREF and logicalid
		// LokRef, with PGP on and PMR off.
		return "bus " + sName + " " + sName.toUpperCase() + " L" + sName + " LPAbstractReference " + sName
				+ " LPAbstractReference.V_hasPGPRep=" + sHasPGP + " LPAbstractReference.V_hasInstanciationDefinition=" + sHasPMR + "\n";
	}

	static String inst(String sName, String sFrom, String sTo, String sHasPGP, String sHasPMR) {
		// An instance is a rel from sFrom to sTo, so both must be bus lines of DATABASE; on an
		// instance the PMR flag is V_hasInstanciationValue rather than
		// V_hasInstanciationDefinition.
		return "rel " + sName + " " + sName.toUpperCase() + " L" + sName + " LPAbstractInstance " + sFrom + " " + sTo
				+ " LPAbstractInstance.V_hasPGPRep=" + sHasPGP + " LPAbstractInstance.V_hasInstanciationValue=" + sHasPMR + "\n";
	}

	// A private rep pointing to its scoping object by a path of Role 210, aggregated under each owner
	static String rep(String sName, String sDiscipline, String sScoping, String... owners) {
		// The discipline says which activity the rep serves in these cases: PGPRep for PGP,
		// InstanciationDefinition for PMR on references, and InstanciationValue on instances;
		// Drawing, which no activity uses here, gives the COR_DIS case.
		String sLines = "bus " + sName + " " + sName.toUpperCase() + " L" + sName + " LPPrivateRepReference " + sName
				+ " PLMEntity.V_discipline=" + sDiscipline + "\n";
		// Writes one LPPrivateRepInstance rel from each owner to the rep, with id OWNER-REP; with
		// no owners, as for aggNoRep, nothing aggregates the rep, and with two, as for muRep, it
		// is multi aggregated.
		for (String sOwner : owners) {
			sLines += "rel " + sOwner + "-" + sName + " " + (sOwner + "-" + sName).toUpperCase() + " L" + sOwner + sName
					+ " LPPrivateRepInstance " + sOwner + " " + sName + "\n";
		}
		// The rep owns the path, and the path has the scoping object as its only element, which
		// may be a bus or, as for okInstRep, an instance rel.
		return sLines + "path sr-" + sName + " SR-" + sName.toUpperCase() + " SemanticRelation " + sName + " " + sScoping + " Role=210\n";
	}

	/**
	 * Nine ref lines have at least one flag TRUE (all but asmRef), and each of the two inst lines
	 * has one; other is a VPMReference, not an LPAbstractReference, so it is not a reference to
	 * check, and nosoRep's scoping object is not found.
	 */
	static final String DATABASE =
			ref("okRef", "TRUE", "FALSE") + rep("okRep", "PGPRep", "okRef", "okRef")
			+ ref("uni10Ref", "TRUE", "FALSE") + rep("badAggRep", "PGPRep", "uni10Ref", "okRef")
			+ ref("uni01Ref", "FALSE", "TRUE") + rep("uni01PmrRep", "InstanciationDefinition", "uni01Ref", "uni01Ref")
			+ rep("uni01Rep", "PGPRep", "uni01Ref", "uni01Ref")
			+ ref("uni0NRef", "TRUE", "FALSE") + rep("uni0NPgpRep", "PGPRep", "uni0NRef", "uni0NRef")
			+ rep("uni0NRep1", "InstanciationDefinition", "uni0NRef", "uni0NRef")
			+ rep("uni0NRep2", "InstanciationDefinition", "uni0NRef", "uni0NRef")
			+ ref("uni1NRef", "TRUE", "FALSE") + rep("uni1NRep1", "PGPRep", "uni1NRef", "uni1NRef")
			+ rep("uni1NRep2", "PGPRep", "uni1NRef", "uni1NRef")
			+ ref("bothRef", "TRUE", "TRUE")
			+ ref("aggNoRef", "TRUE", "FALSE") + rep("aggNoPgpRep", "PGPRep", "aggNoRef", "aggNoRef")
			+ rep("aggNoRep", "InstanciationDefinition", "aggNoRef")
			+ ref("muRef", "TRUE", "FALSE") + rep("muRep", "PGPRep", "muRef", "muRef", "okRef")
			+ ref("disRef", "TRUE", "FALSE") + rep("disPgpRep", "PGPRep", "disRef", "disRef")
			+ rep("disRep", "Drawing", "disRef", "disRef")
			+ "bus other OTHER Lother VPMReference other\n" + rep("nosoRep", "PGPRep", "other", "okRef")
			+ ref("asmRef", "FALSE", "FALSE")
			+ inst("okInst", "asmRef", "okRef", "FALSE", "TRUE") + rep("okInstRep", "InstanciationValue", "okInst", "asmRef")
			+ inst("uni10Inst", "asmRef", "uni10Ref", "TRUE", "FALSE");

	void check(String... args) throws Exception {
		// Rewrites the database each time; run fails the test unless mxMain returns 0.
		run(VPLMPrdPrivateRepChecker_mxJPO::new, DATABASE, args);
	}

	void assertReported(String sLine) {
		// The leading tab and the trailing newline make sLine match a whole line, so a text that
		// is only the start of a longer report line does not pass.
		assertTrue(_sReport.contains("\t" + sLine + "\n"), () -> sLine + " not in\n" + _sReport);
	}

	void assertFix(String sComment, String sCommand) {
		// A fix is a '# ' line carrying the report text, followed directly by its command line.
		assertTrue(_sMql.contains("# " + sComment + "\n" + sCommand + "\n"), () -> sCommand + " not in\n" + _sMql);
	}

	// =============================================================================
	// The jobs
	// =============================================================================

	@Test
	void allRefChecksEachReferenceWithPgpOrPmr() throws Exception {
		check("-allRef");
		assertTrue(_sReport.contains("\n9 Reference checked\n"), _sReport);
		assertFalse(_sReport.contains("Instances checked") || _sReport.contains("PrivateReps checked"), _sReport);
		// uni10Ref has PGP TRUE, but its only rep, badAggRep, is aggregated under okRef, so the
		// reference has no valid rep.
		assertTrue(_sReport.contains("COR_UNI_10 ScopingObject[LPAbstractReference / UNI10REF]"), _sReport);
	}

	@Test
	void allInstChecksEachInstanceWithPgpOrPmr() throws Exception {
		check("-allInst");
		// Only uni10Inst is corrupt: its PGP flag is TRUE and no rep scopes it, while okInst's PMR
		// is met by okInstRep, which is aggregated under asmRef, the from end of okInst.
		assertTrue(_sReport.contains("\n2 Instances checked\n1 corruptions detected"), _sReport);
		assertFalse(_sReport.contains("Reference checked") || _sReport.contains("PrivateReps checked"), _sReport);
		assertTrue(_sReport.contains("COR_UNI_10 ScopingObject[LPAbstractInstance / UNI10INST]"), _sReport);
	}

	@Test
	void allPrivateRepChecksEachAggregatedPrivateRep() throws Exception {
		check("-allPrivateRep");
		assertTrue(_sReport.contains("\n14 PrivateReps checked\n5 corruptions detected"), _sReport);
		assertFalse(_sReport.contains("Reference checked") || _sReport.contains("Instances checked"), _sReport);
		// nosoRep scopes other, whose type is VPMReference.
		assertTrue(_sReport.contains("COR_NOSO PrivateRep[PGPRep / NOSOREP]"), _sReport);
	}

	@Test
	void pidChecksTheGivenReferencesAndInstances() throws Exception {
		check("-pid", "UNI10REF", "-pid", "UNI10INST", "-pid", "UNKNOWN");
		// An unknown -pid is reported and skipped, and the known UNI10REF and UNI10INST are still
		// checked, one in each count.
		assertTrue(_sReport.contains("ERR_INPUT Scoping PID not found [UNKNOWN]\n"), _sReport);
		assertTrue(_sReport.contains("\n1 Reference checked\n1 Instances checked\n3 corruptions detected"), _sReport);
	}

	@Test
	void privateRepPidChecksTheGivenPrivateReps() throws Exception {
		check("-privateRepPid", "NOSOREP", "-privateRepPid", "OKREP");
		assertTrue(_sReport.contains("\n2 PrivateReps checked\n1 corruptions detected"), _sReport);
		assertTrue(_sReport.contains("COR_NOSO PrivateRep[PGPRep / NOSOREP]"), _sReport);

		// Unlike with -pid, one unknown private rep id stops the job before any check, so NOSOREP,
		// which was corrupt in the first run, is not checked either.
		check("-privateRepPid", "NOSOREP", "-privateRepPid", "UNKNOWN");
		assertTrue(_sReport.contains("ERR_INPUT Invalid PrivateRep PID provided !! ["), _sReport);
		assertTrue(_sReport.contains("\nNo object checked\n"), _sReport);
	}

	@Test
	void noOptionChecksReferencesInstancesAndPrivateRepsOnce() throws Exception {
		check();
		// With no option all three jobs run, with the same counts as -allRef, -allInst and
		// -allPrivateRep each give alone.
		assertTrue(_sReport.contains("\n9 Reference checked\n2 Instances checked\n14 PrivateReps checked\n"), _sReport);
		// the private reps already checked from their scoping object are not reported again
		assertEquals(1, _sReport.split("COR_AGG_BAD").length - 1, _sReport);
		// uni01Rep, a PGPRep, is aggregated under UNI01REF and scopes it although UNI01REF has PGP
		// FALSE; both jobs reach it, yet it appears once.
		assertEquals(1, _sReport.split("COR_UNI_01 ScopingObject\\[LPAbstractReference / UNI01REF\\]").length - 1, _sReport);
	}

	@Test
	void helpPrintsTheSyntaxAndChecksNothing() throws Exception {
		// -h takes precedence over -allRef.
		check("-h", "-allRef");
		assertTrue(_sStdout.contains("Syntax: VPLMPrdPrivateRepChecker [-verbose | -superverbose] [-allRef]"), _sStdout);
		// withOutputFiles deleted both files before the run, so null means the run wrote neither.
		assertNull(_sReport);
		assertNull(_sMql);
	}

	// =============================================================================
	// The corruptions, their report lines and their fixes
	// =============================================================================

	@Test
	void unicityCorruptions() throws Exception {
		check("-allRef", "-allInst");
		assertReported("COR_UNI_10 ScopingObject[LPAbstractReference / UNI10REF] Activity[PGP] - No valid PrivateRep");
		// The fix clears the flag rather than adding a rep.
		assertFix("COR_UNI_10 ScopingObject[LPAbstractReference / UNI10REF] Activity[PGP] - No valid PrivateRep",
				"mod bus UNI10REF LPAbstractReference.V_hasPGPRep FALSE;");
		// On an instance the same fix uses mod connection, because the scoping object is a rel.
		assertFix("COR_UNI_10 ScopingObject[LPAbstractInstance / UNI10INST] Activity[PGP] - No valid PrivateRep",
				"mod connection UNI10INST LPAbstractInstance.V_hasPGPRep FALSE;");
		// In each COR_UNI code the first digit is what the flag asks (1 for TRUE, 0 for FALSE) and
		// the second is the valid reps found: uni01Ref has PGP FALSE and one PGPRep, uni0NRef has
		// PMR FALSE and two InstanciationDefinition reps, and uni1NRef has PGP TRUE and two
		// PGPReps.
		assertReported("COR_UNI_01 ScopingObject[LPAbstractReference / UNI01REF] Activity[PGP] PrivateRep[PGPRep / UNI01REP] - PrivateRep not expected");
		// Here the fix removes the aggregation of the unexpected rep instead of changing the flag.
		assertTrue(_sMql.contains("\ndisconnect bus UNI01REF relationship LPPrivateRepInstance to UNI01REP preserve;\n"), _sMql);
		// the private reps of one scoping object come in no given order
		assertTrue(_sReport.matches("(?s).*\tCOR_UNI_0N ScopingObject\\[LPAbstractReference / UNI0NREF\\] Activity\\[PMR\\]"
				+ " PrivateReps\\[UNI0NREP(1;UNI0NREP2|2;UNI0NREP1)\\] - Too many \\(2\\)\n.*"), _sReport);
		// {2} requires two disconnect lines right after the one comment, and the two contains
		// checks make them different reps, since [12] alone would also accept the same rep twice.
		assertTrue(_sMql.matches("(?s).*\n# COR_UNI_0N [^\n]*\n(disconnect bus UNI0NREF relationship LPPrivateRepInstance to UNI0NREP[12] preserve;\n){2}.*")
				&& _sMql.contains("to UNI0NREP1 preserve;") && _sMql.contains("to UNI0NREP2 preserve;"), _sMql);
		assertTrue(_sReport.matches("(?s).*\tCOR_UNI_1N ScopingObject\\[LPAbstractReference / UNI1NREF\\] Activity\\[PGP\\]"
				+ " PrivateReps\\[UNI1NREP[12];UNI1NREP[12]\\] - Too many PrivateReps \\(2\\) \\[NOT FIXABLE\\]\n.*"), _sReport);
		// A NOT FIXABLE corruption still gets its comment in the MQL, followed by a comment line
		// instead of a command.
		assertTrue(_sMql.matches("(?s).*\n# COR_UNI_1N [^\n]*\n# Cannot be fixed\\.\n.*"), _sMql);

		// From the private rep's side, the scoping object must be rechecked
		check("-privateRepPid", "UNI01REP");
		// Seen from uni01Rep, the report defers to a check of UNI01REF, so no disconnect is
		// written.
		assertReported("COR_UNI_01 ScopingObject[LPAbstractReference / UNI01REF] Activity[PGP] PrivateRep[PGPRep / UNI01REP]"
				+ " - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked ! [NOT FIXABLE]");
		assertFalse(_sMql.contains("\ndisconnect"), _sMql);
	}

	@Test
	void aggregationAndDisciplineCorruptions() throws Exception {
		// Two scoping references and two private reps in one run; each is the subject of one
		// assertion below.
		check("-pid", "UNI10REF", "-pid", "DISREF", "-privateRepPid", "AGGNOREP", "-privateRepPid", "NOSOREP");
		// badAggRep's path reaches uni10Ref, but its aggregation rel comes from okRef.
		assertReported("COR_AGG_BAD PrivateRep[PGPRep / BADAGGREP] ScopingObject[LPAbstractReference / UNI10REF]"
				+ " - PrivateRep aggregated under [OKREF] Owner should be [UNI10REF] [NOT FIXABLE]");
		// Drawing is neither of the disciplines that the reference cases use, PGPRep and
		// InstanciationDefinition.
		assertReported("COR_DIS PrivateRep[Drawing / DISREP] ScopingObject[LPAbstractReference / DISREF] - Invalid discipline [NOT FIXABLE]");
		// aggNoRep was written with no owner; the fix for this warning is a comment pointing to
		// another rule, not a command.
		assertFix("COR_AGG_NO (warning) PrivateRep[InstanciationDefinition / AGGNOREP] ScopingObject[LPAbstractReference / AGGNOREF] - PrivateRep not aggregated",
				"# Please execute the rule to clean orphan aggregated representations");
		// Here the fix deletes the rep itself.
		assertFix("COR_NOSO PrivateRep[PGPRep / NOSOREP] ScopingObject[VPMReference / OTHER] - Scoping object not found",
				"delete bus NOSOREP;");
	}

	@Test
	void reportCountsCorruptionsOncePerObjectWithoutWarnings() throws Exception {
		// BOTHREF has both flags TRUE and no rep; AGGNOREF's PGP is met by aggNoPgpRep and its PMR
		// is FALSE; OKREF is clean; AGGNOREP gives only a warning.
		check("-pid", "BOTHREF", "-pid", "AGGNOREF", "-pid", "OKREF", "-privateRepPid", "AGGNOREP");
		assertReported("COR_UNI_10 ScopingObject[LPAbstractReference / BOTHREF] Activity[PGP] - No valid PrivateRep");
		assertReported("COR_UNI_10 ScopingObject[LPAbstractReference / BOTHREF] Activity[PMR] - No valid PrivateRep");
		// So the count is 1: BOTHREF's two COR_UNI_10 lines count once, and AGGNOREP's warning
		// does not count.
		assertTrue(_sReport.contains("\n3 Reference checked\n1 PrivateReps checked\n1 corruptions detected (warnings excluded)\n"), _sReport);
		// the MQL is one transaction
		int nStart = _sMql.indexOf("\nstart transaction\n");
		int nFirstFix = _sMql.indexOf("\n# COR_");
		int nCommit = _sMql.indexOf("\ncommit transaction\n");
		// Checking the first and the last fix comment puts every fix between start transaction and
		// commit transaction.
		assertTrue(nStart >= 0 && nStart < nFirstFix && _sMql.lastIndexOf("\n# COR_") < nCommit, _sMql);

		// okRef with okRep and okInst with okInstRep are the cases without corruption.
		check("-pid", "OKREF", "-pid", "OKINST");
		assertTrue(_sReport.contains("No corruption detected (warnings excluded)"), _sReport);
	}

	// The multi aggregation, reported with PS_MULTIAGG_CORRUPTION only, is read from the environment of the
	// kernel: each run starts the checker as ExecProgram does, in a process of its own
	void checkInOwnProcess(String sMultiAggCorruption, String... args) throws Exception {
		// The database file is written here because run is not used.
		Path database = _tempDir.resolve("database.txt");
		Files.writeString(database, DATABASE);
		// Uses the JVM that runs the tests, with target/classes as the only classpath, so
		// ExecProgram, the stub classes and the checker must be loaded from there.
		List<String> lCommand = new ArrayList<String>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Paths.get("target", "classes").toString(), "ExecProgram", database.toString(), "VPLMPrdPrivateRepChecker"));
		// withOutputFiles also deletes the previous run's report and MQL, so readOutputFiles then
		// reads only this run's files.
		lCommand.addAll(Arrays.asList(withOutputFiles(args)));
		Path output = _tempDir.resolve("stdout.txt");
		// stdout and stderr go to one file, which becomes the assertion message if the exit code
		// is not 0.
		ProcessBuilder builder = new ProcessBuilder(lCommand).redirectErrorStream(true).redirectOutput(output.toFile());
		// Removed first so that a value inherited from the environment of the test run cannot turn
		// the null case into a set one.
		builder.environment().remove("PS_MULTIAGG_CORRUPTION");
		if (sMultiAggCorruption != null) {
			builder.environment().put("PS_MULTIAGG_CORRUPTION", sMultiAggCorruption);
		}
		int nExit = builder.start().waitFor();
		assertEquals(0, nExit, Files.readString(output));
		readOutputFiles();
	}

	@Test
	void multiAggregationCorruptionOnlyWithPsMultiAggCorruption() throws Exception {
		String sComment = "COR_AGG_MU (warning) PrivateRep[PGPRep / MUREP] ScopingObject[LPAbstractReference / MUREF]"
				+ " - PrivateRep multi aggregated under [MUREF;OKREF], but owner should be [MUREF] - Scoping unicity attribute is true";

		// With the variable unset, the multi aggregation under muRef and okRef gives no
		// corruption, and muRep counts for muRef's PGP.
		checkInOwnProcess(null, "-pid", "MUREF");
		assertFalse(_sReport.contains("COR_"), _sReport);

		// Reported, not fixed: the private rep is still valid for its scoping object
		checkInOwnProcess("report", "-pid", "MUREF");
		assertReported(sComment + " [NOT FIXABLE]");
		// With report, muRep still counts for muRef, so there is no COR_UNI_10 and the MQL has no
		// fix.
		assertFalse(_sMql.contains("COR_") || _sReport.contains("COR_UNI_10"), _sMql);

		checkInOwnProcess("clean", "-pid", "MUREF");
		// the commands stay commented, and none disconnects the right owner
		assertTrue(_sMql.contains("# " + sComment + "\n"), _sMql);
		assertTrue(_sMql.contains("\n# disconnect bus OKREF relationship LPPrivateRepInstance to MUREP preserve; "
				+ "# Uncomment this line only if you know what you are doing...\n"), _sMql);
		assertFalse(_sMql.contains("disconnect bus MUREF"), _sMql);
		// With clean, muRep no longer counts as a valid rep for muRef, so muRef's PGP flag is
		// reported as unmet.
		assertReported("COR_UNI_10 ScopingObject[LPAbstractReference / MUREF] Activity[PGP] - No valid PrivateRep");
	}
}

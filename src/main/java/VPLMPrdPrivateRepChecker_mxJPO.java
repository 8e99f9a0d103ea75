import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class VPLMPrdPrivateRepChecker_mxJPO extends VPLMPrdAbstractPrivateRepChecker {

	private int _nbCheckedRef;
	private int _nbCheckedInst;
	private int _nbCheckedPrivateReps;
	private int _nbCorruptions;
	private static String _sCleanMultiAggCorruption = System
			.getenv("PS_MULTIAGG_CORRUPTION");
	private Set<String> _setOfCheckedPrivateRepPid;

	private List<String> _listUserPID = null;
	private List<String> _listUserPrivateRepPID = null;
	private boolean _bCheckRef = false;
	private boolean _bCheckInst = false;
	private boolean _bCheckPrivateRep = false;

	// =============================================================================
	// CORRUPTIONS
	// =============================================================================
	public abstract class PrivateRepCorruption {
		public Boolean _bIsWarning;
		public Boolean _bIgnoreAggregationIssue;

		// Related ScopingObject
		String _scopingPid;
		Boolean _bIsReference;
		String _m1type;
		String _scopingOwnerPid;

		// Related PrivateRep
		String _privateRepPid;
		String _discipline;
		String _privateRepOwnerPid;

		PrivateRepCorruption() {
			_bIsWarning = false;
			_bIgnoreAggregationIssue = false;
			_scopingPid = null;
			_bIsReference = false;
			_m1type = null;
			_scopingOwnerPid = null;
			_privateRepPid = null;
			_discipline = null;
			_privateRepOwnerPid = null;
		}

		PrivateRepCorruption(PointingPrivateRep rep, PointedScopingObject obj)
				throws IOException {
			this();
			setPso(obj);
			setPpr(rep);
		}

		public void setPpr(PointingPrivateRep rep) {
			if (rep != null) {
				_privateRepPid = rep._pid;
				_discipline = rep._discipline;
				_privateRepOwnerPid = rep._ownerPid;
				if (_m1type == null) {
					_m1type = rep._targetType;
				}
				if (rep._targetKind != null) {
					if (rep._targetKind.equals("connection")) {
						_bIsReference = false;
					} else if (rep._targetKind.equals("businessobject")) {
						_bIsReference = true;
					}
				}
			}
		}

		public void setPso(PointedScopingObject pso) {
			if (pso != null) {
				_scopingPid = pso._pid;
				_bIsReference = pso._bIsReference;
				if (pso._m1type != null) {
					_m1type = pso._m1type;
				}
				_scopingOwnerPid = pso._ownerPid;
			}
		}

		public String getScopingString() {
			String strScoping = null;
			if (_m1type == null) {
				strScoping = "ScopingObject[" + _scopingPid + "]";
			} else {
				strScoping = "ScopingObject[" + _m1type + " / "
						+ _scopingPid + "]";
			}
			return strScoping;
		}

		public String getPrivateRepString() {
			String strPrivateRep = null;
			if (_discipline == null) {
				strPrivateRep = "PrivateRep[" + _privateRepPid
						+ "]";
			} else {
				strPrivateRep = "PrivateRep[" + _discipline + " / "
						+ _privateRepPid + "]";
			}
			return strPrivateRep;
		}

		public abstract String getMQLComment();

		public String getMQLCommand() {
			String strCommand = null;
			if (canBeFixed()) {
				strCommand = "# MQL fix command not defined.";
			} else {
				strCommand = "# Cannot be fixed.";
			}
			return strCommand;
		}

		public abstract boolean canBeFixed();
	}

	abstract class ScopingObjectAttributeToUpdate extends
			PrivateRepCorruption {

		String _activity;
		String _sNewValue;

		ScopingObjectAttributeToUpdate(PointedScopingObject pso,
				String activity, String newValue) throws IOException {
			super();
			this.setPso(pso);
			_activity = activity;
			_sNewValue = newValue;
			checkerMessage("New ScopingObjectAttributeToUpdate-" + _scopingPid
					+ "/" + _bIsReference + "/" + _activity + "/" + _sNewValue,
					4);
		}

		@Override
		public boolean canBeFixed() {
			return true;
		}

		@Override
		public String getMQLCommand() {
			String strRelOrBusType = "";
			String strAttribute = "";

			if (this._bIsReference) {
				strRelOrBusType = "bus";
				if (this._activity == "PGP") {
					strAttribute = "LPAbstractReference.V_hasPGPRep";
				} else if (this._activity == "PMR") {
					strAttribute = "LPAbstractReference.V_hasInstanciationDefinition";
				}
			} else {
				strRelOrBusType = "connection";
				if (this._activity == "PGP") {
					strAttribute = "LPAbstractInstance.V_hasPGPRep";
				} else if (this._activity == "PMR") {
					strAttribute = "LPAbstractInstance.V_hasInstanciationValue";
				}
			}
			return "mod " + strRelOrBusType + " " + this._scopingPid
					+ " " + strAttribute + " " + this._sNewValue + ";";
		}

	}
	
	class PrivateRepCorruption_Uni10 extends ScopingObjectAttributeToUpdate {
		PrivateRepCorruption_Uni10(PointedScopingObject pso, String activity)
				throws IOException {
			super(pso, activity, "FALSE");
		}

		@Override
		public String getMQLComment() {
			return "COR_UNI_10 " + getScopingString()
					+ " Activity[" + _activity + "] - No valid PrivateRep";
		}
	}

	class PrivateRepCorruption_Uni01 extends ScopingObjectAttributeToUpdate {
		boolean _bCompleteList;

		PrivateRepCorruption_Uni01(PointedScopingObject pso,
				PointingPrivateRep rep, String activity, boolean completeList)
				throws IOException {
			super(pso, activity, "TRUE");
			setPpr(rep);
			_bCompleteList = completeList;
		}

		@Override
		public String getMQLComment() {
			String strCom = null;
			if (_bCompleteList) {
				strCom = "COR_UNI_01 " + getScopingString()
						+ " Activity[" + _activity + "] "
						+ getPrivateRepString() + " - PrivateRep not expected";
			} else {
				strCom = "COR_UNI_01 "
						+ getScopingString()
						+ " Activity["
						+ _activity
						+ "] "
						+ getPrivateRepString()
						+ " - At least one valid PrivateRep but none expected -> ScopingObject must be rechecked !";
			}
			return strCom;
		}

		@Override
		public boolean canBeFixed() {
			if (_bCompleteList) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public String getMQLCommand() {
			if (_bCompleteList) {
				return "disconnect bus " + _privateRepOwnerPid
						+ " relationship " + "LPPrivateRepInstance" + " to "
						+ _privateRepPid + " preserve;";
			}

			return "# This error cannot be fixed and this emssage should not be discplayed :) The ScopingObject "
					+ getScopingString() + " must be rechecked !";
		}
	}

	abstract class PrivateRepCorruption_UnixN extends PrivateRepCorruption {
		List<PointingPrivateRep> _listValidPrivateReps;
		String _activity;

		PrivateRepCorruption_UnixN(PointedScopingObject pso,
				List<PointingPrivateRep> validPrivrep, String activity)
				throws IOException {
			super();
			this.setPso(pso);
			_listValidPrivateReps = new ArrayList<PointingPrivateRep>(
					validPrivrep.size());
			_listValidPrivateReps.addAll(validPrivrep);
			_activity = activity;
		}

		@Override
		public boolean canBeFixed() {
			return false;
		}

		public String getDisconnectMQL(List<PointingPrivateRep> lrep) {
			String strDisconnectMQL = "";

			boolean first = true;
			for (PointingPrivateRep rep : lrep) {
				if (first == false) {
					strDisconnectMQL += "\n";
				}

				strDisconnectMQL += "disconnect bus " + rep._ownerPid
						+ " relationship " + "LPPrivateRepInstance" + " to "
						+ rep._pid + " preserve;";
				first = false;
			}
			return strDisconnectMQL;
		}

		public String buildPrivateRepIDs(List<PointingPrivateRep> lvalrep) {
			String strPRIds = "";
			boolean first = true;
			for (PointingPrivateRep prep : lvalrep) {
				if (first == false) {
					strPRIds += ";";
				}
				strPRIds += prep._pid;
				first = false;
			}
			return strPRIds;
		}

	}

	class PrivateRepCorruption_Uni0N extends PrivateRepCorruption_UnixN {
		PrivateRepCorruption_Uni0N(PointedScopingObject pso,
				List<PointingPrivateRep> validPrivrep, String activity)
				throws IOException {
			super(pso, validPrivrep, activity);
		}

		@Override
		public String getMQLComment() {
			String strPRIds = buildPrivateRepIDs(_listValidPrivateReps);

			return "COR_UNI_0N " + getScopingString()
					+ " Activity[" + _activity + "] PrivateReps[" + strPRIds
					+ "] - Too many (" + _listValidPrivateReps.size() + ")";
		}

		@Override
		public boolean canBeFixed() {
			return true;
		}

		@Override
		public String getMQLCommand() {
			return getDisconnectMQL(_listValidPrivateReps);
		}
	}

	class PrivateRepCorruption_Uni1N extends PrivateRepCorruption_UnixN {
		PrivateRepCorruption_Uni1N(PointedScopingObject pso,
				List<PointingPrivateRep> validPrivrep, String activity)
				throws IOException {
			super(pso, validPrivrep, activity);
		}

		@Override
		public String getMQLComment() {
			String strPRIds = buildPrivateRepIDs(_listValidPrivateReps);

			return "COR_UNI_1N " + getScopingString()
					+ " Activity[" + _activity + "] PrivateReps[" + strPRIds
					+ "] - Too many PrivateReps (" + _listValidPrivateReps.size() + ")";
		}

		@Override
		public boolean canBeFixed() {
			return false;
		}
	}

	class PrivateRepCorruption_NotAgg extends PrivateRepCorruption {
		PrivateRepCorruption_NotAgg(PointingPrivateRep rep, String pidScoping)
				throws IOException {
			super();
			_bIsWarning = true;
			setPpr(rep);
			_scopingPid = pidScoping;
		}

		@Override
		public String getMQLComment() {
			return "COR_AGG_NO (warning) " + getPrivateRepString()
					+ " " + getScopingString() + " - PrivateRep not aggregated";
		}

		@Override
		public boolean canBeFixed() {
			return true;
		}

		@Override
		public String getMQLCommand() {
			return "# Please execute the rule to clean orphan aggregated representations";
		}
	}

	class PrivateRepCorruption_NoScoping extends PrivateRepCorruption {
		PrivateRepCorruption_NoScoping(PointingPrivateRep rep, String pidScoping)
				throws IOException {
			super();
			setPpr(rep);
			_scopingPid = pidScoping;
		}

		@Override
		public String getMQLComment() {
			return "COR_NOSO " + getPrivateRepString() + " "
					+ getScopingString() + " - Scoping object not found";
		}

		@Override
		public boolean canBeFixed() {
			return true;
		}

		@Override
		public String getMQLCommand() {
			return "delete bus " + _privateRepPid + ";";
		}
	}

	class PrivateRepCorruption_MultiAgg extends PrivateRepCorruption {
		List<String> _listOwnerPIDs;
		String _sActualOwnerPid;
		boolean _bScopingUnicity;

		PrivateRepCorruption_MultiAgg(PointingPrivateRep rep,
				PointedScopingObject pso, List<String> listOwnerPID)
				throws IOException {
			super(rep, pso);
			_bScopingUnicity = false;

			_listOwnerPIDs = new ArrayList<String>(listOwnerPID);
			_sActualOwnerPid = null;
			this._bScopingUnicity = pso.getUnicityForDiscipline(_discipline);
			for (String curOwnerPid : _listOwnerPIDs) {
				if (curOwnerPid.equals(this._scopingOwnerPid)) {
					if (_sActualOwnerPid == null) {
						checkerMessage("Actual owner found : " + curOwnerPid, 4);
						_sActualOwnerPid = curOwnerPid;
					} else {
						checkerMessage("Same actual owner !!", 4);
					}
				} else {
					checkerMessage("Invalid owner : " + curOwnerPid, 4);
				}
			}

			if (!this._bScopingUnicity) {
				checkerMessage(
						"Scoping unicity false -> do not keep any repinst", 3);
			}

			if ((_sCleanMultiAggCorruption == null)
					|| !_sCleanMultiAggCorruption.equals("clean")) {
				_bIgnoreAggregationIssue = true;
			}
		}

		@Override
		public String getMQLComment() {
			if (_sCleanMultiAggCorruption == null) {
				return "";
			}
			String strOwnerPIDs = "";
			boolean first = true;
			for (String ownerPid : _listOwnerPIDs) {
				if (first == false) {
					strOwnerPIDs += ";";
				}
				strOwnerPIDs += ownerPid;
				first = false;
			}
			return "COR_AGG_MU (warning) " + getPrivateRepString()
					+ " " + getScopingString()
					+ " - PrivateRep multi aggregated under [" + strOwnerPIDs
					+ "], but owner should be [" + _scopingOwnerPid + "]"
					+ " - Scoping unicity attribute is " + _bScopingUnicity;
		}

		@Override
		public boolean canBeFixed() {
			if ((_sCleanMultiAggCorruption != null)
					&& _sCleanMultiAggCorruption.equals("clean")) {
				return true;
			}
			return false;
		}

		@Override
		public String getMQLCommand() {
			if ((_sCleanMultiAggCorruption != null)
					&& _sCleanMultiAggCorruption.equals("clean")) {
				String strDisconnectMQL = "";

				boolean first = true;
				for (String ownerPid : _listOwnerPIDs) {
					if (first == false) {
						strDisconnectMQL += "\n";
					}
					if ((!ownerPid.equals(_sActualOwnerPid))
							|| (!_bScopingUnicity)) {
						if (ownerPid.equals(_sActualOwnerPid)) {
							strDisconnectMQL += "# This owner [" + ownerPid
									+ "] is ok but the scoping unicity attribut is false -> disconnect\n";
						}
						strDisconnectMQL += "# disconnect bus " + ownerPid
								+ " relationship " + "LPPrivateRepInstance"
								+ " to " + _privateRepPid + " preserve; "
								+ "# Uncomment this line only if you know what you are doing...";
					}
					first = false;
				}
				return strDisconnectMQL;
			}

			return "";
		}
	}

	class PrivateRepCorruption_BadAgg extends PrivateRepCorruption {

		PrivateRepCorruption_BadAgg(PointingPrivateRep rep,
				PointedScopingObject pso) throws IOException {
			super(rep, pso);
		}

		@Override
		public String getMQLComment() {
			return "COR_AGG_BAD " + getPrivateRepString() + " "
					+ getScopingString() + " - PrivateRep aggregated under ["
					+ _privateRepOwnerPid + "] Owner should be ["
					+ _scopingOwnerPid + "]";
		}

		@Override
		public boolean canBeFixed() {
			return false;
		}
	}

	class PrivateRepCorruption_BadDiscipline extends PrivateRepCorruption {

		PrivateRepCorruption_BadDiscipline(PointingPrivateRep rep,
				PointedScopingObject pso) throws IOException {
			super(rep, pso);
		}

		@Override
		public String getMQLComment() {
			return "COR_DIS " + getPrivateRepString() + " "
					+ getScopingString() + " - Invalid discipline";
		}

		@Override
		public boolean canBeFixed() {
			return false;
		}
	}

	// =============================================================================
	// Constructors
	// =============================================================================
	public VPLMPrdPrivateRepChecker_mxJPO(Context context, String[] args) {
		super();
	}

	public void initForNewCommand() throws IOException {
		super.init();

		_nbCheckedRef = 0;
		_nbCheckedInst = 0;
		_nbCheckedPrivateReps = 0;
		_nbCorruptions = 0;
		_setOfCheckedPrivateRepPid = new HashSet<String>();

		// Logs the verbose level:
		checkerMessage("Verbose Level:" + _nVerboseLvl, 1);
	}

	// =============================================================================
	// Corruption reporting
	// =============================================================================

	public void DumpCorruption(PrivateRepCorruption cpt) throws IOException {
		if (cpt != null) {
			String strBuf = "\t" + cpt.getMQLComment();
			if (cpt.canBeFixed() == false) {
				strBuf += " [NOT FIXABLE]";
			}
			checkerMessage(strBuf, 0);
		}
	}

	public void DumpMQL(PrivateRepCorruption cpt) throws IOException {
		if ((_mqlWriter != null) && (cpt != null)) {
			_mqlWriter.write("# " + cpt.getMQLComment());
			_mqlWriter.write("\n");
			_mqlWriter.write(cpt.getMQLCommand());
			_mqlWriter.write("\n");
			_mqlWriter.write("\n");
			_mqlWriter.flush();
		}
	}

	// =============================================================================
	// Private representation checks
	// =============================================================================

	// Check if PrivateRep is correctly aggregated under its ScopingObject
	private PrivateRepCorruption validatePrivateRepAggregation(
			PointingPrivateRep rep, PointedScopingObject pso,
			String partialPid, List<PrivateRepCorruption> outCorruptions)
			throws IOException, Exception {
		checkerMessage(">> validatePrivateRepAggregation", 4);

		PrivateRepCorruption cpt = null;
		if (rep == null) {
			checkerMessage("ERR_NULL PrivateRep is null", 0);
			throw new Exception("ERR_NULL PrivateRep is null");
		}

		if ((rep._ownerPid == null) || rep._ownerPid.isEmpty()) {
			checkerMessage("PrivateRepCorruption_NotAgg", 3);
			// PrivateRep not aggregated
			cpt = new PrivateRepCorruption_NotAgg(rep, partialPid);
		} else if (pso == null) {
			checkerMessage("PrivateRepCorruption_NoScoping", 3);
			// ScopingObject not found
			cpt = new PrivateRepCorruption_NoScoping(rep, partialPid);
		} else if (!rep._ownerPid.equals(pso._ownerPid)) {
			String ownerPids[] = rep._ownerPid
					.split("\u0007");

			if (ownerPids.length > 1) {
				checkerMessage("PrivateRepCorruption_MultiAgg", 3);
				// Multi aggregated private rep
				List<String> v = new ArrayList<String>();
				for (String ownerPid : ownerPids) {
					v.add(ownerPid);
				}
				cpt = new PrivateRepCorruption_MultiAgg(rep, pso, v);
			} else {
				checkerMessage("PrivateRepCorruption_BadAgg", 3);
				// PrivateRep aggregated under wrong owner
				cpt = new PrivateRepCorruption_BadAgg(rep, pso);
			}
		}

		if (cpt == null) {
			checkerMessage("\tAggregation OK - Owner[" + rep._ownerPid + "]", 3);
		} else {
			checkerMessage("\tPrivateRep aggregation KO !", 4);
		}

		return cpt;
	}

	// Check if PrivateRep discipline is valid
	protected PrivateRepCorruption validatePrivateRepDiscipline(
			PointingPrivateRep rep, PointedScopingObject pso,
			List<PrivateRepCorruption> outCorruptions) throws IOException {
		checkerMessage(">> validatePrivateRepDiscipline", 4);

		PrivateRepCorruption cpt = null;
		if ((rep._discipline.equals("PGPRep") == false)
				&& (rep._discipline.equals("InstanciationDefinition") == false)
				&& (rep._discipline.equals("InstanciationValue") == false)) {
			// PrivateRep with invalid discipline
			cpt = new PrivateRepCorruption_BadDiscipline(rep, pso);
		} else {
			checkerMessage("\tDiscipline OK [" + rep._discipline + "]", 3);
		}

		return cpt;
	}

	// =============================================================================
	// ScopingObject checks
	// =============================================================================
	protected PrivateRepCorruption validateUnicityAttribute(
			PointedScopingObject pso,
			List<PointingPrivateRep> validPrivrep,
			boolean bValidateDisciplineAttribute,
			String activity,
			List<PrivateRepCorruption> outCorruptions) throws IOException, Exception {
		checkerMessage(">> validateUnicityAttribute", 4);

		// First scan - Count valid private reps:
		int nValidPrivateReps = 0;
		if (validPrivrep != null) {
			nValidPrivateReps = validPrivrep.size();
		}

		boolean bUnicityAttributeValue = false;
		if (activity.equals("PGP")) {
			bUnicityAttributeValue = pso._bHasPGP;
		} else if (activity.equals("PMR")) {
			bUnicityAttributeValue = pso._bHasPMR;
		} else {
			throw new Exception("ERR_ Unknown activity[" + activity + "]");
		}
		checkerMessage("\tnValidPrivateReps=" + nValidPrivateReps
				+ "-bUnicityAttributeValue=" + bUnicityAttributeValue
				+ "-iActivity=" + activity, 4);

		PrivateRepCorruption cpt = null;
		if (nValidPrivateReps == 0) {
			// No valid PrivateRep
			if (bUnicityAttributeValue == true) {
				// Should not be TRUE
				cpt = new PrivateRepCorruption_Uni10(pso, activity);
			}
		} else if (nValidPrivateReps == 1) {
			// One valid PrivateRep
			if (bUnicityAttributeValue == false) {
				// Should not be FALSE
				cpt = new PrivateRepCorruption_Uni01(pso,
						validPrivrep.get(0), activity,
						bValidateDisciplineAttribute);
			}
		} else {
			// nValidPrivateReps > 1
			// Multiple valid PrivateRep
			if (bValidateDisciplineAttribute == false) {
				throw new Exception("ERR_COMPL How did we get here ?");
			}

			if (bUnicityAttributeValue == false) {
				// Should not be FALSE
				cpt = new PrivateRepCorruption_Uni0N(pso, validPrivrep,
						activity);
			} else {
				// Should not be TRUE
				cpt = new PrivateRepCorruption_Uni1N(pso, validPrivrep,
						activity);
			}
		}

		if (cpt == null) {
			checkerMessage("\tUnicity attribute OK - Activity[" + activity
					+ "]", 3);
		} else {
			checkerMessage("\tUnicity attribute KO ! Activity[" + activity
					+ "]", 4);
		}

		return cpt;
	}

	// =============================================================================
	// Direct loop check
	// =============================================================================
	private void checkPointedScopingObjects(Context context, List<PointedScopingObject> lppso, List<PrivateRepCorruption> poutCorruptions) throws MatrixException, IOException, Exception {
		checkerMessage(">> checkPointedScopingObjects", 4);
		if (null == lppso || lppso.isEmpty()) {
			checkerMessage("No ScopingObject to check...", 1);
			return;
		}

		List<String> lPhyIds = new ArrayList<String>();
		for (PointedScopingObject pso : lppso) {
			lPhyIds.add(pso.getPid());
			checkerMessage("ScopingObject[" + pso + "]", 4);
		}

		checkerMessage("** Retrieving pointing PrivateReps...", 2, true);
		Map<String, List<PointingPrivateRep>> mPhyIdToPrivateRep = queryPointingPrivateRepsFromScopingPID(context, lPhyIds);

		// Now for each pointedScopingObject...
		for (PointedScopingObject pso : lppso) {
			if (pso._bIsReference) {
				_nbCheckedRef++;
			} else {
				_nbCheckedInst++;
			}
			checkerMessage("Checking ScopingObject[" + pso + "] PGP["
					+ pso._bHasPGP + "] PMR[" + pso._bHasPMR + "]", 1);

			List<PointingPrivateRep> validDisciplinePGP = null;
			List<PointingPrivateRep> validDisciplinePMR = null;

			// Retrieve each valid PrivateRep:
			List<PointingPrivateRep> vPrivateRep = mPhyIdToPrivateRep.get(pso
					.getPid());
			if (null != vPrivateRep && !vPrivateRep.isEmpty()) {
				checkerMessage("\t" + vPrivateRep.size()
						+ " pointing private reps", 3);
				for (PointingPrivateRep rep : vPrivateRep) {
					// Check PrivateRep aggregation
					checkerMessage("\tChecking associated PrivateRep[" + rep
							+ "]", 2);
					if (false == _setOfCheckedPrivateRepPid.add(rep._pid)) {
						checkerMessage(
								"\tPrivateRep["
										+ rep
										+ "] has already been checked - should not happen here ! Double PMRToScoping SR ? SO checked twice ?",
								0);
					}

					// Validate aggregation
					PrivateRepCorruption cpt = validatePrivateRepAggregation(
							rep, pso, pso.getPid(), poutCorruptions);
					if ((cpt == null) || (cpt._bIgnoreAggregationIssue)) {
						if (cpt != null) {
							checkerMessage(
									"_bIgnoreAggregationIssue - dumping cor", 4);
							if (_sCleanMultiAggCorruption != null) {
								DumpCorruption(cpt);
							}
							// Restore ok exit
							cpt = null;
						}
						// Aggregation correct - also validate discipline
						cpt = validatePrivateRepDiscipline(rep, pso,
								poutCorruptions);
						if (cpt == null) {
							// Store PrivateRep for further check, following
							// activity
							if (rep._discipline.equals("PGPRep")) {
								if (validDisciplinePGP == null) {
									validDisciplinePGP = new ArrayList<PointingPrivateRep>(
											1);
								}
								validDisciplinePGP.add(rep);
							} else {
								if (validDisciplinePMR == null) {
									validDisciplinePMR = new ArrayList<PointingPrivateRep>(
											1);
								}
								validDisciplinePMR.add(rep);
							}
						}
					}

					if (cpt != null) {
						// Dump and report
						DumpCorruption(cpt);
						DumpMQL(cpt);
						if (poutCorruptions != null && cpt.canBeFixed()) {
							poutCorruptions.add(cpt);
						}
						if (cpt._bIsWarning) {
							// TODO incr warning counter
							checkerMessage("\tWarning, ignored in counter", 3);
						} else {
							_nbCorruptions++;
						}
					}
				}
			} else {
				checkerMessage("\tNo PrivateRep to check", 3);
			}

			// Now check for invalid unicity attribute
			PrivateRepCorruption cpt = validateUnicityAttribute(pso,
					validDisciplinePGP, true, "PGP", poutCorruptions);
			if (cpt != null) {
				// Dump and report
				DumpCorruption(cpt);
				DumpMQL(cpt);
				if (poutCorruptions != null && cpt.canBeFixed()) {
					poutCorruptions.add(cpt);
				}
			}
			PrivateRepCorruption cpt2 = validateUnicityAttribute(pso,
					validDisciplinePMR, true, "PMR", poutCorruptions);
			if (cpt2 != null) {
				// Dump and report
				DumpCorruption(cpt2);
				DumpMQL(cpt2);
				if (poutCorruptions != null && cpt2.canBeFixed()) {
					poutCorruptions.add(cpt2);
				}
			}

			if ((cpt == null) && (cpt2 == null)) {
				checkerMessage("\tScopingObject OK", 3);
			} else {
				_nbCorruptions++;
			}
		}
	}

	// =============================================================================
	// Reverse loop check
	// =============================================================================
	private void checkPointingPrivateReps(Context context, List<PointingPrivateRep> lppr,
			List<PrivateRepCorruption> poutCorruptions) throws MatrixException, IOException, Exception {
		checkerMessage(">> checkPointingPrivateReps", 4);
		if (null == lppr || lppr.isEmpty()) {
			checkerMessage("No PrivateRep to check !", 2);
			return;
		}

		// Retrieve each ScopingObject
		checkerMessage("* Retrieving pointed scoping objects PIDs...", 2, true);
		List<String> lPhyIds = queryPointedScopingPIDs(context, lppr);
		if (lPhyIds.size() != lppr.size()) {
			checkerMessage("ERR_UNEXP Not every scoping object PID could be retrieved !", 0);
		}

		// Retrieve fast-loaded scoping objects:
		checkerMessage("* Retrieving required pointed scoping objects info...",
				2, true);
		Map<String, PointedScopingObject> mPhyIdtoPso = fetchPointedScopingObjectsFromPIDs(
				context, lPhyIds, false);

		for (int i = 0; i < lppr.size(); i++) {
			_nbCheckedPrivateReps++;
			PointingPrivateRep rep = lppr.get(i);
			String scopingObjectPid = lPhyIds.get(i);
			PointedScopingObject pso = mPhyIdtoPso.get(scopingObjectPid);

			// Check that private rep has not already been checked:
			if (false == _setOfCheckedPrivateRepPid.add(rep._pid)) {
				// PrivateRep already processed
				checkerMessage("Checking PrivateRep[" + rep
						+ "] - already checked", 1);
				continue;
			}

			checkerMessage("Checking PrivateRep[" + rep + "]", 1);
			if (pso != null) {
				checkerMessage("\tChecking pointed ScopingObject[" + pso + "]",
						2);
			} else {
				// Pso not found!
				checkerMessage("\tChecking pointed ScopingObject["
						+ rep._targetType + " / " + scopingObjectPid + "]", 2);
			}

			// Validate aggregation
			PrivateRepCorruption cpt = validatePrivateRepAggregation(rep, pso,
					scopingObjectPid, poutCorruptions);
			if ((cpt == null) || (cpt._bIgnoreAggregationIssue)) {
				if (cpt != null) {
					checkerMessage("_bIgnoreAggregationIssue - dumping corruption", 4);
					if (_sCleanMultiAggCorruption != null) {
						DumpCorruption(cpt);
					}
					// Restore ok exit
					cpt = null;
				}

				// Aggregation correct - also validate representation discipline
				cpt = validatePrivateRepDiscipline(rep, pso, poutCorruptions);
				if (cpt == null) {
					// Discipline OK
					List<PointingPrivateRep> validDiscipline = null;

					// Check ScopingObject PMR or PGP attributes according to
					// disciplime
					String activity = null;
					if (rep._discipline.equals("PGPRep")) {
						activity = "PGP";
					} else {
						activity = "PMR";
					}

					// Check PGPToScoping=1 <-> PGP=TRUE
					validDiscipline = new ArrayList<PointingPrivateRep>(1);
					validDiscipline.add(rep);
					cpt = validateUnicityAttribute(pso, validDiscipline,
							false, activity, poutCorruptions);
				}
			}

			if (cpt != null) {
				// Dump and report
				DumpCorruption(cpt);
				DumpMQL(cpt);
				if (poutCorruptions != null && cpt.canBeFixed()) {
					poutCorruptions.add(cpt);
				}
				if (cpt._bIsWarning) {
					// TODO incr warning counter
					checkerMessage("\tWarning, ignored in counter", 3);
				} else {
					_nbCorruptions++;
				}
			} else {
				checkerMessage("\tPrivateRep OK", 3);
			}
		}
	}

	// =============================================================================
	// checkDatabase
	// =============================================================================
	
	// Extract all private reps:
	private void retrieveAndCheckDatabasePrivateReps(Context context, List<PrivateRepCorruption> poutCorruptions) throws IOException, MatrixException, Exception {
		checkerMessage(">> retrieveAndCheckDatabasePrivateReps", 4);
		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check database privateReps ***", 2);
		context.start(false);
		Query q = null;
		QueryIterator queryIter = null;
		try {
			q = new Query();
			q.open(context);
			q.setBusinessObjectType("LPPrivateRepReference");
			q.setVaultPattern("*");

			StringList expectedQueryResults = this.getSelectAttributesForPrivateReps(true);
			q.setWhereExpression(
					  "'to[LPPrivateRepInstance]==True'" 
					+ " && (attribute[PLMEntity.V_discipline]=='PGPRep'" 
					+ " || attribute[PLMEntity.V_discipline]=='InstanciationDefinition'" 
					+ " || attribute[PLMEntity.V_discipline]=='InstanciationValue')");

			List<PointingPrivateRep> vChunk = new ArrayList<PointingPrivateRep>();
			int i = 0;
			int currentChunk = 1;

			checkerMessage("*** Fetching PrivateReps...", 1, true);
			queryIter = q.getIterator(context, expectedQueryResults, (short) _nPageSizeForIter);
			if (!queryIter.hasNext()) {
				checkerMessage("No PrivateRep found in the database", 1);
			} else {
				// Loop on PrivateRep and check...
				while (queryIter.hasNext()) {
					PointingPrivateRep priv = bowsToPointingPrivateRep(queryIter.next(), true);
					vChunk.add(priv);
					i++;

					if (!queryIter.hasNext() || i == _nPageSizeForIter) {
						checkerMessage("\n*** Checking PrivateReps retrieved from " + currentChunk + " to " + (currentChunk + i - 1) + "...", 1, true);
						checkPointingPrivateReps(context, vChunk, poutCorruptions);
						vChunk.clear();
						currentChunk = currentChunk + i;
						i = 0;
					}
				}
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (null != queryIter)
				queryIter.close();
			queryIter = null;
			if (null != q)
				q.close(context);
			context.commit();
		}
	}

	// Extract all product references
	private void retrieveAndCheckDatabaseProductReferences(Context context, List<PrivateRepCorruption> poutCorruptions) throws IOException, MatrixException, Exception {
		checkerMessage(">> retrieveAndCheckDatabaseProductReferences", 4);
		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check database references ***", 2);
		context.start(false);
		Query q = null;
		QueryIterator queryIter = null;
		try {
			// TODO nb objects
			q = new Query();
			q.open(context);
			q.setBusinessObjectType("LPAbstractReference");
			q.setVaultPattern("*");

			StringList expectedQueryResults = this
					.getSelectAttributesForReferenceScopingObject();

			q.setWhereExpression("attribute[LPAbstractReference.V_hasPGPRep]==TRUE"
					+ " || attribute[LPAbstractReference.V_hasInstanciationDefinition]==TRUE");

			// TODO code factoring
			List<PointedScopingObject> vChunk = new ArrayList<PointedScopingObject>();
			int i = 0;
			int currentChunk = 1;
			
			checkerMessage("*** Querying references with PMR or PGP...", 1, true);
			queryIter = q.getIterator(context, expectedQueryResults, (short) _nPageSizeForIter);
			if (!queryIter.hasNext()) {
				checkerMessage("No reference found in the database with PGP or PMR ", 1);
			} else {
				while (queryIter.hasNext()) {
					PointedScopingObject pso = bowsToPointedScopingObject(queryIter.next());
					vChunk.add(pso);
					i++;

					if (!queryIter.hasNext() || i == _nPageSizeForIter) {
						checkerMessage("\n*** Checking references retrieved from " + currentChunk	+ " to " + (currentChunk + i - 1) + "...", 1, true);
						checkPointedScopingObjects(context, vChunk, poutCorruptions);
						vChunk.clear();
						currentChunk = currentChunk + i;
						i = 0;
					}
				}
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (null != queryIter)
				queryIter.close();
			
			queryIter = null;
			if (null != q)
				q.close(context);
			context.commit();
		}
	}

	// Extract all product instances:
	private void retrieveAndCheckDatabaseProductInstances(Context context, List<PrivateRepCorruption> poutCorruptions) throws IOException, MatrixException, Exception {
		checkerMessage(">> retrieveAndCheckDatabaseProductInstances", 4);
		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check database instances ***", 2);
		context.start(false);
		RelationshipQuery q = null;
		RelationshipQueryIterator queryIter = null;
		try {
			q = new RelationshipQuery();
			q.open(context);
			q.setRelationshipType("LPAbstractInstance");
			q.setVaultPattern("*");

			StringList expectedQueryResults = this
					.getSelectAttributesForInstanceScopingObject();

			q.setWhereExpression("attribute[LPAbstractInstance.V_hasPGPRep]==TRUE || attribute[" 
					+ "LPAbstractInstance.V_hasInstanciationValue]==TRUE");
			
			List<PointedScopingObject> vChunk = new ArrayList<PointedScopingObject>();
			int i = 0;
			int currentChunk = 1;

			checkerMessage("*** Querying instances with PMR or PGP...", 1, true);
			queryIter = q.getIterator(context, expectedQueryResults, (short) _nPageSizeForIter);
			if (!queryIter.hasNext()) {
				checkerMessage("No instance found in the database with PGP or PMR", 1);
			} else {
				while (queryIter.hasNext()) {
					PointedScopingObject pso = rwsToPointedScopingObject(queryIter.next());
					vChunk.add(pso);
					i++;

					if (!queryIter.hasNext() || i == _nPageSizeForIter) {
						checkerMessage("\n*** Checking instances retrieved from " + currentChunk + " to " + (currentChunk + i - 1) + "...", 1, true);
						checkPointedScopingObjects(context, vChunk, poutCorruptions);
						vChunk.clear();
						currentChunk = currentChunk + i;
						i = 0;
					}
				}
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (null != queryIter)
				queryIter.close();
			queryIter = null;
			if (null != q)
				q.close(context);
			context.commit();
		}
	}

	// =============================================================================
	// Command line handling
	// =============================================================================

	// Using the user-provided PIDs, check the related scope object corruption 
	private void checkUserScopingObjectsFromPIDs(Context context, List<PrivateRepCorruption> poutCorruptions) throws IOException, MatrixException, Exception {
		checkerMessage(">> checkUserInstFromPIDs", 4);
		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check input scoping objects ***", 2);

		try {
			context.start(false);
			Map<String, PointedScopingObject> mPhyId = fetchPointedScopingObjectsFromPIDs(context, _listUserPID, true);
			List<PointedScopingObject> lPso = new ArrayList<PointedScopingObject>(mPhyId.values());
			if (lPso.size() > 0) {
				if (lPso.size() < _listUserPID.size()) {
					checkerMessage("ERR_INPUT Some scoping object could be retrieved. Check may be incomplete.", 1);
				}
				checkPointedScopingObjects(context, lPso, poutCorruptions);
			} else {
				checkerMessage("ERR_INPUT No scoping object could be retrieved.", 0);
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				context.commit();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Using the user-provided PIDs, check the related private rep corruption
	private void checkUserPrivatRepsFromPIDs(Context context,
			List<PrivateRepCorruption> poutCorruptions) throws IOException,
			MatrixException, Exception {
		checkerMessage(">> checkUserPrivatRepsFromPIDs", 4);
		checkerMessage("", 1);
		checkerMessage("*** Retrieve and Check input PrivatReps ***", 2);
		List<PointingPrivateRep> lppr = fetchPointingPrivateRepsFromPIDs(
				context, _listUserPrivateRepPID, true);
		try {
			context.start(false);

			if (!lppr.isEmpty()) {
				checkPointingPrivateReps(context, lppr, poutCorruptions);
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				context.commit();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
		}
	}

	// =============================================================================
// Generic routines
// =============================================================================
	public void report(Context context) throws IOException {
		checkerMessage("\n###############  Checker Report  ##################", 0);
		checkerMessage("Started [" + _dateStart.toString() + "] - Ended", 0,
				true);
		if ((_nbCheckedRef == 0) && (_nbCheckedInst == 0)
				&& (_nbCheckedPrivateReps == 0)) {
			checkerMessage("No object checked", 0);
		}
		if (_nbCheckedRef > 0) {
			checkerMessage("" + _nbCheckedRef + " Reference checked", 0);
		}
		if (_nbCheckedInst > 0) {
			checkerMessage("" + _nbCheckedInst + " Instances checked", 0);
		}
		if (_nbCheckedPrivateReps > 0) {
			checkerMessage("" + _nbCheckedPrivateReps + " PrivateReps checked",
					0);
		}
		if (_nbCorruptions > 0) {
			checkerMessage("" + _nbCorruptions
					+ " corruptions detected (warnings excluded)", 0);
		} else {
			checkerMessage("No corruption detected (warnings excluded)", 0);
		}
		checkerMessage("###################################################\n",
				0);
	}

	private boolean scanArgs(String args[]) throws Exception, IOException {
		boolean ret = true;

		scanDefaultArgs(args);
		_bCheckRef = false;
		_bCheckInst = false;
		_bCheckPrivateRep = false;
		if (_listUserPID != null) {
			_listUserPID = null;
		}
		if (_listUserPrivateRepPID != null) {
			_listUserPrivateRepPID = null;
		}

		for (int i = 0; i < args.length; i++) {
			if ("-allRef".equals(args[i])) {
				_bCheckRef = true;
			} else if ("-allInst".equals(args[i])) {
				_bCheckInst = true;
			} else if ("-allPrivateRep".equals(args[i])) {
				_bCheckPrivateRep = true;
			} else if ("-pid".equals(args[i]) && (i + 1) < args.length) {
				// Store user specified PID
				if (_listUserPID == null) {
					_listUserPID = new ArrayList<String>();
				}
				_listUserPID.add(args[++i]);

			} else if ("-privateRepPid".equals(args[i]) && (i + 1) < args.length) {
				// Store user specified private rep PID
				if (_listUserPrivateRepPID == null) {
					_listUserPrivateRepPID = new ArrayList<String>();
				}
				_listUserPrivateRepPID.add(args[++i]);

			} else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
				// User asked for help:
				System.out.println("Syntax: VPLMPrdPrivateRepChecker"
						+ " [-verbose | -superverbose]" + " [-allRef]"
						+ " [-allInst]" + " [-allPrivateRep]"
						+ " [-pid refOrInstPhysicalIdToCheck]"
						+ " [-privateRepPid privateRepPhysicalIdToCheck]"
						+ " [-outputFile file]" + " [-mqlFile file]"
						+ " [-h|-help]");
				ret = false;
			}
		}

		if (ret) {
			// All args have been parsed...
			if ((_bCheckRef == false) && (_bCheckInst == false)
					&& (_bCheckPrivateRep == false)) {
				// Nothing to do has been specified, check all
				if ((_listUserPrivateRepPID == null)
						&& (_listUserPID == null)) {
					_bCheckRef = true;
					_bCheckInst = true;
					_bCheckPrivateRep = true;
				}
			}
		}
		return ret;
	}

	public int mxMain(Context context, String[] args) throws Exception {
		System.out.println(" ### Version 1.3 ### ");

		boolean bMoreArgs = scanArgs(args);
		if (bMoreArgs) {
			try {
				initForNewCommand();
				List<PrivateRepCorruption> corruptions = null;

				// ------------------------------------------------
				// Multiple validation query mode if necessary
				// ------------------------------------------------
				if (_bCheckRef == true) {
					retrieveAndCheckDatabaseProductReferences(context, corruptions);
				}
				if (_bCheckInst == true) {
					retrieveAndCheckDatabaseProductInstances(context, corruptions);
				}
				if ((_listUserPID != null) && (_listUserPID.size() > 0)) {
					checkUserScopingObjectsFromPIDs(context, corruptions);
				}
				if (_bCheckPrivateRep == true) {
					retrieveAndCheckDatabasePrivateReps(context, corruptions);
				}
				if ((_listUserPrivateRepPID != null)
						&& (_listUserPrivateRepPID.size() > 0)) {
					checkUserPrivatRepsFromPIDs(context, corruptions);
				}
				report(context);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				throw e;
			} finally {
				finalize();
			}
		}
		return 0;
	}

}

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public abstract class VPLMPrdAbstractPrivateRepChecker extends VPLMPrdAbstractChecker {
	
	protected static final String LPABSTRACTREF_ATTR_PREFIX = "LPAbstractReference.";
	protected static final String LPABSTRACTINST_ATTR_PREFIX = "LPAbstractInstance.";
	protected static final String REF_TYPE = "LPAbstractReference";
	protected static final String PRIVATEREP_TYPE = "LPPrivateRepReference";
	protected static final String INST_TYPE = "LPAbstractInstance";
	protected static final String PRIVATEREPINST_TYPE = "LPPrivateRepInstance";
	protected static final String REF_PLM_TYPE = "LPABSTRACT/LPAbstractReference";
	protected static final String INST_PLM_TYPE = "LPABSTRACT/LPAbstractInstance";
	protected static final String PRIVATEREP_PLM_TYPE = "LPPRIVATEREP/LPPrivateRepReference";
	
	/**
	 * Reference Attributes
	 */
	protected static final String REF_HASPGP_ATTR = LPABSTRACTREF_ATTR_PREFIX + "V_hasPGPRep";
	protected static final String REF_HASPMR_ATTR = LPABSTRACTREF_ATTR_PREFIX + "V_hasInstanciationDefinition";
	protected static final String REF_DESC_ATTR = "PLMEntity.V_description";
	
	/**
	 * Instance Attributes
	 */
	protected static final String INST_HASPGP_ATTR = LPABSTRACTINST_ATTR_PREFIX + "V_hasPGPRep";
	protected static final String INST_HASPMR_ATTR = LPABSTRACTINST_ATTR_PREFIX + "V_hasInstanciationValue";
	/**
	 * References and instances read the same description attribute.
	 */
	protected static final String INST_DESC_ATTR = "PLMEntity.V_description";
	
	/** 
	 * PrivateRep Attributes
	 */
	protected static final String PRIVATEREP_DISC_ATTR = "PLMEntity.V_discipline";
	protected static final String PRIVATEREP_EXTERNALID_ATTR = "PLMEntity.PLM_ExternalID";
	
	/*
	 * Disciplines
	 */
	protected static final String DISCIPLINE_PMRDEFINITION = "InstanciationDefinition";
	protected static final String DISCIPLINE_PMRVALUE = "InstanciationValue";
	protected static final String DISCIPLINE_PGP = "PGPRep";

	protected static final String ACTIVITY_PGP = "PGP";
	protected static final String ACTIVITY_PMR = "PMR"; // InstanciationDefinition + InstanciationValue attributes
	
	protected static final String REF_HASPGP_ATTR_SEL = "attribute[" + REF_HASPGP_ATTR +"]";
	protected static final String INST_HASPGP_ATTR_SEL = "attribute[" + INST_HASPGP_ATTR +"]";
	protected static final String REF_HASPMR_ATTR_SEL = "attribute[" + REF_HASPMR_ATTR +"]";
	protected static final String INST_HASPMR_ATTR_SEL = "attribute[" + INST_HASPMR_ATTR +"]";
	protected static final String REF_DESC_ATTR_SEL = "attribute[" + REF_DESC_ATTR +"]";
	protected static final String INST_DESC_ATTR_SEL = "attribute[" + INST_DESC_ATTR +"]";
	/**
	 * The owner of a private rep is the from end of its LPPrivateRepInstance relationship, so the
	 * owner selects below go through to[...].from.
	 */
	protected static final String PRIVATEREP_REPINSTANCE = "to[" + PRIVATEREPINST_TYPE + "]";
	protected static final String PRIVATEREP_OWNER = PRIVATEREP_REPINSTANCE + ".from";
	protected static final String PRIVATEREP_DISC_ATTR_SEL = "attribute[" + PRIVATEREP_DISC_ATTR + "]";
	protected static final String PRIVATEREP_EXTERNALID_ATTR_SEL = "attribute["+ PRIVATEREP_EXTERNALID_ATTR +"]";
	protected static final String PRIVATEREP_OWNER_ID_SEL = PRIVATEREP_OWNER + ".id";
	protected static final String PRIVATEREP_OWNER_PID_SEL = PRIVATEREP_OWNER + ".physicalid";
	protected static final String PRIVATEREP_OWNER_NAME_SEL = PRIVATEREP_OWNER + ".name";
	protected static final String PRIVATEREP_PATHS_ID_SEL = "paths[SemanticRelation].path.id";
	
	/**
	 * Logical field for PointedScopingObject
	 * Not all fields available for Reference or Instance described as such in the class
	 */
	public class PointedScopingObject {
		/**
		 * For a reference, _ownerID and _ownerPid equal _id and _pid. For an instance, they are
		 * the ids of the object the relationship starts from.
		 */
		String _id;
		String _pid;
		String _lid;
		String _m1type;
		String _ownerID;
		String _ownerPid;
		boolean _bIsReference;
		boolean _bHasPGP;  // whether the Reference or Instance has a PGP
		boolean _bHasPMR;  // whether the Reference or Instance has a PMR
		
		/**
		 * 
		 * @param sID m0id of the PointedScopingObject
		 * @param sPID PID of the PointedScopingObject
		 * @param sLID LID of the PointedScopingObject
		 * @param sType Type of the PointedScopingObject
		 * @param sOwnerID M0ID of the Owner of the PointedScopingObject
		 * @param sOwnerPID PID of the Owner of the PointedScopingObject
		 * @param bIsReference Is the PointedScopingObject a Reference or an Instance
		 * @param bHasPGP Does the PointedScopingObject has PGP
		 * @param bHasPMR Does the PointedScopingObject has PMR
		 * @throws IOException 
		 */
		public PointedScopingObject(String sID, 
				String sPID, String sLID, String sType,
				String sOwnerID, 
				String sOwnerPID,  
				boolean bIsReference, 
				boolean bHasPGP,
				boolean bHasPMR) throws IOException {
			_id = sID;
			_m1type = sType;
			_pid = sPID;
			_lid = sLID;
			_ownerID = sOwnerID;
			_ownerPid = sOwnerPID;
			_bIsReference = bIsReference;
			_bHasPGP = bHasPGP;
			_bHasPMR = bHasPMR;

			checkerMessage("New PointedScopingObject _id["+ _id +"]" +
					" _pid["+ getPid() +"]"+
					" _ownerPid["+ _ownerPid +"]"+
					" _bIsReference["+ _bIsReference +"]"+
					" _bHasPGP["+ _bHasPGP +"]"+
					" _bHasPMR["+ _bHasPMR +"]", 4);
		}

		String getPid() {
			return _pid;
		}
		
		public String toString() {
			return _m1type + " / " + _pid;
		}
		
		/**
		 * Returns Ref or Inst string to help in messages
		 */
		String getRefOrInstString() {
			// Gives "Ref" for a reference and "Inst" for anything else.
			String sRefOrInst = "";
			if ( true == _bIsReference) {
				sRefOrInst = "Ref";
			} else {
				sRefOrInst = "Inst";
			}
			return sRefOrInst;
		}
		
		/**
		 * Return if the Reference or Instance has unicity for the given activity
		 */
		boolean getUnicityForActivity(String p_Activity) {
			boolean bUnicity = false;
			
			// An unknown or null activity leaves the result false.
			if (ACTIVITY_PGP.equals(p_Activity)) {
				bUnicity = _bHasPGP;
			} else if (ACTIVITY_PMR.equals(p_Activity)) {
				bUnicity = _bHasPMR;
			}
			
			return bUnicity;
		}
		
		/**
		 * Return if the Reference or Instance has unicity for the given discipline
		 * 
		 * @throws IOException 
		 */
		boolean getUnicityForDiscipline(String p_Discipline) throws IOException {
			checkerMessage("getUnicityForDiscipline for "+ p_Discipline, 4);
			
			boolean bUnicity = false;
			
			if (p_Discipline.equals(DISCIPLINE_PGP)) {
				bUnicity = _bHasPGP;
				checkerMessage("DISCIPLINE_PGP "+ bUnicity, 4);
			} else if (p_Discipline.equals(DISCIPLINE_PMRDEFINITION) || p_Discipline.equals(DISCIPLINE_PMRVALUE)) {
				bUnicity = _bHasPMR;
				checkerMessage("DISCIPLINE_PMRDEFINITION / DISCIPLINE_PMRVALUE "+ bUnicity, 4);
			} else {
				// An unknown discipline gives false. A null discipline throws at the first equals,
				// unlike getUnicityForActivity, which compares from the constant side and returns
				// false.
				checkerMessage("???", 4);
			}
			return bUnicity;
		}

	}

	/**
	 * Holds one private rep. _targetKind and _targetType are filled only by
	 * queryPointedScopingPIDs, and _pathIDs only when the rep was fetched with paths.
	 */
	public class PointingPrivateRep {
		String _id;
		String _pid;
		String _lid;
		String _ownerID;
		/**
		 * Set from the "name" select of the rep.
		 */
		String _m1name;
		String _ownerPid;
		String _discipline;
		List<String>_pathIDs;
		String _targetKind;
		String _targetType;
		String _PLM_ExternalID;
		
		public PointingPrivateRep(String sID, 
				String sPID, String sLID, 
				String sOwnerID, String sName,
				String sOwnerPID, String sDiscipline,
				List<String> lPathIDs, String sPLMExternalID) throws IOException {
			_id = sID;
			_pid = sPID;
			_lid = sLID;
			_ownerID = sOwnerID;
			_m1name = sName;
			_ownerPid = sOwnerPID;
			_discipline = sDiscipline;
			_pathIDs = lPathIDs;
			_PLM_ExternalID = sPLMExternalID;
			
			checkerMessage("New PointingPrivateRep _pid["+ _pid +"]" +
					" _ownerPid["+ _ownerPid +"]" +
					" _discipline["+ _discipline +"]", 4);
			if(_pathIDs != null) {
				Iterator<String> i = _pathIDs.iterator();
			    while (i.hasNext()) {
			    	String sPathID = i.next();
			    	checkerMessage("\tpathID["+ sPathID +"]", 4);
			    }
			}
		}
		
		public String toString() {
			return _discipline + " / "+_pid;
		}
	}

	/**
	 * Fetch PointedScopingObjects from pids
	 * 
	 * @param context
	 *            the Matrix Context object
	 * @param pids
	 *            the list of physicalids used for getting the scoping objects
	 * @param reportNotFound
	 *            report pids not found in the database (ignored otherwise)
	 * @return the map of physicalid to matching scoping object (empty if none found)
	 * 
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Map<String, PointedScopingObject> fetchPointedScopingObjectsFromPIDs(Context context,
																		List<String> pids,
																		boolean reportNotFound)
				throws MatrixException, IOException {
		checkerMessage(">> fetchPointedScopingObjectsFromPIDs", 4);
		
		// Result hash table
		Map<String, PointedScopingObject> pidToScopingObjectHT = new HashMap<String, PointedScopingObject>();
		
		// Use HashSet to identify which one was not found
		Set<String> pidToFetchSet = new HashSet<String>(pids);

		Query queryBO = null;
		QueryIterator queryBOIter = null;
		try {

			queryBO = new Query();
			queryBO.open(context);
			queryBO.setBusinessObjectType(REF_TYPE);
			queryBO.setVaultPattern("*");

			StringList slSelectBO = getSelectAttributesForReferenceScopingObject();
			// The tail closes the quoted pid list and passes ',' as the matchlist separator, so
			// the clause reads physicalid matchlist 'p1,p2' ','.
			final String matchlistEnd = "'','";
			StringBuffer sbPIDs = new StringBuffer();
			
			sbPIDs.append("physicalid matchlist '");
			
			Iterator<String> pidSetIter = pidToFetchSet.iterator();
			boolean first = true;
			while (pidSetIter.hasNext()) {
				if (first == false) {
					sbPIDs.append(",");
				}
				sbPIDs.append(pidSetIter.next());
				first = false;
			}
			sbPIDs.append(matchlistEnd);
			
			queryBO.setWhereExpression(sbPIDs.toString());
			
			traceDate(3);
			checkerMessage("Executing query on BO - whereClause["+ sbPIDs.toString() +"]", 3);
			queryBOIter = queryBO.getIterator(context, slSelectBO, (short)_nPageSizeForIter);
			
			int count = 0;
			while (queryBOIter.hasNext()) {
				count++;
				BusinessObjectWithSelect bosBO = queryBOIter.next();
				PointedScopingObject pointedScopingObject = bowsToPointedScopingObject(bosBO);

				// Add the BO and remove from the HS
				pidToScopingObjectHT.put(pointedScopingObject.getPid(), pointedScopingObject);
				// The map key and the removed entry both use the physicalid read back from the
				// database, so an input pid counts as found only if it comes back exactly as
				// given.
				pidToFetchSet.remove(pointedScopingObject.getPid());
			}
			
			checkerMessage("Found "+ count +" BO", 3);
		
		} catch (MatrixException ex) {
			ex.printStackTrace();
			throw ex;
		
		} finally {
			if (null != queryBOIter) {
				queryBOIter.close();
			}
			queryBOIter = null;
			if (null != queryBO) {
				queryBO.close(context);
			}
		}

		RelationshipQuery queryRel = null;
		RelationshipQueryIterator queryRelIter = null;
		
		try {
			//Query on Rels if there are pids left
			if (pidToFetchSet.size() > 0) {
				queryRel = new RelationshipQuery();
				queryRel.open(context);
				queryRel.setRelationshipType(INST_TYPE);
				queryRel.setVaultPattern("*");
	
				StringList slSelectRel = getSelectAttributesForInstanceScopingObject();
				final String matchlistEnd = "'','";
				StringBuffer sbRelPIDs = new StringBuffer();
				
				sbRelPIDs.append("physicalid matchlist '");
		
				Iterator<String> pidSetIter = pidToFetchSet.iterator();
				boolean firstRel = true;
				while (pidSetIter.hasNext()) {
					if (firstRel == false) {
						sbRelPIDs.append(",");
					}
					sbRelPIDs.append(pidSetIter.next());
					firstRel = false;
				}
				sbRelPIDs.append(matchlistEnd);
				
				queryRel.setWhereExpression(sbRelPIDs.toString());
				
				checkerMessage("Executing query on Rel - whereClause["+ sbRelPIDs.toString() +"]", 3);
				queryRelIter = queryRel.getIterator(context, slSelectRel, (short)_nPageSizeForIter);
	
				//Iterate over query
				int count = 0;
				while (queryRelIter.hasNext()) {
					count++;
					RelationshipWithSelect rwsRel = queryRelIter.next();
					PointedScopingObject pointedScopingObject = rwsToPointedScopingObject(rwsRel);
					// Add the Rel and remove from the HS
					pidToScopingObjectHT.put(pointedScopingObject.getPid(), pointedScopingObject);
					pidToFetchSet.remove(pointedScopingObject.getPid());
				}

				checkerMessage("Found "+ count +" Rel", 3);
			} else {
				checkerMessage("No Rel to search for", 3);
			}
		} catch (MatrixException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Close query iterator
			if (null != queryRelIter) {
				queryRelIter.close();
			}
			queryRelIter = null;
			if (null != queryRel) {
				queryRel.close(context);
			}
			
			// Dump any remaining PID not found (logError only)
			if (reportNotFound == true && pidToFetchSet.size() != 0) {
				Iterator<String> pidToFetchSetIter = pidToFetchSet.iterator();
				while (pidToFetchSetIter.hasNext()) {
					checkerMessage("ERR_INPUT Scoping PID not found ["+ pidToFetchSetIter.next() +"]", 0);
				}
			}
		}
		
		return pidToScopingObjectHT;
	}
	
	/**
	 * Fetch pointing PrivateRep from Pids
	 * 
	 * @param context
	 * @param pids
	 * @param bGetPaths
	 * @return list of PointingPrivateRep
	 * @throws MatrixException
	 * @throws IOException
	 */
	public List<PointingPrivateRep> fetchPointingPrivateRepsFromPIDs(Context context,
																	List<String> pids,
																	boolean bGetPaths)
			throws MatrixException, IOException {
		checkerMessage(">> fetchPointingPrivateRepsFromPIDs", 4);
		
		checkerMessage("** Fetching PrivateReps...", 2, true);
		List<PointingPrivateRep> lPointingPrivateRep = new ArrayList<PointingPrivateRep>();
		
		// The whole batch of pids goes to the database in one call.
		String[] arrayOfPrivateRepPID = new String[pids.size()];
		pids.toArray(arrayOfPrivateRepPID);
		StringList slSelectBO = getSelectAttributesForPrivateReps(bGetPaths);
		
		try {
			List listBO = BusinessObject.getSelectBusinessObjectData(context,
																			arrayOfPrivateRepPID,
																			slSelectBO
																			);
			Iterator it = listBO.iterator();
			while (it.hasNext()) {
				BusinessObjectWithSelect bosBO = (BusinessObjectWithSelect)it.next();
				PointingPrivateRep pointingPrivateRep = bowsToPointingPrivateRep(bosBO, bGetPaths);
				// A row without an id yields no rep and is only logged, so the returned list can
				// be shorter than pids.
				if (pointingPrivateRep != null) {
					lPointingPrivateRep.add(pointingPrivateRep);
				} else {
					checkerMessage("PrivateRep not found", 1);
				}
			}
		} catch (MatrixException ex) {
			// The failure is logged and not rethrown. The caller gets whatever was collected
			// before it, possibly an empty list.
			checkerMessage("ERR_INPUT Invalid PrivateRep PID provided !! ["+ ex.getMessage() +"]", 0);
		} // catch

		return lPointingPrivateRep;

	}
	
	/**
	 * Process the list of paths to retrieve the pids of the pointed scoping objects
	 * Use directly PointingPrivateRep information to call internal procedures
	 * 
	 * @param context
	 * @param lPointingPrivateRep
	 * @return the list of pid of the pointed scoping objects (one per PointingPrivateRep)
	 * @throws MatrixException
	 * @throws IOException
	 */
	public List<String> queryPointedScopingPIDs(Context context,
											List<PointingPrivateRep> lPointingPrivateRep) 
					throws MatrixException, IOException {
		checkerMessage(">> queryPointedScopingPIDs", 4);
		
		// Slot i of the result belongs to rep i of the input list. A rep with no path of the PMR
		// role keeps a null slot, and when a rep has several such paths, the last one read wins.
		String[] pScopingPID = new String[lPointingPrivateRep.size()];
		
		ArrayList<String> alPrivateRepID = new ArrayList<String>();
		// The size given is only an initial capacity; a rep may bring any number of paths.
		StringList slPathIDs = new StringList(2*lPointingPrivateRep.size());
		
		//-- 1.Fill the list of PrivateReps and the list of Paths to look for
		Iterator<PointingPrivateRep> iPPR = lPointingPrivateRep.iterator();
		while (iPPR.hasNext()) {
			PointingPrivateRep pointingPrivateRep = iPPR.next();
			alPrivateRepID.add(pointingPrivateRep._id);
			// Requires reps fetched with bGetPaths set. Reps that come from
			// queryPointingPrivateRepsFromScopingPID carry a null _pathIDs.
			slPathIDs.addAll(pointingPrivateRep._pathIDs);
		}
		
		//-- Convert StringList of path IDs to array
		String[] arrayOfPathID = new String[slPathIDs.size()]; 
		slPathIDs.toArray(arrayOfPathID);
		
		StringList slSelectResult = getSelectAttributesForPathAndPointedScopingObject();
		//-- 2. Query paths
		List listPathData = Path.getSelectPathData(	context,
													arrayOfPathID,
													slSelectResult, 
													false);
		
		//-- 3. Retreive the Pointed scoping object for each path
		Iterator<PathWithSelect> iPT = listPathData.iterator();
		while (iPT.hasNext()) {
			PathWithSelect path = iPT.next();
			// id, attribute[Role], owner.id and the element[0] values read below must all be in
			// the select list from getSelectAttributesForPathAndPointedScopingObject.
			String sPathID = (String)path.getSelectData("id");

			// For each Path, check that it has a Role that equals 210
			String sRole = (String)path.getSelectData("attribute[Role]");
			if (sRole.equals(ROLE_PMRToScopingObject)) {
				checkerMessage("\tPATH["+ sPathID +"] Role["+ sRole +"] found !", 4);
				
				//Get Private rep ID and index
				String sPrivateRepID = (String)path.getSelectData("owner.id");
				// Paths are matched back to reps by m0 id (owner.id), not by physicalid. If the
				// same rep appears twice in the input, only its first slot is filled.
				int idx = alPrivateRepID.indexOf(sPrivateRepID);
				if (idx >= 0) {
					String sScopingPID = (String) path.getSelectData("element[0].physicalid");
					//-- Optional, fill targetKind and targetType in PointingPrivateRep
					PointingPrivateRep pPR =  lPointingPrivateRep.get(idx); 
					if (pPR != null) {
						// Only reps reached through a PMR role path get _targetKind and
						// _targetType; the others keep null.
						pPR._targetKind = (String) path.getSelectData("element[0].kind");
						pPR._targetType = (String) path.getSelectData("element[0].type");
						
						checkerMessage("\tPrivateRep["+ pPR +"] ScopingObject["+ sScopingPID +"] idx["+ idx +"]", 3);
					} else {
						checkerMessage("ERR PrivateRep object not found", 0);
					}

					pScopingPID[idx] = sScopingPID;
				} else {
					// That should never happen
					checkerMessage("ERR_PATH Path should not have been retrieved, unknown owner["+ sPrivateRepID +"]", 0);
				} // end of path belongs to private rep found
			} else {
				checkerMessage("\tPath["+ sPathID +"] Role["+ sRole +"] ignored...", 4);
			}
		} // end of while on paths 

		// The list is backed by the array and has a fixed size, so callers cannot add or remove
		// entries.
		return Arrays.asList(pScopingPID);
	}
	
	/**
	 * Looks for the private reps pointing to the given scoping objects
	 * through semantic relation paths ending with these objects.
	 * Returns an hashtable composed of PID-list of Private Rep (key = PID of the scoping object)
	 * @param context
	 * @param lPrivateRepTPID the pids of the scoping objects
	 * @return Map of scoping object PID to the list of pointing PrivateReps
	 * @throws MatrixException
	 * @throws IOException
	 */
	public Map<String, List<PointingPrivateRep>> queryPointingPrivateRepsFromScopingPID(Context context,
																					List<String> lPrivateRepTPID)
		throws MatrixException, IOException {
		checkerMessage(">> queryPointingPrivateRepsFromScopingPID", 4);
		
		Map<String, List<PointingPrivateRep>> targetsHtLink = new HashMap<String, List<PointingPrivateRep>>();

		// store the Private reps to retrieve here (PrivateRep PID to scoping PID)
		Map<String, String> mOwnerPidToScopingPid = new HashMap<String, String>();

		// perform one call to paths
		List<List<String>> lTarget = new ArrayList<List<String>>(lPrivateRepTPID.size());
		Iterator<String> iPrivateRepTPID = lPrivateRepTPID.iterator();
		while (iPrivateRepTPID.hasNext()) {
			String sPID = iPrivateRepTPID.next();
			// Each target pid goes in as its own one-element list, giving one criterion per
			// target.
			List<String> tmp = new ArrayList<String>(1);
			tmp.add(sPID);
			lTarget.add(tmp);
		}
		StringList slSelectPathsAndOwner = getSelectAttributesForPathAndOwner();
		PathQuery pq = new PathQuery();
		pq.setVaultPattern("*");
		pq.setPathType("SemanticRelation");
		pq.setCriteria(PathQuery.ENDS_WITH, lTarget);
		
		// Loop for paths thru pathQuery iterator to find PrivateRep
		checkerMessage("** Querying pointing paths...", 2, true);
		PathQueryIterator  pqi = pq.getIterator(context, slSelectPathsAndOwner, (short)60, null, false);
		while (pqi.hasNext()) {
		    PathWithSelect path = pqi.next();
		    
		    // The owner and element[0] values read below must be in the list from
		    // getSelectAttributesForPathAndOwner.
		    String pathId = (String) path.getSelectData("id");	
			// For each Path, check that it has a Role that equals 210
			String sRole = (String)path.getSelectData("attribute[Role]");
			if (sRole.equals(ROLE_PMRToScopingObject)) {
				checkerMessage("\tPATH["+ pathId +"] Role["+ sRole +"] found !", 4);
				
				//Get Private rep PID and scoping PID
				String sPrivateRepPID = (String) path.getSelectData("owner.physicalid");
				String sScopingPID = (String) path.getSelectData("element[0].physicalid");
				// The first PMR role path seen for a rep decides its scoping pid. Later paths from
				// the same rep are logged and dropped, so a rep lands under at most one target.
				if (!mOwnerPidToScopingPid.containsKey(sPrivateRepPID)) {
					mOwnerPidToScopingPid.put(sPrivateRepPID, sScopingPID);
				} else {
					checkerMessage("  PrivateRep["+ sPrivateRepPID +"] ScopingObject["+ sScopingPID +"] PrivateRep already in the map !", 3);
				}
			} else {
				checkerMessage("\tPath["+ pathId +"] Role["+ sRole +"] ignored...", 4);
			}
		}
		// clean up
		pqi.close();
		pqi = null;
		
		// now loop on privatereps
		List<String> lPrivateRepPID = new ArrayList<String>(mOwnerPidToScopingPid.keySet());

		if (lPrivateRepPID != null && 0 != lPrivateRepPID.size()) {
			// Paths are not fetched here, so the returned reps have a null _pathIDs and cannot be
			// passed to queryPointedScopingPIDs.
			List<PointingPrivateRep> lPointingPrivateRep = fetchPointingPrivateRepsFromPIDs(context, lPrivateRepPID, false /* bAddPaths */);
			
			Iterator<PointingPrivateRep> itrPointingPrivateRep = lPointingPrivateRep.iterator();
			while (itrPointingPrivateRep.hasNext()) {
				
				PointingPrivateRep pr = itrPointingPrivateRep.next();
				// Lookup is by the rep's physicalid, the same value that keyed the map from
				// owner.physicalid.
				String sScopingPid = mOwnerPidToScopingPid.get(pr._pid);
				if (null != sScopingPid) {
					// Check that the retrieved PrivateRep (owner) corresponds to the target in the root list (lPrivateRepTPID)
					if (lPrivateRepTPID.indexOf(sScopingPid) >= 0) {
						List<PointingPrivateRep> lPrivateRepT = targetsHtLink.get(sScopingPid);
						if (null == lPrivateRepT) {
							lPrivateRepT = new ArrayList<PointingPrivateRep>(1);
							targetsHtLink.put(sScopingPid, lPrivateRepT);
						}
						
						lPrivateRepT.add(pr);
					}
				} else {
					checkerMessage("ERR_UNEXP PrivateRep null", 0);
				}
			}
		} else {
			checkerMessage("No PrivateRep to retrieve", 4);
		}
		
		// A target with no pointing rep has no key in the map rather than an empty list.
		return targetsHtLink;
	
	}

	/***************************************************************************************
	 *    Conversion utilities
	 ***************************************************************************************/
	/**
	 * Convert a BusinessObjectWithSelect to a PointedScopingObject
	 * According to LPAbstractReference and LPAbstractInstance definitions
	 * 
	 * @param bosBO
	 * @return PointedScopingObject
	 * @throws IOException 
	 */
	protected PointedScopingObject bowsToPointedScopingObject(BusinessObjectWithSelect bosBO) throws IOException {
		// Fetch BO data
		String sID = bosBO.getSelectData("id");
		// Each key read here must be in getSelectAttributesForReferenceScopingObject.
		String sPID = bosBO.getSelectData("physicalid");
		String sLID = bosBO.getSelectData("logicalid");
		String sType = bosBO.getSelectData("type");
		// A reference is its own owner, so its owner ids equal its own. Instances take their owner
		// from the from end of the relationship instead.
		String sOwnerID = sID; // owner of the BO is itself
		String sOwnerPID = sPID;  // owner of the BO is itself
		boolean bIsReference = true;
		
		String sBOHasPGP = bosBO.getSelectData(REF_HASPGP_ATTR_SEL);
		boolean bHasPGP = true;
		// Only the exact string "FALSE" clears the flag. Any other value, including an empty one
		// or a lowercase "false", leaves it true.
		if (sBOHasPGP.equals("FALSE")) {
			bHasPGP = false;
		}
		String sBOHasPMR = bosBO.getSelectData(REF_HASPMR_ATTR_SEL);
		boolean bHasPMR = true;
		if (sBOHasPMR.equals("FALSE")) {
			bHasPMR = false;
		}
		PointedScopingObject pointedScopingObject = new PointedScopingObject(sID, sPID, sLID, sType, sOwnerID, sOwnerPID,
				bIsReference, bHasPGP, bHasPMR);

		return pointedScopingObject;
	}
	/**
	 * Convert a RelationshipWithSelect to a PointedScopingObject
	 * According to LPAbstractReference and LPAbstractInstance definitions
	 * 
	 * @param rwsRel
	 * @return PointedScopingObject
	 * @throws IOException 
	 */
	protected PointedScopingObject rwsToPointedScopingObject(RelationshipWithSelect rwsRel) throws IOException {
		// Fetch Rel data
		String sID = rwsRel.getSelectData("id");
		// Each key read here must be in getSelectAttributesForInstanceScopingObject.
		String sPID = rwsRel.getSelectData("physicalid");
		String sLID = rwsRel.getSelectData("logicalid");
		String sType = rwsRel.getSelectData("type");
		String sOwnerID = rwsRel.getSelectData("from.id");
		String sOwnerPID = rwsRel.getSelectData("from.physicalid");
		boolean bIsReference = false;

		String sRelHasPGP = rwsRel.getSelectData(INST_HASPGP_ATTR_SEL);
		boolean bHasPGP = true;
		// Same rule as for references: only an exact "FALSE" reads as false.
		if (sRelHasPGP.equals("FALSE")) {
			bHasPGP = false;
		}
		String sRelHasPMR = rwsRel.getSelectData(INST_HASPMR_ATTR_SEL);
		boolean bHasPMR = true;
		if (sRelHasPMR.equals("FALSE")) {
			bHasPMR = false;
		}
		PointedScopingObject pointedScopingObject = new PointedScopingObject(sID, sPID, sLID, sType, sOwnerID, sOwnerPID,
				bIsReference, bHasPGP, bHasPMR);

		return pointedScopingObject;
	}

	/**
	 * Create a PointingPrivateRep object from query (bos with from relationship to owner)
	 * 
	 * @param bosBO
	 * @param bGetPaths
	 * @return PointingPrivateRep
	 * @throws IOException 
	 */
	protected PointingPrivateRep bowsToPointingPrivateRep(BusinessObjectWithSelect bosBO, boolean bGetPaths) throws IOException {
		// Fetch BO data
		String sID = bosBO.getSelectData("id");
		String sPID = bosBO.getSelectData("physicalid");
		String sLID = bosBO.getSelectData("logicalid");
		
		String sName = bosBO.getSelectData("name");
		// These owner selects resolve through the LPPrivateRepInstance relationship that points to
		// the rep.
		String sOwnerID = bosBO.getSelectData(PRIVATEREP_OWNER_ID_SEL);
		String sOwnerPID = bosBO.getSelectData(PRIVATEREP_OWNER_PID_SEL);
		String sDiscipline = bosBO.getSelectData(PRIVATEREP_DISC_ATTR_SEL);
		String sPLMExternalID = bosBO.getSelectData(PRIVATEREP_EXTERNALID_ATTR_SEL);
		
		// Rows without an id produce no rep; the caller logs them and moves on.
		if(sID == null || sID.isEmpty()){
			return null;
		}
		
		List<String> lPaths = null;
		// Without bGetPaths, _pathIDs stays null rather than empty.
		if (bGetPaths) {
			lPaths = new ArrayList<String>();
			// Reads every path id of the rep at once, since this select can return several values.
			StringList slPathIDs = bosBO.getSelectDataList(PRIVATEREP_PATHS_ID_SEL);
			for(int i=0; i<slPathIDs.size(); i++){
				String sPathID = (String)slPathIDs.get(i);
				// Empty path ids are dropped, so _pathIDs holds only non-empty ids and may itself
				// be empty.
				if(sPathID != null && !sPathID.equals("")){
					lPaths.add(sPathID);
				}
			}
		}
		PointingPrivateRep pointingPrivateRep = new PointingPrivateRep(sID, 
																		sPID, sLID, 
																		sOwnerID, sName,
																		sOwnerPID, sDiscipline,
																		lPaths, sPLMExternalID);

		return pointingPrivateRep;
	}
	
	/***************************************************************************************
	 *    Select fields
	 ***************************************************************************************/

	/**
	 * Returns a StringList of the select data required to create a PointedScopingObject
	 * @return StringList for LPAbstractReference
	 */
	protected StringList getSelectAttributesForReferenceScopingObject() {
		// Every key read in bowsToPointedScopingObject has to be selected here.
		StringList slSelect = new StringList();
		slSelect.add("id");
		slSelect.add("type");
		slSelect.add("physicalid");
		slSelect.add("logicalid");
		slSelect.add(REF_HASPGP_ATTR_SEL);
		slSelect.add(REF_HASPMR_ATTR_SEL);
		return slSelect;		
	}
	
	/**
	 * Returns a StringList of the select data required to create a PointedScopingObject
	 * 
	 * @return StringList for LPAbstractInstance
	 */
	protected StringList getSelectAttributesForInstanceScopingObject(){
		StringList slSelect = new StringList();
		slSelect.add("id");
		slSelect.add("type");
		slSelect.add("physicalid");
		slSelect.add("logicalid");
		slSelect.add(INST_HASPGP_ATTR_SEL);
		slSelect.add(INST_HASPMR_ATTR_SEL);
		// The from end supplies the owner ids that rwsToPointedScopingObject stores for an
		// instance.
		slSelect.add("from.id");
		slSelect.add("from.physicalid");
		return slSelect;		
	}
	
	/**
	 * Returns a StringList of the select data required to fetch through paths AND owner
	 * only using owner PID
	 * 
	 * @return StringList for semantic paths and owner
	 */
	protected StringList getSelectAttributesForPathAndOwner(){
		// Both owner.physicalid and element[0].physicalid are needed to map each rep to the target
		// its path points at.
		StringList slSelectResult = new StringList();
		slSelectResult.add("id");
		slSelectResult.add("type");
		slSelectResult.add("physicalid");
		slSelectResult.add("attribute[Role]");
		slSelectResult.add("owner.id");
		slSelectResult.add("owner.physicalid");
		slSelectResult.add("element[0].physicalid");
		return slSelectResult;		
	}
	

	/**
	 * Returns a StringList of the select data required to return PointedScopingObject relationship
	 * Returns Pointed Scoping Object via element[] and optionally the kind and type of the BO
	 * @return StringList for PrivateRep relationship
	 */
	protected StringList getSelectAttributesForPathAndPointedScopingObject() {
		// owner.id is what queryPointedScopingPIDs uses to find the rep a path belongs to. The
		// element[0] selects give the pointed object.
		StringList slSelectResult = new StringList();
		slSelectResult.add("id");
		slSelectResult.add("attribute[Role]");
		slSelectResult.add("element[0].physicalid");
		slSelectResult.add("element[0].kind");
		slSelectResult.add("element[0].type");
		slSelectResult.add("owner.id");
		slSelectResult.add("owner.physicalid");
		return slSelectResult;
	}

	/**
	 * Returns a StringList of the select data required to return PrivateRep and relationship
	 * 
	 * @return StringList for PrivateRep
	 */
	protected StringList getSelectAttributesForPrivateReps(boolean bGetPaths) {
		StringList slSelectResult = new StringList();
		slSelectResult.add("id");
		slSelectResult.add("type");
		slSelectResult.add("physicalid");
		slSelectResult.add("logicalid");
		slSelectResult.add("name");
		slSelectResult.add(PRIVATEREP_OWNER_ID_SEL);
		slSelectResult.add(PRIVATEREP_OWNER_PID_SEL);
		slSelectResult.add(PRIVATEREP_DISC_ATTR_SEL);
		slSelectResult.add(PRIVATEREP_EXTERNALID_ATTR_SEL);
		// The paths select is added only with bGetPaths. bowsToPointingPrivateRep reads it only
		// under the same flag, so the two calls must be given the same value.
		if (bGetPaths) {
			slSelectResult.add(PRIVATEREP_PATHS_ID_SEL);
		}
		return slSelectResult;
	}

	/**
	 * Returns the private reps whose PLM_ExternalID equals their name (none here)
	 */
	protected List<PointingPrivateRep> queryPrivateRepsWithUniqueNaming(Context ctx) throws MatrixException, IOException {
		return new ArrayList<PointingPrivateRep>();
	}

	public abstract int mxMain(Context ctx, String[] args) throws Exception;

}

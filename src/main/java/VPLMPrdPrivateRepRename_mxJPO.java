/*
 * Finds LPPrivateRepReference objects whose PLM_ExternalID attribute equals their name, either all
 * of them or only those with the given physical IDs, and writes one MQL rename command per match.
 * scanArgs must run first, because it sets the two option fields that the query reads.
 * queryPrivateRepsWithUniqueNaming turns each query row into a PointingPrivateRep.
 * renamePrivateReps then gives each logical id a fresh UUID name and only logs the commands or
 * writes them to the MQL writer, without running them.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

public class VPLMPrdPrivateRepRename_mxJPO extends VPLMPrdAbstractPrivateRepChecker
{
	/**
	 * The constructor
	 */
	public VPLMPrdPrivateRepRename_mxJPO(Context context, String[] args)
	{
	}

	
	// my options
	private List<String> _listUserPrivateRepPID;
	/**
	 * When true, the query covers every matching private rep and any -privateRepPid values are
	 * ignored.
	 */
	private boolean _bAllPrivateRep;	
	
	
	/**
	 * scanArgs 
	 * @throws IOException 
	 */
	private boolean scanArgs(String[] args) throws Exception, IOException
	{
		boolean bScanOK = true;
		
		scanDefaultArgs(args);
		
		// Options are reset on each call, so results from an earlier call do not carry over.
		_bAllPrivateRep = false;
		if (_listUserPrivateRepPID != null)
			_listUserPrivateRepPID = null;
		int i;
		for (i=0; i<args.length; i++)
		{
			if ("-allPrivateRep".equals(args[i]))
			{
				_bAllPrivateRep = true;
			}
			else if ("-privateRepPid".equals(args[i]))
			{
				// A trailing -privateRepPid with no value after it is skipped without an error.
				if (i+1<args.length)
				{
					if (_listUserPrivateRepPID == null)
						_listUserPrivateRepPID = new ArrayList<String> ();
					// The pre-increment consumes the value, so it is not scanned again as an
					// option.
					_listUserPrivateRepPID.add(args[++i]);
				}
			}
			else if ("-help".equals(args[i]) || "-h".equals(args[i]))
			{
				System.out.println(
					"Syntax: VPLMPrdPrivateRepRename_mxJPO " +
					"[-verbose | -superverbose | -verboselvl] " +
					"[-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] " +
					"[-outputFile file] " +
					"[-mqlFile file] " +
					"[-h|-help]");
				// Returning false stops mxMain before any query; -help alone also prints the
				// failure message below, since no selection option was set.
				bScanOK = false;
			}
		}
		
		if (!_bAllPrivateRep) {
			if (_listUserPrivateRepPID == null)
			{
				System.out.println(" THE COMMAND FAILED ");
				System.out.println(" Please specify at least one option between : [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck]");
				System.out.println("Syntax: VPLMPrdPrivateRepRename_mxJPO [-verbose | -superverbose | -verboselvl] [-allPrivateRep | -privateRepPid privateRepPhysicalIdToCheck] [-outputFile file] [-mqlFile file] [-h|-help]");
				bScanOK = false;
			}
		}
		
		return bScanOK;
	}
	
	
	@Override
	protected List<PointingPrivateRep> queryPrivateRepsWithUniqueNaming(Context ctx) throws MatrixException, IOException
	{
		checkerMessage("*** Query PrivateReps with a unique naming...", 1, true);
		
		Query query = null;
		QueryIterator qIter = null;
		List<PointingPrivateRep> listPointingReps = new ArrayList<PointingPrivateRep>();
		// The transaction started here is committed in the finally block, whether the query
		// succeeds or throws.
		ctx.start(false);
		
		try 
		{
			query = new Query();
			query.open(ctx);
			
			query.setBusinessObjectType("LPPrivateRepReference");	
			query.setVaultPattern("*");	
			StringList selects = getSelectAttributesForPrivateReps( false);

//			Private reps whose external ID equals their name
			String sWhereExpr = "attribute[PLMEntity.PLM_ExternalID]==name";
			// For ids "a" and "b", the loop builds " physicalid matchlist 'a,b,", dropping the
			// last character removes the trailing comma, and "' " closes the quote.
			if( !_bAllPrivateRep ){
//				Add expression for selection 
				String sPIDs = " physicalid matchlist '";
				for( String id : _listUserPrivateRepPID){
					sPIDs += id + ",";
				}
				// Remove last coma and add quote 
				int len = sPIDs.length() - 1;
				sPIDs = sPIDs.substring(0, len); 
				sPIDs += "' ";
				// Build where expression 
				sWhereExpr += " &&"+ sPIDs+"','" ;
			}
			query.setWhereExpression(sWhereExpr);	
			
			int feedArraySize = 0;

			// Include the logicalid for relationships
            StringList relSelects = new StringList();
            relSelects.add("logicalid");

            // Rows are fetched in pages of _nPageSizeForIter, and each relationship also returns
            // its logicalid.
            qIter = query.getIterator(ctx, selects, (short) _nPageSizeForIter, relSelects); 
            			
            if(!qIter.hasNext()){
            	checkerMessage("No Private Rep found in the database with a PLM_ExternalID equals to the Name Matrix", 1);	        	
            }
            else{
	        	// Process results iterate          
	            while(qIter.hasNext())
	            {
	                final BusinessObjectWithSelect bows = qIter.next(); 
	                // The false flag matches the false passed to
	                // getSelectAttributesForPrivateReps, so the selects line up with the fields
	                // read here.
	                final PointingPrivateRep privateRep = bowsToPointingPrivateRep( bows, false);
	                feedArraySize++;
	                
					checkerMessage(" > " + feedArraySize + " Private Rep : "+ privateRep.toString(),3);
					checkerMessage(" Name = " + privateRep._m1name,4);					
					checkerMessage(" PLM_ExternalID = " + privateRep._PLM_ExternalID,4);
					checkerMessage(" Logical Id = " + privateRep._lid,4);
					checkerMessage(" Physical Id = " + privateRep._pid,4);
					checkerMessage(" ",4);
					
					listPointingReps.add(privateRep);
	            }
            }
		}
		catch (MatrixException me) 
		{
			me.printStackTrace();
			throw me;
		} 	
		finally 
		{
			// make sure all results are finalized and database resources are freed:
			if (null != qIter) qIter.close();
			qIter=null;
			if (null != query) query.close(ctx);
			ctx.commit();
		}
		
		checkerMessage("*** ... Query Done !", 1, true);
			
		return listPointingReps;
	}
	
	protected void renamePrivateReps( Context ctx, List<PointingPrivateRep> uniqueReps)throws IOException{
		
//		Generate one uid for each LID, same uid for a same LID.
		
		checkerMessage("*** Rename Private Representations ... ", 1, true);
		
		Map<String, String> mLidToUid = new HashMap<String, String>();
		String sMql = "";
		for (int i=0; i<uniqueReps.size(); i++)
		{
			PointingPrivateRep privateRep = uniqueReps.get(i);
							
			// Reps that share a logical id get the same UUID name, while each new logical id gets
			// its own, so two reps with lid L1 both get uid U1 and a rep with lid L2 gets U2.
			String uid = mLidToUid.get(privateRep._lid);
			if (uid == null)
			{
				// Avoid having a same name for each PrivateRep in the list of the just renamed PrivateRep 
				uid = UUID.getNewUUIDHEXString();
				mLidToUid.put(privateRep._lid, uid);
			}
			
			// The command is keyed on the object id (_id), not the physical or logical id.
			sMql = "mod bus " + privateRep._id + " " + "name" +" "+ uid +";";	
			checkerMessage(sMql,2);
							
			// With no MQL writer the commands only reach the checker log at level 2; each line is
			// flushed so a later failure keeps what was already written.
			if (_mqlWriter!=null)
			{
				_mqlWriter.write( sMql );
				_mqlWriter.write("\n");
				_mqlWriter.flush();
			}
			
		}		
			
		checkerMessage("*** ... Rename Done ! ", 1, true);
	}
	
	@Override
	public int mxMain(Context ctx, String[] args) throws Exception 
	{
		checkerMessage("### Version 1.5 ###", 1);
		scanDefaultArgs(args);
		if (scanArgs(args)) {
			try {
				init();
				 List<PointingPrivateRep> uniquePrivateReps	= queryPrivateRepsWithUniqueNaming(ctx);
				 renamePrivateReps(ctx, uniquePrivateReps);
				finalize();
			} 
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		// 0 is returned even when argument scanning fails.
		return 0;
	}
}

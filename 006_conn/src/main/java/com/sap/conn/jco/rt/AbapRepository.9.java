package com.sap.conn.jco.rt;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbapRepository extends BasicRepository
{
	protected static final char[] ABAP_EXIDS = new char[] {
		'b', 'I', 'P', 'D','N', 'T', 'C', 'F','s',
    	'X', 'g', 'y', 'u', 'v', 'h', 'a','e','j',
    	'k', '8', 'p', 'n', 'w', 'd', '7', 'x', 't', 'i', 'c'	
	};
    
	/**
	 * Stays 0 until a remote query sets it.
	 */
	long lastRemoteQueryTimestamp = 0;
	DestinationList<InternalDestination> destinationList;
	
	class TurboDDICHelper extends DDICHelper
	{
		
		void processFunctions(JCoTable FUNCTIONNAMES, JCoTable PARAMETERS, JCoTable INDIRECTTYPES, 
													Map<String, DefaultRecordMetaData> typesMap, boolean requiresUnicode, boolean isUnicode, String commentInfo)
		{
			String currentFunctionName;
			JCoListMetaData imports, exports, changing, tables;
			boolean supportsASXML;
			int f;
			
			for(f = 0; f < FUNCTIONNAMES.getNumRows(); f++)
			{
				FUNCTIONNAMES.setRow(f);
				
				currentFunctionName = FUNCTIONNAMES.getString(0);
				if(currentFunctionName.length()==0)
					continue;
				supportsASXML = FUNCTIONNAMES.getChar(1) == 'X';
			
				imports = JCo.createListMetaData("INPUT");
				exports = JCo.createListMetaData("OUTPUT");
				changing = JCo.createListMetaData("CHANGING");
				tables = JCo.createListMetaData("TABLES");
				List<AbapExceptionModel> exceptionsList = new ArrayList<AbapExceptionModel>();

				// The PARAMETERS cursor is shared across all functions and is not reset per
				// function. This guard only reads parameters while the cursor points at an
				// existing row.
				if (PARAMETERS.getRow() < PARAMETERS.getNumRows())
				{					
					// Parameter rows are expected to be grouped by function name. When the row
					// under the cursor belongs to another function, the table is scanned from row
					// 0 for the first matching row. If nothing matches, the do-loop below stops at
					// once and the function gets no parameters.
					if (!currentFunctionName.equals(PARAMETERS.getString(0)))
					      for (int p = 0; p < PARAMETERS.getNumRows(); p++)
					      {
					        PARAMETERS.setRow(p);
					        if (currentFunctionName.equals(PARAMETERS.getString(0)))
					          break;
					      }
				// Consumes consecutive rows of the current function and stops at the first row of
				// another one. That leaves the cursor where the next function name usually starts,
				// so no rescan is needed.
				do 
				{
					if (!currentFunctionName.equals(PARAMETERS.getString(0)))
					        break;
					char paramClass = PARAMETERS.getChar(1);
				    String name = PARAMETERS.getString(2);
					String tabMetaData = PARAMETERS.getString(3);
					Object tabMetaDataObject = tabMetaData; //Might become a DefaultRecordMetaData, hence Object
				    String fieldName = PARAMETERS.getString(4);
			        int type = AbstractMetaData.getJCOType(PARAMETERS.getChar(5)); //parameterType
			        
				    if(type == -1) {
				            // Exception rows carry no data type, so they get type 98. Only I, E
				            // and C parameters are resolved further, first through the referenced
				            // field path, then by ABAP type name.
				            if(paramClass == 'X')  {
				              type = 98;
				            } else if((paramClass == 'I' || paramClass == 'E' || paramClass == 'C')) {
				                String[] dataTypeName = new String[1];
				                if(fieldName.length() != 0) {
				                	type = getFieldRecordMetaData(typesMap.get(tabMetaData), fieldName, typesMap, dataTypeName);
				                    //It will lose the field name, we expect a type name
				                    tabMetaData = dataTypeName[0];
				                }
				                if(type == -1) {
				                    // ABAP_TYPES and ABAP_EXIDS are paired by index, so
				                    // ABAP_EXIDS[j] is the code for ABAP_TYPES[j]. Keep both
				                    // arrays aligned, with ABAP_EXIDS at least as long as
				                    // ABAP_TYPES.
				                    for(int j = 0; j < ABAP_TYPES.length && type == -1; j++) {
				                        if(tabMetaData.equals(ABAP_TYPES[j]))
				                        	type = AbstractMetaData.getJCOType(ABAP_EXIDS[j]); //dataType
				                    }
				                }
				            }
				    }
				        int nucByteLength = PARAMETERS.getInt(8);
				        int ucByteLength = nucByteLength;
				        int decimals = PARAMETERS.getInt(9); //decDigits
				        String defaults = PARAMETERS.getString(10);
				        if(defaults.length() == 0)
				          defaults = null;
				        String description = PARAMETERS.getString(11); //docu
				        if(description.length() == 0)
				          description = null;
				        char isOptional = PARAMETERS.getChar(12); //isOptional
				
				        switch(type)
				        {
				        case -1:
				          throw new JCoRuntimeException(136,
				                                    "Invalid type '" + ((char)PARAMETERS.getChar(5)) + "' returned for parameter "
				                                    + name + " from RFC_METADATA_GET");
				
				          case 0:
				          case 1:
				          case 3:
				          case 6:
						// Column 8 holds the Unicode length on a Unicode system and the
						// non-Unicode length otherwise. For example, 20 on a Unicode system gives
						// nuc 10 and uc 20, while 10 on a non-Unicode system gives nuc 10 and uc
						// 20. The Unicode length is forced to 0 when the caller does not require
						// it.
						if (isUnicode) nucByteLength = ucByteLength/2;
						else ucByteLength = nucByteLength * 2;
				        if(!requiresUnicode) ucByteLength = 0;
				        break;
				
				        case 16:
				        case 17:
				        case 31:
				        case 32:
				        case 99:
				          // A table or structure referenced through a field may have its real type
				          // listed in INDIRECTTYPES under the pair of structure name and field
				          // name.
				          if(fieldName.length() != 0) {
				            final String realType = findIndirectType(tabMetaData, fieldName, INDIRECTTYPES);
				            if (realType != null) {
				                tabMetaData = realType;
				            }
				          }
				          // The structure must be in the returned type set. Its record lengths
				          // replace the row's lengths, and the record meta data itself is passed
				          // on instead of the type name.
				          DefaultRecordMetaData tabMD = typesMap.get(tabMetaData);
				          if(tabMD != null) {
				            nucByteLength = tabMD.getRecordLength();
				            ucByteLength = requiresUnicode ? tabMD.getUnicodeRecordLength() : 0;
				            tabMetaDataObject = tabMD; //Embed - mark as a reference, when adding to meta data
				           } else 
				        	   throw new JCoRuntimeException(136,
				                                  "Incomplete metadata returned from RFC_METADATA_GET. Missing data for " + tabMetaData +
				                                  (fieldName.length() != 0 ? "-" + fieldName : ""));     
				          break;
				
				        case 29:
				        case 30:
				        	// Types 29 and 30 are 8 bytes long in both encodings.
				        	nucByteLength = 8;
				        	ucByteLength = requiresUnicode ? nucByteLength : 0;
				          break;
				        }
				        switch(type)
				        {
				        // Types 17 and 99 never keep a field name, and an empty field name becomes
				        // null for all other types.
				        case -1:
				        case 17:
				        case 99:
				          fieldName = null;
				          break;
				
				        default:
				          if(fieldName.length() == 0)
				            fieldName = null;
				          break;
				        }
				
				        // Bit 1 is set for optional I, C and T parameters. Exports always get 5,
				        // which includes bit 1.
				        int flags = 0;
				        switch(paramClass) {
				          case 'I':
				            flags |= 2;
				            if(isOptional != ' ')
				              flags |= 1;

			              imports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'C':
				            flags |= 8;
				            if(isOptional != ' ')
				              flags |= 1;
			                changing.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'T':
				            if(isOptional != ' ')
				              flags |= 1;
			              tables.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, null, null);
				            break;
				          case 'E':
				            flags |= 5;
			              exports.add(name, type, nucByteLength, ucByteLength, decimals, defaults, description, flags, tabMetaDataObject, fieldName, null);
				            break;
				          case 'X':
				            // An exception without documentation uses its name as the description.
				            if(description == null)
				              description = name;
				            exceptionsList.add(new AbapExceptionModel(name, description));
				            break;
				        }						
							
				} while(PARAMETERS.nextRow());
				}
				
				// A template is created for every non-empty function name, even one without
				// parameters.
				createFunctionTemplate(currentFunctionName, imports, exports, changing, tables, exceptionsList,
						supportsASXML, commentInfo, typesMap);
			}			
		}

		JCoFunctionTemplate createFunctionTemplate(String functionName, JCoListMetaData imports, 
                JCoListMetaData exports, JCoListMetaData changing,
                JCoListMetaData tables, List<AbapExceptionModel> exceptionsList, boolean supportsASXML, String commentInfo,
                Map<String ,DefaultRecordMetaData> types)
		{
			AbapExceptionModel[] exceptions = null;
			
			int exceptionsLen = exceptionsList.size();
			if(exceptionsLen > 0)
			{
				exceptions = new AbapExceptionModel[exceptionsLen];
				exceptionsList.toArray(exceptions);
			}

				// Empty lists are passed on as null. Non-empty lists get the comment and are
				// locked before the template is built.
				if(imports.getFieldCount() == 0)
					imports = null;
				else 
				{
					if (imports instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)imports).comment = commentInfo;
					}
					imports.lock();
				}
				
				if(exports.getFieldCount() == 0)
					exports = null;
				else
				{
					if (exports instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)exports).comment = commentInfo;
					}
					exports.lock();
				}
				
				if(changing.getFieldCount() == 0)
					changing = null;
				else
				{
					if (changing instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)changing).comment = commentInfo;
					}
					changing.lock();
				}
				
				if(tables.getFieldCount() == 0)
					tables = null;
				else
				{
					if (tables instanceof DefaultListMetaData)
					{
						((DefaultListMetaData)tables).comment = commentInfo;
					}	
					tables.lock();
				}
				
				AbapFunctionTemplate template = new AbapFunctionTemplate(functionName, imports, exports, changing, tables, exceptions,
                      supportsASXML);
				// Registers the template in the enclosing repository as well as returning it.
				AbapRepository.this.addFunctionTemplate(template);
			return template;
		}
		
		private void addAllTypes(Map<String, DefaultRecordMetaData> types, List<String> additionalTypes)
		{
			// Fails before any type is linked or registered when a requested type is absent.
			if (additionalTypes != null)
			{
				for (String requestedType : additionalTypes)
				{
					DefaultRecordMetaData recordMetaData = types.get(requestedType);
					if(recordMetaData == null) {
						throw new JCoRuntimeException(136, "Type " + requestedType + 
							" not found in returned metadata set");
					}
				}
			}
			
			DefaultRecordMetaData[] allTypes = types.values().toArray(new DefaultRecordMetaData[] {});
			for (int i=0; i<allTypes.length; i++)	
				for(int j = 0; j < allTypes[i].numFields; j++) {
					int type;
					// Table and structure fields are linked to their record meta data here. A
					// missing type name or missing type aborts the whole set.
					if((type = allTypes[i].getType(j)) == 17 || type == 99) {
						if(allTypes[i].getRecordTypeName(j) == null)
							throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + j + " (" + allTypes[i].getName(j) + ") is table or structure, but " +
								"type name not found in returned metadata");

						DefaultRecordMetaData recordMetaData = types.get(allTypes[i].getRecordTypeName(j));
						if(recordMetaData != null) {
							allTypes[i].tabMeta[j] = recordMetaData;
						} else		
							throw new JCoRuntimeException(136, allTypes[i].getName() + " field " + j + " (" + allTypes[i].getName(j) + ") type " +
								allTypes[i].getRecordTypeName(j) + " not found in returned metadata set");
					} 
				}
			// Runs only after every field of every type has been linked, since the nested check
			// reads those links.
			for (int i=0; i<allTypes.length; i++)	
				if (allTypes[i].numOdata > 0 && BasicRepository.checkNestedType1(allTypes[i]))
					allTypes[i].markAsNestedType1Structure();
			
			// Each type is locked before it is added to the repository.
			for (int i=0; i<allTypes.length; i++) {
				allTypes[i].lock();
				AbapRepository.this.addRecordMetaData(allTypes[i]);
			}
		}
		
		Map<String, DefaultRecordMetaData> processTypes(JCoTable DATATYPESCONT, String commentInfo)
		{
		    Hashtable<String, DefaultRecordMetaData> types = new Hashtable<String, DefaultRecordMetaData>();
		    List<DefaultRecordMetaData> likeTypes = new ArrayList<DefaultRecordMetaData>(); //We'll process those later
			
			DefaultRecordMetaData rmd = null;
		    for(int i = 0; i < DATATYPESCONT.getNumRows(); i++) {
		        DATATYPESCONT.setRow(i);
		        char compType = DATATYPESCONT.getChar(2);
		        if(compType != '_') {
		          String  typeName = DATATYPESCONT.getString(0); //typeName
		          String fieldName = DATATYPESCONT.getString(1); //fieldName
		          int intType = AbstractMetaData.getJCOType(DATATYPESCONT.getChar(9));
		          if(intType == -1)
		            throw new RuntimeException("Undefined comptype");
		          int nucByteLength = DATATYPESCONT.getInt(12); //nucLength
		          int ucByteLength = DATATYPESCONT.getInt(13); //ucLength
		          int nucByteOffset = DATATYPESCONT.getInt(10); //nucOffset
		          int ucByteOffset = DATATYPESCONT.getInt(11); //ucOffset
		          int decimals = DATATYPESCONT.getInt(8); //decDigits
		          String description = DATATYPESCONT.getString(7); //docu
		          String tabMetaData = DATATYPESCONT.getString(3); //refTypeName
	
		          // Rows of one type must be contiguous. A new record starts whenever the type
		          // name changes, and its record lengths are taken from that first row.
		          if(rmd == null || !rmd.getName().equals(typeName)) {
		            rmd = new DefaultRecordMetaData(typeName);
		            rmd.comment = commentInfo;
		            int tabLength = DATATYPESCONT.getInt(5); //recLen
		            int tabLengthUc = DATATYPESCONT.getInt(6); //recUcLen
		            rmd.setRecordLength(tabLength, tabLengthUc);
	
		            // A 'T' row whose type is 17 is a LIKE type. It is deferred because its source
		            // type may appear later in the table.
		            if(compType == 'T') {
		              if(tabMetaData.length() > 0)
		                  rmd.setLineType(tabMetaData);
		              if(intType != 17) {
		                types.put(typeName, rmd);
		              } else { //structure (LIKE...)
		                likeTypes.add(rmd);
		              }
		            } else
		              types.put(typeName, rmd);
		          }
		          rmd.add(fieldName, intType, nucByteLength, nucByteOffset, ucByteLength, ucByteOffset, decimals, description, tabMetaData, null);
		        }
		      }
		      // Each LIKE type becomes a copy of the type named by its first field, keeping its
		      // own name and comment, with the source as its line type.
		      for(JCoRecordMetaData likeType : likeTypes) {
		        String newRecordName = likeType.getName();
		        rmd = new DefaultRecordMetaData(newRecordName);
		        DefaultRecordMetaData type = types.get(likeType.getRecordTypeName(0));
		        rmd.copy(type);
		        rmd.recName = newRecordName; //Keep the name of the LIKE type instead of the copied one
		        rmd.comment = commentInfo;
		        rmd.setLineType(type.getName());
		        rmd.setRecordLength(type.getRecordLength(), type.getUnicodeRecordLength());
		        types.put(rmd.getName(), rmd);
		      }
			
			return types;		
		}		
		
		/**
		 * Returns the first row matching structure name (column 0) and field name (column 1), or
		 * null. This moves the INDIRECTTYPES cursor.
		 */
		String findIndirectType(String tabName, String fieldName, JCoTable INDIRECTTYPES)
		{
		    final int numRows = INDIRECTTYPES.getNumRows();
		    for (int row = 0; row < numRows; row ++)
		    {
		        INDIRECTTYPES.setRow(row);
		        if (fieldName.equals(INDIRECTTYPES.getString(1)) && (tabName.equals(INDIRECTTYPES.getString(0)))) { //Indices hardcoded
		            return INDIRECTTYPES.getString(2);
		        }
		    } 
		    return null;        
		}		  
		
	    /**
	     * Walks a dash-separated path, so "A-B-C" descends into A, then B, and reads C. A segment
	     * not found in the current record is skipped without descending. Returns -1 when there is
	     * no container, and stores the final field's record type name in typeName[0].
	     */
	    private int getFieldRecordMetaData(DefaultRecordMetaData containerRecordMetaData, String fieldName, Map<String, DefaultRecordMetaData> typesMap, String[] typeName) 
	    {
	        int fieldType = -1;
	        if(containerRecordMetaData != null) {
	            int i = fieldName.indexOf('-');
		        int j = 0;
	            while(i > 0) {
	                String currentField = fieldName.substring(j, i);
	                if(containerRecordMetaData.hasField(currentField)) {
	                    DefaultRecordMetaData nestedContainerRecordMetaData = (DefaultRecordMetaData)containerRecordMetaData.getRecordMetaData(currentField);
	                    if(nestedContainerRecordMetaData == null) {
	                        nestedContainerRecordMetaData = typesMap.get(containerRecordMetaData.getRecordTypeName(currentField));
	                    }
	                    if(nestedContainerRecordMetaData == null)
	                        throw new JCoRuntimeException(136, "Incomplete metadata returned by RFC_METADATA_GET. Missing data for nested metadata " + 
	                                                      containerRecordMetaData.getRecordTypeName(currentField));
	                    containerRecordMetaData = nestedContainerRecordMetaData;
	                }
	                j = i + 1;
	                i = fieldName.indexOf('-', j);
	            }
	            fieldName = fieldName.substring(j);
	
	            fieldType = containerRecordMetaData.getType(fieldName);
	            typeName[0] = containerRecordMetaData.getRecordTypeName(fieldName);
	        }
	        return fieldType;
	    }
	}	
	
	class AbapRepositoryMonitor extends BasicRepositoryMonitor
	{
		
		public long getLastRemoteQueryTimestamp()
		{
			return lastRemoteQueryTimestamp;
		}
		
		public List<String> getDestinationIDs()
		{
			// The size read here only sizes the list. The iteration itself runs while holding the
			// lock on destinationList.
			List<String> ids = new ArrayList<String>(destinationList.size());
			synchronized(destinationList)
			{
				Iterator<InternalDestination> it = destinationList.iterator();
				while(it.hasNext())
				{
					ids.add(it.next().getDestinationID());
				}
			}
			return ids;
		}
		
	}
}

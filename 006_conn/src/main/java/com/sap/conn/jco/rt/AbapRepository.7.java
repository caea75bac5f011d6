package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

public class AbapRepository extends BasicRepository {

    // fourth import parameter of the field info query: selects the non-Unicode (NUC) or Unicode (UC) layout
    protected static final byte[] ddifFieldInfoGetNUC = {1};
    protected static final byte[] ddifFieldInfoGetUC = {2};

    /**
     * Time of the last query made by resolveDynamicRecordMetaData. It is updated whether or not
     * the query succeeded.
     */
    long lastRemoteQueryTimestamp = 0;

    // builds and resolves DDIC-based record metadata by querying the remote system
    class DDICHelper {
        
        /**
         * Appends one record's fields to meta, starting at the current row of dfies_tab.
         * dfies_tab_UC, when not null, must be row-aligned with it and gives the Unicode lengths
         * and offsets (0 otherwise). Offsets are stored relative to base_offset and
         * base_offset_UC. Level 1 is the top call. Returns meta, or an equal record already in the
         * cache. Side effect: meta and referenced line types are cached.
         */
        DefaultRecordMetaData constructMetaData(ClientConnection client, int version, JCoTable dfies_tab, 
                                                JCoTable dfies_tab_UC, JCoTable lines_descr, 
                                                JCoTable lines_descr_UC, DefaultRecordMetaData meta, 
                                                String lfieldname, int base_offset, int base_offset_UC, int level) throws JCoException {
            
            int num_rows = dfies_tab.getNumRows();
            // A nested call can start past the last row once its parent has consumed them. meta is
            // then returned without being cached.
            if(num_rows == 0 || dfies_tab.getRow() >= num_rows)
                return meta;
            
            dfiesTableLoop : do {
		
                if(null != lfieldname) {
                    // Column 43 holds the full field path. A row without the parent's prefix
                    // belongs to an enclosing record, so this level stops here.
                    if (! dfies_tab.getString(43).startsWith(lfieldname)) {
                        // The caller's loop advances the cursor once more after this call returns.
                        // Stepping back makes it land on this unprocessed row. Level 1 has no
                        // caller loop, so it must not step back.
                        if (level > 1) {
                            // the fields with greater level must be processed by nested calls
                            // make a step back, to reprocess this row
                            dfies_tab.previousRow();
                            if (null != dfies_tab_UC) {
                                dfies_tab_UC.previousRow();
                            }
                        }
                        break dfiesTableLoop;
                    }
                }
            
                char comptype = dfies_tab.getChar(42);
                String stype = dfies_tab.getString(13);
                // An empty type string is looked up as ' '. -1 means JCo has no direct type for
                // it.
                int ptype = AbstractMetaData.getJCOType(stype.length() > 0 ? stype.charAt(0) : ' ');
                if(ptype == -1) {
                    // no JCo type for this ABAP type - derive it from the data type
                    String datatype = dfies_tab.getString(12);
                    if(datatype.equals("STRU")) 
                        ptype = JCoMetaData.TYPE_STRUCTURE;
                    else if(datatype.equals("TTYP")) 
                        ptype = JCoMetaData.TYPE_TABLE;
                }
                
                if(ptype == JCoMetaData.TYPE_STRUCTURE || ptype == JCoMetaData.TYPE_TABLE) {
               	
                    String rollname = dfies_tab.getString(6);
                    
                    // For an embedded structure ('S'), the child rows follow directly in this same
                    // table.
                    if(comptype == 'S') {
                        // embedded
                        DefaultRecordMetaData meta_new = new DefaultRecordMetaData(rollname);
                        meta_new.setRecordLength(dfies_tab.getInt(9),
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9));
                        meta_new.flatMetaData = meta.isNestedType1Structure() ? new DefaultRecordMetaData.FlatMetaData(true) : null;
                        // the names of the child fields carry the name of this field as prefix
                        String lfieldname_new = dfies_tab.getString(43) + '-';
                        // Children are stored relative to the structure's start. Example:
                        // structure at 40, child at absolute offset 48 is stored at offset 8.
                        int offset_new = dfies_tab.getInt(4);
                        int offset_UC_new = null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4);
                        
                        // The field is added before the recursion fills meta_new, so meta_new must
                        // not be replaced afterwards.
                        meta.add(dfies_tab.getString(1), ptype, 
                            dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                            dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        
                        // Moves both tables to the first child row before descending.
                        dfies_tab.nextRow();
                        if (null != dfies_tab_UC) {
                            dfies_tab_UC.nextRow();
                        }
                        constructMetaData(client, version, dfies_tab, dfies_tab_UC, lines_descr, lines_descr_UC, 
                            meta_new, lfieldname_new, offset_new, offset_UC_new, level + 1);
                        
                        // The nested call may return a cached instance, but meta_new is the one
                        // already linked into meta. It is finished here directly.
                        if (meta.isNestedType1Structure() && meta_new.numOdata > 0) {
                            meta_new.flatMetaData.constructMetaData(meta_new);
                        } else if (meta_new.numOdata > 0) {
                            if (BasicRepository.checkNestedType1(meta_new)) {
                                meta_new.createFlatMetaData(true);
                            }
                        } else {
                            // A structure without fields keeps no flat metadata.
                            meta_new.flatMetaData = null;
                        }
                    } else if(comptype != 'L' && comptype != 'T') {
                        meta.add(dfies_tab.getString(1), ptype, 
                            dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                            null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                            dfies_tab.getInt(11), dfies_tab.getString(27), dfies_tab.getString(6), null);
                    } else {
                        DefaultRecordMetaData meta_new = null;
                	
                        if(comptype == 'T') {
                            // structure/table reference or element type - assign value to the "typeName" field of the current meta-data
                            meta.typeName = rollname;
                        }
                                
                        // For 'L', or a table made of one TTYP row, a field pointing to the cached
                        // record is added. For 'T', meta itself takes over the cached fields.
                        if(rollname.length() > 0 && containsRecordMetaData(rollname)) {
                            meta_new = getRecordMetaData(rollname);
                            if (comptype == 'L'
                                    || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12)))) {
                                meta.add(dfies_tab.getString(1), ptype, dfies_tab.getInt(9),
                                        dfies_tab.getInt(4) - base_offset,
                                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC,
                                        dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                            } else {
                                // copy overwrites recName, so the own name is saved and restored
                                // around it.
                                String curr_rec_name = meta.recName;
                                // copy fields of already found record-meta-data
                                meta.copy(meta_new);
                                // set current record name
                                meta.recName = curr_rec_name;
                                // assign the found record-meta-data name to the new record - this name is used later
                                meta.typeName = meta_new.recName;
                            }
                        } else {
                            // With an empty name, meta_new stays null and the field is added
                            // without record metadata.
                            if(rollname.length() > 0) {
                                // new rtti-based record-meta-data
                                JCoTable dfies_tab_new = null;
                                JCoTable dfies_tab_UC_new = null;
                                String typeKindInLinesDescriptor = null;
                		    
                                String rollname_new = rollname;
                                int irow = 0;
                                // check if rtti data is provided for the structure in lines_descr
                                String dataType = null;
                                String rollNameTemp = null;
                                // Scans lines_descr for RTTI data of rollname_new. A reset of
                                // dfies_tab_new and irow restarts the scan for a referenced name.
                                while(irow < lines_descr.getNumRows() && dfies_tab_new == null) {
                                    lines_descr.setRow(irow);
                                    if(null != lines_descr_UC) {
                                        lines_descr_UC.setRow(irow);
                                    }
                                    ++irow;
                                    // Row cursors of both lines tables are kept equal, so the UC
                                    // table gives the same entry.
                                    if (rollname_new.length() > 0
                                            && lines_descr.getString(0).equals(rollname_new)) {
                                        // rtti data found for the name
                                        dfies_tab_new = lines_descr.getTable(2);
                                        dfies_tab_new.firstRow();
                                        typeKindInLinesDescriptor = lines_descr.getString(1);
                                        if(null != lines_descr_UC) {
                                            dfies_tab_UC_new = lines_descr_UC.getTable(2);
                                            dfies_tab_UC_new.firstRow();
                                        }
                                        dataType = dfies_tab_new.getString(12);
                                        rollNameTemp = dfies_tab_new.getString(6);
                                        // A single 'T' row only refers to another type.
                                        if (dfies_tab_new.getNumRows() == 1
                                                && dfies_tab_new.getString(42).equals("T")) {
                                            // the entry only refers to another type - follow the reference
                                            if (rollNameTemp.length() == 0) {
                                                // A null name means no later row can match. The loop
                                                // ends anyway, because dfies_tab_new is set.
                                                rollname_new = null;
                                            } else if (rollNameTemp.equals(dfies_tab_new.getString(5))) {
                                                rollname_new = rollNameTemp;
                                            } else if ("STRU".equals(dataType)) {
                                                // search again for the referenced structure
                                                rollname_new = rollNameTemp;
                                                // The referenced structure may lie at any row, so
                                                // the scan starts over from row 0.
                                                dfies_tab_new = null;
                                                dfies_tab_UC_new = null;
                                                irow = 0;
                                            } else if ("TTYP".equals(dataType)) {
                                                rollname_new = rollNameTemp;
                                            }
                                        }
                                    }
                                }
                                    
                                // Only reached when there is no cached record and RTTI data was
                                // found.
                                if(null != dfies_tab_new && (comptype == 'L'
                                        || (dfies_tab.getNumRows() == 1 && "TTYP".equals(dfies_tab.getString(12))))) {
                                    // build new record-meta-data from the rtti data, record length from DDIF_FIELDINFO_GET
                                    meta_new = new DefaultRecordMetaData(rollname);
                                    meta_new.typeName = rollname_new;
                                    // Each query uses a fresh function from the template.
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
        					
                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    // Unused parameters are deactivated so they are not
                                    // transferred. Only export 1 is read.
                                    ddifImports.setActive(2, false);
                                    // With Unicode info, this first call asks for the non-Unicode
                                    // layout and a second call asks for the Unicode one. Otherwise
                                    // only one length is read and the UC length is 0.
                                    if(containsUnicodeInfo)
                                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else
                                        ddifImports.setActive(3, false);
                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);
        					
                                    client.execute(ddifFieldInfoGet, AbapRepository.this);
        					
                                    // Field 7 of this structure is used as the record length.
                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;
        					
                                    if(containsUnicodeInfo) {
                                        // A new function instance is needed so the second call
                                        // does not overwrite x030l_wa, which belongs to the first.
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();
                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);
                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);
        					
                                        client.execute(ddifFieldInfoGet, AbapRepository.this);
        					
                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    meta_new.setRecordLength(x030l_wa.getInt(7),
                                            null == x030l_wa_UC ? 0 : x030l_wa_UC.getInt(7));

                                    // RTTI rows start at offset 0 of their own record and carry no
                                    // name prefix.
                                    constructMetaData(client, version, dfies_tab_new,
                                            dfies_tab_UC_new, lines_descr, lines_descr_UC,
                                            meta_new, null, 0, 0, level + 1);
                                    // The line type is also cached under its own name, but only
                                    // when it is not cached yet.
                                    if(null != rollname_new && rollname_new.length() > 0
                                            && "STRU".equals(typeKindInLinesDescriptor)) {
                                        // also cache the line type under its own name
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(rollname_new);
                                        if (null == cached) {
                                            DefaultRecordMetaData lineType = new DefaultRecordMetaData(rollname_new);
                                            lineType.copy(meta_new);
                                            lineType.recName = rollname_new;
                                            lineType.typeName = null;
                                            if(lineType.numOdata > 0 && BasicRepository.checkNestedType1(lineType))
                                                lineType.createFlatMetaData(true);
                                            // The system ID is stored in comment.
                                            lineType.comment = client.getAttributes().getSystemID();
                                            addRecordMetaData(lineType);
                                        }
                                    }
                                } else if(null != dfies_tab_new && comptype == 'T') {
                                    // the current meta-data takes the referenced type, record length from DDIF_FIELDINFO_GET
                                    JCoFunction ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();

                                    JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
                                    JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
                                    ddifImports.setValue(0, rollname);
                                    ddifImports.setValue(1, "X");
                                    ddifImports.setActive(2, false);
                                    if(containsUnicodeInfo)
                                        ddifImports.setValue(3, ddifFieldInfoGetNUC);
                                    else
                                        ddifImports.setActive(3, false);
                                    ddifExports.setActive(0, false);
                                    ddifExports.setActive(2, false);
                                    ddifExports.setActive(3, false);
                                    ddifFieldInfoGet.getTableParameterList().setActive(0, false);

                                    client.execute(ddifFieldInfoGet, AbapRepository.this);

                                    JCoStructure x030l_wa = ddifExports.getStructure(1);
                                    JCoStructure x030l_wa_UC = null;

                                    if(containsUnicodeInfo) {
                                        ddifFieldInfoGet = getDdifFieldInfoGetTemplate().getFunction();
                                        ddifImports = ddifFieldInfoGet.getImportParameterList();
                                        ddifExports = ddifFieldInfoGet.getExportParameterList();
                                        ddifImports.setValue(0, rollname);
                                        ddifImports.setValue(1, "X");
                                        ddifImports.setActive(2, false);
                                        ddifImports.setValue(3, ddifFieldInfoGetUC);
                                        ddifExports.setActive(0, false);
                                        ddifExports.setActive(2, false);
                                        ddifExports.setActive(3, false);
                                        ddifFieldInfoGet.getTableParameterList().setActive(0, false);

                                        client.execute(ddifFieldInfoGet, AbapRepository.this);

                                        x030l_wa_UC = ddifExports.getStructure(1);
                                    }
                                    // The record length applies to meta itself here, not to a new
                                    // record.
                                    meta.setRecordLength(x030l_wa.getInt(7),
                                            null == x030l_wa_UC ? 0 : x030l_wa_UC.getInt(7));

                                    // The referenced type's fields are appended into meta.
                                    constructMetaData(client, version, dfies_tab_new,
                                            dfies_tab_UC_new, lines_descr, lines_descr_UC,
                                            meta, null, 0, 0, level + 1);
                                    if(null != rollname_new && rollname_new.length() > 0) {
                                        // cache a copy under the name of the referenced type
                                        meta_new = new DefaultRecordMetaData(rollname_new);
                                        meta_new.copy(meta);
                                        meta_new.recName = rollname_new;
                                        meta_new.typeName = null;

                                        if(meta_new.numOdata > 0) {
                                            if(BasicRepository.checkNestedType1(meta_new))
                                                meta_new.createFlatMetaData(true);
                                        }
                                        meta_new.comment = client.getAttributes().getSystemID();
                                        DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta_new.getName());
                                        if (!meta_new.equals(cached)) // do not place duplicate in cache
                                            addRecordMetaData(meta_new);
                                    }
                                    // Jumps to the loop condition. The row is advanced and the
                                    // field add below is skipped.
                                    continue dfiesTableLoop;
                                } else {
                                    // Reached when neither the cache nor lines_descr knows the
                                    // type.
                                    String msg = new StringBuilder(200)
                                            .append("Could not find referenced or embedded table/structure ")
                                            .append(rollname)
                                            .append(" which was requested by ")
                                            .append(meta.getName())
                                            .append(", comptype=")
                                            .append(comptype).toString();
                                    Trace.fireTraceCritical("[JCoAPI] " + msg);

                                    throw new JCoException(JCoException.JCO_ERROR_INTERNAL, "JCO_ERROR_INTERNAL", msg);
                                }
                            }
        					
                            // add the field referring to the record-meta-data
                            meta.add(dfies_tab.getString(1), ptype, 
                                dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                                null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                                dfies_tab.getInt(11), dfies_tab.getString(27), meta_new, null);
                        }
                    }
                } else { // char types, int types etc.
                    Object tabMetaData = null;
                    // Type 32 gets a DynamicRecordMetaData, which resolveDynamicRecordMetaData can
                    // fill in. Other types keep the name from column 6, or null when it is empty.
                    if (ptype != 32) {
                        tabMetaData = dfies_tab.getString(6);
                        if (((String) tabMetaData).length() == 0) {
                            tabMetaData = null;
                        }
                    } else {
                        tabMetaData = new DynamicRecordMetaData(dfies_tab.getString(14), meta.getName());
                    }
                    meta.add(dfies_tab.getString(1), ptype, 
                        dfies_tab.getInt(9), dfies_tab.getInt(4) - base_offset, 
                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(9),
                        null == dfies_tab_UC ? 0 : dfies_tab_UC.getInt(4) - base_offset_UC, 
                        dfies_tab.getInt(11), dfies_tab.getString(27), tabMetaData, null);
                }
                
            } while(dfies_tab.nextRow() && (null == dfies_tab_UC || dfies_tab_UC.nextRow()));
            
            meta.comment = client.getAttributes().getSystemID();
                
            // Reads the cache through the BasicRepository lookup.
            DefaultRecordMetaData cached = AbapRepository.super.getRecordMetaData(meta.getName());
            if (!meta.equals(cached)) { // do not place duplicate in cache
                addRecordMetaData(meta);
            } else {
                // Returns the cached instance so callers share it. The nested 'S' call ignores
                // this return value.
                meta = cached;
            }
            
            return meta;
        }
    
        /**
         * Fetches the fields of a structure from the remote system, merges them into meta, and
         * caches meta. The key NO_STRUC_IN_THIS_CLIENT only marks meta as resolved.
         */
        void resolveDynamicRecordMetaData(DynamicRecordMetaData meta, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
	
		ClientConnection client = null;
		try {
			JCoFunction ddGetClidepStruct = getDdGetClidepStructTemplate()
					.getFunction();

			ddGetClidepStruct.getImportParameterList().setValue(0,
					meta.getParentStruct());
			// The client is taken only after the function is built. If building fails, client
			// stays null and nothing is released.
			client = getClient(destForQueries, useRepositoryPool);
			client.execute(ddGetClidepStruct, AbapRepository.this);

			JCoTable dfies_tab = ddGetClidepStruct.getExportParameterList().getTable("NTAB_FIELDS");
			JCoTable lines_descr = null;

			final DefaultRecordMetaData rmd = new DefaultRecordMetaData(meta.getName());
			// No Unicode table and no RTTI lines are passed. This is a top-level call at offset 0.
			constructMetaData(client, getVersion(), dfies_tab, null, lines_descr, lines_descr, rmd, null, 0, 0, 1);
			meta.merge(rmd);
			// Appends to the existing comment rather than replacing it.
			meta.comment += "generic box " + destForQueries.getClient() + '/'
					+ destForQueries.getAttributes().getSystemID();
			meta.setAllTypesResolved();
			addRecordMetaData(meta);
		} catch (AbapException aex) {
			// exception "NO_STRUC_IN_THIS_CLIENT" is ignored
			// other exceptions are passed to caller
			if (!"NO_STRUC_IN_THIS_CLIENT".equals(aex.getKey()))
				throw aex;
			else
				meta.setAllTypesResolved();
		} finally {
			if (null != client)
				releaseClient(client, destForQueries);
			// Set in finally, so failed queries also update the timestamp.
			lastRemoteQueryTimestamp = System.currentTimeMillis();
		}
    	}
    }


}

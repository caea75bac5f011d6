package com.sap.conn.jco.rt;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AbapRepository extends BasicRepository {

	/**
	 * Entry j is the type character used for a parameter whose table name equals ABAP_TYPES[j], so
	 * both arrays must keep the same length and order.
	 */
	protected static final char[] ABAP_EXIDS = new char[]{'b', 'I', 'P', 'D', 'N', 'T', 'C', 'F', 's', 'X', 'g', 'y', 'u', 'v', 'h', 'a', 'e', 'j', 'k', '8', 'p', 'n', 'w', 'd', '7', 'x', 't', 'i', 'c'};

	private AbapRepositoryMonitor monitor = null;

	Object semaphore = new Object();

	@Override
	public AbapRepositoryMonitor getMonitor() {
		// Checked again inside the lock so that two racing threads do not both create a monitor.
		if(this.monitor == null) {
			synchronized(this.semaphore) {
				if(this.monitor == null) {
					this.monitor = new AbapRepositoryMonitor();
				}
			}
		}

		return this.monitor;
	}

	class DDICHelper {

		/**
		 * Builds a function template from the interface reported by the destination. Throws error
		 * 106 for a null destination.
		 */
		JCoFunctionTemplate queryFunctionTemplate(String functionName, InternalDestination destForQueries, boolean useRepositoryPool) throws JCoException {
			if(destForQueries == null) {
				throw new JCoException(106, "JCO_ERROR_RESOURCE", "Invalid destination reference encountered (destination is null)");
			} else {
				AbapFunctionTemplate functionTemplate = null;
				ClientConnection client = null;

				try {
					int version = AbapRepository.this.getVersion();
					JCoFunction rfcGetFunctionInterface = AbapRepository.this.getRfcGetFunctionInterfaceTemplate().getFunction();
					// Import 0 takes the function name. Import 1 is set to "X" only when the
					// repository holds Unicode info.
					rfcGetFunctionInterface.getImportParameterList().setValue(0, functionName);
					if(AbapRepository.this.containsUnicodeInfo) {
						rfcGetFunctionInterface.getImportParameterList().setValue(1, "X");
					}

					client = AbapRepository.this.getClient(destForQueries, useRepositoryPool);
					// The system ID is read before the call and is later stored as the comment on
					// each parameter list.
					String commentInfo = client.getAttributes().getSystemID();
					client.execute(rfcGetFunctionInterface, AbapRepository.this);
					JCoTable funint = rfcGetFunctionInterface.getTableParameterList().getTable(0);
					boolean supportsASXML = false;
					int changingCount = 0;
					int importCount = 0;
					int exportCount = 0;
					int tableCount = 0;
					int exceptionCount = 0;

					int ptype;
					int irow;
					// first pass: count the parameters of each class
					for(irow = 0; irow < funint.getNumRows(); ++irow) {
						funint.setRow(irow);
						char paramClass = funint.getChar(0);
						// Rows with any other class character are counted nowhere, and the second
						// pass skips them too.
						switch(paramClass) {
						case 'C':
							++changingCount;
							break;
						case 'E':
							++exportCount;
							break;
						case 'I':
							++importCount;
							break;
						case 'T':
							++tableCount;
							break;
						case 'X':
							++exceptionCount;
						}
					}

					DefaultListMetaData template_imports = null;
					DefaultListMetaData template_exports = null;
					DefaultListMetaData template_changing = null;
					DefaultListMetaData template_tables = null;
					AbapExceptionModel[] exceptions = null;
					// A list is created only for a class with at least one row. A class with no
					// parameters passes null to the template.
					if(importCount > 0) {
						template_imports = new DefaultListMetaData("INPUT", importCount);
					}

					if(exportCount > 0) {
						template_exports = new DefaultListMetaData("OUTPUT", exportCount);
					}

					if(changingCount > 0) {
						template_changing = new DefaultListMetaData("CHANGING", changingCount);
					}

					if(tableCount > 0) {
						template_tables = new DefaultListMetaData("TABLES", tableCount);
					}

					if(exceptionCount > 0) {
						exceptions = new AbapExceptionModel[exceptionCount];
						// The counter is reused as the write index for the second pass. It is
						// reset only when the array exists, and it is already 0 otherwise.
						exceptionCount = 0;
					}

					for(irow = 0; irow < funint.getNumRows(); ++irow) {
						funint.setRow(irow);
						char pclass = funint.getChar(0);
						String pdflt;
						// Versions 201 to 459 read the default marker from column 9, trimmed. All
						// others use column 11 as is.
						if(version > 200 && version < 460) {
							pdflt = funint.getString(9).trim();
						} else {
							pdflt = funint.getString(11);
						}

						String tabname = funint.getString(2);
						String fieldname = funint.getString(3);
						String stype = funint.getString(4);
						// An empty type string is looked up as a blank.
						ptype = AbstractMetaData.getJCOType(stype.length() > 0?stype.charAt(0):' ');
						String sdefault = null;
						String descript = funint.getString(10).trim();
						descript = descript.length() > 0?descript:null;
						// Fallback for import, export and changing parameters with an unknown type
						// character: the table name is matched against ABAP_TYPES, and the first
						// match wins.
						if(ptype == -1 && (pclass == 'I' || pclass == 'E' || pclass == 'C')) {
							for(int j = 0; j < AbapRepository.ABAP_TYPES.length && ptype == -1; ++j) {
								if(tabname.equals(AbapRepository.ABAP_TYPES[j])) {
									ptype = AbstractMetaData.getJCOType(AbapRepository.ABAP_EXIDS[j]);
								}
							}
						}

						// From version 462 on, import, export and changing parameters whose type
						// is still -1, 17 or 99 are resolved through the dictionary. Only the
						// parameters each branch needs stay active. A 99 with no field name keeps
						// its type without a call.
						if(version >= 462 && pclass != 'X' && pclass != 'T' && (ptype == -1 || ptype == 17 || ptype == 99)) {
							JCoFunction ddifFieldInfoGet = AbapRepository.this.getDdifFieldInfoGetTemplate().getFunction();
							JCoStructure dfies_wa2 = null;
							JCoParameterList ddifImports = ddifFieldInfoGet.getImportParameterList();
							JCoParameterList ddifExports = ddifFieldInfoGet.getExportParameterList();
							ddifImports.setValue(0, tabname);
							ddifImports.setValue(1, "X");
							// With a field name, the field's own type character comes from column
							// 13. For 17 or 99, the table name is replaced by column 6.
							if(fieldname.length() > 0) {
								ddifImports.setValue(2, fieldname);
								ddifImports.setActive(3, false);
								ddifExports.setActive(1, false);
								ddifExports.setActive(2, false);
								ddifExports.setActive(3, false);
								client.execute(ddifFieldInfoGet, AbapRepository.this);
								dfies_wa2 = ddifExports.getStructure(0);
								stype = dfies_wa2.getString(13);
								ptype = AbstractMetaData.getJCOType(stype.length() > 0?stype.charAt(0):' ');
								if(ptype == 17 || ptype == 99) {
									tabname = dfies_wa2.getString(6);
								}
							} else if(ptype == -1 || ptype == 17) {
								ddifImports.setActive(2, false);
								ddifImports.setActive(3, false);
								ddifExports.setActive(0, false);
								ddifExports.setActive(1, false);
								ddifExports.setActive(3, false);
								client.execute(ddifFieldInfoGet, AbapRepository.this);
								String ddobjtype = ddifExports.getString(2);
								// Without a field name, the object type decides: INTTAB, TRANSP,
								// POOL or CLUSTER give 17, TTYP gives 99, and anything else stays
								// -1.
								if(!ddobjtype.equalsIgnoreCase("INTTAB") && !ddobjtype.equalsIgnoreCase("TRANSP") && !ddobjtype.equalsIgnoreCase("POOL") && !ddobjtype.equalsIgnoreCase("CLUSTER")) {
									if(ddobjtype.equalsIgnoreCase("TTYP")) {
										ptype = 99;
									} else {
										ptype = -1;
									}
								} else {
									ptype = 17;
								}
							}
						}

						// Types -1, 17 and 99 never carry a field name. For other types, an empty
						// field name becomes null.
						switch(ptype) {
						case -1:
						case 17:
						case 99:
							fieldname = null;
							break;
						default:
							if(fieldname.length() == 0) {
								fieldname = null;
							}
						}

						int flags = 0;
						switch(pclass) {
						case 'C':
							flags |= 8;
							// Bit 1 is set only when the marker is non-empty and does not start
							// with a blank. A trimmed all-blank marker becomes empty and sets
							// nothing.
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							// A type still unknown here falls back to 17. The same happens for
							// export, import and table parameters.
							if(ptype == -1) {
								ptype = 17;
							}

							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0?sdefault:null;
							template_changing.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'E':
							// Exports read no default value, so sdefault stays null.
							flags |= 5;
							if(ptype == -1) {
								ptype = 17;
							}

							template_exports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'I':
							flags |= 2;
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							if(ptype == -1) {
								ptype = 17;
							}

							sdefault = funint.getString(9);
							sdefault = sdefault.length() > 0?sdefault:null;
							template_imports.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, fieldname, null);
							break;
						case 'T':
							if(pdflt.length() > 0 && pdflt.charAt(0) != ' ') {
								flags |= 1;
							}

							if(ptype == -1) {
								ptype = 17;
							}

							// Table parameters always pass a null field name.
							template_tables.add(funint.getString(1), ptype, funint.getInt(7), 0, funint.getInt(8), sdefault, descript, flags, tabname.length() == 0?null:tabname, null, null);
							break;
						case 'X':
							ptype = 98;
							// An exception without a description uses its name instead.
							if(descript == null) {
								descript = funint.getString(1);
							}

							AbapExceptionModel ae = new AbapExceptionModel(funint.getString(1), descript);
							exceptions[exceptionCount++] = ae;
						}
					}

					// Unicode lengths: types 0, 1, 3 and 6 double the byte length, so 10 becomes
					// 20. Types 17 and 99 take both lengths from the record metadata, or 0 when no
					// record is found. All other types copy the length.
					if(AbapRepository.this.containsUnicodeInfo) {
						AbstractMetaData[] templates = new AbstractMetaData[]{template_imports, template_exports, template_changing, template_tables};

						// fill in the unicode lengths of all parameters
						for(int tidx = 0; tidx < templates.length; ++tidx) {
							if(templates[tidx] == null) {
								continue;
							}

							int numFields = templates[tidx].numFields;

							for(int field = 0; field < numFields; ++field) {
								switch(templates[tidx].type[field]) {
								case 0:
								case 1:
								case 3:
								case 6:
									templates[tidx].length[1][field] = templates[tidx].length[0][field] * 2;
									break;
								case 17:
								case 99:
									// The connection is given back before the nested record
									// lookup. Clearing client stops the finally block from
									// releasing it a second time.
									if(client != null) {
										AbapRepository.this.releaseClient(client, destForQueries);
										client = null;
									}

									JCoRecordMetaData subRecord = AbapRepository.this.getRecordMetaData(templates[tidx].getRecordTypeName(field));
									if(subRecord != null) {
										templates[tidx].length[1][field] = subRecord.getUnicodeRecordLength();
										templates[tidx].length[0][field] = subRecord.getRecordLength();
									} else {
										templates[tidx].length[1][field] = 0;
										templates[tidx].length[0][field] = 0;
									}
									break;
								default:
									templates[tidx].length[1][field] = templates[tidx].length[0][field];
								}
							}
						}

						// The ASXML marker is read only from version 702 on, and only when Unicode
						// info is present.
						if(version >= 702) {
							JCoParameterList exports = rfcGetFunctionInterface.getExportParameterList();
							supportsASXML = exports.getChar(0) == 'X';
						}
					}

					// For versions 201 to 459, default markers come from a second call. An import
					// row with a non-blank column 4, or a table row with a non-blank column 3,
					// sets bit 1 on the first list entry with that name. Names not found are
					// ignored.
					if(version > 200 && version < 460) {
						JCoFunction functionImportInterface = AbapRepository.this.getFunctionImportInterfaceTemplate().getFunction();
						functionImportInterface.getImportParameterList().setValue(0, functionName);
						client.execute(functionImportInterface, AbapRepository.this);
						JCoTable rsimp = functionImportInterface.getTableParameterList().getTable(0);

						int i;
						for(irow = 0; irow < rsimp.getNumRows(); ++irow) {
							rsimp.setRow(irow);
							String importDefault = rsimp.getString(4).trim();
							if(importDefault.length() != 0) {
								String importName = rsimp.getString(0);

								for(i = 0; i < template_imports.name.length; ++i) {
									if(template_imports.name[i].equals(importName)) {
										template_imports.flags[i] |= 1;
										break;
									}
								}
							}
						}

						JCoTable rstbl = functionImportInterface.getTableParameterList().getTable(1);

						for(irow = 0; irow < rstbl.getNumRows(); ++irow) {
							rstbl.setRow(irow);
							String tableDefault = rstbl.getString(3).trim();
							if(tableDefault.length() != 0) {
								String tableName = rstbl.getString(0);

								for(i = 0; i < template_tables.name.length; ++i) {
									if(template_tables.name[i].equals(tableName)) {
										template_tables.flags[i] |= 1;
										break;
									}
								}
							}
						}
					}

					// Each list that exists gets the system ID as its comment and is locked before
					// the template is built.
					if(template_imports != null) {
						template_imports.comment = commentInfo;
						template_imports.lock();
					}

					if(template_exports != null) {
						template_exports.comment = commentInfo;
						template_exports.lock();
					}

					if(template_changing != null) {
						template_changing.comment = commentInfo;
						template_changing.lock();
					}

					if(template_tables != null) {
						template_tables.comment = commentInfo;
						template_tables.lock();
					}

					functionTemplate = new AbapFunctionTemplate(functionName, template_imports, template_exports, template_changing, template_tables, exceptions, supportsASXML);
				} finally {
					// Runs on every path, including exceptions, unless the client was already
					// released earlier.
					if(client != null) {
						AbapRepository.this.releaseClient(client, destForQueries);
					}

				}

				return functionTemplate;
			}
		}
	}

	static class RepositoryLoadResult implements JCoRepositoryQueryResult {
		Map<String, String> functions = null;
		Map<String, String> types = null;
		Map<String, String> classes = null;
		boolean querySuccessful = true;

		/**
		 * Records one element's outcome, where a null error means success. A repeated name
		 * overwrites its entry, but once any error is seen, querySuccessful stays false.
		 */
		void add(RepositoryLoadResult.ElementType eType, String eName, String error) {
			switch(eType) {
			case FUNCTION:
				if(this.functions == null) {
					this.functions = new HashMap<>();
				}

				this.functions.put(eName, error);
				break;
			case TYPE:
				if(this.types == null) {
					this.types = new HashMap<>();
				}

				this.types.put(eName, error);
				break;
			case CLASS:
				if(this.classes == null) {
					this.classes = new HashMap<>();
				}

				this.classes.put(eName, error);
			}

			if(error != null) {
				this.querySuccessful = false;
			}

		}

		@Override
		public String getClassQueryError(String className) {
			// Throws 131 for any name never passed to add, even when the map exists.
			if(this.classes != null && this.classes.containsKey(className)) {
				return this.classes.get(className);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
			}
		}

		@Override
		public String getFunctionQueryError(String functionName) {
			if(this.functions != null && this.functions.containsKey(functionName)) {
				return this.functions.get(functionName);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
			}
		}

		@Override
		public String getTypeQueryError(String typeName) {
			if(this.types != null && this.types.containsKey(typeName)) {
				return this.types.get(typeName);
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
			}
		}

		@Override
		public boolean isClassQuerySuccessful(String className) {
			if(this.classes != null && this.classes.containsKey(className)) {
				return this.getClassQueryError(className) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The class " + className + " was not requested.");
			}
		}

		@Override
		public boolean isFunctionQuerySuccessful(String functionName) {
			if(this.functions != null && this.functions.containsKey(functionName)) {
				return this.getFunctionQueryError(functionName) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The function " + functionName + " was not requested.");
			}
		}

		@Override
		public boolean isTypeQuerySuccessful(String typeName) {
			if(this.types != null && this.types.containsKey(typeName)) {
				return this.getTypeQueryError(typeName) == null;
			} else {
				throw new JCoRuntimeException(131, "JCO_ERROR_ILLEGAL_ARGUMENT", "The type " + typeName + " was not requested.");
			}
		}

		@Override
		public boolean isQuerySuccessful() {
			return this.querySuccessful;
		}

		/**
		 * Returns null both when nothing of this kind was queried and when nothing failed, and
		 * never an empty list.
		 */
		private List<String> getFailedQueries(Map<String, String> list) {
			if(list == null) {
				return null;
			} else {
				ArrayList<String> result = new ArrayList<>();
				Iterator<String> it = list.keySet().iterator();

				while(it.hasNext()) {
					String elem = it.next();
					if(list.get(elem) != null) {
						result.add(elem);
					}
				}

				return result.size() > 0?result:null;
			}
		}

		@Override
		public List<String> getFailedClassesQueries() {
			return this.getFailedQueries(this.classes);
		}

		@Override
		public List<String> getFailedFunctionQueries() {
			return this.getFailedQueries(this.functions);
		}

		@Override
		public List<String> getFailedTypesQueries() {
			return this.getFailedQueries(this.types);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			this.toStringHelper(sb, this.functions, "functions");
			this.toStringHelper(sb, this.types, "types");
			this.toStringHelper(sb, this.classes, "classes");
			return sb.toString();
		}

		/**
		 * Successes are joined on one line, and each failure goes on its own line. Kinds are
		 * separated by a blank line, and order follows map iteration.
		 */
		private void toStringHelper(StringBuilder sb, Map<String, String> elements, String elemNamePlural) {
			if(elements != null) {
				StringBuilder successSB = new StringBuilder();
				StringBuilder errorSB = new StringBuilder();
				Iterator<Map.Entry<String, String>> it = elements.entrySet().iterator();

				while(it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String e = entry.getKey();
					String error = elements.get(e);
					if(error == null) {
						if(successSB.length() == 0) {
							successSB.append("The following ").append(elemNamePlural).append(" were queried successfully: ");
						} else {
							successSB.append(", ");
						}

						successSB.append(e);
					} else {
						if(errorSB.length() == 0) {
							errorSB.append("The query failed for the following ").append(elemNamePlural).append(':');
						} else {
							errorSB.append(',');
						}

						errorSB.append(JCoRuntime.CRLF).append(e).append(" failed with error: ").append(error);
					}
				}

				if(sb.length() > 0) {
					sb.append(JCoRuntime.CRLF);
				}

				if(successSB.length() > 0) {
					sb.append(successSB).append(JCoRuntime.CRLF);
				}

				if(errorSB.length() > 0) {
					sb.append(errorSB).append(JCoRuntime.CRLF);
				}
			}

		}

		static enum ElementType {
			FUNCTION,
			TYPE,
			CLASS;
		}
	}

	class AbapRepositoryMonitor extends BasicRepository.BasicRepositoryMonitor {
		AbapRepositoryMonitor() {
			super();
		}

		@Override
		public long getLastRemoteQueryTimestamp() {
			return AbapRepository.this.lastRemoteQueryTimestamp;
		}

		@Override
		public List<String> getDestinationIDs() {
			// The copy is made under the list's lock. The size read before the lock only sets the
			// initial capacity.
			List<String> ids = new ArrayList<>(AbapRepository.this.destinationList.size());
			synchronized(AbapRepository.this.destinationList) {
				Iterator<InternalDestination> it = AbapRepository.this.destinationList.iterator();

				while(it.hasNext()) {
					InternalDestination dest = it.next();
					ids.add(dest.getDestinationID());
				}

				return ids;
			}
		}
	}
}

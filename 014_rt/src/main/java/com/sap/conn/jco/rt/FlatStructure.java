package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.rfc.api.BasXMLAware;

import java.io.IOException;

/**
 * The Class FlatStructure.
 */
public class FlatStructure extends StructureParameter implements BasXMLAware {
	
	/** The structure. */
	DefaultStructure structure;
	
	/** The converter. */
	Converter converter;

	/**
	 * Instantiates a new flat structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 */
	protected FlatStructure(JCoStructure structure, String name) {
		// The one-element flag array with index 0 gives this parameter a flag byte of its own. The
		// converter stays null until setConverter is called, and getBytes, setBytes and
		// getNumBytes all dereference it.
		this((DefaultStructure) structure, name, 0, new byte[1]);
	}

	/**
	 * Instantiates a new flat structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 */
	protected FlatStructure(DefaultStructure structure, String name) {
		this(structure, name, 0, new byte[1]);
	}

	/**
	 * Instantiates a new flat structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 * @param index the index
	 * @param flags the flags
	 */
	public FlatStructure(DefaultStructure structure, String name, int index, byte[] flags) {
		this(structure, name, null, index, flags);
	}

	/**
	 * Instantiates a new flat structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 * @param converter the converter
	 * @param index the index
	 * @param flags the flags
	 */
	protected FlatStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags) {
		// Offsets and lengths are indexed by codepage type first and field second. compare in
		// MetaDataStorage checks entries 0 and 1 of both tables.
		super(name, index, flags);
		this.structure = structure;
		this.converter = converter;
	}
	
	/**
	 * Sets the converter.
	 *
	 * @param converter the new converter
	 */
	public void setConverter(Converter converter) {
		this.converter = converter;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public int getType() {
		return 17;
	}

	/**
	 * Copy the content of the structure from the internal representation to an external buffer
	 * provided by RFC lib. Encode the structure content according to the codepage used between
	 * JCo client and SAP system.
	 *
	 * @return the bytes
	 */
	public byte[] getBytes() {
		DefaultRecordMetaData metaData = (DefaultRecordMetaData) structure.metaData;
		// The array is exactly tabLength for the send codepage, the same value getNumBytes
		// returns. Every offset and length below is read from that same send-codepage column, so
		// the fields fit the array.
		byte[] ret = new byte[metaData.tabLength[converter.sendCodepageType]];
		//be tolerant
		if (metaData.numFields > 0) {
			int i;
			for (i = 0; i < metaData.numFields; ++i) {
				switch (metaData.type[i]) {
				case 0 :
				case 1 :
				case 3 :
				case 6 :
					converter.decodeChar(structure, ret, i, 
							metaData.offset[converter.sendCodepageType][i],
							metaData.length[converter.sendCodepageType][i]);
					break;
				case 2 :
				case 4 :
					converter.decodeBinary(structure, ret, i, 
							metaData.offset[converter.sendCodepageType][i],
							metaData.length[converter.sendCodepageType][i]);
					break;
				case 7 :
				case 8 :
				case 9 :
				case 10 :
					converter.decodeNumber(structure, ret, i, 
							metaData.offset[converter.sendCodepageType][i],
							metaData.length[converter.sendCodepageType][i]);
					break;
				case 23 :
				case 24 :
					converter.decodeDecNumber(structure, ret, i,
							metaData.offset[converter.sendCodepageType][i],
							metaData.length[converter.sendCodepageType][i]);

				}
			}
			//ensure padding
			--i;
			int padOffset = metaData.offset[converter.sendCodepageType][i] + metaData.length[converter.sendCodepageType][i];
			// The tail is filled only when the last field ends before the record length: spaces
			// after a type 0 field, zeros after a type 6 field. After any other type the tail
			// keeps the zeros of the new array.
			if (padOffset < ret.length) {
				switch (metaData.type[i]) {
				case 0 :
					converter.padSpaces(ret, padOffset);
					break;
				case 6 :
					converter.padZeros(ret, padOffset);
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Copy the content of the structure from an external buffer provided by RFC lib to the internal
	 * representation. Decode the byte content according to the codepage used between JCo client and
	 * SAP system.
	 *
	 * @param rfcBytes the rfc bytes
	 */
	public void setBytes(byte[] rfcBytes) {
		structure.ensureBufferCapacity();
		DefaultRecordMetaData metaData = (DefaultRecordMetaData)structure.metaData;
		//balancing between incoming string length and internal size
		int numFields = metaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
		int i;
		for (i = 0; i < numFields; ++i) {
			switch (metaData.type[i]) {
			case 0 :
			case 1 :
			case 3 :
				converter.encodeChar(structure, rfcBytes, i, 
						metaData.offset[converter.receiveCodepageType][i],
						metaData.length[converter.receiveCodepageType][i]);
				break;
			case 2 :
			case 4 :
				converter.encodeBinary(structure, rfcBytes, i, 
						metaData.offset[converter.receiveCodepageType][i],
						metaData.length[converter.receiveCodepageType][i]);
				break;
			case 6 :
				converter.encodeNumchar(structure, rfcBytes, i,
						metaData.offset[converter.receiveCodepageType][i],
						metaData.length[converter.receiveCodepageType][i]);
				break;
			case 7 :
			case 8 :
			case 9 :
			case 10 :
				converter.encodeNumber(structure, rfcBytes, i,
						metaData.offset[converter.receiveCodepageType][i],
						metaData.length[converter.receiveCodepageType][i]);
				break;
			case 23 :
			case 24 :
				converter.encodeDecNumber(structure, rfcBytes, i,
						metaData.offset[converter.receiveCodepageType][i],
						metaData.length[converter.receiveCodepageType][i]);
				break;
			default :
				break;
			}
			structure.flags[i] &= ~1;

		}
		//first uninitialized field
		if (i < metaData.numFields) {
			// The first field past the counted ones is decoded only if it starts inside rfcBytes
			// and has type 0, 4 or 6. In that case its flag bit is cleared as well.
			int offset = metaData.offset[converter.receiveCodepageType][i]; 
			if (offset < rfcBytes.length) {
				switch (metaData.type[i]) {
				case 0 :
					converter.encodeChar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
					break;
				case 4 :
					converter.encodeBinary(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
					break;
				case 6 :
					converter.encodeNumchar(structure, rfcBytes, i, offset, metaData.length[converter.receiveCodepageType][i]);
					break;
				//numeric types remain empty - we have no field separator
				default :
					break;
				}
				structure.flags[i] &= ~1;
			}
		}
		// Bit 0 of this parameter's own flag byte is cleared once the record has been filled.
		// getParameterRecord clears the same bit.
		flags[index] &= ~1;

	}

	/**
	 * Gets the num bytes.
	 *
	 * @return the num bytes
	 */
	public int getNumBytes() {
		return ((DefaultRecordMetaData)structure.metaData).tabLength[converter.sendCodepageType];
	}

	/**
	 * Gets the structure.
	 *
	 * @return the structure
	 */
	public DefaultStructure getStructure() {
		return structure;
	}

	/**
	 * Sets the structure.
	 *
	 * @param structure the new structure
	 */
	void setStructure(DefaultStructure structure) {
		this.structure = structure;
	}

	/**
	 * Gets the parameter record.
	 *
	 * @return the parameter record
	 */
	public AbstractRecord getParameterRecord() {
		// Handing out the record clears bit 0 of this parameter's flag, the same bit setBytes
		// clears.
		flags[index] &= ~1;
		return (AbstractRecord)structure;	
	}

	/**
	 * Write field values to XML.
	 *
	 * @param writer the writer
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void writebASXML(BasXMLWriter writer) throws IOException {
		writer.encode(structure, name);
	}
	

}

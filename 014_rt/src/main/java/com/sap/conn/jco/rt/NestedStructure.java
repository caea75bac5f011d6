package com.sap.conn.jco.rt;

import com.sap.conn.rfc.exceptions.RfcGetException;

/**
 * The Class NestedStructure.
 */
public class NestedStructure extends FlatStructure {

	/**
	 * Instantiates a new nested structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 * @param index the index
	 * @param flags the flags
	 */
	protected NestedStructure(DefaultStructure structure, String name, int index, byte[] flags) {
		super(structure, name, null, index, flags);
	}

	/**
	 * Instantiates a new nested structure.
	 *
	 * @param structure the structure
	 * @param name the name
	 * @param converter the converter
	 * @param index the index
	 * @param flags the flags
	 */
	protected NestedStructure(DefaultStructure structure, String name, Converter converter, int index, byte[] flags) {
		super(structure, name, converter,  index, flags);
	}

	/**
	 * Copy the content of the structure from the internal representation to an external buffer
	 * provided by RFC lib. Encode the structure content according to the codepage used between
	 * JCo client and SAP system.
	 * For nested structures we need to ensure that the buffer is synchronized with internal data.
	 * @return the bytes
	 */
	public byte[] getBytes()  {
		// nested2Flat must run first so the flat buffer reflects the current nested data before it
		// is encoded. Field layout comes from type1MetaData; the buffer size is the record's tabLength,
		// extended if needed to hold the whole flat layout.
		structure.type1Record.nested2Flat();
		int retLength = ((DefaultRecordMetaData)structure.metaData).tabLength[converter.sendCodepageType];
		int lastField = structure.type1Record.type1MetaData.type1NumFields - 1;
		if (lastField >= 0) {
			retLength = Math.max(retLength, structure.type1Record.type1MetaData.type1Offset[converter.sendCodepageType][lastField] + structure.type1Record.type1MetaData.type1Length[converter.sendCodepageType][lastField]);
		}
		byte[] ret = new byte[retLength];
		//be tolerant
		if (structure.type1Record.type1MetaData.type1NumFields > 0) {
			int i;
			for (i = 0; i < structure.type1Record.type1MetaData.type1NumFields; ++i) {
				switch (structure.type1Record.type1MetaData.type1Type[i]) {
				case 0 :
				case 1 :
				case 3 :
				case 6 :
					converter.decodeNestedType1Char(structure, ret, i);
					break;
				case 2 :
				case 4 :
					converter.decodeNestedType1Binary(structure, ret, i);
					break;
				case 7 :
				case 8 :
				case 9 :
				case 10 :
					converter.decodeNestedType1Number(structure, ret, i);
					break;
				case 23 :
				case 24 :
					converter.decodeNestedType1DecNumber(structure, ret, i);
				}
			}
			//ensure padding
			--i;
			int padOffset = structure.type1Record.type1MetaData.type1Offset[converter.sendCodepageType][i] + structure.type1Record.type1MetaData.type1Length[converter.sendCodepageType][i];
			// As in FlatStructure, the tail is filled with spaces after a type 0 field and zeros
			// after a type 6 field. Any other last type leaves the zeros in place.
			if (padOffset < ret.length) {
				switch (structure.type1Record.type1MetaData.type1Type[i]) {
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
	 * For nested structures we need to ensure that copying the result back runs smoothly.
	 *
	 * @param rfcBytes the rfc bytes
	 */
	public void setBytes(byte[] rfcBytes) {
		structure.type1Record.ensureBufferCapacity();
		DefaultRecordMetaData.Type1MetaData type1MetaData = structure.type1Record.type1MetaData;
		//balancing between incoming string length and internal size
		int type1NumFields = type1MetaData.computeFieldNumber(rfcBytes.length, converter.receiveCodepageType);
		int i;
		for (i = 0; i < type1NumFields; ++i) {
			switch (type1MetaData.type1Type[i]) {
			case 0 :
			case 1 :
			case 3 :
				converter.encodeNestedType1Char(structure, rfcBytes, i);
				break;
			case 2 :
			case 4 :
				converter.encodeNestedType1Binary(structure, rfcBytes, i);
				break;
			case 6 :
				converter.encodeNestedType1Numchar(structure, rfcBytes, i);
				break;
			case 7 :
			case 8 :
			case 9 :
			case 10 :
				converter.encodeNestedType1Number(structure, rfcBytes, i);
				break;
			case 23 : 
			case 24 :
				converter.encodeNestedType1DecNumber(structure, rfcBytes, i);
				break;
			}
		}
		//first uninitialized field
		if (i < type1MetaData.type1NumFields && type1MetaData.type1Offset[converter.receiveCodepageType][i] < rfcBytes.length)
			switch (type1MetaData.type1Type[i]) {
			case 0 :
				converter.encodeNestedType1Char(structure, rfcBytes, i);
				break;
			case 4 :
				converter.encodeNestedType1Binary(structure, rfcBytes, i);
				break;
			case 6 :
				converter.encodeNestedType1Numchar(structure, rfcBytes, i);
				break;
			}
		// flat2Nested copies the filled flat buffer back into the nested representation, marking
		// its fields initialized, and must follow all field decoding. Then this parameter's own bit.
		structure.type1Record.flat2Nested();
		flags[index] &= ~1;

	}


	@Override
	public void accept(SerializationAwareVisitor v) throws RfcGetException {
		v.visit(this);
	}
}

/*
 * Reads one table column from the decompression reader and writes each row's value into the
 * matching field of an API table, or consumes the column's bytes without writing anything when it
 * is skipped. deserializeColumn and skipColumn first store the call's table, metadata, row count
 * and compression mode in fields, then choose a per-type routine from the column type and
 * compMode, so those routines share state through the fields rather than through parameters.
 * Integer columns arrive either as fixed-width values per row or as a minimum value followed by
 * bit-packed offsets. Most other types hand each row to the type deserializer or the type reader.
 * Nested table columns recurse through the owning deserializer, which is why the fields are saved
 * and restored around that call.
 */
package com.sap.conn.rfc.engine.ngrfc.deserialize;

import com.sap.conn.jco.rt.AbstractRecord;
import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.ngrfc.CbRfcException;
import com.sap.conn.rfc.engine.ngrfc.decompress.NgRfcDecompressionReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.BitsReader;
import com.sap.conn.rfc.engine.ngrfc.receiveStream.NgRfcMetaData;
import com.sap.conn.rfc.engine.ngrfc.util.NgRfcType;

import java.util.ArrayList;

/**
 * Deserializer single column of table, fill target column in table of API
 */
public final class NgRfcDeserializerColumn
{

    /**
     * Row index into each record's per-codepage field length table, used only when decoding
     * character columns.
     */
    private final int sendCodepageType;
    private final NgRfcDecompressionReader decompressorReader;
    private final RfcIoOpenCntl act_cntl;
    private final NgRfcTypeReader typeReader;
    private final NgRfcDeserializerType typeDeserialize;
    private final NgRfcDeserializer deserializer;

    
    /**
     * Per-call state written by deserializeColumn or skipColumn and read by the private routines;
     * every call overwrites it, so a nested call on this object can change it.
     */
    private DefaultTable table;
    private NgRfcMetaData metaData;
    private int rowCount;
    /**
     * Field index path handed to getNestedFieldRecord to reach the record that holds this column
     * in the current row.
     */
    private ArrayList<Integer> indices;
    /**
     * index selects the column in the wire metadata, where it is used for the column length, while
     * actualIndex is the field position inside the target record.
     */
    private int index;
    private int actualIndex;
    /**
     * Wire compression mode of the column, which is also passed on to the type deserializer and
     * type reader as a short.
     */
    private byte compMode;
    
    
    public NgRfcDeserializerColumn(int sendCodepageType, NgRfcDecompressionReader decompressorReader,
                                   RfcIoOpenCntl act_cntl, NgRfcTypeReader typeReader, NgRfcDeserializerType typeDeserialize,
                                   NgRfcDeserializer ngRfcDeserializer)
    {
        this.sendCodepageType = sendCodepageType;
        this.decompressorReader = decompressorReader;
        this.act_cntl = act_cntl;
        this.typeReader = typeReader;
        this.typeDeserialize = typeDeserialize;
        this.deserializer = ngRfcDeserializer;
    }
    
    
    /**
     * Fills this column for every row of table; rowCount is narrowed to int before it is stored.
     * An unknown column type throws CbRfcException after the fields have already been updated.
     */
    protected void deserializeColumn(DefaultTable table, NgRfcMetaData metaData, long rowCount,
					                 ArrayList<Integer> indices, int index, NgRfcType columnType,
					                 int actualIndex, byte compMode)
    {
        this.table = table;
        this.metaData = metaData;
        this.rowCount = (int) rowCount;
        this.indices = indices;
        this.index = index;
        this.actualIndex = actualIndex;
        this.compMode = compMode;

        // compMode codes: 78 = no compression, 79/67 = char-based NUM, 74 = date, 72 = time
        switch (columnType)
        {
            case NGRFC_INT1:
                // Uncompressed integer columns are a plain run of fixed-width values; every other
                // mode sends a minimum value followed by bit-packed offsets.
                if (compMode == 78)
                {
                    deserializeInt1ColumnWithoutCompression();
                } else
                {
                    deserializeInt1Column();
                }
                break;
            case NGRFC_INT2:
                if (compMode == 78)
                {
                    deserializeInt2ColumnWithoutCompression();
                } else
                {
                    deserializeInt2Column();
                }
                break;
            case NGRFC_INT4:
                if (compMode == 78)
                {
                    deserializeInt4ColumnWithoutCompression();
                } else
                {
                    deserializeInt4Column();
                }
                break;
            case NGRFC_INT8:
            // UTCLONG shares the 8-byte integer layout on both the read path and the skip path.
            case NGRFC_UTCLONG:
                if (compMode == 78)
                {
                    deserializeInt8ColumnWithoutCompression();
                } else
                {
                    deserializeInt8Column();
                }
                break;
            case NGRFC_CHAR1:
            case NGRFC_CHAR2:
                deserializeCharColumn();
                break;
            case NGRFC_NUM1:
            case NGRFC_NUM2:
                // In these two modes the numeric digits arrive in character form, so they take the
                // char path instead of the numeric decoder.
                if (compMode == 79 || compMode == 67)
                {
                    deserializeCharColumn();
                } else
                {
                    deserializeNumColumn();
                }
                break;
            case NGRFC_DATE1:
            case NGRFC_DATE2:
                // Only mode 74 uses the packed date encoding and all other modes read dates as
                // characters; time columns below follow the same rule with mode 72.
                if (compMode == 74)
                {
                    deserializeDateColumn();
                } else
                {
                    deserializeCharColumn();
                }
                break;
            case NGRFC_TIME1:
            case NGRFC_TIME2:
                if (compMode == 72)
                {
                    deserializeTimeColumn();
                } else
                {
                    deserializeCharColumn();
                }
                break;
            case NGRFC_BIN_FLOAT64:
                deserializeFloatColumn();
                break;
            case NGRFC_PBCD:
                deserializePackedColumn();
                break;
            case NGRFC_DEC_FLOAT64:
            case NGRFC_DEC_FLOAT128:
                // no compression
                deserializeDecFloatColumn();
                break;
            case NGRFC_RAW:
                deserializeRawColumn();
                break;
            case NGRFC_STRING:
                deserializeStringColumn();
                break;
            case NGRFC_XSTRING:
                deserializeXStringColumn();
                break;
            case NGRFC_TABLE:
                deserializeTableColumn();
                break;
            default:
                throw new CbRfcException("Wrong type at deserializeColumn: " + columnType);
        }
    }

    /**
     * Consumes a column's bytes without touching any table, so the stream stays aligned for the
     * next column. Only metaData, rowCount, index and compMode are stored here; table, indices and
     * actualIndex keep whatever values they had before.
     */
    protected void skipColumn(NgRfcMetaData metaData, long rowCount, int index, NgRfcType columnType, byte compMode)
    {
        this.metaData = metaData;
        this.rowCount = (int) rowCount;
        this.index = index;
        this.compMode = compMode;

        switch (columnType)
        {
            case NGRFC_INT1:
                if (compMode == 78)
                {
                    skipInt1ValuesNoComp((int)rowCount);
                } else
                {
                    skipInt1Column();
                }
                break;
            case NGRFC_INT2:
                if (compMode == 78)
                {
                    skipInt2ValuesNoComp((int)rowCount);
                } else
                {
                    skipInt2Column();
                }
                break;
            case NGRFC_INT4:
                if (compMode == 78)
                {
                    skipInt4ValuesNoComp((int)rowCount);
                } else
                {
                    skipInt4Column();
                }
                break;
            case NGRFC_INT8:
            case NGRFC_UTCLONG:
                if (compMode == 78)
                {
                    skipInt8ValuesNoComp((int)rowCount);
                } else
                {
                    skipInt8Column();
                }
                break;
            case NGRFC_CHAR1:
            case NGRFC_CHAR2:
                skipCharColumn();
                break;
            case NGRFC_NUM1:
            case NGRFC_NUM2:
                if (compMode == 79 || compMode == 67)
                {
                    skipCharColumn();
                } else
                {
                    skipNumColumn();
                }
                break;
            case NGRFC_DATE1:
            case NGRFC_DATE2:
            case NGRFC_TIME1:
            case NGRFC_TIME2:
                // All four date and time types share one branch here: mode 74 skips packed dates,
                // 72 skips packed times, and any other mode skips characters, whichever of the
                // four types the column actually is.
                if (compMode == 74)
                {
                    skipDateColumn();
                } else if (compMode == 72)
                {
                    skipTimeColumn();
                } else
                {
                    skipCharColumn();
                }
                break;
            case NGRFC_BIN_FLOAT64:
            // Binary float and decimal float columns are both skipped as one fixed column length
            // per row.
            case NGRFC_DEC_FLOAT64:
            case NGRFC_DEC_FLOAT128:
                skipDecFloatColumn();
                break;
            case NGRFC_PBCD:
                skipPackedColumn();
                break;
            case NGRFC_RAW:
                skipRawColumn();
                break;
            case NGRFC_STRING:
                skipStringColumn();
                break;
            case NGRFC_XSTRING:
                skipXStringColumn();
                break;
            case NGRFC_TABLE:
                skipTableColumn();
                // Restores the fields after skipTableColumn, so that they describe this column
                // again even if the nested skip changed them.
                this.metaData = metaData;
                this.rowCount = (int) rowCount;
                this.index = index;
                this.compMode = compMode;
                break;
            default:
                throw new CbRfcException("Wrong type at skipTable: " + columnType);
        }
    }


     /***************
     * type [U]INTn *
     ***************/

    private void deserializeInt1ColumnWithoutCompression()
    {
        // Each loop starts at the first row and advances the table cursor once per value, so
        // values are consumed strictly in row order; the routines below repeat this pattern.
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            // readUnsignedByte yields 0..255, so a wire byte 0xFF is stored as 255 rather than -1.
            actualRecord.encodeINT(decompressorReader.readUnsignedByte(), actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    private void deserializeInt2ColumnWithoutCompression()
    {
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            actualRecord.encodeINT(decompressorReader.readShort(), actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    private void deserializeInt4ColumnWithoutCompression()
    {
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            actualRecord.encodeINT(decompressorReader.readInt(), actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    private void deserializeInt8ColumnWithoutCompression()
    {
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            actualRecord.encodeLONG(decompressorReader.readLong(), actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /*****
     * [U]INTn
     ****/

    private void deserializeInt1Column()
    {
        // Compressed layout: a minimum value in the column's own width, then a one-byte bit count,
        // then one offset of that many bits for each row.
        long minValue = decompressorReader.readUnsignedByte();
        deserializeInts(minValue);
    }

    private void deserializeInt2Column()
    {
        long minValue = decompressorReader.readShort();
        deserializeInts(minValue);
    }

    private void deserializeInt4Column()
    {
        long minValue = decompressorReader.readInt();
        deserializeInts(minValue);
    }

    /**
     * Each row value is its bit-packed offset plus minValue, cast to int. Example: minValue 100,
     * bitCount 3 and row bits 101 give 5 + 100 = 105.
     */
    private void deserializeInts(long minValue)
    {
        short bitCount = decompressorReader.readUnsignedByte();

        // The bit reader takes over the stream directly after the bit count byte.
        BitsReader bitsReader = new BitsReader(decompressorReader);
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            long ll = bitsReader.readLongLongBits(bitCount);
            actualRecord.encodeINT((int) (ll + minValue), actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    private void deserializeInt8Column()
    {
        // Same layout as deserializeInts, but with an 8-byte minimum, and the sum is kept as a
        // long.
        long minValue = decompressorReader.readLong();
        short bitCount = decompressorReader.readUnsignedByte();

        BitsReader bitsReader = new BitsReader(decompressorReader);
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            long ll = bitsReader.readLongLongBits(bitCount);
            actualRecord.encodeLONG(ll + minValue, actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /**
     * Uncompressed values have a fixed width, so the skip length is rowCount times that width; for
     * example, 10 INT4 rows skip 40 bytes.
     */
    private void skipInt1ValuesNoComp(int rowCount)
    {
        decompressorReader.skipBytes(1 * rowCount);
    }

    private void skipInt2ValuesNoComp(int rowCount)
    {
        decompressorReader.skipBytes(2 * rowCount);
    }

    private void skipInt4ValuesNoComp(int rowCount)
    {
        decompressorReader.skipBytes(4 * rowCount);
    }

    private void skipInt8ValuesNoComp(int rowCount)
    {
        decompressorReader.skipBytes(8 * rowCount);
    }

    /**
     * Skips the minimum value in the column's width, then lets skipInts consume the bit count and
     * the packed offsets.
     */
    private void skipInt1Column()
    {
        decompressorReader.skipBytes(1);
        skipInts();
    }

    private void skipInt2Column()
    {
        decompressorReader.skipBytes(2);
        skipInts();
    }

    private void skipInt4Column()
    {
        decompressorReader.skipBytes(4);
        skipInts();
    }

    private void skipInt8Column()
    {
        decompressorReader.skipBytes(8);
        skipInts();
    }

    /**
     * Reads the bit count so that the bit reader can skip rowCount offsets of that width in a
     * single call, for example 10 rows of 3 bits each.
     */
    private void skipInts()
    {
        short bitCount = decompressorReader.readUnsignedByte();

        BitsReader bitsReader = new BitsReader(decompressorReader);
        bitsReader.skipLongLongBits(bitCount, rowCount);
    }

    /****************
     * type NUMERIC *
     ****************/

    private void deserializeNumColumn()
    {
        // Iterates over the wire metadata row count rather than the rowCount field, and passes the
        // column length and compMode to deserializeNum for each value.
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRec = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeNum(actualRec, actualIndex,
                    metaData.getColumnLength(index), (short) compMode);
            setEdited(actualRec);
            table.nextRow();
        }
    }

    /**
     * Mirrors deserializeNumColumn and skips one value per metadata row.
     */
    private void skipNumColumn()
    {
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            typeReader.skipNumByte(metaData.getColumnLength(index), (short)compMode);
        }
    }


   /*****************
    * type DATE & (T)IME *
    ******************/
    
    private void deserializeDateColumn()
    {
        // Dates are decoded in one pass through a bit reader into one char array per row, sized by
        // the table's row count, and then written row by row.
        BitsReader bitsReader = new BitsReader(decompressorReader);
        char[][] values = typeReader.readDate(bitsReader, table.getNumRows());
        deserializeDateAndTimes(values);
    }

    private void deserializeTimeColumn()
    {
        BitsReader bitsReader = new BitsReader(decompressorReader);
        char[][] values = typeReader.readTime(bitsReader, table.getNumRows());
        deserializeDateAndTimes(values);
    }

    /**
     * values needs at least rowCount entries, otherwise indexing throws; row i receives values[i]
     * as characters.
     */
    private void deserializeDateAndTimes(char[][] values)
    {
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            actualRecord.encodeCHARS(values[i], actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /**
     * Skips packed dates for rowCount rows through a fresh bit reader; skipTimeColumn does the
     * same for times.
     */
    private void skipDateColumn()
    {
        BitsReader bitsReader = new BitsReader(decompressorReader);
        typeReader.skipDate(bitsReader, rowCount);
    }

    private void skipTimeColumn()
    {
        BitsReader bitsReader = new BitsReader(decompressorReader);
        typeReader.skipTime(bitsReader, rowCount);
    }
    

    /*****************
     * type CHAR *
     ******************/

    private void deserializeCharColumn()
    {
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeChars(actualRecord, actualIndex,
                    metaData.getColumnLength(index),
                    actualRecord.getMetaData().getLengths()[sendCodepageType][actualIndex], //field length for the send codepage
                    (short) compMode);
            setEdited(actualRecord);
            table.nextRow();
        }
    }
    
    
    
    /*******************
     * type FLOAT64 *
     ********************/

    private void deserializeFloatColumn()
    {
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            // Float values take no compMode; the deserializer receives only the record, field
            // index and column length.
            typeDeserialize.deserializeFloat(actualRecord, actualIndex, metaData.getColumnLength(index));
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /*******************
     * type PACKED *
     ********************/

    private void deserializePackedColumn()
    {
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeBCD(actualRecord, actualIndex,
                    metaData.getColumnLength(index), (short) compMode);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /*******************
     * type DECFLOAT34 and DECFLOAT16 *
     ********************/

    private void deserializeDecFloatColumn()
    {
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeDecNumber(actualRecord, actualIndex, metaData.getColumnLength(index));
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /*******************
     * type RAW *
     ********************/

    private void deserializeRawColumn()
    {
        table.firstRow();
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeRAW(actualRecord, actualIndex,
                    metaData.getColumnLength(index),
                    (short) compMode);
            setEdited(actualRecord);
            table.nextRow();
        }
    }


    /*******************
     * type STRING *
     ********************/

    private void deserializeStringColumn()
    {
        // String and xstring values receive only the record and field index from this class, and
        // the loop runs over the rowCount field.
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeString(actualRecord, actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }

    /*******************
     * type XSTRING *
     ********************/

    private void deserializeXStringColumn()
    {
        table.firstRow();
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            typeDeserialize.deserializeXString(actualRecord, actualIndex);
            setEdited(actualRecord);
            table.nextRow();
        }
    }


    /*******************
     * type TABLE *
     ********************/

    private void deserializeTableColumn()
    {
        table.firstRow();
        // A single metadata object serves every nested table in this column, and it reads from the
        // same decompression reader as the outer table.
        NgRfcMetaData subMeta = new NgRfcMetaData(decompressorReader, act_cntl.trace, act_cntl.pcs > 1);
        
        for (int i = 0; i < rowCount; i++)
        {
            AbstractRecord actualRecord = table.getNestedFieldRecord(indices, true);
            setEdited(actualRecord);

            //Create sub table
            DefaultTable subTable = actualRecord.decodeTABLE(actualIndex);

            // The first row reads the full sub-table metadata, while later rows reread only the
            // column metadata into the same object.
            if (i == 0)
            {
                subMeta.readMetaData(false, TableDeltaStates.NO_DELTA);
            } else
            {
                //Read same delta metaData
                subMeta.readColumnMetaData(false, TableDeltaStates.NO_DELTA);
            }

            //create a varibale for the state of the current row in the main table
            int rowCount = this.rowCount;
            DefaultTable table = this.table;
            ArrayList<Integer> indices = this.indices;
            int actualIndex = this.actualIndex;

            //Deserialize sub table
            deserializer.deserializeTable(subTable, subMeta);

            //write back
            this.rowCount = rowCount;
            this.table = table;
            this.indices =indices;
            this.actualIndex = actualIndex;

            // Uses the local table, which shadows the field, so the cursor always advances on the
            // saved outer table.
            table.nextRow();
        }
    }



    /**************************
     * Skip columns *
     ***************************/

    private void skipCharColumn()
    {
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            typeReader.skipChars(metaData.getColumnLength(index),
                    (short) compMode);
        }
    }

    private void skipDecFloatColumn()
    {
        // Each value occupies exactly the column length, so each metadata row skips that many
        // bytes; for example, 4 rows of 16 bytes skip 64 bytes.
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            decompressorReader.skipBytes(metaData.getColumnLength(index));
        }
    }

    private void skipPackedColumn()
    {
        // Packed and raw skips receive only compMode and no column length.
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            typeReader.skipPacked((short) compMode);
        }
    }

    private void skipRawColumn()
    {
        for (int i = 0; i < metaData.getRowCount(); i++)
        {
            typeReader.skipRAW((short) compMode);
        }
    }

    private void skipStringColumn()
    {
        // String and xstring skips loop over the rowCount field, while the fixed-type skips above
        // loop over the metadata row count.
        for (int i = 0; i < rowCount; i++)
        {
            typeReader.skipString();
        }
    }

    private void skipXStringColumn()
    {
        for (int i = 0; i < rowCount; i++)
        {
            typeReader.skipXString();
        }
    }

    private void skipTableColumn()
    {
        NgRfcMetaData subMeta = new NgRfcMetaData(decompressorReader, act_cntl.trace, act_cntl.pcs > 1);
        // Follows the same per-row metadata pattern as deserializeTableColumn but skips each
        // nested table; only rowCount is saved here, because skipColumn restores the other fields
        // once this returns.
        for (int i = 0; i < rowCount; i++)
        {
            if (i == 0)
            {
                subMeta.readMetaData(false, TableDeltaStates.NO_DELTA);
            } else
            {
                //Read same delta metaData
                subMeta.readColumnMetaData(false, TableDeltaStates.NO_DELTA);
            }

            //create a varibale for the state of the current row in the main table
            int rowCount = this.rowCount;

            //Skip sub table
            deserializer.skipTable(subMeta, 0);

            //write back
            this.rowCount = rowCount;
        }
    }




     /*************************
     * Other methods *
     *************************/

    // Marks the field as initialized and the table as modified
    private void setEdited(AbstractRecord record)
    {
        record.setInitialized(actualIndex);
        table.setModifiedWithoutOpcode();
        // The column's same-value flag is cleared once for every written row, not once per column.
        table.changeSameValueFlag(actualIndex, false);
    }

    
}

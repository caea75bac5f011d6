/*
 * Narrows the raw Iterator so that next() returns IDocSegment, and defines Type, an enum whose six
 * modes each carry a fixed int code from 1 to 6, read through getIntValue.
 */
package com.sap.conn.idoc;

import java.util.Iterator;

public interface IDocSegmentIterator extends Iterator {

    public enum Type
    {
        ITERATE_OVER_ALL (1),
        ITERATE_OVER_ALL_OF_SAME_TYPE (2),
        ITERATE_OVER_SIBLINGS (3),
        ITERATE_OVER_SIBLINGS_OF_SAME_TYPE (4),
        ITERATE_OVER_CHILDREN (5),
        ITERATE_OVER_DESCENDANTS (6);

        private int value;

        Type(int value) {
            this.value = value;
        }
        
        public int getIntValue() {
            return value;
        }
    }

    public com.sap.conn.idoc.IDocSegment next();
}

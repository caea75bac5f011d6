/*
 * Reads the values of single incoming RFC containers from a connection and records what they mean
 * on the connection control object or in the per-call receive state. Each reader fills a fresh
 * RfcValInfo with a target buffer and lets RfcGetImp.ab_rfcvalue read the container's bytes into
 * it. It then converts, checks or dispatches those bytes. Connection-level containers (headers,
 * uuid, user, client, language, destinations, password state) update RfcIoOpenCntl, while
 * parameter-level ones update RfcGetInfo, whose fields such as tab_fill, complexParameterState and
 * basXmlParser carry state from one call to the next. Several groups need a fixed order: table
 * info before rows, XML-parameter start before its chunks, bASXML init before data and finish, and
 * the RFC header before the Unicode header.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.XMLParserException;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.BasXMLParser;
import com.sap.conn.jco.rt.DefaultRemoteContext;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.SerializationAwareVisitor;
import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.I18NConverters;
import com.sap.conn.rfc.api.BasXMLAware;
import com.sap.conn.rfc.api.IRfcComplexParameter;
import com.sap.conn.rfc.api.SerializationAware;
import com.sap.conn.rfc.data.ItStream;
import com.sap.conn.rfc.data.LZTable;
import com.sap.conn.rfc.engine.ngrfc.deserialize.NgRfcDeserializer;
import com.sap.conn.rfc.engine.ngrfc.deserialize.NgRfcDeserializerSetActiveOnlyWrapper;
import com.sap.conn.rfc.engine.ngrfc.deserialize.NgRfcDeserializerSetWrapper;
import com.sap.conn.rfc.exceptions.RfcGetException;
import com.sap.conn.rfc.exceptions.RfcIoException;
import com.sap.i18n.cp.ConvertXToC;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

/**
 * Holds only static receive helpers; being abstract, it cannot be instantiated.
 */
public abstract class RfcImp
{
  /**
   * Reads the debug-stop container in full. It acts only when the value yields at least one
   * character, and asks for a breakpoint only inside JTS.
   */
  static void rfc_debug_stop(RfcIoOpenCntl act_cntl, int readleng)
    throws RfcGetException
  {
    //
    // debug stop: 'Y'        activate system debugging
    //             otherwise  traced as 'S'
    //

    RfcValInfo valinfo = new RfcValInfo ()  ;

    // The buffer is sized to the whole container; valinfo.imp_leng, set by the read, limits how
    // many bytes are later converted.
    byte[] buffer = new byte[readleng];
    char[] tmp = null;
    valinfo.RfcSetValInfoScalar (buffer, readleng) ;

    // retrieving DebugStop
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, readleng) ;

    try
    {
      // Bytes are decoded with the code page taken from the RFC header (act_cntl.charset); any
      // converter failure becomes RfcGetException code 14.
      ConvertXToC converter = I18NConverters.getConvertXToC(act_cntl.charset);
      tmp = converter.ConvertArr(buffer, 0, valinfo.imp_leng);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "Failed to convert container 'DebugStop'", ex);
    }

    // Both checks matter: a zero-length container, or one that converts to no characters, only
    // gets the "0" trace and never reaches the debugger call.
    if ((readleng >= 1) && (tmp.length >= 1))
    {
      boolean systemDebugging = false;
      if(tmp[0] == 'Y')
      {
        if (act_cntl.trace)
          Trc.ab_rfctrc("Received DebugStop = Y" + JCoRuntime.CRLF);
        // The flag is passed on to ThVmcActivateDebugging, so 'Y' and every other first character
        // lead to different debugging modes.
        systemDebugging = true;
      }
      else
      {
        if (act_cntl.trace)
          Trc.ab_rfctrc("Received DebugStop = S" + JCoRuntime.CRLF);
      }

      /* rise debugging breakpoint only when JTS is in action */
      if( Environment.inJTS() )
        RfcSys.ThVmcActivateDebugging (act_cntl, systemDebugging);
    }
    else
    {
      if (act_cntl.trace)
        Trc.ab_rfctrc("Received DebugStop = 0" + JCoRuntime.CRLF);
    }
  }

  /**
   * Reads the terminal I/O container and passes its raw, unconverted bytes to
   * DiagSetGuiConnectData; outside JTS, or for an empty container, the bytes are still read and
   * then dropped.
   */
  static void receiveTermIoData(RfcIoOpenCntl act_cntl, int readleng) throws RfcGetException 
  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[readleng];
    valinfo.RfcSetValInfoScalar (buffer, readleng) ;

    // retrieving termio
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, readleng) ;

    if ((readleng >= 1) && Environment.inJTS())
      RfcSys.DiagSetGuiConnectData(act_cntl, buffer, readleng);
  }


  //
  // check that uuid value equals the
  // current rfc uuid in storage
  //
  static void ab_rfccheck_uuid(RfcIoOpenCntl act_cntl, int readleng)
    throws RfcGetException
  {
    // The target always holds 16 bytes, whatever readleng is; readleng is passed on to the read
    // unchanged.
    byte[] uuid = new byte[16];
    RfcValInfo valinfo = new RfcValInfo();

    valinfo.RfcSetValInfoScalar (uuid, uuid.length) ;

    // retrieving uuid of calling program
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, readleng) ;

    // The first uuid received on a connection is adopted and rfc_uuid_set latches; every later
    // uuid container must be equal to it by GUID.equals, or the call fails.
    if (!act_cntl.rfc_uuid_set)
    {
      // The array is stored itself; it is newly allocated on each call, so later containers cannot
      // overwrite it.
      act_cntl.rfc_uuid = uuid;
      act_cntl.rfc_uuid_set = true;

      if (act_cntl.trace)
        Trc.ab_rfctrc(new StringBuilder(60).append("UUID: ab_rfccheck_uuid take uuid over ").append (GUID.toString(act_cntl.rfc_uuid)).append (JCoRuntime.CRLF).toString());
    }
    else
    {
      if (act_cntl.trace)
        Trc.ab_rfctrc(new StringBuilder(60).append("UUID: ab_rfccheck_uuid compare uuid's ").append (GUID.toString(uuid)).append (JCoRuntime.CRLF).toString());

      if (!GUID.equals(uuid,act_cntl.rfc_uuid))
      {
        // On a mismatch, the connection details (own IP addresses, partner target, destination and
        // role) go to the critical trace before the exception, so the log shows which partner sent
        // the differing uuid.
        StringBuilder buf = new StringBuilder(512);
        buf.append("Mismatch between rfc uuid's detected:").append(JCoRuntime.CRLF);
        buf.append("\town      uuid: ").append(GUID.toString(act_cntl.rfc_uuid)).append(JCoRuntime.CRLF);
        buf.append("\treceived uuid: ").append(GUID.toString(uuid)).append(JCoRuntime.CRLF);
        buf.append("Invalid Conversation Id?").append(JCoRuntime.CRLF);
        buf.append("Connection Data:").append(JCoRuntime.CRLF);
        buf.append("\tip  : ").append(AbSysInfo.ipAddress).append(JCoRuntime.CRLF);
        if(AbSysInfo.ipv6Address != null)
          buf.append("\tipv6: " + AbSysInfo.ipv6Address).append(JCoRuntime.CRLF);
        buf.append("\trip : ").append(act_cntl.target).append(JCoRuntime.CRLF);
        buf.append("\tdest: ").append(act_cntl.destination).append(JCoRuntime.CRLF);
        buf.append("\trfc_role: ").append(act_cntl.rfc_role).append(JCoRuntime.CRLF);

        Trc.criticalTrace(act_cntl, buf.toString());

        // Error code 2 carries only the two uuids; the connection details appear only in the
        // critical trace.
        throw new RfcGetException(2,
          new StringBuilder(75).append("Invalid uuid detected own: ").append (GUID.toString(act_cntl.rfc_uuid)).append (" given: ").append (GUID.toString(uuid)).toString()) ;
      }
    }
  }


  //
  // get next piece of lempel ziv compressed data;
  // when the last piece has been received, the
  // collected data is decompressed into tab_tabh
  //
  static void ab_rfctcontLZ(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng, boolean last) throws RfcGetException
  {
    // rc is the decompressor's return code; any value other than 0 aborts with code 14 and puts
    // the value in the message.
    int rc = 0 ;


    // On the last piece, all rows gathered in tab_tabh_compr are decompressed into tab_tabh with
    // row length tab_leng. The compressed buffer is then released so the next compressed table
    // starts empty.
    if (last)
    {
      if ((getinfo.tab_tabh != null) && (getinfo.tab_tabh_compr != null))
      {
        rc = ItStream.decompress (getinfo.tab_tabh, getinfo.tab_tabh_compr, getinfo.tab_leng) ;

        if (rc != 0)
          throw new RfcGetException(14, "Error when decompressing LZ compressed table: " + rc);

        getinfo.tab_tabh_compr = null ;
      }
      else
      {
        // If either table is missing, nothing can be decompressed: the gathered pieces are dropped
        // and the problem is only traced, not thrown.
        if ((getinfo.tab_tabh == null) || (getinfo.tab_tabh_compr == null))
        {
          getinfo.tab_tabh_compr = null ;

          if (act_cntl.trace)
            Trc.ab_rfctrc("ab_rfctcontLZ :: Error : getinfo.tab_tabh(_compr)=NULL (p=" + getinfo.name + ')' + JCoRuntime.CRLF);
          return;
        }
      }
    } // if (last)
    else
    {
      // With no target table (ab_rfctinfo leaves tab_tabh null for an unrequested table), the
      // piece is read into a null buffer and only traced.
      if (getinfo.tab_tabh == null)
      {
        RfcValInfo valinfo = new RfcValInfo () ;

        // set up valinfo
        valinfo.RfcSetValInfoScalar(null, 0) ;

        // get out rfcdata
        RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng) ;

        if (act_cntl.trace)
          Trc.ab_rfctrc("ab_rfctcontLZ :: Error : getinfo.tab_tabh(_compr)=NULL (p=" + getinfo.name + ')' + JCoRuntime.CRLF);
        return;
      }

      // The compressed collector is created on the first non-last piece and reused for later
      // pieces until the last piece clears it.
      if (getinfo.tab_tabh_compr == null)
      {
        getinfo.tab_tabh_compr = new LZTable("*LZ*") ;
      }

      // get piece of compressed data

      RfcValInfo valinfo = new RfcValInfo();

      // set up valinfo
      byte[] newLine = new byte[leng];
      valinfo.RfcSetValInfoScalar (newLine, leng) ;

      // get out rfcdata
      RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng) ;

      // Each piece is appended as one row, in arrival order.
      getinfo.tab_tabh_compr.appendRow (newLine) ;
    }
  }


  //
  // get the id that identifies the following
  // delta data
  //
  static int receiveDeltaId(RfcIoOpenCntl act_cntl, int leng) throws RfcGetException
  {
    // The id is always four bytes; RfcUtilities.ICM15 turns them into the returned int.
    byte[] deltaInt = new byte[4];
    RfcValInfo valinfo = new RfcValInfo();

    valinfo.RfcSetValInfoScalar (deltaInt, deltaInt.length) ;

    // retrieving the delta id
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng) ;

    int objId = RfcUtilities.ICM15(deltaInt) ;

    return objId;
  }

  //
  // get the delta log data buffer
  //
  static void receiveDeltaLog(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo ()  ;

    // Reads directly into the delta-log entry's own buffer, sized by that entry, and
    // readFromBuffer then decodes it, so dmLogEntry must be set up before this container arrives.
    byte[] buffer = getinfo.dmLogEntry.deltaLogBuffer;
    valinfo.RfcSetValInfoScalar (buffer, buffer.length) ;

    // retrieving the delta log
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng) ;

    getinfo.dmLogEntry.readFromBuffer();
  }

  /**
   * Receive an xml value corresponding to one of the function parameters
   * (import/changing). It can also be an additional parameter that is not
   * requested by the function template.
   *
   * @param act_cntl a reference to the current connection info
   * @param getInfo An <code>RfcGetInfo</code> instance to store the data
   * @param leng    our length of the buffer
   *
   * @return <code>true</code> if the xml data has been handled here and
   *         <code>false</code> otherwise
   *
   * @throws RfcGetException
   *           if the data cannot be read or decoded
   */
  static boolean receiveXMLData(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng)
    throws RfcGetException
  {
    // complexParameterState is a state machine shared with receiveXMLParameter: 0 idle, 1 waiting
    // for the first chunk, 2 gathering for a matched parameter, 3 discarding an unknown one.
    boolean ret = true;

    switch (getInfo.complexParameterState)
    {
      case 0:
        // not receiving xml data
        return false;

      case 1:
      {
        RfcValInfo valinfo = new RfcValInfo();

        byte[] buffer = new byte[leng];
        valinfo.RfcSetValInfoScalar (buffer, leng);

        // retrieving first bytes
        RfcGetImp.ab_rfcvalue (act_cntl , valinfo , leng);

        // receive parameter name

        String parameterName = null;
        try
        {
          // The name starts at byte 1, skipping the first byte, and at most 150 bytes are decoded
          // as UTF-8. For a 20-byte chunk, bytes 1 to 19 are decoded; cutting at '>' then drops
          // the rest of the tag.
          parameterName = new String(buffer, 1, Math.min(150, buffer.length - 1), "UTF-8");
        }
        catch(UnsupportedEncodingException ex)
        {
          // Every Java platform must support UTF-8, so this branch is an internal error, not a
          // protocol failure.
          throw new Error(ex);
        }
        int where = parameterName.indexOf('>');
        if (where > -1)
          parameterName = parameterName.substring(0, where);

        // Escapes are resolved before comparing, so a wire name containing "_-" matches a template
        // name containing '/'.
        parameterName = unescapeName(parameterName);

        boolean found = false;
        // Importing parameters are searched first, then changing ones. Only entries of type 42
        // qualify, and names compare ignoring case, so "MyXml" matches "MYXML".
        if (getInfo.ddescr_imp != null)
          for (int i = 0; i < getInfo.ddescr_imp.length; i++)
          {
            // 42: xml data type
            if (getInfo.ddescr_imp[i].getType() == 42 &&
                parameterName.equalsIgnoreCase (getInfo.ddescr_imp[i].getName()))
            {
              getInfo.complexParameter =
                (IRfcComplexParameter) getInfo.ddescr_imp[i];
              found = true;
              break;
            }
          }

        if (!found && getInfo.ddescr_chn != null)
          for (int i = 0; i < getInfo.ddescr_chn.length; i++)
          {
            if (getInfo.ddescr_chn[i].getType() == 42 &&
                parameterName.equalsIgnoreCase (getInfo.ddescr_chn[i].getName()))
            {
              getInfo.complexParameter =
                (IRfcComplexParameter) getInfo.ddescr_chn[i];
              found = true;
              break;
            }
          }

        // The first chunk, name tag included, goes to the parameter as its first XML bytes, right
        // after receiveXmlDataStarted.
        if (found)
        {
          getInfo.complexParameterState = 2;
          getInfo.complexParameter.receiveXmlDataStarted();
          getInfo.complexParameter.setXmlBytes (buffer);
          if (act_cntl.trace)
            Trc.ab_rfctrc("Receiving XML parameter: " + parameterName + JCoRuntime.CRLF);
        }
        else
        {
            // State 3 sends later chunks of this parameter to the default branch, so they are
            // reported as not handled.
            getInfo.complexParameterState = 3;
            if (act_cntl.trace)
              Trc.ab_rfctrc("***Discarding unrequested XML parameter: " + parameterName + JCoRuntime.CRLF);
        }
        break;
      }
      // Each later chunk is read whole and handed to the matched parameter.
      case 2:
      {
        RfcValInfo valinfo = new RfcValInfo();
        byte[] buffer = new byte[leng];
        valinfo.RfcSetValInfoScalar (buffer, leng);
        // retrieving buffer
        RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);

        getInfo.complexParameter.setXmlBytes (buffer);
        break;
      }
      // State 3, and any unknown state, returns false so the caller reads the container itself.
      default:
        ret = false;
        break;
    }

    return ret;
  }

  /**
   * Start or end receiving of an xml parameter.
   * @param getInfo An <code>RfcGetInfo</code> instance to store the data
   */
  static void receiveXMLParameter(RfcGetInfo getInfo) throws RfcGetException
  {
    // One container both opens and closes an XML parameter: from idle it starts waiting for the
    // first chunk, and from any other state it ends the parameter.
    switch (getInfo.complexParameterState)
    {
      case 0:
        // start of an xml parameter
        getInfo.complexParameterState = 1;
        break;

      // Only a matched parameter (state 2) is told its data is complete; discarded or
      // never-started ones are just reset.
      case 2:
        getInfo.complexParameter.receiveXmlDataFinished();
        // fall through to reset the state

      default:
        // Clearing complexParameter keeps the next XML parameter from writing into the previous
        // one.
        getInfo.complexParameterState = 0;
        getInfo.complexParameter = null;
        break;
    }
  }

  /**
   * After all parameters for this function module are read, the
   * (partial) xml document has to be closed.
   *
   * @param   getInfo An <code>RfcGetInfo</code> instance to store the data
   * @exception com.sap.conn.rfc.exceptions.RfcGetException if an error occurs
   */
  static void receiveBasXMLFinish(RfcGetInfo getInfo) throws RfcGetException
  {
    // setFinished completes parsing of everything fed by receiveBasXMLData. The parser is then
    // dropped, so a later bASXML section must go through receiveBasXMLInit again. Parser errors
    // become code 14.
    try
    {
      getInfo.basXmlParser.setFinished();
      getInfo.basXmlParser = null;
    }
    catch (XMLParserException xpe)
    {
      throw new RfcGetException(14, xpe);
    }
  }

  //
  // read column-based parameters (containers 20480/20481): values go into the importing and
  // changing parameters and the tables, names of requested exporting parameters mark those active
  //
  static void receiveCbRfcSerializedData(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int rfcid, int rfcleng)
    throws RfcGetException
  {
    // One deserializer serves every visitor, so all parameters read from the same container stream
    // and delta-log entry.
    NgRfcDeserializer deserializer = new NgRfcDeserializer(act_cntl, getInfo.dmLogEntry);
    SerializationAwareVisitor values = new NgRfcDeserializerSetWrapper(deserializer);
    // Exporting parameters get the active-only wrapper; all others share one set wrapper. Every
    // registration happens before ngRfcDeserializeParams reads the containers.
    register(getInfo.ddescr_exp, new NgRfcDeserializerSetActiveOnlyWrapper(deserializer));
    register(getInfo.ddescr_imp, values);
    register(getInfo.ddescr_chn, values);
    register(getInfo.tdescr, values);
    deserializer.ngRfcDeserializeParams(rfcid, rfcleng);
  }

  /**
   * A null array is skipped, and entries that are not SerializationAware are not visited at all.
   */
  private static void register(Object[] params, SerializationAwareVisitor visitor) throws RfcGetException
  {
    if (params == null)
      return;
    for (int i = 0; i < params.length; i++)
      if (params[i] instanceof SerializationAware)
        ((SerializationAware) params[i]).accept(visitor);
  }

  /**
   * Reads the bASXML header. Its first byte must be 1 or 2 (otherwise code 2), and a second byte
   * of 1 selects compressed data; the returned state tells the caller which receive method handles
   * the following containers.
   */
  static RfcGet.RfcGetState receiveBasXMLInit(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng) throws RfcGetException  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    if (basXMLHeader[0] == 2 || basXMLHeader[0] == 1) {
      // Example: header bytes 2,1 give BASXML_COMPRESSED_DATA, and 2,0 or 1,5 give BASXML_DATA.
      RfcGet.RfcGetState rfcstate = (basXMLHeader[1] == 1) ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA : RfcGet.RfcGetState.BASXML_DATA;

      // Parameters are keyed by exact name. Since HashMap.put lets a later entry win, a table
      // overrides a changing parameter of the same name, which in turn overrides an importing one.
      HashMap<String, BasXMLAware> parameters = new HashMap<String, BasXMLAware>();
      if (getInfo.ddescr_imp != null) {
        for (int i = 0; i < getInfo.ddescr_imp.length; i++) {
          if (getInfo.ddescr_imp[i] instanceof BasXMLAware) {
            parameters.put(getInfo.ddescr_imp[i].getName(),(BasXMLAware) getInfo.ddescr_imp[i]);
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring import/export parameter "+ getInfo.ddescr_imp[i].getName() + " as it is not bASXML aware ("+ getInfo.ddescr_imp[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      if (getInfo.ddescr_chn != null) {
        for (int i = 0; i < getInfo.ddescr_chn.length; i++) {
          if (getInfo.ddescr_chn[i] instanceof BasXMLAware) {
            parameters.put(getInfo.ddescr_chn[i].getName(),(BasXMLAware) getInfo.ddescr_chn[i]);
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring changing parameter "+ getInfo.ddescr_chn[i].getName() + " as it is not bASXML aware ("+ getInfo.ddescr_chn[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      if (getInfo.tdescr != null) {
        for (int i = 0; i < getInfo.tdescr.length; i++) {
          if (getInfo.tdescr[i] instanceof BasXMLAware) {
            parameters.put(getInfo.tdescr[i].getName(), (BasXMLAware) getInfo.tdescr[i]);
          } else if (act_cntl.trace) {
            Trc.ab_rfctrc("WARNING bASXML Parser: Ignoring table parameter "+ getInfo.tdescr[i].getName() + " as it is not bASXML aware ("+ getInfo.tdescr[i].getClass().getName() + ')' + JCoRuntime.CRLF);
          }
        }
      }
      // The parser gets the name map, the table list and the compressed flag. It is stored in
      // getInfo so that the data and finish calls find it.
      getInfo.basXmlParser = new BasXMLParser(parameters, getInfo.tdescr, act_cntl.trace, basXMLHeader[1] == 1);
      // usebASXML is set only on an accepted connection or within a callback; otherwise the flag
      // is left as it was.
      if (act_cntl.accepted || act_cntl.inCallback) {
        act_cntl.usebASXML = true;
      }
      return rfcstate;
    } else {
      throw new RfcGetException(2, "Unknown binary XML format: " + basXMLHeader[0]);
    }

  }

  /**
   * Each plain chunk is passed to the parser and parsed at once, so parse errors come up during
   * the call that delivered the chunk, as code 14.
   */
  static void receiveBasXMLData(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);
    // Needs receiveBasXMLInit first, since that is where basXmlParser is created.
    getInfo.basXmlParser.setBytes(buffer);
    try {
      getInfo.basXmlParser.parse();
    } catch (XMLParserException xpe) {
      throw new RfcGetException(14, "Error while parsing bASXML document", xpe);
    }
  }

  /**
   * Compressed chunks go through setCompressedBytes. A zip format error (DataFormatException) maps
   * to code 2, a parse error to code 14.
   */
  static void receiveBasXMLCompressedData(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng) throws RfcGetException {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    valinfo.RfcSetValInfoScalar(buffer, leng);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);
    try {
      getInfo.basXmlParser.setCompressedBytes(buffer);
    } catch (DataFormatException dfe) {
      throw new RfcGetException(2, "Error while decompressing compressed bASXML document", dfe);
    } catch (XMLParserException xpe) {
      throw new RfcGetException(14, "Error while parsing bASXML document", xpe);
    }
  }

  /**
   * Performs the same header check as receiveBasXMLInit. The parser, however, gets no parameter
   * map, only the repository provider, and usebASXML is left unchanged.
   */
  static RfcGet.RfcGetState receiveClassExceptionInit(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo, int leng) throws RfcGetException  {
    RfcValInfo valinfo = new RfcValInfo();
    byte[] basXMLHeader = new byte[leng];
    valinfo.RfcSetValInfoScalar(basXMLHeader, leng);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue(act_cntl, valinfo, leng);

    if (basXMLHeader[0] == 2 || basXMLHeader[0] == 1) {
      RfcGet.RfcGetState rfcstate = (basXMLHeader[1] == 1) ? RfcGet.RfcGetState.BASXML_COMPRESSED_DATA : RfcGet.RfcGetState.BASXML_DATA;
      getInfo.basXmlParser = new BasXMLParser(act_cntl.trace, basXMLHeader[1] == 1, getInfo.repositoryProvider);
      return rfcstate;
    } else {
      throw new RfcGetException(2, "Unknown binary XML format: " + basXMLHeader[0]);
    }

  }

  /**
   * Never returns normally: it finishes parsing and throws an RfcGetException built from the
   * parsed class-exception info, or code 14 if parsing fails.
   */
  static void receiveClassExceptionEnd(RfcIoOpenCntl act_cntl, RfcGetInfo getInfo) throws RfcGetException
  {
    // The remote context, filled earlier by receiveCallStack or receiveClassExceptionInfo if
    // either ran, is completed with the partner's destination and target before it is attached to
    // the exception.
    if (getInfo.remoteContext != null)
    {
      getInfo.remoteContext.setDestination(act_cntl.destination);
      getInfo.remoteContext.setServerInstance(act_cntl.target);
    }

    try
    {
      getInfo.basXmlParser.setFinished();
      RfcGetException getException =
          new RfcGetException(getInfo.basXmlParser.getAbapClassExceptionInfo());
      getException.setRemoteContext(getInfo.remoteContext);
      // The parser is cleared before the throw so the next bASXML section starts with a new one.
      getInfo.basXmlParser = null;
      throw getException;
    }
    catch (XMLParserException xpe)
    {
      throw new RfcGetException(14, xpe);
    }
  }

  static void receiveCallStack(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException
  {
    // This method and receiveClassExceptionInfo both create the shared remote context on first
    // use, so either container may come first and both end up in one context.
    if (getinfo.remoteContext == null)
      getinfo.remoteContext = new DefaultRemoteContext();

    // The container is read in full and converted with the connection code page before
    // scanCallStack parses it.
    getinfo.remoteContext.scanCallStack(valInfoForRemoteContext(act_cntl, len).convertToString(act_cntl.charset));
  }

  static void receiveClassExceptionInfo(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int len) throws RfcGetException
  {
    if (getinfo.remoteContext == null)
      getinfo.remoteContext = new DefaultRemoteContext();

    getinfo.remoteContext.scanClassExceptionInfo(valInfoForRemoteContext(act_cntl, len).convertToString(act_cntl.charset));
  }

  /**
   * Shared reader for remote-context containers: allocates exactly len bytes and returns the
   * filled valinfo for string conversion.
   */
  private static RfcValInfo valInfoForRemoteContext(RfcIoOpenCntl act_cntl, int len) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar (new byte[len], len);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, len);

    return valinfo;
  }


  //
  // get next row of compressed table
  // and put it into getinfo->tabh
  // returns true once tab_fill rows have been read,
  // else false
  //
  static boolean ab_rfctcompr( RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng
                    ) throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    int fill = 0 ;

    // An unrequested table is skipped row by row. Each container counts as one row, so tab_fill
    // drops by one while fill stays 0; with tab_fill 3, the third skipped row brings it to 0 and
    // the method returns true.
    if (getinfo.tab_tabh == null)                       // no table handle specified
    {
      valinfo.RfcSetValInfoScalar(null, leng);          // retrieving buffer
      getinfo.tab_fill--;
      RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);  // skip the data

    }
    else
    {
      // The row buffer is sized to the row length tab_leng from ab_rfctinfo, while leng is the
      // container's size. rfc_getdata is called in mode 2 with tab_leng as senderLeng.
      byte[] newLine = new byte[getinfo.tab_leng];

      RfcGetData_Input input = new RfcGetData_Input () ;

      valinfo.RfcSetValInfoScalar (newLine, getinfo.tab_leng);    // retrieving table-row
      input.handle = act_cntl ;
      input.addr = null ;
      input.senderLeng = getinfo.tab_leng ;

      RfcGetImp.rfc_getdata (input, valinfo, leng, 2);

      // fill is the row count after appending. With tab_fill 5, rows 1 to 4 return false and row 5
      // returns true.
      getinfo.tab_tabh.appendRow (newLine);

      fill = getinfo.tab_tabh.getNumRows() ;
    }

    if (fill >= getinfo.tab_fill)
      return(true);
    else
      return(false);
  }


  //
  // get next row of uncompressed but compacted
  // table and put it into getinfo->tab_tabh
  // returns true once tab_fill rows have been read,
  // else false
  // leng: compacted length of next row.
  //
  static boolean ab_rfctcontent(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
    throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    int fill = 0 ;

    // Skipping works as in ab_rfctcompr, except that one container may stand for several compacted
    // rows: count = leng / tab_leng, at least 1. For example, leng 30 and tab_leng 10 take 3 off
    // tab_fill, while leng 4 takes 1.
    if (getinfo.tab_tabh == null)                       // no table handle specified
    {
      int count = leng / getinfo.tab_leng ;
      valinfo.RfcSetValInfoScalar(null, leng);          // retrieving buffer
      if (count < 1)
        count = 1;
      getinfo.tab_fill -= count;
      RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);  // skip the data
    }
    else
    {
      // With a table, the row buffer is sized to the compacted length leng, not to tab_leng.
      byte[] newLine = new byte[leng];

      valinfo.RfcSetValInfoScalar (newLine, leng);  // retrieving table-row
      RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);

      getinfo.tab_tabh.appendRow (newLine);

      fill = getinfo.tab_tabh.getNumRows() ;
    }

    if (fill >= getinfo.tab_fill)
      return(true);
    else
      return(false);
  }


  //
  // getinfo->tab_fill will be the number of rows to be read
  // returns true if the table has no rows
  // returns false if at least one record is to be retrieved
  //
  static boolean ab_rfctinfo(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
    throws RfcGetException
  {
    RfcValInfo valinfo = new RfcValInfo();

    // receive 2 ints and save them to tableng and tabfill
    byte[] buffer = new byte[8];
    valinfo.RfcSetValInfoScalar (buffer, buffer.length);

    // retrieving buffer
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);

    // The row length is at offset 0 and the row count at offset 4. Both are stored before the
    // target table is chosen, so the skip paths can use them too.
    int tableng = RfcUtilities.ICM15(buffer);
    int tabfill = RfcUtilities.ICM15(buffer, 4);
    getinfo.tab_fill = tabfill;
    getinfo.tab_leng = tableng;

    // tab_tabh is reset for every table, so rows of an unrequested table never land in the
    // previous table.
    getinfo.tab_tabh = null ;

    // A pending delta table takes priority when its name matches exactly (case-sensitive). It is
    // consumed either way, so a non-matching delta table is dropped, not kept for a later table.
    if (getinfo.tab_tabh_delta != null)
    {
      if (getinfo.tab_tabh_delta.getName().equals(getinfo.name))
      {
        getinfo.tab_tabh = getinfo.tab_tabh_delta ;
        if (act_cntl.trace)
          Trc.ab_rfctrc("Receiving full delta table: " + getinfo.name + JCoRuntime.CRLF);
      }
      getinfo.tab_tabh_delta = null ;
    }

    // Otherwise the function's table parameters are searched by name, ignoring case, and the first
    // match wins.
    if ((getinfo.tdescr != null) && (getinfo.tab_tabh == null))
    {
      for (int i = 0; i < getinfo.tdescr.length; i++)
        if (getinfo.tdescr[i].getName().equalsIgnoreCase(getinfo.name))
        {
          getinfo.tab_tabh = getinfo.tdescr[i] ;
          if (act_cntl.trace)
            Trc.ab_rfctrc("Receiving table: " + getinfo.name + JCoRuntime.CRLF);
          break;
        }
    }

    if (getinfo.tab_tabh != null)
    {
      // The chosen table is marked active and emptied before its rows arrive, because the row
      // readers compare its row count with tab_fill. Capacity is reserved only for more than one
      // row.
      getinfo.tab_tabh.setActive();
      getinfo.tab_tabh.clear() ;
      if (tabfill > 1)
      {
        getinfo.tab_tabh.ensureBufferCapacity(tabfill);
      }
    }
    else
    {
      if (act_cntl.trace)
        Trc.ab_rfctrc("***Discarding unrequested table: " + getinfo.name + JCoRuntime.CRLF);
    }

    // Returning true for zero rows tells the caller that no row containers follow; the table has
    // still been activated and cleared.
    if (tabfill == 0)
      return(true);
    else
      return(false);
  }


  //
  // read the name of a table or structure
  // parameter
  //
  static void ab_rfcname(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo, int leng)
                throws RfcGetException
  {
    // The name is converted with the connection code page and stored in getinfo.name. ab_rfctinfo
    // uses it to pick the table, and the row readers use it in traces.
    RfcValInfo valinfo = new RfcValInfo();
    byte[] buffer = new byte[leng];
    char[] tmp = null;

    valinfo.RfcSetValInfoScalar (buffer, buffer.length); // retrieving name of param
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);

    try
    {
      ConvertXToC converter = I18NConverters.getConvertXToC(act_cntl.charset);
      tmp = converter.ConvertArr(buffer, 0, valinfo.imp_leng);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "ab_rfcname conversion failed: " +
                                ex.getMessage(), ex);
    }

    getinfo.name = new String(tmp);
  }



  //
  // read rfcheader information from input stream of
  // "act"
  //

  static void ab_rfchead(RfcIoOpenCntl act_cntl, int readleng) throws RfcGetException
  {
    // Header layout used here: byte 0 version, byte 1 integer format, byte 2 float format, byte 3
    // compression, and bytes 4 to 7 the code page as four binary digits.
    byte[] rfcHeader = new byte[8] ;
    RfcValInfo valinfo = new RfcValInfo () ;
    String msg = null ;

    valinfo.RfcSetValInfoScalar (rfcHeader, rfcHeader.length) ;
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, readleng) ;

    // The 8 bytes are always read; when read_conn_header_info is off, the connection keeps its
    // current header settings.
    if (!act_cntl.read_conn_header_info) return ;

    //
    // read RFC header
    //

    act_cntl.version     = rfcHeader[0] ;
    act_cntl.intformat   = rfcHeader[1] ;
    act_cntl.floatformat = rfcHeader[2] ;
    act_cntl.compression = rfcHeader[3] ;

    // turn the binary code page digits into ASCII digits
    rfcHeader[4] += 48;
    // Example: digits 0,1,2,3 become the charset string "0123".
    rfcHeader[5] += 48;
    rfcHeader[6] += 48;
    rfcHeader[7] += 48;

    try
    {
      act_cntl.charset = new String(rfcHeader, 4, 4, "US-ASCII");
    }
    catch(UnsupportedEncodingException ex)
    {
      throw new RfcGetException(14,
                                "Failed to convert code page info of RFC header from binary format to String");
    }

    if (act_cntl.trace)
    {
      StringBuilder buf = new StringBuilder(60);
      buf.append("Received RFCHEADER [").append(act_cntl.hrfc).append("]: ");
      buf.append(Codecs.Hex.encode(act_cntl.version)).append('/');
      buf.append(AbSysInfo.intFormats[act_cntl.intformat]).append('/');
      buf.append(AbSysInfo.floatFormats[act_cntl.floatformat]).append('/');
      buf.append(AbSysInfo.compressionFormats[act_cntl.compression]).append('/');
      buf.append(act_cntl.charset).append(JCoRuntime.CRLF);
      Trc.ab_rfctrc(buf.toString());
    }

    // Versions up to 4 are accepted. A higher version fails with code 19, though the fields above
    // and charset are already set by then.
    if (act_cntl.version > 4) // newer protocol versions are not supported
     {
       msg = "Error: unsupported protocol version received [" + act_cntl.version + ']' ;

       if (act_cntl.trace)
         Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF) ;

       throw new RfcGetException(19, msg) ;
     }

    // Only compression values 1, 5 and 6 are valid, mapping to pcs 1, 2 and 4; any other value, 0
    // included, fails with code 19.
    switch(act_cntl.compression)
    {
      case 1 : act_cntl.pcs =  1 ; break ;
      case 5 : act_cntl.pcs =  2 ; break ;
      case 6 : act_cntl.pcs =  4 ; break ;
      default:
      {
        msg = "Error: invalid compression value "
          + act_cntl.compression + " received"  ;

        if (act_cntl.trace)
          Trc.ab_rfctrc(msg + JCoRuntime.CRLF + JCoRuntime.CRLF) ;

        throw new RfcGetException(19, msg) ;
      }
    }

    // On a non-Unicode platform a server ('S') communicates in the kernel's code page, while other
    // roles adopt the partner's and clear identified if it changed. On a Unicode platform only a
    // client ('C') clears identified on a change, and every role adopts the partner's code page.
    if( AbSysInfo.nonUnicodePlatform ) {
      if( act_cntl.rfc_role == 'S' ) {
        act_cntl.setCommunicationCodepage(RfcSys.getKernelEnvironment()[1]);
      } else {
        if(!act_cntl.charset.equals(act_cntl.getCommunicationCodepage()))
          act_cntl.identified = false;
        act_cntl.setCommunicationCodepage(act_cntl.charset);
      }
    } else {
      if (act_cntl.rfc_role == 'C' && !act_cntl.charset.equals(act_cntl.getCommunicationCodepage()))
      {
        act_cntl.identified = false;
      }
      act_cntl.setCommunicationCodepage(act_cntl.charset);
    }

    // real_pcs starts out as pcs; the unicode header may override it
    act_cntl.real_pcs = act_cntl.pcs ;
  }


  //
  // read the rfcheader for unicode systems; it sets the
  // real compression and the conversion error behavior
  //
  static void ab_rfcUnicodeHeader(RfcIoOpenCntl act_cntl, int readleng)
           throws RfcGetException
  {
    // Must follow ab_rfchead, because it compares against the pcs set there and overrides
    // real_pcs. Layout used: bytes 0 to 3 code page digits, byte 4 conversion-error behaviour,
    // byte 5 traced as et, byte 6 whose low four bits give real_pcs, and bytes 7 to 10 traced as
    // rc.
    byte[] rfcUnicodeHeader = new byte[11];
    RfcValInfo valinfo = new RfcValInfo();

    valinfo.RfcSetValInfoScalar (rfcUnicodeHeader, rfcUnicodeHeader.length) ;

    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, readleng) ;

    // As in ab_rfchead, the bytes are read but otherwise ignored when header info is not wanted.
    if (!act_cntl.read_conn_header_info)
      return ;

    // turn the binary code page digits into ASCII digits
    rfcUnicodeHeader[0] += 48;
    rfcUnicodeHeader[1] += 48;
    rfcUnicodeHeader[2] += 48;
    rfcUnicodeHeader[3] += 48;

    // Only the low nibble counts: a byte of 0x12 gives real_pcs 2.
    act_cntl.real_pcs = (byte)(rfcUnicodeHeader[6] & 0x0f);
    act_cntl.ignoreConvErr = rfcUnicodeHeader[4];

    // When the Unicode header says 2 but the basic header's compression gave pcs 1, the raw
    // Unicode header is kept on the connection.
    if (act_cntl.real_pcs == 2 && act_cntl.pcs == 1)
    {
      act_cntl.unicodeHeader = rfcUnicodeHeader ;
    }

    if (act_cntl.trace)
    {
      StringBuilder buf = new StringBuilder(80);
      buf.append("Received UNICODE-RFCHEADER [").append(act_cntl.hrfc).append("]: cp:");
      buf.append((char)rfcUnicodeHeader[0]).append((char)rfcUnicodeHeader[1]);
      buf.append((char)rfcUnicodeHeader[2]).append((char)rfcUnicodeHeader[3]).append("/ce:");
      buf.append(AbSysInfo.conversionErrorBehavior[act_cntl.ignoreConvErr]).append("/et:");
      buf.append(rfcUnicodeHeader[5]).append("/cs:");
      buf.append(act_cntl.real_pcs).append("/rc:0x");
      buf.append(Codecs.Hex.encode(rfcUnicodeHeader[7]));
      buf.append(Codecs.Hex.encode(rfcUnicodeHeader[8]));
      buf.append(Codecs.Hex.encode(rfcUnicodeHeader[9]));
      buf.append(Codecs.Hex.encode(rfcUnicodeHeader[10]));
      buf.append(JCoRuntime.CRLF);
      Trc.ab_rfctrc(buf.toString());
    }

  }


  //
  // set values of destination, ... and userid
  //
  static void rfcSetRemoteInfo(RfcIoOpenCntl act_cntl, int rfcid, int rfcleng)
    throws RfcGetException
  {
    // array of char is identical to String, except with iid 305.
    byte[] tmp = new byte[rfcleng];
    // Reads one remote-info container in full, then interprets it by rfcid; ids not listed are
    // read and ignored. Each string case converts valinfo.imp_leng bytes with the connection code
    // page, and a failure becomes code 14 naming the container.
    RfcValInfo valinfo = new RfcValInfo();
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar (tmp, tmp.length);
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, rfcleng);

    try
    {
      // The converter is obtained once up front, even for 305, which stores raw bytes.
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "Failed to instantiate converter: " +
                                ex.getMessage(), ex);
    }

    switch(rfcid)
    {
      // user id
      case 273 :
      case 336 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.userid = new String(ptr);
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'UserId'",
                                    ex);
        }
        break;

      // caller user id
      case 9 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.cuserid = new String(ptr);
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'CUserId'",
                                    ex);
        }
        break;

      // client
      case 276 :
      case 337 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.mandt = new String(ptr);
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'Client'",
                                    ex);
        }
        break;

      // language
      case 277 :
      case 338 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.lang = new String(ptr);
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'Language'",
                                    ex);
        }
        break;

      // partner release
      case 11 :
      case 18 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.partner_rel = new String(ptr);
          act_cntl.own_rel = "750";

          // switch a client connection to protocol version 4
          // if the partner release is 7.02 or above
          if( act_cntl.version < 4 && act_cntl.rfc_role == 'C' )
          {
            // Example: "702" or "731" switches a client below version 4 to version 4 and clears
            // identified, while "701" and "640" do not; a release whose first character is above
            // '7', such as "800", also switches. A release shorter than three characters is
            // checked by its first character only, and an empty one throws and is reported as the
            // 'OwnRel' failure.
            if(    ( act_cntl.partner_rel.length() >= 3
                     && act_cntl.partner_rel.charAt(0) == '7'
                     && ( act_cntl.partner_rel.charAt(1) > '0'
                          || ( act_cntl.partner_rel.charAt(1) == '0'
                               && act_cntl.partner_rel.charAt(2) >= '2' ) ) )
                || ( act_cntl.partner_rel.charAt(0) > '7' ) )
            {
              act_cntl.version = 4 ;
              act_cntl.identified = false ;
            }
          }
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'OwnRel'",
                                    ex);
        }
        break;

      // kernel release
      case 19 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          act_cntl.kernel_rel = new String(ptr);
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'KernelRel'",
                                    ex);
        }
        break;

      // destination
      case 6 :
        try
        {
          int lastNonZeroByte;
          // Trailing zero bytes are trimmed first. For bytes 'D','E','V',0,0 the last nonzero
          // index is 2, so 3 bytes are converted, or 4 when the code page is "4103". If every byte
          // is zero, the destination is left unchanged.
          for(lastNonZeroByte = valinfo.imp_leng - 1;
            lastNonZeroByte >= 0 && tmp[lastNonZeroByte] == 0;
            lastNonZeroByte--)
            ;
          if(lastNonZeroByte >= 0)
          {
            ptr = converter.ConvertArr(tmp, 0, lastNonZeroByte + ("4103".equals(act_cntl.charset) ? 2 : 1));
            act_cntl.destination = new String(ptr);
          }
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'Destination'",
                                    ex);
        }
        break;

      // caller destination: <host>_<sysid>_<sysnr>
      case 8 :
        try
        {
          int lastNonWhitespace;
          // Trailing blanks are cut, and the value is split into parts only when the third-to-last
          // remaining character is '_'.
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          for(lastNonWhitespace = ptr.length - 1;
              lastNonWhitespace >= 0 && ptr[lastNonWhitespace] == ' ';
              lastNonWhitespace--)
            ;
          String partnerDestination = new String(ptr, 0, lastNonWhitespace + 1);
          // Example: "myhost_ABC_00" gives target "myhost", sysid "ABC" and systnr "00";
          // "my_host_ABC_00" gives target "my_host", because the extra leading tokens are joined
          // back with '_'; "ABC_00" has only two tokens and becomes the target as is.
          if(lastNonWhitespace > 1 && ptr[lastNonWhitespace - 2] == '_')
          {
            StringTokenizer partnerSystemInfos = new StringTokenizer(partnerDestination, "_");
            int tokenCount = partnerSystemInfos.countTokens();
            if(tokenCount > 2)
            {
              act_cntl.target = partnerSystemInfos.nextToken();
              tokenCount--;
              for(; tokenCount > 2; tokenCount--)
                act_cntl.target += ('_' + partnerSystemInfos.nextToken());
              act_cntl.sysid = partnerSystemInfos.nextToken();
              act_cntl.systnr = partnerSystemInfos.nextToken();
              // partner_type becomes '3' only if it is still 0, so an earlier partner-type
              // container is not overwritten.
              if(act_cntl.partner_type == 0)
                act_cntl.partner_type = '3';
            }
            else
              act_cntl.target = partnerDestination;
          }
          else
            act_cntl.target = partnerDestination;
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'CDestination'",
                                    ex);
        }
        break;

      // partner type
      case 17 :
        try
        {
          ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
          // Only the first character is kept; an empty value gives 0.
          act_cntl.partner_type = ptr.length > 0 ? ptr[0] : 0;
        }
        catch(Exception ex)
        {
          throw new RfcGetException(14,
                                    "Failed to convert container 'OwnType'",
                                    ex);
        }
        break;

      // client id, kept as raw bytes
      case 305 :
        // Stored as is, without conversion; an empty container leaves the previous id in place.
        if(tmp.length > 0)
          act_cntl.th_client_id = tmp;
        break;

      default :
        break ;
    }
  }


  //
  // set values of error info
  //
  static void ab_rfcerror(RfcIoOpenCntl act_cntl, RfcGetInfo getinfo,
                          int type, int leng) throws RfcGetException
  {
    // Converts the container and, by type, either stores a message field or throws. Types 1025 and
    // 1026 throw (codes 8 and 7) with the message fields gathered so far, so id, type, number and
    // variables must arrive before them to be included. Unknown types are read and ignored.
    byte[] tmp = new byte[leng];
    RfcValInfo valinfo = new RfcValInfo();
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar (tmp, tmp.length);
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);

    try
    {
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
      ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "Failed to convert error info container: " +
                                ex.getMessage(), ex);
    }

    String content = new String(ptr);

    switch(type)
    {
      case 1027 :
      case 1028 :
        getinfo.errId = content;
        break;

      case 1025 :
        throw new RfcGetException(8, content,
                                  getinfo.msgId, getinfo.msgTy,
                                  getinfo.msgNo, getinfo.msgv1,
                                  getinfo.msgv2, getinfo.msgv3,
                                  getinfo.msgv4);

      case 1026 :
        throw new RfcGetException(7, content,
                                  getinfo.msgId, getinfo.msgTy,
                                  getinfo.msgNo, getinfo.msgv1,
                                  getinfo.msgv2, getinfo.msgv3,
                                  getinfo.msgv4);

      case 1046 :
        // msgTy keeps only the first character, or 0 for an empty value.
        getinfo.msgTy = ptr.length > 0 ? ptr[0] : 0;
        break;

      case 1045 :
        getinfo.msgId = content;
        break;

      case 1047 :
        getinfo.msgNo = content;
        break;

      case 1041 :
        getinfo.msgv1 = content;
        break;

      case 1042 :
        getinfo.msgv2 = content;
        break;

      case 1043 :
        getinfo.msgv3 = content;
        break;

      case 1044 :
        getinfo.msgv4 = content;
        break;
    }
  }


  //
  // read the function module name into info_p.fbInfo
  //
  // Data must be checked later
  //
  static void ab_rfcFunctionName(RfcIoOpenCntl act_cntl, RfcGetInfo info_p,
                                 int leng) throws RfcGetException
  {
    // The raw bytes go straight into the prepared fbInfo, with no conversion or check here.
    RfcGetImp.ab_rfcvalue (act_cntl, info_p.fbInfo, leng);
  }

  /**
   * The SSO2 value is converted with the connection code page and stored in mysapsso2 without
   * trimming.
   */
  static void receiveSso2String(RfcIoOpenCntl act_cntl, int leng) throws RfcGetException
  {
    byte[] tmp = new byte[leng];
    RfcValInfo valinfo = new RfcValInfo();
    ConvertXToC converter = null;
    char[] ptr = null;

    valinfo.RfcSetValInfoScalar (tmp, tmp.length);
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, leng);
    try
    {
      converter = I18NConverters.getConvertXToC(act_cntl.charset);
      ptr = converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "Failed to convert container 'Sso2'",
                                ex);
    }
    act_cntl.mysapsso2 = new String(ptr);
  }

  // "_-" stands for '/', "_--XX" for the character with hex code XX
  private static String unescapeName(String parameterName)
    throws RfcGetException
  {
    // Names without "_-" are returned unchanged. Otherwise "_-" becomes '/', "_--" plus two hex
    // digits becomes that character, and '_' followed by anything else stays '_', with the next
    // character handled normally. Example: "_-ABC_-X_1" gives "/ABC/X_1", and "A_--41" gives "AA".
    if(parameterName.indexOf("_-") >= 0)
    {
      int end = parameterName.length();
      StringBuilder escapedNameBuffer = new StringBuilder(end);
      for(int i = 0; i < end; )
      {
        if(parameterName.charAt(i) == '_')
        {
          ++i;
          if(parameterName.charAt(i) == '-')
          {
            ++i;
            if(parameterName.charAt(i) == '-')
            {
              try
              {
                escapedNameBuffer.append((char)Codecs.Hex.decode(parameterName.charAt(i + 1),
                                                                 parameterName.charAt(i + 2)));
                i += 3;
              }
              catch(Exception ex)
              {
                // Invalid hex digits fail with code 14, and the message names the two characters.
                throw new RfcGetException(14,
                                          "Illegal escape sequence _--" +
                                          parameterName.charAt(i + 1) +
                                          parameterName.charAt(i + 2) +
                                          " in parameterName encountered");
              }
            }
            else
            {
              escapedNameBuffer.append('/');
            }
          }
          else
          {
            escapedNameBuffer.append('_');
          }
        }
        else
        {
          escapedNameBuffer.append(parameterName.charAt(i));
          ++i;
        }
      }
      return escapedNameBuffer.toString();
    }
    else
    {
      return parameterName;
    }
  }

  /**
   * Unlike the other readers, this reads 4 bytes directly with ab_rfcread after insisting the
   * container is exactly 4 bytes long (code 2 otherwise); I/O errors are wrapped in
   * RfcGetException.
   */
  static void receivePasswordState(RfcIoOpenCntl act_cntl, int length) throws RfcGetException
  {
    if(length != 4)
      throw new RfcGetException(2, "Password state container should have a length of 4, not " + length);
    byte[] pwStateBuffer = new byte[4];
    try
    {
      act_cntl.ab_rfcread(pwStateBuffer, 4 ,0);
    }
    catch(RfcIoException rie)
    {
      throw new RfcGetException(rie);
    }
    // For integer format 1 the byte order is reversed before ICM15; for example, 01 00 00 00
    // becomes 00 00 00 01.
    if(1 == act_cntl.intformat)
    {
      byte save = pwStateBuffer[0];
      pwStateBuffer[0] = pwStateBuffer[3];
      pwStateBuffer[3] = save;
      save = pwStateBuffer[1];
      pwStateBuffer[1] = pwStateBuffer[2];
      pwStateBuffer[2] = save;
    }
    int value = RfcUtilities.ICM15(pwStateBuffer);
    // Values outside -2 to 3 leave pwdState unchanged.
    switch(value)
    {
      case 0 : act_cntl.pwdState = PasswordState.CHANGE_NOT_REQUIRED;                 break;
      case 1 : act_cntl.pwdState = PasswordState.INITIAL;                             break;
      case 2 : act_cntl.pwdState = PasswordState.EXPIRED;                             break;
      case 3 : act_cntl.pwdState = PasswordState.RULES_ENFORCED;                      break;
      case -1: act_cntl.pwdState = PasswordState.CHANGE_NOT_TODAY;                    break;
      case -2: act_cntl.pwdState = PasswordState.CHANGE_NOT_ALLOWED;                  break;
    }
  }

  // **************************************************************
  // Helper functions
  // **************************************************************

  // Convert the bytes of a value in the given SAP code page to characters
  public static char[] convertToCharArray(String charset, byte[] bytes, int offset, int length)
  {
    // ConvertArr gets offset + length as its third argument, so offset 4 and length 10 pass 4 and
    // 14; the other readers pass 0 and imp_leng.
    return I18NConverters.getConvertXToC(charset).ConvertArr(bytes, offset, offset + length);
  }

  // Read character values from backend systems
  static char[] readCharArray(RfcIoOpenCntl act_cntl, int rfcleng, int rfcid)
    throws RfcGetException
  {
    // Reads the whole container and converts imp_leng bytes; on failure, the message shows rfcid
    // in hex to identify the container.
    byte[] tmp = new byte[rfcleng];
    RfcValInfo valinfo = new RfcValInfo();
    valinfo.RfcSetValInfoScalar (tmp, tmp.length);
    RfcGetImp.ab_rfcvalue (act_cntl, valinfo, rfcleng);

    try
    {
      ConvertXToC converter = I18NConverters.getConvertXToC(act_cntl.charset);
      return converter.ConvertArr(tmp, 0, valinfo.imp_leng);
    }
    catch(Exception ex)
    {
      throw new RfcGetException(14,
                                "Failed to convert container ID 0x" +
                                Codecs.Hex.encode((char)rfcid), ex);
    }
  }

  static char readChar(RfcIoOpenCntl act_cntl, int rfcleng, int rfcid)
    throws RfcGetException
  {
    char[] value = readCharArray(act_cntl, rfcleng, rfcid);
    // An empty value yields char 0.
    return value.length > 0 ? value[0] : 0;
  }

  // Read string values from backend systems
  static String readString(RfcIoOpenCntl act_cntl, int rfcleng, int rfcid)
    throws RfcGetException
  {
    char[] value = readCharArray(act_cntl, rfcleng, rfcid);
    // Trailing blanks are removed: "AB  " gives "AB", and a value of only blanks, or no characters
    // at all, gives "".
    int len = value.length;
    while(--len >= 0 && value[len] == ' ') ;
    return len >= 0 ? new String(value, 0, ++len) : "";
  }

  // **************************************************************
  // End Helper functions
  // **************************************************************
}

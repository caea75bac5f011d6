/*
 * Declares named int codes for ID types as constants in one interface, so classes that implement
 * or import it can refer to them by name. The values rise in declaration order, no two are equal,
 * and all fit in 16 bits, from 0 up to End at 0xFFFF. They fall into blocks that share a high
 * byte: small codes below 0x100, then 0x01xx through 0x06xx, and sparse higher blocks at 0x3Cxx,
 * 0x40xx and 0x50xx.
 */
package com.sap.conn.rfc.engine;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing; being compile-time constants, the values are inlined into code that uses them, which
 * must be recompiled if a value changes.
 */
public interface RFCID {
    
    /*ID types*/
    
    public static final int NotUsed = 0;
    /**
     * The low block runs from 0 to 24 with gaps; 1, 4, 5, 13, 14 and 15 are unused here.
     */
    public static final int HostName = 2;
    public static final int SystemId = 3;
    public static final int Destination = 6;
    public static final int IpAddress = 7;
    public static final int CDestination = 8;
    public static final int CUserId = 9;
    public static final int CClient = 10;
    public static final int CSapRel = 11;
    public static final int TransactionId = 12;
    public static final int InstanceNr = 16;
    public static final int OwnType = 17;
    public static final int OwnRel = 18;
    public static final int KernelRel = 19;
    public static final int BestExtCP = 20;
    public static final int BestFrontCP = 21;
    public static final int BestGuiCP = 22;
    public static final int WanConn = 23;
    public static final int Ipv6Address = 24;
    
    /**
     * Header is 0x0101, decimal 257, the first code with a non-zero high byte; this block runs to
     * X509CertLogonWS at 0x0163.
     */
    public static final int Header = 0x0101;
    public static final int FunctionName = 0x0102;
    public static final int Protocol = 0x0103;
    public static final int TermIoData = 0x0104;
    public static final int ThUserKey = 0x0105;
    public static final int UnicodeHeader = 0x0106;
    public static final int UserId = 0x0111;	
    public static final int Client = 0x0114;
    public static final int Language = 0x0115;
    public static final int ScramblePW = 0x0117;
    public static final int ScrTicket = 0x0120;
    public static final int TicketStamp = 0x0122;
    public static final int Information = 0x0123;
    public static final int EnqueueKey = 0x0125;
    public static final int PwState = 0x0126;
    public static final int ThUserKeyExt = 0x0127;
    public static final int ThClientId = 0x0128;
    public static final int AliasUserID = 0x0129;
    public static final int ProgramName = 0x0130;
    public static final int ThClientIdEx = 0x0131;
    public static final int MdmpCpList = 0x0133;
    public static final int LogonClient = 0x0134;
    public static final int LicenseNr = 0x0135;
    public static final int DT_CONTEXT = 0x0136;
    public static final int ScrTicketInt = 0x0140;
    public static final int ScrTicketExt = 0x0141;
    public static final int LoggedOnUser = 0x0150;
    public static final int LoggedOnClient = 0x0151;
    public static final int LoggedOnLanguage = 0x0152;
    public static final int LoggedOnUserCategory = 0x0153;
    public static final int X509CertLogonWS = 0x0163;	
    /**
     * The 0x02xx block holds five codes, from 0x0201 to 0x0213.
     */
    public static final int FieldName = 0x0201;
    public static final int FieldValue = 0x0203;
    public static final int FieldValueScr = 0x0204;
    public static final int FieldIsSupl = 0x0205;
    public static final int TypeStructA = 0x0213;
    /**
     * Codes 0x0301 to 0x0306 are consecutive, and the next code follows only at 0x0330.
     */
    public static final int TableName = 0x0301;
    public static final int TableInfo = 0x0302;
    public static final int TableContent = 0x0303;
    public static final int TableCompr = 0x0304;
    public static final int TableContLZ = 0x0305;
    public static final int TableEndLZ = 0x0306;
    /**
     * DeltaRequest through DeltaTurnOff occupy the eight consecutive values 0x0330 to 0x0337.
     */
    public static final int DeltaRequest = 0x0330;
    public static final int DeltaConfirm = 0x0331;
    public static final int DeltaLog = 0x0332;
    public static final int DeltaLogMore = 0x0333;
    public static final int DeltaData = 0x0334;
    public static final int DeltaFull = 0x0335;
    public static final int DeltaWithdraw = 0x0336;
    public static final int DeltaTurnOff = 0x0337;		
    public static final int Exception = 0x0401;
    public static final int ErrorMessage = 0x0402;
    public static final int SnapDump = 0x0403;
    public static final int T100Key = 0x0404;
    /**
     * The four SystMsgv codes take 0x0411 to 0x0414 and are followed directly by SystMsgid,
     * SystMsgty and SystMsgno at 0x0415 to 0x0417.
     */
    public static final int SystMsgv1 = 0x0411;
    public static final int SystMsgv2 = 0x0412;
    public static final int SystMsgv3 = 0x0413;
    public static final int SystMsgv4 = 0x0414;
    public static final int SystMsgid = 0x0415;
    public static final int SystMsgty = 0x0416;
    public static final int SystMsgno = 0x0417;
    public static final int CallStack = 0x0418;
    public static final int TraceComp = 0x0420;
    /**
     * The codes 0x0421 to 0x0424 are consecutive.
     */
    public static final int UseClassExceptions = 0x0421;
    public static final int ClassExceptionInfo = 0x0422;
    public static final int ClassException = 0x0423;
    public static final int ClassExceptionEnd = 0x0424;
    /**
     * Four codes at 0x0450 to 0x0453 close the 0x04xx block.
     */
    public static final int SystemIdServer = 0x0450;
    public static final int LicenseNrServer = 0x0451;
    public static final int InstanceNrServer = 0x0452;
    public static final int HostNameServer = 0x0453;
    /**
     * Standard at 0x0500 opens the 0x05xx block, which ends at RfcServerResetDone, 0x0523.
     */
    public static final int Standard = 0x0500;
    public static final int SessionInfo = 0x0501;
    public static final int CallBack = 0x0502;
    public static final int DebugStop = 0x0503;
    public static final int ARFC_Agent = 0x0504;
    public static final int EnableIsSupl = 0x0512;
    public static final int ARFC_Agent_Off = 0x0513;
    public static final int Uuid = 0x0514;
    public static final int Dark_Session = 0x0519; 
    public static final int RfcServerReset = 0x0522;
    public static final int RfcServerResetDone = 0x0523;	
    /**
     * Double_Time at 0x0667 stands alone before the consecutive codes 0x0670 to 0x0675.
     */
    public static final int Double_Time = 0x0667;
    public static final int Sso2Logon = 0x0670;
    public static final int Sso2 = 0x0671;
    public static final int X509Cert = 0x0672;
    public static final int ExtIdData = 0x0673;
    public static final int ExtIdType = 0x0674;
    public static final int SNCWithoutSSO = 0x0675;
    
    /**
     * Both codes share the high byte 0x3C, decimal 60.
     */
    public static final int XMLParameter = 0x3C02;
    public static final int XMLData = 0x3C05;
    
    /**
     * BasXmlInit to BasXmlFinit are the five consecutive values 0x4000 to 0x4004.
     */
    public static final int BasXmlInit = 0x4000;
    public static final int BasXmlSegment = 0x4001;
    public static final int BasXmlSegmentCompr = 0x4002;
    public static final int BasXmlFlush = 0x4003;
    public static final int BasXmlFinit = 0x4004;

    /**
     * The pair 0x5000 and 0x5001 is followed by OIDCIdToken at 0x5004, leaving 0x5002 and 0x5003
     * unused here.
     */
    public static final int CbRfcSegment = 0x5000;    
    public static final int CbRfcLastSegment = 0x5001;
    
    public static final int OIDCIdToken = 0x5004;
    
    /**
     * End is 0xFFFF, decimal 65535, the largest unsigned 16-bit value and the highest code here.
     */
    public static final int End = 0xFFFF;

}

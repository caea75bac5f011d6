package com.sap.conn.rfc.engine;

/**
 * Integer identifiers for RFC items. As interface fields they are implicitly public static final
 * int. Each name must keep a distinct value. The list is grouped but not strictly ascending:
 * Dark_Session is 1305 and comes before Uuid at 1300.
 */
public interface RFCID
{
  /**
   * Related identifiers share a range. Header to UnicodeHeader are 0x0101 to 0x0106, FieldName is
   * 0x0201, TableObject is 0x0300, Exception is 0x0401, Standard is 0x0500, and BasXmlInit is
   * 0x4000. NotUsed is 0. End is 65535, or 0xFFFF, the largest value that fits in 16 unsigned
   * bits. A new constant should go inside its group's range and must not reuse an existing value.
   */
  int
  NotUsed                 = 0,

  SystemId                = 3,
  Destination             = 6,
  IpAddress               = 7,    // SAP internal: IP address
  CDestination            = 8,
  CUserId                 = 9,
  CClient                 = 10,
  CSapRel                 = 11,   // Destination: Kernel release (rfcGetPartnerSAPRelease())
  TransactionId           = 12,
  CDomain                 = 13,
  R3CClient               = 14,   // cClient in connection information of RfcCreateCommunication
  UserSID                 = 15,
  OwnType                 = 17,
  OwnRel                  = 18,
  KernelRel               = 19,   // OWN: Kernel release (RfcGetOwnSAPRelease())
  BestExtCP               = 20,
  BestFrontCP             = 21,
  BestGuiCP               = 22,
  WanConn                 = 23,   // Flag for WAN or local network
  Ipv6Address             = 24,   // SAP internal: IP IPv6 string

  Header                  = 257,
  FunctionName            = 258,  // RFC internal: function name
  Protocol                = 259,  // RFC internal: protocol support, value = '1': byte arrays in unicode
  TermIoData              = 260,
  ThUserKey               = 261,
  UnicodeHeader           = 262,  // RFC internal: other RFC MetaData

  UserId                  = 273,  // Connection: user name
  PassWord                = 274,  // Connection: password
  Auth                    = 275,
  Client                  = 276,  // Connection: client
  Language                = 277,  // Connection: language
  AuthKey                 = 278,
  ScramblePW              = 279,  // Logon: password
  Ticket                  = 280,
  WhoAmI                  = 281,
  ScrTicket               = 288,
  SingleLogin             = 289,
  TicketStamp             = 290,
  Information             = 291,
  EnqueueKey              = 293,
  PwState                 = 294,
  ThUserKeyExt            = 295,
  ThClientId              = 296,
  AliasUserID             = 297,  // Connection: trusted system user name
  ProgramName             = 304,
  ThClientIdEx            = 305,
  LogonOptions            = 306,
  MdmpCpList              = 307,  // SAP internal to disable MDMP for given codepages
  LogonClient             = 308,

  LoggedOnUser            = 336,
  LoggedOnClient          = 337,
  LoggedOnLanguage        = 338,

  FieldName               = 513,
  FieldValue              = 515,
  FieldValueScr           = 516,  // RFC internal: scrambled password field
  FieldIsSupl             = 517,  // obselete, remove if present

  TableObject             = 768,
  TableName               = 769,
  TableInfo               = 770,
  TableContent            = 771,
  TableCompr              = 772,  // RFC internal
  TableContLZ             = 773,  // RFC internal: Lempel-Ziv-compressed table rows
  TableEndLZ              = 774,  // RFC internal: Lempel-Ziv-compressed table rows
  TablePos                = 782,
  TablePointer            = 785,

  DeltaRequest              = 816,
  DeltaConfirm              = 817,
  DeltaLog                  = 818,
  DeltaLogMore              = 819,
  DeltaData                 = 820,
  DeltaFull                 = 821,
  DeltaWithdraw             = 822,
  DeltaTurnOff              = 823,

  Exception               = 1025,
  ErrorMessage            = 1026,
  SnapDump                = 1027,
  T100Key                 = 1028,
  SystMsgv1               = 1041,
  SystMsgv2               = 1042,
  SystMsgv3               = 1043,
  SystMsgv4               = 1044,
  SystMsgid               = 1045,
  SystMsgty               = 1046,
  SystMsgno               = 1047,
  CallStack               = 1048,

  TraceComp               = 1056,  // SAP internal: trace component used
  UseClassExceptions      = 1057,  // SAP internal: emission of class exceptions requested
  ClassExceptionInfo      = 1058,  // RFC internal: number of Class Exceptions in table export parameter
  ClassException          = 1059,  // RFC internal: Class Exception table structure
  ClassExceptionEnd       = 1060,  // RFC internal: end of Class Exception table

  Standard                = 1280,
  SessionInfo             = 1281,
  CallBack                = 1282,
  DebugStop               = 1283,
  ARFC_Agent              = 1284,

  EnableIsSupl            = 1298,  // RFC internal: set to '1' for ISO-8859-1 and unicode support
  ARFC_Agent_Off          = 1299,
  Dark_Session            = 1305,
  Uuid                    = 1300,

  RfcServerReset          = 1314,
  RfcServerResetDone      = 1315,

  Time                    = 1638,
  Double_Time             = 1639,

  Sso2Logon               = 1648,
  Sso2                    = 1649,
  X509Cert                = 1650,
  ExtIdData               = 1651,
  ExtIdType               = 1652,
  SNCWithoutSSO           = 1653,

  XMLParameter             = 15362,
  XMLData             = 15365,
  XMLComprData             = 15366,

  BasXmlInit = 16384,
  BasXmlSegment = 16385,
  BasXmlSegmentCompr = 16386,
  BasXmlFlush = 16387,
  BasXmlFinit = 16388,

  End                     = 65535;

}

create table JCMSSYNCREPORT (
    VC_SYNCNODEID varchar2(100),
    VC_REPORTTIME varchar2(30),
    VC_REPORTTYPE varchar2(20),
    VC_REPORTERRINFO clob,
    VC_ERRSTACKTTRACE varchar2(4000)
)

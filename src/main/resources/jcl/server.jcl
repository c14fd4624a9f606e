//%user%S JOB (ACCT),'DEBUG SERVER',CLASS=A,MSGCLASS=X,NOTIFY=%user%
//* Starts the debug server for the workstation plug-in.
//* %user%, %password%, %port% and %hostname% are filled in when the
//* job is submitted from the server view.
//SERVER   EXEC PGM=DBGSERV,REGION=0M,
//         PARM='PORT=%port%,HOST=%hostname%'
//STEPLIB  DD DISP=SHR,DSN=%user%.DEBUG.LOADLIB
//SYSPRINT DD SYSOUT=*

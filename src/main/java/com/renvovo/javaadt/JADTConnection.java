package com.renvovo.javaadt;

/**
* <p>This class is a representation of a Connection to the ADT and it's related functionality, such as conversion of results into Strings.
* <p>
* This class represents one Connection to the ADT - for each connection to the ADT there should exist a different instance of this class. The handle for a connection to the ADT is kept in myHandle; it is -1 while nothing is connected, and is set back to -1 after a successful TERM. By using the finalize method, TERM is called on an instance that is being disposed of while it still holds a handle.
* <p>
* A command to the ADT can be sent by way of callJADT. The concept of Maximum Buffer Size indicates how many bytes there must be at least for return values etc. - this is increased after the INIT command is carried out, using the GETRETURNSIZE command.
* <p>
* There exist two methods for callJADT, one is using the ADTResults class and the other is to use raw byte arrays supplied by the caller. The first method allocates buffers of the Maximum Buffer Size itself; with the second the caller is responsible for the buffer lengths. The MaxBufSize value can also be raised with the setMaxBufSize() method.
* 
* @see     com.renvovo.javaadt.ADTManager
* @see     com.renvovo.javaadt.ADTResults
*/
public class JADTConnection {

    private static final int    DEBUG = 0;

    private static final int    ADT_S_OK = 0;

    private static final int    ADT_E_MEMORY_ERROR = 1701;
    private static final int    ADT_E_INVALID_IMQL_SYNTAX = 1714;
    private static final int    ADT_S_EVALUATION = 1715;
    private static final int    ADT_E_INVALID_QUERY_SUPPLIED = 1752;
    private static final int    ADT_E_ARBITRATOR_MEMORY_ERROR = 1743;
    private static final int    ADT_E_JAVAADT_NULL_POINTER = 1772;

    /**
     * Floor for every buffer size. MaxBufSize starts here and setMaxBufSize only raises it.
     */
    private static final int    MinBufSize = 255;
    private        int          MaxBufSize = MinBufSize;
    /**
     * Five is both the reply buffer length and the width of each number in the GETRETURNSIZE
     * return.
     */
    private static final int    SIZE_REPLY_BUFFER = 5;

    /**
     * A one-element array lets CallADT store a handle that this object then sees, which a plain
     * long parameter could not. The value -1 means no connection is held.
     */
    private long[] myHandle     = new long[1];

    // The empty constructor for this class; no connection handle yet.
    public JADTConnection ()
        {
        super();
        myHandle[0]             = -1L;
        }

    /** 

     * <p>This method calls a command contained in String str_command on the ADT which results are written to the results_buffer parameter and the reply code to reply_buffer.
     * <p>
     * IMPORTANT: No check has been placed in this callJADT method to verify that the supplied buffers are large enough for the returns of the command. It is the duty of the user to verify this.
     * 
     * @param       str_command Command String being sent to the ADT
     * @param       results_buffer byte array with sufficient size to store the results the ADT may return
     * @param       reply_buffer byte array with sufficient size to store the reply code from the ADT
     * @return      the status code of the call
     * @see         com.renvovo.javaadt.ADTResults
     */
    public synchronized int callJADT(String str_command, byte[] results_buffer, byte[] reply_buffer)
        {
        // No native call is made for an empty command, which returns ADT_E_INVALID_QUERY_SUPPLIED,
        // or for a null or empty buffer, which returns ADT_E_JAVAADT_NULL_POINTER. Any Exception
        // from CallADT becomes ADT_E_ARBITRATOR_MEMORY_ERROR.
        int                 iErrorStatus = ADT_S_OK;

        if ( (null == str_command) || (0 == str_command.length())
            )
            iErrorStatus        = ADT_E_INVALID_QUERY_SUPPLIED;
        else if ( (null == results_buffer) || (0 == results_buffer.length) || (null == reply_buffer) || (0 == reply_buffer.length) )
            iErrorStatus        = ADT_E_JAVAADT_NULL_POINTER;
        else
            {
            try
                {
                iErrorStatus = CallADT(str_command, results_buffer, reply_buffer, myHandle);
                }
            catch (Exception call_adt_exception)
                {
                iErrorStatus = ADT_E_ARBITRATOR_MEMORY_ERROR;
                }

            // The handle is cleared only when the trimmed command is exactly the four letters
            // TERM, in any case, and the call returned ADT_S_OK. So "TERM " counts and "TERM()"
            // does not.
            String          strCommand = str_command.trim();
            if (4 == strCommand.length())
                {
                if ( (ADT_S_OK == iErrorStatus) && strCommand.equalsIgnoreCase("TERM") )
                    myHandle[0] = -1L;
                }

            // INIT matches on the first four characters, so any command starting with INIT
            // qualifies, and ADT_S_EVALUATION is accepted as well as ADT_S_OK. The GETRETURNSIZE
            // follow-up raises MaxBufSize for later calls. A failing status from it replaces the
            // returned status.
            if (strCommand.length() >= 4)
                {
                String      str_command_call = strCommand.substring(0,4);
                if ( ((ADT_S_OK == iErrorStatus) || (ADT_S_EVALUATION == iErrorStatus)) && str_command_call.equalsIgnoreCase("INIT") )
                    {
                    byte[]      InitReturnBuf      = new byte[MinBufSize];
                    byte[]      InitReply          = new byte[SIZE_REPLY_BUFFER];
                    if ( (null != InitReturnBuf) && (null != InitReply) )
                        {
                        int         i;
                        for (i=0; i<InitReturnBuf.length; i++)
                            InitReturnBuf[i] = 0;
                        for (i=0; i<InitReply.length; i++)
                            InitReply[i] = 0;

                        int         status = ADT_S_OK;
                        // If CallADT throws here, status stays ADT_S_OK. The zeroed buffer is then
                        // parsed, gives MinBufSize and leaves MaxBufSize unchanged; only the
                        // returned status carries ADT_E_ARBITRATOR_MEMORY_ERROR.
                        try
                            {
                            status = CallADT("GETRETURNSIZE", InitReturnBuf, InitReply, myHandle);
                            }
                        catch (Exception call_adt_exception)
                            {
                            iErrorStatus = ADT_E_ARBITRATOR_MEMORY_ERROR;
                            }

                        if (ADT_S_OK == status)
                            {
                            setMaxBufSize(interpretReturnSize(InitReturnBuf));
                            }
                        else
                            iErrorStatus = status;
                        }
                    else
                        iErrorStatus        = ADT_E_MEMORY_ERROR;
                    }
                }
            }

        // Return the status.
        return iErrorStatus;
        }

    /** 

     * <p>This method calls a command contained in str_command on the ADT and returns the buffer with the results in addition to a reply as an ADTResults object.
     * <p>
     * If no MaxBufSize has been determined yet (see ADT command INIT), it defaults to MinBufSize.
     * 
     * @param       str_command Command String being sent to the ADT
     * @return      the results of the call
     * @see         com.renvovo.javaadt.ADTResults
     */
    public synchronized ADTResults callJADT(String str_command)
        {
        // Buffers here are sized from MaxBufSize and zeroed by this method. The text before the
        // first zero byte becomes the result strings. An Exception from CallADT is reported inside
        // the results instead of being thrown.
        ADTResults         objResults = new ADTResults();
        int                iErrorStatus = ADT_S_OK;

        // If the command is null or empty there is no need to perform the call below.
        if ( (null == str_command) || (0 == str_command.length()) )
            {
            iErrorStatus        = ADT_E_INVALID_QUERY_SUPPLIED;
            objResults.setReplyCode(iErrorStatus);
            objResults.setReply(Integer.toString(iErrorStatus));
            }
        else
            {
            // Initialise the buffer size.
            int         iBufSize = MaxBufSize;
            // getCommand uppercases and cuts at the first space or '(', so "getnrecs(%,10)"
            // compares as "GETNRECS".
            String      str_command_trimmed = getCommand(str_command);

            // For cases where a higher *nrecords* is sent to GETNRECS(%,*), increase the size of the return buffer accordingly for the call.
            if (str_command_trimmed.equals("GETNRECS"))
                {
                int         i = getNumRecs(str_command);
                if (i > 0)
                    {
                    // Computed in long so that a large count cannot wrap around int. With 10
                    // records and MaxBufSize 255, this is 10 + 2550 = 2560 bytes. A size over
                    // Integer.MAX_VALUE becomes -1, which skips allocation and reports
                    // ADT_E_MEMORY_ERROR.
                    long        lBufSize = SIZE_REPLY_BUFFER * 2L + ((long) i * MaxBufSize);
                    iBufSize = (lBufSize <= Integer.MAX_VALUE) ? (int) lBufSize : -1;
                    }
                }

            // Initialise the return byte arrays.
            byte[]      ReturnBuf      = null;
            if (iBufSize > 0)
                {
                // An allocation the JVM cannot satisfy becomes ADT_E_MEMORY_ERROR instead of an
                // OutOfMemoryError.
                try
                    {
                    ReturnBuf = new byte[iBufSize];
                    }
                catch (OutOfMemoryError out_of_memory_error)
                    {
                    ReturnBuf = null;
                    }
                }
            byte[]      Reply          = new byte[SIZE_REPLY_BUFFER];
            if ( (null == ReturnBuf) || (0 == ReturnBuf.length) || (null == Reply) || (0 == Reply.length) )
                {
                iErrorStatus        = ADT_E_MEMORY_ERROR;
                objResults.setReplyCode(iErrorStatus);
                objResults.setReply(Integer.toString(iErrorStatus));
                }
            else
                {
                // Zero the buffers.
                int         i;
                for (i=0; i<ReturnBuf.length; i++)
                    ReturnBuf[i] = 0;
                for (i=0; i<Reply.length; i++)
                    Reply[i] = 0;

                // Call the command.
                try
                    {
                    iErrorStatus    = CallADT(str_command, ReturnBuf, Reply, myHandle);

                    // If no zero byte is found, the whole buffer is used. The bytes are decoded
                    // with the platform default charset.
                    int         iReturnArrayLength = ReturnBuf.length;
                    for (i=0; i<ReturnBuf.length; i++)
                        {
                        if (0 == ReturnBuf[i])
                            {
                            iReturnArrayLength = i;
                            i = ReturnBuf.length;   // Exit the for loop at the first terminating zero.
                            }
                        }
                    objResults.setReturn(new String(ReturnBuf, 0, iReturnArrayLength));

                    int         iReplyArrayLength = Reply.length;
                    for (i=0; i<Reply.length; i++)
                        {
                        if (0 == Reply[i])
                            {
                            iReplyArrayLength = i;
                            i = Reply.length;   // Exit the for loop at the first terminating zero.
                            }
                        }
                    objResults.setReply(new String(Reply, 0, iReplyArrayLength));
                    objResults.setReplyCode(iErrorStatus);

                    // The same TERM rule as the byte-array form applies: the trimmed command must
                    // be exactly TERM and the call must return ADT_S_OK.
                    String      strCommand = str_command.trim();
                    if (4 == strCommand.length())
                        {
                        if ( (ADT_S_OK == iErrorStatus) && strCommand.equalsIgnoreCase("TERM") )
                            myHandle[0] = -1L;
                        }
                    }
                catch (Exception exception)
                    {
                    iErrorStatus    = ADT_E_ARBITRATOR_MEMORY_ERROR;
                    objResults.setReturn("");
                    objResults.setReply(Integer.toString(ADT_E_ARBITRATOR_MEMORY_ERROR));
                    objResults.setReplyCode(ADT_E_ARBITRATOR_MEMORY_ERROR);
                    }

                // If the command is INIT (or a successful SELECT), call GETRETURNSIZE too so that the MaxBufSize can be raised for this connection.
                if ( (ADT_S_EVALUATION == iErrorStatus) && str_command_trimmed.equals("INIT") ||
                        ( (ADT_S_OK == iErrorStatus) && (str_command_trimmed.equals("INIT") || str_command_trimmed.equals("SELECT")) )
                    )
                    {
                    byte[]      InitReturnBuf      = new byte[MinBufSize];
                    byte[]      InitReply          = new byte[SIZE_REPLY_BUFFER];
                    if ( (null != InitReturnBuf) && (null != InitReply) )
                        {
                        for (i=0; i<InitReturnBuf.length; i++)
                            InitReturnBuf[i] = 0;
                        for (i=0; i<InitReply.length; i++)
                            InitReply[i] = 0;

                        int         status = ADT_S_OK;
                        try
                            {
                            status = CallADT("GETRETURNSIZE", InitReturnBuf, InitReply, myHandle);
                            }
                        catch (Exception call_adt_exception)
                            {
                            status = ADT_E_ARBITRATOR_MEMORY_ERROR;
                            }

                        // If status is OK going in to retrieve and interpret the Return Size data.
                        if (ADT_S_OK == status)
                            {
                            setMaxBufSize(interpretReturnSize(InitReturnBuf));
                            }
                        // Else set error code and return normal ADTResults items.
                        else
                            {
                            // A failing GETRETURNSIZE overwrites the original command's results
                            // with an empty return and its own status as both reply text and reply
                            // code.
                            objResults.setReturn("");
                            objResults.setReplyCode(status);
                            objResults.setReply(Integer.toString(status));
                            }
                        }
                    else
                        {
                        iErrorStatus        = ADT_E_MEMORY_ERROR;
                        }
                    }
                }
            }

        // Return the results.
        return objResults;
        }

    /**
    
     * <p>This method takes in a byte array which is supposedly the InitReturnBuf within callJADT, which would have brought back the maximum return size (MaxBufSize) required. It will interpret the bytes in the array for the maximum number of bytes which could be needed for a return string. It can contain up to three numbers of five characters each, and the maximum of the three (but at least MinBufSize) will then be returned.
     
     * @param       buf a byte array, supposedly the GETRETURNSIZE return buffer.
     * @return      maximum_size an int representing the largest amount of bytes required for a return to the Java ADT.
     */
    public int                  interpretReturnSize(byte[] buf)
        {
        // Reads up to three five-character decimal fields from the start of buf and returns the
        // largest. A missing field stops the scan, and one that does not parse counts as 0.
        // Trailing zero bytes decode to characters that do not parse. For "003000120000050" the
        // fields are 300, 1200 and 50, so the result is 1200. The result is never below
        // MinBufSize.
        int     maximum_size = MinBufSize;
        if ( (null != buf) && (buf.length > 0) )
            {
            String              strReturnSize = new String(buf);
            if ( (null != strReturnSize) && (strReturnSize.length() > 0) )
                {
                int             iIndexFrom = 0, val = 0;
                String          strSegment = "";
                if (strReturnSize.length() >= iIndexFrom + SIZE_REPLY_BUFFER)
                    {
                    strSegment          = strReturnSize.substring(iIndexFrom,iIndexFrom+SIZE_REPLY_BUFFER);
                    try
                        {
                        val             = java.lang.Integer.parseInt(strSegment);
                        }
                    catch (java.lang.NumberFormatException number_format_exception)
                        {
                        val             = 0;
                        }
                    maximum_size    = val > MinBufSize ? val : MinBufSize;
                    iIndexFrom      += SIZE_REPLY_BUFFER;
                    if (strReturnSize.length() >= iIndexFrom + SIZE_REPLY_BUFFER)
                        {
                        strSegment          = strReturnSize.substring(iIndexFrom,iIndexFrom+SIZE_REPLY_BUFFER);
                        int             iSecondSize = 0;
                        try
                            {
                            iSecondSize     = java.lang.Integer.parseInt(strSegment);
                            }
                        catch (java.lang.NumberFormatException number_format_exception)
                            {
                            iSecondSize     = 0;
                            }
                        maximum_size    = iSecondSize > maximum_size ? iSecondSize : maximum_size;
                        iIndexFrom      += SIZE_REPLY_BUFFER;
                        if (strReturnSize.length() >= iIndexFrom + SIZE_REPLY_BUFFER)
                            {
                            strSegment          = strReturnSize.substring(iIndexFrom,iIndexFrom+SIZE_REPLY_BUFFER);
                            int             iThirdSize = 0;
                            try
                                {
                                iThirdSize      = java.lang.Integer.parseInt(strSegment);
                                }
                            catch (java.lang.NumberFormatException number_format_exception)
                                {
                                iThirdSize      = 0;
                                }
                            maximum_size    = iThirdSize > maximum_size ? iThirdSize : maximum_size;
                            }
                        }
                    }
                }
            }

        // Return the largest size found.
        return maximum_size;
        }

    /**
    
     * <p> This function takes a query and returns the command. The command is returned in uppercase and ends before the first space or opening bracket.
     
     * @param       query a String which is supposed to contain the IMQL query provided.
     * @return      a string containing the command extracted from the query input.
     */
    public String               getCommand(String query)
        {
        // The command ends at the earliest space or '(' that is not the first character. With
        // neither, the whole trimmed uppercase query is returned, and null or blank input gives
        // "". For example, "select x(1)" gives "SELECT".
        String          strCommand = "";
        if ( (null != query) && (query.length() > 0) )
            {
            String          strQuery = query.trim().toUpperCase();
            if (strQuery.length() > 0)
                {
                int             index = strQuery.indexOf(' ');
                int             index2 = strQuery.indexOf('(');
                int     target;
                if (index > 0)
                    target = (index2 > 0) ? (index2 < index ? index2 : index) : index;
                else
                    target = index2;    // This could've been -1, so if characters don't exist command will be assigned whole query.
                if (target > 0)
                    strCommand = strQuery.substring(0,target);
                else
                    strCommand = strQuery;
                }
            }
        return strCommand;
        }

    /**
    
     * <p> This function takes a query containing a GETNRECS command and returns the number of records it's trying to return, taken from after the comma inside the brackets.
     
     * @param       query a String which is supposed to contain the IMQL query provided.
     * @return      the number of records requested, or 1 if none could be found.
     */
    public int                  getNumRecs(String query)
        {
        // Takes the text between the first '(' and the last ')', then everything after its first
        // comma; "GETNRECS(%,20)" gives 20. Only a positive count replaces the default of 1, and
        // one that does not parse counts as 0. A comma directly after '(' is not accepted.
        int          iRecs = 1;
        if ( (null != query) && (query.length() > 0) )
            {
            String          str_query = query.trim().toUpperCase();
            if (str_query.length() > 0)
                {
                int         iIndexBracket = str_query.indexOf('(');
                int         iIndexEndBracket = str_query.lastIndexOf(')');
                if ( (iIndexBracket > 0) && (iIndexEndBracket > iIndexBracket) )
                    {
                    String          strValues = str_query.substring(iIndexBracket+1, iIndexEndBracket);
                    int             iIndexVirgule = strValues.indexOf(',');
                    if (iIndexVirgule > 0)
                        {
                        String      strNRecs = strValues.substring(iIndexVirgule+1);
                        if (strNRecs.trim().length() > 0)
                            {
                            int         iNRecs = 0;
                            try
                                {
                                iNRecs      = Integer.parseInt(strNRecs.trim());
                                }
                            catch (java.lang.NumberFormatException number_format_exception)
                                {
                                iNRecs      = 0;
                                }
                            if (iNRecs > 0)
                                iRecs = iNRecs;
                            }
                        }
                    }
                }
            }
        return iRecs;
    }

    /**
     * Only ever raises the size, so a smaller GETRETURNSIZE answer never shrinks buffers sized
     * from an earlier one. It is synchronized on the instance, like both callJADT methods.
     */
    public synchronized void    setMaxBufSize(int buf_size)
        {
        if (buf_size > MaxBufSize)
            MaxBufSize = buf_size;
        }

    public synchronized int     getMaxBufSize()
        {
        return MaxBufSize;
        }

    /**
     * TERM is sent only while a handle is held, using a buffer of the current MaxBufSize. The
     * handle is reset whatever status TERM returns, unless CallADT throws.
     */
    @Override
    protected void              finalize() throws Exception
        {
        if (-1L != myHandle[0])
            {
            byte[]      ReturnBuf      = new byte[getMaxBufSize()];
            byte[]      Reply          = new byte[SIZE_REPLY_BUFFER];
            if ( (null == ReturnBuf) || (0 == ReturnBuf.length) || (null == Reply) || (0 == Reply.length) )
                {
                throw new java.lang.Exception("Memory error finalizing instance to call TERM");
                }
            else
                {
                int         i;
                for (i=0; i<ReturnBuf.length; i++)
                    ReturnBuf[i] = 0;
                for (i=0; i<Reply.length; i++)
                    Reply[i] = 0;

                try
                    {
                    CallADT("TERM", ReturnBuf, Reply, myHandle);
                    myHandle[0] = -1L;
                    }
                catch (Exception term_exception)
                    {
                    throw new java.lang.Exception("Exception calling TERM on ADT: " + term_exception.getMessage(), term_exception);
                    }
                }
            }
        }

    private native int          CallADT(String str_command, byte[] return_buffer, byte[] reply, long[] output_handle);
}

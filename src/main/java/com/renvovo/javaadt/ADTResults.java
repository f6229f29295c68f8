/*
 * Holds the outcome of one command as a return string, a reply string and an integer reply code.
 * The setters store null as an empty string, so the getters and getReturnLength never meet null.
 * getReturnSubstring clamps its end index to the stored text.
 */
package com.renvovo.javaadt;

public class ADTResults {

    private String              strReturn = "";
    private String              strReply = "";
    private int                 ReplyCode = 0;

    public ADTResults()
        {
        super();
        }

    public void                 setReturn(String str_return)
        {
        if (null != str_return)
            strReturn = new String(str_return);
        else
            {
            strReturn = "";
        }
    }

    public void                 setReply(String str_reply)
        {
        if (null != str_reply)
            strReply = new String(str_reply);
        else
            {
            strReply = "";
        }
    }

    public void                 setReplyCode(int reply_code)
        {
        ReplyCode = reply_code;
        }

    public String               getReturn()
        {
        if (null != strReturn)
            return strReturn;
        else
            return "";
        }

    public String               getReply()
        {
        if (null != strReply)
            return strReply;
        else
            return "";
        }

    public int                  getReplyCode()
        {
        return ReplyCode;
        }

    /**
     * Counts the UTF-16 chars of the stored return, giving 0 if no return was set.
     */
    public int                  getReturnLength()
        {
        int         size = 0;
        if (null != strReturn)
            size = strReturn.length();
        return size;
        }

    public String               getReturnSubstring(int start_index, int end_index)
        {
        String      substring = "";
        // With a return of "ABCDE", (1,3) gives "BC" and (1,10) clamps to "BCDE". A start index of
        // 5 or more gives an empty string.
        if (start_index < strReturn.length())
            {
            if (end_index < strReturn.length())
                substring = strReturn.substring(start_index,end_index);
            else
                substring = strReturn.substring(start_index);
            }
        return substring;
        }
}

/*
 * Checked exception for producer failures and missing configuration; the MsgError constructor
 * builds its text as origin, a colon and space, then the error message.
 */
package com.norvadex.msg.appmsg;

public class ProducerException
extends Exception
{
    public ProducerException(String msg)
    {
        super(msg);
    }

    public ProducerException(MsgError error)
    {
        super(error.getOrigin() + ": " + error.getMessage());
    }

    public ProducerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public ProducerException(Throwable cause)
    {
        super(cause);
    }

	private static final long serialVersionUID = 1L;
}

/*
 * Holds one row of recall status: the group, a user name, a member name, a status code and a time.
 * A row is built in one constructor and exposed through getters and setters, and RecallStatus
 * receives a list of them from the database.
 */
package com.obvavio.cclib;

import java.util.Date;

public class RecallStatusRowItem
{
    /**
     * Status codes kept in the status field: -1 unknown, 0 success, 1 failed. The class does not
     * check that a stored value is one of these.
     */
    public static final int STATUS_UNKNOWN=-1;
    public static final int STATUS_SUCCESS=0;
    public static final int STATUS_FAILED=1;
    private String grpUserName;
    private String user_name;
    private String member_name;
    private int status;
    private Date time;

    /**
     * Stores the arguments as given. user_name has a getter but no setter, so it is fixed after
     * construction.
     */
    public RecallStatusRowItem(String grpUserName, String user_name, String member_name, int status, Date time)
    {
        this.grpUserName=grpUserName;
        this.user_name=user_name;
        this.member_name=member_name;
        this.status=status;
        this.time=time;
    }

    public String getGrpUserName()
    {
        return grpUserName;
    }

    public void setGrpUserName(String grpUserName)
    {
        this.grpUserName=grpUserName;
    }

    public String getUser_name()
    {
        return user_name;
    }

    public String getMember_name()
    {
        return member_name;
    }

    public void setMember_name(String member_name)
    {
        this.member_name=member_name;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status=status;
    }

    public Date getTime()
    {
        return time;
    }

    public void setTime(Date time)
    {
        this.time=time;
    }
}

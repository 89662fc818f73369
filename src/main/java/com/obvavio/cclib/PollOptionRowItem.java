/*
 * Holds one poll option's display data: the option text, like and dislike counts, and the user's
 * choice. These are read and written through plain getters and setters.
 */
package com.obvavio.cclib;

public class PollOptionRowItem
{
    private long msgID;
    private int pollID;
    private String pollOption;
    private int likesCount;
    private int dislikesCount;
    private boolean isMySelectedOption;//whether he has voted for this one
    /**
     * Stored and returned as given; no range is enforced here.
     */
    private int myChoice;

    public PollOptionRowItem(long msgID, int pollID, String pollOption)
    {
    }

    /**
     * Leaves the counts and the choice at 0 and the option text null until the setters are called.
     */
    public PollOptionRowItem()
    {

    }


    public String getPollOption() {
        return pollOption;
    }

    public void setPollOption(String pollOption) {
        this.pollOption = pollOption;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getDislikesCount() {
        return dislikesCount;
    }

    public void setDislikesCount(int dislikesCount) {
        this.dislikesCount = dislikesCount;
    }
    public void setMySelectedOption(boolean isSet)
    {
        this.isMySelectedOption=isSet;
    }
    public int getMyChoice()
    {
        return myChoice;
    }

    public void setMyChoice(int myChoice)
    {
        this.myChoice = myChoice;
    }
}

package com.teltedex.cestos2.utils;

/*
 * Container object for a winner's results
 */
public class Winner
{
    
    /**
     * Plain data holder; every field defaults to 0 until assigned.
     */
    public int place;
    public int score;

    public int userId;
    public int coins;
    public int xp;
}

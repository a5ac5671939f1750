/*
 * Plain mutable holder of account fields; freeModels starts as an empty array, so it is never null
 * unless a caller sets it so.
 */
package com.obrera.library.model;

import java.util.Date;

/**
 * The signed-in account; kept in preferences by UserManager, not in the database.
 */
public class User {
    public long id;
    public String hash;
    public String name;
    public String email;
    public String image;
    public int paidSnapshots;
    public int paidDays;
    public Date paidFrom;
    public String[] freeModels = new String[0];
}

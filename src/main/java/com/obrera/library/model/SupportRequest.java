/*
 * Stored as an ActiveAndroid Model row; the annotated fields map to the description, type and
 * email columns, and Model supplies the row id.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A support request waiting to be posted; type is the 1-based position in SupportRequestManager.getTypes().
 */
public class SupportRequest extends Model {
    @Column(name = "description")
    public String description;
    @Column(name = "type")
    public int type;
    @Column(name = "email")
    public String email;
}

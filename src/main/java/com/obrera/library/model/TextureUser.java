/*
 * An ActiveAndroid row linking an owner's user id to a texture name and an image path; Model
 * supplies the row id and persistence.
 */
package com.obrera.library.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

/**
 * A texture of the user's own: its texture name ("ut/..."), and the image file it shows.
 */
public class TextureUser extends Model {
    @Column(name = "user_id")
    public long userId;
    @Column(name = "name")
    public String name;
    @Column(name = "path")
    public String path;
}

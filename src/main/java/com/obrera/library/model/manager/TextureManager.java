/*
 * Resolves texture names to Texture objects and loads or exports their images, merging the
 * built-in catalog with the signed-in user's textures. The user list is a cache:
 * synchronizeTexturesUser fills it and clear empties it. Every lookup checks that cache first,
 * under a lock on the list, before asking BuiltInDataManager. Built-in images are found through
 * HelperMaterials' MaterialInfo and loaded from the data files through ImageManager, while a user
 * texture's diffuse image is read from its own file path. getInstance gives static access to the
 * last created instance.
 */
package com.obrera.library.model.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.TextureUser;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.builtin.DataManager;
import com.obrera.library.model.manager.builtin.HelperMaterials;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.utility.RxUtils;

import dagger.Lazy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;

/**
 * Textures of the built-in data and the user's own ("ut/..." names, rows of TextureUser), and
 * their images: the data files "textures/&lt;MaterialInfo image path&gt;", or the user's image file.
 */
@Singleton
public class TextureManager {

    /**
     * Marks what a material editor can show as a texture: a texture or a group of them.
     */
    public interface TextureSource {}

    public static final String TEXTURE_GRID_3D = "grid_3d";

    /**
     * Group name of the user's textures, and the group of every Texture built by
     * createUserTexture.
     */
    private static final String GROUP_USER = "ut";
    private static TextureManager instance = null;

    private final Application application;
    private final BuiltInDataManager builtInDataManager;
    private final ImageManager imageManager;
    private final Lazy<HelperMaterials> helperMaterials;
    private final Lazy<DataManager> dataManager;
    private final Lazy<UserManager> userManager;
    /**
     * getTextures compares by identity, so only this instance lists the user textures.
     */
    private final TextureGroup groupUser = new TextureGroup(GROUP_USER, R.string.textures_user);
    /**
     * Returned by getTextureCreateUserTexture. Its name is just the group prefix plus a slash.
     */
    private final Texture textureCreateUser = new Texture(GROUP_USER + "/", 0xFFFFFFFF, 1f, GROUP_USER);
    /**
     * Guarded by synchronizing on the list itself; every read and write below takes that lock.
     */
    private final List<TextureUser> texturesUser = new ArrayList<>();

    @Inject
    public TextureManager(Application application, BuiltInDataManager builtInDataManager, ImageManager imageManager, Lazy<HelperMaterials> helperMaterials, Lazy<DataManager> dataManager, Lazy<UserManager> userManager) {
        this.application = application;
        this.builtInDataManager = builtInDataManager;
        this.imageManager = imageManager;
        this.helperMaterials = helperMaterials;
        this.dataManager = dataManager;
        this.userManager = userManager;
        instance = this;
    }

    public static TextureManager getInstance() {
        return instance != null ? instance : Application.get(TextureManager.class);
    }

    public void clear() {
        synchronized (texturesUser) {
            texturesUser.clear();
        }
    }

    /**
     * Reloads the signed-in user's own textures from the database; emits once when done.
     */
    public Observable<Void> synchronizeTexturesUser() {
        return RxUtils.background(subscriber -> {
            // The query runs outside the lock, so readers see the old list until the swap below
            // replaces it in one locked step.
            List<TextureUser> list = new Select().from(TextureUser.class).where("user_id = ?", UserManager.getUserId(userManager.get().getLoggedIn())).execute();
            synchronized (texturesUser) {
                texturesUser.clear();
                texturesUser.addAll(list);
            }
            subscriber.onNext(null);
            subscriber.onCompleted();
        });
    }

    public Texture get(String name) {
        TextureUser user = getUser(name);
        // A user texture with the same name as a built-in one takes precedence.
        return user != null ? createUserTexture(user) : builtInDataManager.getTexture(name);
    }

    public TextureGroup[] getTextureGroups(boolean includePaint) {
        return builtInDataManager.getTextureGroups(includePaint);
    }

    public Texture[] getTextures(TextureGroup group, boolean onlyBuiltIn) {
        // Identity check against groupUser; every other group goes to the built-in data with
        // onlyBuiltIn passed through.
        return group == groupUser ? getTexturesUser() : builtInDataManager.getTextures(group, onlyBuiltIn);
    }

    public Texture[] getTexturesUser() {
        synchronized (texturesUser) {
            Texture[] list = new Texture[texturesUser.size()];
            for (int i = 0; i < list.length; i++) {
                // New Texture objects are built on each call, all white with factor 1 in the user
                // group, so two calls give distinct objects.
                list[i] = createUserTexture(texturesUser.get(i));
            }
            return list;
        }
    }

    public TextureGroup getTextureGroupOfUserTextures() {
        return groupUser;
    }

    public Texture getTextureCreateUserTexture() {
        return textureCreateUser;
    }

    /**
     * Null for the user's own textures, which have a plain image only.
     */
    public MaterialInfo getMaterialInfo(Texture texture) {
        // Decides by name through BuiltInDataManager, not through the cached user list.
        return texture == null || builtInDataManager.getIsUserTexture(texture.name) ? null : helperMaterials.get().getMaterialInfo(texture.name);
    }

    public void getBitmap(Texture texture, String field, BitmapTarget target) {
        load(texture, field, null, target);
    }

    /**
     * A group shows its first texture.
     */
    public void getBitmap(TextureSource source, String field, int size, BitmapTarget target) {
        Texture texture = null;
        if (source instanceof TextureGroup) {
            // Only built-in textures of the group are considered. An empty group gives null, and
            // load then reports a missing image.
            Texture[] list = getTextures((TextureGroup) source, true);
            texture = list.length > 0 ? list[0] : null;
        } else if (source instanceof Texture) {
            texture = (Texture) source;
        }
        load(texture, field, size, target);
    }

    /**
     * Writes the texture's image of the field as PNG: null when the texture has no such image,
     * false when it could not be read or written.
     */
    public Boolean saveToFile(Texture texture, String field, File file) {
        TextureUser user = texture == null ? null : getUser(texture.name);
        // A user texture has only its diffuse image, at its file path; other fields give null.
        // Built-in paths are looked up with no size.
        String path = user != null ? (MaterialInfo.FIELD_DIFFUSE.equals(field) ? user.path : null) : getImagePath(texture, field, null);
        if (path == null) {
            return null;
        }
        try {
            InputStream input;
            if (user != null) {
                input = new FileInputStream(path);
            } else {
                Pair<Integer, String> source = dataManager.get().getImageLoadingInfo(path);
                // DataManager answers with a source kind and a location: kind 1 is read as a plain
                // file, and any other kind is opened from the bundled assets.
                input = source.first == 1 ? new FileInputStream(source.second) : application.getAssets().open(source.second);
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(input);
            } finally {
                // Closed right after decoding, even when decoding throws.
                input.close();
            }
            if (bitmap == null) {
                // Undecodable data gives false rather than null, keeping null for "no such image".
                return false;
            }
            try (OutputStream output = new FileOutputStream(file)) {
                // The bitmap is recycled after compressing whether or not the write succeeded. Any
                // exception, including one from opening the output file, becomes false.
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            } finally {
                bitmap.recycle();
            }
        } catch (Throwable e) {
            return false;
        }
    }

    private void load(Texture texture, String field, Integer size, BitmapTarget target) {
        // A null size becomes 0 for both sides of the ImageManager request, while getImagePath
        // still gets null.
        int side = size == null ? 0 : size;
        TextureUser user = texture == null ? null : getUser(texture.name);
        // A user texture's other fields fall through to a null path and reach the error branch
        // below.
        if (user != null && MaterialInfo.FIELD_DIFFUSE.equals(field)) {
            imageManager.getFromFile(user.path, side, side, target, 1L);
            return;
        }
        String path = user == null ? getImagePath(texture, field, size) : null;
        if (path == null) {
            // A missing image is reported to the target as a FileNotFoundException instead of
            // being thrown, so the target always gets a result.
            target.setResult(null, new FileNotFoundException("No " + field + " image for texture " + (texture == null ? null : texture.name)));
        } else {
            imageManager.getFromDataManager(path, side, side, target, 1L);
        }
    }

    private String getImagePath(Texture texture, String field, Integer size) {
        MaterialInfo info = getMaterialInfo(texture);
        // Sizes up to IMAGE_SIZE_NORMAL pick the normal image and any larger size picks
        // IMAGE_SIZE_BIG; a null size passes null.
        String path = info == null ? null : info.getImagePath(info.getField(field), size == null ? null : size <= MaterialInfo.IMAGE_SIZE_NORMAL ? MaterialInfo.IMAGE_SIZE_NORMAL : MaterialInfo.IMAGE_SIZE_BIG);
        return path == null ? null : "textures/" + path;
    }

    private TextureUser getUser(String name) {
        synchronized (texturesUser) {
            for (TextureUser texture : texturesUser) {
                // Linear scan by name under the list lock; the first match is returned.
                if (texture.name.equals(name)) {
                    return texture;
                }
            }
        }
        return null;
    }

    private Texture createUserTexture(TextureUser texture) {
        // Only the row's name is kept.
        return new Texture(texture.name, 0xFFFFFFFF, 1f, GROUP_USER);
    }
}

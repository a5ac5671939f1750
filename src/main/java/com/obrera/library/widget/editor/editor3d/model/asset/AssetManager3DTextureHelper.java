/*
 * Turns item textures and an environment cubemap into libGDX GL objects for a 3D editor.
 * loadTexture fetches a bitmap by texture name through TextureManager and parks it in map.
 * createTexture later uploads it to GL, caches it in mapLoaded and records it in listTextures so
 * that clear can dispose it. The textureProvider calls createTexture while a material is
 * converted. setupBackground loads six pixmaps, and setup turns them into a Cubemap. One lock
 * guards the maps, the list and the two states, and the stopping flags of those states end the
 * busy-wait loops early.
 */
package com.obrera.library.widget.editor.editor3d.model.asset;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.badlogic.gdx.graphics.Cubemap;
import com.badlogic.gdx.graphics.CubemapData;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.utils.TextureProvider;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.manager.ImageManager;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetEmpty;
import com.obrera.library.widget.editor.editor3d.model.LoadingState;
import com.obrera.library.widget.editor.editor3d.model.Material3D;

import dagger.Lazy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
class AssetManager3DTextureHelper {
	@Inject
	protected Lazy<AssetManager3D> manager;
	@Inject
	protected ImageManager imageManager;
	@Inject
	protected LogRecordManager logRecordManager;

	/**
	 * Holds bitmaps that were fetched but not yet uploaded, keyed by texture name, and
	 * createTexture removes each entry as it uploads it.
	 */
	private final Map<String, BitmapTarget> map = new HashMap<>();
	/**
	 * Caches uploaded textures by name, so a name shared by several materials maps to a single GL
	 * texture.
	 */
	private final Map<String, Texture> mapLoaded = new HashMap<>();
	private final TextureProvider textureProvider = new TextureProvider() {
		@Override
		public Texture load(String fileName) {
			// The file name is ignored, and the texture comes from the material set most recently
			// by createMaterial or setMaterial.
			return AssetManager3DTextureHelper.this.material != null ? AssetManager3DTextureHelper.this.createTexture(AssetManager3DTextureHelper.this.material.texture) : null;
		}
	};
    private final Object lock = new Object();

	private final List<Texture> listTextures = new ArrayList<>();
	private Cubemap cubemap = null;
	private Pixmap[] cubemapPixmaps = null;
	private ItemMaterial material = null;

	private LoadingState loaderState = null;
	void setLoaderState(LoadingState state){
		synchronized (lock) {
			this.loaderState = state;
		}
	}

	private LoadingState editorState = null;
	void setEditorState(LoadingState state){
		synchronized (lock) {
			this.editorState = state;
		}
	}

	void loadTextures(ItemMaterial[] materials) {
		if (materials != null) {
			for (ItemMaterial material : materials) {
				loadTexture(material);
            }
		}
	}

	void loadTexture(ItemMaterial material) {
		if (material != null) {
			loadTexture(material.texture);
		}
	}

	void loadTexture(com.obrera.library.model.Texture texture) {
        synchronized (lock) {
            if (texture == null || !canContinueLoading()) {
                return;
            }

            // A name already fetched or uploaded is skipped, so duplicate materials trigger only
            // one fetch.
            if (map.containsKey(texture.name) || mapLoaded.containsKey(texture.name)) {
                return;
            }
        }

		final BitmapTarget target = new BitmapTargetEmpty(true);

		TextureManager.getInstance().getBitmap(texture, "diffuse", target);

		// The lock is not held while spinning, so another thread can set a stopping state and end
		// the wait.
		while (!target.isLoaded() && canContinueLoading()) {
			Thread.yield();
		}

        synchronized (lock) {
            // A bitmap that finishes after loading was stopped is not stored.
            if (canContinueLoading()) {
                map.put(texture.name, target);
            }
        }
	}

	private boolean canContinueLoading(){
		// Loading may go on only if loaderState is null or not stopping, and editorState is set
		// and not stopping. Example: loaderState null and editorState not stopping gives true,
		// while editorState null gives false.
		return (loaderState == null || !loaderState.getStopping()) && editorState != null && !editorState.getStopping();
	}

	Material3D createMaterial(Item item, ItemMaterial material) {
		// The field must be set before the call, because the provider reads it during
		// createMaterial3D.
		this.material = material;
		return material.createMaterial3D(item, textureProvider);
	}

	void setMaterial(Item item, Material dst, ItemMaterial src) {
		this.material = src;
		src.setToMaterial3D(item, dst, textureProvider);
	}
	Texture createTexture(com.obrera.library.model.Texture texture) {
		if (texture == null) {
			return null;
		}

		synchronized (lock) {
		if (mapLoaded.containsKey(texture.name)) {
			return mapLoaded.get(texture.name);
		}
		
		if (!map.containsKey(texture.name)) {
			// Example: with no fetched entry, a caller gets null while loading can continue, and a
			// 4x4 placeholder once it has stopped.
			return canContinueLoading() ? null : createEmptyTexture();
		}

		final BitmapTarget target = map.remove(texture.name);
		// The GL calls made by this upload need a current GL context on the calling thread.
		final Texture result = createTexture(target.getBitmap());
		mapLoaded.put(texture.name, result);
        target.dispose();

		return result;
		}
	}

    void clearTemporary() {
        synchronized (lock) {
            map.clear();
        }
    }

	void clear() {
		final Texture[] list;

        synchronized (lock) {
            // The list is copied under the lock so that the dispose calls run outside it.
            list = listTextures.toArray(new Texture[listTextures.size()]);
        }

		for (Texture texture : list) {
			texture.dispose();
		}

		if (cubemap != null) {
			cubemap.dispose();
			cubemap = null;
		}

        synchronized (lock) {
            listTextures.clear();
            mapLoaded.clear();
        }
		clearTemporary();
	}
	
	private Texture createEmptyTexture() {
		return new Texture(4, 4, Pixmap.Format.RGB565);
	}

	private Texture createTexture(Bitmap bitmap) {
		if (bitmap == null) {
            return createEmptyTexture();
		}

        // Only ARGB_8888 bitmaps are accepted, and any other config throws instead of being
        // converted.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new RuntimeException("Can load only ARGB_8888");
        }

        // The texture is allocated at the bitmap's size to get a GL handle, and texImage2D then
        // fills level 0 from the bitmap.
        final Texture texture = new Texture(bitmap.getWidth(), bitmap.getHeight(), Pixmap.Format.RGBA8888);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // Mipmaps are generated so that the MipMapLinearLinear minification filter has levels to
        // sample.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);

        texture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        //noinspection ResourceType
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        synchronized (lock) {
            listTextures.add(texture);
        }

		return texture;
	}

	Cubemap getEnvironmentMap(){
		return cubemap;
	}

	void setupBackground(){
		// The order px, nx, py, ny, pz, nz matches the positive/negative X, Y, Z order of the
		// Cubemap constructor, and any entry may be null.
		cubemapPixmaps = new Pixmap[]{
				loadPixmap("px"),
				loadPixmap("nx"),
				loadPixmap("py"),
				loadPixmap("ny"),
				loadPixmap("pz"),
				loadPixmap("nz"),
		};
	}

	void setup(){
		// ok stays true only when the pixmap array exists and all six sides loaded.
		boolean ok = cubemapPixmaps != null;

		if (ok) {
			for (final Pixmap cubemapPixmap : cubemapPixmaps) {
				ok &= cubemapPixmap != null;
			}

			// a missing side makes the cubemap unusable, release the loaded ones
			if (!ok) {
				for (final Pixmap cubemapPixmap : cubemapPixmaps) {
					if (cubemapPixmap != null) {
						cubemapPixmap.dispose();
					}
				}
			}
		}

		if (ok) {
			// false turns off mipmaps, and the load override forces linear filters and selects
			// texture unit 3 before uploading.
			cubemap = new Cubemap(cubemapPixmaps[0], cubemapPixmaps[1], cubemapPixmaps[2], cubemapPixmaps[3], cubemapPixmaps[4], cubemapPixmaps[5], false) {
				@Override
				public void load(CubemapData data) {
					this.minFilter = Texture.TextureFilter.Linear;
					this.magFilter = Texture.TextureFilter.Linear;

					GLES20.glActiveTexture(GLES20.GL_TEXTURE3);

					super.load(data);
				}
			};


		} else if (cubemap != null) {
			cubemap.dispose();
			cubemap = null;
		}

		cubemapPixmaps = null;
	}

	private Pixmap loadPixmap(String name){
		Pixmap pixmap = null;

        final BitmapTargetEmpty target = new BitmapTargetEmpty(true);

        imageManager.getFromAsset("datafile/environmentmap/" + name + ".webp", 0, 0, target, 1L);

        // If loading stops during the wait, the target is released and null is returned, so setup
        // treats that side as missing.
        while (!target.isLoaded()){
            if (!canContinueLoading()){
                target.dispose();
                return null;
            }
            Thread.yield();
        }

		Bitmap bitmap = target.getBitmap();
		try {

			if (bitmap == null) {
				// The wait is extended by up to 120 × 25 ms, about 3 seconds, for a target that
				// reports loaded but has no bitmap yet.
				for (int i = 0; i < 120; i++) {
					try { Thread.sleep(25); } catch (InterruptedException ignore) { }

					bitmap = target.getBitmap();
					if (bitmap != null) break;
				}

				if (bitmap == null) {
					// The state of the target is logged, and null is returned, which makes the
					// cubemap unusable.
					logRecordManager.saveAndPost(new LogRecord("3d_cubemap", name + ", E - " + (target.getError() != null ? target.getError().toString() : "no") + ", D - " + (target.isDisposed() ? "yes" : "no") + ", L - " + (target.isLoaded() ? "yes" : "no") + ", B - " + (target.getBitmap() == null ? "null" : "yes") + ", BS - " + (target.getBitmapStrong() == null ? "null" : "yes") + ", CL - " + (canContinueLoading() ? "yes" : "no"))).subscribe();
					return null;
				}
			}

			final ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The bitmap is re-encoded as lossless PNG, and Pixmap decodes those bytes into its
			// own pixel buffer.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

			pixmap = new Pixmap(output.toByteArray(), 0, output.size());
		} finally {
			// The target is released on every path after the wait, including the early return
			// after logging.
			target.dispose();
		}

		return pixmap;
	}
}

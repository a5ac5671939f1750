/*
 * Gives read access to a SQLite catalog database (textures, room types, tags, demo projects,
 * files, version) and passes item, category and catalog queries on to helper objects. One shared
 * connection is kept open. It points either to a downloaded copy in the external cache directory,
 * when that copy's hash matches the current Datafile, or to the copy in the files directory that
 * is installed from the assets. Readers borrow the connection through ConnectionHandle objects
 * from getConnection, which waits until initialization has run and no database action is in
 * progress. reconnect and executeAction first wait for every borrowed handle to close, then swap
 * the file, clear helperCache and reopen. Query results are cached in helperCache, mostly per
 * language.
 */
package com.obrera.library.model.manager.builtin;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.CatalogCategory;
import com.obrera.library.model.DemoProject;
import com.obrera.library.model.Language;
import com.obrera.library.model.Project;
import com.obrera.library.model.RoomTitle;
import com.obrera.library.model.Tag;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.converter.json.to.FromItemProject;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemMaterialSet;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.services.Crypt;
import com.obrera.library.services.SchedulersExtended;
import com.obrera.library.services.utility.AndroidApplication;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import dagger.Lazy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

@Singleton
public class BuiltInDataManager {

	static final String TABLE_CATEGORIES = "categories";
	static final String TABLE_ITEMS = "items";
	static final String TABLE_SEARCH_INDEX = "search_index";
	static final String TABLE_SEARCH_INDEX_WORDS = "search_index_words";
	static final String TABLE_SEARCH_INDEX_ID = "search_index_ids";
	static final String TABLE_CATALOGS_CATEGORIES = "catalogs_categories";
	static final String TABLE_CATALOGS_ROOM_TYPES = "catalogs_room_types";
	static final String TABLE_LANGUAGES = "languages";
	static final String TABLE_CATALOGS_ITEMS = "catalogs_items";
	private static final String TABLE_ROOM_TYPES = "room_types";
	private static final String TABLE_TAGS = "tags";
	private static final String TABLE_TEXTURES = "textures";
	private static final String TABLE_TEXTURE_TYPES = "texture_types";
	private static final String TABLE_DEMO_PROJECTS = "demo_projects";
	private static final String TABLE_FILES = "files";
	private static final String TABLE_VERSION = "version";
	/**
	 * The same name is used for the asset copied at install time and for both on-disk copies, in
	 * the files directory and in the external cache directory.
	 */
	public static final String FILE = "database.sqlite";

	/**
	 * SharedPreferences key holding the app version code for which the files-directory copy was
	 * last copied from the assets.
	 */
	private static final String DATABASE_VERSION = "builtin_database_version";
	/**
	 * Guards openHandles, connection, connectionFile, connectionBuiltIn and
	 * executingDatabaseAction. It is also the monitor that getConnection checks initializing
	 * under.
	 */
	private final Object lock = new Object();

	@Inject
	protected Application application;
	@Inject
	protected ApplicationConfiguration configuration;
	@Inject
	protected Formatter formatter;
	@Inject
	protected LanguageManager languageManager;
	@Inject
	protected SharedPreferences sharedPreferences;
	@Inject
	protected HelperItem helperItem;
	@Inject
	protected HelperCategory helperCategory;
	@Inject
	protected HelperCatalog helperCatalog;
	@Inject
	protected Lazy<HelperMaterials> helperMaterials;
	@Inject
	protected HelperCache helperCache;
	@Inject
	protected Lazy<ItemBuilder> itemBuilder;
	@Inject
	protected Lazy<FromItemProject> converterProject;
	@Inject
	protected Lazy<DataManager> dataManager;

	/**
	 * Handles given out by getConnection that are not yet closed. closeConnections waits until
	 * this list is empty. Handles from getConnectionBuiltIn are never added here.
	 */
	private final List<ConnectionHandle> openHandles = new ArrayList<ConnectionHandle>();

	/**
	 * The shared connection that getConnection hands out. It is null between closeConnections and
	 * a successful reconnect.
	 */
	private SQLiteDatabase connection = null;
	private File connectionFile = null;
	/**
	 * A separate connection to the files-directory copy, opened lazily by getConnectionBuiltIn.
	 * closeConnections leaves it open.
	 */
	private SQLiteDatabase connectionBuiltIn = null;

	/**
	 * Stays true until initializeInternal has run once. Until then, getConnection and
	 * getConnectionBuiltIn keep spinning.
	 */
	private boolean initializing = true;
	/**
	 * Set by closeConnections and cleared when reconnect or executeAction finishes. While it is
	 * set, getConnection blocks and another closeConnections waits.
	 */
	private boolean executingDatabaseAction = false;

	/**
	 * On a new background thread, reconnects only on the first call, while initializing is still
	 * true. It then runs the materials update and emits a single null followed by completion. An
	 * error from either step is passed on to the subscriber.
	 */
	public Observable<Void> initialize() {
		return RxUtils.backgroundNewThread((Subscriber<? super Void> subscriber) -> (initializing ? reconnect() : Observable.<Void>empty())
				.subscribe(new Subscriber<Void>() {
					@Override
					public void onNext(Void aVoid) {
					}

					@Override
					public void onCompleted() {
						helperMaterials.get().update().subscribe(new Subscriber<Void>() {
							@Override
							public void onNext(Void aVoid) {
							}

							@Override
							public void onCompleted() {
								subscriber.onNext(null);
								subscriber.onCompleted();
							}

							@Override
							public void onError(Throwable throwable) {
								subscriber.onError(throwable);
							}
						});
					}

					@Override
					public void onError(Throwable throwable) {
						subscriber.onError(throwable);
					}
				}));
	}

	public RoomTitle getRoomTitle(final int id) {
		// Returns null for an id that has no row in the room types table.
		return loadRoomTitles().get(id);
	}

	public List<RoomTitle> getRoomTitles() {
		Map<Integer, RoomTitle> cacheRoomTitles = loadRoomTitles();
		List<Integer> ids = new ArrayList<>(cacheRoomTitles.keySet());
		// Sorts ids ascending, so keys {5, 2, 9} produce titles in the order 2, 5, 9.
		Collections.sort(ids, (lhs, rhs) -> lhs - rhs);
		List<RoomTitle> list = new ArrayList<>();
		for (Integer id : ids) {
			list.add(cacheRoomTitles.get(id));
		}
		return list;
	}

	/**
	 * Keeps only the room types whose id the catalog lists. Any exception stops the filtering, and
	 * the list is returned as far as it was filtered.
	 */
	public List<RoomTitle> getCatalogRoomTitles() {
		List<RoomTitle> titles = getRoomTitles();
		try {
			final Iterator<RoomTitle> iterator = titles.iterator();
			final List<Integer> ids = helperCatalog.getCatalogRoomTypeIds();
			while (iterator.hasNext()) {
				if (!ids.contains(iterator.next().id)) {
					iterator.remove();
				}
			}
		} catch (final Throwable ignored) {
		}
		return titles;
	}

	public boolean getIsUserTexture(final String name) {
		// User textures are recognised only by the "ut/" prefix, so "ut/wall" is true and "wall"
		// or null is false.
		return name != null && name.startsWith("ut/");
	}

	public boolean getIsTextureEditable(final Texture texture) {
		if (texture == null || texture.name == null) {
			return false;
		} else if (getIsUserTexture(texture.name)) {
			return true;
		} else {
			// Called first so that the list of built-in texture names is filled before it is read.
			loadTextures();
			return helperCache.getCacheTexturesBuiltIn().contains(texture.name);
		}
	}

	public Texture getTexture(final String name) {
		final Map<String, Texture> cache = loadTextures();
		Texture texture = cache.get(name);
		// Unknown names get a new Texture that is stored in the cache, so later calls return the
		// same object. Because it is not added to the built-in list, it is only editable when it
		// has the "ut/" prefix.
		if (texture == null) {
			cache.put(name, texture = new Texture(name));
		}
		return texture;
	}

	/**
	 * Returns textures whose groupId equals the group's id. When onlyBuiltIn is true, it keeps
	 * only names that came from the textures table.
	 */
	public Texture[] getTextures(final TextureGroup model, final boolean onlyBuiltIn) {
		final Map<String, Texture> textures = loadTextures();
		final List<String> builtIn = helperCache.getCacheTexturesBuiltIn();
		final List<Texture> list = new ArrayList<>();
		for (String name : new ArrayList<>(textures.keySet())) {
			final Texture texture = textures.get(name);
			if (model.id.equals(texture.groupId)) {
				if (!onlyBuiltIn || builtIn.contains(texture.name)) {
					list.add(texture);
				}
			}
		}
		return list.toArray(new Texture[list.size()]);
	}

	public TextureGroup[] getTextureGroups(final boolean includePaint) {
		final ConnectionHandle handle = getConnection();
		try {
			final SQLiteDatabase connection = handle.get();
			if (connection == null) {
				return new TextureGroup[0];
			} else {
				// When includePaint is false, the row with id 1 is left out. The title column is
				// chosen for the current language by languageManager.
				final Cursor cursor = connection.query(TABLE_TEXTURE_TYPES, null, (includePaint) ? null : "id != 1", null, null, null, null, null);
				final TextureGroup[] list = new TextureGroup[cursor.getCount()];
				int position = 0;
				final int columnTitle = languageManager.getColumnIndex("title", application, cursor);
				while (cursor.moveToNext()) {
					list[position++] = new TextureGroup(cursor.getString(cursor.getColumnIndex("id")), StringUtils.capitalize(cursor.getString(columnTitle)));
				}
				cursor.close();
				return list;
			}
		} finally {
			handle.close();
		}
	}

	/**
	 * Caches per language. A missing connection still caches an empty map, which stays in place
	 * until reconnect clears helperCache.
	 */
	private Map<Integer, RoomTitle> loadRoomTitles() {
		final String language = languageManager.getLanguage(application);
		Map<Integer, RoomTitle> cache = helperCache.getCacheRoomTitles(language);
		if (cache == null) {
			cache = new LinkedHashMap<>();
			final ConnectionHandle handle = getConnection();
			try {
				final SQLiteDatabase connection = handle.get();
				if (connection != null) {
					final Cursor cursor = connection.query(TABLE_ROOM_TYPES, null, null, null, null, null, null, null);
					final int columnTitle = languageManager.getColumnIndex("title", application, cursor);
					while (cursor.moveToNext()) {
						final RoomTitle model = new RoomTitle(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(columnTitle));
						cache.put(model.id, model);
					}
					cursor.close();
				}
				helperCache.setCacheRoomTitles(language, cache);
			} finally {
				handle.close();
			}
		}
		return cache;
	}

	boolean isConnectedToBuiltIn() {
		final ConnectionHandle handle = getConnection();
		try {
			// Borrows a handle only so that the check waits for initialization and any running
			// action. It compares the current file with the files-directory copy.
			return getDatabaseFile(false).equals(connectionFile);
		} finally {
			handle.close();
		}
	}

	/**
	 * Busy-waits with Thread.yield. Every handle returned here must be closed, usually in a
	 * finally block; otherwise closeConnections, and with it every reconnect, never finishes. The
	 * handle may wrap a null connection, which callers treat as an empty database.
	 */
	ConnectionHandle getConnection() {
		//noinspection InfiniteLoopStatement
		for (; ; ) {
			synchronized (lock) {
				if (!initializing && !executingDatabaseAction) {
					ConnectionHandle handle = new ConnectionHandle(connection, this);
					openHandles.add(handle);
					return handle;
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Unlike getConnection, this does not wait for executingDatabaseAction and does not track its
	 * handle. It opens the files-directory copy once and keeps it for later calls.
	 */
	private ConnectionHandle getConnectionBuiltIn() {
		//noinspection InfiniteLoopStatement
		for (; ; ) {
			synchronized (lock) {
				if (!initializing) {
					if (connectionBuiltIn == null) {
						connectionBuiltIn = connect(getDatabaseFile(false));
					}
					return new ConnectionHandle(connectionBuiltIn, this);
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Every row loaded from the table is also recorded as a built-in name. If the connection is
	 * null, an empty cache is stored.
	 */
	private Map<String, Texture> loadTextures() {
		Map<String, Texture> cache = helperCache.getCacheTextures();
		if (cache == null) {
			final ConnectionHandle handle = getConnection();
			try {
				cache = new LinkedHashMap<>();
				final List<String> cacheBuiltIn = new ArrayList<>();
				final SQLiteDatabase connection = handle.get();
				if (connection != null) {
					final Cursor cursor = connection.query(TABLE_TEXTURES, null, null, null, null, null, null, null);
					final int columnSize = cursor.getColumnIndex("scale");
					while (cursor.moveToNext()) {
						final Texture texture = new Texture(
								cursor.getString(cursor.getColumnIndex("id")),
								formatter.color(cursor.getString(cursor.getColumnIndex("color")), 1.0),
								(columnSize == -1) ? 1 : cursor.getFloat(columnSize),
								cursor.getString(cursor.getColumnIndex("type_id"))
						);
						cache.put(texture.name, texture);
						cacheBuiltIn.add(texture.name);
					}
					cursor.close();
				}
				helperCache.setCacheTextures(cache, cacheBuiltIn);
			} finally {
				handle.close();
			}
		}
		return cache;
	}

	/**
	 * Builds an empty project with one floor titled "1" at index 0, and places the default room
	 * item on it when one exists. It returns the project's JSON as bytes in the platform charset,
	 * or null if any step throws.
	 */
	public byte[] getNewProjectData() {
		try {
			final ItemProject itemProject = new ItemProject(new JSONObject());

			// Every uid, for the floor and for the room item alike, comes from the project's next
			// free uid, so they do not collide.
			final ProviderUid uidProvider = itemProject::getNextFreeUid;

			final ItemFloor floor = new ItemFloor(uidProvider.createUid());
			floor.title = "1";

			final CatalogItem catalogItemRoom = helperItem.getDefaultRoomItem();

			itemProject.setFloor(floor, 0);

			if (catalogItemRoom != null) {
				final Uri uri = ItemBuilder.createItemUri(catalogItemRoom);
				final Item item = itemBuilder.get().createItemFromUri(uri, floor, uidProvider);
				floor.addItem(item, null);

				if (item instanceof ItemGround) {
					final ItemLayout layout = item.getLayout(new ItemLayout());
					// A ground room is moved to position (3750, 3750) after it is added to the
					// floor.
					layout.setPosition(3750.0F, 3750.0F);
					item.setLayout(layout);
				}
			}

			return converterProject.get().convert(itemProject, false).toString().getBytes();
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Returns null when the directory is missing and cannot be created, so every caller must
	 * handle a null file.
	 */
	private File getDemoProjectImageDirectory() {
		File file = new File(application.getExternalCacheDir(), "images_demo_projects");
		if (!file.isDirectory() && !file.mkdirs()) {
			file = null;
		}
		return file;
	}

	public File getDemoProjectImage(final Project project) {
		final File directory = getDemoProjectImageDirectory();
		// The image file is named after the project id, e.g. id 42 gives
		// "images_demo_projects/42".
		return (directory == null) ? null : new File(directory, String.valueOf(project.getId()));
	}

	public void createDemoProjectImage(final Project project, final DemoProject demoProject) {
		final File file = getDemoProjectImage(project);
		if (file != null) {
			// An existing image is deleted first. If the delete fails, nothing is written and the
			// old image stays.
			if (!file.isFile() || file.delete()) {
				final ConnectionHandle handle = getConnection();
				try {
					final SQLiteDatabase connection = handle.get();
					if (connection != null) {
						final Cursor cursor = connection.query(TABLE_DEMO_PROJECTS, null, "id = ?", new String[]{String.valueOf(demoProject.id)}, null, null, null, null);
						if (cursor.moveToNext()) {
							try (FileOutputStream output = new FileOutputStream(file)) {
								// The stored image blob is gzip-compressed and is decompressed
								// while it is copied to the file. IO errors are swallowed.
								IOUtils.copy(new GZIPInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("image")))), output);
							} catch (IOException ignored) {
							}
						}
						cursor.close();
					}
				} finally {
					handle.close();
				}
			}
		}
	}

	public DemoProject[] getDemoProjects() {
		final ConnectionHandle handle = getConnection();
		try {
			final SQLiteDatabase connection = handle.get();
			if (connection == null) {
				return new DemoProject[0];
			} else {
				// Only demo projects of the configured catalog are returned.
				final Cursor cursor = connection.query(TABLE_DEMO_PROJECTS, null, "catalog_id = ?", new String[]{String.valueOf(configuration.getCatalogId())}, null, null, null, null);
				final DemoProject[] list = new DemoProject[cursor.getCount()];
				final int columnTitle = languageManager.getColumnIndex("title", application, cursor);
				while (cursor.moveToNext()) {
					try {
						// Entries are placed by cursor position. A row whose data blob fails to
						// decompress leaves a null at its index instead of shortening the array.
						list[cursor.getPosition()] = new DemoProject(cursor.getLong(cursor.getColumnIndex("id")), cursor.getString(columnTitle),
								IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("data"))))));
					} catch (IOException ignored) {
					}
				}
				cursor.close();

				return list;
			}
		} finally {
			handle.close();
		}
	}

	public Tag[] getTags(final long[] ids) {
		// The result has the same length as ids. An id with no matching tag gives a null entry.
		final Tag[] tags = new Tag[ids.length];
		for (int position = 0; position < ids.length; ++position) {
			tags[position] = getTag(ids[position]);
		}
		return tags;
	}

	public Tag getTag(final long id) {
		for (Tag tag : getTags()) {
			if (tag.id == id) {
				return tag;
			}
		}
		return null;
	}

	public Tag[] getTags() {
		final String language = languageManager.getLanguage(application);
		final Map<String, Tag[]> cacheTags = helperCache.getCacheTags();

		// Tags are cached per language. When the connection is null, an empty array is returned
		// without being cached, so the next call tries the database again.
		if (!cacheTags.containsKey(language)) {
			final ConnectionHandle handle = getConnection();
			try {
				final SQLiteDatabase connection = handle.get();
				final Tag[] list;
				if (connection == null) {
					list = new Tag[0];
				} else {
					final Cursor cursor = connection.query(TABLE_TAGS, null, null, null, null, null, null, null);
					list = new Tag[cursor.getCount()];
					final int columnTitle = languageManager.getColumnIndex("title", application, cursor);
					while (cursor.moveToNext()) {
						list[cursor.getPosition()] = new Tag(cursor.getLong(cursor.getColumnIndex("id")), cursor.getString(columnTitle));
					}
					cursor.close();
					cacheTags.put(language, list);
				}
				// An empty table is cached and returned here directly. Otherwise the method falls
				// through and reads the array back from the cache.
				if (list.length == 0) {
					return list;
				}
			} finally {
				handle.close();
			}
		}
		return cacheTags.get(language);
	}

	public Long getItemCategoryId(final String modelId) {
		return helperItem.getItemCategoryId(modelId);
	}

	public CatalogItem getCatalogItem(final String id) {
		return helperItem.getCatalogItem(id);
	}

	public boolean isInCatalog(final String id) {
		return helperItem.isInCatalog(id);
	}

	public List<CatalogItem> getCatalogItems(final String[] idsModel, final ItemListQuery queryItems) {
		// Unpacks the query's three options for helperItem.getItems; the category overload below
		// does the same.
		return helperItem.getItems(idsModel, queryItems.for3D, queryItems.freeOnTop, queryItems.freeModels);
	}

	public void getCategoriesItemsIds(final List<String> idsCategory, final List<String> output) {
		helperCatalog.getCategoriesItemIds(idsCategory, output);
	}

	public List<CatalogItem> getCatalogItems(final CatalogCategory modelCategory, final ItemListQuery queryItems) {
		return helperItem.getItems(modelCategory, queryItems.for3D, queryItems.freeOnTop, queryItems.freeModels);
	}

	public List<String> getCatalogItemIds(final List<String> idsModel) {
		return helperCatalog.getCatalogItemIds(idsModel);
	}

	public String[] getItemIds(final boolean onlyFree, final String[] freeModels) {
		return helperItem.getItemIds(onlyFree, freeModels);
	}

	public Model2D getModel2D(final CatalogItem modelCatalogItem) {
		return helperItem.getModel2D(modelCatalogItem);
	}

	public String getItemClassName(final CatalogItem modelCatalogItem) {
		return helperItem.getItemClassName(modelCatalogItem);
	}

	public Item createItem(final String id, final ItemFloor floor, final ProviderUid provider) {
		return helperItem.createItem(id, floor, provider);
	}

	public List<Long> getCatalogCategoriesIds(final List<Long> idsCategoriesCatalog) {
		return helperCategory.getCatalogCategoryIds(idsCategoriesCatalog);
	}

	public List<CatalogCategory> getCatalogCategories(final long[] idsCategories) {
		return helperCategory.getCategories(idsCategories);
	}

	public CatalogCategory getCategory(final long idCategory) {
		return helperCategory.getCategory(idCategory);
	}

	public List<CatalogCategory> getCategoryChildren(final long idCategory) {
		return helperCategory.getCategoryChildren(idCategory);
	}

	boolean hasFile(final String name) {
		// Only checks the files table of the files-directory copy, never the downloaded one.
		return getFileHashBuiltIn(name) != null;
	}

	String getFileHash(final String name) {
		// Reads the files table of whichever copy is currently connected.
		return getFileHash(name, getConnection());
	}

	private String getFileHashBuiltIn(final String name) {
		return getFileHash(name, getConnectionBuiltIn());
	}

	/**
	 * Closes the handle it is given in its finally block, so callers pass a fresh handle and must
	 * not close it themselves. It returns the first hash stored for the path, or null.
	 */
	private String getFileHash(final String name, final ConnectionHandle handle) {
		try {
			final SQLiteDatabase connection = handle.get();
			if (connection == null) {
				return null;
			} else {
				String hash = null;
				final Cursor cursor = connection.query(TABLE_FILES, new String[]{"hash"}, "path = ?", new String[]{name}, null, null, null);
				if (cursor.moveToNext()) {
					hash = cursor.getString(0);
				}
				cursor.close();
				return hash;
			}
		} finally {
			handle.close();
		}
	}

	public String getDatabaseVersion(final boolean builtIn) {
		// With builtIn set, reads the files-directory copy even when the downloaded copy is
		// connected. It returns the first row's version, or null.
		final ConnectionHandle handle = (builtIn) ? getConnectionBuiltIn() : getConnection();
		try {
			final SQLiteDatabase connection = handle.get();
			if (connection == null) {
				return null;
			} else {
				String version = null;
				final Cursor cursor = connection.query(TABLE_VERSION, new String[]{"version"}, null, null, null, null, null);
				if (cursor.moveToNext()) {
					version = cursor.getString(0);
				}
				cursor.close();
				return version;
			}
		} finally {
			handle.close();
		}
	}

	/**
	 * The work runs on the thread pool when subscribed. Every early return clears
	 * executingDatabaseAction so that blocked readers can continue.
	 */
	Observable<Void> reconnect() {
		return Observable.create((Subscriber<? super Void> subscriber) -> {
			// Waits for every borrowed handle to close and then blocks new ones. The swap below
			// therefore never changes a connection that is still in use.
			closeConnections();

			try {
				initializeInternal();
			} catch (final IOException exception) {
				synchronized (lock) {
					executingDatabaseAction = false;
				}
				subscriber.onError(exception);
				return;
			}

			File file = null;
			SQLiteDatabase connection = null;

			// The downloaded copy is preferred, but only when its hash matches the current
			// Datafile. If opening it fails, the files-directory copy is used instead.
			if (isValidDownloadedDatabaseFileInternal(dataManager.get().getCurrentDatabase())) {
				file = getDatabaseFile(true);
				connection = connect(file);
			}

			if (connection == null) {
				file = getDatabaseFile(false);
				if ((connection = connect(file)) == null) {
					synchronized (lock) {
						executingDatabaseAction = false;
					}
					subscriber.onError(new RuntimeException("Could not connect to database"));
					return;
				}
			}

			synchronized (lock) {
				connectionFile = file;
				this.connection = connection;
				// Cached titles, textures and tags came from the previous file, so they are
				// dropped and later reloaded from the new connection.
				helperCache.clear();
				executingDatabaseAction = false;
			}

			subscriber.onNext(null);
			subscriber.onCompleted();
		}).subscribeOn(SchedulersExtended.threadPool());
	}

	// Waits until every open handle is closed, then closes the connection and blocks new handles
	private void closeConnections() {
		//noinspection InfiniteLoopStatement
		for (; ; ) {
			Thread.yield();
			synchronized (lock) {
				// Another action holds the flag, so this one waits. This keeps closing and
				// swapping to one caller at a time.
				if (executingDatabaseAction) {
					continue;
				} else if (openHandles.isEmpty()) {
					if (connection != null) {
						connection.close();
						connectionFile = null;
						connection = null;
					}
					executingDatabaseAction = true;
					return;
				}
				// Removes handles already marked closed, so the empty check on the next pass can
				// succeed.
				Iterator<ConnectionHandle> iterator = openHandles.iterator();
				while (iterator.hasNext()) {
					if (iterator.next().closed) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null or missing file, or when opening throws. The database is opened
	 * without localized collators.
	 */
	private SQLiteDatabase connect(final File file) {
		SQLiteDatabase connection = null;
		try {
			if (file != null && file.exists()) {
				connection = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
		} catch (Throwable ignored) {
			ignored.printStackTrace();
		}
		return connection;
	}

	public File getDatabaseFile(boolean downloaded) {
		// The downloaded copy lives in the external cache directory and the installed copy in the
		// internal files directory, both under the same name.
		return new File(downloaded ? application.getExternalCacheDir() : application.getFilesDir(), FILE);
	}

	/**
	 * Runs its work only once. When the stored version code differs from the app's version code (a
	 * missing key reads as -1), the installed copy is deleted so that it is copied again from the
	 * assets.
	 */
	private void initializeInternal() throws IOException {
		if (initializing) {
			if (sharedPreferences != null) {
				final int versionCode = AndroidApplication.getApplicationVersionCode(application);
				final File file = getDatabaseFile(false);
				if (sharedPreferences.getInt(DATABASE_VERSION, -1) != versionCode) {
					if (file.exists() && !file.delete()) {
						throw new RuntimeException("Could not install database");
					}
				}
				if (!file.exists()) {
					OutputStream out = null;
					try {
						final InputStream in = application.getAssets().open(file.getName());
						out = new FileOutputStream(file);
						IOUtils.copy(in, out);
						// The version is recorded only after the copy succeeds, so a failed copy
						// is retried on the next start.
						sharedPreferences.edit().putInt(DATABASE_VERSION, versionCode).apply();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (final IOException ignored) {
							}
						}
					}
				}
			}
			// Set even when sharedPreferences is null, so readers are released without any install
			// step.
			initializing = false;
		}
	}

	/**
	 * The list must hold pairs [modelId, material set key, modelId, key, ...]. For
	 * ["a","red","b","blue"], models a and b are looked up with material sets "red" and "blue".
	 * Items without metadata or without a non-empty sku are skipped.
	 */
	public Observable<ItemWishList[]> getWishListItems(final ArrayList<String> array) {
		return RxUtils.background((Subscriber<? super ItemWishList[]> subscriber) -> {
			// The handle is held for the whole computation, so closeConnections waits until this
			// method has finished.
			final ConnectionHandle handle = getConnection();
			try {
				final List<ItemWishList> list = new ArrayList<>();

				if (!array.isEmpty()) {
					final String[] idsModel = new String[array.size() / 2];
					int position = 0;
					while (position < array.size()) {
						idsModel[position / 2] = array.get(position);
						position += 2;
					}
					final Map<String, CatalogItem> catalogItemsMap = helperItem.getItemsMap(idsModel);

					position = 0;
					while (position < array.size()) {
						final String idModel = array.get(position);
						if (catalogItemsMap.containsKey(idModel)) {
							final CatalogItem catalogItem = catalogItemsMap.get(idModel);
							if (catalogItem.metadata != null) {
								final ItemWishList itemWishList = new ItemWishList(catalogItem, catalogItem.metadata.materialSets.get(array.get(position + 1)));
								if (itemWishList.getSku() != null && !itemWishList.getSku().isEmpty()) {
									list.add(itemWishList);
								}
							}
						}
						position += 2;
					}

					Collections.sort(list, (lhs, rhs) -> {
						// Sorts by category, with null categories first.
						if (lhs.item.metadata.category == null) return (rhs.item.metadata.category == null) ? 0 : -1;
						if (rhs.item.metadata.category == null) return 1;
						return lhs.item.metadata.category.compareTo(rhs.item.metadata.category);
					});

					// Counts each sku. In the next loop, the first entry for a sku is kept with
					// its count and later duplicates are dropped. For example, skus [A, B, A] give
					// A with 2 and B with 1.
					final Map<String, Integer> map = new HashMap<>();
					for (ItemWishList object : list) {
						map.put(object.getSku(), map.containsKey(object.getSku()) ? (map.get(object.getSku()) + 1) : (1));
					}

					final List<ItemWishList> listTemp = new ArrayList<>();
					for (ItemWishList object : list) {
						if (map.containsKey(object.getSku())) {
							listTemp.add(new ItemWishList(object, map.get(object.getSku())));
							map.remove(object.getSku());
						}
					}
					list.clear();
					list.addAll(listTemp);
				}

				subscriber.onNext(list.toArray(new ItemWishList[list.size()]));
				subscriber.onCompleted();
			} finally {
				handle.close();
			}
		});
	}

	/**
	 * True only for an ItemNs that has a material set and whose catalog item has metadata with a
	 * non-empty title.
	 */
	public boolean hasInfo(final Item item) {
		boolean result = false;
		if (item != null && item instanceof ItemNs) {
			final ItemMaterialSet materialSet = ((ItemNs) item).getMaterialSet();

			CatalogItem catalogItem = helperItem.getCatalogItem(((ItemNs) item).getModelId());

			result = (catalogItem != null && catalogItem.metadata != null)
					&& (catalogItem.metadata.title != null && !catalogItem.metadata.title.isEmpty())
					&& (materialSet != null);

		}
		return result;
	}

	/**
	 * With connections closed, replaces the downloaded copy by renaming the given file onto it.
	 * Any failure reaches the caller as an IOException, and executeAction reconnects in both
	 * cases.
	 */
	void updateDatabaseFile(final File file) throws IOException {
		try {
			executeAction(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					File fileNew = getDatabaseFile(true);
					if (!fileNew.isFile() || fileNew.delete()) {
						if (file.renameTo(fileNew)) {
							return null;
						} else {
							throw new IOException("Cannot rename to file: " + fileNew.getAbsolutePath());
						}
					} else {
						throw new IOException("Cannot delete file: " + fileNew.getAbsolutePath());
					}
				}
			});
		} catch (final IOException e) {
			throw e;
		} catch (final Throwable e) {
			throw new IOException(e);
		}
	}

	int getCatalogId() {
		return helperCatalog.getCatalogId();
	}

	public Language getLanguage(final String name) {
		return helperCatalog.getLanguage(name);
	}

	/**
	 * Runs the hash check with connections closed and then reconnects. Any failure gives false.
	 */
	boolean isValidDownloadedDatabaseFile(final Datafile file) {
		try {
			return executeAction(() -> isValidDownloadedDatabaseFileInternal(file));
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * True only when the Datafile and its hash are non-null and the hash equals the hash of the
	 * downloaded copy. Any exception gives false.
	 */
	private boolean isValidDownloadedDatabaseFileInternal(final Datafile file) {
		try {
			final String hash = (file == null) ? null : file.hash;
			return !(hash == null || !hash.equals(Crypt.hash(getDatabaseFile(true))));
		} catch (final Throwable ignored) {
		}
		return false;
	}

	/**
	 * Closes all connections, runs the action, then clears the action flag and starts a reconnect
	 * whether the action succeeded or threw.
	 */
	private <T> T executeAction(final Callable<T> action) throws Throwable {
		try {
			closeConnections();
			return action.call();
		} finally {
			synchronized (lock) {
				executingDatabaseAction = false;
			}
			// The reconnect's errors are dropped, and because it runs on the thread pool, this
			// method returns without waiting for it to finish.
			reconnect().subscribe(new Subscriber<Void>() {
				@Override
				public void onNext(Void aVoid) {
				}

				@Override
				public void onCompleted() {
				}

				@Override
				public void onError(Throwable throwable) {
				}
			});
		}
	}

	/**
	 * Borrowed view of a connection. get returns null once the handle is closed. close can be
	 * called more than once; it marks the handle and removes it from the manager's open list.
	 */
	static class ConnectionHandle {

		/**
		 * Guards closed on its own, so get does not contend for the manager's lock.
		 */
		private final Object lockHandle = new Object();
		private final SQLiteDatabase connection;
		private boolean closed = false;
		private final BuiltInDataManager builtInDataManager;

		private ConnectionHandle(final SQLiteDatabase connection, final BuiltInDataManager builtInDataManager) {
			this.builtInDataManager = builtInDataManager;
			this.connection = connection;
		}

		SQLiteDatabase get() {
			synchronized (lockHandle) {
				return (closed) ? null : connection;
			}
		}

		void close() {
			synchronized (lockHandle) {
				closed = true;
			}
			synchronized (builtInDataManager.lock) {
				if (builtInDataManager.openHandles.contains(this)) {
					builtInDataManager.openHandles.remove(this);
				}
			}
		}
	}

	/**
	 * Options passed unchanged to helperItem.getItems by both getCatalogItems overloads.
	 */
	public static class ItemListQuery {

		private final boolean for3D;
		private final boolean freeOnTop;
		private final String[] freeModels;

		public ItemListQuery(final boolean for3D, final boolean freeOnTop, final String[] freeModels) {
			this.for3D = for3D;
			this.freeOnTop = freeOnTop;
			this.freeModels = freeModels;
		}

	}
}

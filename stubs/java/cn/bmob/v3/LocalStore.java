/*
 * Stand-in for the Bmob SDK and its cloud: the local store behind the stand-in classes.
 * One JSON file per table in the store folder (System property "bmob.store.dir", else
 * <files dir>/bmob), seeded from the classpath resource /bmob/seed.json when the folder is empty.
 */
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.ResultListener;

public final class LocalStore {

	public static final int NOT_FOUND = 101;
	public static final int ERROR = 9015;

	private static final Gson GSON = new Gson();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random RANDOM = new Random();

	private LocalStore() {
	}

	/** Runs r on the main thread, later; directly when there is no main looper (plain JVM). */
	public static void post(Runnable r) {
		Looper main = Looper.getMainLooper();
		if (main == null) {
			r.run();
		} else {
			new Handler(main).post(r);
		}
	}

	/** Tells listener, on the main thread, of success (error null) or failure with code and error. */
	static void answer(final ResultListener listener, final int code, final String error) {
		if (listener == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					listener.onSuccess();
				} else {
					listener.onFailure(code, error);
				}
			}
		});
	}

	public static synchronized File dir(Context ctx) {
		String p = System.getProperty("bmob.store.dir");
		File d = p != null && p.length() > 0 ? new File(p) : new File(ctx.getFilesDir(), "bmob");
		String[] names = d.list();
		if (names == null || names.length == 0) {
			seed(d);
		}
		return d;
	}

	private static void seed(File d) {
		d.mkdirs();
		InputStream in = LocalStore.class.getResourceAsStream("/bmob/seed.json");
		if (in == null) {
			return;
		}
		try {
			Reader r = new InputStreamReader(in, UTF8);
			JsonObject all = JsonParser.parseReader(r).getAsJsonObject();
			r.close();
			for (Map.Entry<String, JsonElement> e : all.entrySet()) {
				writeFile(new File(d, e.getKey() + ".json"), e.getValue());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeFile(File f, JsonElement json) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(f), UTF8);
		try {
			GSON.toJson(json, w);
		} finally {
			w.close();
		}
	}

	static String table(Class<?> c) {
		return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
	}

	static synchronized JsonArray read(Context ctx, String table) throws IOException {
		File f = new File(dir(ctx), table + ".json");
		if (!f.exists()) {
			return new JsonArray();
		}
		Reader r = new InputStreamReader(new FileInputStream(f), UTF8);
		try {
			return JsonParser.parseReader(r).getAsJsonArray();
		} finally {
			r.close();
		}
	}

	static synchronized void write(Context ctx, String table, JsonArray rows) throws IOException {
		writeFile(new File(dir(ctx), table + ".json"), rows);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String newId() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	private static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static Field field(Class<?> c, String name) {
		for (Field f : fields(c)) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** row with a new objectId and createdAt = updatedAt = now. */
	private static JsonObject newRow(JsonObject row) {
		String now = now();
		row.addProperty("objectId", newId());
		row.addProperty("createdAt", now);
		row.addProperty("updatedAt", now);
		return row;
	}

	private static JsonObject pointer(String objectId) {
		JsonObject p = new JsonObject();
		p.addProperty("objectId", objectId);
		return p;
	}

	/** The object as a row: nulls left out, BmobObject fields as {"objectId": ..}. */
	private static JsonObject toRow(Object o) throws IllegalAccessException {
		JsonObject json = GSON.toJsonTree(o).getAsJsonObject();
		for (Field f : fields(o.getClass())) {
			if (BmobObject.class.isAssignableFrom(f.getType())) {
				BmobObject p = (BmobObject) f.get(o);
				json.remove(f.getName());
				if (p != null && p.getObjectId() != null) {
					json.add(f.getName(), pointer(p.getObjectId()));
				}
			}
		}
		return json;
	}

	private static String idOf(JsonElement e) {
		if (e != null && e.isJsonObject()) {
			JsonElement id = e.getAsJsonObject().get("objectId");
			return id == null || id.isJsonNull() ? null : id.getAsString();
		}
		return null;
	}

	private static int indexOf(JsonArray rows, String objectId) {
		for (int i = 0; objectId != null && i < rows.size(); i++) {
			if (objectId.equals(idOf(rows.get(i)))) {
				return i;
			}
		}
		return -1;
	}

	/** A stored row as an object of class c, without the password, pointers named in include filled. */
	private static <T> T toObject(Context ctx, JsonObject row, Class<T> c, String include) throws IOException {
		JsonObject copy = row.deepCopy();
		copy.remove("password");
		if (include != null) {
			for (String name : include.split(",")) {
				name = name.trim();
				Field f = field(c, name);
				String id = idOf(copy.get(name));
				if (f == null || id == null || !BmobObject.class.isAssignableFrom(f.getType())) {
					continue;
				}
				JsonArray targets = read(ctx, table(f.getType()));
				int i = indexOf(targets, id);
				JsonObject target = i < 0 ? new JsonObject() : targets.get(i).getAsJsonObject();
				target.remove("password");
				copy.add(name, target);
			}
		}
		return GSON.fromJson(copy, c);
	}

	static synchronized String insert(Context ctx, BmobObject o) {
		try {
			String table = table(o.getClass());
			JsonArray rows = read(ctx, table);
			JsonObject row = newRow(toRow(o));
			rows.add(row);
			write(ctx, table, rows);
			o.setObjectId(row.get("objectId").getAsString());
			o.setTimes(row.get("createdAt").getAsString(), row.get("updatedAt").getAsString());
			return null;
		} catch (Exception e) {
			return message(e);
		}
	}

	static synchronized String update(Context ctx, BmobObject o, String objectId) {
		try {
			String table = table(o.getClass());
			JsonArray rows = read(ctx, table);
			int i = indexOf(rows, objectId);
			if (i < 0) {
				return "object not found for " + objectId;
			}
			JsonObject row = rows.get(i).getAsJsonObject();
			JsonObject changes = toRow(o);
			changes.remove("objectId");
			changes.remove("createdAt");
			for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
				row.add(e.getKey(), e.getValue());
			}
			String now = now();
			row.addProperty("updatedAt", now);
			write(ctx, table, rows);
			o.setTimes(o.getCreatedAt(), now);
			return null;
		} catch (Exception e) {
			return message(e);
		}
	}

	static synchronized String delete(Context ctx, BmobObject o) {
		try {
			String table = table(o.getClass());
			JsonArray rows = read(ctx, table);
			int i = indexOf(rows, o.getObjectId());
			if (i < 0) {
				return "object not found for " + o.getObjectId();
			}
			rows.remove(i);
			write(ctx, table, rows);
			return null;
		} catch (Exception e) {
			return message(e);
		}
	}

	/** The class a listener was declared for: FindListener<Original> gives Original. */
	@SuppressWarnings("unchecked")
	static <T> Class<T> typeArgument(Object listener) {
		Type t = listener.getClass().getGenericSuperclass();
		if (t instanceof ParameterizedType) {
			Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
			if (a instanceof Class) {
				return (Class<T>) a;
			}
		}
		throw new IllegalArgumentException("the query's class is unknown");
	}

	/** A stored value or a query value as a Double, Boolean, String (pointers: objectId) or null. */
	private static Object plain(Object v) {
		if (v instanceof JsonElement) {
			JsonElement e = (JsonElement) v;
			if (e.isJsonObject()) {
				return idOf(e);
			}
			if (!e.isJsonPrimitive()) {
				return e.isJsonNull() ? null : e.toString();
			}
			JsonPrimitive p = e.getAsJsonPrimitive();
			return p.isNumber() ? (Object) p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
		}
		if (v instanceof BmobObject) {
			return ((BmobObject) v).getObjectId();
		}
		if (v instanceof BmobDate) {
			return ((BmobDate) v).getDate();
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		return v == null || v instanceof Boolean ? v : String.valueOf(v);
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Double && b instanceof Double) {
			return ((Double) a).compareTo((Double) b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static boolean matches(JsonObject row, List<Object[]> where) {
		for (Object[] w : where) {
			Object stored = plain(row.get((String) w[0]));
			Object value = plain(w[2]);
			int op = (Integer) w[1];
			if (op == 0) {
				if (stored == null ? value != null : value == null || compare(stored, value) != 0) {
					return false;
				}
			} else if (value != null && (stored == null || compare(stored, value) * op <= 0)) {
				return false;
			}
		}
		return true;
	}

	/** Rows of c's table matching the query, in its order, without its limit. */
	static synchronized List<JsonObject> match(Context ctx, BmobQuery<?> q, Class<?> c) throws IOException {
		for (Object[] w : q.where) {
			if (field(c, (String) w[0]) == null) {
				throw new IllegalArgumentException("unknown field " + w[0] + " in " + table(c));
			}
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : read(ctx, table(c))) {
			if (matches(e.getAsJsonObject(), q.where)) {
				rows.add(e.getAsJsonObject());
			}
		}
		if (q.order != null) {
			String[] keys = q.order.split(",");
			// Only the first comma-separated key sorts the rows. The Bmob SDK also orders by any
			// later keys, which this stub ignores.
			final String key = keys[0].trim().replaceFirst("^-", "");
			final boolean descending = keys[0].trim().startsWith("-");
			if (field(c, key) == null) {
				throw new IllegalArgumentException("unknown field " + key + " in " + table(c));
			}
			if (descending) {
				Collections.reverse(rows);
			}
			Collections.sort(rows, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					int r = LocalStore.compare(plain(a.get(key)), plain(b.get(key)));
					return descending ? -r : r;
				}
			});
		}
		return rows;
	}

	static synchronized <T> List<T> find(Context ctx, BmobQuery<?> q, Class<T> c) throws IOException {
		List<T> result = new ArrayList<T>();
		for (JsonObject row : match(ctx, q, c)) {
			if (q.limit > 0 && result.size() >= q.limit) {
				break;
			}
			result.add(toObject(ctx, row, c, q.include));
		}
		return result;
	}

	private static File currentUserFile(Context ctx) {
		return new File(dir(ctx), "_current_user");
	}

	static synchronized String login(Context ctx, BmobUser user) {
		try {
			for (JsonElement e : read(ctx, "_User")) {
				JsonObject row = e.getAsJsonObject();
				Object name = plain(row.get("username"));
				Object password = plain(row.get("password"));
				if (name != null && name.equals(user.getUsername()) && password != null && password.equals(user.getPassword())) {
					Object stored = toObject(ctx, row, user.getClass(), null);
					for (Field f : fields(user.getClass())) {
						f.set(user, f.get(stored));
					}
					writeFile(currentUserFile(ctx), new JsonPrimitive(user.getObjectId()));
					return null;
				}
			}
			return "username or password incorrect.";
		} catch (Exception e) {
			return message(e);
		}
	}

	static synchronized <T> T currentUser(Context ctx, Class<T> c) {
		File f = currentUserFile(ctx);
		if (!f.exists()) {
			return null;
		}
		try {
			Reader r = new InputStreamReader(new FileInputStream(f), UTF8);
			String id = JsonParser.parseReader(r).getAsString();
			r.close();
			JsonArray rows = read(ctx, "_User");
			int i = indexOf(rows, id);
			return i < 0 ? null : toObject(ctx, rows.get(i).getAsJsonObject(), c, null);
		} catch (IOException e) {
			return null;
		}
	}

	static synchronized void logOut(Context ctx) {
		currentUserFile(ctx).delete();
	}

	static synchronized String installationId(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("bmob", Context.MODE_PRIVATE);
		String id = sp.getString("installationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sp.edit().putString("installationId", id).commit();
		}
		// Unlike the Bmob SDK, where an installation row is added only when the app saves a
		// BmobInstallation, this stub adds the row the first time the id is read and no row holds
		// it yet.
		try {
			JsonArray rows = read(ctx, "BmobInstallation");
			for (JsonElement e : rows) {
				if (id.equals(plain(e.getAsJsonObject().get("installationId")))) {
					return id;
				}
			}
			JsonObject row = newRow(new JsonObject());
			row.addProperty("installationId", id);
			rows.add(row);
			write(ctx, "BmobInstallation", rows);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	/** Records the message in table "BmobPush" for each installation the query matches. */
	static synchronized void push(Context ctx, BmobQuery<?> q, String message) {
		try {
			JsonArray pushes = read(ctx, "BmobPush");
			// Nothing reaches a device, unlike the SDK's push service. Each matched installation
			// only gets a row in "BmobPush". A null query matches every installation.
			for (JsonObject installation : match(ctx, q != null ? q : new BmobQuery<Object>(), BmobInstallation.class)) {
				JsonObject row = newRow(new JsonObject());
				row.add("installationId", installation.get("installationId"));
				row.addProperty("message", message);
				pushes.add(row);
			}
			write(ctx, "BmobPush", pushes);
		} catch (Exception e) {
			// a push has no listener: nothing to tell
		}
	}

	/** Copies stored file serverName (store/files, seeded from /bmob/files/) to the cache dir; null when missing. */
	public static synchronized String download(Context ctx, String serverName) {
		if (serverName == null || serverName.length() == 0) {
			return null;
		}
		String name = new File(serverName).getName();
		try {
			File stored = new File(dir(ctx), "files/" + name);
			InputStream in = stored.exists() ? new FileInputStream(stored)
					: LocalStore.class.getResourceAsStream("/bmob/files/" + name);
			if (in == null) {
				return null;
			}
			File out = new File(ctx.getCacheDir(), name);
			out.getParentFile().mkdirs();
			OutputStream os = new FileOutputStream(out);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				in.close();
			}
			return out.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}

/*
 * Keeps each namespace as one JSON text file in data/connection, two levels above the web root.
 * resolveFile maps namespace names to file names. The load methods read the whole file and parse
 * it, treating a missing or empty file as an empty object or array, and the save methods overwrite
 * the file in full. Storage works on whole files only: remove and insert-or-update throw,
 * supportRandomAccess reports false and the incremental methods do nothing.
 */
package com.obvelin.jira.ondemand;

import com.obvelin.jira.util.DebugUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class JsonFileStorage implements IJsonStorage {

	private File dataFolder;

	/**
	 * The path is relative to the web root: for web root W the folder becomes
	 * W/../../data/connection once getDataFolder appends "connection".
	 */
	final static String CONNECTION_DATA_PATH = ".." + File.separator + ".." + File.separator + "data" + File.separator;

	public File getDataFolder() {

		// Resolved once and cached. Every file lookup goes through this method, so a subclass can
		// override it to point at another folder.
		if (dataFolder == null) {
			String folderPath = WebAppConfig.getInstance().getWebRootFolder() + File.separator + CONNECTION_DATA_PATH;
			dataFolder = new File(folderPath, "connection");
			try {
				dataFolder.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataFolder;

	}

	/**
	 * Lines are joined without separators. A missing file gives "", which the load methods turn
	 * into an empty object or array; a read error is thrown, not taken for an empty file.
	 */
	private String loadFile(String name) throws IOException {
		File file = resolveFile(name);
		if (!file.exists()) {
			return "";
		}
		BufferedReader br = null;
		try {
			DebugUtil.log(file.getAbsolutePath());
			StringBuffer sb = new StringBuffer();
			br = new BufferedReader(new FileReader(file));
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			close(br);
		}
	}

	private File resolveFile(String name) {
		// Names that already end in .json are used as given, such as jira_server.json. Other names
		// get ':' replaced by '_' and .json appended, so "a:b" maps to a_b.json.
		if (!name.endsWith(".json")) {
			name = name.replace(':', '_') + ".json";
		}
		return new File(getDataFolder(), name);
	}

	private File prepareFile(String name) {
		File file = resolveFile(name);
		// A createNewFile failure is only printed; the caller's FileWriter still tries to open the
		// path.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public JSONObject loadJsonObject(String namespace) throws Exception {
		String json = loadFile(namespace);
		// The "" returned for a missing file gives a fresh empty object rather than a parse error.
		if (json != null && json.length() > 0) {
			return JSONObject.fromObject(json);
		} else {
			return new JSONObject();
		}
	}

	public JSONArray loadJsonArray(String namespace) throws Exception {
		String json = loadFile(namespace);
		if (json != null && json.length() > 0) {
			return JSONArray.fromObject(json);
		} else {
			return new JSONArray();
		}
	}

	public void saveJsonObject(String namespace, JSONObject json) {
		File file = prepareFile(namespace);
		FileWriter fw = null;
		try {
			// FileWriter truncates the file, so each save replaces the whole namespace. Write
			// errors are printed, not thrown to the caller.
			fw = new FileWriter(file);
			json.write(fw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fw);
		}
	}

	public void saveJsonArray(String namespace, JSONArray array) {
		File file = prepareFile(namespace);
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			array.write(fw);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(fw);
		}
	}

	/**
	 * Close errors are ignored so that they cannot replace the outcome of the read or write.
	 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void removeJsonObject(String namespace, JSONObject conditionJson,
			JSONObject json) throws Exception {
		// Whole-file storage has no per-object update, which matches supportRandomAccess returning
		// false.
		throw new UnsupportedOperationException(
				"removeJsonObject not support in json file");
	}

    @Override
    public boolean supportRandomAccess() {
        return false;
    }

	@Override
	public void insertOrUpdateJsonObject(String namespace,
			JSONObject conditionJson, JSONObject json) throws Exception {
		throw new UnsupportedOperationException(
				"insertOrUpdateJsonObject not support in json file");
	}

    @Override
    public Object getMaxRowId(JSONArray data) {
        // There are no row ids here, so incremental sync has no starting point.
        return null;
    }

    /**
     * Leaves both output arrays unchanged.
     */
    @Override
    public void getUpdateRowsSince(String namespace, Object latestId, JSONArray addData, JSONArray deletedData) {

    }
}

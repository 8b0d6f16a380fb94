package com.obvelin.jira.ondemand;

import java.io.File;

/**
 * Copies every JSON file from the file storage folder into MongoDB under the same namespace names.
 */
public class MigrateJsonToMongodb {

	public void execute(final File folder) {
		MongoDbStorage mongo = MongoDbStorage
				.getInstance(RuntimeConfig.MONGO_HOST);
		// Files are read from the given folder instead of the one under the web root.
		JsonFileStorage json = new JsonFileStorage() {
			@Override
			public File getDataFolder() {
				return folder;
			}
		};
		loadFileToMongo(folder, json, mongo);		
	}

	private void loadFileToMongo(File folder, JsonFileStorage json,
			MongoDbStorage mongo) {
		File[] files = folder.listFiles();
		// Each file is handled separately; a failure is printed and the rest still migrate.
		for (File f : files) {
			if (f.isDirectory()) {
				loadFileToMongo(f, json, mongo);
			} else if (f.isFile()) {
				// save
				if(f.getName().contains(IJsonStorage.SERVER_KEY_FILE)){
					// jsonArray
					try {
						mongo.saveJsonArray(IJsonStorage.SERVER_KEY_FILE, json.loadJsonArray(IJsonStorage.SERVER_KEY_FILE));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					try {
						// File names end in ".json", so resolveFile uses them unchanged and the
						// MongoDB namespace keeps the suffix.
						mongo.saveJsonObject(f.getName(), json.loadJsonObject(f.getName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

    public static void main(String[] args) {
        String webRootFolder = "D:\\workspace64_ide\\.metadata\\.plugins\\org.eclipse.wst.server.core\\tmp0\\webapps\\ganttconnect\\";

        MigrateJsonToMongodb db= new MigrateJsonToMongodb();
        // The data folder is the first argument; without one it is the data folder under the web root above.
        if (args.length > 0) {
            db.execute(new File(args[0]));
        } else {
            WebAppConfig.getInstance().setWebRootFolder(webRootFolder);
            db.execute(new JsonFileStorage().getDataFolder());
        }
    }


}

/*
 * Rebuilds a DriveFile for a queued item. It finds the cloud store record, signs in with read-only
 * Drive scope as the account named in that store's configuration, and fetches the file's metadata
 * using the id kept in the item's filePath. Every failure, including a missing store or
 * configuration, yields null.
 */
package com.quavomex.directcast.cloud.googledrive;

import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playlist.QueueItem;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Arrays;

public class DriveFileResolver {

	public static DriveFile resolve(QueueItem item){
		DriveFile file = null;
		// The store is looked up by the value held in item.fileSize.
		CloudStoreInfo store = DatabaseHelper.getInstance((Context) null).getCloudStore(item.fileSize);
		if (store == null)
			return null;

		try {
			GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(CastApplication.getAppContext(), 
					Arrays.asList(new String[]{DriveScopes.DRIVE_READONLY}));
			JSONObject configuration = store.parseConfiguration();
			if (configuration == null)
				return null;
			String accountName = (String)configuration.get("accountName");
			credential.setSelectedAccountName(accountName);

			// The root URL comes from HostSettings under the key "drive", with
			// Drive.DEFAULT_ROOT_URL passed as the fallback.
			Drive drive =
					new Drive.Builder(AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), credential).setRootUrl(HostSettings.get("drive", Drive.DEFAULT_ROOT_URL))
							.build();
						
			File fileObject = drive.files().get(item.filePath).execute();
			
			if (fileObject != null) {
			     // The token is fetched once here and fixed into the item's direct URL.
			     file = new DriveFile(fileObject, credential.getToken(), drive);
			}
		} catch (IOException e) {
		}
		catch (Exception e) {
			// Ignore.
		}

		return file;
	}
}
